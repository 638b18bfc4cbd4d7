package garrira;

/**
 * Generic exception used by any Folder manager errors that might occur.
 */
public class FolderManagerException extends Exception{
  
  public FolderManagerException(String msg){
    // Unlike FolderException, the message goes to Exception, so getMessage returns it.
    super(msg);
  }
}
