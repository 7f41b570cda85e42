package zaltevo.dmv;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The status bar's message. Callable from any thread: the changes are made on the event thread.
 */
public class DMVProgressLabel extends JLabel
{
    public void setMessage(final String message)
    {
        MainScreen.onEventThread(new Runnable()
        {
            public void run()
            {
                setText(message);
            }
        });
    }

    /** Shows the busy cursor over the window while an operation is in progress. */
    public void setProgressing(final boolean progressing)
    {
        MainScreen.onEventThread(new Runnable()
        {
            public void run()
            {
                // The window is looked up on each call; while the label is in no window, the
                // cursor is left as it is.
                Window window = SwingUtilities.getWindowAncestor(DMVProgressLabel.this);
                if (window != null)
                    window.setCursor(Cursor.getPredefinedCursor(progressing ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }
}
