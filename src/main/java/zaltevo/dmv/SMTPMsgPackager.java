package zaltevo.dmv;

import zaltevo.dmv.internal.InternalUtilities;
import zaltevo.trace.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Vector;

/**
 * Holds one alert e-mail (sender, mail server, recipients, node, failing host,
 * message, times, profile and support bundle) and writes it to the mail server
 * as a MIME multipart/mixed message.
 */
public class SMTPMsgPackager
{
	/** The MIME boundary between the parts of the message. */
	private static final String BOUNDARY = "DMV_ALERT_BOUNDARY_0916";

	/**
	 * The recipients are grouped by what they include, one Vector per group, filled by
	 * setAlertSettings.
	 */
	private String m_FromAddressString;
	private InetAddress m_MailServerIP;
	private Vector m_EmailOnlyAlertSettings = new Vector();
	private Vector m_IncludeProfileAlertSettings = new Vector();
	private Vector m_IncludeSupportAlertSettings = new Vector();
	private String m_NodeName;
	private String m_FailingHost;
	private String m_AlertMessage;
	private String m_AlertTimeStampString;
	private String m_EmailTimeStamp;
	private String m_ProfileReport;
	private File m_AttachmentFile;
	private long m_AlertTimeStamp;

	public String getFromAddressString()
	{
		return m_FromAddressString;
	}

	public void setFromAddressString(String from)
	{
		m_FromAddressString = from;
	}

	public InetAddress getMailServerIP()
	{
		return m_MailServerIP;
	}

	public void setMailServerIP(InetAddress mailServerIP)
	{
		m_MailServerIP = mailServerIP;
	}

	/**
	 * Sets the SMTPAlertSettings to send to and splits them by the information
	 * they include: 100 event only, 101 with profile, 102 with support bundle.
	 */
	public void setAlertSettings(Vector settings)
	{
		// New Vectors are made on every call, so no earlier settings remain. The getters return
		// these same Vectors, not copies.
		m_EmailOnlyAlertSettings = new Vector();
		m_IncludeProfileAlertSettings = new Vector();
		m_IncludeSupportAlertSettings = new Vector();
		for (int i = 0; i < settings.size(); i++)
		{
			// Every element must be an SMTPAlertSetting, or a ClassCastException is thrown.
			SMTPAlertSetting setting = (SMTPAlertSetting)settings.elementAt(i);
			switch (setting.getInformationToInclude())
			{
				case 101:
					m_IncludeProfileAlertSettings.addElement(setting);
					break;
				case 102:
					m_IncludeSupportAlertSettings.addElement(setting);
					break;
				// Any value other than 101 or 102 counts as event only.
				default:
					m_EmailOnlyAlertSettings.addElement(setting);
					break;
			}
		}
	}

	public Vector getEmailOnlyAlertSettings()
	{
		return m_EmailOnlyAlertSettings;
	}

	public Vector getIncludeProfileAlertSettings()
	{
		return m_IncludeProfileAlertSettings;
	}

	public Vector getIncludeSupportAlertSettings()
	{
		return m_IncludeSupportAlertSettings;
	}

	public void setNodeName(String nodeName)
	{
		m_NodeName = nodeName;
	}

	public void setFailingHost(String failingHost)
	{
		m_FailingHost = failingHost;
	}

	public void setAlertMessage(String message)
	{
		m_AlertMessage = message;
	}

	/** The alert time as shown in the body. */
	public void setAlertTimeStampString(String alertTime)
	{
		m_AlertTimeStampString = alertTime;
	}

	/** The Date header (RFC 822). */
	public void setEmailTimeStamp(String emailTime)
	{
		m_EmailTimeStamp = emailTime;
	}

	public void setProfileReport(String profile)
	{
		m_ProfileReport = profile;
	}

	/** The support bundle attached to mails that include it. */
	public void addAttachmentFile(File file)
	{
		m_AttachmentFile = file;
	}

	/** The alert time in seconds. */
	public long getAlertTimeStamp()
	{
		return m_AlertTimeStamp;
	}

	public void setAlertTimeStamp(long seconds)
	{
		m_AlertTimeStamp = seconds;
	}

	/**
	 * The addresses of the SMTPAlertSettings, separated by ", ".
	 */
	public String getToAddressesString(Vector settings)
	{
		// An empty Vector gives ""; two settings give "a, b".
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < settings.size(); i++)
		{
			if (i > 0)
			{
				buffer.append(", ");
			}
			buffer.append(((SMTPAlertSetting)settings.elementAt(i)).getDestination());
		}
		return buffer.toString();
	}

	/**
	 * Writes the message (after DATA) for the destinations: headers, the alert
	 * text, the profile for 101 or the support bundle for 102, and the closing ".".
	 *
	 * @return SMTPNotifyThread.RETURN_CODE_OK, or RETURN_CODE_FAILED on an I/O error
	 */
	public int sendMail(BufferedWriter writer, Vector destinations, int include)
	{
		try
		{
			// The bundle is read first, so a missing file fails before anything is written.
			byte[] bundle = null;
			if (include == 102)
			{
				// m_AttachmentFile must be set when include is 102.
				bundle = Files.readAllBytes(m_AttachmentFile.toPath());
			}

			writeLine(writer, "From: " + m_FromAddressString);
			writeLine(writer, "To: " + getToAddressesString(destinations));
			writeLine(writer, "Subject: " + format("EMAIL_SUBJECT", m_NodeName));
			writeLine(writer, "Date: " + m_EmailTimeStamp);
			writeLine(writer, "MIME-Version: 1.0");
			writeLine(writer, "Content-Type: multipart/mixed; boundary=\"" + BOUNDARY + "\"");
			// This empty line ends the headers. From here on is the MIME body.
			writeLine(writer, "");

			// The first part is always the alert text.
			writeLine(writer, "--" + BOUNDARY);
			writeTextPartHeaders(writer);
			writeLine(writer, format("EMAIL_BODY_NODE", m_NodeName));
			writeLine(writer, format("EMAIL_BODY_FAILING_HOST", m_FailingHost));
			writeLine(writer, format("EMAIL_BODY_TIME", m_AlertTimeStampString));
			writeText(writer, format("EMAIL_BODY_MESSAGE", m_AlertMessage));
			// With a user data file, the contact text comes from that file.
			String contact = InternalUtilities.getUserDataTextFile().exists()
				? InternalUtilities.getUserDataText() : AlertManager.m_MailSenderContact;
			Boolean includeContact = AlertManager.m_IncludeSenderInfo;
			// A null flag counts as off. A null contact text also leaves the block out.
			if (includeContact != null && includeContact.booleanValue() && contact != null)
			{
				writeLine(writer, "");
				writeLine(writer, SalsaResource.getString("EMAIL_BODY_SENDER_CONTACT"));
				writeText(writer, contact);
			}

			// The profile goes in its own text part. m_ProfileReport must not be null, since
			// writeText splits it.
			if (include == 101)
			{
				writeLine(writer, "");
				writeLine(writer, "--" + BOUNDARY);
				writeTextPartHeaders(writer);
				writeText(writer, m_ProfileReport);
			}
			else if (include == 102)
			{
				writeLine(writer, "");
				writeLine(writer, "--" + BOUNDARY);
				writeLine(writer, "Content-Type: application/zip; name=\""
					+ SMTPNotifyThread.SUPPORT_BUNDLE_FILENAME + "\"");
				writeLine(writer, "Content-Transfer-Encoding: base64");
				writeLine(writer, "Content-Disposition: attachment; filename=\""
					+ SMTPNotifyThread.SUPPORT_BUNDLE_FILENAME + "\"");
				writeLine(writer, "");
				// The MIME encoder breaks base64 into lines of 76 characters, which writeText
				// writes as CRLF lines. The base64 alphabet has no ".", so no line gets
				// dot-stuffed.
				writeText(writer, Base64.getMimeEncoder().encodeToString(bundle));
			}

			writeLine(writer, "");
			// The closing boundary with its trailing "--" ends the multipart.
			writeLine(writer, "--" + BOUNDARY + "--");
			// A "." alone on a line ends SMTP DATA. It is written directly because writeLine would
			// stuff it to "..".
			writer.write(".\r\n");
			// The flush sends the whole message before the caller reads the server's reply.
			writer.flush();
			return SMTPNotifyThread.RETURN_CODE_OK;
		}
		catch (IOException e)
		{
			Trace.println(43, "SMTPMsgPackager.sendMail failed: " + e);
			return SMTPNotifyThread.RETURN_CODE_FAILED;
		}
	}

	private static String format(String key, String value)
	{
		// A null value shows as "null" in the text.
		return MessageFormat.format(SalsaResource.getString(key), new Object[] { value });
	}

	private static void writeTextPartHeaders(BufferedWriter writer) throws IOException
	{
		writeLine(writer, "Content-Type: text/plain; charset=ISO-8859-1");
		writeLine(writer, "Content-Transfer-Encoding: 8bit");
		writeLine(writer, "");
	}

	/** Writes text line by line, whatever its line ends. */
	private static void writeText(BufferedWriter writer, String text) throws IOException
	{
		// The limit of -1 keeps trailing empty strings. For example, "a\nb\n" gives "a", "b", ""
		// and so writes three lines. text must not be null.
		String[] lines = text.split("\r\n|\r|\n", -1);
		for (int i = 0; i < lines.length; i++)
		{
			writeLine(writer, lines[i]);
		}
	}

	/** Writes one line ending in CRLF, dot-stuffed. */
	private static void writeLine(BufferedWriter writer, String line) throws IOException
	{
		// Dot-stuffing: ".x" goes out as "..x", so the server never reads a body line as the end
		// of DATA.
		if (line.startsWith("."))
		{
			writer.write(".");
		}
		writer.write(line);
		writer.write("\r\n");
	}
}
