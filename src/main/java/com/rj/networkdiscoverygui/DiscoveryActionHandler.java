/*
 * Turns menu and tree commands from the network discovery window into requests to a server, and
 * keeps the discovery rules tree in step with the answers. performAction first resolves the
 * command. It then runs the matching branch, which builds a Root/strCommand/strData text, posts it
 * with SwingHTTPUtilities.sendRequest to serverUrl plus servletPath, and reads the reply's Result
 * value. Most branches work on the selection of the "DiscoveryRulesTreeProperties" tree panel, and
 * the key helpers turn that selection into colon-joined keys by walking up with findAncestorNode.
 * Copy and cut store their source in fields that a later paste of the same kind reads. After a
 * change, the affected node is usually emptied, given one placeholder child and reloaded from the
 * server.
 */
package com.rj.networkdiscoverygui;

import com.brirevex.ActionHandler;
import com.brirevex.DiscoveryRule;
import com.brirevex.MenuCommand;
import com.brirevex.NodeChangeListener;
import com.brirevex.StringUtils;
import com.brirevex.TreePanel;
import com.rj.common.io.FileUtil;
import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Handles the discovery actions on top of the inherited ActionHandler, reaching the main window
 * through the inherited window field.
 */
public class DiscoveryActionHandler extends ActionHandler {
	
	
	/**
	 * Static, so every handler instance shares it; it holds the folder of the last chosen
	 * parameters file that existed, and the next file chooser opens there.
	 */
	static File lastDirectory = null; 
	/**
	 * Command that filled the rules copy fields, CopyDiscoveryRulesEntry or
	 * CutDiscoveryRulesEntry; the paste branches send it as the first strData field, and the
	 * directory paste resets the source folder only when it names a cut.
	 */
	String copiedAction = null;
	/**
	 * Source of the last rules copy in the form parentType#parentName#nodeType#nodeName; it is
	 * non-null only after a copy or cut made with a selection, which also sets copiedTreePath,
	 * copiedName and copiedType.
	 */
	String copiedPath = null;
	/**
	 * Tree path of the copied node; after a successful paste, its parent is collapsed and emptied
	 * so the tree fetches it again.
	 */
	TreePath copiedTreePath = null;
	String copiedName = null;
	String copiedType = null;
	
	/**
	 * Data parser clipboard, kept apart from the rules copy fields so one kind of copy never
	 * overwrites the other; the path is the getDataParserKey result taken at copy time.
	 */
	String copiedDataParserAction = null;
	String copiedDataParserPath = null;
	TreePath copiedDataParserTreePath = null;
	
	/**
	 * The main window typed as NetworkDiscoveryGUI, passed to the static job helpers that take
	 * that type.
	 */
	NetworkDiscoveryGUI gui = null;
	
	
	public DiscoveryActionHandler (MainWindow mainWindow) {
		super (mainWindow);
		
		// window is set by the super constructor; this cast throws ClassCastException unless the
		// given main window is a NetworkDiscoveryGUI.
		gui = (NetworkDiscoveryGUI)window;		
	}	
	

	/**
	 * Resolves the command and runs the branch whose string equals it, ignoring case. The branches
	 * are separate if blocks, but the command never changes after resolution and every branch
	 * compares against different strings, so at most one runs. Returns the handled flag the
	 * branches set.
	 */
	@Override
	public Boolean performAction (ActionEvent e) {
		Boolean handled = false;
		String actionCommand = e.getActionCommand();
		// Looks the command up as an item of the current menu; when that item carries a COMMAND
		// attribute, the attribute replaces the event's command, so several menu entries can lead
		// into one branch.
		MenuCommand menuCommand = window.menuRegistry.findMenuItem(window.currentMenu, null, actionCommand);
		if (menuCommand != null && menuCommand.attributes != null 
				&& menuCommand.attributes.containsKey("COMMAND")) {
			actionCommand = menuCommand.attributes.get("COMMAND");
			gui.logger.info("processing menu command [" + actionCommand + "] was pressed."); 				
		}			
		

		
		// Takes the job data from the menu item's attributes, whose keys are upper case:
		// attributes DISCOVERYITEM "Net" and PARAMETERSFILE "p.txt" give the data "Net p.txt".
		if (actionCommand.compareToIgnoreCase("Run Inventory") == 0) {
			handled = true;
			sendJobRequest(gui, "Run Inventory process", 
					menuCommand.attributes.get("DiscoveryItem".toUpperCase())
					+ " " + menuCommand.attributes.get("ParametersFile".toUpperCase()));
		}

		if (actionCommand.compareToIgnoreCase("Run Discovery") == 0) {
			handled = true;
			runDiscoveryRequest("Run Discovery");
		}
		if (actionCommand.compareToIgnoreCase("Add Arp Info to Provision File") == 0) {
			handled = true;
			runDiscoveryRequest("Add Arp Info to Provision File");
		}

		if (actionCommand.compareToIgnoreCase("Run Arp Provisioning and Discovery") == 0) {
			handled = true;
			runDiscoveryRequest("Run Arp Provisioning and Discovery");
		}

		// Opens the job status report instead of sending anything; sendJobRequest uses the same
		// name as a server command, and that call goes to the server, not through this method.
		if (actionCommand.compareToIgnoreCase("Run Inventory process") == 0) {
			handled = true;
			openReport(null, "JobStatusReport", "Discovery Jobs Status");
		}

		if (actionCommand.compareToIgnoreCase("Discovery Jobs Status") == 0) {
			handled = true;
			openReport(null, "JobStatusReport", "Discovery Jobs Status");
		}

		if (actionCommand.compareToIgnoreCase("Kill Running Discovery Process") == 0) {
			handled = true;
			runDiscoveryRequest("Kill Running Discovery Process");
		}
		
		
		// Reloads the selected branch through reloadBranch with its flag true and repaints; with
		// no selection, nothing happens.
		if (actionCommand.compareToIgnoreCase("BlowDiscoveryRulesTree") == 0) {			
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			if (treePath != null) {
				tree.reloadBranch(treePath, true);
				tree.tree.updateUI();
				tree.refreshView(window);
			}
		}
		
		
		// For a selection whose label begins with "Root", asks the server for a full refresh,
		// shows any non-empty Result and reloads the node. For any other node, it passes the
		// editor's current value back through the editor's change listener instead.
		if (actionCommand.compareToIgnoreCase("RefreshDiscoveryRulesTree") == 0) {			
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			String path = tree.labeler.getNodeLabel(treePath);
			if (treePath != null) {
				if (path.indexOf("Root") == 0) {
					handled = true;
					StringBuilder requestBuffer = new StringBuilder("<Root>");
					requestBuffer.append("\t<strCommand>RefreshDiscoveryRulesTree</strCommand>");
					requestBuffer.append("\t<strData>" + path + "</strData>");
					requestBuffer.append("</Root>");
					String url = window.serverUrl + window.servletPath;
					// send request to server by http and wait for the response.
					Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
					if (document != null) {
						String result = document.getValue("Result", null) ;
						if (result != null) {
							if (result.length() > 0) {
								JOptionPane.showMessageDialog(window.getContentPane(), result,
										"Full refresh was done", JOptionPane.INFORMATION_MESSAGE);
							}
						}
					} 
					
					// The reload runs whether or not the server answered, so the node always shows
					// what the server now returns.
					tree.loadNode(treePath, false);
					tree.tree.updateUI();
					tree.refreshView(window);					
				} else {
					// Calls onNodeChanged with tree.editorValue and false, only when both an
					// editor and its listener exist.
					if (tree.editor != null) {
						NodeChangeListener listener = (NodeChangeListener)tree.editor.changeListener;
						if (listener != null) {
							listener.onNodeChanged(tree.editor, tree, tree.editorValue, false);					
						} 
					}
				}
			}
		}		

		// Starts the parameters file choice for the selected node's label, except for a node
		// labelled Root, ignoring case; the job itself is sent from chooseParametersFile.
		if (actionCommand.compareToIgnoreCase("RunInventoryFromTree") == 0) {
			handled = true;
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			if (treePath != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
				if (node.toString().compareToIgnoreCase("Root") != 0) {
					chooseParametersFile(gui, node.toString());
				}
			}
		}

		
		if (actionCommand.compareToIgnoreCase("NewDiscoveryItem")  == 0) {
			handled = true;
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			if (treePath != null) {
				String command = "<Root>\t";
				String commandAction = "<strCommand>NewDiscoveryItem</strCommand>";
				String data = JOptionPane.showInputDialog(null, "Enter new DiscoveryItem entry name",""); 
				// The name is joined to other fields with ":" in strData, so names holding ":",
				// "," or ";" are refused; unlike promptValidInput, this check lets a blank entry
				// through.
				if (data != null 
						&& StringUtils.indexOfAny(data,":,;") <= -1) { 
					
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
					String nodeName = node.toString();
					// When the selected node is a Directory, the item is requested under Root and
					// the name becomes a file path inside the directory's path; otherwise it is
					// requested under the selected node with the name as typed.
					DiscoveryRule rule = (DiscoveryRule)node.getUserObject();
					// a new item under a directory is created as a file inside that directory
					if (rule.type.compareToIgnoreCase("Directory") == 0) {
						nodeName = "Root";
						String sep = "/";
						// A name starting with "/" or "\" is kept as given. Any other name is
						// joined to rule.path with "\" when File.pathSeparator is ";" and with "/"
						// otherwise, so path "/rules" and name "a.xml" give "/rules/a.xml".
						if (data.indexOf("/") != 0 
								&& data.indexOf("\\") != 0) {
							if (File.pathSeparator.compareTo(";") == 0) {
								sep = "\\";
							}		
							data = rule.path + sep + data;						
						}
					}
					
					// Selecting item "Net" and entering "Sw" sends strData "Net:Sw"; under a
					// directory it is "Root:" followed by the built path.
					command += commandAction + "\t<strData>" + nodeName + ":" + data + "</strData>";
					command += "</Root>";
					
					String url = window.serverUrl + window.servletPath;
					// send request to server by http and wait for the response.
					Document document = SwingHTTPUtilities.sendRequest(window, url,command,window.logger);
					if (document != null) {
						String result = document.getValue("Result", null) ;
						if (result != null) {
							if (result.length() > 0) {
								// On a non-empty Result, the selected node is reloaded and
								// selectedPath moves to the new child found by name.
								selectChildByNameOrId(data, "Name");
							}
						}
					} 
				} else {
					JOptionPane.showMessageDialog(window.getContentPane(), "Invalid value was entered",
							"Add Discovery Item", JOptionPane.INFORMATION_MESSAGE);					
				}
			}
		}		

		// Copy and cut record exactly the same state; which of the two it was reaches the server
		// only when a paste sends copiedAction.
		if (actionCommand.compareToIgnoreCase("CopyDiscoveryRulesEntry") == 0
				|| actionCommand.compareToIgnoreCase("CutDiscoveryRulesEntry") == 0) {
			handled = true;
			// Cleared first, so a copy with no selection leaves copiedPath null and a later paste
			// shows "No Item was selected."
			copiedAction  = null;
			copiedPath = null;
			copiedTreePath = null;
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			copiedTreePath = treePath;
			
			if (treePath != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
				DiscoveryRule condition = (DiscoveryRule)node.getUserObject();
				
				// Root has no parent, so it stands in for its own parent and its path reads
				// type#Root#type#Root.
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();		
				if (parentNode == null) {
					parentNode = node;
				}
	
				copiedAction = actionCommand;
				// A FieldItem labelled "ip" under the DiscoveryItem "Net" gives
				// "DiscoveryItem#Net#FieldItem#ip".
				copiedPath = ((DiscoveryRule)parentNode.getUserObject()).type 
							+ "#" + parentNode.toString() + 
							"#" + ((DiscoveryRule)node.getUserObject()).type + "#" + node.toString();
				
				copiedName = condition.name;
				copiedType = condition.type;
			}
		}
		
		// Pastes the stored rules entry into, before or after the selected entry; the command name
		// sent to the server says which of the three.
		if (actionCommand.compareToIgnoreCase("PasteIntoDiscoveryRulesEntry") == 0
				|| actionCommand.compareToIgnoreCase("PasteBeforeDiscoveryRulesEntry") == 0
				|| actionCommand.compareToIgnoreCase("PasteAfterDiscoveryRulesEntry") == 0) {
			handled = true;
			if (copiedAction != null && copiedPath != null) {
				TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
				TreePath treePath = tree.tree.getSelectionPath();
				if (treePath != null) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();		
					if (parentNode == null) {
						parentNode = node;
					}
					


					// The target path uses the same four-part # format as copiedPath, so both ends
					// are described alike.
					String path = ((DiscoveryRule)parentNode.getUserObject()).type 
					+ "#" + parentNode.toString() + 
					"#" + ((DiscoveryRule)node.getUserObject()).type + "#" + node.toString();
					String data = null;
					String prompt = "Enter new Table Field name for the new "
							+ " FieldItem";
					// The new name defaults to the copied name; the prompt asks for a condition
					// name when a DiscoveryCondition was copied and for a table field name
					// otherwise.
					String input  = this.copiedName;
					if (copiedType.compareToIgnoreCase("DiscoveryCondition") == 0) {
						prompt = "Enter Discovery Condition name";
					}
					data = promptValidInput(prompt, input);
					if (data != null) {
						StringBuilder requestBuffer = new StringBuilder("<Root>");
						requestBuffer.append("\t<strCommand>" + actionCommand + "</strCommand>");
						// strData is copiedAction:targetPath:sourcePath:newName, four ":"-joined
						// fields, which is why the # format and the name checks keep ":" out of
						// each part.
						requestBuffer.append("\t<strData>" + copiedAction + ":" 
										+ path + ":" + copiedPath 
										+ ":" + data + "</strData>");
						requestBuffer.append("</Root>");
						String url = window.serverUrl + window.servletPath;
						// send request to server by http and wait for the response.
						Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
						if (document != null) {
							String result = document.getValue("Result", null) ;
							if (result != null) {
								if (result.length() > 0) {
									// Collapses the copied node's parent, empties it and gives it
									// a placeholder child so it reloads when opened, then reloads
									// the paste target; this runs after copies as well as cuts.
									TreePath pathParent = copiedTreePath.getParentPath();
									tree.tree.collapsePath(pathParent);
									DefaultMutableTreeNode parent = (DefaultMutableTreeNode)pathParent.getLastPathComponent();
									parent.removeAllChildren();
									parent.add(new DefaultMutableTreeNode());
									refreshSelectedNode();	
								}
							}
						} 
					}
				}
			} else {
				JOptionPane.showMessageDialog(window.getContentPane(), "No Item was selected.",
						"Paste Item", JOptionPane.INFORMATION_MESSAGE);				
			}
			// Repaints after every paste attempt, including a refused or failed one.
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			tree.tree.updateUI();
			tree.refreshView(window);					
		}
		
		
		// Pastes a copied DiscoveryItem as a new file under the selected directory node; any other
		// copied type is refused with a message.
		if (actionCommand.compareToIgnoreCase("PasteDiscoveryRulesToDirectory") == 0) {
			handled = true;
			if (copiedAction != null && copiedPath != null) {
				TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
				TreePath treePath = tree.tree.getSelectionPath();
				if (treePath != null) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
					DiscoveryRule condition = (DiscoveryRule)node.getUserObject();
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();		
					if (parentNode == null) {
						parentNode = node;
					}
					
					String path = ((DiscoveryRule)parentNode.getUserObject()).type 
					+ "#" + parentNode.toString() + 
					"#" + ((DiscoveryRule)node.getUserObject()).type + "#" + node.toString();
					String data = null;
					if (copiedType.compareToIgnoreCase("DiscoveryItem") != 0) {
						JOptionPane.showMessageDialog(window.getContentPane(), "You are only allowed to paste a Discovery Item To a Directory.",
								"Paste Item", JOptionPane.INFORMATION_MESSAGE);								
					} else {
						String prompt = "Enter new Discovery Item file name";
						String input  = this.copiedName;
						data = promptValidInput(prompt, input);
						if (data != null) {
							// Same path rule as NewDiscoveryItem, built on the selected node's
							// path; with a directory path "/rules" and name "b.xml", data becomes
							// "/rules/b.xml".
							String sep = "/";
							if (data.indexOf("/") != 0 
									&& data.indexOf("\\") != 0) {
								if (File.pathSeparator.compareTo(";") == 0) {
									sep = "\\";
								}		
								data = condition.path + sep + data;						
							}
							
							StringBuilder requestBuffer = new StringBuilder("<Root>");
							requestBuffer.append("\t<strCommand>PasteDiscoveryItemToDirectory</strCommand>");
							// strData here is copiedAction:newFilePath:sourcePath, and the server
							// command is PasteDiscoveryItemToDirectory rather than the menu's own
							// command.
							requestBuffer.append("\t<strData>" + copiedAction + ":" 
											+ data + ":" + copiedPath + "</strData>");
							requestBuffer.append("</Root>");
							String url = window.serverUrl + window.servletPath;
	
							// send request to server by http and wait for the response.
							Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
							if (document != null) {
								String result = document.getValue("Result", null) ;
								if (result != null) {
									if (result.length() > 0) {
						    			// Only a cut resets the source's parent to a placeholder;
						    			// in both cases the target branch is reloaded afterwards.
						    			if (copiedAction.compareToIgnoreCase("CutDiscoveryRulesEntry") == 0) {
											TreePath pathParent = copiedTreePath.getParentPath();
											tree.tree.collapsePath(pathParent);
											DefaultMutableTreeNode parent = (DefaultMutableTreeNode)pathParent.getLastPathComponent();
											parent.removeAllChildren();
											parent.add(new DefaultMutableTreeNode());
						    			}

										tree.reloadBranch(treePath, false);
										tree.tree.updateUI();
										tree.refreshView(window);					
									}
								}
							} 
						}
					}							

				}
			} else {
				JOptionPane.showMessageDialog(window.getContentPane(), "No Item was selected.",
						"Paste Item", JOptionPane.INFORMATION_MESSAGE);				
			}
		}
		
		
				
		// Sends parentItem:item from getItemPairKey and, on success, reloads the selection's
		// parent so the siblings show in their new order; nothing is sent when the key is null.
		if (actionCommand.compareToIgnoreCase("MoveDiscoveryItemDown") == 0
				|| actionCommand.compareToIgnoreCase("MoveDiscoveryItemUp") == 0) {
			handled = true;
			String data = getItemPairKey();
			if (data != null) {
				StringBuilder requestBuffer = new StringBuilder("<Root>");
				requestBuffer.append("\t<strCommand>" + actionCommand + "</strCommand>");
				requestBuffer.append("\t<strData>" + data	+ "</strData>");
				requestBuffer.append("</Root>");
				String url = window.serverUrl + window.servletPath;
				// send request to server by http and wait for the response.
				Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
				if (document != null) {
					String result = document.getValue("Result", null) ;
					if (result != null) {
						if (result.length() > 0) {
							refreshParentNode();
						}
					}
				} 
				
			}
		}
				
		
		// Field items are keyed by item label and field id from getItemFieldKey; after a move, the
		// parent of the selection is reloaded.
		if (actionCommand.compareToIgnoreCase("MoveFieldItemDown") == 0
				|| actionCommand.compareToIgnoreCase("MoveFieldItemUp") == 0) {
			handled = true;
			String data = getItemFieldKey();
			if (data != null) {
				StringBuilder requestBuffer = new StringBuilder("<Root>");
				requestBuffer.append("\t<strCommand>" + actionCommand + "</strCommand>");
				requestBuffer.append("\t<strData>" + data	+ "</strData>");
				requestBuffer.append("</Root>");
				String url = window.serverUrl + window.servletPath;
				// send request to server by http and wait for the response.
				Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
				if (document != null) {
					String result = document.getValue("Result", null) ;
					if (result != null) {
						if (result.length() > 0) {
							refreshParentNode();
						}
					}
				} 
				
			}
		}
				
		// Keyed by getDataParserKey; after a move, the selected node itself is reloaded, not its
		// parent.
		if (actionCommand.compareToIgnoreCase("MoveDataParserItemDown") == 0
				|| actionCommand.compareToIgnoreCase("MoveDataParserItemUp") == 0) {
			handled = true;
			String data = getDataParserKey();
			if (data != null) {
				StringBuilder requestBuffer = new StringBuilder("<Root>");
				requestBuffer.append("\t<strCommand>" + actionCommand + "</strCommand>");
				requestBuffer.append("\t<strData>" + data	+ "</strData>");
				requestBuffer.append("</Root>");
				String url = window.serverUrl + window.servletPath;
				// send request to server by http and wait for the response.
				Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
				if (document != null) {
					String result = document.getValue("Result", null) ;
					if (result != null) {
						if (result.length() > 0) {
							refreshSelectedNode();						
						}
					}
				} 
				
			}
		}
		
		
		// Records the data parser key and tree path of the selection; with no selection, or no
		// DiscoveryItem and FieldItem above it, the key is null and a later paste shows "No Item
		// was selected."
		if (actionCommand.compareToIgnoreCase("CopyDataParserItem") == 0
				|| actionCommand.compareToIgnoreCase("CutDataParserItem") == 0) {
			handled = true;
					
			copiedDataParserAction = actionCommand;
			copiedDataParserPath = getDataParserKey();			
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			copiedDataParserTreePath = tree.tree.getSelectionPath();
		}
		
		
		if (actionCommand.compareToIgnoreCase("PasteIntoDataParserItem") == 0
				|| actionCommand.compareToIgnoreCase("PasteBeforeDataParserItem") == 0
				|| actionCommand.compareToIgnoreCase("PasteAfterDataParserItem") == 0) {
			handled = true;		
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			if (copiedDataParserAction != null && copiedDataParserPath != null) {
				String data = getDataParserKey();
				if (data != null) {
					String discoveryItemFrom = "";
					String fieldItemFrom = "";
					String dataParserFrom = "";
					String dataParserComponentFrom = "";
					String discoveryItemTo = "";
					String fieldItemTo = "";
					String dataParserTo = "";
					String dataParserComponentTo = "";
					// Keys have two parts (item:field) or four (item:field:parser:node id); with
					// two, the parser fields stay empty. Copying from "Net:12:7:9" to "Net:15"
					// gives DataParserFrom 7, DataParserComponentFrom 9, FieldItemTo 15 and an
					// empty DataParserTo.
					String[] keyParts = copiedDataParserPath.split(":");
					discoveryItemFrom = keyParts[0];
					fieldItemFrom = keyParts[1];
					if (keyParts.length == 4) {
						dataParserFrom = keyParts[2];
						dataParserComponentFrom = keyParts[3];
					}
					keyParts = data.split(":");
					discoveryItemTo = keyParts[0];
					fieldItemTo = keyParts[1];
					if (keyParts.length == 4) {
						dataParserTo = keyParts[2];
						dataParserComponentTo = keyParts[3];
					}

					// The From and To values go into a Data element that is sent inside CDATA, so
					// its tags travel as plain text within strData.
					StringBuilder dataBuffer = new StringBuilder(
							"<Data>" 
							+ "<CopyCutCommand>" + copiedDataParserAction + "</CopyCutCommand>"
							+ "<DiscoveryItemFrom>" + discoveryItemFrom + "</DiscoveryItemFrom>"
							+ "<FieldItemFrom>" + fieldItemFrom + "</FieldItemFrom>"
							+ "<DataParserFrom>" + dataParserFrom + "</DataParserFrom>"
							+ "<DataParserComponentFrom>" + dataParserComponentFrom + "</DataParserComponentFrom>"
							+ "<DiscoveryItemTo>" + discoveryItemTo + "</DiscoveryItemTo>"
							+ "<FieldItemTo>" + fieldItemTo + "</FieldItemTo>"
							+ "<DataParserTo>" + dataParserTo + "</DataParserTo>"
							+ "<DataParserComponentTo>" + dataParserComponentTo + "</DataParserComponentTo>"
							+ "</Data>"							
							);
					StringBuilder requestBuffer = new StringBuilder("<Root>");
					requestBuffer.append("\t<strCommand>" + actionCommand + "</strCommand>");
					requestBuffer.append("<strData><![CDATA[" + dataBuffer.toString()	+ "]]></strData>");
					requestBuffer.append("</Root>");
					String url = window.serverUrl + window.servletPath;
					// send request to server by http and wait for the response.
					Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
					if (document != null) {
						String result = document.getValue("Result", null) ;
						if (result != null) {
							if (result.length() > 0) {
									// After a paste, only the source's parent is reset to a
									// placeholder; the target is repainted below but not reloaded.
									TreePath pathParent = copiedDataParserTreePath.getParentPath();
									tree.tree.collapsePath(pathParent);
									DefaultMutableTreeNode parent = (DefaultMutableTreeNode)pathParent.getLastPathComponent();
									parent.removeAllChildren();
									parent.add(new DefaultMutableTreeNode());
							}
						}
					} 					
				}
				tree = window.treeHolders.get("DiscoveryRulesTreeProperties"); 
				tree.tree.updateUI();
				tree.refreshView(window);					
			} else {
				JOptionPane.showMessageDialog(window.getContentPane(), "No Item was selected.",
						"Paste Item", JOptionPane.INFORMATION_MESSAGE);				
			}
		}
				
		// Deletes by data parser key and reloads the selection's parent so the removed node
		// disappears.
		if (actionCommand.compareToIgnoreCase("DeleteDataParserItem") == 0) {
			handled = true;
			String data = getDataParserKey();
			if (data != null) {
				StringBuilder requestBuffer = new StringBuilder("<Root>");
				requestBuffer.append("\t<strCommand>" + actionCommand + "</strCommand>");
				requestBuffer.append("\t<strData>" + data	+ "</strData>");
				requestBuffer.append("</Root>");
				String url = window.serverUrl + window.servletPath;
				// send request to server by http and wait for the response.
				Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
				if (document != null) {
					String result = document.getValue("Result", null) ;
					if (result != null) {
						if (result.length() > 0) {
							refreshParentNode();
						}
					}
				} 
				
			}
		}
				
		
		
		// Root is protected by its label. Any other entry is deleted by its four-part # path under
		// the server command DeleteDiscoveryRulesItem.
		if (actionCommand.compareToIgnoreCase("DeleteDiscoveryRulesEntry") == 0) {
			handled = true;
			
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			if (treePath != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();

				if (node.toString().compareToIgnoreCase("Root") == 0) {
					JOptionPane.showMessageDialog(window.getContentPane(), "You are not allowed to delete the root object.",
							"Delete Item", JOptionPane.INFORMATION_MESSAGE);				
				} else {

					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();		
					if (parentNode == null) {
						parentNode = node;
					}
					
	
					String path = ((DiscoveryRule)parentNode.getUserObject()).type 
								+ "#" + parentNode.toString() + 
								"#" + ((DiscoveryRule)node.getUserObject()).type + "#" + node.toString();
					StringBuilder requestBuffer = new StringBuilder("<Root>");
					requestBuffer.append("\t<strCommand>DeleteDiscoveryRulesItem</strCommand>");
					requestBuffer.append("\t<strData>" + path + "</strData>");
					requestBuffer.append("</Root>");
					String url = window.serverUrl + window.servletPath;
					// send request to server by http and wait for the response.
					Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
					if (document != null) {
						String result = document.getValue("Result", null) ;
						if (result != null) {
							if (result.length() > 0) {
								// On success the node is removed locally, without fetching the
								// branch from the server again.
								parentNode.remove(node);
								tree.tree.updateUI();
								tree.refreshView(window);
								
								
							}
						}
					} 
				}
			}
		}

		
		if (actionCommand.compareToIgnoreCase("OpenDiscoveryRulesEntry") == 0) {
			handled = true;
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			// Acts only on a collapsed selection; an expanded node or no selection leaves the tree
			// unchanged.
			if (treePath != null  && tree.tree.isCollapsed(treePath)) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
				DefaultMutableTreeNode nodeChild = null;
				if (!node.isLeaf()) {
					nodeChild = (DefaultMutableTreeNode)node.getFirstChild();
				}
				// an empty placeholder child means the children are not loaded yet
				if (nodeChild != null && nodeChild.toString() == null) {
					tree.loadNode(treePath, true);
				} else {
					tree.tree.expandPath(treePath);
				}

				// Recorded on the panel so refreshView shows this node as the selection.
				tree.selectedPath = treePath;
				tree.refreshView(tree.mainWindow);
			}
		}
		
		

		// Adds a field under the selected node by its label, refusing Root; the name goes through
		// promptValidInput, so blanks and separator characters are rejected.
		if (actionCommand.compareToIgnoreCase("NewDiscoveryFieldItem")  == 0) {
			handled = true;
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			tree.selectedPath = treePath;
			if (treePath != null) {
				String command = "<Root>\t";
				String commandAction = "<strCommand>NewDiscoveryFieldItem</strCommand>";

				DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();

				if (node.toString().compareToIgnoreCase("Root") == 0) {
					JOptionPane.showMessageDialog(window.getContentPane(), "You are not allowed to add fields to the root item.",
							"Add Field Item", JOptionPane.INFORMATION_MESSAGE);				
				} else {
					String data = promptValidInput("Enter new Table Field name for the new "
							+ " FieldItem", "");
					if (data != null) { 
						String nodeName = node.toString();
						
						// strData is nodeLabel:fieldName, such as "Net:ip"; on success the new
						// field is selected by name.
						command += commandAction + "\t<strData>" + nodeName + ":" + data + "</strData>";
						command += "</Root>";
						
						String url = window.serverUrl + window.servletPath;
						// send request to server by http and wait for the response.
						Document document = SwingHTTPUtilities.sendRequest(window, url,command,window.logger);
						if (document != null) {
							String result = document.getValue("Result", null) ;
							if (result != null) {
								if (result.length() > 0) {
									selectChildByNameOrId(data, "Name");
								}
							}
						} 
					}
				}
			}
		}		
		
		// Same flow as a new field, sent under the server command NewDiscoveryCondition and
		// refused on Root.
		if (actionCommand.compareToIgnoreCase("NewDiscoveryCondition")  == 0) {
			handled = true;
			TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
			TreePath treePath = tree.tree.getSelectionPath();
			if (treePath != null) {

				DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();

				if (node.toString().compareToIgnoreCase("Root") == 0) {
					JOptionPane.showMessageDialog(window.getContentPane(), "You are not allowed to add conditions to the root item.",
							"Add Discovery Condition", JOptionPane.INFORMATION_MESSAGE);				
				} else {
	
					String data = promptValidInput("Enter Discovery Condition name:", "");
					if (data != null) { 
						String nodeName = node.toString();
						
						StringBuilder requestBuffer = new StringBuilder("<Root>");
						requestBuffer.append("\t<strCommand>NewDiscoveryCondition</strCommand>");
						requestBuffer.append("\t<strData>" + nodeName + ":" + data + "</strData>");
						requestBuffer.append("</Root>");
						String url = window.serverUrl + window.servletPath;
						// send request to server by http and wait for the response.
						Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
						if (document != null) {
							String result = document.getValue("Result", null) ;
							if (result != null) {
								if (result.length() > 0) {
									selectChildByNameOrId(data, "Name");
								}
							}
						} 
					}
				}
			}
		}
		
		
		// Needs a DiscoveryItem and a FieldItem at or above the selection; the Result is taken as
		// the new parser's id and used to select it.
		if (actionCommand.compareToIgnoreCase("NewDataParser")  == 0) {
			handled = true;
			String key = getItemFieldKey();
			if (key != null) {
				StringBuilder requestBuffer = new StringBuilder("<Root>");
				requestBuffer.append("\t<strCommand>NewDataParser</strCommand>");
				requestBuffer.append("\t<strData>" + key + "</strData>");
				requestBuffer.append("</Root>");
				String url = window.serverUrl + window.servletPath;
				// send request to server by http and wait for the response.
				Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
				if (document != null) {
					String id = document.getValue("Result", null) ;
					if (id != null) {
						if (id.length() > 0) {
							selectChildByNameOrId(id, "ID");
						}
					}
				} 
			}
		}
		
		// Each of these component commands sends the data parser key under its own name and
		// selects the returned id, so one branch serves every kind.
		if (actionCommand.compareToIgnoreCase("NewParagraphParser")  == 0
				|| actionCommand.compareToIgnoreCase("NewTableParser")  == 0
				|| actionCommand.compareToIgnoreCase("NewLineParser")  == 0
				|| actionCommand.compareToIgnoreCase("NewFieldParser")  == 0
				|| actionCommand.compareToIgnoreCase("NewRegexFieldArrayParser")  == 0
				|| actionCommand.compareToIgnoreCase("NewPositionHead")  == 0
				|| actionCommand.compareToIgnoreCase("NewPositionTail")  == 0
				|| actionCommand.compareToIgnoreCase("NewLocatorText")  == 0
				|| actionCommand.compareToIgnoreCase("NewLocatorLine")  == 0
				|| actionCommand.compareToIgnoreCase("NewLocatorWord")  == 0
				|| actionCommand.compareToIgnoreCase("NewLocatorChar")  == 0) {
			handled = true;
			String key = getDataParserKey();
			if (key != null) {
				StringBuilder requestBuffer = new StringBuilder("<Root>");
				requestBuffer.append("\t<strCommand>" + actionCommand + "</strCommand>");
				requestBuffer.append("\t<strData>" + key + "</strData>");
				requestBuffer.append("</Root>");
				String url = window.serverUrl + window.servletPath;
				// send request to server by http and wait for the response.
				Document document = SwingHTTPUtilities.sendRequest(window, url,requestBuffer.toString(),window.logger);
				if (document != null) {
					String id = document.getValue("Result", null) ;
					if (id != null) {
						if (id.length() > 0) {
							selectChildByNameOrId(id, "ID");
						}
					}
				} 
			}
		}
		
		return handled;
	}

	/**
	 * Lets the user pick a local parameters file and uploads its text with saveTempFileData. When
	 * the server returns a non-empty path in Result, it starts "Run Inventory process" with the
	 * data "item path", such as "Net /tmp/p1".
	 */
	public static void chooseParametersFile(NetworkDiscoveryGUI gui,
			String item) {
		String filePathOnServer = "";
		Boolean done = false; 
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Select parameters file:");					
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (lastDirectory != null) {
			chooser.setCurrentDirectory(lastDirectory);
		}
		if (chooser.showOpenDialog(gui.getContentPane()) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			if (file != null) {			
				if (file.exists()) {
					// Saved as soon as an existing file is picked, before the upload, so the
					// chooser reopens there even when the upload fails.
					lastDirectory = file.getParentFile();
					String fileContent = FileUtil.readFile(file.getAbsolutePath());
					StringBuilder requestBuffer = new StringBuilder("<Root>");
					requestBuffer.append("\t<strCommand>saveTempFileData</strCommand>");
					// The file text is sent in a CDATA section, so markup inside it is carried as
					// character data instead of being read as part of the request.
					requestBuffer.append("<strData><![CDATA[" + fileContent + "]]></strData>");
					requestBuffer.append("</Root>");
					String url = gui.serverUrl + gui.servletPath;
					// send request to server by http and wait for the response.
					Document document = SwingHTTPUtilities.sendRequest(gui, url,requestBuffer.toString(),gui.logger);
					if (document != null) {
						filePathOnServer = document.getValue("Result", null) ;
						if (filePathOnServer != null && filePathOnServer.length() > 0) {
							done = true;							
						}
					}					
				}
			}
		} 
		// done is set only by a non-empty Result, so a cancelled dialog, a missing file or no
		// response sends no job.
		if (done) {
			sendJobRequest(gui, "Run Inventory process", item + " " + filePathOnServer);
		}
	}
	
	/**
	 * Shows an input dialog and returns the text. It returns null, after showing "Invalid value
	 * was entered", when the dialog is cancelled, the text is blank or it holds ":", "," or ";".
	 * Callers do nothing on null.
	 */
	public String promptValidInput(String prompt, String defaultInput) {
		String input = null;
		input = JOptionPane.showInputDialog(null, prompt, defaultInput);
		// The empty then-branch keeps valid input as is; only the else changes anything.
		if (input != null 
				&& !StringUtils.isBlank(input)
				&&  StringUtils.indexOfAny(input,":,;") <= -1) { 
		} else {
			JOptionPane.showMessageDialog(window.getContentPane(), "Invalid value was entered",
					"Add/Paste operation", JOptionPane.INFORMATION_MESSAGE);				
			input = null;
		}
		return input;
	}
	
	/**
	 * Sends the given command as a job with empty data; the discovery, ARP and kill menu commands
	 * all go this way.
	 */
	public void runDiscoveryRequest(String method) {
		DiscoveryActionHandler.sendJobRequest(gui, method, "");							
	}
		
	/**
	 * Posts a job command with its data and shows the server's Result in a "Job Request:" dialog;
	 * no dialog appears when sendRequest returns no document.
	 */
	public static void sendJobRequest(NetworkDiscoveryGUI gui, String method, String data) {
		StringBuilder requestBuffer = new StringBuilder("<Root>");
		requestBuffer.append("\t<strCommand>" + method +"</strCommand>");
		requestBuffer.append("\t<strData>" + data +"</strData>");
		requestBuffer.append("</Root>");
		String url = gui.serverUrl + gui.servletPath;
		Document document = SwingHTTPUtilities.sendRequest(gui, url,requestBuffer.toString(),gui.logger);
		if (document != null) {
			String result = document.getValue("Result", null);
			JOptionPane.showMessageDialog(gui.getContentPane(), result,
				"Job Request:", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	// Walks up the path until a node of the given type (and title, if given) is found.
	public static DefaultMutableTreeNode findAncestorNode(TreePath path, 
			String type, String name) {
		Boolean found = false;
		// The search starts at the path's last node, so a selected node of the wanted type is
		// returned itself.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		while (node != null && !found) {
			// Nodes with no user object, such as placeholders, are passed over instead of being
			// cast.
			if (node.getUserObject() != null) {
				DiscoveryRule condition = (DiscoveryRule)node.getUserObject();	
				if (condition.type.compareToIgnoreCase(type) == 0) { 
					if (name == null 
							|| (condition.name != null && condition.name.compareToIgnoreCase(name) == 0)) { 
						found = true;
					}
				}
			}
			// Moving to the parent path only rebinds the local variable; after the root with no
			// match, the method returns null.
			if (!found) {
				path = path.getParentPath();
				if (path != null) {
					node = (DefaultMutableTreeNode)path.getLastPathComponent();
				} else {
					node = null;
				}
			}
		}
		return node;
	}
	

	/**
	 * Builds "itemLabel:fieldId" from the nearest DiscoveryItem and FieldItem at or above the
	 * selection; the item is given by label and the field by id. A field with id 12 under item
	 * "Net" gives "Net:12". Returns null with no selection or when either is missing.
	 */
	public String getItemFieldKey() {
		String key = null;
		TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
		TreePath treePath = tree.tree.getSelectionPath();
		if (treePath != null) {
			String discoveryItem = null;
			String fieldItem = null;				
			
			DefaultMutableTreeNode ancestorDiscoveryItem =  findAncestorNode(treePath, "DiscoveryItem", null);
			if (ancestorDiscoveryItem != null) {
				discoveryItem = ancestorDiscoveryItem.toString();
			}
			DefaultMutableTreeNode ancestorFieldItem =  findAncestorNode(treePath, "FieldItem", null);
			if (ancestorFieldItem != null) {
				DiscoveryRule condition = (DiscoveryRule)ancestorFieldItem.getUserObject();
				fieldItem = condition.id;
			}
			
			if (discoveryItem != null && fieldItem != null) {
				key = discoveryItem + ":" + fieldItem;  
			}
		}
		return key;
	}

	
	/**
	 * Builds "parentItem:item" for moving discovery items. The item is the nearest DiscoveryItem
	 * at or above the selection, and the parent is the nearest one searched from the selection's
	 * parent. Selecting "Sw" under "Net" therefore gives "Net:Sw".
	 */
	public String getItemPairKey() {
		String key = null;
		TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
		TreePath treePath = tree.tree.getSelectionPath();
		if (treePath != null) {
			String discoveryItem = null;
			String parentItem = null;				
			
			DefaultMutableTreeNode ancestorDiscoveryItem =  findAncestorNode(treePath, "DiscoveryItem", null);
			// Starting one step up means that, when the selection is itself a DiscoveryItem, this
			// finds the next DiscoveryItem above it rather than the same node.
			DefaultMutableTreeNode parentDiscoveryItem =  findAncestorNode(treePath.getParentPath(), "DiscoveryItem", null);
			
			if (ancestorDiscoveryItem != null && parentDiscoveryItem != null) {
				discoveryItem = ancestorDiscoveryItem.toString();
				parentItem = parentDiscoveryItem.toString();
				key = parentItem + ":" + discoveryItem;  
			}
		}
		return key;
	}
	
    /**
     * Builds the key the data parser commands use. With a DataParser at or above the selection,
     * the key has four parts: item label, field id, parser id and the selected node's id;
     * otherwise it has two. Selecting parser 7 gives "Net:12:7:7" and its component 9 gives
     * "Net:12:7:9"; without a FieldItem, the key is null.
     */
    public String getDataParserKey() {
    	String key = null;
    	
    	TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
    	TreePath treePath = tree.tree.getSelectionPath();
    	if (treePath != null ) {
    		DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
    		// The selected node's own id becomes the fourth part, so selecting the DataParser
    		// itself repeats its id.
    		String id = ((DiscoveryRule)node.getUserObject()).id;

    		String discoveryItem = null;
    		String fieldItem = null;
    		String dataParserId = null;
    		DefaultMutableTreeNode ancestorDiscoveryItem =  findAncestorNode(treePath, "DiscoveryItem", null);
    		if (ancestorDiscoveryItem != null) {
    			discoveryItem = ancestorDiscoveryItem.toString();
        		DefaultMutableTreeNode ancestorFieldItem =  findAncestorNode(treePath, "FieldItem", null);
        		if (ancestorFieldItem != null) {
        			DiscoveryRule condition = (DiscoveryRule)ancestorFieldItem.getUserObject();
        			fieldItem = condition.id;
        		}
        		DefaultMutableTreeNode ancestorDataParser =  findAncestorNode(treePath, "DataParser", null);
        		if (ancestorDataParser != null) {
        			DiscoveryRule condition = (DiscoveryRule)ancestorDataParser.getUserObject();
        			dataParserId = condition.id;
        		}
        		if (discoveryItem != null && fieldItem != null) {
	        		if (dataParserId != null) {
	        			key = discoveryItem + ":" + fieldItem + ":" + dataParserId + ":" + id;
	        		} else {
	        			key = discoveryItem + ":" + fieldItem; 
	        		}
        		}
    		}
    	}    	
    	return key;
    }

	/**
	 * Reloads the selected node from the server, then points selectedPath at the child whose name
	 * or id matches, ignoring case, so "ID" and "Id" both select by id. When nothing matches,
	 * selectedPath stays on the selection.
	 */
	private void selectChildByNameOrId(String nameOrId, String type) {
		TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
		TreePath treePath = tree.tree.getSelectionPath();
		tree.selectedPath = treePath;
		if (treePath != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
			// Emptying the node down to one placeholder makes loadNode fetch its children again,
			// so a child just created on the server appears.
			node.removeAllChildren();
			node.add(new DefaultMutableTreeNode());
			tree.loadNode(tree.selectedPath, true);
					
			
			DefaultMutableTreeNode nodeBase = (DefaultMutableTreeNode)treePath.getLastPathComponent();
			DefaultMutableTreeNode nodeChild = null;
			// The scan stops at the first match, and placeholder children, whose toString is null,
			// are skipped.
			Enumeration e = nodeBase.children();
			while (e.hasMoreElements() && nodeChild == null) {
				DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)e.nextElement();
				if (currentNode.toString() != null) {
					// In name mode the child's label is compared; in id mode the id of its
					// DiscoveryRule is compared.
					if (type.compareToIgnoreCase("Name") == 0 
							&& currentNode.toString().compareToIgnoreCase(nameOrId) == 0) {
						nodeChild = currentNode;
					}
					if (type.compareToIgnoreCase("Id") == 0) {
						DiscoveryRule childRule = (DiscoveryRule)currentNode.getUserObject();
						if (childRule != null) {
							if (childRule.id.compareToIgnoreCase(nameOrId) == 0) {
								nodeChild = currentNode;
							}
						}
					}
				} 
			}
			if (nodeChild != null) {
				// Only the panel's selectedPath moves to the matching child; the JTree selection
				// is not changed here.
				tree.selectedPath = treePath.pathByAddingChild(nodeChild);
			}
			
			tree.tree.updateUI();
			tree.refreshView(window);
		}
	}
	
	
	/**
	 * Reloads the selected node's children from the server by emptying it to a single placeholder
	 * and calling loadNode, with the panel's selectedPath set to the selection.
	 */
	private void refreshSelectedNode() {
		TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
		TreePath treePath = tree.tree.getSelectionPath();
		tree.selectedPath = treePath;
		if (treePath != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
			node.removeAllChildren();
			node.add(new DefaultMutableTreeNode());
			tree.loadNode(tree.selectedPath, true);
			tree.tree.updateUI();
			tree.refreshView(window);		
		}
	}

 
	/**
	 * Reloads the parent of the selection the same way; the move and delete branches use it
	 * because they change the selection's siblings. The selectedPath is left as it was.
	 */
	public void refreshParentNode() {

		TreePanel tree = window.treeHolders.get("DiscoveryRulesTreeProperties");
		TreePath treePath = tree.tree.getSelectionPath();
		if (treePath != null) {
	
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
			node = (DefaultMutableTreeNode)node.getParent();

			node.removeAllChildren();
			node.add(new DefaultMutableTreeNode());
			// Loads through the parent path, whose last node is the one just emptied.
			tree.loadNode(treePath.getParentPath(), true);
			tree.tree.updateUI();
			tree.refreshView(window);		
		}
	}
	
}
