package garrira;

/**
 * Thrown when login to Folder failed.
 */
public class FolderLoginFailedException extends FolderException{
	
	/**
	 * Creates new FolderLoginFailedException with a message.
	 */
	public FolderLoginFailedException(String msg){
		// The message is kept in Msg for toString; getMessage stays null.
		Msg = msg;
	}	
}
