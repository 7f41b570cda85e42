package zaltevo.dmv;

import zaltevo.dmv.internal.AlertSetting;

/**
 * An SNMP alert setting; its destination is an SNMPDestination.
 */
public class SNMPAlertSetting extends AlertSetting
{
	private SNMPDestination m_Destination;

	public SNMPAlertSetting(SNMPDestination destination)
	{
		m_Destination = destination;
	}

	/** 1: an SNMP setting. */
	public int getType()
	{
		return 1;
	}

	/** The SNMPDestination. */
	public Object getDestination()
	{
		// Callers cast this to SNMPDestination. SMTPAlertSetting returns a String instead.
		return m_Destination;
	}
}
