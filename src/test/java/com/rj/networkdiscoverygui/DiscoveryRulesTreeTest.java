/*
 * Drives the running Swing GUI's discovery-rules tree end to end. An in-process HTTP server hands
 * each request to a real servlet object, which works on a temporary copy of the install and tomcat
 * folders. startServer builds that copy, points the server config at it with credential checks
 * off, and writes GUI config files aimed at the server's port. Each test first calls
 * startAndOpenTree, which restores the rules folder, refreshes the servlet's tree, opens the GUI
 * and clears the shared request log. The tests click nodes, pick popup entries and answer dialogs,
 * then check the rules files on disk, the tree and the logged requests. closeWindow disposes every
 * window after each test.
 */
package com.rj.networkdiscoverygui;

import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.button;
import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.find;
import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.Controller;
import com.brirevex.TreeItem;
import com.brirevex.TreePanel;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.swing.SwingValues;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilities;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules tree of the running GUI, its requests answered by the servlet at executeCommand (behind
 * the licence check) on a copy of the sample installation folder and its rules files.
 */
class DiscoveryRulesTreeTest {

	/**
	 * JUnit fills this static field once for the class, so all tests share one temporary folder,
	 * and the copied installation lives under it.
	 */
	@TempDir
	static Path dir;
	static HttpServer server;
	static Path config;
	static String rules;
	static NetworkDiscoveryServerSideUtilities servlet;
	static Connection con;
	/**
	 * Log of every request the HTTP handler received, each entry being the command, a space and
	 * its data; tests clear it, then assert on its size or first entry.
	 */
	static List<String> requests = new ArrayList<String>();
	/**
	 * Set by startAndOpenTree for the current test; holder is the tree panel the GUI registered
	 * under DiscoveryRulesTreeProperties.
	 */
	NetworkDiscoveryGUI gui;
	TreePanel holder;

	@BeforeAll
	static void startServer() throws Exception {
		// Files.walk lists each directory before its contents, so createDirectories always runs
		// before a file is copied into it. Each path is resolved against dir, so install/x lands
		// at dir/install/x. Files under install/db and install/logs are skipped, but those
		// directories themselves are still created, empty.
		for (String folder : new String[] { "install", "tomcat" }) {
			try (Stream<Path> files = Files.walk(Path.of(folder))) {
				for (Path source : (Iterable<Path>) files::iterator) {
					Path target = dir.resolve(source.toString());
					if (Files.isDirectory(source))
						Files.createDirectories(target);
					else if (!source.startsWith("install/db") && !source.startsWith("install/logs"))
						Files.copy(source, target);
				}
			}
		}
		// root ends in a slash so it can replace the relative prefix install/ in the server config
		// text; rules is the rules folder inside the copy.
		String root = dir.resolve("install") + "/";
		rules = root + "conf/discoveryrules/";
		Path serverConfig = dir.resolve("NetworkDiscoveryServer.xml");
		String text = Files.readString(Path.of("install/conf/NetworkDiscoveryServer.xml"));
		// Every install/ path in the config is pointed into the copy, and credential checking is
		// turned off so the handler can pass commands straight to executeCommand.
		Files.writeString(serverConfig, text.replace("install/", root).replace("<isCheckCredentials>true", "<isCheckCredentials>false"));
		com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilitiesTest.resetServlet();
		servlet = new NetworkDiscoveryServerSideUtilities();
		con = servlet.initialize(serverConfig.toString());
		// Builds the servlet's rules tree from the copied files before any GUI connects;
		// startAndOpenTree repeats this after restoring the files.
		servlet.executeCommand(con, "RefreshDiscoveryRulesTree", "");

		// Port 0 lets the system pick a free port, which is read back later for
		// ConnectionInfo.ini.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/networkdiscovery/NetworkDiscovery", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The GUI posts a form body of the shape RequestXML= followed by URL-encoded XML. The
			// prefix is cut off by its length and the rest is decoded before parsing.
			Document request = new Document(URLDecoder.decode(body.substring("RequestXML=".length()), StandardCharsets.UTF_8));
			String command = request.getValue("strCommand");
			String data = ((XmlElement) request.getElements("strData").get(0)).getContent(request);
			String reply;
			// Logging and executing under the list's lock keeps the log entries in the order the
			// servlet ran them.
			synchronized (requests) {
				requests.add(command + " " + data);
				try {
					// A result is inlined unescaped inside Result with code 0; any Throwable,
					// errors included, becomes code -1 with its text in a CDATA section.
					reply = "<ReturnCode>0</ReturnCode><Result>" + servlet.executeCommand(con, command, data) + "</Result>";
				} catch (Throwable e) {
					reply = "<ReturnCode>-1</ReturnCode><Result><![CDATA[" + e + "]]></Result>";
				}
			}
			// Both parts are wrapped in one root element. The content length must be the UTF-8
			// byte count, not the character count.
			byte[] bytes = ("<root>" + reply + "</root>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		Path ini = dir.resolve("ConnectionInfo.ini");
		// The GUI finds the server through this file, so it can only be written after start, once
		// the port is known.
		Files.writeString(ini, "[General]\nServerURL=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
		config = dir.resolve("ConfigGUI.xml");
		// Copies the sample GUI config with ConnectionInfoPath pointed at the new ini and the
		// FileName elements removed. The greedy .* spans from the first opening tag to the last
		// closing tag on a line.
		Files.writeString(config, Files.readString(Path.of("install/conf/ConfigGUI.xml"))
				.replaceAll("<ConnectionInfoPath>.*</ConnectionInfoPath>", "<ConnectionInfoPath>" + ini + "</ConnectionInfoPath>")
				.replaceAll("<FileName>.*</FileName>", ""));
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@AfterEach
	void closeWindow() throws Exception {
		// Disposing every window on the event thread after each test closes the frame and leftover
		// dialogs, so the next test's lookups start with no window showing.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	/** Starts the GUI on the sample rules files and opens the rules tree. */
	void startAndOpenTree() throws Exception {
		// Deletes everything under the rules folder. skip(1) drops the folder itself, which walk
		// lists first. The reverse sort puts deeper paths first, so each directory is empty when
		// deleted; this removes files and folders made by earlier tests, such as extra/Ports2.
		try (Stream<Path> files = Files.walk(Path.of(rules)).skip(1).sorted(java.util.Comparator.reverseOrder())) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.delete(file);
		}
		// Restores the sample rules files, so every test starts from the same Hosts, Ports and
		// Services contents.
		try (Stream<Path> files = Files.list(Path.of("install/conf/discoveryrules"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, Path.of(rules).resolve(file.getFileName()));
		}
		// The servlet rebuilds its tree from the restored files before the GUI asks for it.
		servlet.executeCommand(con, "RefreshDiscoveryRulesTree", "");
		SwingUtilities.invokeAndWait(() -> NetworkDiscoveryGUI.main(new String[] { config.toString() }));
		gui = (NetworkDiscoveryGUI) NetworkDiscoveryGUITest.shownFrame();
		// Skips the login dialog by marking the session as logged in, then opens the main menu and
		// fires the navigator's Discovery Rules action as a menu choice would.
		SwingUtilities.invokeAndWait(() -> {
			gui.setLoggedIn(true);
			gui.dialog.dispose();
			gui.showMainMenu();
			gui.navigator.actionPerformed(new ActionEvent(this, 0, "Discovery Rules"));
		});
		holder = gui.treeHolders.get("DiscoveryRulesTreeProperties");
		// Cleared last so the requests made while opening the tree do not count in any test's
		// assertions.
		requests.clear();
	}

	/** Clicks the node of the path in the tree with the left button the way a user does, clickCount times in a row. */
	void click(TreePath path, int clickCount) throws Exception {
		// getPathBounds returns null for a node that is not shown, so the node's parent must
		// already be expanded. Round n sends press, release and click at 2,2 inside the node's
		// bounds with click count n. A clickCount of 2 therefore gives a single click followed by
		// a double click.
		SwingUtilities.invokeAndWait(() -> {
			Rectangle bounds = holder.tree.getPathBounds(path);
			for (int count = 1; count <= clickCount; count++) {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					holder.tree.dispatchEvent(new MouseEvent(holder.tree, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED
							? InputEvent.BUTTON1_DOWN_MASK : 0, bounds.x + 2, bounds.y + 2, count, false, MouseEvent.BUTTON1));
			}
		});
	}

	/**
	 * Searches only the children loaded so far, matching by toString. On a miss it fails and lists
	 * the names present, which usually means the level was never loaded.
	 */
	TreePath child(TreePath path, String name) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		for (int i = 0; i < node.getChildCount(); i++) {
			if (name.equals(node.getChildAt(i).toString()))
				return path.pathByAddingChild(node.getChildAt(i));
		}
		throw new AssertionError("no node " + name + " under " + path + ": " + children(path));
	}

	/**
	 * Child names in tree order, comma-joined with no trailing comma, so a node with the single
	 * child Hosts gives "Hosts"; tests compare these strings whole.
	 */
	String children(TreePath path) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < node.getChildCount(); i++)
			names.append(node.getChildAt(i)).append(i + 1 < node.getChildCount() ? "," : "");
		return names.toString();
	}

	/** Clicks the entry of the selected node's popup menu, as a user does; dialogs it opens are answered by the caller. */
	void menu(String command) {
		// Runs later instead of waiting, because doClick can open a modal dialog that would block
		// invokeAndWait until it is answered. The popup is chosen by the selected item's menuName,
		// and every entry whose action command matches is clicked.
		SwingUtilities.invokeLater(() -> {
			TreeItem item = (TreeItem) ((DefaultMutableTreeNode) holder.tree.getSelectionPath().getLastPathComponent()).getUserObject();
			for (Component entry : holder.popupMenus.get(item.menuName).getComponents()) {
				if (entry instanceof JMenuItem && command.equals(((JMenuItem) entry).getActionCommand()))
					((JMenuItem) entry).doClick();
			}
		});
	}

	/** Types the text into the input dialog the action opened and presses OK. */
	void enter(String text) throws Exception {
		JDialog input = waitForDialog("Input");
		SwingUtilities.invokeAndWait(() -> {
			find(input, JTextField.class).setText(text);
			button(input, "OK").doClick();
		});
	}

	/** Waits until the actions on the event thread are done; a server error dialog fails the test. */
	void idle() throws Exception {
		// The sleep lets work started by the action reach the event queue. The empty invokeAndWait
		// then returns only after everything queued before it has run. Any dialog still showing
		// after that is an unexpected message box, and its title and message become the failure.
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> {
		});
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing())
				throw new AssertionError(((JDialog) window).getTitle() + ": " + find((JDialog) window, JOptionPane.class).getMessage());
		}
	}

	/**
	 * A single click followed by idle, so the form and requests that the selection triggers are
	 * finished before the test goes on.
	 */
	void select(TreePath path) throws Exception {
		click(path, 1);
		idle();
	}

	/** The path of the item (Hosts or one of its children) with its children as the server lists them now. */
	TreePath reload(String item) throws Exception {
		// Reloads the root, then Hosts, then the item, each from the server and each before the
		// lookup below it, because child sees only loaded nodes. Only Hosts itself or a direct
		// child of Hosts can be named.
		SwingUtilities.invokeAndWait(() -> holder.loadNode(holder.rootPath, true));
		TreePath path = child(holder.rootPath, "Hosts");
		SwingUtilities.invokeAndWait(() -> holder.loadNode(path, true));
		TreePath itemPath = item.equals("Hosts") ? path : child(path, item);
		SwingUtilities.invokeAndWait(() -> holder.loadNode(itemPath, true));
		return itemPath;
	}

	/**
	 * Reads a file by its path relative to the copy's rules folder; a name such as extra/Ports2
	 * reaches a subfolder.
	 */
	static String rulesFile(String name) throws Exception {
		return Files.readString(Path.of(rules + name));
	}

	/**
	 * Sets the value directly on the field's component, then clicks save later, because the save
	 * ends in a message dialog that the caller waits for and closes.
	 */
	static void save(Controller form, String field, String value) throws Exception {
		SwingValues.setValue(form.model.fieldMap.get(field), value);
		SwingUtilities.invokeLater(() -> button(form.layoutPanel, "DiscoveryItemSave").doClick());
	}

	@Test
	void browseAndEdit() throws Exception {
		startAndOpenTree();
		assertTrue(holder.panel.isShowing());
		SwingUtilities.invokeAndWait(() -> holder.tree.expandPath(holder.rootPath));
		assertEquals("Hosts", children(holder.rootPath));
		TreePath hosts = child(holder.rootPath, "Hosts");
		click(hosts, 2);
		assertTrue(holder.tree.isExpanded(hosts));
		assertEquals("Ports,Services,strIpAddr,strHostName,strFirstRule,nRules,nHostId", children(hosts));
		assertEquals("DiscoveryItemProperties", gui.currentForm);
		TreePath field = child(hosts, "strHostName");
		click(field, 2);
		TreePath dataParser = child(field, "DataParser");
		click(dataParser, 2);
		TreePath parser = child(dataParser, "RegexFieldArrayParser(strHostName)");
		select(parser);
		assertEquals("ParserProperties", gui.currentForm);
		// The sample holds (\S+); the saved (\w+) must reach the Hosts file inside CDATA with its
		// backslash kept.
		assertEquals("(\\S+)", SwingValues.getValue(holder.editor.model.fieldMap.get("STRREGEX")));
		save(holder.editor, "STRREGEX", "(\\w+)");
		JDialog saved = waitForDialog("Save Discovery Item");
		assertEquals("Save Completed Successfully.", find(saved, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(saved::dispose);
		assertTrue(rulesFile("Hosts").contains("<strRegex><![CDATA[(\\w+)]]></strRegex>"), rulesFile("Hosts"));

		// Reloading gives the field node as the server lists it after the save, so the form shows
		// the stored values.
		select(child(reload("Hosts"), "strHostName"));
		assertEquals("FieldItemProperties", gui.currentForm);
		assertEquals("strHostName", SwingValues.getValue(holder.editor.model.fieldMap.get("STRTABLEFIELD")));
		// the SystemCommand method's own properties are shown too, and a save keeps them
		//U
		save(holder.editor, "STRTABLEFIELDDESCRIPTION", "Host name");
		SwingUtilities.invokeAndWait(waitForDialog("Save Discovery Item")::dispose);
		assertTrue(rulesFile("Hosts").contains("Host name"));
		assertTrue(rulesFile("Hosts").contains("<strScriptData>uname -n</strScriptData>"), rulesFile("Hosts"));

		// Reloads and reselects so the form holds the saved values, then clears the log. An empty
		// table field name must be refused by the GUI with a message, and no request may reach the
		// server.
		select(child(reload("Hosts"), "strHostName"));
		requests.clear();
		save(holder.editor, "STRTABLEFIELD", "");
		JDialog refused = waitForDialog("Save Item");
		assertEquals("Invalid Table Field name given.", find(refused, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(refused::dispose);
		assertTrue(requests.isEmpty(), requests.toString());
	}

	@Test
	void newCopyPasteMoveDeleteAndRefresh() throws Exception {
		startAndOpenTree();
		TreePath ports = reload("Ports");
		select(ports);
		// After the new field is created the selection moves to it, and the condition and child
		// item that follow are created from that selection. Both land in the Ports file; the item
		// also gets its own Banners file and is listed among Ports' children.
		menu("NewDiscoveryFieldItem");
		enter("strBanner");
		idle();
		assertTrue(rulesFile("Ports").contains("<strTableField>strBanner</strTableField>"));
		assertEquals("strBanner", holder.selectedPath.getLastPathComponent().toString());
		menu("NewDiscoveryCondition");
		enter("HasBanner");
		idle();
		assertTrue(rulesFile("Ports").contains("<strName>HasBanner</strName>"));
		menu("NewDiscoveryItem");
		enter("Banners");
		idle();
		assertTrue(rulesFile("Banners").contains("<strName>Banners</strName>"));
		assertTrue(rulesFile("Ports").contains("<strChildrenNameList>Banners</strChildrenNameList>"));

		ports = reload("Ports");
		select(child(ports, "strBanner"));
		// The copy is pasted after strIpAddr in Services, and the name prompt is answered with the
		// same name, strBanner.
		menu("CopyDiscoveryRulesEntry");
		idle();
		select(child(reload("Services"), "strIpAddr"));
		menu("PasteAfterDiscoveryRulesEntry");
		enter("strBanner");
		idle();
		assertTrue(rulesFile("Services").contains("<strTableField>strBanner</strTableField>"));

		TreePath services = reload("Services");
		// before records Services' children in order, so the move up is checked as a swap of the
		// two neighbours only.
		String before = children(services);
		select(child(services, "strBanner"));
		menu("MoveFieldItemUp");
		idle();
		services = reload("Services");
		assertEquals(before.replace("strIpAddr,strBanner", "strBanner,strIpAddr"), children(services));
		// Moving Ports down swaps it with Services in Hosts' children list, in the file and in the
		// reloaded tree alike.
		select(reload("Ports"));
		menu("MoveDiscoveryItemDown");
		idle();
		assertTrue(rulesFile("Hosts").contains("<strChildrenNameList>Services,Ports</strChildrenNameList>"));
		assertTrue(children(reload("Hosts")).startsWith("Services,Ports,"));

		select(child(reload("Services"), "strBanner"));
		menu("DeleteDiscoveryRulesEntry");
		idle();
		assertFalse(rulesFile("Services").contains("strBanner"));
		assertFalse(children(reload("Services")).contains("strBanner"));

		// The file is changed without the servlet knowing. Only a refresh from the root, sent with
		// Root as its data, makes the renamed condition appear.
		Files.writeString(Path.of(rules + "Ports"), rulesFile("Ports").replace("HasBanner", "HasText"));
		SwingUtilities.invokeAndWait(() -> holder.tree.setSelectionPath(holder.rootPath));
		requests.clear();
		menu("RefreshDiscoveryRulesTree");
		idle();
		assertEquals("RefreshDiscoveryRulesTree Root", requests.get(0));
		assertTrue(children(reload("Ports")).contains("HasText"));
	}

	/** The path with the node's children loaded from the server. */
	TreePath open(TreePath path) throws Exception {
		SwingUtilities.invokeAndWait(() -> holder.loadNode(path, true));
		return path;
	}

	/**
	 * Loads the node's children and returns the path to the last one, where newly created entries
	 * appear.
	 */
	TreePath last(TreePath path) throws Exception {
		return open(path).pathByAddingChild(((DefaultMutableTreeNode) path.getLastPathComponent()).getLastChild());
	}

	/**
	 * Counts the non-overlapping occurrences of part, taken literally. The limit -1 keeps trailing
	 * empty pieces, so "a<b>c<b>" split on "<b>" gives 3 pieces and a count of 2.
	 */
	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void dataParserNewPartsCopyCutPasteMoveAndDelete() throws Exception {
		startAndOpenTree();
		// Adds a second DataParser under strHostName, a regex parser inside it, a head position
		// inside that parser and a locator text inside the position; each step selects the newest
		// child through last.
		TreePath field = child(reload("Hosts"), "strHostName");
		select(field);
		menu("NewDataParser");
		idle();
		assertEquals(2, count(rulesFile("Hosts"), "<DataParser>"), rulesFile("Hosts"));
		TreePath parser = last(field);
		select(parser);
		menu("NewRegexFieldArrayParser");
		idle();
		select(last(parser));
		menu("NewPositionHead");
		idle();
		select(last(last(parser)));
		menu("NewLocatorText");
		idle();
		String hosts = rulesFile("Hosts");
		assertEquals(2, count(hosts, "RegexFieldArrayParser"), hosts);
		assertTrue(hosts.contains("HeadPosition") && hosts.contains("SkipText"), hosts);

		field = open(child(reload("Hosts"), "strHostName"));
		// The sample's parser is copied into the new DataParser, giving three regex parsers in the
		// file.
		select(child(open(child(field, "DataParser")), "RegexFieldArrayParser(strHostName)"));
		menu("CopyDataParserItem");
		idle();
		select(last(field));
		menu("PasteIntoDataParserItem");
		idle();
		assertEquals(3, count(rulesFile("Hosts"), "RegexFieldArrayParser"), rulesFile("Hosts"));

		field = open(child(reload("Hosts"), "strHostName"));
		// The new DataParser now holds the null parser followed by the pasted copy. Moving the
		// copy up makes it first, and the null parser, now last, is cut and pasted into the
		// original DataParser.
		select(last(last(field)));
		menu("MoveDataParserItemUp");
		idle();
		field = open(child(reload("Hosts"), "strHostName"));
		assertEquals("RegexFieldArrayParser(strHostName),RegexFieldArrayParser(null)", children(open(last(field))));
		select(last(last(field)));
		menu("CutDataParserItem");
		idle();
		select(child(field, "DataParser"));
		menu("PasteIntoDataParserItem");
		idle();
		field = open(child(reload("Hosts"), "strHostName"));
		assertEquals("RegexFieldArrayParser(strHostName),RegexFieldArrayParser(null)", children(open(child(field, "DataParser"))));
		assertEquals("RegexFieldArrayParser(strHostName)", children(open(last(field))));

		// Deleting the second DataParser, together with its remaining parser, leaves one
		// DataParser element and makes it strHostName's only child.
		select(last(field));
		menu("DeleteDataParserItem");
		idle();
		assertEquals(1, count(rulesFile("Hosts"), "<DataParser>"), rulesFile("Hosts"));
		assertEquals("DataParser", children(open(child(reload("Hosts"), "strHostName"))));
	}

	@Test
	void cutPasteToDirectoryBlowAndRunInventoryFromTheTree() throws Exception {
		startAndOpenTree();
		// A new subfolder appears as a tree node only after the refresh from the root.
		Files.createDirectories(Path.of(rules + "extra"));
		SwingUtilities.invokeAndWait(() -> holder.tree.setSelectionPath(holder.rootPath));
		menu("RefreshDiscoveryRulesTree");
		idle();
		select(reload("Ports"));
		menu("CopyDiscoveryRulesEntry");
		idle();
		select(child(holder.rootPath, "extra"));
		// Pasting into a folder writes a new rules file there under the entered name and leaves
		// Ports unchanged.
		menu("PasteDiscoveryRulesToDirectory");
		enter("Ports2");
		idle();
		assertTrue(rulesFile("extra/Ports2").contains("<strName>Ports2</strName>"), rulesFile("extra/Ports2"));
		assertTrue(rulesFile("Ports").contains("<strTableField>nPort</strTableField>"));

		// Unlike a copy, the cut removes nPort from Ports once it is pasted into Services under
		// its new name.
		select(child(reload("Ports"), "nPort"));
		menu("CutDiscoveryRulesEntry");
		idle();
		select(child(reload("Services"), "strIpAddr"));
		menu("PasteAfterDiscoveryRulesEntry");
		enter("nPortOfPorts");
		idle();
		assertTrue(rulesFile("Services").contains("<strTableField>nPortOfPorts</strTableField>"));
		assertFalse(rulesFile("Ports").contains("<strTableField>nPort</strTableField>"), rulesFile("Ports"));

		TreePath hosts = child(holder.rootPath, "Hosts");
		select(hosts);
		// Blow expands the whole subtree, so a parser three levels below Hosts is visible without
		// loading each level by hand.
		menu("BlowDiscoveryRulesTree");
		idle();
		TreePath parser = child(child(child(hosts, "strHostName"), "DataParser"), "RegexFieldArrayParser(strHostName)");
		assertTrue(holder.tree.isVisible(parser));

		// The chosen parameters file is copied to a temporary file whose path is the third
		// space-separated word of the job command, and that file's content must match.
		Path parameters = Files.writeString(dir.resolve("params.txt"), "community=public\n");
		select(hosts);
		menu("RunInventoryFromTree");
		JDialog open = waitForDialog("Select parameters file:");
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JFileChooser chooser = find(open, javax.swing.JFileChooser.class);
			chooser.setSelectedFile(parameters.toFile());
			chooser.approveSelection();
		});
		JDialog answer = waitForDialog("Job Request:");
		assertEquals("GUI Launched:Run Inventory process", find(answer, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(answer::dispose);
		ResultSetParser jobs = DatabaseUtil.execute(con, "SELECT strCommand FROM tblJobs ORDER BY nJobId DESC", DatabaseOperation.Query);
		assertTrue(jobs.next() && jobs.getString(1).contains("bin/runinventory Hosts " + dir.resolve("install") + "/temp/temp"), jobs.getString(1));
		assertEquals("community=public\n", Files.readString(Path.of(jobs.getString(1).split(" ")[2])));

		// a cancelled choice starts no job
		select(hosts);
		// Cleared after the selection, so only requests caused by the cancelled run would be
		// logged.
		requests.clear();
		menu("RunInventoryFromTree");
		JDialog cancelled = waitForDialog("Select parameters file:");
		SwingUtilities.invokeAndWait(() -> find(cancelled, javax.swing.JFileChooser.class).cancelSelection());
		idle();
		assertTrue(requests.isEmpty(), requests.toString());
	}

	@Test
	void runDiscoveryAndInventoryFromTheMenuScheduleOneJobEachAndShowTheAnswer() throws Exception {
		startAndOpenTree();
		String install = dir.resolve("install") + "/";
		// Each row pairs a navigator command with the job command it must queue, relative to the
		// install folder. The inventory command is reported in the dialog as Run Inventory
		// process.
		String[][] commands = { { "Run Hosts Inventory", "bin/runinventory Hosts " },
				{ "Run Discovery", "bin/discovernet ALL " + install + "conf/provisioning.csv " },
				{ "Add Arp Info to Provision File", "bin/buildprovisionfromarp " + install + "conf/provisioning.csv " },
				{ "Run Arp Provisioning and Discovery", "bin/discovernetwitharp ALL " + install + "conf/provisioning.csv " } };
		for (String[] command : commands) {
			requests.clear();
			// Runs later because the action ends in a modal answer dialog.
			SwingUtilities.invokeLater(() -> gui.navigator.actionPerformed(new ActionEvent(this, 0, command[0])));
			JDialog answer = waitForDialog("Job Request:");
			assertEquals("GUI Launched:" + (command[0].startsWith("Run Hosts") ? "Run Inventory process" : command[0]),
					find(answer, JOptionPane.class).getMessage());
			SwingUtilities.invokeAndWait(answer::dispose);
			idle();
			// Each menu choice must send exactly one request to the server.
			assertEquals(1, requests.size(), requests.toString());
			ResultSetParser jobs = DatabaseUtil.execute(con, "SELECT strCommand FROM tblJobs ORDER BY nJobId DESC", DatabaseOperation.Query);
			assertTrue(jobs.next() && jobs.getString(1).equals(install + command[1]), jobs.getString(1));
			// the job is done before the next one may be asked for
			DatabaseUtil.execute(con, "DELETE FROM tblJobs", DatabaseOperation.NonQuery);
		}
	}

	@Test
	void runInventoryFromTheSelectedRecordOfTheHostsReport() throws Exception {
		startAndOpenTree();
		// Inserted straight into the database so the Hosts report lists it once Refresh is
		// pressed.
		DatabaseUtil.execute(con, "INSERT INTO tblHosts (strIpAddr, strHostName) VALUES ('127.0.0.5', 'epsilon')", DatabaseOperation.NonQuery);
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JMenu reports = gui.getJMenuBar().getMenu(2);
			for (int i = 0; i < reports.getItemCount(); i++) {
				if ("Hosts".equals(reports.getItem(i).getText()))
					reports.getItem(i).doClick();
			}
		});
		com.brirevex.FormState hosts = (com.brirevex.FormState) gui.controllers.get("HostsReport");
		SwingUtilities.invokeAndWait(() -> {
			button(gui.getContentPane(), "Refresh").doClick();
			// Ticking the box in the last column of row 0 marks that record as the selected one.
			hosts.resultTable.table.setValueAt(true, 0, hosts.resultTable.table.getColumnCount() - 1);
		});
		SwingUtilities.invokeLater(() -> button(gui.getContentPane(), "Inventory_on_selected_record").doClick());
		JDialog answer = waitForDialog("Discovery Job was scheduled.");
		assertEquals("GUI Launched:Inventory_on_selected_record", find(answer, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(answer::dispose);
		idle();
		ResultSetParser jobs = DatabaseUtil.execute(con, "SELECT strCommand FROM tblJobs ORDER BY nJobId DESC", DatabaseOperation.Query);
		// The parameters file is written under install/temp with an Inventory. prefix and holds
		// the selected record's fields. Upper-casing makes the check ignore the letter case of
		// names and values.
		assertTrue(jobs.next() && jobs.getString(1).contains("bin/runinventory Hosts " + dir.resolve("install") + "/temp/Inventory."), jobs.getString(1));
		assertTrue(Files.readString(Path.of(jobs.getString(1).split(" ")[2])).toUpperCase().contains("STRHOSTNAME=EPSILON"));
	}
}
