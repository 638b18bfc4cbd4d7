/*
 * Holds the single set of configured directory services, built from the Directories preferences
 * when the class loads. Each service is paired in a DirectoryInfo with its Preferences and an open
 * count. Callers look services up by name or create new ones by type through ComponentManager.
 * open and close count nested use, so a service is opened on the first open and closed when the
 * count returns to zero, and removeDirectory refuses while any open is outstanding.
 * buildAddressList turns a directory tree into nested AddressLists.
 */
package garrira;

import java.util.Enumeration;
import java.util.Vector;

public class DirectoryManager {
    public DirectoryManager() {
        // Once Instance exists, a later construction returns at once and leaves its own fields
        // null.
        if (Instance != null) return;

        Directories = new Vector();

        DirectoryService d;
        Preferences p;

        Enumeration e = Garrira.getUserPrefs().getSubPref("Directories").getSubPrefs().elements();

        while (e.hasMoreElements()) {
            p = (Preferences) e.nextElement();
            // Each stored entry names its service type in DirType, which defaults to
            // LocalDirectory. An entry for which no instance comes back is skipped.
            d = (DirectoryService) ComponentManager.newInstance("Directories", p.getValue("DirType", "LocalDirectory"));

            if (d != null) {
                d.init(p);
                // The service named "Address Book" is kept for getAddressBook; if there are
                // several, the last one wins.
                if (d.getName().equals("Address Book")) TheAddressBook = (LocalDirectoryService) d;
                Directories.addElement(new DirectoryInfo(d, p));
            }
        }

        Instance = this;
    };

    public static Vector getDirectoryTypes() {
        return ComponentManager.getAllTypeNames("Directories");
    }

    public static DirectoryService getAddressBook() { return Instance.TheAddressBook; }
    public static Vector getDirectories() { return Instance.Directories; }

    public static DirectoryService getDirectory(String name) {
        DirectoryInfo d = null;

        // Searches in list order by name, so with duplicate names the first service is returned.
        for (int I = 0; I < Instance.Directories.size(); I++) {
            if (((DirectoryInfo) Instance.Directories.elementAt(I)).Target.getName().equals(name)) {
                d = (DirectoryInfo) Instance.Directories.elementAt(I);
                break;
            }
        }

        if (d == null) {
            Garrira.getActivityLog().append("Cannot find Directory: \"" + name + "\" !");
            return null;
        }

        return d.Target;
    }

    /**
     * Here name is a component type, not a directory name. The same Preferences object goes into
     * both the user prefs and the DirectoryInfo, so removeDirectory can later take the entry out
     * of each.
     */
    public static DirectoryService createDirectory(String name) {
        DirectoryService d = (DirectoryService) ComponentManager.newInstance("Directories", name);
        Preferences p = new Preferences();

        if (d == null) return null;

        p.setValue("DirType", name);
        d.init(p);
        Garrira.getUserPrefs().getSubPref("Directories").getSubPrefs().addElement(p);
        Instance.Directories.addElement(new DirectoryInfo(d, p));

        return d;
    }

    public static void removeDirectory(DirectoryService dir) throws DirectoryManagerException {
        DirectoryInfo dirinfo = findDirectoryInfo(dir);

        if (dirinfo == null) return;
        // Deleting an open service is refused; an unknown one has already been logged by
        // findDirectoryInfo and is ignored.
        if (dirinfo.OpenCount > 0) throw new DirectoryManagerException("Directory \"" + dir.getName() + "\" is still in use; cannot delete!");

        Garrira.getUserPrefs().getSubPref("Directories").getSubPrefs().removeElement(dirinfo.Prefs);
        Instance.Directories.removeElement(dirinfo);
    }

    public static void open(DirectoryService dir) throws DirectoryException {
        DirectoryInfo dirinfo = findDirectoryInfo(dir);

        if (dirinfo == null) return;

        // Counted only once it opened, so a failed open is not closed later
        if (dirinfo.OpenCount == 0) {
            dir.open();
        }

        dirinfo.OpenCount = dirinfo.OpenCount + 1;
    }

    public static void close(DirectoryService dir) throws DirectoryException {
        DirectoryInfo dirinfo = findDirectoryInfo(dir);

        if (dirinfo == null) return;

        // An unbalanced close is logged, and because the count is then zero, dir.close() is still
        // called.
        if (dirinfo.OpenCount > 0) {
            dirinfo.OpenCount = dirinfo.OpenCount - 1;
        } else {
            Garrira.getActivityLog().append("Directory \"" + dir.getName() + "\" closed more times than it was opened !");
        }

        if (dirinfo.OpenCount == 0) {
            dir.close();
        }
    }

    static DirectoryInfo findDirectoryInfo(DirectoryService dirserv) {
        DirectoryInfo dirinfo = null;

        for (int i = 0; i < Instance.Directories.size(); i++) {
            // Matches by object identity, not by name, so only the instances held here are found.
            if (dirserv == ((DirectoryInfo) Instance.Directories.elementAt(i)).Target) {
                dirinfo = (DirectoryInfo) Instance.Directories.elementAt(i);
                break;
            }
        }

        if (dirinfo == null) {
            Garrira.getActivityLog().append("Cannot find Directory: \"" + dirserv.getName() + "\" !");
        }

        return dirinfo;
    }

    /**
     * Recurses through sub-Directories, each of which becomes a nested AddressList named by its
     * cn. Other entries become Addresses built from cn and mail.
     */
    static AddressList buildAddressList(Directory startPoint) throws DirectoryException {
        AddressList ret = new AddressList(startPoint.getAttribute("cn")); // CN = Common Name
        Vector entries = startPoint.getEntries();
        Enumeration e = entries.elements();
        DirectoryEntry temp;

        while (e.hasMoreElements()) {
            if ((temp = (DirectoryEntry) e.nextElement()) instanceof Directory) {
                ret.addMember(buildAddressList((Directory) temp));
            } else {
                ret.addMember(new Address(temp.getAttribute("cn"), temp.getAttribute("mail")));
            }
        }

        return ret;
    }

    /**
     * Created when the class is initialized, so Garrira.getUserPrefs() must already work by
     * then.
     */
    static DirectoryManager Instance = new DirectoryManager();
    LocalDirectoryService TheAddressBook;
    Vector Directories;

    public static class DirectoryInfo {
        public DirectoryService Target;
        public Preferences Prefs;
        /**
         * Starts at 0; open raises it and close lowers it.
         */
        public int OpenCount;

        public DirectoryInfo(DirectoryService target, Preferences prefs) {
            Target = target;
            Prefs = prefs;
        }
    }
}
