package com.brirevex;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose rows are shown in the order of rowIndexes: view row i shows model row
 * rowIndexes[i]. TableSorter sorts by reordering that array.
 */
public abstract class SortableTableModel extends AbstractTableModel {
	private int[] rowIndexes = new int[0];

	/** The view-to-model row mapping; reset to the model order when the row count changed. */
	public int[] getRowIndexes() {
		if (rowIndexes.length != getRowCount()) {
			rowIndexes = new int[getRowCount()];
			for (int i = 0; i < rowIndexes.length; i++) {
				rowIndexes[i] = i;
			}
		}
		return rowIndexes;
	}

	public int toModelRow(int row) {
		return getRowIndexes()[row];
	}
}
