package zaltevo.dmv;

import zaltevo.shared.AbstractActionMenuHandler;

/**
 * The Edit menu's commands.
 */
public class EditMenuHandler extends AbstractActionMenuHandler
{
    public static final String CONFIGURE_ALERTS = "configureAlerts";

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
        new AlertUIDialog(m_MainView.getHelpBroker(), m_MainView.getContainingWindow(),
            m_MainView.getDeviceView().getSelectedNodes()[0].getDomainNode(), m_AlertManager).setVisible(true);
    }
}
