package zaltevo.dmv;

/**
 * Gives the mail server name and sender address currently entered, saved or not.
 */
public interface MailServerInterface
{
	/** The mail server name, or null when none is entered. */
	String getMailServerName();

	/** The sender e-mail address, or null when none is entered. */
	String getMailSenderAddress();
}
