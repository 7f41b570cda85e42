package zaltevo.v0916api13.sam.util;

import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.v0916api13.shared.BackgroundTask;
import zaltevo.v0916api13.shared.BackgroundTaskComplete;

import java.awt.Window;

/**
 * A BackgroundTask that is its own completion target: on the event thread it hands the end of the
 * operation to the given target, or, with none, shows a failure through ExceptionHandler. The
 * target, window and operation name may all be null. Subclasses may override done() and
 * handleException(Exception).
 */
public abstract class BackgroundTaskAdapter extends BackgroundTask implements BackgroundTaskComplete
{
    private BackgroundTaskComplete m_Target;
    private Window m_Window;
    private String m_Operation;

    public BackgroundTaskAdapter(BackgroundTaskComplete target)
    {
        this(target, null, null);
    }

    public BackgroundTaskAdapter(BackgroundTaskComplete target, Window window, String operation)
    {
        // The constructor passes null because "this" cannot be passed to super. The next line then
        // makes the adapter its own target, so the base class tells it and it forwards.
        super(null);
        m_Complete = this;
        m_Target = target;
        m_Window = window;
        m_Operation = operation;
    }

    /** Called when the user cancels an array password prompt; nothing here asks for one. */
    public abstract void passwordCancel();

    public void done()
    {
        if (m_Target != null)
            m_Target.done();
    }

    public void handleException(Exception e)
    {
        // With no target, the dialog's message is e.toString(), so the exception text appears both
        // as the message and in the details.
        if (m_Target != null)
            m_Target.handleException(e);
        else
            ExceptionHandler.showDialog(m_Window, e, e.toString(), m_Operation);
    }
}
