/*
 * Callbacks run when a directory entry is added, deleted or changed.
 */
package garrira;

import java.util.EventListener;

public interface DirectoryListener extends EventListener {
    public void added(DirectoryEntry entry);
    public void deleted(DirectoryEntry entry);
    public void changed(DirectoryEntry entry);
}
