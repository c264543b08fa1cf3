package com.brirevex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Handles mouse input on the rules tree: popup menus on the popup trigger, expand, collapse or
 * loading of children on double click, and selection with a status bar refresh.
 */
public class TreeMouseHandler extends MouseAdapter {
	DiscoveryRulesTreeHolder treePanel = null;

	public TreeMouseHandler(DiscoveryRulesTreeHolder a_treePanel) {
		treePanel = a_treePanel;
	}

	/**
	 * A ";" path separator is the Windows test. The popup trigger arrives on release there and on
	 * press elsewhere, so handling one event per platform runs each click once.
	 */
	public void mousePressed(MouseEvent e) {
		// On non Windows machines the handling is done on the
		// mousePressed event.
		if (java.io.File.pathSeparator.compareTo(";") != 0)
			handleMouse(e);
	}

	public void mouseReleased(MouseEvent e) {
		// On Windows machines the handling is done on the
		// mouseReleased event.
		if (java.io.File.pathSeparator.compareTo(";") == 0)
			handleMouse(e);
	}

	/**
	 * A non-null treeHandler means another component owns the tree, and every click is then
	 * ignored.
	 */
	private void handleMouse(MouseEvent e) {
		// don't do any handling if another program is
		// handling the tree.
		if (treePanel.mainWindow.treeHandler == null) {
			// The default cursor is restored after the catch, so an exception inside still resets
			// it.
			treePanel.mainWindow.setCursor(treePanel.mainWindow.waitCursor);

			try {
				// Get the Path defined by the Mouse location.
				Boolean expand = false;
				TreePath path = treePanel.tree.getPathForLocation(e.getX(), e.getY());
				TreePath selPath = treePanel.tree.getPathForLocation(e.getX(), e.getY());
				if (path != null) {
					// Select the node.
					treePanel.tree.setSelectionPath(path);

					if (e.isPopupTrigger()) {
						// Get the tree node.
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

						TreeItem treeItem = null;
						node.getUserObject();

						if (node.getUserObject() != null)
							treeItem = (TreeItem) node.getUserObject();

						if (treeItem != null) {
							// Select appropriate popup menu.
							JPopupMenu menu = treePanel.popupMenus.get(treeItem.menuName);
							String menuName = treeItem.menuName;
							// overrideMenuName applies only when a popup is registered under it.
							// Otherwise the item's own menuName is used.
							if ((treeItem.overrideMenuName == null) || (treePanel.popupMenus.get(treeItem.overrideMenuName) == null))
								menuName = menuName;
							else {
								menu = treePanel.popupMenus.get(treeItem.overrideMenuName);
								menuName = treeItem.overrideMenuName;
							}

							if (menu != null) {
								// Records on the main window which popup is being shown.
								treePanel.mainWindow.popupMenuName = menuName;
								menu.show(e.getComponent(), e.getX(), e.getY());
							}
						}
					} else {
						// If the mouse click is not a popup trigger, then we
						// fetch the current selected node for the consumer.
						System.out.println("DefaultPopupListener: Mouse pressed." + e.getClickCount());
						if (path != null) {
							// Every even click count counts as a double click, so a fourth rapid
							// click toggles again.
							if ((e.getClickCount() % 2) == 0) // Double click
							{
								System.out.println("collapsed:" + treePanel.tree.isCollapsed(path));
								if (treePanel.tree.isCollapsed(path)) {
									DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
									DefaultMutableTreeNode childNode = null;
									if (!node.isLeaf())
										childNode = (DefaultMutableTreeNode) node.getFirstChild();
									else
										childNode = node;
									// Children are loaded when the first child is the empty
									// placeholder. Otherwise the path is only expanded.
									if ((childNode != null) && (childNode.toString() == null)) {
										if (selPath != null)
											expand = true;
										treePanel.loadNode(path, expand);
									} else {
										// Yes. we expand.
										if (selPath != null)
											treePanel.tree.expandPath(path);
									}
								} else {
									if (selPath != null)
										treePanel.tree.collapsePath(path);
								}
							}

							// Remember the clicked path and refresh the
							// status bar.
							treePanel.selectedPath = path;

							// selectedPath is set on every non-popup click on a node, single
							// clicks included.
							treePanel.refreshView(treePanel.mainWindow);
						}
					}
				}
			} catch (Exception err) {
				ExceptionFormatter.logException(err, treePanel.mainWindow.logger);
			}

			treePanel.mainWindow.setCursor(treePanel.mainWindow.defaultCursor);
		}
	}

}
