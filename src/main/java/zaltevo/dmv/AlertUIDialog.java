/*
 * Shows a dialog with three tabs: mail server settings, e-mail alerts and SNMP alerts. OK, Cancel
 * and Help buttons sit below the tabs, and the help topic follows the selected tab. OK first
 * checks the mail server panel, asking the user to confirm if that check fails. A background task
 * then writes the mail server globals and, if that succeeds, starts SetAlertEntryThread to save
 * both alert panels and persist the changes. That thread, the window listener and the button
 * listener all reach the panels and the AlertManager through this dialog's fields.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.DmvDataStore;
import zaltevo.dmv.internal.DomainNode;
import zaltevo.dmv.internal.InternalResource;
import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.sam.util.BackgroundTaskAdapter;
import zaltevo.v0916api13.shared.BackgroundTask;
import zaltevo.v0916api13.shared.BackgroundTaskComplete;
import zaltevo.v0916api13.shared.DataStoreException;
import zaltevo.v0916api13.shared.MessageBox;
import zaltevo.v0916api13.shared.ParentModalDialog;
import zaltevo.v0916api13.shared.TextAreaNoFocus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * AlertUIDialog is the primary dialog class which holds the mail server,
 * e-mail and SNMP alert panels.
 */
public class AlertUIDialog
    extends ParentModalDialog
    implements BackgroundTaskComplete, ChangeListener
{
    // Attributes
    private final static int MARGIN = 10;
    /**
     * These indices must match the order in which the constructor inserts the tabs, because
     * stateChanged compares the selected index against TABPANE_INDEX_MAIL_SERVER to choose the
     * help topic.
     */
    private final static int TABPANE_INDEX_MAIL_SERVER = 0,
                             TABPANE_INDEX_EMAIL = 1,
                             TABPANE_INDEX_SNMP = 2;

    /**
     * Both alert panels get the same domain node and AlertManager, and SetAlertEntryThread saves
     * them after the mail server values have been set.
     */
    private AlertUIEmailPanel m_EmailPanel;
    private AlertUISNMPPanel m_SNMPPanel;
    
    // Package level access for the mail server panel
    AlertUIMailServerPanel m_MailServerPanel = null;
    JTabbedPane m_TabbedPane;

    private JButton m_DialogOKButton;
    private JButton m_DialogCancelButton;
    private JButton m_DialogHelpButton = new JButton();

    private HelpBroker m_Broker;

    /**
     * Holds the most recently started save thread and is replaced on every successful OK.
     */
    private SetAlertEntryThread m_SetAlertEntryThread = null;

    private AlertManager m_AlertManager = null;
    private DomainNode m_ThisNode = null;

    /**
     * The broker is used without a null check while building the dialog, so it must not be null
     * here, even though stateChanged tests for null.
     */
    public AlertUIDialog(HelpBroker broker, Window owner, DomainNode domain, AlertManager alertManager)
    {
        super(owner);
        m_ThisNode = domain;
        this.m_Broker = broker;
        this.m_AlertManager = alertManager;
        
        setTitle(SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG"));

        this.getContentPane().setLayout(new BorderLayout());
        this.setSize(570, 590);
        
        // Setup and add the NORTH component
        JPanel alertTextPanel = new JPanel();
        alertTextPanel.setLayout(new BoxLayout(alertTextPanel, BoxLayout.Y_AXIS));
        alertTextPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 0, 15));
        TextAreaNoFocus alertText = new TextAreaNoFocus();
        alertText.setText(SalsaResource.getString("ALERT_INFO_TEXT"));
        alertText.setBackground(alertTextPanel.getBackground());
        alertText.setAlignmentX(Component.LEFT_ALIGNMENT);
        alertTextPanel.add(alertText);
        this.getContentPane().add("North", alertTextPanel);

        // Setup and add the CENTER component
        Container tabHolder = new JPanel(new GridBagLayout());
        this.getContentPane().add("Center", tabHolder);

        m_TabbedPane = new JTabbedPane();
        m_TabbedPane.addChangeListener(this);

        // Setup the constraints for adding to the tabHolder
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = GridBagConstraints.RELATIVE;
        gbc1.weightx = 1.0;
        gbc1.weighty = 1.0;
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.gridwidth = GridBagConstraints.REMAINDER;
        gbc1.insets = new Insets(15, 15, 10, 15);

        tabHolder.add(m_TabbedPane, gbc1);
        
        m_MailServerPanel = new AlertUIMailServerPanel(this, m_AlertManager);
        // insertTab rejects an index greater than the current tab count, so the three tabs must be
        // inserted in ascending index order as written.
        m_TabbedPane.insertTab(SalsaResource.getString("TAB_MAIL_SERVER"), null,
            m_MailServerPanel, null, TABPANE_INDEX_MAIL_SERVER);

        m_EmailPanel = new AlertUIEmailPanel(this, m_ThisNode, m_AlertManager);
        m_TabbedPane.insertTab(SalsaResource.getString("TAB_EMAIL"), null,
                m_EmailPanel, null, TABPANE_INDEX_EMAIL);

        m_SNMPPanel = new AlertUISNMPPanel(this, m_ThisNode, m_AlertManager);
        m_TabbedPane.insertTab(SalsaResource.getString("TAB_SNMP"), null,
                m_SNMPPanel, null, TABPANE_INDEX_SNMP);

        // Gives the e-mail panel a link to the mail server panel, so both panels must already
        // exist at this point.
        m_EmailPanel.setMailServerInterface(m_MailServerPanel);

        // Setup and add the SOUTH component which has the OK, Cancel and Help buttons
        Container buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 12));
        this.getContentPane().add(buttonPanel, "South");
        m_DialogOKButton = new JButton();
        buttonPanel.add(m_DialogOKButton);

        m_DialogCancelButton = new JButton();
        buttonPanel.add(m_DialogCancelButton);

        m_DialogHelpButton = new JButton();
        m_DialogHelpButton.setMnemonic(SalsaResource.getChar("ALERT_GUI_HELP_MNEMONIC"));
        buttonPanel.add(m_DialogHelpButton);

        // Assign the button labels from the resources.
        m_DialogOKButton.setText(SalsaResource.getString("BUTTON_OK"));
        m_DialogCancelButton.setText(SalsaResource.getString("BUTTON_CANCEL"));
        m_DialogHelpButton.setText(SalsaResource.getString("BUTTON_HELP"));

        // Only OK and Cancel get an action listener; the Help button is served by the broker
        // bindings that follow.
        setAlertDialogListeners();

        // Enable context-specific help on the dialog and Help button.
        m_Broker.enableHelpKey(getRootPane(), "alert_global", null); // NON-NLS: help
        m_Broker.enableHelpOnButton(m_DialogHelpButton, "alert_global", null); // NON-NLS: help

        //Set the size of the dialog depending on the size needed by each tabbed panel.
        int extraWidth = 0;
        
        // Check AlertUIEmailPanel preferredSize
        int temp = m_EmailPanel.getPreferredSize().width;
        // A tab panel is treated as too wide when its preferred width exceeds the dialog width
        // minus 30 pixels. For example, with the initial width of 570 the limit is 540; an e-mail
        // panel wanting 600 gives an extra 60, and an SNMP panel wanting 580 gives 40, so the
        // larger 60 is kept and the dialog grows to 630.
        int diff = getSize().width - 30;
        if (diff < temp) {
            if (extraWidth < (temp - diff))
                extraWidth = temp - diff;
        }

        // Check AlertUISNMPPanel preferredSize
        temp = m_SNMPPanel.getPreferredSize().width;
        diff = getSize().width - 30;
        if (diff < temp) {
            if (extraWidth < (temp - diff))
                extraWidth = temp - diff;
        }
        setSize(getSize().width + extraWidth, getSize().height);
    }

    /** Method fulfilling the BackgroundTaskComplete contract. */
    public void done()
    {
        //Dummy implementation
    }

    /** Method fulfilling the BackgroundTaskComplete contract. */
    public void handleException(Exception e)
    {
        // Reports exceptions from the save thread, which is created with this dialog as its
        // completion handler. A DataStoreException gets a message naming the data store file and
        // its backup; anything else goes to the shared exception dialog.
        Object arr[] = new Object[2];
        String message = "";

        if (e instanceof DataStoreException)
        {
            arr[0] = DmvDataStore.getFileName();
            arr[1] = DmvDataStore.getBackupFileName();
            // The two file names fill the {0} and {1} placeholders of the DATA_STORE_ERROR
            // pattern.
            message = MessageFormat.format(InternalResource.getString("DATA_STORE_ERROR"), arr);
            MessageBox msgBox = new MessageBox(null, SalsaResource.getString("TITLE_DATASTORE_WRITE_ERROR"),
                message, MessageBox.ICON_ERROR, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
            msgBox.setVisible(true);
        }
        else
        {
            // Use the common ExceptionHandler dialog display;
            ExceptionHandler.showDialog(null, e, e.toString(), SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG"));
        }
    }

    // Part of the ChangeListener implementation.
    public void stateChanged(ChangeEvent e)
    {
        JTabbedPane pane = (JTabbedPane)e.getSource();
        // The mail server tab maps to the "alert_global" help topic and every other tab maps to
        // "alert_edit". Both the F1 key on the root pane and the Help button are rebound each
        // time, so they always agree.
        if (pane.getSelectedIndex() == TABPANE_INDEX_MAIL_SERVER) {
            if (m_Broker != null) {
                m_Broker.enableHelpKey(getRootPane(), "alert_global", null); // NON-NLS: help
                m_Broker.enableHelpOnButton(m_DialogHelpButton, "alert_global", null); // NON-NLS: help
            }
        }
        else {
            if(m_Broker != null) {
                m_Broker.enableHelpKey(getRootPane(), "alert_edit", null); // NON-NLS: help
                m_Broker.enableHelpOnButton(m_DialogHelpButton, "alert_edit", null); // NON-NLS: help
            }
        }
    }

    //Set the listeners for the AlertDialog.
    private void setAlertDialogListeners()
    {
        AlertDialogButtonListener buttonListener = new AlertDialogButtonListener();
        m_DialogOKButton.addActionListener(buttonListener);
        m_DialogCancelButton.addActionListener(buttonListener);
        // Once the window opens, the listener moves focus to the mail server panel.
        addWindowListener(new AlertUIWindowListener(this));
    }

    // Handle the OK button.
    private void handleOkButton()
    {
        MessageBox helpMessage = null;
        // When validation fails, a warning with OK and Cancel appears. The user's choice is read
        // only after that box closes, through the listener attached before it is shown.
        if (!m_MailServerPanel.validateData()) {
            helpMessage = new MessageBox(this, SalsaResource.getString("ALERT_NO_GLOBAL_INPUT_TITLE"),
                SalsaResource.getString("ALERT_NO_GLOBAL_INPUT_OPTIONS"), MessageBox.ICON_WARNING,
                MessageBox.BUTTONS_OK_CANCEL, MessageBox.DEFAULT_FIRST);
            helpMessage.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e)
                {
                    MessageBox mb = (MessageBox)e.getSource();
                    // OK goes on with the save despite the failed check. Any other response
                    // returns the user to the mail server tab and focuses the empty field.
                    if (mb.getResponse() == MessageBox.RESPONSE_OK) {
                        setMailServerSettings();
                    }
                    else {
                        m_TabbedPane.setSelectedComponent(m_MailServerPanel);
                        m_MailServerPanel.setFocusOnEmptyField();
                    }
                }
            });
            
            helpMessage.setVisible(true);
        }
        else {
            setMailServerSettings();
        }
    }
    
    final void setMailServerSettings() {
        // Runs the mail server update off the event thread. This task overrides handleException to
        // only trace, so mail server errors never reach this dialog's own message boxes.
        BackgroundTask t = new BackgroundTaskAdapter(this) {
            
            public void passwordCancel() {
                if (Trace.isTracing(79)) 
                    Trace.println(79, "Received a Password Cancel call in the BackgroundTask " //NON-NLS: Application is debugging related
                            + "for setting Alerts Settings into the AlertManager. " 
                            + "This method should never be reached.");
            }

            public void handleException(Exception e) {
                Trace.println(79, "Error occurred while trying to set Mail settings into the AlertManager."); //NON-NLS: Application is debugging related
            }
            
            public void performOp() throws Exception {
                // If the global values are set, the alert entries are saved next and the dialog
                // closes. Otherwise the dialog stays open and focus goes back to the mail server
                // panel.
                if(m_MailServerPanel.setMailServerGlobalValues()) {
                    launchSetAlertEntryThread();
                }
                else {
                    // performOp runs in the background task, so the focus change is queued onto
                    // the Swing event thread instead of touching the component directly.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            m_MailServerPanel.setInitialFocus();
                        }
                    });
                }
            }
        };
        
        t.start();
    }
    
    /**
     * The save thread is started before the dialog closes. Its progress and exceptions are
     * reported through this dialog's done and handleException.
     */
    final void launchSetAlertEntryThread() {
        m_SetAlertEntryThread = new SetAlertEntryThread(this, this);
        m_SetAlertEntryThread.setName("SetAlertEntryThread");
        
        m_SetAlertEntryThread.start();
        callClose();   
    }

    // Handle the Cancel button.
    private void handleCancelButton()
    {
        // The mail server panel handles its own cancel first, and the dialog closes afterward.
        m_MailServerPanel.handleCancelButton();
        callClose();
    }

    // Closes the AlertDialog.
    private void callClose()
    {
        closeWindow();
    }

    /**
     * A static nested class that reaches the mail server panel through the dialog reference it
     * holds, not through an outer instance.
     */
    private static class AlertUIWindowListener
        extends WindowAdapter
    {
        private final AlertUIDialog dialog;
        
        private AlertUIWindowListener(AlertUIDialog dialog)
        {
            this.dialog = dialog;
        }
    
        public void windowOpened(WindowEvent event) {
            this.dialog.m_MailServerPanel.setInitialFocus();
        }
    }

    //Implementation of the ActionListener.
    private class AlertDialogButtonListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent arg)
        {
            Object sourceObject = arg.getSource();
            // One listener serves both buttons and tells them apart by comparing the event source
            // against the two button fields by identity.
            if (sourceObject == m_DialogOKButton)
            {
                handleOkButton();
            }
            else if (sourceObject == m_DialogCancelButton)
            {
                handleCancelButton();
            }
        }
    }
    
    //BackgroundTask that saves the e-mail and SNMP panel data and stores the alert settings
    private static class SetAlertEntryThread
        extends BackgroundTask
    {
        private final AlertUIDialog dialog;
        
        public SetAlertEntryThread(AlertUIDialog dialog, BackgroundTaskComplete complete)
        {
            super(complete);
            this.dialog = dialog;
        }
        
        /**
         * Both alert panels save first. Then exactly one persistence path runs: if the mail server
         * data changed, the alert globals are set; otherwise, only when the e-mail or SNMP data
         * changed, the node provider is flushed. If nothing changed, nothing is written.
         */
        public void performOp() throws Exception
        {
            dialog.m_EmailPanel.saveData(false);
            dialog.m_SNMPPanel.saveData(false);
            if (dialog.m_MailServerPanel.isDataChanged())
                dialog.m_AlertManager.setAlertGlobals();
            else if(dialog.m_EmailPanel.isDataChanged() || dialog.m_SNMPPanel.isDataChanged())
                AlertManager.m_NodeProvider.flush();
        }
    }
}
