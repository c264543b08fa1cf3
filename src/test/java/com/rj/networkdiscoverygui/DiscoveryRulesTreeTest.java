package com.rj.networkdiscoverygui;

import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.button;
import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.find;
import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.Base64Codec;
import com.brirevex.TreePanel;
import com.rj.common.swing.SwingValues;
import com.rj.common.xmlparser.Document;
import com.sun.net.httpserver.HttpServer;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules tree of the running GUI against a local server answering in the servlet's reply form
 * with answers shaped like the servlet's rules commands (the servlet itself does not build yet).
 */
class DiscoveryRulesTreeTest {

	static final String ROOT = item("Hosts", "/Hosts", "Directory", 0, "/Hosts", null) + item("Switches", "Switches", "DiscoveryItem", 1, "Switches", null);
	static final String SWITCHES = item("IsUp", "Switches:IsUp", "DiscoveryCondition", 0, "IsUp", "Ping")
			+ item("IpAddress", "Switches:2", "FieldItem", 1, "2", "Snmp") + item("Ports", "Ports", "DiscoveryItem", 0, "Ports", null);

	@TempDir
	static Path dir;
	static HttpServer server;
	static Path config;
	static List<String> requests = new ArrayList<String>();
	NetworkDiscoveryGUI gui;
	TreePanel holder;

	static String item(String name, String fullName, String type, int children, String id, String subType) {
		return "<Item><Name>" + name + "</Name><strFullName>" + fullName + "</strFullName><Type>" + type + "</Type>"
				+ (subType == null ? "" : "<SubType>" + subType + "</SubType>") + "<HaveChildren>" + children + "</HaveChildren><ID>" + id + "</ID></Item>";
	}

	static String answer(String command, String data) {
		switch (command) {
		case "GetDiscoveryRulesChild":
			return data.equals("Root") ? ROOT : data.equals("Switches") ? SWITCHES : "";
		case "GetDiscoveryRulesProperties":
			return "<Parameter><Key>STRTABLEFIELD</Key><Value>IpAddress</Value></Parameter><Parameter><Key>STRMETHOD</Key><Value>Snmp</Value></Parameter>";
		case "SaveDiscoveryRulesProperties":
			return "Discovery item saved.";
		case "Run Discovery":
			return "Discovery process scheduled.";
		default:
			return "Done";
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/networkdiscovery/NetworkDiscovery", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Document request = new Document(URLDecoder.decode(body.substring("RequestXML=".length()), StandardCharsets.UTF_8));
			String command = request.getValue("strCommand");
			String data = request.getValue("strData", "");
			synchronized (requests) {
				requests.add(command + " " + data);
			}
			byte[] bytes = ("<root><ReturnCode>0</ReturnCode><Result>" + ("Login".equals(command) ? "Role=administrator" : answer(command, data))
					+ "</Result></root>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		Path ini = dir.resolve("ConnectionInfo.ini");
		Files.writeString(ini, "[General]\nServerURL=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
		config = dir.resolve("ConfigGUI.xml");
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
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	void startAndOpenTree() throws Exception {
		SwingUtilities.invokeAndWait(() -> NetworkDiscoveryGUI.main(new String[] { config.toString() }));
		gui = (NetworkDiscoveryGUI) NetworkDiscoveryGUITest.shownFrame();
		SwingUtilities.invokeAndWait(() -> {
			gui.setLoggedIn(true);
			gui.dialog.dispose();
			gui.showMainMenu();
			gui.navigator.actionPerformed(new ActionEvent(this, 0, "Discovery Rules"));
		});
		holder = gui.treeHolders.get("DiscoveryRulesTreeProperties");
		requests.clear();
	}

	/** Clicks the node of the path in the tree the way a user does, clickCount times. */
	void click(TreePath path, int clickCount) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Rectangle bounds = holder.tree.getPathBounds(path);
			holder.tree.dispatchEvent(new MouseEvent(holder.tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 2, bounds.y + 2, clickCount, false));
		});
	}

	TreePath child(TreePath path, String name) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		for (int i = 0; i < node.getChildCount(); i++) {
			if (name.equals(node.getChildAt(i).toString()))
				return path.pathByAddingChild(node.getChildAt(i));
		}
		throw new AssertionError("no node " + name + " under " + path);
	}

	String children(TreePath path) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < node.getChildCount(); i++)
			names.append(node.getChildAt(i)).append(i + 1 < node.getChildCount() ? "," : "");
		return names.toString();
	}

	@Test
	void expandingLoadsChildrenAndSelectingANodeShowsItsPropertiesWhichSaveSends() throws Exception {
		startAndOpenTree();
		assertTrue(holder.panel.isShowing());
		SwingUtilities.invokeAndWait(() -> holder.tree.expandPath(holder.rootPath));
		assertEquals("Hosts,Switches", children(holder.rootPath), requests.toString());

		TreePath switches = child(holder.rootPath, "Switches");
		click(switches, 2);
		assertTrue(holder.tree.isExpanded(switches));
		assertEquals("IsUp,IpAddress,Ports", children(switches));
		assertEquals(List.of("GetDiscoveryRulesChild Root", "GetDiscoveryRulesChild Switches", "GetDiscoveryRulesProperties Switches"), requests);

		TreePath field = child(switches, "IpAddress");
		click(field, 1);
		assertEquals("FieldItemProperties", gui.currentForm);
		assertEquals("IpAddress", SwingValues.getValue(holder.editor.model.fieldMap.get("STRTABLEFIELD")));

		requests.clear();
		SwingValues.setValue(holder.editor.model.fieldMap.get("STRTABLEFIELD"), "Address");
		SwingUtilities.invokeLater(() -> button(holder.editor.layoutPanel, "DiscoveryItemSave").doClick());
		JDialog saved = waitForDialog("Save Discovery Item");
		assertEquals("Discovery item saved.", find(saved, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(saved::dispose);
		String save = requests.get(0);
		assertTrue(save.startsWith("SaveDiscoveryRulesProperties "));
		String data = Base64Codec.decode(save.substring("SaveDiscoveryRulesProperties ".length()));
		assertTrue(data.startsWith("<Data><ItemName>Switches:2</ItemName>"), data);
		assertTrue(data.contains("<Key>strTableField</Key><Value><![CDATA[Address]]></Value>"), data);

		requests.clear();
		TreePath reloadedSwitches = child(holder.rootPath, "Switches");
		SwingUtilities.invokeAndWait(() -> holder.tree.expandPath(reloadedSwitches));
		TreePath reloaded = child(reloadedSwitches, "IpAddress");
		click(reloaded, 1);
		requests.clear();
		SwingValues.setValue(holder.editor.model.fieldMap.get("STRTABLEFIELD"), "");
		SwingUtilities.invokeLater(() -> button(holder.editor.layoutPanel, "DiscoveryItemSave").doClick());
		JDialog refused = waitForDialog("Save Item");
		assertEquals("Invalid Table Field name given.", find(refused, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(refused::dispose);
		assertTrue(requests.isEmpty(), requests.toString());
	}

	@Test
	void runDiscoveryFromTheMenuSendsOneJobRequestAndShowsTheAnswer() throws Exception {
		startAndOpenTree();
		SwingUtilities.invokeLater(() -> gui.navigator.actionPerformed(new ActionEvent(this, 0, "Run Discovery")));
		JDialog answer = waitForDialog("Job Request:");
		assertEquals("Discovery process scheduled.", find(answer, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(answer::dispose);
		Thread.sleep(500);
		assertEquals(List.of("Run Discovery "), requests);
	}
}
