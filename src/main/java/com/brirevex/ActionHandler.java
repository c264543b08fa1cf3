package com.brirevex;

import com.rj.common.swing.MainWindow;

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
				}
			}
		} catch (Exception ex) {
			ExceptionFormatter.logException(ex, window.logger);
		}
		window.setCursor(window.defaultCursor);
	}

	/** Opens a form with the given title in the status bar. */
	public void openReport(HashMap<String, String> parameters, String formKey, String title) {
		window.controllers.get(formKey).show(window);
		window.statusBar.setText(title);
	}

	public void showPanel(String formKey) {
		window.controllers.get(formKey).show(window);
	}

	public void showRecordForm(HashMap<String, String> parameters, String formKey) {
		showRecordForm(parameters, formKey, null);
	}

	/** Shows the form that adds, edits or details a record. */
	public void showRecordForm(HashMap<String, String> parameters, String formKey, String query) {
		window.controllers.get(formKey).show(window);
	}

	public void showTree(String treeName, TreePath path) {
		throw new UnsupportedOperationException("The tree panels are not available.");
	}

	public void showDbTables() {
		throw new UnsupportedOperationException("The database tables view is not available.");
	}
}
