package com.brirevex;

import com.rj.common.swing.MainWindow;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * A tree panel of the main window: the tree and the properties form of its selected node.
 */
public abstract class TreePanel extends DiscoveryRulesTreeHolder {

	public JTree treeView = null;
	public TreePath currentPath = null;
	public MainWindow parentWindow = null;
	public Controller editor = null;
	public TreePath editorValue = null;

	public abstract void loadNode(TreePath path, boolean expand);

	public abstract void reloadBranch(TreePath path, boolean blow);

	public abstract void refreshView(MainWindow window);
}
