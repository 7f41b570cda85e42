/*
 * Starts locating the array and, if that fails, shows an error dialog and returns. Otherwise it
 * shows an information box naming the array. When that box is closed it stops locating, and a
 * failure there gets the same error dialog. All dialogs are owned by the parent window.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.v0916api13.shared.MessageBox;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Locate Storage Array: turns the array's indicator lights on and shows a box; closing the box
 * turns them off.
 */
public class TALPLocate
{
    private Window m_Parent;
    private SADeviceNode m_Array;

    public TALPLocate(Window parent, SADeviceNode array)
    {
        m_Parent = parent;
        m_Array = array;
    }

    public void locateStorageArray()
    {
        try
        {
            m_Array.startLocate();
        }
        catch (IOException e)
        {
            showError(e);
            // Without this return, the box saying locating is on would appear even though starting
            // it failed.
            return;
        }

        MessageBox mb = new MessageBox(m_Parent,
            SalsaResource.getString("OPERATION_LOCATE_STORAGE_ARRAY"),
            MessageFormat.format(SalsaResource.getString("MESSAGE_LOCATE_ON"), new Object[] {m_Array.getName()}),
            MessageBox.ICON_INFORMATION, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
        mb.setVisible(true);
        mb.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent wnd_evt)
            {
                try
                {
                    m_Array.stopLocate();
                }
                catch (IOException e)
                {
                    showError(e);
                }
            }
        });
    }

    /**
     * Both the start and stop failures go through here, so both get the same title as the
     * information box and a message with the array's name.
     */
    private void showError(IOException e)
    {
        ExceptionHandler.showDialog(m_Parent, e,
            MessageFormat.format(SalsaResource.getString("MESSAGE_LOCATE_FAILED"), new Object[] {m_Array.getName()}),
            SalsaResource.getString("OPERATION_LOCATE_STORAGE_ARRAY"));
    }
}
