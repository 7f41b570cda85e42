/*
 * Reports the result of a background alert-validation task to the user. On failure it picks a
 * message from the error and shows an error dialog. On success it shows an information box. Both
 * paths act only while the validation message box is still visible.
 */
package zaltevo.dmv;

import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.v0916api13.shared.BackgroundTaskComplete;
import zaltevo.v0916api13.shared.MessageBox;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.UnknownHostException;

class SMTPTestNotifyComplete implements BackgroundTaskComplete
{
	private Window				m_Parent;
	private AlertUIEmailPanel	m_EmailPanel;
	private MessageBox			m_ValidationMessageBox;

	public SMTPTestNotifyComplete(Window parent, AlertUIEmailPanel emailPanel,
		MessageBox msgBox)
	{
		m_Parent = parent;
		m_EmailPanel = emailPanel;
		m_ValidationMessageBox = msgBox;
	}

/******************************************************************************/
//Implements BackgroundTaskComplete
/******************************************************************************/

	public void handleException(Exception e)
	{
		String errTitle = SalsaResource.getString("OPERATION_ALERT_VALIDATION");
		String errMsg = "";
		if (e instanceof TestNotifyException)
		{
			TestNotifyException testExc = (TestNotifyException)e;
			// Error codes 14, 17 and 13 each pick their own mail-server message. Any other code
			// shows the exception's own text.
			switch (testExc.getErrorCode())
			{
				case 14:
					errMsg = SalsaResource.getString("SMTP_MAILSERVER_LOCALHOST_ERROR");
					break;

				case 17:
					errMsg = SalsaResource.getString("SMTP_MAILSERVER_NOSENDER_ERROR");
					break;

				case 13:
					errMsg = SalsaResource.getString("SMTP_MAILSERVER_UNKNOWNHOST_VALIDATION");
					break;

				default:
						errMsg = testExc.toString();
			}
		}else
		if (e instanceof UnknownHostException)
		{
			errMsg = SalsaResource.getString("SMTP_MAILSERVER_UNKNOWNHOST_VALIDATION");
		}else
		{
			// Reached by any exception that is neither a TestNotifyException nor an
			// UnknownHostException.
			errMsg = SalsaResource.getString("ALERT_VALIDATION_UNKNOWN_ERROR");
		}

		//Now let the user know what happened so they can try and correct it...
		if (m_ValidationMessageBox.isVisible())
		{
			// This runs only while the box is still showing, so nothing is reported once it has
			// been closed. The cancelled flag is cleared before the box gets its closing event.
			m_EmailPanel.setCancelledByUser(false);
			m_ValidationMessageBox.dispatchEvent(new WindowEvent(
				m_ValidationMessageBox, WindowEvent.WINDOW_CLOSING));
			ExceptionHandler.showDialog(m_Parent, e, errMsg, errTitle);
		}
	}

	public void done()
	{
			if (m_ValidationMessageBox.isVisible())
			{
				m_EmailPanel.setCancelledByUser(false);
				m_ValidationMessageBox.dispatchEvent(new WindowEvent(
					m_ValidationMessageBox, WindowEvent.WINDOW_CLOSING));
				// The box is closed first, then a separate OK-only information box reports that
				// validation succeeded.
				MessageBox mb = new MessageBox(m_Parent,
					SalsaResource.getString("ALERT_VALIDATION_STARTED_TITLE"),
					SalsaResource.getString("ALERT_VALIDATION_OK_SMTP"),
					MessageBox.ICON_INFORMATION, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
				mb.setVisible(true);
			}
	}
}
