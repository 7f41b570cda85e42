package zaltevo.dmv.internal;

import java.util.EventListener;

/** Told about the progress of an operation on arrays. */
public interface OperationProgressListener extends EventListener
{
    /**
     * A listener reads the progress through the event's getPercent().
     */
    void operationProgress(OperationProgressEvent e);
}
