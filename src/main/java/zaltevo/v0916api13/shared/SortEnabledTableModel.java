package zaltevo.v0916api13.shared;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose rows are objects; subclasses give each row object's column values. The rows
 * can be sorted by a column.
 */
public abstract class SortEnabledTableModel extends AbstractTableModel
{
    /**
     * Rows are kept in display order; sortByColumn reorders this vector in place, so a row index
     * means a different object after a sort.
     */
    private Vector m_Rows = new Vector();

    public void addRow(Object row)
    {
        m_Rows.addElement(row);
        // The new row is always appended, so the inserted range is the single last index.
        fireTableRowsInserted(m_Rows.size() - 1, m_Rows.size() - 1);
    }

    public void removeRow(int row)
    {
        m_Rows.removeElementAt(row);
        fireTableRowsDeleted(row, row);
    }

    public Object getObjectAtRow(int row)
    {
        return m_Rows.elementAt(row);
    }

    public int getRowCount()
    {
        return m_Rows.size();
    }

    public Object getValueAt(int row, int column)
    {
        return getColumnAt(m_Rows.elementAt(row), column);
    }

    /** The value of the column for a row object. */
    protected abstract Object getColumnAt(Object row, int column);

    /** Sorts the rows by the column's values: Comparable values by their order, others by their text. */
    public void sortByColumn(final int column)
    {
        Collections.sort(m_Rows, new Comparator()
        {
            public int compare(Object first, Object second)
            {
                Object a = getColumnAt(first, column);
                Object b = getColumnAt(second, column);
                // Null values sort before all others and two nulls compare equal; for example,
                // null against "x" gives 0 - 1 = -1.
                if (a == null || b == null)
                    return (a == null ? 0 : 1) - (b == null ? 0 : 1);
                // compareTo is used only when both values have the same class, so values of mixed
                // types fall back to their text and cannot throw ClassCastException.
                if (a instanceof Comparable && a.getClass() == b.getClass())
                    return ((Comparable)a).compareTo(b);
                return a.toString().compareTo(b.toString());
            }
        });
        // Every row may have moved, so listeners are told that all data changed, not just some
        // rows.
        fireTableDataChanged();
    }
}
