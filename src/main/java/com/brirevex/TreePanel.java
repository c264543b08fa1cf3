package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingValues;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree panel of the main window: the tree on the left and, on the right, the properties form of
 * its selected node. The form of a node type is the panel file the tree's config names for it;
 * its values are the server's properties of the node, and its buttons go to the form listener.
 */
public class TreePanel extends DiscoveryRulesTreeHolder {

	public Controller editor = null;
	// The path whose properties the editor shows.
	public TreePath editorValue = null;
	public JSplitPane panel = null;
	HashMap<String, String> editors = new HashMap<String, String>();

	public TreePanel(MainWindow window, Document treeConfig, TreeSelectionHandler labeler) {
		super(window, treeConfig, labeler);
		for (XmlElement editorPanel : treeConfig.getElements("Editor")) {
			editors.put(editorPanel.getText(treeConfig, "NodeType", null), editorPanel.getText(treeConfig, "Panel", null));
		}
		panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JLabel());
		panel.setDividerLocation(300);
	}

	/**
	 * Shows the tree with the properties form of the selected node, filled with the values the
	 * server gives for it; the status bar shows the node's key.
	 */
	public void refreshView(MainWindow window) {
		editor = null;
		editorValue = selectedPath;
		String label = null;
		if (selectedPath != null && ((DefaultMutableTreeNode) selectedPath.getLastPathComponent()).getUserObject() != null) {
			TreeItem item = (TreeItem) ((DefaultMutableTreeNode) selectedPath.getLastPathComponent()).getUserObject();
			label = labeler.getNodeLabel(selectedPath);
			editor = window.controllers.get(editors.get(item.type));
		}
		int divider = panel.getDividerLocation();
		if (editor != null) {
			window.currentForm = editor.formKey;
			Document reply = request(propertiesCommand, label);
			if (reply != null) {
				HashMap<String, String> values = ParameterMaps.readParameterMap(reply);
				for (String key : values.keySet()) {
					if (editor.model.fieldMap.get(key) != null) {
						SwingValues.setValue(editor.model.fieldMap.get(key), values.get(key));
					}
				}
			}
			panel.setRightComponent(new JScrollPane(editor.layoutPanel));
		} else {
			panel.setRightComponent(new JLabel());
		}
		panel.setDividerLocation(divider);
		window.showContent(panel);
		window.statusBar.setText(label == null ? " " : label);
	}
}
