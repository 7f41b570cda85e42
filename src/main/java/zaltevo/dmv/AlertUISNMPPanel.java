/*
 * Lets a user edit the list of SNMP trap destinations (each a community plus a destination) for
 * one domain node, and send a test trap to one of them. The constructor builds the heading text,
 * loads the node's settings of one type into a vector that backs the table model, lays out the
 * widgets and then wires the listeners. Selection, key and focus listeners compare field text with
 * stored baselines to enable or disable the four buttons. The buttons change rows in the model and
 * set a dirty flag. saveData later copies the model's rows back to the node, and validation hands
 * a shared contents map to a background thread that starts when its progress box opens.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.AlertSetting;
import zaltevo.dmv.internal.DomainNode;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.DataStoreException;
import zaltevo.v0916api13.shared.FixedLengthDocument;
import zaltevo.v0916api13.shared.MessageBox;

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
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is also the ActionListener for its own four buttons, and actionPerformed routes each
 * event by its source.
 */
public class AlertUISNMPPanel extends JPanel
        implements ActionListener {
    /**
     * Community used when the community field is blank at add, replace or validate, and the text
     * the field is reset to after each change.
     */
    protected static final String PUBLIC_COMM = "public";
    /**
     * This and the next constant are the lengths given to the FixedLengthDocument of the
     * destination and community fields.
     */
    protected static final int SNMP_DESTINATION_TEXT_LENGTH = 50;
    protected static final int SNMP_COMMUNITY_TEXT_LENGTH = 20;
    /**
     * Fixed width and height of the table's scroll pane; buildSNMPTable pins its minimum and
     * maximum size to the same values.
     */
    protected static final int SNMP_SCROLL_PANE_WIDTH = 400;
    protected static final int SNMP_SCROLL_PANE_HEIGHT = 100;
    protected JButton m_SNMPAddButton;
    protected JButton m_SNMPReplaceButton;
    protected JButton m_SNMPDeleteButton;
    protected JButton m_SNMPValidateButton;
    protected JTextField m_SNMPCommunityTextField;
    protected JTextField m_SNMPDestinationTextField;
    protected JTable m_SNMPTable;
    private DomainNode m_DomainNode;
    private Window m_Parent;
    private AlertManager m_AlertManager;
    private String m_NodeNameStr = null;
    /**
     * Table model over m_SNMPDestV; every add, replace and delete goes through it, and saveData
     * reads its rows back.
     */
    private SNMPTableModel m_SNMPTableModel;
    private ListSelectionModel m_SNMPListSelectionModel;
    /**
     * Baseline for the community field, compared with typed text when no row is selected; an empty
     * value means not yet captured, so the next focus gain records the field's current text.
     */
    private String m_OriginalCommunityText = "";
    /**
     * Baseline for the destination field, with the same role and empty-means-uncaptured rule as
     * the community baseline.
     */
    private String m_TrapDest = "";
    /**
     * Destinations loaded by callGetAlertSettings; it must be filled before the table model is
     * built from it.
     */
    private Vector m_SNMPDestV = new Vector();
    /**
     * Test-trap contents, rewritten under the same four keys by each validation and passed to the
     * test thread.
     */
    private Hashtable m_SNMPContents = new Hashtable();
    /**
     * Progress box of the current validation, kept in a field because SNMPMsgBoxListener hands it
     * to the completion object.
     */
    private MessageBox m_SNMPMessageBox = null;
    /**
     * Index of the selected table row, or -1 when none; add, replace, delete and the key listener
     * read it, and the listeners update it.
     */
    private int m_SelectedSNMPRow = -1;
    /**
     * Dirty flag set by add, replace and delete; it gates saveData and is what isDataChanged
     * reports, and nothing in this class clears it.
     */
    private boolean m_AlertsUpdated = false;
    /**
     * Read and reset to true each time the validation box closes, so a false value from
     * setCancelledByUser covers one close only.
     */
    private boolean m_CancelledByUser = true;
    /**
     * Set by the key listener when a selected row's text is back to its stored value, so the next
     * selection event skips reloading the fields; the selection listener clears it on every event.
     */
    private boolean m_NoTextFieldUpdate = false;

    /**
     * The heading name must be computed before initComponents, which formats it into the first
     * label. Listeners come last because setupListeners needs the buttons, fields and table that
     * initComponents creates.
     */
    public AlertUISNMPPanel(Window parent, DomainNode domainNode, AlertManager alertManager) {
        Object messageArguments[] = new Object[1];
        m_Parent = parent;
        m_DomainNode = domainNode;
        m_AlertManager = alertManager;

        // The node type code picks the heading text: 0 uses a fixed resource string, 1 and 2
        // format the node name into separate templates, and any other code shows the bare name.
        switch (m_DomainNode.getNodeType()) {
            case 0:
                m_NodeNameStr = SalsaResource.getString("ALL_DEVICES");
                break;

            case 1:
                messageArguments[0] = m_DomainNode.getName();
                m_NodeNameStr = MessageFormat.format(SalsaResource.getString("ALERTS_HOST"), messageArguments);
                break;

            case 2:
                messageArguments[0] = m_DomainNode.getName();
                m_NodeNameStr = MessageFormat.format(SalsaResource.getString("ALERTS_STORAGE_ARRAY"), messageArguments);
                break;

            default:
                m_NodeNameStr = m_DomainNode.getName();
                break;
        }

        initComponents();
        setupListeners();
    }

    /**
     * Setting false before the validation box closes keeps windowClosed from treating that close
     * as a user cancel.
     */
    public void setCancelledByUser(boolean flag) {
        m_CancelledByUser = flag;
    }

    /**
     * Writes nothing unless a row was added, replaced or deleted. Otherwise each model row becomes
     * an SNMPAlertSetting in row order, and the whole array is handed to the node. The node
     * provider is flushed only when manuallyFlush is true, and a DataStoreException passes to the
     * caller.
     */
    public void saveData(boolean manuallyFlush)
            throws DataStoreException {
        if (m_AlertsUpdated) {
            if (Trace.isTracing(43))
                Trace.println(43, "Setting SNMP alert values in the datastore.");

            // The array length equals the row count, so with zero rows an empty array is passed to
            // the node.
            SNMPAlertSetting[] snmpAlertSettings = new SNMPAlertSetting[m_SNMPTableModel.getRowCount()];

            for (int i = 0; i < m_SNMPTableModel.getRowCount(); i++)
                snmpAlertSettings[i] = new SNMPAlertSetting(m_SNMPTableModel.getAlert(i));

            m_DomainNode.setSNMPAlertSettings(snmpAlertSettings);

            if (manuallyFlush)
                AlertManager.m_NodeProvider.flush();
        }
    }

    public boolean isDataChanged() {
        return m_AlertsUpdated;
    }

    /**
     * Dispatches on which button fired; events from any other source are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == m_SNMPAddButton)
            addSNMPAlert();
        else
        if (source == m_SNMPReplaceButton)
            replaceSNMPAlert();
        else
        if (source == m_SNMPDeleteButton)
            deleteSNMPAlert();
        else
        if (source == m_SNMPValidateButton)
            validateSNMPAlert();
    }

    /**
     * callGetAlertSettings runs first so that the vector holds the node's destinations when the
     * model is built. Only one row can be selected at a time, and each selection change goes to
     * SNMPListSelectionListener.
     */
    protected JScrollPane buildSNMPTable() {
        callGetAlertSettings();
        m_SNMPTableModel = new SNMPTableModel(m_SNMPDestV);
        m_SNMPTable = new JTable(m_SNMPTableModel) {

            // Returning false keeps the table from claiming Tab keys, so focus traversal moves on
            // to the text fields.
            public boolean isManagingFocus() {
                return false;
            }

        };
        m_SNMPTable.setShowGrid(false);
        m_SNMPTable.setRowSelectionAllowed(true);
        m_SNMPTable.setColumnSelectionAllowed(false);
        m_SNMPTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_SNMPListSelectionModel = m_SNMPTable.getSelectionModel();
        m_SNMPListSelectionModel.addListSelectionListener(new SNMPListSelectionListener());
        JScrollPane scrollPane = new JScrollPane(m_SNMPTable);
        // Minimum and maximum equal the preferred size, so the layout never resizes the table.
        scrollPane.setPreferredSize(new Dimension(SNMP_SCROLL_PANE_WIDTH, SNMP_SCROLL_PANE_HEIGHT));
        scrollPane.setMinimumSize(scrollPane.getPreferredSize());
        scrollPane.setMaximumSize(scrollPane.getPreferredSize());
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return scrollPane;
    }

    /**
     * Builds the panel as a single GridBagLayout column: heading, table label, table, community
     * label and field, destination label and field, then a centered row of buttons. All four
     * buttons start disabled until typing, focus or a selection enables them.
     */
    protected void initComponents() {
        Object messageArguments[] = new Object[1];
        setLayout(new GridBagLayout());
        messageArguments[0] = m_NodeNameStr;
        JLabel alertsForLabel = new JLabel(MessageFormat.format(SalsaResource.getString("ALERTS_FOR"), messageArguments));
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        // Each component takes a full row of its own, stacked downward.
        gridbagconstraints.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints.fill = GridBagConstraints.BOTH;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 1.0D;
        gridbagconstraints.insets = new Insets(10, 20, 0, 20);
        add(alertsForLabel, gridbagconstraints);
        JLabel configuredAlertsLabel = new JLabel(SalsaResource.getString("CONFIGURED_SNMP_ADDRESS"));
        GridBagConstraints gridbagconstraints1 = new GridBagConstraints();
        gridbagconstraints1.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints1.fill = GridBagConstraints.BOTH;
        gridbagconstraints1.weightx = 1.0D;
        gridbagconstraints1.weighty = 1.0D;
        gridbagconstraints1.insets = new Insets(10, 20, 0, 20);
        add(configuredAlertsLabel, gridbagconstraints1);
        // The table is built here so that m_SNMPTable exists before the setLabelFor call below.
        JScrollPane snmpAlertsScrollPane = buildSNMPTable();
        GridBagConstraints gridbagconstraints2 = new GridBagConstraints();
        gridbagconstraints2.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints2.fill = GridBagConstraints.BOTH;
        gridbagconstraints2.weightx = 1.0D;
        gridbagconstraints2.weighty = 1.0D;
        gridbagconstraints2.insets = new Insets(3, 20, 10, 20);
        add(snmpAlertsScrollPane, gridbagconstraints2);
        configuredAlertsLabel.setDisplayedMnemonic(SalsaResource.getChar("SNMP_CONFIGURED_ALERTS_MNEMONIC"));
        configuredAlertsLabel.setLabelFor(m_SNMPTable);
        JLabel communityLabel = new JLabel(SalsaResource.getString("COMMUNITY_NAME"));
        GridBagConstraints gridbagconstraints3 = new GridBagConstraints();
        gridbagconstraints3.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints3.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints3.fill = GridBagConstraints.BOTH;
        gridbagconstraints3.weightx = 1.0D;
        gridbagconstraints3.weighty = 1.0D;
        gridbagconstraints3.insets = new Insets(5, 20, 0, 20);
        add(communityLabel, gridbagconstraints3);
        m_SNMPCommunityTextField = new JTextField();
        m_SNMPCommunityTextField.setDocument(new FixedLengthDocument(SNMP_COMMUNITY_TEXT_LENGTH));
        m_SNMPCommunityTextField.setMargin(new Insets(0, 3, 0, 0));
        communityLabel.setDisplayedMnemonic(SalsaResource.getChar("COMMUNITY_LABEL_MNEMONIC"));
        communityLabel.setLabelFor(m_SNMPCommunityTextField);
        GridBagConstraints gridbagconstraints4 = new GridBagConstraints();
        gridbagconstraints4.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints4.gridwidth = GridBagConstraints.REMAINDER;
        // Text fields stretch in width only.
        gridbagconstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints4.weightx = 1.0D;
        gridbagconstraints4.weighty = 1.0D;
        gridbagconstraints4.insets = new Insets(3, 20, 10, 20);
        // The field starts at the default community, so the first focus gain records "public" as
        // its baseline.
        m_SNMPCommunityTextField.setText(PUBLIC_COMM);
        add(m_SNMPCommunityTextField, gridbagconstraints4);
        JLabel destinationLabel = new JLabel(SalsaResource.getString("TRAP_DESTINATION"));
        GridBagConstraints gridbagconstraints5 = new GridBagConstraints();
        gridbagconstraints5.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints5.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints5.fill = GridBagConstraints.BOTH;
        gridbagconstraints5.weightx = 1.0D;
        gridbagconstraints5.weighty = 1.0D;
        gridbagconstraints5.insets = new Insets(5, 20, 0, 20);
        add(destinationLabel, gridbagconstraints5);
        m_SNMPDestinationTextField = new JTextField();
        m_SNMPDestinationTextField.setDocument(new FixedLengthDocument(SNMP_DESTINATION_TEXT_LENGTH));
        m_SNMPDestinationTextField.setMargin(new Insets(0, 3, 0, 0));
        GridBagConstraints gridbagconstraints6 = new GridBagConstraints();
        gridbagconstraints6.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints6.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints6.weightx = 1.0D;
        gridbagconstraints6.weighty = 1.0D;
        gridbagconstraints6.insets = new Insets(3, 20, 0, 20);
        m_SNMPDestinationTextField.setText("");
        add(m_SNMPDestinationTextField, gridbagconstraints6);
        destinationLabel.setDisplayedMnemonic(SalsaResource.getChar("DESTINATION_LABEL_MNEMONIC"));
        destinationLabel.setLabelFor(m_SNMPDestinationTextField);
        JPanel buttonPanel = new JPanel();
        // The buttons sit in their own FlowLayout panel, 20 px apart horizontally with 12 px
        // vertical gaps, and this panel is added to the grid as one cell.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 12));
        m_SNMPAddButton = new JButton();
        m_SNMPAddButton.setMnemonic(SalsaResource.getChar("ALERT_ADD_BUTTON_MNEMONIC"));
        m_SNMPAddButton.setEnabled(false);
        m_SNMPReplaceButton = new JButton();
        m_SNMPReplaceButton.setMnemonic(SalsaResource.getChar("ALERT_REPLACE_BUTTON_MNEMONIC"));
        m_SNMPReplaceButton.setEnabled(false);
        m_SNMPDeleteButton = new JButton();
        m_SNMPDeleteButton.setMnemonic(SalsaResource.getChar("ALERT_DELETE_BUTTON_MNEMONIC"));
        m_SNMPDeleteButton.setEnabled(false);
        m_SNMPValidateButton = new JButton();
        m_SNMPValidateButton.setMnemonic(SalsaResource.getChar("ALERT_VALIDATE_BUTTON_MNEMONIC"));
        m_SNMPValidateButton.setEnabled(false);
        // A weighty of zero gives the button row none of the spare height, which goes to the rows
        // with weight 1.
        GridBagConstraints gridbagconstraints7 = new GridBagConstraints();
        gridbagconstraints7.gridx = GridBagConstraints.RELATIVE;
        gridbagconstraints7.gridy = GridBagConstraints.RELATIVE;
        gridbagconstraints7.gridwidth = 1;
        gridbagconstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints7.weightx = 1.0D;
        gridbagconstraints7.weighty = 0.0D;
        gridbagconstraints7.insets = new Insets(10, 20, 10, 20);
        buttonPanel.add(m_SNMPAddButton);
        buttonPanel.add(m_SNMPReplaceButton);
        buttonPanel.add(m_SNMPDeleteButton);
        buttonPanel.add(m_SNMPValidateButton);
        m_SNMPAddButton.setText(SalsaResource.getString("BUTTON_ADD"));
        m_SNMPDeleteButton.setText(SalsaResource.getString("BUTTON_DELETE"));
        m_SNMPReplaceButton.setText(SalsaResource.getString("BUTTON_REPLACE"));
        m_SNMPValidateButton.setText(SalsaResource.getString("BUTTON_VALIDATE"));
        add(buttonPanel, gridbagconstraints7);
    }

    /**
     * Keeps only settings whose getType is 1 and adds each one's destination to m_SNMPDestV in
     * array order; a null or empty array leaves the vector empty.
     */
    private void callGetAlertSettings() {
        AlertSetting alertSettings[] = m_DomainNode.getAlertSettings();
        if (alertSettings == null || alertSettings.length == 0)
            return;
        for (int i = 0; i < alertSettings.length; i++)
            if (alertSettings[i].getType() == 1) {
                m_SNMPDestV.addElement(alertSettings[i].getDestination());
            }

    }

    /**
     * One key listener serves the table and both fields, and one focus listener serves both
     * fields; each handler tells the components apart by event source.
     */
    private void setupListeners() {
        m_SNMPAddButton.addActionListener(this);
        m_SNMPReplaceButton.addActionListener(this);
        m_SNMPDeleteButton.addActionListener(this);
        m_SNMPValidateButton.addActionListener(this);
        AlertUIKeyListener keyListener = new AlertUIKeyListener();
        AlertUITextFocusListener textFocusListener = new AlertUITextFocusListener();
        m_SNMPTable.addKeyListener(keyListener);
        m_SNMPCommunityTextField.addKeyListener(keyListener);
        m_SNMPDestinationTextField.addKeyListener(keyListener);
        m_SNMPCommunityTextField.addFocusListener(textFocusListener);
        m_SNMPDestinationTextField.addFocusListener(textFocusListener);
    }

    /**
     * Marks the data as changed even when the destination is blank; in that case no row is added,
     * but the fields and buttons are still reset. Example: community "  " with destination
     * "trapsink" adds the row ("public", "trapsink").
     */
    private void addSNMPAlert() {
        m_AlertsUpdated = true;
        String community = m_SNMPCommunityTextField.getText().trim();
        if (community.length() == 0)
            community = PUBLIC_COMM;
        String destination = m_SNMPDestinationTextField.getText().trim();
        if (destination.length() > 0)
            m_SNMPTableModel.addSNMPAlert(new SNMPDestination(community, destination));
        // After any add, the selection is cleared, both fields return to their defaults and both
        // baselines are emptied so the next focus gain recaptures them; all buttons stay disabled
        // until the user types again.
        m_SNMPListSelectionModel.clearSelection();
        m_SNMPCommunityTextField.setText(PUBLIC_COMM);
        m_OriginalCommunityText = "";
        m_SNMPDestinationTextField.setText("");
        m_TrapDest = "";
        m_SNMPCommunityTextField.requestFocus();
        m_SNMPValidateButton.setEnabled(false);
        m_SNMPDeleteButton.setEnabled(false);
        m_SNMPReplaceButton.setEnabled(false);
        m_SNMPAddButton.setEnabled(false);
    }

    /**
     * Needs a selected row: when m_SelectedSNMPRow is -1 it only refocuses the community field,
     * although the dirty flag is already set above. With a blank destination the row is left as it
     * was; otherwise the row is overwritten in place, with a blank community defaulting to
     * "public".
     */
    private void replaceSNMPAlert() {
        m_AlertsUpdated = true;
        String community = m_SNMPCommunityTextField.getText().trim();
        if (community.length() == 0)
            community = PUBLIC_COMM;
        String destination = m_SNMPDestinationTextField.getText().trim();
        if (m_SelectedSNMPRow == -1) {
            m_SNMPCommunityTextField.requestFocus();
            return;
        }
        if (destination.length() > 0)
            m_SNMPTableModel.replaceSNMPAlert(new SNMPDestination(community, destination), m_SelectedSNMPRow);
        m_SNMPListSelectionModel.clearSelection();
        m_SNMPCommunityTextField.setText(PUBLIC_COMM);
        m_OriginalCommunityText = "";
        m_SNMPDestinationTextField.setText("");
        m_TrapDest = "";
        m_SNMPCommunityTextField.requestFocus();
        m_SNMPValidateButton.setEnabled(false);
        m_SNMPDeleteButton.setEnabled(false);
        m_SNMPReplaceButton.setEnabled(false);
        m_SNMPAddButton.setEnabled(false);
    }

    /**
     * Unlike replace, this checks the selection before setting the dirty flag, so a click with no
     * row selected changes nothing.
     */
    private void deleteSNMPAlert() {
        if (m_SelectedSNMPRow == -1) {
            m_SNMPCommunityTextField.requestFocus();
            return;
        }
        m_AlertsUpdated = true;
        m_SNMPTableModel.deleteSNMPAlert(m_SelectedSNMPRow);
        m_SNMPCommunityTextField.setText(PUBLIC_COMM);
        m_SNMPDestinationTextField.setText("");
        m_OriginalCommunityText = "";
        m_TrapDest = "";
        m_SNMPCommunityTextField.requestFocus();
        // m_SelectedSNMPRow is not reset here; it changes only through the selection and key
        // listeners.
        m_SNMPListSelectionModel.clearSelection();
        m_SNMPValidateButton.setEnabled(false);
        m_SNMPDeleteButton.setEnabled(false);
        m_SNMPReplaceButton.setEnabled(false);
        m_SNMPAddButton.setEnabled(false);
    }

    /**
     * A blank destination shows a warning and returns without sending anything. Otherwise the
     * community (blank becomes "public"), the node name, the manager's alert-sent time and a test
     * message go into m_SNMPContents. A progress box with only a Cancel button is then shown, and
     * its listener starts the test thread when the box opens.
     */
    private void validateSNMPAlert() {
        MessageBox messageBox = null;
        String destination = m_SNMPDestinationTextField.getText().trim();
        if (destination.length() == 0) {
            messageBox = new MessageBox(m_Parent, SalsaResource.getString("ALERT_ADDRENTRY_ERROR_TITLE"), SalsaResource.getString("SNMP_ADDRENTRY_ERROR"), MessageBox.ICON_WARNING, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
            messageBox.setVisible(true);
            // Returns focus to the destination field when the warning window closes.
            messageBox.addWindowListener(new WindowAdapter() {

                public void windowClosed(WindowEvent e) {
                    m_SNMPDestinationTextField.requestFocus();
                }

            }
            );
            return;
        }
        String community = m_SNMPCommunityTextField.getText().trim();
        if (community.length() == 0)
            community = PUBLIC_COMM;
        m_SNMPContents.put("CommunityKey", community);
        m_SNMPContents.put("NodeNameKey", m_DomainNode.getName());
        m_SNMPContents.put("DateTimeKey", m_AlertManager.getAlertSentTime());
        m_SNMPContents.put("MessageKey", SalsaResource.getString("ALERT_TEST_MESSAGE"));
        m_SNMPMessageBox = new MessageBox(m_Parent, SalsaResource.getString("ALERT_VALIDATION_STARTED_TITLE"), SalsaResource.getString("ALERT_VALIDATION_STARTED"), MessageBox.ICON_INFORMATION, MessageBox.BUTTONS_CANCEL, MessageBox.DEFAULT_FIRST);
        // The listener must be attached before setVisible so that its windowOpened handler runs
        // for this box and starts the thread.
        m_SNMPMessageBox.addWindowListener(new SNMPMsgBoxListener());
        m_SNMPMessageBox.setVisible(true);
        m_SNMPCommunityTextField.requestFocus();
        // Restores the button state for the current selection: all four are enabled when a row is
        // selected, otherwise only Add and Validate.
        if (m_SelectedSNMPRow != -1) {
            m_SNMPAddButton.setEnabled(true);
            m_SNMPReplaceButton.setEnabled(true);
            m_SNMPDeleteButton.setEnabled(true);
            m_SNMPValidateButton.setEnabled(true);
        } else {
            m_SNMPAddButton.setEnabled(true);
            m_SNMPReplaceButton.setEnabled(false);
            m_SNMPDeleteButton.setEnabled(false);
            m_SNMPValidateButton.setEnabled(true);
        }
    }

    /**
     * Loads the selected row into both fields and records their text as baselines, enabling only
     * Delete and Validate until the text changes. A -1 selection sets m_SelectedSNMPRow to -1, and
     * an event on an empty table changes nothing.
     */
    private class SNMPListSelectionListener
            implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            int i = 0;
            // Skips reloading when the key listener has just set m_NoTextFieldUpdate; the flag is
            // cleared at the end in every case, so it suppresses exactly one event.
            if (!m_NoTextFieldUpdate && m_SNMPTable.getRowCount() > 0) {
                i = m_SNMPTable.getSelectedRow();
                if (i != -1) {
                    m_SelectedSNMPRow = i;
                    m_SNMPCommunityTextField.setText(m_SNMPTableModel.getAlert(m_SelectedSNMPRow).getCommunity());
                    m_SNMPDestinationTextField.setText(m_SNMPTableModel.getAlert(m_SelectedSNMPRow).getTrapDestination());
                    m_OriginalCommunityText = m_SNMPCommunityTextField.getText().trim();
                    m_TrapDest = m_SNMPDestinationTextField.getText();
                    m_SNMPReplaceButton.setEnabled(false);
                    m_SNMPAddButton.setEnabled(false);
                    m_SNMPDeleteButton.setEnabled(true);
                    m_SNMPValidateButton.setEnabled(true);
                } else {
                    m_SelectedSNMPRow = -1;
                }
            }
            m_NoTextFieldUpdate = false;
        }

    }

    /**
     * Ties one test run to its progress box: opening the box starts the thread, and closing it
     * settles the cancel flag.
     */
    private class SNMPMsgBoxListener extends WindowAdapter {

        SNMPTestNotifyThread m_SNMPTestNotifyThread;

        public void windowOpened(WindowEvent e) {
            // The completion object gets the parent window, this panel and the box, while the
            // thread gets the trimmed destination, the shared contents map and the alert manager.
            SNMPTestNotifyComplete notifyComplete = new SNMPTestNotifyComplete(m_Parent, AlertUISNMPPanel.this, m_SNMPMessageBox);
            m_SNMPTestNotifyThread = new SNMPTestNotifyThread(m_SNMPDestinationTextField.getText().trim(), m_SNMPContents, notifyComplete, m_AlertManager);
            m_SNMPTestNotifyThread.start();
        }

        /**
         * On a user cancel with the thread still alive, only this listener's reference to it is
         * dropped; the thread is not interrupted here. The flag then returns to true for the next
         * run.
         */
        public void windowClosed(WindowEvent e) {
            if (m_CancelledByUser && m_SNMPTestNotifyThread != null && m_SNMPTestNotifyThread.isAlive())
                m_SNMPTestNotifyThread = null;
            m_CancelledByUser = true;
        }

    }

    /**
     * Drives button state from typing. For a text field, it compares the trimmed text of that one
     * field with a baseline: the selected row's value if a row is selected, otherwise the stored
     * baseline.
     */
    private class AlertUIKeyListener extends KeyAdapter {

        public void keyReleased(KeyEvent keyEvent) {
            String baseline = "";
            String enteredText = "";
            int i = 0;
            Object source = keyEvent.getSource();
            if (source == m_SNMPTable) {
                // Re-selecting the current row makes arrow navigation fire the selection
                // listener.
                if (keyEvent.getKeyCode() == KeyEvent.VK_UP || keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    i = m_SNMPTable.getSelectedRow();
                    if (i == -1)
                        return;
                    // An out-of-range index makes setRowSelectionInterval throw; the exception is
                    // only traced, and the key event ends there.
                    try {
                        m_SNMPTable.setRowSelectionInterval(i, i);
                    } catch (IllegalArgumentException iae) {
                        if (Trace.isTracing(43))
                            Trace.println(43, "Error while trying to select row: " + i + " in the SNMP table.\n" + iae);
                    }
                }
            } else
            if (source == m_SNMPCommunityTextField || source == m_SNMPDestinationTextField) {
                // Example: with no row selected and an empty destination, typing "x" in the
                // community field differs from the baseline "public", so Add and Validate are
                // enabled even though an add would insert nothing.
                i = m_SNMPTable.getSelectedRow();
                if (source == m_SNMPCommunityTextField) {
                    enteredText = m_SNMPCommunityTextField.getText().trim();
                    if (i > -1)
                        baseline = m_SNMPTableModel.getAlert(i).getCommunity().trim();
                    else
                        baseline = m_OriginalCommunityText;
                } else {
                    enteredText = m_SNMPDestinationTextField.getText().trim();
                    if (i > -1)
                        baseline = m_SNMPTableModel.getAlert(i).getTrapDestination().trim();
                    else
                        baseline = m_TrapDest;
                }
                // With no selection, blank or unchanged text disables all buttons, and changed
                // text enables Add and Validate, with Enter adding a row. With a row selected,
                // blank or unchanged text disables all buttons and sets m_NoTextFieldUpdate, and
                // changed text enables all four, with Enter adding a new row rather than replacing
                // the selected one.
                if (i == -1) {
                    if (enteredText.length() == 0 || enteredText.equals(baseline)) {
                        m_SNMPValidateButton.setEnabled(false);
                        m_SNMPDeleteButton.setEnabled(false);
                        m_SNMPReplaceButton.setEnabled(false);
                        m_SNMPAddButton.setEnabled(false);
                    } else {
                        m_SNMPAddButton.setEnabled(true);
                        m_SNMPReplaceButton.setEnabled(false);
                        m_SNMPDeleteButton.setEnabled(false);
                        m_SNMPValidateButton.setEnabled(true);
                        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
                            addSNMPAlert();
                    }
                } else
                if (enteredText.length() == 0 || enteredText.equals(baseline)) {
                    m_SNMPValidateButton.setEnabled(false);
                    m_SNMPDeleteButton.setEnabled(false);
                    m_SNMPReplaceButton.setEnabled(false);
                    m_SNMPAddButton.setEnabled(false);
                    m_NoTextFieldUpdate = true;
                } else {
                    m_SNMPAddButton.setEnabled(true);
                    m_SNMPReplaceButton.setEnabled(true);
                    m_SNMPDeleteButton.setEnabled(true);
                    m_SNMPValidateButton.setEnabled(true);
                    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
                        addSNMPAlert();
                }
                // The selection index is refreshed from the table on every key released in a
                // field.
                m_SelectedSNMPRow = i;
            }
        }

    }

    private class AlertUITextFocusListener extends FocusAdapter {

        public void focusGained(FocusEvent focusEvent) {
            // When the community baseline is empty, focus gain records the field's text as the new
            // baseline. Otherwise, a changed community enables Add and Validate only, whatever the
            // selection.
            if (focusEvent.getSource() == m_SNMPCommunityTextField && m_OriginalCommunityText.length() == 0)
                m_OriginalCommunityText = m_SNMPCommunityTextField.getText().trim();
            else
            if (focusEvent.getSource() == m_SNMPCommunityTextField && !m_OriginalCommunityText.equals(m_SNMPCommunityTextField.getText().trim())) {
                m_SNMPAddButton.setEnabled(true);
                m_SNMPReplaceButton.setEnabled(false);
                m_SNMPDeleteButton.setEnabled(false);
                m_SNMPValidateButton.setEnabled(true);
            }
            // The destination field follows the same rule, but a changed value with a row selected
            // also enables Replace and Delete. Example: after an add both baselines are "", so
            // focusing an empty destination field records "" again, and the changed-text branch is
            // never reached while the baseline stays empty.
            if (focusEvent.getSource() == m_SNMPDestinationTextField && m_TrapDest.length() == 0)
                m_TrapDest = m_SNMPDestinationTextField.getText().trim();
            else
            if (focusEvent.getSource() == m_SNMPDestinationTextField && !m_TrapDest.equals(m_SNMPDestinationTextField.getText().trim()))
                if (m_SelectedSNMPRow > -1) {
                    m_SNMPAddButton.setEnabled(true);
                    m_SNMPReplaceButton.setEnabled(true);
                    m_SNMPDeleteButton.setEnabled(true);
                    m_SNMPValidateButton.setEnabled(true);
                } else {
                    m_SNMPAddButton.setEnabled(true);
                    m_SNMPReplaceButton.setEnabled(false);
                    m_SNMPDeleteButton.setEnabled(false);
                    m_SNMPValidateButton.setEnabled(true);
                }
        }

    }

}
