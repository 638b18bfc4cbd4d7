package garrira;

import java.util.EventListener;
import java.util.Vector;

/**
 * Interface to be implemented by all objects that need
 * update signels from Folders. 
 */
public interface FolderListener extends EventListener{

	// Message flags changed ( could even me status changed )
	public final static int FLAGS = 0;

  // Message(s) have been deleted !
  public final static int DELETED = 1;

  // New Message(s) are in folder !
  public final static int NEW = 2;

  // Folder should be completely reset.
  public final static int RESET = 3;

	/**
	 * Message at Index has changed. Please inform any attached
	 * views of this !
   * @param msgs Vector containing all msgs that have changed !
   */
  public void update(int event, Vector msgs);
}
