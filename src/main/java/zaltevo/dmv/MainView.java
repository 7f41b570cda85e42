package zaltevo.dmv;

import java.awt.Window;

import javax.help.HelpBroker;

/**
 * What the menu handlers and tools need from the main window.
 */
public interface MainView
{
    HelpBroker getHelpBroker();

    /**
     * In MainScreen this is the main frame, whose status bar holds the progress label and bar.
     */
    Window getContainingWindow();

    DeviceView getDeviceView();

    DMVProgressLabel getProgressLabel();

    DMVProgressBar getProgressBar();

    /** Shows or hides the please-wait window over the main window. */
    void displayBusyWindow(boolean show);
}
