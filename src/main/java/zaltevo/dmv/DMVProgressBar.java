package zaltevo.dmv;

import javax.swing.JProgressBar;

/**
 * The status bar's progress, 0 to 100. Callable from any thread: the changes are made on the
 * event thread.
 */
public class DMVProgressBar extends JProgressBar
{
    public DMVProgressBar()
    {
        // The bar's model clamps values outside 0 to 100.
        super(0, 100);
    }

    public void setProgressValue(final int percent)
    {
        MainScreen.onEventThread(new Runnable()
        {
            public void run()
            {
                setValue(percent);
            }
        });
    }

    public void clearBar()
    {
        // Clearing is the same as a progress of 0.
        setProgressValue(0);
    }
}
