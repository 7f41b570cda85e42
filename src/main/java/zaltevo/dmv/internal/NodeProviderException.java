package zaltevo.dmv.internal;

/**
 * A failure of the node provider: 10 the management class was not found, 5 it could not be made.
 */
public class NodeProviderException extends Exception
{
    /**
     * The code is kept apart from the message, so callers can tell the two failures apart without
     * parsing text.
     */
    private int m_ErrorCode;

    public NodeProviderException(int code, String message)
    {
        super(message);
        m_ErrorCode = code;
    }

    public int getErrorCode()
    {
        return m_ErrorCode;
    }
}
