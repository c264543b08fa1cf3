package com.brirevex;

import com.rj.common.swing.MainWindow;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree the server serves, with the node selected in it.
 */
public abstract class DiscoveryRulesTreeHolder {

	public JTree tree = null;
	public TreePath selectedPath = null;
	public TreePath rootPath = null;
	public TreeSelectionHandler labeler = null;

	public abstract void expandNode(TreePath path, Boolean expand);

	public abstract TreePath addNode(String name, String type, DefaultMutableTreeNode node, TreePath path);

	public abstract TreePath buildTreePath(String name, String type, DefaultMutableTreeNode node, TreePath path);

	public abstract void reset(MainWindow window);

	public abstract void refresh(MainWindow window);

	public abstract void refreshNode(TreePath path, Boolean expand);

	public abstract void loadNode(TreePath path);

	public abstract void setExpanded(TreePath path, Boolean expand);

	public abstract void setSubtreeExpanded(TreePath path, Boolean expand);

	public abstract void prepareRemoval(TreePath path);
}
