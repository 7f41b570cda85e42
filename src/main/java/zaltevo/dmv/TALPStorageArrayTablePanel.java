/*
 * Builds a one-selection table of the distinct storage arrays found under a tree node, with one
 * row per array showing its name and comment. The array list is filled once in the constructor,
 * and its index is used directly as the table row. The panel registers with the device model's
 * node provider and redraws an array's row when that array's state changes. Callers must call
 * dispose to unregister.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.NodeStateChangeEvent;
import zaltevo.dmv.internal.NodeStateChangeListener;
import zaltevo.dmv.internal.SADeviceNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A labelled table of the distinct storage arrays under a tree node, kept current from the node
 * provider's node state changes.
 */
public class TALPStorageArrayTablePanel extends JPanel implements NodeStateChangeListener
{
    private DeviceModel m_DeviceModel;
    /**
     * The list is not changed after the constructor. Its order is the order of first appearance in
     * the depth-first walk, and element i is table row i.
     */
    private Vector m_Arrays = new Vector();
    private ArrayTableModel m_TableModel = new ArrayTableModel();
    private JTable m_ArrayTable = new JTable(m_TableModel);

    public TALPStorageArrayTablePanel(String label, char mnemonic, DeviceModel deviceModel, DeviceNode root)
    {
        super(new BorderLayout(0, 3));
        m_DeviceModel = deviceModel;
        // An array seen by several hosts stands in the tree once under each of them.
        for (Enumeration en = root.depthFirstEnumeration(); en.hasMoreElements();)
        {
            DeviceNode node = (DeviceNode)en.nextElement();
            // For example, one array seen by hosts A and B gives two type-2 tree nodes with the
            // same domain node. The first adds it as row 0, and the second fails the contains
            // check.
            if (node.getType() == 2 && !m_Arrays.contains(node.getDomainNode()))
                m_Arrays.add(node.getDomainNode());
        }

        m_ArrayTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JLabel tableLabel = new JLabel(label);
        tableLabel.setDisplayedMnemonic(mnemonic);
        tableLabel.setLabelFor(m_ArrayTable);
        add(tableLabel, BorderLayout.NORTH);
        add(new JScrollPane(m_ArrayTable), BorderLayout.CENTER);
        // The provider keeps a reference to this panel from here until dispose removes it.
        m_DeviceModel.getNodeProvider().addNodeStateChangeListener(this);
    }

    public int getRowCount()
    {
        return m_Arrays.size();
    }

    public void selectRow(int row)
    {
        // The row must be between 0 and getRowCount() - 1, or JTable throws
        // IllegalArgumentException.
        m_ArrayTable.setRowSelectionInterval(row, row);
    }

    public JTable getArrayTable()
    {
        return m_ArrayTable;
    }

    public void addListSelectionListener(ListSelectionListener listener)
    {
        m_ArrayTable.getSelectionModel().addListSelectionListener(listener);
    }

    /** Escape pressed in the table goes to the listener. */
    public void addEscapeListener(final ActionListener listener)
    {
        // Because of this condition, Escape fires while focus is on the table or any component
        // inside it, such as a cell editor.
        m_ArrayTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke("ESCAPE"), "escape");
        m_ArrayTable.getActionMap().put("escape", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                listener.actionPerformed(e);
            }
        });
    }

    /** The selected array, or null. */
    public SADeviceNode getSelectedSADeviceNode()
    {
        int row = m_ArrayTable.getSelectedRow();
        // The row is used as a list index, so view rows must match model rows.
        return row < 0 ? null : (SADeviceNode)m_Arrays.get(row);
    }

    /** Stops following the node provider. */
    public void dispose()
    {
        m_DeviceModel.getNodeProvider().removeNodeStateChangeListener(this);
    }

    public void nodeStateChanged(final NodeStateChangeEvent e)
    {
        // Events can come from whatever thread the provider fires on, so the lookup and repaint
        // are deferred to the Swing event thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Events for nodes not in the list, such as hosts or arrays added after
                // construction, give -1 and are ignored.
                int row = m_Arrays.indexOf(e.getNode());
                if (row >= 0)
                    m_TableModel.fireTableRowsUpdated(row, row);
            }
        });
    }

    /** The arrays' names and comments. */
    private class ArrayTableModel extends AbstractTableModel
    {
        public int getRowCount()
        {
            return m_Arrays.size();
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int column)
        {
            // Column 0 is the name; every other column index is taken as the comment.
            return SalsaResource.getString(column == 0 ? "COLUMN_ARRAY_NAME" : "COLUMN_ARRAY_COMMENT");
        }

        public Object getValueAt(int row, int column)
        {
            SADeviceNode array = (SADeviceNode)m_Arrays.get(row);
            return column == 0 ? array.getName() : array.getDescription();
        }
    }
}
