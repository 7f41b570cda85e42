package zaltevo.dmv;

import zaltevo.dmv.internal.AlertSetting;
import zaltevo.dmv.internal.DomainNode;
import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.dmv.internal.ServerNode;
import zaltevo.shared.AlertInfo;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.DataStoreException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps the alert globals (mail server, sender address, sender contact and
 * whether to include it) and e-mails the critical events of the storage arrays
 * to the addresses in their alert settings.
 *
 * The globals are static and kept in the node provider's alert globals
 * Properties (keys mailServer, mailSender, mailContact, includeContact); the
 * setters never write the data store: setAlertGlobals() or a provider flush does.
 */
public class AlertManager
{
	/** The node provider holding the domain and the alert globals. */
	public static NodeProvider m_NodeProvider;

	/** This station's address, for HELO; null when it cannot be found. */
	public static InetAddress m_LocalDMVHostIP;

	/**
	 * Volatile so a value set through a setter is seen by the next alert on any thread;
	 * alertReceived reads the server address and sender once into locals.
	 */
	private static volatile String m_MailServerName;
	private static volatile InetAddress m_MailServerIP;
	private static volatile String m_MailSenderAddr;
	/** Read by SMTPMsgPackager. */
	static volatile String m_MailSenderContact;
	/** Read by SMTPMsgPackager; null when never set. */
	static volatile Boolean m_IncludeSenderInfo;

	/**
	 * Vector methods are synchronized; fireDMVLogEvent walks a clone, so a listener may add or
	 * remove listeners while an event is delivered.
	 */
	private Vector m_LogListeners = new Vector();

	public AlertManager(NodeProvider provider)
	{
		m_NodeProvider = provider;
		try
		{
			// When the local host cannot be resolved, the address stays null and construction goes
			// on.
			m_LocalDMVHostIP = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e)
		{
			m_LocalDMVHostIP = null;
			Trace.println(43, "AlertManager: local host address unknown: " + e);
		}

		// The globals are read once, here. A stored server name that no longer resolves keeps its
		// name but leaves the address null, so no alert is e-mailed until the server is set again.
		Properties globals = provider.getAlertGlobals();
		m_MailServerName = globals.getProperty("mailServer");
		m_MailServerIP = null;
		if (m_MailServerName != null)
		{
			try
			{
				m_MailServerIP = InetAddress.getByName(m_MailServerName);
			}
			catch (UnknownHostException e)
			{
				Trace.println(43, "AlertManager: stored mail server " + m_MailServerName
					+ " cannot be resolved: " + e);
			}
		}
		m_MailSenderAddr = globals.getProperty("mailSender");
		m_MailSenderContact = globals.getProperty("mailContact");
		String include = globals.getProperty("includeContact");
		// A missing key stays null, not false. Boolean.valueOf gives true only for "true" in any
		// case; any other text gives false.
		m_IncludeSenderInfo = (include == null) ? null : Boolean.valueOf(include);

		// Registered with the provider only after all globals are loaded.
		provider.setAlertManager(this);
	}

	/**
	 * Sets the mail server; null or empty clears it. The name is resolved first:
	 * an unknown name changes nothing and throws. The boolean is kept for the
	 * callers: the value always applies to alerts sent from now on.
	 */
	public static void setMailServerName(String name, boolean applyNow) throws UnknownHostException
	{
		if (name == null || name.length() == 0)
		{
			// Clearing the address stops e-mailing, since alertReceived checks the address, not
			// the name.
			m_MailServerIP = null;
			m_MailServerName = null;
			putGlobal("mailServer", null);
			return;
		}
		// getByName throws before any field or global changes, so an unknown name keeps the
		// previous server.
		m_MailServerIP = InetAddress.getByName(name);
		m_MailServerName = name;
		putGlobal("mailServer", name);
	}

	/** Sets the sender address; null or empty clears it. */
	public static void setMailSenderAddr(String address, boolean applyNow)
	{
		// An empty string is stored as null, so alertReceived's null check treats it as unset and
		// the key leaves the Properties.
		m_MailSenderAddr = emptyToNull(address);
		putGlobal("mailSender", m_MailSenderAddr);
	}

	/** Sets the sender contact text; null or empty clears it. */
	public static void setMailSenderContact(String contact, boolean applyNow)
	{
		m_MailSenderContact = emptyToNull(contact);
		putGlobal("mailContact", m_MailSenderContact);
	}

	/** Sets whether the contact text goes into alert e-mails; null clears it. */
	public static void setIncludeSenderInfo(Boolean include, boolean applyNow)
	{
		m_IncludeSenderInfo = include;
		putGlobal("includeContact", (include == null) ? null : include.toString());
	}

	private static String emptyToNull(String value)
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		return value;
	}

	/**
	 * Only the in-memory Properties change. Properties cannot hold null values, so clearing
	 * removes the key.
	 */
	private static void putGlobal(String key, String value)
	{
		Properties globals = m_NodeProvider.getAlertGlobals();
		if (value == null)
		{
			globals.remove(key);
		}
		else
		{
			globals.setProperty(key, value);
		}
	}

	public String getMailServerName()
	{
		return m_MailServerName;
	}

	public InetAddress getMailServerIP()
	{
		return m_MailServerIP;
	}

	public String getMailSenderAddr()
	{
		return m_MailSenderAddr;
	}

	public String getMailSenderContact()
	{
		return m_MailSenderContact;
	}

	/** Whether the contact goes into alert e-mails; null when never set. */
	public Boolean getIncludeSenderInformation()
	{
		return m_IncludeSenderInfo;
	}

	/** Now, as an RFC 822 date. */
	public String getAlertSentTime()
	{
		return formatDate(new Date());
	}

	/** Formats a date as RFC 822 (e.g. "Tue, 04 Mar 2025 10:15:00 +0100"). */
	static String formatDate(Date date)
	{
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. The English
		// locale keeps day and month names in English whatever the default locale is.
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(date);
	}

	/**
	 * Writes the alert globals (with the rest of the domain) to the data store.
	 */
	public void setAlertGlobals() throws DataStoreException
	{
		m_NodeProvider.flush();
	}

	public void addDMVLogListener(DMVLogListener listener)
	{
		m_LogListeners.addElement(listener);
	}

	public void removeDMVLogListener(DMVLogListener listener)
	{
		m_LogListeners.removeElement(listener);
	}

	/**
	 * Traces the event and tells each registered listener.
	 */
	public void fireDMVLogEvent(DMVLogEvent event)
	{
		Trace.println(43, "AlertManager log event " + event.getCode() + ": " + event.getMessage());
		Vector listeners = (Vector)m_LogListeners.clone();
		for (int i = 0; i < listeners.size(); i++)
		{
			((DMVLogListener)listeners.elementAt(i)).logEventOccurred(event);
		}
	}

	/**
	 * A critical event of an array: sends it as an SNMP trap to the trap
	 * destinations, and when a mail server and sender are set e-mails it to the
	 * e-mail settings, of the array, of each host that sees it and of the whole
	 * domain (one setting per address or destination, compared without case; the
	 * nearest node's setting wins).
	 */
	public void alertReceived(SADeviceNode array, AlertInfo alert)
	{
		Vector nodes = new Vector();
		// The order is the array, then its hosts, then the domain root. addEmailSettings keeps the
		// first setting for each address, so the nearest node's setting wins.
		nodes.add(array);
		Vector servers = m_NodeProvider.getServers();
		for (int i = 0; i < servers.size(); i++)
		{
			ServerNode host = (ServerNode)servers.elementAt(i);
			if (host.getArrays().contains(array))
			{
				nodes.add(host);
			}
		}
		nodes.add(m_NodeProvider.getRoot());
		// The alert time is in seconds and Date takes milliseconds; 1000L keeps the product long,
		// e.g. 1700000000 s gives 1700000000000 ms.
		String alertTime = formatDate(new Date(alert.getTime() * 1000L));
		// Traps go out even when e-mail is not configured.
		sendTraps(nodes, array.getName(), alertTime, alert.getDescription());

		// Read once, so a setter clearing them between the check and the packager cannot hand it a
		// null.
		InetAddress mailServerIP = m_MailServerIP;
		String sender = m_MailSenderAddr;
		if (mailServerIP == null || sender == null)
		{
			Trace.println(43, "AlertManager: no mail server or sender set, alert of "
				+ array.getName() + " not e-mailed.");
			return;
		}

		Vector settings = new Vector();
		Hashtable addresses = new Hashtable();
		for (int i = 0; i < nodes.size(); i++)
		{
			addEmailSettings((DomainNode)nodes.elementAt(i), settings, addresses);
		}

		if (settings.size() == 0)
		{
			Trace.println(43, "AlertManager: no e-mail settings for " + array.getName());
			return;
		}

		SMTPMsgPackager packager = new SMTPMsgPackager();
		packager.setFromAddressString(sender);
		packager.setMailServerIP(mailServerIP);
		packager.setAlertSettings(settings);
		packager.setNodeName(array.getName());
		packager.setFailingHost(array.getName());
		packager.setAlertMessage(alert.getDescription());
		packager.setAlertTimeStampString(alertTime);
		// The e-mail stamp is the alert's time, not the time of sending.
		packager.setEmailTimeStamp(alertTime);
		packager.setAlertTimeStamp(alert.getTime());

		// SMTP runs on its own thread, so the caller does not wait for the mail server.
		new SMTPNotifyThread(packager, this, array, alert).start();
	}

	/**
	 * Sends the event as a trap, as the test trap goes, to each distinct trap
	 * destination of the nodes with its community; one that fails is skipped.
	 */
	private void sendTraps(Vector nodes, String nodeName, String alertTime, String message)
	{
		Hashtable sent = new Hashtable();
		for (int i = 0; i < nodes.size(); i++)
		{
			AlertSetting[] nodeSettings = ((DomainNode)nodes.elementAt(i)).getAlertSettings();
			for (int j = 0; j < nodeSettings.length; j++)
			{
				// Type 1 settings carry an SNMPDestination; type 0 carry an e-mail address string.
				if (nodeSettings[j].getType() != 1)
				{
					continue;
				}
				SNMPDestination destination = (SNMPDestination)nodeSettings[j].getDestination();
				// Lower-cased with the English locale so "Host" and "host" get one trap, whatever
				// the default locale's case rules are.
				String key = destination.getTrapDestination().toLowerCase(Locale.ENGLISH);
				if (sent.containsKey(key))
				{
					continue;
				}
				sent.put(key, destination);
				Hashtable contents = new Hashtable();
				contents.put("CommunityKey", destination.getCommunity());
				contents.put("NodeNameKey", nodeName);
				contents.put("DateTimeKey", alertTime);
				contents.put("MessageKey", message);
				try
				{
					// Each send has its own try, so a failed destination does not stop the rest.
					SNMPTestNotifyThread.sendTrap(destination.getTrapDestination(), contents);
				}
				catch (Exception e)
				{
					Trace.println(43, "AlertManager: no trap sent to "
						+ destination.getTrapDestination() + ": " + e);
				}
			}
		}
	}

	/**
	 * Adds the node's e-mail settings whose address is not in addresses yet.
	 */
	private void addEmailSettings(DomainNode node, Vector settings, Hashtable addresses)
	{
		AlertSetting[] nodeSettings = node.getAlertSettings();
		if (nodeSettings == null)
		{
			return;
		}
		for (int i = 0; i < nodeSettings.length; i++)
		{
			if (nodeSettings[i].getType() == 0)
			{
				// A type 0 destination is the address string; the lower-cased copy is only the
				// dedup key.
				String key = ((String)nodeSettings[i].getDestination()).toLowerCase(Locale.ENGLISH);
				if (!addresses.containsKey(key))
				{
					addresses.put(key, nodeSettings[i]);
					settings.addElement(nodeSettings[i]);
				}
			}
		}
	}
}
