/*
 * Handles the form commands of the discovery rules screen and saves edited tree items to the
 * server. handleOwnAction dispatches on the action command to save, cancel, jump from a result
 * table into the tree, or start an inventory run. The onNodeChanged variants all end in
 * onNodeChangedWithFlags. That method sends the item and its form values as Base64 XML, then
 * rebuilds and reselects the affected tree nodes. The saving flag and the holder's selectedPath
 * are shared state that these methods read and change.
 */
package com.rj.networkdiscoverygui;

import com.brirevex.AbstractTreeListener;
import com.brirevex.Base64Codec;
import com.brirevex.ParameterMaps;
import com.brirevex.FormField;
import com.brirevex.FormItem;
import com.brirevex.FormState;
import com.brirevex.Controller;
import com.brirevex.DiscoveryRulesTreeHolder;
import com.brirevex.StringUtils;
import com.brirevex.TreeItem;
import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.swing.SwingValues;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DiscoveryRulesListener extends AbstractTreeListener
{
 	 /**
 	  * Shared by every onNodeChanged call on this listener; only onNodeChangedWithFlags sets and
 	  * clears it.
 	  */
 	 Boolean saving=false;
 	 public DiscoveryRulesListener(MainWindow gui)
 	 {
 		 super(gui);
 	 }
 	 @Override
	public void handleOwnAction(ActionEvent evt)
	{
 		Controller controller= window.controllers.get(window.currentForm);
 		DiscoveryRulesTreeHolder holder=window.treeHolders.get("DiscoveryRulesTreeProperties");
 		String strCommand=evt.getActionCommand();
 		FormItem element=null;
 		// element stays null when the form has no formMap or no entry for this command.
 		if (controller.formMap!=null)
 		{
 			element=controller.formMap.get(strCommand);
 		}
		// Each command has its own if rather than else-if, and matching ignores case. This save
		// inserts and notifies but does not force a tree rebuild.
		if (strCommand.compareToIgnoreCase("DiscoveryItemSave")==0 )
		{
 			this.onNodeChangedWithFlags(controller, holder, holder.selectedPath, true, true, false);
 		}
		if (strCommand.compareToIgnoreCase("Inventory_on_selected_record")==0)
		{
			// The inventory runs only when the form item has at least one parameter map, but the
			// record form is shown again in every case, with null parameters when element is null.
			if (element!=null && element.parameterList.size()>0)
			{
				runInventory(strCommand,element.parameterList.get(0));
			}
			 window.navigator.showRecordForm(element != null ? element.parameters : null, window.currentForm);
			  
		}
		if (strCommand.compareToIgnoreCase("DiscoveryItemSaveNoNotify")==0 )
		{
 			// Same save as DiscoveryItemSave, but the server's result is not shown in a dialog.
 			this.onNodeChangedWithFlags(controller, holder, holder.selectedPath, true, false, false);
 		}
		if (strCommand.compareToIgnoreCase("ToDiscoveryRulesTree")==0 )
		{
 			FormState formState=(FormState)controller;
 			// The selected row is stored on the window even when there is none, in which case null
 			// is stored.
 			this.window.selectedRow=formState.resultTable!=null ? formState.resultTable.getSelectedRow() : null;
 			if (formState.resultTable!=null && formState.resultTable.getSelectedRow()!=null)
 			{
 	 			// The first NAME value names the DiscoveryItem node to select. The tree under
 	 			// "Root" is collapsed first, so only the rebuilt path ends up open.
 	 			String strName=(String)formState.resultTable.getColumnValues("NAME")[0];
 				holder.setSubtreeExpanded(holder.tree.getNextMatch("Root", 0, null), false);
 	 			TreePath path=holder.buildTreePath(strName,"DiscoveryItem"  ,null, null);
 				holder.tree.setSelectionPath(path);
 				holder.selectedPath=path;
 				window.navigator.showTree("DiscoveryRulesTreeProperties",holder.tree.getNextMatch("Root", 0, null));
 			}
 			else
 			{
 				JOptionPane.showMessageDialog(window.getContentPane(), "No Record was selected", strCommand, JOptionPane.INFORMATION_MESSAGE );
 			}
 		}
		if (strCommand.compareToIgnoreCase("DiscoveryItemCancel")==0)
		{
			// Clearing the selection before refreshView leaves no item selected in the view.
			holder.selectedPath=null;
			holder.refreshView(window);
		}
		if (strCommand.compareToIgnoreCase("RunInventoryFromForm")==0)
		{
			FormState formState=(FormState)window.controllers.get(window.currentForm);
			Object[] rgField=formState.resultTable.getColumnValues("NAME");
			// Nothing happens when the NAME column has no values; otherwise the first one picks
			// the discovery for the parameters file dialog.
			if (rgField.length>0)
			{
				String strDiscoveryName=(String)rgField[0];
				DiscoveryActionHandler.chooseParametersFile((NetworkDiscoveryGUI) window,strDiscoveryName);
			}
		}
	}
 	/**
 	 * Posts an Inventory_on_selected_record request. Its strData holds the result table's data XML
 	 * followed by the parameter map as XML inside strParameters. The server's Result value is
 	 * shown in a dialog; no dialog appears when sendRequest returns null.
 	 */
 	public void runInventory(String strCommand,HashMap<String,String> parameters)
	{
 		FormState formState=(FormState)window.controllers.get(window.currentForm);
 		if (formState.resultTable!=null && formState.resultTable.getSelectedRow()!=null)
 		{
 			String strId=formState.resultTable.getDataXml();
 			String strParameters="<strParameters>"+ParameterMaps.toXml(parameters)+"</strParameters>";
 			String strRequest="<Root>" +
					"\t<strCommand>Inventory_on_selected_record</strCommand>" +
	 				"\t<strData><Data>"+strId+strParameters+"</Data></strData>" +
					"</Root>";				
			// The servlet path comes from loadServletPath, so it is null when the config lacks
			// NetworkDiscoveryServletPath.
			String url=this.window.serverUrl+this.window.servletPath;
			Document docReturn=SwingHTTPUtilities.sendRequest(window, url, strRequest, this.logger);
			if (docReturn!=null)
			{
				String strResult=docReturn.getValue("Result", null);
				JOptionPane.showMessageDialog(window.getContentPane(),  strResult, "Discovery Job was scheduled.", JOptionPane.INFORMATION_MESSAGE );
			}
 		}
 		else
 		{
 			JOptionPane.showMessageDialog(window.getContentPane(), "No Record was selected", strCommand, JOptionPane.INFORMATION_MESSAGE );
 		  
 		}
	}
 	@Override
 	public void onNodeChanged(Controller controller,DiscoveryRulesTreeHolder holder, TreePath path, Boolean bInsert)  
	{
		// Default for plain change events: notify with a dialog and rebuild the tree.
		this.onNodeChangedWithFlags(controller, holder, path, bInsert,true,true); 		 
	 }
	@Override
	public void onNodeChangedWithFlag(Controller controller,DiscoveryRulesTreeHolder holder, TreePath path, Boolean bInsert,Boolean bNotify)
	{
		this.onNodeChangedWithFlags(controller, holder, path, bInsert, bNotify, true);
	}
	@Override
	public void onNodeChangedWithFlags(Controller controller,DiscoveryRulesTreeHolder holder, TreePath path, Boolean bInsert,Boolean bNotify,Boolean bExpand)
	{
		// saving blocks calls that re-enter while a save is running, such as calls triggered by
		// the tree updates below. It is cleared when the save ends, also when it fails.
		if (saving==false)
		{
			saving=true;
			try {
			String strMethod=null;
			if (path!=null)
			{
				// A node whose text is "Root" is never saved.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				if (node.toString().compareToIgnoreCase("Root")!=0 )
				{
					
					String strLabel=holder.labeler.getNodeLabel(path);
					TreeItem userObject=(TreeItem)node.getUserObject();
					// The request body takes the form <Data><ItemName>label</ItemName>form
					// values</Data>.
					StringBuffer data=new StringBuffer();
					Map<String,FormField> elements=controller.model.fieldMap;
					data.append("<Data>");
					data.append("<ItemName>"+strLabel+"</ItemName>");
					
					// Only the strMethod field is read here, and only for nodes that are not
					// DiscoveryItem; its value is stored on the TreeItem.
					for (String strKey : elements.keySet())
					{
						FormField field=elements.get(strKey);
						if (userObject.type.compareToIgnoreCase("DiscoveryItem")!=0 )
						{
							if (strKey.compareToIgnoreCase("strMethod")==0)
							{
								strMethod=SwingValues.getValue(field);
								userObject.method=strMethod;
							}
						}
					}
					// When no form values can be collected, nothing is sent and the selection
					// moves back to the tree root.
					String strControllerValues=SwingValues.collectValues(window,controller);
					if (strControllerValues!=null)
					{
						Document docMapWrapper=new Document(strControllerValues);
						HashMap<String,String> controllerParameters=ParameterMaps.readParameterMap(docMapWrapper);
						
						
						// A STRTABLEFIELD key that is empty, null or has invalid characters stops
						// the save after a message; the tree is left unchanged.
						if (controllerParameters.containsKey("STRTABLEFIELD") && 
								(controllerParameters.get("STRTABLEFIELD")==null  ||
								controllerParameters.get("STRTABLEFIELD").length()==0 || 
								StringUtils.hasInvalidChars(controllerParameters.get("STRTABLEFIELD")))
								)
						{
							JOptionPane.showMessageDialog(window.getContentPane(), "Invalid Table Field name given.", "Save Item", JOptionPane.INFORMATION_MESSAGE );
							 	
						}
						else
						{
							// A changed table field forces the rebuild below even if the caller
							// passed bExpand false.
							if (controllerParameters.containsKey("STRTABLEFIELD") && controllerParameters.get("STRTABLEFIELD").compareToIgnoreCase(userObject.tableField)!=0)
							{
								bExpand=true;
							}
							data.append(strControllerValues);
							
							
							data.append("</Data>");
							// Only inserts reach the server; the XML is Base64-encoded inside
							// CDATA, so markup in form values does not break the request.
							if (bInsert)
							{
								String strRequest="<Root>" +
								"\t<strCommand>SaveDiscoveryRulesProperties</strCommand>" +
				 				"\t<strData><![CDATA["+Base64Codec.encode(data.toString())+"]]></strData>" +
								"</Root>";				
								String url=this.window.serverUrl+this.window.servletPath;
								Document docReturn=SwingHTTPUtilities.sendRequest(window, url, strRequest, this.logger);
								if (docReturn!=null)
								{
									String strResult=docReturn.getValue("Result", null);
									if (strResult!=null && strResult.length()>0 && bNotify)
									{
										JOptionPane.showMessageDialog(window.getContentPane(), strResult, "Save Discovery Item", JOptionPane.INFORMATION_MESSAGE );
									}
								}
							}
							if (bExpand)
							{
								// A non-leaf node not containing the current selection gets its
								// children replaced by a single empty node, which keeps it showing
								// as expandable. For a leaf, its parent's children are replaced
								// the same way.
								if (node.isLeaf()==false)
								{
									if (path.isDescendant(holder.selectedPath)==false)
									{
										holder.tree.collapsePath(path);
										node.removeAllChildren();
										node.add(new DefaultMutableTreeNode());
									}
								}
								else
								{
									TreePath parentPath=path.getParentPath();
									holder.tree.collapsePath(parentPath);
									DefaultMutableTreeNode parentNode=(DefaultMutableTreeNode)node.getParent();
									if (parentNode!=null)
									{
										parentNode.removeAllChildren();
										parentNode.add(new DefaultMutableTreeNode());
									}
								}
							}
							// Paths are compared by their text, because the node objects may have
							// been replaced above.
							if (holder.selectedPath!=null && holder.selectedPath.toString().compareToIgnoreCase(path.toString())==0)
							{
								if (bExpand)
								{
									// The parent is reloaded and the selection is moved to the new
									// node with the same text.
									holder.loadNode(holder.selectedPath.getParentPath(),true);
									holder.selectedPath=findMatchingSiblingPath(holder.selectedPath);
								}
								holder.refreshView(window);
								holder.tree.updateUI();
							}
							
							if (userObject.type.compareToIgnoreCase("FieldItem")==0 ||  userObject.type.compareToIgnoreCase("DiscoveryCondition")==0)
							{
								userObject.method=strMethod;
								 
							}
							 
						}
					}
					else
					{
						holder.selectedPath=holder.rootPath;
						holder.tree.setSelectionPath(holder.rootPath);
					}
				}
			}
			} finally {
				saving=false;
			}
		}
	}
	/**
	 * Scans the parent's children for the first node whose text equals the old last node's and
	 * returns a path to it. When none matches, the parent's path is returned. Example: old path
	 * [Root, A, x] after A reloads with new children x and y gives a path ending at the new x.
	 */
	private TreePath findMatchingSiblingPath(TreePath path)
	{
		TreePath parentPath=path.getParentPath();
		DefaultMutableTreeNode pathNode=(DefaultMutableTreeNode)path.getLastPathComponent();
		DefaultMutableTreeNode parentNode=(DefaultMutableTreeNode)parentPath.getLastPathComponent();
		Boolean bFound=false;
		if (parentNode!=null)
		{
			for (int i=0;i< parentNode.getChildCount();i++)
			{
				if (bFound==false)
				{
					DefaultMutableTreeNode node =(DefaultMutableTreeNode) parentNode.getChildAt(i);
					if (node!=null )
					{
						if (pathNode.toString().compareTo(node.toString())==0)
						{
							bFound=true;
							parentPath=new TreePath(node.getPath());
							
						}
					}
				}
			}
		}
		 
		
		return parentPath;
	}
}
