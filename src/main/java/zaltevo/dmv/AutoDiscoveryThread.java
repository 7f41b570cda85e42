/*
 * A worker thread that runs the provider's device discovery, saves the domain with flush() and
 * reports on the main view's status label and bar, which move their changes onto the event thread.
 * The bar goes from 10 to 90 to 100 as the steps finish, and the message depends on how many
 * devices were found. Either way, the busy cursor is cleared, the bar reset and the main screen's
 * long operation set to -1, which DMVMenu reads as idle.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.trace.Trace;

import java.text.MessageFormat;

import javax.swing.SwingUtilities;

/**
 * Automatic discovery: adds the network's new hosts and storage arrays to the domain, saves it,
 * reports in the status bar and ends the long operation.
 */
public class AutoDiscoveryThread extends Thread
{
    private MainView m_MainView;
    private DeviceModel m_DeviceModel;

    public AutoDiscoveryThread(MainView mainView, DeviceModel deviceModel)
    {
        m_MainView = mainView;
        m_DeviceModel = deviceModel;
        setName(getClass().getName());
    }

    public void run()
    {
        DMVProgressLabel progressLabel = m_MainView.getProgressLabel();
        DMVProgressBar progressBar = m_MainView.getProgressBar();
        NodeProvider provider = m_DeviceModel.getNodeProvider();

        progressLabel.setProgressing(true);
        progressLabel.setMessage(SalsaResource.getString("GUI_DISCOVERY_PERFORMING"));
        progressBar.setProgressValue(10);
        try
        {
            // If discovery throws, flush() is skipped, so nothing is saved after a failed
            // discovery.
            int found = provider.discoverDevices();
            progressBar.setProgressValue(90);
            provider.flush();
            progressBar.setProgressValue(100);
            if (found == 0)
            {
                progressLabel.setMessage(SalsaResource.getString("GUI_DISCOVERY_NO_NEW_DEVICES_FOUND"));
            }
            else
            {
                // The count is the format's only argument; for example, 3 new devices fills the
                // pattern with 3.
                progressLabel.setMessage(MessageFormat.format(
                    SalsaResource.getString("GUI_DISCOVERY_DEVICES_FOUND_FMT"), new Object[] {Integer.valueOf(found)}));
            }
        }
        catch (final Exception e)
        {
            if (Trace.isTracing(39))
                Trace.printf(39, "Automatic discovery produced exception: %s\n", e.toString());
            // The error box is shown on the event thread, as this is a worker thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ExceptionHandler.showDialog(m_MainView.getContainingWindow(), e,
                        SalsaResource.getString("GUI_MESSAGE_EXCEPTION_DISCOVERY"),
                        SalsaResource.getString("OPERATION_AUTO_DISCOVERY"));
                }
            });
            progressLabel.setMessage(SalsaResource.getString("GUI_MESSAGE_EXCEPTION_DISCOVERY_LABEL"));
        }
        // These steps run after success and after any Exception. The cast below requires the view
        // to be a MainScreen.
        progressLabel.setProgressing(false);
        progressBar.clearBar();
        ((MainScreen)m_MainView).setLongRunningOperation(-1);
    }
}
