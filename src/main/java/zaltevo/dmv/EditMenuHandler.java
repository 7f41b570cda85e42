package zaltevo.dmv;

import zaltevo.shared.AbstractActionMenuHandler;

/**
 * The Edit menu's commands.
 */
public class EditMenuHandler extends AbstractActionMenuHandler
{
    public static final String CONFIGURE_ALERTS = "configureAlerts";
    public static final String RENAME_ARRAYS = "renameStorageArrays";

    private MainView m_MainView;
    private AlertManager m_AlertManager;

    public EditMenuHandler(MainView mainView, AlertManager alertManager)
    {
        m_MainView = mainView;
        m_AlertManager = alertManager;
    }

    /** Opens the alert settings of the selected node. */
    public void configureAlerts()
    {
        // DMVMenu enables this command only when exactly one node with a domain node is selected,
        // so [0] is that node.
        new AlertUIDialog(m_MainView.getHelpBroker(), m_MainView.getContainingWindow(),
            m_MainView.getDeviceView().getSelectedNodes()[0].getDomainNode(), m_AlertManager).setVisible(true);
    }

    /** Opens the rename dialog over the arrays of the whole domain. */
    public void renameStorageArrays()
    {
        MainScreen screen = (MainScreen)m_MainView;
        // The cast reaches MainScreen's package fields that the dialog needs.
        new TALPNameArrayDialog(screen.getContainingWindow(), screen.m_DeviceModel, screen.m_ToolsMenuHandler,
            this, screen.getHelpBroker()).setVisible(true);
    }
}
