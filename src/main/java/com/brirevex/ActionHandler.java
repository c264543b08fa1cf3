package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingValues;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.tree.TreePath;

/**
 * Listener of the main menu and the tool bar, and the navigator between the forms of the window.
 * A program handles its own commands in performAction; any other command whose menu entry has a
 * Form parameter opens that form.
 */
public class ActionHandler implements ActionListener {

	protected MainWindow window = null;

	public ActionHandler(MainWindow a_window) {
		window = a_window;
	}

	/** Returns true when the command was handled; here none is. */
	public Boolean performAction(ActionEvent e) {
		return false;
	}

	public void actionPerformed(ActionEvent e) {
		window.setCursor(window.waitCursor);
		try {
			if (!performAction(e)) {
				MenuCommand entry = window.menuRegistry.findMenuItem(window.currentMenu, null, e.getActionCommand());
				if (entry != null && entry.attributes.containsKey("FORM")) {
					openReport((HashMap<String, String>) null, entry.attributes.get("FORM"), entry.displayName);
				} else if (entry != null && entry.attributes.containsKey("TREE")) {
					showTree(entry.attributes.get("TREE"), null);
				}
			}
		} catch (Exception ex) {
			ExceptionFormatter.logException(ex, window.logger);
		}
		window.setCursor(window.defaultCursor);
	}

	/** Opens a form with the given title in the status bar. */
	public void openReport(HashMap<String, String> parameters, String formKey, String title) {
		if (formKey.compareToIgnoreCase("DbTablesManagement") == 0) {
			showDbTables();
			return;
		}
		window.controllers.get(formKey).show(window);
		window.statusBar.setText(title);
	}

	public void showPanel(String formKey) {
		window.controllers.get(formKey).show(window);
	}

	public void showRecordForm(HashMap<String, String> parameters, String formKey) {
		showRecordForm(parameters, formKey, null);
	}

	/**
	 * Shows the form that adds, edits or details a record: with a row selected, its fields take
	 * that row's values by column name; a report form is refreshed.
	 */
	public void showRecordForm(HashMap<String, String> parameters, String formKey, String query) {
		Controller form = window.controllers.get(formKey);
		if (window.selectedRow != null && window.tableRows != null) {
			for (FormField field : form.model.fields) {
				Integer column = ColumnLookup.find(window.tableRows.get(0),
						field instanceof FormParameter ? ((FormParameter) field).key : field.name);
				if (column != null) {
					SwingValues.setValue(field, window.tableRows.get(window.selectedRow + 1).get(column));
				}
			}
			window.selectedRow = null;
		}
		form.show(window);
		if (form instanceof FormState && ((FormState) form).resultTable != null) {
			form.changeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Refresh"));
		}
	}

	/** Shows a tree panel; with no node selected yet, the node of path is selected. */
	public void showTree(String treeName, TreePath path) {
		TreePanel holder = window.treeHolders.get(treeName);
		if (holder.selectedPath == null) {
			holder.selectedPath = path;
		}
		holder.refreshView(window);
	}

	/** Shows the list of the database table definitions. */
	public void showDbTables() {
		window.currentForm = "DbTablesManagement";
		window.showContent(new DbTableList(window));
	}
}
