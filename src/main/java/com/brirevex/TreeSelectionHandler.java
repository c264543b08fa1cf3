/*
 * Listens for selection changes in a JTree and builds display labels for tree paths whose nodes
 * hold TreeItem objects.
 */
package com.brirevex;

import com.rj.common.swing.MainWindow;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Event handler for tree selections;
 */
public class TreeSelectionHandler implements TreeSelectionListener
{
JTree tree=null;
MainWindow owner=null;

	public TreeSelectionHandler(MainWindow p_owner)
	{
		owner = p_owner;
	}
	/**
	 * Must be called before any selection event, since valueChanged reads the selected node from
	 * this tree.
	 */
	public void setTree(JTree p_tree)
	{
		tree = p_tree;
	}

	/** Required by TreeSelectionListener interface. */
    public void valueChanged(TreeSelectionEvent e) 
    {
        DefaultMutableTreeNode node;
        
        node = (DefaultMutableTreeNode)
                           (tree.getLastSelectedPathComponent());

        // Only prints the node; a cleared selection prints "null".
        System.out.println("DefaultTreeSelectionListner: Node selected:" + node);
        if (node != null) 
        {
            node.getUserObject();
        } 
    }

	/** Get the label in a tree node */
    public String getNodeLabel(TreePath path) 
    {
        DefaultMutableTreeNode node;
        TreeItem item;
        String label = null;
        
        // Nodes must carry a TreeItem user object; a Directory item, in any case, gives "Root:"
        // plus its path, e.g. "Root:/data", any other type gives its id, and a node without an
        // item gives null.
        node = (DefaultMutableTreeNode)(path.getLastPathComponent());

        if (node != null) 
        {
            item = (TreeItem)node.getUserObject();
            if (item != null)
            {
            	if(item.type.compareToIgnoreCase("Directory")==0)
            		label = "Root:" + item.path;
            	else
            		label = item.id; //Label of the node should be this..
            			
            }
        } 
        return label;
    }
}
