package zaltevo.dmv;

import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.NodeStateChangeEvent;
import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.v0916api13.shared.BusyWindow;
import zaltevo.v0916api13.shared.DataStoreException;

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
     * Sets the label on the array and renames its node; releaseStorageArrayFacade saves it.
     */
    public void nameStorageArray(String name) throws Exception
    {
        m_Array.setLabel(name);
    }

    /** Shows or hides a busy window over the given window. */
    public void displayBusyWindow(boolean show, Window window)
    {
        // The busy window is created on the first show and reused after that. A hide before any
        // show does nothing.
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
     * Once the dialog's task is over, with the name and any new comment set, saves the domain and
     * tells the views. The array is reached anew for each command, so no connection is kept.
     */
    public void releaseStorageArrayFacade()
    {
        // The provider is AlertManager's static one, not one handed to this object.
        NodeProvider provider = AlertManager.m_NodeProvider;
        try
        {
            provider.flush();
        }
        catch (DataStoreException e)
        {
            // The error dialog is placed over the busy window's owner.
            displayException(e, m_BusyWindow.getOwner(), SalsaResource.getString("OPERATION_NAME_ARRAY"));
        }
        // The event fires even when the flush failed, so the views show the label already set in
        // memory.
        provider.fireNodeStateChangeEvent(new NodeStateChangeEvent(1, m_Array));
    }

    public void displayException(Exception e, Window window, String operation)
    {
        // The message names the array by its getName().
        ExceptionHandler.showDialog(window, e, MessageFormat.format(
            SalsaResource.getString("MESSAGE_NAME_ARRAY_FAILED"), new Object[] {m_Array.getName()}), operation);
    }
}
