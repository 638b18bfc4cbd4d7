/*
 * FolderException subtype that carries only a message.
 */
package garrira;

public class ErrorResponseException extends FolderException {
    public ErrorResponseException(String msg) {
        super(msg);
    }
}
