package garrira;

/**
 * A FolderInUseException is thrown whenever a Folder that
 * should not be in use is !
 */
public class FolderInUseException extends FolderManagerException{
	
	/**
	 * Creates a new FolderInUseException with a message.
	 */
	public FolderInUseException(String msg){
		// Passes the message to Exception through FolderManagerException.
		super(msg);
	}
}
