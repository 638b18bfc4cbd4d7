package garrira;

/**
 * Thrown when Folder is not online.
 */
public class FolderOfflineException extends FolderException{
	
	/**
	 * Creates new FolderOfflineException with msg.
	 */
	public FolderOfflineException(String msg){
		// The message is kept in Msg for toString; getMessage stays null.
		Msg = msg;
	}	
}
