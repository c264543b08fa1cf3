package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree the server serves, with the node selected in it. The children of a node are asked for
 * when it is first expanded: until then a node the server says has children holds one empty
 * placeholder child. The server knows a node by the key the labeler gives for its path.
 */
public abstract class DiscoveryRulesTreeHolder implements TreeWillExpandListener {

	public JTree tree = null;
	public TreePath selectedPath = null;
	public TreePath rootPath = null;
	public TreeSelectionHandler labeler = null;
	public MainWindow mainWindow = null;
	public HashMap<String, JPopupMenu> popupMenus = new HashMap<String, JPopupMenu>();
	DefaultTreeModel treeModel = null;
	// The commands that give the children of a node, a whole branch and the properties of a node.
	String childCommand = null;
	String blowCommand = null;
	String propertiesCommand = null;

	public DiscoveryRulesTreeHolder(MainWindow window, Document treeConfig, TreeSelectionHandler a_labeler) {
		mainWindow = window;
		labeler = a_labeler;
		childCommand = treeConfig.getValue("ChildCommand", (String) null);
		blowCommand = treeConfig.getValue("BlowCommand", (String) null);
		propertiesCommand = treeConfig.getValue("PropertiesCommand", (String) null);

		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				new DiscoveryRule(new Document("<Item><Name>Root</Name><Type>Root</Type><ID>Root</ID><HaveChildren>1</HaveChildren></Item>")));
		root.add(new DefaultMutableTreeNode());
		treeModel = new DefaultTreeModel(root);
		tree = new JTree(treeModel);
		// A double click opens or closes a node through TreeMouseHandler only.
		tree.setToggleClickCount(0);
		rootPath = new TreePath(root);
		tree.collapsePath(rootPath);
		tree.addTreeWillExpandListener(this);
		labeler.setTree(tree);
		tree.addTreeSelectionListener(labeler);
		tree.addMouseListener(new TreeMouseHandler(this));

		// The popup menu of each node type is a menu file of the menus folder.
		for (XmlElement popup : treeConfig.getElements("PopupMenu")) {
			Menu menu = mainWindow.menuRegistry.getMenu(popup.getText(treeConfig, "Menu", null));
			if (menu != null) {
				popupMenus.put(popup.getText(treeConfig, "NodeType", null), menu.jMenu.getPopupMenu());
			}
		}
	}

	/** Shows the properties of the selected node beside the tree. */
	public abstract void refreshView(MainWindow window);

	/** The Result of a command of this tree about a node, null when the server refused it. */
	Document request(String command, String data) {
		return SwingHTTPUtilities.sendRequest(mainWindow, mainWindow.serverUrl + mainWindow.servletPath,
				"<Root>\t<strCommand>" + command + "</strCommand>\t<strData>" + data + "</strData></Root>", mainWindow.logger);
	}

	static boolean isPlaceholder(DefaultMutableTreeNode node) {
		return node.getChildCount() > 0 && ((DefaultMutableTreeNode) node.getFirstChild()).getUserObject() == null;
	}

	static DefaultMutableTreeNode newNode(Document reply, XmlElement item) {
		DiscoveryRule rule = new DiscoveryRule(item.toDocument(reply));
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(rule);
		if (rule.haveChildren) {
			node.add(new DefaultMutableTreeNode());
		}
		return node;
	}

	/** Replaces the children of the node with the ones the server gives, and expands it if asked. */
	public void loadNode(TreePath path, boolean expand) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		Document reply = request(childCommand, labeler.getNodeLabel(path));
		if (reply != null) {
			node.removeAllChildren();
			for (XmlElement item : reply.getElements("Item")) {
				node.add(newNode(reply, item));
			}
			treeModel.nodeStructureChanged(node);
		}
		if (expand) {
			tree.expandPath(path);
		}
	}

	/**
	 * Reloads the whole branch under the path at once: the server lists it breadth first, each
	 * item naming the key of its parent.
	 */
	public void reloadBranch(TreePath path, boolean expand) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		Document reply = request(blowCommand, labeler.getNodeLabel(path));
		if (reply != null) {
			HashMap<String, DefaultMutableTreeNode> nodes = new HashMap<String, DefaultMutableTreeNode>();
			nodes.put(labeler.getNodeLabel(path), node);
			node.removeAllChildren();
			for (XmlElement item : reply.getElements("Item")) {
				DefaultMutableTreeNode parent = nodes.get(item.getText(reply, "strParentName", ""));
				if (parent != null) {
					if (isPlaceholder(parent)) {
						parent.removeAllChildren();
					}
					DefaultMutableTreeNode child = newNode(reply, item);
					parent.add(child);
					nodes.put(labeler.getNodeLabel(new TreePath(child.getPath())), child);
				}
			}
			treeModel.nodeStructureChanged(node);
		}
		setSubtreeExpanded(path, expand);
	}

	/** Expands or collapses the path and every loaded node under it. */
	public void setSubtreeExpanded(TreePath path, Boolean expand) {
		if (path == null) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (expand && !isPlaceholder(node)) {
			tree.expandPath(path);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			if (child.getUserObject() != null && !child.isLeaf()) {
				setSubtreeExpanded(path.pathByAddingChild(child), expand);
			}
		}
		if (!expand) {
			tree.collapsePath(path);
		}
	}

	/**
	 * Finds the node with the name (and the type, when given) under the node of path, from the
	 * root when node is null, loading the children not yet loaded on the way. Null when none.
	 */
	public TreePath buildTreePath(String name, String type, DefaultMutableTreeNode node, TreePath path) {
		if (node == null) {
			path = rootPath;
			node = (DefaultMutableTreeNode) rootPath.getLastPathComponent();
		}
		if (isPlaceholder(node)) {
			loadNode(path, false);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			TreeItem item = (TreeItem) child.getUserObject();
			if (item != null && item.name.compareToIgnoreCase(name) == 0
					&& (type == null || item.type.compareToIgnoreCase(type) == 0)) {
				return path.pathByAddingChild(child);
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			if (child.getUserObject() != null && !child.isLeaf()) {
				TreePath found = buildTreePath(name, type, child, path.pathByAddingChild(child));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rules tree keeps nothing per node that must be let go before a node is replaced. */
	public void prepareRemoval(TreePath path) {
	}

	/** A node that still holds the placeholder loads its children as it opens. */
	public void treeWillExpand(TreeExpansionEvent event) {
		if (isPlaceholder((DefaultMutableTreeNode) event.getPath().getLastPathComponent())) {
			loadNode(event.getPath(), false);
		}
	}

	public void treeWillCollapse(TreeExpansionEvent event) {
	}
}
