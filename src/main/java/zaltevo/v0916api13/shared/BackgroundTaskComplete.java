package zaltevo.v0916api13.shared;

/**
 * The target told on the event thread how a BackgroundTask ended.
 */
public interface BackgroundTaskComplete
{
    /** The task's operation ended normally. */
    void done();

    /** The task's operation failed with this exception. */
    void handleException(Exception e);
}
