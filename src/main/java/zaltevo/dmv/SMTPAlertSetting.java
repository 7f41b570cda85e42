package zaltevo.dmv;

import zaltevo.dmv.internal.AlertSetting;

import java.text.MessageFormat;

/**
 * An e-mail alert destination: the address, the information to include
 * (100 event only, 101 with the profile, 102 with the support bundle) and how
 * often, in hours, the extra information is sent (0 with every event).
 */
public class SMTPAlertSetting extends AlertSetting
{
	private String m_EmailAddress;
	/**
	 * A new setting sends only the event, with every event (frequency 0).
	 */
	private int m_InformationToInclude = 100;
	private int m_NotificationFrequency = 0;

	public SMTPAlertSetting(String address)
	{
		m_EmailAddress = address;
	}

	/** 0: an e-mail setting. */
	public int getType()
	{
		return 0;
	}

	/** The e-mail address (a String). */
	public Object getDestination()
	{
		return m_EmailAddress;
	}

	public void setEmailAddress(Object address)
	{
		m_EmailAddress = (String)address;
	}

	public int getInformationToInclude()
	{
		return m_InformationToInclude;
	}

	public void setInformationToInclude(int include)
	{
		m_InformationToInclude = include;
	}

	public int getNotificationFrequency()
	{
		return m_NotificationFrequency;
	}

	public void setNotificationFrequency(int hours)
	{
		m_NotificationFrequency = hours;
	}

	/** The notification frequency in seconds. */
	public long getDelayInSeconds()
	{
		// For example, 24 hours gives 86,400 seconds. The 3600L keeps the product a long.
		return m_NotificationFrequency * 3600L;
	}

	/**
	 * The text for an information-to-include value (100, 101 or 102).
	 */
	public static String getInformationToIncludeStringFor(int include)
	{
		// Any value other than 101 or 102 reads as event only. SMTPMsgPackager.setAlertSettings
		// files such values the same way.
		switch (include)
		{
			case 101:
				return SalsaResource.getString("INCLUDE_PROFILE");
			case 102:
				return SalsaResource.getString("INCLUDE_SUPPORT_BUNDLE");
			default:
				return SalsaResource.getString("INCLUDE_EVENT_ONLY");
		}
	}

	/**
	 * The text for a notification frequency in hours (0 every event).
	 */
	public static String getNotificationFrequencyStringFor(Integer hours)
	{
		if (hours.intValue() == 0)
		{
			return SalsaResource.getString("FREQUENCY_EVERY_EVENT");
		}
		// The number goes through MessageFormat, so it is formatted for the locale; for example,
		// 1000 may show as "1,000". hours must not be null.
		return MessageFormat.format(SalsaResource.getString("FREQUENCY_HOURS"), new Object[] { hours });
	}
}
