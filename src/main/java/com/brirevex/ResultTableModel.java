package com.brirevex;

import java.util.ArrayList;
import java.util.Date;

/**
 * When selectable is true, the constructor changes the caller's lists in place. Each row must hold
 * one value per column name.
 */
public class ResultTableModel extends SortableTableModel {
	private ArrayList<Object> columnNames = null;
	private ArrayList<ArrayList<Object>> rows = null;
	Boolean selectable = false;

	ResultTableModel(ArrayList<ArrayList<Object>> a_rows, ArrayList<Object> a_columnNames, Boolean a_selectable) {
		rows = a_rows;
		columnNames = a_columnNames;

		selectable = a_selectable;

		// If this recordset is selectable (where we alow
		// individual row selections), we need to add the select column
		// to both, the headings and the data rows.
		if (selectable) {
			// Passing the same lists to a second selectable model adds a second "Select" column.
			columnNames.add("Select");
			for (ArrayList<Object> row : rows) {
				row.add(new Boolean(false));
			}
		}
	}

	/**
	 * The select column is always appended last, so it is the only editable column.
	 */
	public boolean isCellEditable(int row, int col) {
		Boolean result = false;
		if (selectable) {
			// Only allows the selection column to be clicked.
			if (col == (columnNames.size() - 1))
				result = true;
		}

		return result;

	}

	/**
	 * The column class comes from the first row. On an empty table getValueAt(0, c) throws, so
	 * String is used. getValueAt never returns null.
	 */
	public Class getColumnClass(int c) {
		Class result = null;
		try {
			result = getValueAt(0, c).getClass();
		} catch (Exception e) {
			result = String.class;
		}
		return result;
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	public int getRowCount() {
		return rows.size();
	}

	public String getColumnName(int col) {
		return (String) columnNames.get(col);
	}

	// Returns the index of the column with the given name (ignoring case),
	// or null if there is no such column.
	public Integer findColumnIndex(String a_columnName) {
		Boolean found = false;
		Integer i = 0;
		Integer columnIndex = null;

		while ((i < columnNames.size()) && (found == false)) {
			if (((String) columnNames.get(i)).compareToIgnoreCase(a_columnName) == 0) {
				columnIndex = i;
				found = true;
			}

			i++;
		}

		return columnIndex;
	}

	public Object getValueAt(int row, int col) {
		row = toModelRow(row);
		// Defaults the result to the value extracted from the
		// ArrayList.
		Object result = rows.get(row).get(col);

		// Columns whose upper-cased name contains "_TIME" after its first character must hold
		// epoch seconds as strings. Null, "null" and "-1" show as "null".
		if ((getColumnName(col) != null) && (getColumnName(col).toUpperCase().indexOf("_TIME") > 0)) {
			String temp = (String) rows.get(row).get(col);
			if ((temp == null) || (temp.compareToIgnoreCase("null") == 0) || (temp.compareTo("-1") == 0))
				result = "null";
			else {
				Integer seconds = Integer.parseInt((String) rows.get(row).get(col));
				// The multiplication is done in long, so "1000" becomes 1,000,000 ms without int
				// overflow.
				result = new Date(seconds * 1000L).toString();
			}
		}

		if (result == null)
			result = "null";

		return result;
	}

	public void setValueAt(Object value, int row, int col) {
		rows.get(toModelRow(row)).set(col, value);
		fireTableCellUpdated(row, col);
	}
}
