package zaltevo.dmv;

import zaltevo.dmv.internal.AlertSetting;
import zaltevo.dmv.internal.DomainNode;
import zaltevo.dmv.internal.InternalUtilities;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.DataStoreException;
import zaltevo.v0916api13.shared.FixedLengthDocument;
import zaltevo.v0916api13.shared.MessageBox;
import zaltevo.v0916api13.shared.SortEnabledJTable;
import zaltevo.v0916api13.shared.SortEnabledTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.Document;

/**
 * Title:  AlertUIEmailPanel.java
 * <p>Description:</p>
 * <p>This panel will contain all the GUI elements inside the AlertUIEmailPanel tab
 * in the AlertDialog</p>
 */
public class AlertUIEmailPanel extends JPanel implements ActionListener {

    /** Maximum length of the email address text field */
    protected static final int EMAIL_ADDRESS_TEXT_LENGTH = 50;

    /** Width of the scroll pane used for EMAIL recipients */
    protected static final int EMAIL_SCROLL_PANE_WIDTH = 400;
    
    /** Height of the scroll pane used for EMAIL recipients */
    protected static final int EMAIL_SCROLL_PANE_HEIGHT = 100;

    /**
     * Borders used for focused and unfocused cells in the table.
     */
    private final static Border SELECTED_CELL_BORDER = UIManager.getBorder("Table.focusCellHighlightBorder");
    private final static Border UNSELECTED_CELL_BORDER = new EmptyBorder(1,1,1,1);

    // email specific member variables
    /** button used to add an email recipient */
    protected JButton m_EmailAddButton;
    protected JButton m_EmailReplaceButton;
    protected JButton m_EmailDeleteButton;
    protected JButton m_EmailValidateButton;

    protected JTextField m_EmailAddressTextField;

    private SMTPSettingsTableModel m_EmailTableModel;

    private SortEnabledJTable m_EmailTable;
    private MessageBox m_SMTPMessageBox = null;
    private Window m_Parent;
    private boolean m_SupportBundleWarningDisplayed = false;
    private DomainNode m_DomainNode;
    private AlertManager m_AlertManager;

    // host specific member variables
    private String m_NodeNameStr = null;

    // Used to determine if the message box was cancelled from the SMTP Tests window.
    private boolean m_CancelledByUser = true;

    // The Email address in the text field when it gained the focus.
    // This value is cleared on an ADD, REPLACE or DELETE.
    private String m_EmailAddr = "";

    // Currently selected row in the email table.
    private int m_SelectedEmailRow = -1;

    private boolean m_AlertsUpdated = false;

    private File m_UserDataTextFile = InternalUtilities.getUserDataTextFile();
    private boolean m_UserDataTextFileExists = m_UserDataTextFile.exists();

    private MailServerInterface m_MailServerInterface = null;
    private String m_MailServerName;
    private String m_MailSenderAddress;

    /**
     * AlertUIEmailPanel Constructor
     * @param parent Parent component
     * @param domainNode DomainNode
     * @param alertManager AlertManager
     */
    public AlertUIEmailPanel(Window parent, DomainNode domainNode, AlertManager alertManager)
    {
        AlertUIKeyListener keyListener = new AlertUIKeyListener(this);
        AlertDialogButtonListener buttonListener = new AlertDialogButtonListener();
        AlertUITextFocusListener textFocusListener = new AlertUITextFocusListener(this);

        // The model and table are made before initComponents because buildEmailTable gets their
        // columns and rows.
        m_EmailTableModel = new SMTPSettingsTableModel(this);
        m_EmailTable = new SortEnabledJTable(m_EmailTableModel);


        m_Parent = parent;
        m_DomainNode = domainNode;
        m_AlertManager = alertManager;

        Object [] messageArguments = new Object[1];

        // Node type 0 shows the all-devices text, type 1 shows the host name through the
        // ALERTS_HOST pattern, and any other type shows the node's plain name.
        switch(m_DomainNode.getNodeType())
        {
            case 0:
            {
                m_NodeNameStr = SalsaResource.getString("ALL_DEVICES");
                break;
            }
            case 1:
            {
                messageArguments[0] = m_DomainNode.getName();
                m_NodeNameStr = SalsaResource.getString("ALERTS_HOST");
                m_NodeNameStr = MessageFormat.format(m_NodeNameStr, messageArguments);
                break;
            }
            case 2:
            {
                m_NodeNameStr = m_DomainNode.getName();
                break;
            }
            default:
            {
                m_NodeNameStr = m_DomainNode.getName();
                break;
            }
        }

        // These values must be read before initComponents, which builds the table from the node's
        // settings.
        m_MailServerName = m_AlertManager.getMailServerName();
        m_MailSenderAddress = m_AlertManager.getMailSenderAddr();

        // Form the Layout
        initComponents();

        m_EmailAddButton.addActionListener(buttonListener);
        m_EmailReplaceButton.addActionListener(buttonListener);
        m_EmailDeleteButton.addActionListener(buttonListener);
        m_EmailValidateButton.addActionListener(buttonListener);

        m_EmailTable.addKeyListener(keyListener);

        m_EmailAddressTextField.addKeyListener(keyListener);

        m_EmailAddressTextField.addFocusListener(textFocusListener);
    }

    /**
     * Sets up the MailServerInterface to be able to get the mail server name and sender address.
     * @param interf MailServerInterface
     */
    public void setMailServerInterface(MailServerInterface interf)
    {
        m_MailServerInterface = interf;
    }

    /**
     * This gets only called when an item in one of the table cells change.
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e)
    {
        JComboBox comboBox = (JComboBox) e.getSource();
        Integer newSelection = (Integer) comboBox.getSelectedItem();

        int editingRow = m_EmailTable.getEditingRow();

        // getEditingRow is -1 when no cell is being edited, such as while the editor is being set
        // up, so the event is then ignored.
        if(newSelection != null && editingRow >= 0)
        {
            // Choosing include option 100 forces the frequency of the row being edited to 0, and
            // isCellEditable then locks the frequency cell for that row. The row is repainted
            // afterwards so the frequency combo shows the new value and its disabled state.
            if(newSelection.intValue() == 100)
                m_EmailTableModel.setValueAt(new Integer(0), editingRow, SMTPSettingsTableModel.FREQUENCY_COLUMN);

            // Update the cell properly.
            m_EmailTableModel.fireTableRowsUpdated(editingRow, editingRow);
        }
    }

    public boolean isDataChanged()
    {
        return m_AlertsUpdated;
    }

    /**
     * Set the email table values in the datastore
     * @throws DataStoreException Thrown when the data could not be saved
     */
    public void saveData(boolean manuallyFlush) throws DataStoreException
    {
        // Nothing is written unless an add, replace, delete or cell edit has marked the panel as
        // changed.
        if(m_AlertsUpdated)
        {
            if(Trace.isTracing(43))
                Trace.println(43, "Setting SMTP alert values in the datastore.");

            // Store these Alert values for the host/array.
            SMTPAlertSetting[] userAlerts = new SMTPAlertSetting[m_EmailTable.getRowCount()];
            for(int i = 0; i < m_EmailTable.getRowCount(); i++)
            {
                userAlerts[i] = m_EmailTableModel.getSMTPAlertSettingAt(i);
            }

            m_DomainNode.setSMTPAlertSettings(userAlerts);
            // A false flag lets the caller flush the node provider once after saving several
            // panels.
            if(manuallyFlush)
                AlertManager.m_NodeProvider.flush();
        }
    }

    /**
     * Sets whether the alert verification message box was cancelled by the user.
     * @param value boolean
     */
    public void setCancelledByUser(boolean value)
    {
        m_CancelledByUser = value;
    }

    /**
     * This method creates a Email JTable and places it inside a JScrollPane
     * @return JScrollPane
     */
    protected JScrollPane buildEmailTable()
    {
        EmailListSelectionListener selectionListener = new EmailListSelectionListener();

        Vector includeOptions = new Vector();
        TableColumn includeColumn = m_EmailTable.getColumnModel().getColumn(SMTPSettingsTableModel.INFORMATION_TO_INCLUDE_COLUMN);
        TableColumn frequencyColumn = m_EmailTable.getColumnModel().getColumn(SMTPSettingsTableModel.FREQUENCY_COLUMN);
        Vector freqOptions = new Vector();        

        // Call "GetAlertSettings" and set it to the Email table
        callGetAlertSettings();

        // Make the table editable by just single clicking on the cell.
        m_EmailTable.setCellSelectionEnabled(true);
        m_EmailTable.setColumnSelectionAllowed(false);
        m_EmailTable.setShowGrid(false);
        m_EmailTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_EmailTable.setRowHeight(20);
        m_EmailTable.getSelectionModel().addListSelectionListener(selectionListener);

        // The default rendered, renders the data itself.
        includeOptions.add(new Integer(100));
        includeOptions.add(new Integer(101));
        // Option 102 is offered only when at least one array allows support bundle collection.
        if(m_DomainNode.doesAnyArrayAllowSupportBundleCollection())
            includeOptions.add(new Integer(102));

        JComboBox includeComboBox = new JComboBox(includeOptions); 
        includeComboBox.setRenderer(new IncludeRenderer(this));
        includeColumn.setCellEditor(new DefaultCellEditor(includeComboBox)
        {
            public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column)
            {
                Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
                // The model takes a stored value that is not among the choices, such as 102, so
                // ending the edit keeps it.
                ((JComboBox)editor).getModel().setSelectedItem(value);
                return editor;
            }
        });
        includeComboBox.addActionListener(this);
        // The renderer gets the same option list as the editor.
        includeColumn.setCellRenderer(new IncludeCellRenderer(this, includeOptions));
        
        // The default rendered renders the value of the frequency.
        freqOptions.add(new Integer(0));
        freqOptions.add(new Integer(2));
        freqOptions.add(new Integer(4));
        freqOptions.add(new Integer(8));
        freqOptions.add(new Integer(12));
        freqOptions.add(new Integer(24));

        JComboBox frequencyComboBox = new JComboBox(freqOptions);
        frequencyComboBox.setRenderer(new FrequencyRenderer(this));
        frequencyColumn.setCellEditor(new DefaultCellEditor(frequencyComboBox));
        frequencyColumn.setCellRenderer(new FrequencyCellRenderer(this, freqOptions));

        JScrollPane scrollPane = new JScrollPane(m_EmailTable);

        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        return scrollPane;
    }

    /**
     * This method initializes the Email UI Panel
     */
    protected void initComponents()
    {
        GridBagConstraints gbc = new GridBagConstraints();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        this.setLayout(gridBagLayout1);

        // **************************************/
        // Alerts for component
        // *************************************/
        Object [] messageArguments = new Object[1];
        messageArguments[0] = m_NodeNameStr;

        String assignAlertsForMessage = SalsaResource.getString("ALERTS_FOR");
        assignAlertsForMessage = MessageFormat.format(assignAlertsForMessage, messageArguments);

        JLabel alertsForLabel = new JLabel(assignAlertsForMessage);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(10, 20, 0, 20);
        this.add(alertsForLabel, gbc);


        // Construct the Email Panel Contents here....
        // **************************************/
        // Configured Alerts for label
        // *************************************/
        String currentEmailAlertsLabel = SalsaResource.getString("CONFIGURED_EMAIL_ADDRESS");
        JLabel emailConfiguredAlertsLabel = new JLabel(currentEmailAlertsLabel);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(10, 20, 0, 20);
        this.add(emailConfiguredAlertsLabel, gbc);

        // ******************************************************/
        // Configured Email Alerts Table in a ScrollPane
        // *****************************************************/
        JComponent emailAlertsScrollPane = buildEmailTable();

        // Preferred, minimum and maximum sizes are all fixed, so GridBagLayout keeps the table 400
        // by 100 pixels.
        emailAlertsScrollPane.setPreferredSize(new Dimension (EMAIL_SCROLL_PANE_WIDTH, EMAIL_SCROLL_PANE_HEIGHT));
        emailAlertsScrollPane.setMinimumSize(emailAlertsScrollPane.getPreferredSize());
        emailAlertsScrollPane.setMaximumSize(emailAlertsScrollPane.getPreferredSize());
        emailConfiguredAlertsLabel.setDisplayedMnemonic(SalsaResource.getChar("EMAIL_CONFIGURED_ALERTS_MNEMONIC"));
        emailConfiguredAlertsLabel.setLabelFor(emailAlertsScrollPane);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(3, 20, 10, 20);
        this.add(emailAlertsScrollPane, gbc);

        // **************************************/
        // Email Address Label
        // *************************************/
        String emailAddressLabel = SalsaResource.getString("EMAIL_ADDRESS");
        JLabel emailAddressTextLabel = new JLabel(emailAddressLabel);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5, 20, 0, 20);
        this.add(emailAddressTextLabel, gbc);

        // ****************************************/
        // Email Address TextField
        // ***************************************/
        Document emailAddressDocument = new FixedLengthDocument(EMAIL_ADDRESS_TEXT_LENGTH);
        m_EmailAddressTextField = new JTextField(emailAddressDocument, "", 0);
        m_EmailAddressTextField.setMargin(new Insets(0, 3, 0, 0));

        gbc = new GridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(3, 20, 0, 20);
        this.add(m_EmailAddressTextField, gbc);
        emailAddressTextLabel.setDisplayedMnemonic(SalsaResource.getChar("EMAIL_ADDRESS_LABEL_MNEMONIC"));
        emailAddressTextLabel.setLabelFor(m_EmailAddressTextField);

        // **************************************/
        // Construct the panel for the four buttons
        // **************************************/
        JPanel alertsButtonPanel = new JPanel();
        alertsButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 12));

        // Add Button
        m_EmailAddButton = new JButton();
        m_EmailAddButton.setMnemonic(SalsaResource.getChar("ALERT_ADD_BUTTON_MNEMONIC"));
        // Every button starts disabled. The key, focus and selection listeners enable them once
        // there is text or a selection.
        m_EmailAddButton.setEnabled(false);

        // Replace Button
        m_EmailReplaceButton = new JButton();
        m_EmailReplaceButton.setMnemonic(SalsaResource.getChar("ALERT_REPLACE_BUTTON_MNEMONIC"));
        m_EmailReplaceButton.setEnabled(false);


        // Delete Button
        m_EmailDeleteButton = new JButton();
        m_EmailDeleteButton.setMnemonic(SalsaResource.getChar("ALERT_DELETE_BUTTON_MNEMONIC"));
        m_EmailDeleteButton.setEnabled(false);


        // Validate Button
        m_EmailValidateButton = new JButton();
        m_EmailValidateButton.setMnemonic(SalsaResource.getChar("ALERT_VALIDATE_BUTTON_MNEMONIC"));
        m_EmailValidateButton.setEnabled(false);

        // Construct the Button Panel
        gbc = new GridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.insets = new Insets(10, 20, 10, 20);
        alertsButtonPanel.add(m_EmailAddButton);
        alertsButtonPanel.add(m_EmailReplaceButton);
        alertsButtonPanel.add(m_EmailDeleteButton);
        alertsButtonPanel.add(m_EmailValidateButton);

        m_EmailAddButton.setText(SalsaResource.getString("BUTTON_ADD"));
        m_EmailDeleteButton.setText(SalsaResource.getString("BUTTON_DELETE"));
        m_EmailReplaceButton.setText(SalsaResource.getString("BUTTON_REPLACE"));
        m_EmailValidateButton.setText(SalsaResource.getString("BUTTON_VALIDATE"));
        this.add(alertsButtonPanel, gbc);
    }

    /**
     * Call GetAlertSettings and set it to the table
     */
    private void callGetAlertSettings()
    {
        AlertSetting[] alertSettings = m_DomainNode.getAlertSettings();

        if(alertSettings != null && alertSettings.length != 0)
        {
            for(int i = 0; i < alertSettings.length; i++)
            {
                // Only email alerts are placed in the email table.
                if(alertSettings[i].getType() == 0)    // Email Alerts
                {
                    m_EmailTableModel.addRow(alertSettings[i]);
                }
            }
        }
    }

    /**
     * Add Email Alert Table
     */
    private void addEmailAlert()
    {
        String emailAddressString = m_EmailAddressTextField.getText().trim();

        // The panel is marked changed even when nothing is added because the text is empty or
        // already present.
        m_AlertsUpdated = true;

        // Make sure it is not already in the table and make sure there is something in the table.
        if(m_EmailTableModel.containsAddress(emailAddressString) == false && emailAddressString.length() > 0)
        {
            SMTPAlertSetting setting = new SMTPAlertSetting(emailAddressString);

            // If the user data file exists, include more information by default.
            if(m_UserDataTextFileExists)
                setting.setInformationToInclude(101);

            m_EmailTableModel.addRow(setting);
        }

        m_EmailValidateButton.setEnabled(false);
        m_EmailDeleteButton.setEnabled(false);
        m_EmailReplaceButton.setEnabled(false);
        m_EmailAddButton.setEnabled(false);
        m_EmailTable.clearSelection();

        m_EmailAddressTextField.setText("");
        m_EmailAddr = "";
    }

    /**
     * Replace Email Alert in Table
     */
    private void replaceEmailAlert()
    {
        m_AlertsUpdated = true;

        String emailAddressString = m_EmailAddressTextField.getText().trim();

        // With no row selected nothing happens, and even the typed text is left in place.
        if(m_SelectedEmailRow != -1)
        {
            // Empty text leaves the row's address as it was, but the selection and field are still
            // reset.
            if(emailAddressString.length() > 0)
            {
                m_EmailTableModel.setValueAt(emailAddressString, m_SelectedEmailRow, SMTPSettingsTableModel.ADDRESS_COLUMN);
            }

            // Disable all the buttons until the user does something else.
            {
                m_EmailValidateButton.setEnabled(false);
                m_EmailDeleteButton.setEnabled(false);
                m_EmailReplaceButton.setEnabled(false); // It should be false unless a new address that is different than the original is typed in.
                m_EmailAddButton.setEnabled(false);
            }
            m_EmailTable.clearSelection();
            m_EmailAddressTextField.setText("");
            m_EmailAddr = "";
        }
    }

    /**
     * Delete Email Alert from Table
     */
    private void deleteEmailAlert()
    {

        // The row comes from m_SelectedEmailRow, which the selection and key listeners keep up to
        // date, and not from the table's live selection.
        int selectedRow = m_SelectedEmailRow;

        if(selectedRow == -1)
        {
            m_EmailAddressTextField.requestFocus();
        }
        else
        {
            // delete the selected row
            m_AlertsUpdated = true;
            // An edit still open in the row would otherwise be written into the row that moves up.
            if(m_EmailTable.isEditing())
                m_EmailTable.getCellEditor().cancelCellEditing();

            m_EmailTableModel.removeRow(selectedRow);

            // Also blank out the text field and move the focus to it.
            m_EmailAddressTextField.setText("");
            m_EmailAddr = "";
            m_EmailAddressTextField.requestFocus();
            // Disable all the buttons until the user does something else.
            {
                m_EmailValidateButton.setEnabled(false);
                m_EmailDeleteButton.setEnabled(false);
                m_EmailReplaceButton.setEnabled(false); // It should be false unless a new address that is different than the original is typed in.
                m_EmailAddButton.setEnabled(false);
            }
            m_EmailTable.clearSelection();
            // After a delete the row index is moved back by one. The cleared selection has already
            // set it to -1, so it is left at -2. Listeners test for -1 and for greater than -1, so
            // -2 counts as no selection for the focus listener but not for replaceEmailAlert.
            m_SelectedEmailRow--;
        }
    }

    /**
     * Validate Email Alert in Table
     */
    private void validateEmailAlert()
    {
        SMTPMsgPackager packager = new SMTPMsgPackager();
        Vector emails = new Vector();

        String emailAddressString = m_EmailAddressTextField.getText().trim();

        // With an empty address no test is sent and focus just goes back to the field.
        if(emailAddressString.length() == 0)
        {
            m_EmailAddressTextField.requestFocus();
        }
        else
        {
            packager.setAlertTimeStampString(m_AlertManager.getAlertSentTime());
            packager.setEmailTimeStamp(m_AlertManager.getAlertSentTime());
            packager.setFromAddressString(m_AlertManager.getMailSenderAddr());
            packager.setMailServerIP(m_AlertManager.getMailServerIP());
            SMTPAlertSetting setting = new SMTPAlertSetting(emailAddressString);
            emails.addElement(setting);
            packager.setAlertSettings(emails);
            packager.setNodeName(m_DomainNode.getName());
            packager.setAlertMessage(SalsaResource.getString("ALERT_TEST_MESSAGE"));

            // Open up a Message Box with a Title of Validation Started.
            m_SMTPMessageBox = new MessageBox(m_Parent,
                SalsaResource.getString("ALERT_VALIDATION_STARTED_TITLE"),
                SalsaResource.getString("ALERT_VALIDATION_STARTED"),
                MessageBox.ICON_INFORMATION,
                MessageBox.BUTTONS_CANCEL, MessageBox.DEFAULT_FIRST);

            // When this message box comes up it will open up a thread to send the SMTP message.
            // The SMTP message runs in a seperate thread and the user is notified when the
            // process is finished.
            m_SMTPMessageBox.addWindowListener(new SMTPMsgBoxListener(this));
            // Showing the box starts the test through SMTPMsgBoxListener.windowOpened. The buttons
            // below are set only after setVisible returns.
            m_SMTPMessageBox.setVisible(true);

            m_EmailAddressTextField.requestFocus();

            // After a test the buttons are restored to match whether a row is still selected.
            if(m_SelectedEmailRow != -1)
            {
                m_EmailAddButton.setEnabled(true);
                m_EmailReplaceButton.setEnabled(true);
                m_EmailDeleteButton.setEnabled(true);
                m_EmailValidateButton.setEnabled(true);
            }
            else
            {
                m_EmailAddButton.setEnabled(true);
                m_EmailReplaceButton.setEnabled(false);
                m_EmailDeleteButton.setEnabled(false);
                m_EmailValidateButton.setEnabled(false);
            }
        }
    }

    /**
     * The mail server name and sender start from AlertManager in the constructor. A
     * MailServerInterface, when one is set, replaces them just before each test so unsaved server
     * settings are used.
     */
    private void updateMailSettings()
    {
        if(m_MailServerInterface != null)
        {
            m_MailServerName = m_MailServerInterface.getMailServerName();
            m_MailSenderAddress = m_MailServerInterface.getMailSenderAddress();
        }
    }

    /**
     * Dispatches the button actions of the panel.
     */
    private class AlertDialogButtonListener implements ActionListener
    {
        /**
         * Which ever component changed is going to call this method.
         * @param e ActionEvent
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source;
            source = e.getSource();

            // HOST Buttons
            if(source == m_EmailAddButton)
                addEmailAlert();
            else if(source == m_EmailReplaceButton)
                replaceEmailAlert();
            else if(source == m_EmailDeleteButton)
                deleteEmailAlert();
            else if(source == m_EmailValidateButton)
                validateEmailAlert();
        }
    }

    // This is called when the message box is opened and there by starting the notification process.
    private static class SMTPMsgBoxListener extends WindowAdapter
    {
        SMTPTestNotifyThread m_SMTPTestNotifyThread;
        private final AlertUIEmailPanel outerPanel;

        private SMTPMsgBoxListener(AlertUIEmailPanel emailPanel)
        {
            super();
            outerPanel = emailPanel;
            m_SMTPTestNotifyThread = null;
        }

        public void windowOpened(WindowEvent event)
        {
            SMTPMsgPackager packager = new SMTPMsgPackager();
            Vector emails = new Vector();

            // The mail settings are refreshed before the packager is filled in, so the test uses
            // the latest server and sender.
            outerPanel.updateMailSettings();

            // Need to call methods in AlertManager and build the notification.
            SMTPTestNotifyComplete notifyComplete = new SMTPTestNotifyComplete(outerPanel.m_Parent, outerPanel, outerPanel.m_SMTPMessageBox);
            // Need to construct an email message from the SMTPMsgPackager since we pass that to Alert Manager in the notify message.
            packager.setFromAddressString(outerPanel.m_MailSenderAddress);
            packager.setMailServerIP(outerPanel.m_AlertManager.getMailServerIP());
            // The test goes to the text field's current address, not to the selected row, and is
            // read when the box opens.
            SMTPAlertSetting sendTo = new SMTPAlertSetting(outerPanel.m_EmailAddressTextField.getText().trim());
            emails.addElement(sendTo);

            packager.setAlertSettings(emails);
            packager.setNodeName(outerPanel.m_NodeNameStr);
            packager.setAlertTimeStampString(outerPanel.m_AlertManager.getAlertSentTime());
            packager.setEmailTimeStamp(outerPanel.m_AlertManager.getAlertSentTime());
            packager.setFailingHost(outerPanel.m_NodeNameStr);
            packager.setAlertMessage(SalsaResource.getString("ALERT_TEST_MESSAGE"));

            // Open up a thread when the message box is opened so that the user can cancel the box.
            m_SMTPTestNotifyThread = new SMTPTestNotifyThread(packager, notifyComplete, outerPanel.m_AlertManager, outerPanel.m_MailServerName);
            // Sending runs on its own thread so the modal box stays responsive and can be
            // cancelled while the message is sent.
            m_SMTPTestNotifyThread.start();
        }

        // We want to restore what ever we did if the user cancelled the thread.
        public void windowClosed(WindowEvent event)
        {
            // Clear the cancelled one only if it exists. And it is still alive.
            if(outerPanel.m_CancelledByUser == true && m_SMTPTestNotifyThread != null)
            {
                if(m_SMTPTestNotifyThread.isAlive())
                {
                    // We just remove the reference to the thread
                    // so the object can be garbage collected
                    m_SMTPTestNotifyThread = null;
                }
            }
            // Restore the default.
            outerPanel.m_CancelledByUser = true;
        }
    }

    private static class AlertUIKeyListener extends KeyAdapter
    {
        private final AlertUIEmailPanel outerPanel;

        private AlertUIKeyListener(AlertUIEmailPanel emailPanel)
        {
            super();
            outerPanel = emailPanel;
        }
        // We will also check for the up and down arrow capturing as well.
        /**
         * Event handler is called when a key is released on the component.
         * Handles the up and down arrows in the table and the typing in the text field.
        */
        public void keyReleased(KeyEvent keyEvent)
        {
            Object source;
            String enteredText = "";
            int selectedRow = 0;

            source = keyEvent.getSource();

            if(source == outerPanel.m_EmailTable)
            {
                // Only arrow keys are handled. The row the table has already moved to is selected
                // again so the selection listener fills in the text field.
                if((keyEvent.getKeyCode() == KeyEvent.VK_UP) ||
                   (keyEvent.getKeyCode() == KeyEvent.VK_DOWN))
                {
                    selectedRow = outerPanel.m_EmailTable.getSelectedRow();

                    // -1 means no row is selected, and then nothing is reselected.
                    if(selectedRow == -1)
                        return;

                    try
                    {
                        outerPanel.m_EmailTable.setRowSelectionInterval(selectedRow, selectedRow);
                    }
                    catch(IllegalArgumentException iae)
                    {
                        // A row index that is out of range is only traced, because the selection
                        // can go stale while rows are being removed.
                        if(Trace.isTracing(43))
                            Trace.println(43, "Error while trying to select row: " + selectedRow +
                                " in the Email table.\n" + iae);
                    }
                }
            }
            else if (source == outerPanel.m_EmailAddressTextField)
            {
                // Get Selected Row From Email Table
                selectedRow = (outerPanel.m_EmailTable.getRowCount() > 0) ? outerPanel.m_EmailTable.getSelectedRow() : -1; // -1 indicates that none is selected.
                enteredText = outerPanel.m_EmailAddressTextField.getText().trim();

                if(selectedRow == -1)
                {
                    // When the text is empty or unchanged and no row is selected. We disable all the buttons.
                    if(enteredText.length() == 0 || enteredText.equals(outerPanel.m_EmailAddr))
                    {
                        outerPanel.m_EmailValidateButton.setEnabled(false);
                        outerPanel.m_EmailDeleteButton.setEnabled(false);
                        outerPanel.m_EmailReplaceButton.setEnabled(false);
                        outerPanel.m_EmailAddButton.setEnabled(false);
                    }
                    else
                    {
                        outerPanel.m_EmailAddButton.setEnabled(true);
                        outerPanel.m_EmailReplaceButton.setEnabled(false);
                        outerPanel.m_EmailDeleteButton.setEnabled(false);
                        outerPanel.m_EmailValidateButton.setEnabled(false);

                        // When the ENTER key is typed and we are in ADD mode. Call ADD.
                        if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
                            outerPanel.addEmailAlert();
                    }
                }
                else
                {
                    String addressValueRow = outerPanel.m_EmailTableModel.getValueAt(selectedRow, SMTPSettingsTableModel.ADDRESS_COLUMN).toString();
                    // When the text is empty or matches the selected row, only Delete and Validate are enabled.
                    if(enteredText.length() == 0 || enteredText.equals(addressValueRow))
                    {
                        outerPanel.m_EmailAddButton.setEnabled(false);
                        outerPanel.m_EmailReplaceButton.setEnabled(false);
                        outerPanel.m_EmailDeleteButton.setEnabled(true);
                        outerPanel.m_EmailValidateButton.setEnabled(true);
                    }
                    else
                    {
                        outerPanel.m_EmailAddButton.setEnabled(true);
                        outerPanel.m_EmailReplaceButton.setEnabled(true);
                        outerPanel.m_EmailDeleteButton.setEnabled(true);
                        outerPanel.m_EmailValidateButton.setEnabled(true);

                        // When the ENTER key is typed and we are in REPLACE mode. Call ADD.
                        if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
                            outerPanel.addEmailAlert();
                    }
                }
                // Every key released in the text field rewrites the selected row, so the buttons
                // and m_SelectedEmailRow follow the table's current selection.
                outerPanel.m_SelectedEmailRow = selectedRow;
            }
        } // end method keyReleased()
    } // end private class AlertUIKeyListener

    private static class AlertUITextFocusListener extends FocusAdapter
    {
        private final AlertUIEmailPanel outerPanel;

        private AlertUITextFocusListener(AlertUIEmailPanel emailPanel)
        {
            super();
            outerPanel = emailPanel;
        }

        // This is called whenever the Text field gets the focus
        public void focusGained(FocusEvent focusEvent)
        {
            // Store the address. If the AlertEmailPanel Focus is gained more then once. we need to ignore
            if((focusEvent.getSource() == outerPanel.m_EmailAddressTextField) && (outerPanel.m_EmailAddr.length() == 0))
            {
                outerPanel.m_EmailAddr = outerPanel.m_EmailAddressTextField.getText().trim();
            }
            else if(focusEvent.getSource() == outerPanel.m_EmailAddressTextField && (!outerPanel.m_EmailAddr.equals(outerPanel.m_EmailAddressTextField.getText())))
            {
                if(outerPanel.m_SelectedEmailRow > -1)
                {
                    outerPanel.m_EmailAddButton.setEnabled(true);
                    outerPanel.m_EmailReplaceButton.setEnabled(true);
                    outerPanel.m_EmailDeleteButton.setEnabled(true);
                    outerPanel.m_EmailValidateButton.setEnabled(true);
                }
                else
                {
                    // When coming with the focus, we need to enable the ADD button.
                    outerPanel.m_EmailAddButton.setEnabled(true);
                    outerPanel.m_EmailReplaceButton.setEnabled(false);
                    outerPanel.m_EmailDeleteButton.setEnabled(false);
                    outerPanel.m_EmailValidateButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Shows the address of the row selected in the email table in the text field.
     */
    private class EmailListSelectionListener implements ListSelectionListener
    {
        /**
         * Event Handler that sets the address in the text box whenever a row is selected from the table.
         * @param fse ListSelectionEvent
         */
        public void valueChanged(ListSelectionEvent fse)
        {
            String rowSelection = null;
            // Always show the row selected in the text box. And make sure that we don't get
            // selected twice.
            if(!fse.getValueIsAdjusting())
            {
                // Clearing the selection sends -1: the text field keeps its last value and the
                // caller decides what to clear, but no row stays selected for Replace or Delete.
                if (m_EmailTable.getRowCount() > 0 && m_EmailTable.getSelectedRow() >= 0)
                {
                    m_SelectedEmailRow = m_EmailTable.getSelectedRow();
                    rowSelection = m_EmailTableModel.getValueAt(m_SelectedEmailRow, SMTPSettingsTableModel.ADDRESS_COLUMN).toString();
                    m_EmailAddressTextField.setText(rowSelection);
                    // Turn on the DELETE && VALIDATE buttons & TURN OFF the ADD and REPLACE buttons.
                    m_EmailReplaceButton.setEnabled(false);
                    m_EmailAddButton.setEnabled(false);
                    m_EmailDeleteButton.setEnabled(true);
                    m_EmailValidateButton.setEnabled(true);
                }
                else
                {
                    m_SelectedEmailRow = -1;
                }
            }
        }
    }

    private static class IncludeRenderer extends JLabel implements ListCellRenderer
    {
        private final AlertUIEmailPanel outerPanel;

        public IncludeRenderer(AlertUIEmailPanel emailPanel) 
        {
            super();
            outerPanel = emailPanel;
            setOpaque(true);
        } 
        
        public Component getListCellRendererComponent( JList list, 
                                                       Object value, 
                                                       int index,
                                                       boolean isSelected,
                                                       boolean cellHasFocus) 
        {
            Integer includeValue = (Integer) value;
            
            setText(SMTPAlertSetting.getInformationToIncludeStringFor(includeValue.intValue()));
                      
            return this;
        }
    }    

    private static class IncludeCellRenderer extends JComboBox implements TableCellRenderer
    {
        private final AlertUIEmailPanel outerPanel;

        public IncludeCellRenderer(AlertUIEmailPanel emailPanel, Vector choices)
        {
            super(choices);

            outerPanel = emailPanel;
            setRenderer(new IncludeRenderer(emailPanel));            
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value,
             boolean isSelected, boolean hasFocus, int row, int column)
        {
            // One combo instance draws every cell, so its selection and colours are reset on each
            // call. The model takes a value that is not among the choices, such as a stored 102.
            getModel().setSelectedItem(value);
            
            if(isSelected)
            {
                setBackground(UIManager.getColor("textHighlight"));
                setForeground(UIManager.getColor("textHighlightText"));
            }
            else
            {
                setBackground(UIManager.getColor("window"));
                setForeground(UIManager.getColor("textText"));
            }

            if (hasFocus)
                setBorder(SELECTED_CELL_BORDER);
            else
                setBorder(UNSELECTED_CELL_BORDER);
            
            return this;
        }
    }
    
    private static class FrequencyRenderer extends JLabel implements ListCellRenderer
    {
        private final AlertUIEmailPanel outerPanel;

        public FrequencyRenderer(AlertUIEmailPanel emailPanel) 
        {
            super();
            outerPanel = emailPanel;
            setOpaque(true);
        } 
        
        public Component getListCellRendererComponent( JList list, 
                                                       Object value,
                                                       int index,
                                                       boolean isSelected,
                                                       boolean cellHasFocus) 
        {
            Integer frequencyValue = (Integer) value;
            
            setText(SMTPAlertSetting.getNotificationFrequencyStringFor(frequencyValue));
            
            return this; 
        }
    }

    private static class FrequencyCellRenderer extends JComboBox implements TableCellRenderer
    {
        private final AlertUIEmailPanel outerPanel;

        public FrequencyCellRenderer(AlertUIEmailPanel emailPanel, Vector choices)
        {
            super(choices);

            outerPanel = emailPanel;
            setRenderer(new FrequencyRenderer(emailPanel));            
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value,
             boolean isSelected, boolean hasFocus, int row, int column)
        {
            setSelectedItem(value);
            
            // A locked frequency cell is drawn disabled, so its state matches isCellEditable.
            if(outerPanel.m_EmailTableModel.isCellEditable(row, column))
                setEnabled(true);
            else
                setEnabled(false);
            
            if(isSelected)
            {
                setBackground(UIManager.getColor("textHighlight"));
                setForeground(UIManager.getColor("textHighlightText"));
            }
            else
            {
                setBackground(UIManager.getColor("window"));
                setForeground(UIManager.getColor("textText"));
            }

            if (hasFocus)
                setBorder(SELECTED_CELL_BORDER);
            else
                setBorder(UNSELECTED_CELL_BORDER);
            
            return this;
        }
    }

    /**
     * This is the table model class for the EMail Settings Table.
     */
    private static class SMTPSettingsTableModel extends SortEnabledTableModel
    {
        public final static int ADDRESS_COLUMN = 0;
        public final static int INFORMATION_TO_INCLUDE_COLUMN = 1;
        public final static int FREQUENCY_COLUMN = 2;
        public final static int NUMBER_OF_COLUMNS = 3;

        private final AlertUIEmailPanel outerPanel;

        /**
         * Constructs a new object.
         */
        public SMTPSettingsTableModel(AlertUIEmailPanel emailPanel)
        {
            outerPanel = emailPanel;
        }

        /**
         * Returns the name of the column at columnIndex.
         *
         * @param columnIndex  the index of the column to name.
         * @return  the name of the column
         */
        public String getColumnName(int columnIndex)
        {
            switch(columnIndex)
            {
                case ADDRESS_COLUMN :
                    return SalsaResource.getString("EMAIL_ALERTS_ADDRESS_COLUMN_HEADER");
                case INFORMATION_TO_INCLUDE_COLUMN :
                    return SalsaResource.getString("EMAIL_ALERTS_INFORMATION_COLUMN_HEADER");
                case FREQUENCY_COLUMN :
                    return SalsaResource.getString("EMAIL_ALERTS_FREQUENCY_COLUMN_HEADER");
                default :
                    // An unknown column gets an empty header rather than null.
                    return new String();
            }
        }

        public boolean containsAddress(String address)
        {
            for(int i = 0; i < getRowCount(); i++)
            {
                // The compare ignores case.
                if(((String) getValueAt(i, ADDRESS_COLUMN)).compareToIgnoreCase(address) == 0)
                    return true;
            }
            return false;
        }

        public SMTPAlertSetting getSMTPAlertSettingAt(int index)
        {
            // Any index past the last row gives null, and setValueAt then does nothing.
            if(index < getRowCount())
            {
                return (SMTPAlertSetting) getObjectAtRow(index);
            }
            else
                return null;
        }

        public boolean isCellEditable(int row, int column)
        {
            // Addresses change only through the Replace button, never by editing the cell.
            if(column == ADDRESS_COLUMN)
                return false;

            if(column == INFORMATION_TO_INCLUDE_COLUMN) // Always editable
                return true;

            // The frequency is not editable when the information to include is 100.
            if(column == FREQUENCY_COLUMN && ((Integer) getValueAt(row, INFORMATION_TO_INCLUDE_COLUMN)).intValue() == 100)
            {
                return false;
            }
            return true;
        }

        /**
         * Returns the value of the given column for a row object.
         * @param object The row object.
         * @param column The column to get the value of.
         * @return The value of the column.
         */
        protected Object getColumnAt(Object object, int column)
        {
            SMTPAlertSetting tempSetting = (SMTPAlertSetting) object;
            switch(column)
            {
                case ADDRESS_COLUMN:
                    return tempSetting.getDestination();
                case INFORMATION_TO_INCLUDE_COLUMN:
                    return new Integer(tempSetting.getInformationToInclude());
                case FREQUENCY_COLUMN:
                    return new Integer(tempSetting.getNotificationFrequency());
                default:
                    return null;
            }
        }

        /**
         * Returns the number of columns in the model.
         *
         * @return  the number of columns in the model.
         */
        public int getColumnCount()
        {
            return NUMBER_OF_COLUMNS;
        }

        public void setValueAt(Object aValue, int row, int column)
        {
            SMTPAlertSetting setting = getSMTPAlertSettingAt(row);
            outerPanel.m_AlertsUpdated = true;

            // setValueAt marks the panel as changed before this check, so even a call that sets
            // nothing makes saveData write the whole table.
            if(aValue == null || setting == null)
                return;

            switch(column)
            {
                case ADDRESS_COLUMN:
                    setting.setEmailAddress(aValue);
                    break;
                case INFORMATION_TO_INCLUDE_COLUMN:
                    int newValue = ((Integer)aValue).intValue();

                    // Only give this warning once.
                    if(outerPanel.m_SupportBundleWarningDisplayed == false)
                    {
                        // The include combo offers 102 only when some array allows support bundle
                        // collection. This warns when the value is chosen but not every array
                        // allows it.
                        if(newValue == 102 && outerPanel.m_DomainNode.doAllArraysAllowSupportBundleCollection() == false)
                        {
                            // Warn the user about Support Bundle Data if not all the arrays support it and we are going to set it.
                            outerPanel.m_SupportBundleWarningDisplayed = true; // Set to true so that this is never called again.
                            MessageBox messageBox = new MessageBox(outerPanel.m_Parent,
                                SalsaResource.getString("EMAIL_ALERT_SETTING_WARNING_TITLE"),
                                SalsaResource.getString("EMAIL_ALERT_SETTING_WARNING_TEXT"),
                                MessageBox.ICON_WARNING,
                                MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
                            messageBox.setVisible(true);
                        }
                    }

                    setting.setInformationToInclude(newValue);
                    break;
                case FREQUENCY_COLUMN:
                    setting.setNotificationFrequency(((Integer)aValue).intValue());
                    break;
            }
            // Only the changed cell is reported, so a sort kept by the sort-enabled model is not
            // rebuilt for every edit.
            fireTableChanged(new TableModelEvent(this, row, row, column));
        }
    }
}
