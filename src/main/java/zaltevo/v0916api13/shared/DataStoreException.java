package zaltevo.v0916api13.shared;

/**
 * A failed read or write of the data store.
 */
public class DataStoreException extends Exception
{
    public DataStoreException(String message, Throwable cause)
    {
        // The cause is kept, so getCause() gives the underlying failure.
        super(message, cause);
    }
}
