package garrira;

import java.util.EventListener;

/**
 * A FolderSelectedListener is notified of selections in the FolderBrowser.
 */
public interface FolderSelectedListener extends EventListener{
	
	/**
	 * That folder has been selected !
	 */
	public void selectedFolder(Folder folder);
}
