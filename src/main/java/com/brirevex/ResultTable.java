package com.brirevex;

import java.util.ArrayList;

import javax.swing.JTable;

/**
 * The result grid of a query form: the rows shown and the rows the user selected.
 */
public abstract class ResultTable {

	public JTable table = null;

	public abstract Integer getSelectedRow();

	public abstract Integer[] getSelectedRows();

	/** The values of the column in the selected rows. */
	public abstract Object[] getColumnValues(String column);

	/** The selected rows as <Record><Parameter><Key/><Value/></Parameter>...</Record>. */
	public abstract String getDataXml();

	public abstract String getCsvText();

	/** Row 0 holds the column names. */
	public abstract void setRows(ArrayList<ArrayList<String>> rows);

	public abstract void setAllSelected(Boolean selected);
}
