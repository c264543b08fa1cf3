/*
 * Drives the Swing client end to end: a JDK HttpServer on a free loopback port answers the
 * NetworkDiscovery endpoint, and a copy of the installed ConfigGUI.xml is pointed at a generated
 * ConnectionInfo.ini that names that port. Each GUI test starts the program through main on the
 * event thread and finds its showing frame. It fills the Login form through that form's controller
 * and clicks buttons found by walking the component tree. Windows outlive a test in the AWT window
 * list, so each one is disposed after every test. The Cancel case runs in a child JVM because it
 * expects the whole process to end with status 0.
 */
package com.rj.networkdiscoverygui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.Controller;
import com.rj.common.swing.SwingValues;
import com.rj.common.xmlparser.Document;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI started from the sample ConfigGUI.xml against a local server that answers Login the way
 * the servlet does: ReturnCode 0 for user admin with password "secret", -1 otherwise.
 */
class NetworkDiscoveryGUITest {

	@TempDir
	static Path dir;
	static HttpServer server;
	static Path config;
	NetworkDiscoveryGUI gui;

	@BeforeAll
	static void startServer() throws Exception {
		// The server accepts only a Password equal to the Base64 text of the MD5 digest of
		// "secret", so the login tests pass only if the GUI sends the password hashed that way.
		String password = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("secret".getBytes()));
		// Port 0 lets the system pick a free port; the real one is read back through getAddress
		// when the ini file is written.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/networkdiscovery/NetworkDiscovery", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The body is expected as a form post "RequestXML=<url-encoded XML>": the field name
			// is cut off by length, and the rest is decoded and parsed.
			Document request = new Document(URLDecoder.decode(body.substring("RequestXML=".length()), StandardCharsets.UTF_8));
			boolean accepted = "admin".equals(request.getValue("User")) && password.equals(request.getValue("Password"));
			// Credentials are checked before the command, so a bad login gets ReturnCode -1 for
			// any command. A good one gets Role=administrator for Login and ReturnCode 0 with
			// "Command not found." for anything else.
			String reply = !accepted ? "<root><ReturnCode>-1</ReturnCode><Result>Invalid credentials supplied.</Result></root>"
					: "Login".equals(request.getValue("strCommand")) ? "<root><ReturnCode>0</ReturnCode><Result>Role=administrator</Result></root>"
					: "<root><ReturnCode>0</ReturnCode><Result>Command not found.</Result></root>";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// The length sent is the exact byte count, so the full reply must be written before
			// the exchange is closed.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();

		Path ini = dir.resolve("ConnectionInfo.ini");
		Files.writeString(ini, "[General]\nServerURL=http://127.0.0.1:" + server.getAddress().getPort() + "\nUser=\nPassword=\n");
		config = dir.resolve("ConfigGUI.xml");
		// The sample is read relative to the working directory, so the tests must run from the
		// project root. Each ConnectionInfoPath is redirected to the temporary ini, and every
		// FileName element is removed.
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
		// Runs on the event thread. Disposed frames stop showing, so shownFrame in the next test
		// cannot pick up this test's window.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	@Test
	void withoutArgumentTheUsageLineIsPrinted() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is swapped only around main and restored in finally, so a failure cannot
		// leave System.out captured.
		System.setOut(new PrintStream(out));
		try {
			NetworkDiscoveryGUI.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("Format:NetworkDiscoveryGUI  ConfigGUI.xml", out.toString().trim());
	}

	@Test
	void theWindowOpensWithTheLoginDialogAndALoginShowsTheMenusAndTheToolBar() throws Exception {
		start();
		assertEquals("Login", gui.dialog.getTitle());
		assertTrue(gui.dialog.isShowing());
		assertNull(gui.getJMenuBar());

		enter("admin", "secret");
		// The assertions that follow run right after the click, so the login request must complete
		// within the click's handling.
		SwingUtilities.invokeAndWait(() -> button(gui.dialog, "Login").doClick());

		assertTrue(gui.loggedIn);
		// A successful login clears the dialog field and shows the Logo form.
		assertNull(gui.dialog);
		assertEquals("Logo", gui.currentForm);
		JMenuBar menuBar = gui.getJMenuBar();
		assertEquals("Discovery", menuBar.getMenu(0).getText());
		assertEquals("Administration", menuBar.getMenu(1).getText());
		assertEquals(2, find(gui.getContentPane(), JToolBar.class).getComponentCount());
	}

	@Test
	void aWrongPasswordIsRefusedAndTheLoginDialogStays() throws Exception {
		start();
		enter("admin", "wrong");
		// The click is queued with invokeLater so the test thread stays free to find and close the
		// error dialog while the event thread handles the click.
		SwingUtilities.invokeLater(() -> button(gui.dialog, "Login").doClick());

		JDialog error = waitForDialog("Server request");
		assertEquals("Invalid credentials supplied.", find(error, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(error::dispose);

		// The Login dialog comes back on the event thread after the error is closed, so it is
		// polled for rather than checked at once.
		waitFor(() -> gui.dialog != null && gui.dialog.isShowing());
		assertEquals("Login", gui.dialog.getTitle());
		assertFalse(gui.loggedIn);
		assertNull(gui.getJMenuBar());
	}

	@Test
	void cancelOnTheLoginDialogEndsTheProgram() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				CancelLogin.class.getName(), config.toString()).inheritIO().start();
		// waitFor returning true means the child ended within 60 seconds. Exit value 0
		// distinguishes a real end from CancelLogin's fallback exit of 1.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	@Test
	void aMenuItemOpensItsFormAndAToolBarButtonDoesWhatItsMenuItemDoes() throws Exception {
		start();
		enter("admin", "secret");
		SwingUtilities.invokeAndWait(() -> button(gui.dialog, "Login").doClick());

		SwingUtilities.invokeAndWait(() -> menuItem("Discovery", "Discovery Jobs Status").doClick());
		assertShown("JobStatusReport");

		SwingUtilities.invokeAndWait(() -> menuItem("Administration", "Users management").doClick());
		assertShown("Users");

		SwingUtilities.invokeAndWait(() -> button(find(gui.getContentPane(), JToolBar.class), "Discovery Jobs Status").doClick());
		assertShown("JobStatusReport");
	}

	/** Starts the GUI and presses Cancel on its Login dialog; exits with 1 when the program goes on running. */
	public static class CancelLogin {
		public static void main(String[] args) throws Exception {
			NetworkDiscoveryGUI.main(args);
			NetworkDiscoveryGUI gui = (NetworkDiscoveryGUI) shownFrame();
			SwingUtilities.invokeLater(() -> button(gui.dialog, "Cancel").doClick());
			// If Cancel ends the process, this sleep never finishes. Otherwise the fallback exit
			// reports 1 after 30 seconds.
			Thread.sleep(30000);
			System.exit(1);
		}
	}

	void start() throws Exception {
		// main runs inside invokeAndWait, so the frame is built before shownFrame looks for it.
		SwingUtilities.invokeAndWait(() -> NetworkDiscoveryGUI.main(new String[] { config.toString() }));
		gui = (NetworkDiscoveryGUI) shownFrame();
	}

	void enter(String user, String password) {
		// The values go straight into the Login model's fields, keyed STRUSERNAME and STRPASSWORD,
		// instead of being typed.
		Controller login = gui.controllers.get("Login");
		SwingValues.setValue(login.model.fieldMap.get("STRUSERNAME"), user);
		SwingValues.setValue(login.model.fieldMap.get("STRPASSWORD"), password);
	}

	void assertShown(String form) {
		assertEquals(form, gui.currentForm);
		// The form's panel is expected as the content pane's child at index 1.
		assertSame(gui.controllers.get(form).layoutPanel, gui.getContentPane().getComponent(1));
	}

	AbstractButton menuItem(String menu, String item) {
		JMenuBar menuBar = gui.getJMenuBar();
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu jMenu = menuBar.getMenu(i);
			// The text test in the loop condition skips non-matching menus. The first item with
			// matching text wins.
			for (int j = 0; jMenu.getText().equals(menu) && j < jMenu.getItemCount(); j++) {
				if (jMenu.getItem(j).getText().equals(item))
					return jMenu.getItem(j);
			}
		}
		throw new AssertionError("no menu item " + menu + "/" + item);
	}

	static Frame shownFrame() {
		// getFrames still lists disposed frames, so only a showing NetworkDiscoveryGUI counts.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof NetworkDiscoveryGUI && frame.isShowing())
				return frame;
		}
		throw new AssertionError("no window");
	}

	/**
	 * Searches depth first and returns the first button with this text, or null. A missing button
	 * therefore surfaces as a NullPointerException at doClick.
	 */
	static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
				return (AbstractButton) component;
			if (component instanceof Container) {
				AbstractButton button = button((Container) component, text);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	/**
	 * Depth first, parents before children: a container that matches is returned without searching
	 * inside it.
	 */
	static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static JDialog waitForDialog(String title) throws Exception {
		// Polls every window up to 100 times at 100 ms, about 10 seconds in all.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
					return (JDialog) window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		// The condition is evaluated once more, so one that turns true during the last sleep still
		// passes.
		assertTrue(condition.getAsBoolean());
	}
}
