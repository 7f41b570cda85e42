package zaltevo.dmv;

/**
 * A failed alert test; the error code is the code of the log event that reported it.
 */
public class TestNotifyException extends Exception
{
	private int m_ErrorCode;

	public TestNotifyException(int code, String message)
	{
		super(message);
		m_ErrorCode = code;
	}

	public int getErrorCode()
	{
		return m_ErrorCode;
	}

	/** The message alone, as shown to the user. */
	public String toString()
	{
		return getMessage();
	}
}
