/*
 * A panel for editing one database table definition file. It shows the file name at the top, the
 * file text in a scrollable area in the middle, and a row of command buttons at the bottom. The
 * text is set and read through setFileData and getFileData.
 */
package com.brirevex;

import com.rj.common.swing.MainWindow;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The text of one database table definition file (fileCode "DbTable:<file>"), with the buttons
 * Save, CreateTable, UpdateTable, DeleteTable, ViewTable and Cancel (back to tableList).
 */
public class DbTableEditor extends JPanel {

	MainWindow owner = null;
	public DbTableList tableList = null;
	public String fileCode = null;
	JLabel fileName = new JLabel();
	/**
	 * Editable area 25 rows by 80 columns.
	 */
	JTextArea text = new JTextArea(25, 80);
	/**
	 * Holds no buttons until setActionListener is called.
	 */
	JPanel buttons = new JPanel();

	public DbTableEditor(MainWindow a_owner, DbTableList a_tableList, String a_fileData) {
		super(new BorderLayout());
		owner = a_owner;
		tableList = a_tableList;
		text.setText(a_fileData);
		add(fileName, BorderLayout.NORTH);
		add(new JScrollPane(text), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	public void setActionListener(ActionListener listener) {
		// Clears the old buttons first, so calling this again replaces the row instead of adding a
		// second one. Each button's text is its action command, so the listener tells the commands
		// apart by the label.
		buttons.removeAll();
		for (String command : new String[] { "Save", "CreateTable", "UpdateTable", "DeleteTable", "ViewTable", "Cancel" }) {
			JButton button = new JButton(command);
			button.addActionListener(listener);
			buttons.add(button);
		}
	}

	public void setFileData(String data) {
		text.setText(data);
	}

	public String getFileData() {
		return text.getText();
	}

	public void setFileName(String name) {
		fileName.setText(name);
	}
}
