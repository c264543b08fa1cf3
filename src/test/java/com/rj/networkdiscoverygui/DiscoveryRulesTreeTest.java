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
import com.rj.common.tomcat.AbstractServerSideUtilities;
import com.rj.common.xmlparser.XmlElement;
import com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilities;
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
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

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
 * The rules tree of the running GUI, its requests answered by the servlet at executeCommand (behind
 * the licence check) on a copy of the sample installation folder and its rules files.
 */
class DiscoveryRulesTreeTest {

	@TempDir
	static Path dir;
	static HttpServer server;
	static Path config;
	static String rules;
	static NetworkDiscoveryServerSideUtilities servlet;
	static Connection con;
	static List<String> requests = new ArrayList<String>();
	NetworkDiscoveryGUI gui;
	TreePanel holder;

	@BeforeAll
	static void startServer() throws Exception {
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
		String root = dir.resolve("install") + "/";
		rules = root + "conf/discoveryrules/";
		Path serverConfig = dir.resolve("NetworkDiscoveryServer.xml");
		String text = Files.readString(Path.of("install/conf/NetworkDiscoveryServer.xml"));
		if (!text.contains("strDiscoveryRulesDir"))
			text = text.replace("</RootDir>", "</RootDir><strDiscoveryRulesDir>install/conf/discoveryrules</strDiscoveryRulesDir>");
		Files.writeString(serverConfig, text.replace("install/", root));
		AbstractServerSideUtilities.config = null;
		AbstractServerSideUtilities.connectionPool = null;
		servlet = new NetworkDiscoveryServerSideUtilities();
		con = servlet.initialize(serverConfig.toString());
		servlet.executeCommand(con, "RefreshDiscoveryRulesTree", "");

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/networkdiscovery/NetworkDiscovery", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Document request = new Document(URLDecoder.decode(body.substring("RequestXML=".length()), StandardCharsets.UTF_8));
			String command = request.getValue("strCommand");
			String data = ((XmlElement) request.getElements("strData").get(0)).getContent(request);
			String reply;
			synchronized (requests) {
				requests.add(command + " " + data);
				try {
					reply = "<ReturnCode>0</ReturnCode><Result>" + servlet.executeCommand(con, command, data) + "</Result>";
				} catch (Throwable e) {
					reply = "<ReturnCode>-1</ReturnCode><Result><![CDATA[" + e + "]]></Result>";
				}
			}
			byte[] bytes = ("<root>" + reply + "</root>").getBytes(StandardCharsets.UTF_8);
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
	void browseAndEdit() throws Exception {
		startAndOpenTree();
		assertTrue(holder.panel.isShowing());
		SwingUtilities.invokeAndWait(() -> holder.tree.expandPath(holder.rootPath));
		System.out.println("ROOT " + children(holder.rootPath) + requests);
		TreePath hosts = child(holder.rootPath, "Hosts");
		click(hosts, 2);
		System.out.println("HOSTS " + children(hosts) + requests);
		TreePath field = child(hosts, "strHostName");
		click(field, 2);
		System.out.println("FIELD " + children(field) + requests);
		TreePath parser = child(field, "DataParser");
		click(parser, 2);
		System.out.println("PARSER " + children(parser) + requests + gui.currentForm);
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
