/*
 * A pluggable directory back end that is also the root of its entry tree. It is set up by init
 * with its Preferences, then opened and closed. It can be searched by field and value up to
 * maxitems, with partial hits reported to a listener. It can also create and remove entries and
 * sub-directories and supply configuration panels.
 */
package garrira;

import java.util.Vector;

public interface DirectoryService extends Directory, ComponentType {
    public void init(Preferences p);
    public String getName();

    public void addDirectoryListener(DirectoryListener l);
    public void removeDirectoryListener(DirectoryListener l);

    public void setCommStatusListener(CommStatusListener l);

    public void open() throws DirectoryException;
    public void close() throws DirectoryException;

    public Vector search(String field, String value, int maxitems, SearchHitsListener partialresultnotify) throws DirectoryException;

    public Directory createSub() throws DirectoryException;
    public DirectoryEntry createEntry() throws DirectoryException;
    public void removeEntry(DirectoryEntry ent) throws DirectoryException;

    public InterfaceJPanel getEntryConfigInterface(DirectoryEntry entry);
    public InterfaceJPanel getInterface();
}
