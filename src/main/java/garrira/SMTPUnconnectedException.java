package garrira;

/** Whenever a method is called which depends on an established SMTP connection,
we use this exception to cancel the method */
public class SMTPUnconnectedException
	extends SMTPException
{
	/**
	 * The message text goes to SMTPException unchanged; nothing else is stored.
	 */
	public SMTPUnconnectedException(String param) { super(param); }
};
