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
                if (column < 0)
                    return;
                // An edit in progress is finished first, so it lands on its own row.
                if (isEditing())
                    getCellEditor().stopCellEditing();
                ((SortEnabledTableModel)getModel()).sortByColumn(convertColumnIndexToModel(column));
            }
        });
    }
}
