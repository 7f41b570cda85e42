package zaltevo.v0916api13.shared;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * A table over a SortEnabledTableModel; a click on a column header sorts the rows by that column.
 */
public class SortEnabledJTable extends JTable
{
    public SortEnabledJTable(SortEnabledTableModel model)
    {
        super(model);
        getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                int column = getTableHeader().columnAtPoint(e.getPoint());
                // A click beside the last column gives -1.
                if (column < 0)
                    return;
                // An edit in progress is finished first, so it lands on its own row.
                if (isEditing())
                    getCellEditor().stopCellEditing();
                // The row object that was selected stays selected at its new row.
                SortEnabledTableModel model = (SortEnabledTableModel)getModel();
                // The selected row object is remembered before the sort moves it.
                Object selected = getSelectedRow() < 0 ? null : model.getObjectAtRow(getSelectedRow());
                // The view index is converted because columns may have been dragged into another
                // order.
                model.sortByColumn(convertColumnIndexToModel(column));
                for (int row = 0; row < model.getRowCount(); row++)
                {
                    // The object is matched by identity, so a different but equal row object is
                    // not selected.
                    if (selected != null && model.getObjectAtRow(row) == selected)
                        setRowSelectionInterval(row, row);
                }
            }
        });
    }
}
