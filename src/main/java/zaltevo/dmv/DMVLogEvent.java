package zaltevo.dmv;

import java.util.EventObject;

/**
 * A log event of the alert machinery: a message and its code (the SMTP codes
 * SMTPNotifyThread uses, e.g. 6, 10, 11, 13, 14, 17, 18).
 */
public class DMVLogEvent extends EventObject
{
	private String m_Message;
	private int m_Code;

	/**
	 * The source must not be null, because EventObject rejects it.
	 */
	public DMVLogEvent(Object source, String message, int code)
	{
		super(source);
		m_Message = message;
		m_Code = code;
	}

	public String getMessage()
	{
		return m_Message;
	}

	public int getCode()
	{
		return m_Code;
	}
}
