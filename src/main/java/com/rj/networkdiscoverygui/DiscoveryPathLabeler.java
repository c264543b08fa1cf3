/*
 * Builds the text label for a node of the discovery rules tree from the type of the TreeItem the
 * node holds. FieldItem and DiscoveryCondition nodes join their parent's text and their id, and
 * deeper nodes chain the ids of their ancestors. When no rule gives a label, the base handler's
 * label is used.
 */
package com.rj.networkdiscoverygui;

import com.brirevex.TreeItem;
import com.brirevex.TreeSelectionHandler;
import com.rj.common.swing.MainWindow;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DiscoveryPathLabeler extends TreeSelectionHandler 
{
	NetworkDiscoveryGUI gui=null;
	public DiscoveryPathLabeler(MainWindow gui)
	{
		super(gui);
		// The cast requires that the window passed in is a NetworkDiscoveryGUI; any other
		// MainWindow throws ClassCastException here.
		this.gui=(NetworkDiscoveryGUI)gui;
	}
	@Override
	public String getNodeLabel(TreePath path)
	{
		String strLabel=null;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (node!=null)
		{
			TreeItem item=(TreeItem)node.getUserObject();
			
 			if (item.type.compareToIgnoreCase("Root")!=0 && item.type.compareToIgnoreCase("DiscoveryItem")!=0)
 			{
 				  
				if (item.type.compareToIgnoreCase("Directory")==0)
				{
					strLabel="Root:"+item.path;
					
				}
				else
				{
	 				if (item.type.compareToIgnoreCase("FieldItem")==0 || item.type.compareToIgnoreCase("DiscoveryCondition")==0)
	 				{
	 					// Example: a FieldItem with id "ip" under a node shown as "Hosts" gets the
	 					// label "Hosts:ip".
	 					strLabel=path.getParentPath().getLastPathComponent().toString()+":"+item.id;
	 				}
	 				else
	 				{
						// Other types are labelled only under a FieldItem ancestor; without one
						// strLabel stays null and the fallback below applies.
						DefaultMutableTreeNode nodeParent=DiscoveryActionHandler.findAncestorNode(path, "FieldItem", null);
	 					if (nodeParent==null)
	 					{
	 						nodeParent=DiscoveryActionHandler.findAncestorNode(path, "FieldItem", null);
	 					}
	 					if (nodeParent!=null)
	 					{
							TreeItem fieldItemItem=(TreeItem)nodeParent.getUserObject();
							nodeParent=DiscoveryActionHandler.findAncestorNode(path, "DataParser", null);
							TreeItem dataParserItem=(TreeItem)nodeParent.getUserObject();
							nodeParent=DiscoveryActionHandler.findAncestorNode(path, "DiscoveryItem", null);
							// String.valueOf gives the text "null" if the lookup returns null, so
							// the label would then start with "null:".
							String strDiscoveryName=String.valueOf(nodeParent);
							 strLabel=strDiscoveryName+":"+fieldItemItem.id+":"+dataParserItem.id+":"+item.id ;
						         	
	 					}
	 				}
 				}
			}
 			else
 			{
				strLabel=item.toString();
 			}
		}
		if (strLabel==null)
		{
			strLabel=super.getNodeLabel(path);
		}
 		return strLabel;
	}
}
