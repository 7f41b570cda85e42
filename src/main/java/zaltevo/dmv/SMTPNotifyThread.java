package zaltevo.dmv;

import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.shared.AlertInfo;
import zaltevo.trace.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

/**
 * Sends an email alert to the destination. This thread is very specific to SMTP
 * notification and cannot be used for anything other than email alerts. Alert
 * settings are grouped by whether they include the profile, the support bundle,
 * or the event only.
 */
class SMTPNotifyThread extends Thread
{
	/** The string representation of the loop back address */
	public static final String LOOP_BACK_STR = "127.0.0.1";

	/**
	 * The absolute path to the directory where the support bundle is stored.
	 */
	public static String SUPPORT_BUNDLE_DIRECTORY;

	static
	{
		SUPPORT_BUNDLE_DIRECTORY = System.getProperty("zaltevo.datadir");
	}


	/** The name of the support bundle file that we will create before sending it. */
	public static String SUPPORT_BUNDLE_FILENAME = "SupportBundle.zip";

	/**
	 * Cannot send email, there was a problem creating, buffering, or sending out the
	 * email to the SMTP server.
	 */
	public final static int RETURN_CODE_FAILED = -1;

	/** Able to successfully send out email */
	public final static int RETURN_CODE_OK = 0;

	/** The return code held before a server reply has been read. */
	public static final int RETURN_ERROR_CODE = Integer.MAX_VALUE;

	/** The Alert Manager this thread is working on behalf of */
	private AlertManager m_AlertManager;

	/** The log event used to send to the alert manager */
	private DMVLogEvent m_SMTPLogEvent;

	/** The socket */
	private Socket m_SMTPSocket;

	/** The SMTP error string that has a detailed description of the problem */
	private String m_SMTPErrStr;

	/** Number of recipient addresses rejected by the server in this session */
   private int m_BadAddrCnt = 0;

   /** Number of recipient addresses sent in this session */
   private int m_ToAddrCnt = 0;

   /** The reader used to read replies from the mail server */
   private BufferedReader m_Reader;

   /** The writer used to write to the mail server's input */
   private BufferedWriter m_Writer;

   /**The local IP address where the dmv software is running. */
   private String m_SMTPHeloHostIPStr;

   /** Serializes the email messages. */
   private SMTPMsgPackager m_MessagePackager;

   /** The DA node generating this alert. */
   private SADeviceNode m_SADeviceNode;

   /**
    * The alert data that is used for accessing the event description and other
    * alert fields.
    */
   private AlertInfo m_AlertInfo;

   /**The server's reply  */
   private String m_ReplyString;

   /**The returncode, if any, that the server provides in its reply */
   private int m_ReturnCode;

   /**
    * Creates a new instance of SMTPNotifyThread
    */
	public SMTPNotifyThread(SMTPMsgPackager msgPackager, AlertManager alertManager,
		SADeviceNode deviceNode, AlertInfo alert)
	{
		m_MessagePackager = msgPackager;
		m_AlertManager = alertManager;
		m_SADeviceNode = deviceNode;
		m_AlertInfo = alert;
		initialize();
	}

   /**
    * Execute method that a Thread class calls to execute. This method
    * sends email and logs the result to the alert manager.
    */
   public void run()
   {
		//Send out the email-only group of alerts first.
		if (m_MessagePackager.getEmailOnlyAlertSettings().size() > 0)
		{
			// Event-only settings (100) are sent first in a single session; a failure is only
			// traced and does not stop the profile (101) or support-bundle (102) groups.
			if (sendEmailTo(m_MessagePackager.getEmailOnlyAlertSettings(),
				100) != RETURN_CODE_OK)
			{
				if ( Trace.isTracing(43) )
				{
					Trace.println(43, "Emails with include value of " +
						SMTPAlertSetting.getInformationToIncludeStringFor(
						100) +
						" failed to send to  " +
						m_MessagePackager.getToAddressesString(
							m_MessagePackager.getEmailOnlyAlertSettings()));
				}
			}
		}

		//Send out the alerts that want includes profiles
		if (m_MessagePackager.getIncludeProfileAlertSettings().size() > 0)
		{
			// The profile and support-bundle groups each decide per destination whether the extra
			// information is due yet.
			sortAlertsAndSend(m_MessagePackager.getIncludeProfileAlertSettings(),
				101);
		}

		//Send out the alerts that want includes supports bundle
		if (m_MessagePackager.getIncludeSupportAlertSettings().size() > 0)
		{
			sortAlertsAndSend(m_MessagePackager.getIncludeSupportAlertSettings(),
			102);
		}
  }

  /**
   * Setup the socket (to the mail server specified in the constructor)
   * and make any buffered readers and writers necessary.
   */
  private int setUpTraffic()
  {
	  //Establish socket
	   try
	   {
		   // The mail server is always reached on port 25, and the reply to this connect must be
		   // the 220 greeting (step 6).
		   m_SMTPSocket = new Socket(m_MessagePackager.getMailServerIP(),
		   25);
	   }
	   catch (Exception exsocket)
	   {
		   if (Trace.isTracing(43) )
		   {
			   Trace.println(43, "Exception occurred opening Socket to " +
			   "mail server.");
			   Trace.println(43, "Mail Server Name / IP is " +
			   m_MessagePackager.getMailServerIP().getHostName() + " / " +
			   m_MessagePackager.getMailServerIP().getHostAddress() +
			   ". Port used is " + 25);
			   Trace.println(43, exsocket.toString());
			   Trace.printStackTrace(43, exsocket);
		   }
		   m_SMTPErrStr = SalsaResource.getString("SMTP_SOCKET_ERROR");
		   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
			10);
		   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
		   return RETURN_CODE_FAILED;
	   }

	   try
	   {
		   // Create input stream from local socket using ISO-8859-1 encoding
		   m_Reader = new BufferedReader(new InputStreamReader(
				  m_SMTPSocket.getInputStream(), "ISO-8859-1"));
		   // create output stream
		   m_Writer = new BufferedWriter(new OutputStreamWriter(
				  m_SMTPSocket.getOutputStream(), "ISO-8859-1"));
	   } catch (java.io.UnsupportedEncodingException eusenc)
	   {
		   if (Trace.isTracing(43))
		   {
			   Trace.println(43, "UnsupportedEncodingException occurred opening " +
			   "input or output stream reader.");
			   Trace.println(43, eusenc.toString());
			   Trace.printStackTrace(43, eusenc);
		   }
		   m_SMTPErrStr = SalsaResource.getString("UNSUPPORTED_ENCODE_ERROR");
		   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
			18);
		   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
		   return RETURN_CODE_FAILED;
	   } catch ( java.io.IOException emessageSend)
	   {
		   if (Trace.isTracing(43) )
		   {
			   Trace.println(43, "UnsupportedEncodingException thrown by Socket.getOutputStream() call.");
			   Trace.println(43, emessageSend.toString());
			   Trace.printStackTrace(43, emessageSend);
		   }
		   m_SMTPErrStr = SalsaResource.getString("SMTP_STREAM_ERROR");
		   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
		   11);
		   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
		   return RETURN_CODE_FAILED;
	   } catch (Exception e)
	   {
		   if (Trace.isTracing(43) )
		   {
			   Trace.println(43, "Unexpected exception occurred during SMTPNotifyThread.setUpTraffic() call.");
			   Trace.println(43, e.toString());
			   Trace.printStackTrace(43, e);
		   }
		   return RETURN_CODE_FAILED;
	   }

	   //Check for return code 220
	  return checkForRC(6);
  }

	/**
	* Redirect to writeMsgElement(str). Checks for a return code by calling
   * checkForRC so that we can make sure if we encountered an error that it
   * is correctly handled.
   *
   * @param expectedRC  the expected return code
   * @param str the string that we are going to get ready to send
	*/
  private int writeMsgElement(int expectedRC, String str)
  {
	  writeMsgElement(str);
	  return checkForRC(expectedRC);
  }

	private int writeMsgElement(String str)
	{
		try {
			//Write out the message to the mail server
			m_Writer.write(str + "\r\n");
			//Flush the buffer
			m_Writer.flush();
			return RETURN_CODE_OK;
		}
		catch(IOException eio)
		{
			m_SMTPErrStr = SalsaResource.getString("SMTP_SEND_IOERROR");
			m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr, 11);
			m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);

			if (Trace.isTracing(43))
			{
				Trace.println(43, "Exception occurred in SMTPNotifyThread.writeMsgElement()");
				Trace.println(43, eio.toString());
			}
			return RETURN_CODE_FAILED;
		} catch (Exception eother) {
			if (Trace.isTracing(43))
			{
				Trace.println(43, "Exception occurred in SMTPNotifyThread.writeMsgElement()");
				Trace.println(43, eother.toString());
			}
			return RETURN_CODE_FAILED;
		}
   }

   /**
    * Reads a reply from the mail server, following continuation lines
    * (a hyphen after the three-digit code) until the last line.
    * @return true if a reply was read, false on error
    */
  private boolean readSMTPReply()
  {
	  // Both fields are reset so a failed read never leaves the previous reply or code behind for
	  // checkForRC to act on.
	  m_ReturnCode = RETURN_ERROR_CODE;
	  m_ReplyString = null;
	  boolean noHyp = true;

	  if (Trace.isTracing(43))
	  {
		 Trace.println(43, "Read the email server reply: ");
	  }

	  while (noHyp == true)
	  {
		 try
		 {
			m_ReplyString = m_Reader.readLine();
		 }catch (java.io.IOException ioEx)
		 {
			if (Trace.isTracing(43))
			{
			   Trace.println(43, "IOException occurred in SMTPNotifyThread.readLine().");
			   Trace.println(43, ioEx.toString());
			}
			m_SMTPErrStr = SalsaResource.getString("SMTP_SEND_IOERROR");
			m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
			   11);
			m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
			m_ReturnCode = RETURN_CODE_FAILED;
			return false;
		 }catch (Exception ex)
		 {
			if (Trace.isTracing(43))
			{
			   Trace.println(43, "Exception in SMTPNotifyThread.readLine()");
			   Trace.println(43, ex.toString());
			}
			m_ReturnCode = RETURN_CODE_FAILED;
			return false;
		 }
		 // A null line means the server closed the connection; the loop would otherwise spin on
		 // null and fail at indexOf.
		 if (m_ReplyString == null)
		 {
			//The server closed the connection.
			if (Trace.isTracing(43))
			{
			   Trace.println(43, "SMTPNotifyThread.readLine(): Null readStr.");
			}
			m_SMTPErrStr = SalsaResource.getString("SMTP_SEND_IOERROR");
			m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
			   11);
			m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
			m_ReturnCode = RETURN_CODE_FAILED;
			return false;
		 }
		 if ( Trace.isTracing(43) )
		 {
			Trace.println(43, "   server: <" +  m_ReplyString + ">");
		 }

		 // A reply line continues only when a hyphen sits right after the three-digit code, e.g.
		 // "250-SIZE" continues and "250 OK" ends; a line shorter than four characters also ends
		 // the reply.
		 if ( m_ReplyString.indexOf("-") != 3 )
		 {
			//No continuation hyphen, so this is the last line of the reply.
			noHyp = false;
		 }
	  }
	  return true;
  }

  /**
   * Reads the mail server's response to the previous command in the SMTP
   * transaction and checks it against the step that was expected.
   *
   * Return codes 451 and 500 are logged as errors and fail the step.
   *
   * @param expectedRC the next expected return code for this step
   */
  private int checkForRC(int expectedRC)
  {
	  boolean readReturnCode = true;
	  m_ReplyString = null;
	  m_ReturnCode = RETURN_ERROR_CODE;

	  // check for any reply after sending the command.
	  if (Trace.isTracing(43))
	  {
		  Trace.println(43, "Entered SMTPNotifyThread.checkForRC(): RC = " + expectedRC);
	  }
	  //Negotiate with the SMTP handler.
	  readReturnCode = readSMTPReply();

	  if (readReturnCode == false)
	  {
		  //Error occurred, stop.
		  if (Trace.isTracing(43))
		  {
			  Trace.println(43, "Error for SMTPNotifyThread.checkForRC() in readline(). ");
		  }
		  return m_ReturnCode;
	  }

	  //451 Requested action aborted: error in processing
	  //500 Syntax error, command unrecognized
	  if (m_ReplyString.indexOf("451") == 0)
	  {
		  // this RC is not one of our expected RC.
		  if (Trace.isTracing(43))
		  {
			  Trace.println(43, "SMTPNotifyThread.checkForRC() : Unexpected return code " + 451);
		  }
		  m_SMTPErrStr = SalsaResource.getString("SMTP_TIMEOUT_ERROR");
		  m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
			 13);
		  m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
		  return RETURN_CODE_FAILED;
	  }else
	  if (m_ReplyString.indexOf("500") == 0)
	  {
		  //This is an unexpected response code which we will not handle.
		  if (Trace.isTracing(43))
		  {
			  Trace.println(43, "SMTPNotifyThread.checkForRC() : Unexpected return code " + 500);
		  }
		  m_SMTPErrStr = SalsaResource.getString("SMTP_UNKNOWNCMD_ERROR");
		  m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
			 14);
		  m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
		  return RETURN_CODE_FAILED;
	  }

	  // Each step number names the reply it needs: 0 HELO and 1 MAIL FROM or the message want
	  // 250, 2 RCPT TO wants 250 or 550, 3 DATA wants 354, 4 QUIT wants 221, 5 RSET accepts
	  // anything, 6 the greeting wants 220.
	  switch (expectedRC)
	  {
		 // Step 0 fails without sending RSET, unlike steps 1 to 3; the caller still closes the
		 // connection.
		 case 0:
			if (m_ReplyString.startsWith("250"))
			{
				return RETURN_CODE_OK; //Executed OK
			}else
			{
			   if(Trace.isTracing(43))
			   {
				  Trace.println(43, "SMTPNotifyThread.checkForRC : " +
					 "unexpected return code following HELO.");
			   }
			   m_SMTPErrStr = SalsaResource.getString("SMTP_TRANSPORT_ERROR");
			   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
				  6);
			   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
			   return RETURN_CODE_FAILED;
			}
		 case 1:
		 {
			if (m_ReplyString.startsWith("250"))
			{
				return RETURN_CODE_OK; //Executed OK
			}else
			{
			   if(Trace.isTracing(43))
			   {
				  Trace.println(43, "SMTPNotifyThread.checkForRC : " +
					 "unexpected return code following handshake.");
			   }
			   m_SMTPErrStr = SalsaResource.getString("SMTP_TRANSPORT_ERROR");
			   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
				  6);
			   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
			   doAReset();
			   return RETURN_CODE_FAILED;
			}
		 }
		 case 2:
		 {
			if (m_ReplyString.startsWith("250"))
			{
				return RETURN_CODE_OK; //Executed OK
			}else
			if (m_ReplyString.startsWith("550"))
			{
			   //The server rejected this recipient address; count it.
				 m_BadAddrCnt++;
				 // The step fails once every recipient of this session has been rejected.
				 if (m_BadAddrCnt >= m_ToAddrCnt)
				 {
					if ( Trace.isTracing(43))
					{
					   Trace.println(43, "SMTPNotifyThread.checkForRC : " +
						  "no valid TO ADDRESSes were found, SMTP error 550 for all " +
						  "TO ADDRESSES");
					}
					m_SMTPErrStr = SalsaResource.getString("SMTP_INVALID_TOADDRESS_ERROR");
					m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
					   17);
					m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
					doAReset();
					return RETURN_CODE_FAILED;
				 }else
				 {
					//Assume we have another one we should try and use.
					return RETURN_CODE_OK;
				 }
			}else
			{
			   if(Trace.isTracing(43))
			   {
				  Trace.println(43, "SMTPNotifyThread.checkForRC : " +
					 "unexpected return code following RCPT TO.");
			   }
			   m_SMTPErrStr = SalsaResource.getString("SMTP_TRANSPORT_ERROR");
			   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
				  6);
			   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
			   doAReset();
			   return RETURN_CODE_FAILED;
			}
		 }
		 case 3:
		 {
			if (m_ReplyString.startsWith("354"))
			{
				return RETURN_CODE_OK; //Executed OK
			}else
			{
			   if(Trace.isTracing(43))
			   {
				  Trace.println(43, "SMTPNotifyThread.checkForRC : unexpected " +
					 "return code following SENDCONTENT.");
			   }
			   m_SMTPErrStr = SalsaResource.getString("SMTP_TRANSPORT_ERROR");
			   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
				  6);
			   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
			   doAReset();
			   return RETURN_CODE_FAILED;
			}
		 }
		 case 4:
			if (m_ReplyString.startsWith("221"))
			{
				return RETURN_CODE_OK; //Executed OK
			}
			// A QUIT reply other than 221 falls through to the shared failure return; callers
			// ignore the result of QUIT.
			break;
		 case 5:
			return RETURN_CODE_OK; //Executed OK
		 case 6:
			if (m_ReplyString.startsWith("220"))
			{
				return RETURN_CODE_OK; //Executed OK
			}else
			{
			   //Could not connect to the SMTP server.

			   if(Trace.isTracing(43))
			   {
				  Trace.println(43, "SMTPNotifyThread.checkForRC : unexpected " +
					 "return code for session initiation.");
			   }
			   m_SMTPErrStr = SalsaResource.getString("SNMP_SOCKET_ERROR");
			   m_SMTPLogEvent = new DMVLogEvent(this, m_SMTPErrStr,
				  10);
			   m_AlertManager.fireDMVLogEvent(m_SMTPLogEvent);
			   // Unlike the other failing steps, this one returns only through the shared failure
			   // return below.
			   doAReset();
			}
	  }
	  return RETURN_CODE_FAILED;
  }

	   /**
	    * PROTOCOL: at any point in the transaction, we can issue this
	    * RSET command to stop the SMTP session.
	    *
	    */
  private void doAReset()
  {
	 // RSET and QUIT are sent with the step number for their reply, so their replies are read and
	 // do not stay in the reader.
	 //Session can be stopped anytime
	 writeMsgElement(5, "RSET");
	 callQuit();
  }

	   /**
	    * PROTOCOL: tell server this is the end
	    */
  private void callQuit()
  {
	 writeMsgElement(4, "QUIT");
  }

	  /**
	   * Closes the socket and reader and flushes the writer. This is a cleanup method.
	   */
	private void close()
	{
	  // The socket is closed before the writer is flushed, so a flush at this point has nowhere to
	  // write and its IOException is swallowed.
	  if (m_SMTPSocket != null)
			try
			{ //close socket
				m_SMTPSocket.close();
			}
			catch (IOException ignored) { }
	  if (m_Reader != null)
			try
			{ //close reader
			  m_Reader.close();
			}catch (IOException err){ }
	  if (m_Writer != null)
			try
			{   //flush the stream
			 m_Writer.flush();
			}catch (IOException err){ }
		}

	   /**
	   * Initialize
	   */
	private void initialize()
	{
		//Set a name to the Thread
		setName("SMTPNotifyThread");
		//Initialize the HELO
		if (AlertManager.m_LocalDMVHostIP != null)
		{
			// The HELO argument is an IP literal, the local host address, or the loopback address
			// when none is known.
			m_SMTPHeloHostIPStr = AlertManager.m_LocalDMVHostIP.getHostAddress();
		}
		else
		{
			m_SMTPHeloHostIPStr = LOOP_BACK_STR;
		}
	 }

	/**
	 * Creates a support bundle for the DA node that we are working on behalf of
	 * and places it into the node's own file, its id and SUPPORT_BUNDLE_FILENAME, in
	 * SUPPORT_BUNDLE_DIRECTORY, so alerts of several arrays at once keep their own bundles.
	 * If there are any problems with creating the support bundle, null is returned.
	 *
	 * @return  the file object that has the support bundle or null if creation
	 * failed for whatever reason.
	 */
	private File createSupportBundle()
	{
		// With no device node, null is returned and the caller's exists() check throws; the catch
		// there turns that into a failed send.
		if (m_SADeviceNode == null)
		{
			return null;
		}

		//Create the actual support bundle and return it.
		File supFile = new File(SUPPORT_BUNDLE_DIRECTORY, m_SADeviceNode.getId() + "-" + SUPPORT_BUNDLE_FILENAME);

		// Only a device node result of 0 counts as success; any other code is traced and gives
		// null.
		int rc = m_SADeviceNode.createSupportBundle(supFile);
		if (rc == 0)
		{
			//The support bundle has successfully created,
			return supFile;
		}

		if (Trace.isTracing(43))
		{
			Trace.println(43, "Error creating support bundle for node : " +
				m_SADeviceNode + "\r\nReturn code : " + rc);
		}
		return null;
	}

	/**
	 * Returns the profile report of the alert.
	 *
	 * @return the profile as a string
	 */
	private String getProfileReport()
	{
		return m_AlertInfo.getProfile();
	}

	/**
	 * Sends an email to all the destination alert settings in the vector,
	 * including the information selected by informationToInclude.
	 *
	 * @param destinations the addresses we need to send to
	 * @param informationToInclude  the flag to determine extra information to include.
	 * @return the return code so the caller knows how to handle the failure
	 */
	private int sendEmailTo(Vector destinations, int informationToInclude)
	{
		// The order is fixed: greeting, HELO, MAIL FROM, one RCPT TO per destination, DATA, body,
		// QUIT. Any failure closes the connection and returns RETURN_CODE_FAILED.
		int rc = RETURN_CODE_FAILED;
		String cmd = "";

		rc = setUpTraffic();
		if (rc == RETURN_CODE_FAILED)
		{
			//An error catch occurred and sending mail failed.
			close();
			return rc;
		}
		// This line is written without checking isTracing(43), unlike the other trace output.
		Trace.println(43, "SMTPNotifyThread -- HeloHost: " +
		m_SMTPHeloHostIPStr);

		//Send out the HELO
		cmd = "HELO " + m_SMTPHeloHostIPStr;
		rc = writeMsgElement(0, cmd);
		if (rc == RETURN_CODE_FAILED)
		{
			//Trying to sending mail failed. It may have been a 451 error.
			close();
			return rc;
		}
		//Send out the FROM
		cmd = "MAIL FROM: <" + m_MessagePackager.getFromAddressString() + ">";
		rc = writeMsgElement(1, cmd);
		if (rc == RETURN_CODE_FAILED)
		{
			//Trying to sending mail failed.
			close();
			return rc;
		}

		// Rejections are counted against this session's recipients only.
		m_BadAddrCnt = 0;
		m_ToAddrCnt = destinations.size();
		// Each destination must be a SMTPAlertSetting, or the cast throws.
		Iterator it = destinations.iterator();
		while (it.hasNext())
		{
			//Send out the TO
			SMTPAlertSetting setting = (SMTPAlertSetting)it.next();
			cmd = "RCPT TO: <" +  setting.getDestination() + ">";
			rc = writeMsgElement(2, cmd);
			if (rc == RETURN_CODE_FAILED)
			{
				if (Trace.isTracing(43))
				{
					Trace.println(43, "Failed to send alert email to recipient : " + cmd);
				}
				close();
				return rc;
			}
		}

		//Tell the SMTP server source is coming for data.
		cmd = "DATA";
		rc = writeMsgElement(3, cmd);
		if (rc == RETURN_CODE_FAILED)
		{
			//Trying to sending mail failed.
			close();
			return rc;
		}

		//Write the message and send the mail out
		rc = m_MessagePackager.sendMail(m_Writer, destinations, informationToInclude);
		if(rc == RETURN_CODE_OK)
		{
			//The reply to the message says whether the server took it.
			rc = checkForRC(1);
		}
		if(rc == RETURN_CODE_FAILED)
		{
			close();
			// rc == -1 now
			return rc;
		}

		//Use QUIT to end the session.
		callQuit();

		close();
		return rc;
	}

	/**
	 * Sort the alerts into the following categories :
	 *
	 *		alerts to be notified now with the requested information
	 *		alerts to be notified with event only (delay not yet passed or sending failed)
	 *
	 * @param eligibleAlert email addresses to include all information
	 * @param include the information to include
	 */
   private void sortAlertsAndSend(Vector eligibleAlert, int include)
   {
		int rc = RETURN_CODE_FAILED;
		Vector excludeAttachment = new Vector();
		Vector noNotify = new Vector();
		Vector yesNotify = new Vector();

		//Alerts with a notification frequency of 0 are always sent the requested
		//information; the others are checked against their delay below.
		Iterator it = eligibleAlert.iterator();
		while (it.hasNext())
		{
			SMTPAlertSetting notification = (SMTPAlertSetting)it.next();
			if (notification.getNotificationFrequency() == 0)
			{
				yesNotify.addElement(notification);
			}else
			{
				noNotify.addElement(notification);
			}
		}//end while

		// The timestamp map stays locked for the whole send, network I/O included, so other users
		// of that map wait for this send to finish.
		synchronized (m_SADeviceNode.getEmailAttachmentTimeStamps())
		{
			it = noNotify.iterator();
			while(it.hasNext())
			{
				//Send the requested information again only if the delay since the last
				//one sent to this destination has passed.
				SMTPAlertSetting sent = (SMTPAlertSetting)it.next();
				String destination = (String)sent.getDestination();
				Long lastTimeStamp =
					(Long)m_SADeviceNode.getEmailAttachmentTimeStamps().get(destination);
				// With no timestamp the destination has never had the extra information and gets
				// it now. Otherwise it gets it only when more than its delay has passed: with a
				// delay of 3600, a gap of 3601 sends and a gap of 3600 does not.
				if ( lastTimeStamp == null
					|| (m_MessagePackager.getAlertTimeStamp() - lastTimeStamp) > sent.getDelayInSeconds())
				{
					yesNotify.addElement(sent);
				}else
				{
					excludeAttachment.addElement(sent);
				}
			}

			//Send the email with the requested information.
			if (yesNotify.size() > 0)
			{
				// 102 is the support-bundle group. It falls back to the profile (101) when any
				// array forbids bundle collection.
				if (include == 102)
				{
					//Decide on whether to forward the support bundle, which may be a large file,
					//or to include the profile only.
					if (m_SADeviceNode.doAllArraysAllowSupportBundleCollection())
					{
						//A failed support bundle creation ends up in the catch below.
						try
						{
							File supBundle = createSupportBundle();
							if (supBundle.exists())
							{
								m_MessagePackager.addAttachmentFile(supBundle);
								rc = sendEmailTo(yesNotify, include);
							}else
							{
								rc = RETURN_CODE_FAILED;
							}
						}catch (Exception e)
						{
							//Do nothing, just keep moving
							rc = RETURN_CODE_FAILED;
						}
					}else
					{
						//Support bundle collection is not allowed, so send the profile instead.
						try
						{
							String profileReport = getProfileReport();
							if (profileReport != null && profileReport.length() > 0)
							{
								m_MessagePackager.setProfileReport(profileReport);
								// The profile is sent with include value 101 rather than 102, so
								// the packager treats it as a profile mail.
								rc = sendEmailTo(yesNotify, 101);
							}else
							{
								rc = RETURN_CODE_FAILED;
							}
						}catch (Exception ex)
						{
							//Do nothing, just keep moving
							rc = RETURN_CODE_FAILED;
						}//end catch
					}//end sending profile instead of support bundle
				}else
				{
					try
					{
						String profileReport = getProfileReport();
						if (profileReport != null && profileReport.length() > 0)
						{
							m_MessagePackager.setProfileReport(getProfileReport());
							rc = sendEmailTo(yesNotify, include);
						}else
						{
							rc = RETURN_CODE_FAILED;
						}
					}catch (Exception e)
					{
						//Do nothing, just keep moving
						rc = RETURN_CODE_FAILED;
					}
				}

				//Return code should tell us if we did or did not send out the informaiton
				//we wanted to include. If it did not, then we need to send it out with
				//events only.
				if (rc == RETURN_CODE_OK)
				{
					//It worked, update tracking information
					m_SADeviceNode.updateTimestamps(yesNotify, m_MessagePackager.getAlertTimeStamp());
					if (Trace.isTracing(43))
					{
						Trace.println(43, "Emails with include value of " +
							SMTPAlertSetting.getInformationToIncludeStringFor(include) +
							" were sent successfully to " +
							m_MessagePackager.getToAddressesString(yesNotify));
					}
				}else
				{
					//It failed, so prepare for another attempt with events only.
					excludeAttachment.addAll(yesNotify);
					if (Trace.isTracing(43))
					{
						Trace.println(43, "Emails with include value of " +
							SMTPAlertSetting.getInformationToIncludeStringFor(include) +
							" failed to include the requested information. Will attempt to send" +
							" again with event only to " +
							m_MessagePackager.getToAddressesString(yesNotify));
					}
				}
			}
		}//end critical area for accessing destination attachment information

		//Send the event only to everyone who did not get the requested information.
		if (excludeAttachment.size() > 0)
		{
			rc = sendEmailTo(excludeAttachment, 100);
			if (rc != RETURN_CODE_OK)
			{
				if ( Trace.isTracing(43) )
				{
					Trace.println(43, "Emails with include value of " +
						SMTPAlertSetting.getInformationToIncludeStringFor(
						100) +
					" failed to send to  " +
						m_MessagePackager.getToAddressesString(excludeAttachment));
				}
		  }//end second request to send out email
	  }//end sending failure section
   }//End sortAlertsAndSend
}
