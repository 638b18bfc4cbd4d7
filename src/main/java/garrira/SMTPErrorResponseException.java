/*
 * SMTPException subtype whose message is the response header text it is given.
 */
package garrira;

public class SMTPErrorResponseException extends SMTPException {
    public SMTPErrorResponseException(String responeheader) {
	super(responeheader);
    }
}
