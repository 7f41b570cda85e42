package zaltevo.dmv;

import zaltevo.v0916api13.shared.BackgroundTask;
import zaltevo.v0916api13.shared.BackgroundTaskComplete;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sends a test e-mail through the mail server named in the dialog (saved or not)
 * and reports the first SMTP log event of the exchange as a TestNotifyException.
 */
public class SMTPTestNotifyThread extends BackgroundTask
{
	private SMTPMsgPackager m_MessagePackager;
	private AlertManager m_AlertManager;
	private String m_MailServerName;
	private DMVLogEvent m_FirstEvent;

	public SMTPTestNotifyThread(SMTPMsgPackager packager, BackgroundTaskComplete complete,
		AlertManager alertManager, String mailServerName)
	{
		super(complete);
		setName("SMTPTestNotifyThread");
		m_MessagePackager = packager;
		m_AlertManager = alertManager;
		m_MailServerName = mailServerName;
	}

	public void performOp() throws Exception
	{
		// A null or empty name fails like an unresolvable one, without a lookup.
		if (m_MailServerName == null || m_MailServerName.length() == 0)
		{
			throw new UnknownHostException();
		}
		// This sets the server on the given packager, so the test uses the dialog's name even when
		// it is not saved.
		m_MessagePackager.setMailServerIP(InetAddress.getByName(m_MailServerName));

		final SMTPNotifyThread notifyThread = new SMTPNotifyThread(m_MessagePackager,
			m_AlertManager, null, null);
		DMVLogListener listener = new DMVLogListener()
		{
			public void logEventOccurred(DMVLogEvent event)
			{
				// Only events from this exchange are kept, and only the first of them.
				if (event.getSource() == notifyThread && m_FirstEvent == null)
				{
					m_FirstEvent = event;
				}
			}
		};

		m_AlertManager.addDMVLogListener(listener);
		try
		{
			// The exchange runs on this thread; its failures arrive as log events.
			notifyThread.run();
		}
		finally
		{
			// The listener is removed even when run throws.
			m_AlertManager.removeDMVLogListener(listener);
		}

		// An exchange with no log event counts as success.
		if (m_FirstEvent != null)
		{
			throw new TestNotifyException(m_FirstEvent.getCode(), m_FirstEvent.getMessage());
		}
	}
}
