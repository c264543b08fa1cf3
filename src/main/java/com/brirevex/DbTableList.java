package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The list of the database table definition files on the server, with the buttons New, Open,
 * Delete, ViewTable, Refresh and Cancel (handled by DbTableListActions).
 */
public class DbTableList extends JPanel {

	MainWindow owner = null;
	public JList list = new JList();

	public DbTableList(MainWindow a_owner) {
		super(new BorderLayout());
		owner = a_owner;
		add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		DbTableListActions actions = new DbTableListActions(owner, this);
		for (String command : new String[] { "New", "Open", "Delete", "ViewTable", "Refresh", "Cancel" }) {
			JButton button = new JButton(command);
			button.addActionListener(actions);
			buttons.add(button);
		}
		add(buttons, BorderLayout.SOUTH);
		refresh();
	}

	/** Reloads the list of the definition files from the server. */
	public void refresh() {
		Vector<String> files = new Vector<String>();
		Document reply = SwingHTTPUtilities.sendRequest(owner, owner.serverUrl + owner.servletPath,
				"<Root>\t<strCommand>getDatabaseFilesList</strCommand>\t<strData></strData></Root>", owner.logger);
		if (reply != null) {
			for (XmlElement file : reply.getElements("File")) {
				files.add(file.getText());
			}
		}
		list.setListData(files);
	}
}
