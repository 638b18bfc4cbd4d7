package garrira;

/**
 * All Folder exceptions.
 */
public class FolderException extends Exception{
	
	// Message
	protected String Msg;
	
	/**
	 * Creates new FolderException
	 */
	public FolderException(){
		Msg = null;
	}
	
	/**
	 * Creates new FolderException with message.
	 */
	public FolderException(String msg){
		Msg = msg;
	}
	
	/**
	 * To String !
	 */
	public String toString(){
		// Returns only Msg, which is null when built without a message.
		return Msg;
	}
}
