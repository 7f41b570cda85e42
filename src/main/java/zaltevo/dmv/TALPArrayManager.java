package zaltevo.dmv;

import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.NodeStateChangeEvent;
import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.v0916api13.shared.BusyWindow;

import java.awt.Window;
import java.text.MessageFormat;

/**
 * Performs the rename of one storage array for the rename dialog.
 */
public class TALPArrayManager
{
    private SADeviceNode m_Array;
    private BusyWindow m_BusyWindow;

    public TALPArrayManager(SADeviceNode array)
    {
        m_Array = array;
    }

    /**
     * Sets the label on the array, renames its node, saves the domain and tells the views.
     */
    public void nameStorageArray(String name) throws Exception
    {
        m_Array.setLabel(name);
        NodeProvider provider = AlertManager.m_NodeProvider;
        provider.flush();
        provider.fireNodeStateChangeEvent(new NodeStateChangeEvent(1, m_Array));
    }

    /** Shows or hides a busy window over the given window. */
    public void displayBusyWindow(boolean show, Window window)
    {
        if (show && m_BusyWindow == null)
        {
            m_BusyWindow = new BusyWindow(window);
        }
        if (m_BusyWindow != null)
        {
            m_BusyWindow.setVisible(show);
        }
    }

    /**
     * The array is reached anew for each command, so no connection is kept to release.
     */
    public void releaseStorageArrayFacade()
    {
    }

    public void displayException(Exception e, Window window, String operation)
    {
        ExceptionHandler.showDialog(window, e, MessageFormat.format(
            SalsaResource.getString("MESSAGE_NAME_ARRAY_FAILED"), new Object[] {m_Array.getName()}), operation);
    }
}
