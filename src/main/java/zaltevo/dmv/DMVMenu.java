/*
 * Enables or disables each item of a main-window menu from the current state.
 * enableKeyboardCommands() reads the device view's selection, the provider's arrays and
 * MainScreen's long operation (-1 meaning none). Any item whose command is not matched below is
 * disabled.
 */
package zaltevo.dmv;

import java.util.Enumeration;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu of the main window whose items are the commands of a menu handler (their action
 * commands); enableKeyboardCommands() enables each item that the selection and any running long
 * operation allow.
 */
public class DMVMenu extends JMenu
{
    private MainScreen m_MainScreen;

    public DMVMenu(String text, char mnemonic, MainScreen mainScreen)
    {
        super(text);
        setMnemonic(mnemonic);
        m_MainScreen = mainScreen;
    }

    public void enableKeyboardCommands()
    {
        // With nothing selected this holds a single null entry, hence the null checks on nodes[0]
        // and the loop's stop at a null entry.
        DeviceNode[] nodes = m_MainScreen.getDeviceView().getSelectedNodes();
        // The type of the only selected node; -1 when not exactly one node is selected.
        int onlyType = -1;
        if (nodes.length == 1 && nodes[0] != null)
            onlyType = nodes[0].getType();
        boolean hasArray = false;
        // The enumeration includes each selected node and all its descendants, so selecting a host
        // or a category with an array under it makes hasArray true and enables Refresh.
        for (int i = 0; i < nodes.length && nodes[i] != null; i++)
        {
            for (Enumeration en = nodes[i].depthFirstEnumeration(); en.hasMoreElements();)
            {
                if (((DeviceNode)en.nextElement()).getType() == 2)
                    hasArray = true;
            }
        }
        boolean idle = m_MainScreen.getLongRunningOperation() == -1;

        for (int i = 0; i < getItemCount(); i++)
        {
            JMenuItem item = getItem(i);
            if (item == null)
                continue;
            String command = item.getActionCommand();
            boolean enabled = false;
            // Categories have no domain node, so Configure Alerts needs exactly one host, array or
            // root. Rename depends only on the domain having at least one array.
            if (command.equals(EditMenuHandler.CONFIGURE_ALERTS))
                enabled = onlyType != -1 && nodes[0].getDomainNode() != null;
            else if (command.equals(EditMenuHandler.RENAME_ARRAYS))
                enabled = m_MainScreen.m_NodeProvider.getArrays().size() > 0;
            else if (command.equals(ToolsMenuHandler.AUTO_DISCOVERY))
                enabled = idle;
            else if (command.equals(ToolsMenuHandler.RESCAN))
                enabled = idle && onlyType == 1;
            else if (command.equals(ToolsMenuHandler.REFRESH))
                enabled = idle && hasArray;
            else if (command.equals(ToolsMenuHandler.MANAGE_DEVICE) || command.equals(ToolsMenuHandler.LOCATE_DEVICE)
                || command.equals(ToolsMenuHandler.EXECUTE_SCRIPT) || command.equals(ToolsMenuHandler.LOAD_SA_CONFIG))
                enabled = onlyType == 2;
            item.setEnabled(enabled);
        }
    }
}
