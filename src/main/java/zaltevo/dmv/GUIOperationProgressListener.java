/*
 * Passes the provider's operation progress events to the status-bar progress bar, which applies
 * each percent on the event thread.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.OperationProgressEvent;
import zaltevo.dmv.internal.OperationProgressListener;

/**
 * Moves the progress bar to each event's percent.
 */
public class GUIOperationProgressListener implements OperationProgressListener
{
    private DMVProgressBar m_ProgressBar;

    public GUIOperationProgressListener(DMVProgressBar progressBar)
    {
        m_ProgressBar = progressBar;
    }

    public void operationProgress(OperationProgressEvent e)
    {
        m_ProgressBar.setProgressValue(e.getPercent());
    }
}
