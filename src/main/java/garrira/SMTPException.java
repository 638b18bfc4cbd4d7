/*
 * Checked base exception for SMTP failures, carrying only a message.
 */
package garrira;

public class SMTPException extends Exception {
    public SMTPException(String message) {
	super(message);
    }
}
