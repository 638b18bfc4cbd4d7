package garrira;

/**
 * Folder exception that stores its text in the inherited Msg field.
 */
public class InvalidMessageException extends FolderException {

  public InvalidMessageException(String s) {
    super();
    Msg = s;
  }
}
