/*
 * A modal dialog for picking a storage array from a table and renaming it or changing its comment.
 * The constructor builds the panels and selects the first row. valueChanged copies the selected
 * node into the name and comment fields, and typing in either field enables Apply and OK.
 * performOK then chooses between three outcomes: a confirmed rename run in a BackgroundTask
 * through TALPArrayManager, a comment-only update, or nothing. Results return through the
 * BackgroundTaskComplete callbacks done and handleException. Those callbacks, performOK and the
 * button handlers share m_SelectedNode, m_CloseDialog, m_UpdateComment and m_ArrayManager.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.NodeStateChangeEvent;
import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.v0916api13.shared.BackgroundTask;
import zaltevo.v0916api13.shared.BackgroundTaskComplete;
import zaltevo.v0916api13.shared.FixedLengthDocument;
import zaltevo.v0916api13.shared.MessageBox;
import zaltevo.v0916api13.shared.ParentModalDialog;
import zaltevo.v0916api13.shared.SharedResource;
import zaltevo.v0916api13.shared.TextAreaNoFocus;
import zaltevo.v0916api13.shared.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TALPNameArrayDialog extends ParentModalDialog implements ActionListener, ListSelectionListener, BackgroundTaskComplete {
    /**
     * Constants
     */
    private final static int NO_INSET           = 0;
    private final static int MARGIN_INSET       = 3;
    private final static int BASE_INSET         = 6;
    private final static int STANDARD_INSET     = 12;

    /**
     * Caps the name field's width, and twice this value caps the comment field's. EXTRA_PIXELS is
     * added in both cases, giving 620 and 1220 pixels.
     */
    private final static int MAX_WIDTH_FOR_THIRTY_CHARS = 600;
    private final static int EXTRA_PIXELS               = 20;

    /**
     * Length passed to the comment field's FixedLengthDocument; the name field is built with 30.
     */
    private final static int MAX_COMMENT_LENGTH = 60;

    /**
     * Upper bound on the dialog height computed in the constructor.
     */
    private final static int MAXIMUM_HEIGHT = 600;

    private final static String EMPTY_STRING = "";

    DeviceModel m_DeviceModel;

    /**
     * Reference to the EditMenuHandler
     */
    private EditMenuHandler m_EditMenuHandler;

    /**
     * Manager performing the array rename.
     */
    TALPArrayManager m_ArrayManager;

    /**
     * The panel for array selection.
     */
    private TALPStorageArrayTablePanel m_StorageArrayPanel;

    /**
     * The root node of the device tree.
     */
    private DeviceNode m_DeviceNode;
    /**
     * Carries out the Locate button's request for the selected node.
     */
    private ToolsMenuHandler m_ToolsMenuHandler;
    /**
     * Node of the row currently selected in the table, or null when nothing is selected.
     * valueChanged keeps it in step with the table. Locate, Apply and OK do nothing while it is
     * null.
     */
    SADeviceNode m_SelectedNode;

    /**
     * A text field containing the device name.
     */
    JTextField m_NameTextField;

    /**
     * A text field containing the device comment.
     */
    JTextField m_CommentTextField;

    /**
     * Locate array button.
     */
    private JButton m_LocateButton;

    /**
     * Buttons that relate to the array.
     */
    JButton m_ApplyButton;
    JButton m_OKButton;
    private JButton m_CancelButton;
    private JButton m_HelpButton;

    /**
     * Indicates whether the comment was changed.
     */
    boolean m_UpdateComment;

    /**
     * Action map keys that JTable binds to its row navigation keys. They are looked up in the
     * table's maps and reused as keys in the name field's maps.
     */
    private final static String KEY_SELECT_PREVIOUS_ROW     = "selectPreviousRow";
    private final static String KEY_SELECT_NEXT_ROW         = "selectNextRow";


    private static final String HELPTOPIC = "rename_sa";


    /**
     * Apply sets it to false and OK sets it to true just before performOK. done and the no-change
     * branch of performOK read it to decide whether to close.
     */
    private boolean m_CloseDialog;

    public TALPNameArrayDialog(Window parent, DeviceModel deviceModel, ToolsMenuHandler toolsMenuHandler, EditMenuHandler editMenuHandler, HelpBroker helpBroker) {
        super(parent);
        Container contentPane = getContentPane();
        m_DeviceModel = deviceModel;
        // The tree root is handed to the array table panel in createMainPanel, so it must be read
        // before the panels are built.
        m_DeviceNode = (DeviceNode)m_DeviceModel.getDeviceTreeModel().getRoot();
        m_EditMenuHandler = editMenuHandler;
        m_ToolsMenuHandler = toolsMenuHandler;

        // Create the dialog.
        setTitle(SalsaResource.getString("TITLE_NAME_ARRAY"));

        contentPane.setLayout(new BorderLayout());
        // createMainPanel assigns m_StorageArrayPanel, m_LocateButton and the text fields, and
        // createButtonPanel assigns the OK, Cancel, Apply and Help buttons. Both must run before
        // the row count check and the key binding code below.
        contentPane.add(createMainPanel(), "Center");
        contentPane.add(createButtonPanel(), "South");

        // Select the first item in the table, or disable everything.
        if (m_StorageArrayPanel.getRowCount() > 0) {
            // Selecting a row fires valueChanged, which fills the fields and leaves Apply and OK
            // disabled until the user types.
            m_StorageArrayPanel.selectRow(0);
        } else {
            m_LocateButton.setEnabled(false);
            m_ApplyButton.setEnabled(false);
            m_OKButton.setEnabled(false);
        }

        // Forward the table's row navigation keys from the name text field
        // and select the field's text after each move.
        final JTable arrayTable = m_StorageArrayPanel.getArrayTable();
        ActionMap actionMap = arrayTable.getActionMap();
        InputMap inputMap = arrayTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // allKeys includes the bindings of parent input maps, so look and feel defaults such as
        // the arrow keys are found here.
        KeyStroke[] keyStrokes = inputMap.allKeys();
        final Action previousRowAction = actionMap.get(KEY_SELECT_PREVIOUS_ROW);
        final Action nextRowAction = actionMap.get(KEY_SELECT_NEXT_ROW);
        for (int i = 0; i < keyStrokes.length; i++) {
            // Each keystroke bound to previous-row in the table is bound to the same key in the
            // name field's focused input map. While typing a name, the user can therefore move
            // through the rows without leaving the field.
            if (inputMap.get(keyStrokes[i]).equals(KEY_SELECT_PREVIOUS_ROW)) {
                m_NameTextField.getInputMap().put(keyStrokes[i], KEY_SELECT_PREVIOUS_ROW);
                m_NameTextField.getActionMap().put(KEY_SELECT_PREVIOUS_ROW, new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // The event is re-sent with the table as its source, because the table's
                        // navigation action finds the table it acts on from the event source.
                        previousRowAction.actionPerformed(new ActionEvent(arrayTable, e.getID(), e.getActionCommand(), e.getModifiers()));
                        // Selecting all text after the move lets the next keystrokes replace the
                        // newly loaded name.
                        m_NameTextField.selectAll();
                    }
                });
            } else if (inputMap.get(keyStrokes[i]).equals(KEY_SELECT_NEXT_ROW)) {
                m_NameTextField.getInputMap().put(keyStrokes[i], KEY_SELECT_NEXT_ROW);
                m_NameTextField.getActionMap().put(KEY_SELECT_NEXT_ROW, new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        nextRowAction.actionPerformed(new ActionEvent(arrayTable, e.getID(), e.getActionCommand(), e.getModifiers()));
                        m_NameTextField.selectAll();
                    }
                });
            }
        }

        // Put the focus on the name text field whenever the dialog is activated.
        addWindowListener (new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                // Focus goes to the name field on every activation, including returning from the
                // confirmation and error boxes.
                m_NameTextField.requestFocus();
            }
        });

        // Width is the preferred width plus four STANDARD_INSET (48 pixels). Height is the
        // preferred height plus 12, capped at 600: a preferred height of 700 gives 600, one of 400
        // gives 412.
        setSize(getPreferredSize().width + (2 * STANDARD_INSET) + (2 * STANDARD_INSET),
        Math.min(getPreferredSize().height + STANDARD_INSET, MAXIMUM_HEIGHT));

        // Without a help broker the Help button has no action, because createButtonPanel attaches
        // no listener to it.
        if (helpBroker != null) {
            helpBroker.enableHelpKey(getRootPane(), HELPTOPIC, null);
            helpBroker.enableHelpOnButton(m_HelpButton, HELPTOPIC, null);
        }
    }

    public void dispose() {
        if (m_ArrayManager != null) {
            // Hides the busy window in case the dialog is disposed while a rename is still showing
            // it.
            m_ArrayManager.displayBusyWindow(false, this);
        }
        if (m_StorageArrayPanel != null) {
            m_StorageArrayPanel.dispose();
        }
        super.dispose();
    }

    /**
     * The actionPerformed method from the ActionListener Interface.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == m_CancelButton) {
            // Cancel dispatches a closing event instead of disposing directly, so it follows the
            // same path as the window's close box.
            dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));

        } else if (source == m_LocateButton) {
            if (m_SelectedNode != null) {
                m_ToolsMenuHandler.locateDevice(m_SelectedNode, this);
            }

        } else if (source == m_ApplyButton) {
            if (m_SelectedNode != null) {

                // Keep the dialog open after applying.
                m_CloseDialog = false;

                performOK();
            }

        } else if (source == m_OKButton) {
            if (m_SelectedNode != null) {

                // Close the dialog if everything went okay.
                m_CloseDialog = true;

                performOK();
            }
        }
    }

    /**
     * The valueChanged method from the ListSelectionListener interface.
     */
    public void valueChanged(ListSelectionEvent event) {

        // Do all this on the mouse up of a drag.
        if (event.getValueIsAdjusting()) {
            // Adjusting events arrive during a mouse drag, and only the final event of the drag
            // updates the fields.
            return;
        }

        // Update the name field and set the focus.
        m_SelectedNode = m_StorageArrayPanel.getSelectedSADeviceNode();
        if (m_SelectedNode != null) {
            String name = m_SelectedNode.getName();
            // The placeholder shown for unnamed nodes is mapped to an empty field so it is not
            // mistaken for a real name.
            if (name.equals(SalsaResource.getString("NODE_UNNAMED_NAME"))) {
                name = EMPTY_STRING;
            }
            m_NameTextField.setText(name);
            m_NameTextField.setEnabled(true);
            m_NameTextField.requestFocus();

            // Update the comment field.
            String comment = m_SelectedNode.getDescription();
            // A null description is shown as an empty field.
            if (comment == null) {
                comment = EMPTY_STRING;
            }
            m_CommentTextField.setText(comment);
            m_CommentTextField.setEnabled(true);

            m_LocateButton.setEnabled(true);

        } else {
            // Clear the input field.
            m_NameTextField.setText(EMPTY_STRING);
            m_NameTextField.setEnabled(false);

            // Clear the comment field.
            m_CommentTextField.setText(EMPTY_STRING);
            m_CommentTextField.setEnabled(false);

            // Disable the locate array button.
            m_LocateButton.setEnabled(false);
        }

        // After every selection change, Apply and OK stay disabled until a key is typed, so
        // switching rows alone never triggers a rename.
        m_ApplyButton.setEnabled(false);
        m_OKButton.setEnabled(false);
    }

    /**
     * Completion callback for the background tasks started in performOK. It releases the array
     * manager's facade and hides the busy window, then closes the dialog only when OK started the
     * operation.
     */
    public void done() {
        if (m_ArrayManager != null) {
            m_ArrayManager.releaseStorageArrayFacade();
            m_ArrayManager.displayBusyWindow(false, this);
        }
        // Closing goes through a WINDOW_CLOSING event, just as Cancel does.
        if (m_CloseDialog) {
            dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
        }
        // Disable the buttons.
        m_ApplyButton.setEnabled(false);
        m_OKButton.setEnabled(false);
    }

    /**
     * Failure callback. It shows the error and releases the facade but leaves the buttons and the
     * dialog as they are, so the user can try again.
     */
    public void handleException(Exception e) {
        if (m_ArrayManager != null) {
            m_ArrayManager.displayBusyWindow(false, this);
            m_ArrayManager.displayException(e, this, SalsaResource.getString("OPERATION_NAME_ARRAY"));
            m_ArrayManager.releaseStorageArrayFacade();
        }
    }

    /**************************************************************************
     **************************************************************************
     ***** Private methods                                                *****
     **************************************************************************
     **************************************************************************/

    /**
     * Create the main panel containing the components of the dialog.
     */
    private JPanel createMainPanel() {
        // The content is laid out top to bottom: the explanatory text in the north, the table with
        // the Locate button in the center, and the name and comment inputs in the south.
        JPanel rv = new JPanel(new BorderLayout());

        // Add an explanatory comment.
        rv.setBorder(BorderFactory.createEmptyBorder(BASE_INSET, STANDARD_INSET, NO_INSET, STANDARD_INSET));
        TextAreaNoFocus textArea = new TextAreaNoFocus(SalsaResource.getString("TEXT_NAME"));
        textArea.setBackground(rv.getBackground());
        textArea.setBorder(BorderFactory.createEmptyBorder(STANDARD_INSET, NO_INSET, STANDARD_INSET, NO_INSET));
        rv.add(textArea, "North");

        // Create a panel to hold the array table and the locate button.
        JPanel panel = new JPanel(new BorderLayout());
        Border titledBorder = BorderFactory.createTitledBorder(SalsaResource.getString("LABEL_STORAGE_ARRAYS"));
        Border emptyBorder = BorderFactory.createEmptyBorder(BASE_INSET, STANDARD_INSET, NO_INSET, STANDARD_INSET);
        Border compoundBorder = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
        panel.setBorder(compoundBorder);

        // Create the array table panel.
        m_StorageArrayPanel =
                new TALPStorageArrayTablePanel(SalsaResource.getString("LABEL_SELECT_ARRAY"), SalsaResource.getChar("LABEL_SELECT_ARRAY_MNEMONIC"), m_DeviceModel, m_DeviceNode);
        // This dialog becomes the table's selection listener, which drives valueChanged.
        m_StorageArrayPanel.addListSelectionListener(this);
        m_StorageArrayPanel.addEscapeListener(this);
        panel.add(m_StorageArrayPanel, "Center");

        // Create the locate array button.
        JPanel locatePanel = new JPanel();
        locatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, NO_INSET, STANDARD_INSET));
        m_LocateButton = new JButton();
        m_LocateButton.setText(SalsaResource.getString("BUTTON_LOCATE"));
        m_LocateButton.setMnemonic(SalsaResource.getChar("BUTTON_LOCATE_MNEMONIC"));
        m_LocateButton.addActionListener(this);
        locatePanel.add(m_LocateButton);

        // Add the locate panel to the array panel and the array panel to the
        // content panel.
        panel.add(locatePanel, "South");
        rv.add(panel, "Center");

        // Create a panel containing the name and comment inputs.
        rv.add(createNamePanel(rv), "South");

        return rv;
    }

    /**
     * Create a panel containing the controls and label for the
     * name and optional comment of the device.
     */
    private JPanel createNamePanel(JPanel parent) {
        // Vertical gap placed between the name field and the comment label.
        Dimension dimension = new Dimension(NO_INSET, STANDARD_INSET);
        // Create the key adapter which enables the apply and ok buttons.
        KeyAdapter keyAdapter = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Only keys that are not action keys enable the buttons. Arrow and function keys
                // do not count as edits, while letters, Backspace and also Shift do.
                if (!e.isActionKey()) {
                    m_ApplyButton.setEnabled(true);
                    m_OKButton.setEnabled(true);
                }
            }
        };

        JPanel rv = new JPanel(new BorderLayout());
        rv.setBorder(BorderFactory.createEmptyBorder(STANDARD_INSET, NO_INSET, NO_INSET, NO_INSET));

        // Create a panel to hold the name and comment inputs.
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        Border titledBorder = BorderFactory.createTitledBorder(SalsaResource.getString("LABEL_NAME_AND_COMMENT"));
        Border emptyBorder = BorderFactory.createEmptyBorder(BASE_INSET, STANDARD_INSET, NO_INSET, STANDARD_INSET);
        Border compoundBorder = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
        innerPanel.setBorder(compoundBorder);

        // Create a text field for the device name.
        m_NameTextField = new JTextField();
        // The document is built with a length of 30, which matches the width allowance given by
        // MAX_WIDTH_FOR_THIRTY_CHARS.
        m_NameTextField.setDocument(new FixedLengthDocument(30));
        // The maximum size is set because BoxLayout would otherwise stretch the field. The height
        // stays at the field's preferred height.
        m_NameTextField.setMaximumSize(new Dimension(MAX_WIDTH_FOR_THIRTY_CHARS + EXTRA_PIXELS, m_NameTextField.getPreferredSize().height));
        m_NameTextField.setMargin(new Insets(NO_INSET, MARGIN_INSET, NO_INSET, MARGIN_INSET));
        m_NameTextField.addKeyListener(keyAdapter);

        JLabel label = new JLabel(SalsaResource.getString("LABEL_NAME"));
        label.setDisplayedMnemonic(SalsaResource.getChar("LABEL_NAME_MNEMONIC"));
        // The label's mnemonic moves focus to the name field.
        label.setLabelFor(m_NameTextField);

        // Add the label and text field to the inner panel.
        innerPanel.add(label);
        innerPanel.add(m_NameTextField);
        innerPanel.add(Box.createRigidArea(dimension));

        // Create a text field for the device comment.
        m_CommentTextField = new JTextField();
        m_CommentTextField.setDocument(new FixedLengthDocument(MAX_COMMENT_LENGTH));
        m_CommentTextField.setMaximumSize(new Dimension(MAX_WIDTH_FOR_THIRTY_CHARS * 2 + EXTRA_PIXELS, m_CommentTextField.getPreferredSize().height));
        m_CommentTextField.setMargin(new Insets(NO_INSET, MARGIN_INSET, NO_INSET, MARGIN_INSET));
        m_CommentTextField.addKeyListener(keyAdapter);

        JLabel commentLabel = new JLabel(SalsaResource.getString("LABEL_COMMENT"));
        commentLabel.setDisplayedMnemonic(SalsaResource.getChar("LABEL_COMMENT_MNEMONIC"));
        commentLabel.setLabelFor(m_CommentTextField);

        // Add the label and text field to the inner panel.
        innerPanel.add(commentLabel);
        innerPanel.add(m_CommentTextField);

        // Add an explanatory comment.
        TextAreaNoFocus textArea = new TextAreaNoFocus(SalsaResource.getString("TEXT_TIP"));
        textArea.setBackground(parent.getBackground());
        // Left alignment keeps the tip text lined up with the labels and fields in the vertical
        // box.
        textArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        textArea.setBorder(BorderFactory.createEmptyBorder(STANDARD_INSET, NO_INSET, STANDARD_INSET, NO_INSET));
        innerPanel.add(textArea);

        // Add the inner panel.
        rv.add(innerPanel, "Center");

        return rv;
    }

    /**
     * Create the panel containing all of the buttons for the dialog.
     */
    private JPanel createButtonPanel() {
        JPanel rv = new JPanel();
        rv.setLayout(new FlowLayout(FlowLayout.CENTER, STANDARD_INSET, STANDARD_INSET));

        // Create the ok button.
        m_OKButton = new JButton();
        m_OKButton.setText(SalsaResource.getString("BUTTON_OK"));
        m_OKButton.addActionListener(this);
        rv.add(m_OKButton);

        // Create the cancel button.
        m_CancelButton = new JButton();
        m_CancelButton.setText(SalsaResource.getString("BUTTON_CANCEL"));
        m_CancelButton.addActionListener(this);
        rv.add(m_CancelButton);

        // Create the apply button.
        m_ApplyButton = new JButton();
        m_ApplyButton.setText(SalsaResource.getString("BUTTON_APPLY"));
        m_ApplyButton.setMnemonic(SalsaResource.getChar("BUTTON_APPLY_MNEMONIC"));
        m_ApplyButton.addActionListener(this);
        rv.add(m_ApplyButton);

        // Create the help button.
        m_HelpButton = new JButton();
        m_HelpButton.setText(SalsaResource.getString("BUTTON_HELP"));
        m_HelpButton.setMnemonic(SalsaResource.getChar("BUTTON_HELP_MNEMONIC"));
        // No action listener is added to Help, since the constructor wires it through the help
        // broker.
        rv.add(m_HelpButton);

        // Make OK the default button.
        getRootPane().setDefaultButton(m_OKButton);

        return rv;
    }

    /**
     * Set up the operation to perform the array rename.
     */
    private void performOK() {
        // Determine whether the comment should be changed.
        String oldComment = m_SelectedNode.getDescription();
        // The trimmed comment is compared with the node's description. If the description is null
        // and the field is empty, "".equals(null) is false, so m_UpdateComment becomes true.
        String newComment = m_CommentTextField.getText().trim();
        if (newComment.equals(oldComment)) {
            m_UpdateComment = false;
        } else {
            m_UpdateComment = true;
        }
        // Set up the actual array rename operation.
        String name = m_NameTextField.getText().trim();
        // The comparison uses the node's actual name, not the text shown in the field, so an
        // unnamed node's placeholder always counts as a change.
        if ( ! name.equals(m_SelectedNode.getName())) {
            // A valid changed name leads to a confirmation box. An invalid one leads to an error
            // box, and nothing is renamed.
            if (Utilities.isNameValid(name)) {
                MessageBox messageBox = new MessageBox(this, SalsaResource.getString("TITLE_NAME_ARRAY"),
                        SalsaResource.getString("MESSAGE_NAME_ARRAY_WARN"),
                        UIManager.getIcon("OptionPane.warningIcon"),
                        MessageBox.BUTTONS_OK_CANCEL,
                        MessageBox.DEFAULT_SECOND);
                messageBox.setVisible(true);
                // The box is not modal: setVisible(true) returns at once, and the rename starts
                // when it closes.
                messageBox.addWindowListener( new WindowAdapter() {
                    public void windowClosed (WindowEvent windowEvent) {
                        // Rename only when the user confirmed.
                        if (((MessageBox)windowEvent.getSource()).getResponse() != MessageBox.RESPONSE_OK) {
                            return;
                        }
                        // A new manager is created for each confirmed rename, and done and
                        // handleException use it later.
                        m_ArrayManager = new TALPArrayManager(m_SelectedNode);
                        m_ArrayManager.displayBusyWindow(true, TALPNameArrayDialog.this);
                        BackgroundTask t = new BackgroundTask(TALPNameArrayDialog.this) {
                            public void performOp() throws Exception {
                                // The task reads the fields again when it runs rather than using
                                // the name checked above.
                                m_ArrayManager.nameStorageArray(m_NameTextField.getText().trim());
                                if (m_UpdateComment) {
                                    // In this branch the comment is set inside the task, after the
                                    // rename call returns without an exception.
                                    m_SelectedNode.setDescription(m_CommentTextField.getText().trim());
                                }
                            }
                        };
                        t.start();
                    }
                });
            } else {
                MessageBox messageBox = new MessageBox(this, SharedResource.getString("INVALID_NAME_ERROR"),
                        SharedResource.getString("INVALID_NAME"),
                        MessageBox.ICON_ERROR,
                        MessageBox.BUTTONS_OK,
                        MessageBox.DEFAULT_SECOND);
                // This branch starts no task, so the buttons stay enabled and the dialog stays
                // open.
                messageBox.setVisible(true);
                messageBox.addWindowListener( new WindowAdapter() {
                    public void windowClosed (WindowEvent windowEvent) {
                        // Focus returns to the name field with its text selected, so the user can
                        // retype it.
                        m_NameTextField.requestFocus();
                        m_NameTextField.selectAll();
                    }
                });
            }
        } else if (m_UpdateComment) {
            // Only the comment changed. The description is set right away, and the task then
            // flushes the node provider and announces the node's change to listeners.
            m_SelectedNode.setDescription(m_CommentTextField.getText().trim());
            BackgroundTask t = new BackgroundTask(this) {
                public void performOp() throws Exception {
                    NodeProvider provider = m_DeviceModel.getNodeProvider();
                    provider.flush();
                    provider.fireNodeStateChangeEvent(new NodeStateChangeEvent(1, m_SelectedNode));
                }
            };
            t.start();
        } else {
            // Neither the name nor the comment changed, so OK simply closes the dialog and Apply
            // just disables the buttons, as done would.
            if (m_CloseDialog) {
                dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
            }
            // Disable the buttons.
            m_ApplyButton.setEnabled(false);
            m_OKButton.setEnabled(false);
        }
    }
}
