package garrira;

/**
 * Thrown when a raw message cannot be taken apart, e.g. it has no end of headers.
 */
public class MessageParseException extends FolderException {
	public MessageParseException(String msg) {
		super(msg);
	}
}
