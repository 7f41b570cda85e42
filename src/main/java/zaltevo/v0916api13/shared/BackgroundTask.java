package zaltevo.v0916api13.shared;

import javax.swing.SwingUtilities;

/**
 * A thread that runs performOp() and then tells its completion target, on the event thread, that
 * it is done or how it failed. With no target nothing is told.
 */
public abstract class BackgroundTask extends Thread
{
    /** The completion target; subclasses may name themselves. */
    protected BackgroundTaskComplete m_Complete;

    public BackgroundTask(BackgroundTaskComplete complete)
    {
        m_Complete = complete;
    }

    /** The work, run on this thread. */
    public abstract void performOp() throws Exception;

    public void run()
    {
        try
        {
            // Only an Exception is caught. An Error ends the thread and nothing is told.
            performOp();
        }
        catch (final Exception e)
        {
            // The target is read when the work ends, so one set by a subclass during performOp()
            // is the one told.
            if (m_Complete != null)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        m_Complete.handleException(e);
                    }
                });
            }
            // Returning here means a failed task never also reports done(). At most one of the two
            // is called.
            return;
        }
        if (m_Complete != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    m_Complete.done();
                }
            });
        }
    }
}
