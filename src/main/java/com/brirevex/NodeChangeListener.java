package com.brirevex;

import javax.swing.tree.TreePath;

/**
 * Told when the node a tree's properties form shows is left or must be saved.
 */
public interface NodeChangeListener {

	public void onNodeChanged(Controller controller, DiscoveryRulesTreeHolder holder, TreePath path, Boolean insert);
}
