package com.brirevex;

import com.rj.common.swing.MainWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The result grid of a query form. The last column (Select) marks the selected rows; with none
 * marked, the rows selected in the grid count. A click on a column header sorts by that column,
 * a second click in the other direction. The rows shown, in the shown order, are the window's
 * tableRows (row 0 the column names), so row numbers of this grid index tableRows at n+1.
 */
public class ResultTable extends JScrollPane {

	public JTable table = new JTable();
	MainWindow window = null;
	ResultTableModel model = null;
	ArrayList<ArrayList<String>> rows = null;
	Boolean ascending = false;

	public ResultTable(MainWindow a_window) {
		super();
		window = a_window;
		setViewportView(table);
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				sort(table.columnAtPoint(e.getPoint()));
			}
		});
	}

	/** Row 0 holds the column names. */
	public void setRows(ArrayList<ArrayList<String>> a_rows) {
		rows = a_rows;
		ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();
		for (ArrayList<String> row : rows.subList(1, rows.size())) {
			data.add(new ArrayList<Object>(row));
		}
		model = new ResultTableModel(data, new ArrayList<Object>(rows.get(0)), true);
		table.setModel(model);
		window.tableRows = rows;
	}

	public void sort(Integer column) {
		if (model != null && column >= 0) {
			ascending = !ascending;
			new TableSorter(model).sort(column, ascending);
			ArrayList<ArrayList<String>> shown = new ArrayList<ArrayList<String>>();
			shown.add(rows.get(0));
			for (int row : model.getRowIndexes()) {
				shown.add(rows.get(row + 1));
			}
			window.tableRows = shown;
			model.fireTableDataChanged();
		}
	}

	public Integer[] getSelectedRows() {
		ArrayList<Integer> selected = new ArrayList<Integer>();
		for (int row = 0; model != null && row < model.getRowCount(); row++) {
			if ((Boolean) model.getValueAt(row, model.getColumnCount() - 1)) {
				selected.add(row);
			}
		}
		if (selected.isEmpty()) {
			for (int row : table.getSelectedRows()) {
				selected.add(row);
			}
		}
		return selected.toArray(new Integer[0]);
	}

	public Integer getSelectedRow() {
		Integer[] selected = getSelectedRows();
		return selected.length == 0 ? null : selected[0];
	}

	/** The values of the column in the selected rows. */
	public Object[] getColumnValues(String column) {
		Integer index = model.findColumnIndex(column);
		ArrayList<Object> values = new ArrayList<Object>();
		for (Integer row : getSelectedRows()) {
			values.add(model.getValueAt(row, index));
		}
		return values.toArray();
	}

	/**
	 * The selected rows as <Record><Parameter><Key/><Value/></Parameter>...</Record>, inside one
	 * <Records> element so that a single record is found as such too; values are escaped, not CDATA,
	 * as the callers send this inside a CDATA section.
	 */
	public String getDataXml() {
		StringBuilder xml = new StringBuilder("<Records>");
		for (Integer row : getSelectedRows()) {
			xml.append("<Record>");
			for (int col = 0; col < model.getColumnCount() - 1; col++) {
				xml.append("<Parameter><Key>").append(model.getColumnName(col)).append("</Key><Value>")
						.append(StringUtils.escapeXml(String.valueOf(window.tableRows.get(row + 1).get(col)))).append("</Value></Parameter>");
			}
			xml.append("</Record>");
		}
		return xml.append("</Records>").toString();
	}

	/** The column names and the selected rows, one line each, values separated by commas. */
	public String getCsvText() {
		if (model == null) {
			return "";
		}
		StringBuilder text = new StringBuilder(String.join(",", rows.get(0))).append("\n");
		for (Integer row : getSelectedRows()) {
			text.append(String.join(",", window.tableRows.get(row + 1))).append("\n");
		}
		return text.toString();
	}

	public void setAllSelected(Boolean selected) {
		for (int row = 0; model != null && row < model.getRowCount(); row++) {
			model.setValueAt(selected, row, model.getColumnCount() - 1);
		}
	}
}
