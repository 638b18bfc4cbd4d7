/*
 * SMTPException subtype for a failed login, carrying only a message.
 */
package garrira;

public class SMTPLoginFailedException extends SMTPException {
    public SMTPLoginFailedException(String message) {
	super(message);
    }
}
