package garrira;

import java.util.Vector;

/**
 * A mailing list in a LocalDirectoryService, marked "_EntryType_" = "List". Attribute
 * "membersarray" holds the member names; each is the book's entry or list of that name, or else
 * an address typed as "Name <address>".
 */
public class LocalDirectory extends LocalDirectoryEntry implements Directory {
	String[] Members;

	public LocalDirectory(LocalDirectoryService service) {
		super(service);
		Prefs.setValue("_EntryType_", "List");
		init();
	}

	public LocalDirectory(LocalDirectoryService service, Preferences prefs) {
		super(service, prefs);
		init();
	}

	/** Re-reads the members from "membersarray". */
	public void init() {
		Members = (String[])Preferences.convertStringToArray(Prefs.getValue("membersarray", null));
		if (Members == null) Members = new String[0];
	}

	public Vector getEntries() throws DirectoryException {
		Vector ret = new Vector(), all = Service.getEntries();
		for (int i = 0; i < Members.length; i++) {
			DirectoryEntry found = null;
			for (int j = 0; found == null && j < all.size(); j++)
				if (Members[i].equals(((DirectoryEntry)all.elementAt(j)).getAttribute("cn")))
					found = (DirectoryEntry)all.elementAt(j);
			if (found == null) {
				Address a = Address.parseRecipient(Members[i]);
				found = new StandaloneDirectoryEntry();
				found.setAttribute("cn", a.getName());
				found.setAttribute("mail", a.getEmailAddress());
			}
			ret.addElement(found);
		}
		return ret;
	}

	public int getEntryCount() throws DirectoryException {
		return Members.length;
	}
}
