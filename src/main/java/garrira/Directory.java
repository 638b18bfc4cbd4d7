/*
 * A directory entry that also holds child entries, returned as a Vector with a count.
 */
package garrira;

import java.util.Vector;

public interface Directory extends DirectoryEntry {
    public Vector getEntries() throws DirectoryException;
    public int getEntryCount() throws DirectoryException;
}
