/*
 * Ends an SNMP test started with the validation box showing. An error or success is reported only
 * while that box is still visible; if the user has already closed it, nothing is shown.
 */
package zaltevo.dmv;

import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.v0916api13.shared.BackgroundTaskComplete;
import zaltevo.v0916api13.shared.MessageBox;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.UnknownHostException;

/**
 * Ends an SNMP alert test: closes the "validation started" box and, unless the
 * user closed it first, tells the result.
 */
class SNMPTestNotifyComplete implements BackgroundTaskComplete
{
	private Window m_Parent;
	private AlertUISNMPPanel m_SNMPPanel;
	private MessageBox m_ValidationMessageBox;

	public SNMPTestNotifyComplete(Window parent, AlertUISNMPPanel snmpPanel, MessageBox msgBox)
	{
		m_Parent = parent;
		m_SNMPPanel = snmpPanel;
		m_ValidationMessageBox = msgBox;
	}

	public void handleException(Exception e)
	{
		String errMsg;
		// An unknown destination host gets its own message; every other exception gets the generic
		// validation error.
		if (e instanceof UnknownHostException)
		{
			errMsg = SalsaResource.getString("SNMP_UNKNOWNHOST_VALIDATION");
		}
		else
		{
			errMsg = SalsaResource.getString("ALERT_VALIDATION_UNKNOWN_ERROR");
		}

		if (m_ValidationMessageBox.isVisible())
		{
			// The flag is cleared before WINDOW_CLOSING is dispatched, so any closing listener
			// sees that this close did not come from the user. The result dialog is shown only
			// after the box has closed.
			m_SNMPPanel.setCancelledByUser(false);
			m_ValidationMessageBox.dispatchEvent(new WindowEvent(
				m_ValidationMessageBox, WindowEvent.WINDOW_CLOSING));
			ExceptionHandler.showDialog(m_Parent, e, errMsg,
				SalsaResource.getString("OPERATION_ALERT_VALIDATION"));
		}
	}

	public void done()
	{
		if (m_ValidationMessageBox.isVisible())
		{
			// The same order is kept on success: clear the flag, close the box, then show the OK
			// message.
			m_SNMPPanel.setCancelledByUser(false);
			m_ValidationMessageBox.dispatchEvent(new WindowEvent(
				m_ValidationMessageBox, WindowEvent.WINDOW_CLOSING));
			MessageBox mb = new MessageBox(m_Parent,
				SalsaResource.getString("ALERT_VALIDATION_STARTED_TITLE"),
				SalsaResource.getString("ALERT_VALIDATION_OK_SNMP"),
				MessageBox.ICON_INFORMATION, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
			mb.setVisible(true);
		}
	}
}
