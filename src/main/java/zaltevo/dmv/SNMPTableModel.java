/*
 * Shows the SNMP destinations as a two-column table over the caller's own Vector, so every edit
 * made here changes that Vector directly. Edits must go through the add, replace and delete
 * methods, which fire the matching table events; a change made straight to the Vector would not
 * redraw the table.
 */
package zaltevo.dmv;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The SNMP destinations table: one SNMPDestination a row, community and trap
 * destination columns. It works on the Vector it is given.
 */
public class SNMPTableModel extends AbstractTableModel
{
	private static final int COMMUNITY_COLUMN = 0;

	private Vector m_Destinations;

	public SNMPTableModel(Vector destinations)
	{
		m_Destinations = destinations;
	}

	public int getRowCount()
	{
		return m_Destinations.size();
	}

	public int getColumnCount()
	{
		return 2;
	}

	public String getColumnName(int column)
	{
		// Any column other than 0 is treated as the trap destination column.
		if (column == COMMUNITY_COLUMN)
		{
			return SalsaResource.getString("SNMP_COMMUNITY_COLUMN_HEADER");
		}
		return SalsaResource.getString("SNMP_DESTINATION_COLUMN_HEADER");
	}

	public Object getValueAt(int row, int column)
	{
		SNMPDestination destination = getAlert(row);
		if (column == COMMUNITY_COLUMN)
		{
			return destination.getCommunity();
		}
		return destination.getTrapDestination();
	}

	/** The destination of the row. */
	public SNMPDestination getAlert(int row)
	{
		// A row outside the Vector throws ArrayIndexOutOfBoundsException.
		return (SNMPDestination)m_Destinations.elementAt(row);
	}

	public void addSNMPAlert(SNMPDestination destination)
	{
		m_Destinations.addElement(destination);
		// The new row is the last index; for example, a size of 3 after adding gives row 2.
		int row = m_Destinations.size() - 1;
		fireTableRowsInserted(row, row);
	}

	public void replaceSNMPAlert(SNMPDestination destination, int row)
	{
		m_Destinations.setElementAt(destination, row);
		fireTableRowsUpdated(row, row);
	}

	public void deleteSNMPAlert(int row)
	{
		m_Destinations.removeElementAt(row);
		fireTableRowsDeleted(row, row);
	}
}
