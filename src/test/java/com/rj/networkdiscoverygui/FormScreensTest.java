/*
 * Exercises the GUI's report, record, settings-file, CSV, user, event, graph and database-table
 * screens against an in-process HTTP server that hands every request to a
 * CommonServerSideUtilities servlet working on a temporary copy of the sample installation. start
 * rewrites the copied XML configs to point at that copy, turns credential checks off and writes
 * ConnectionInfo.ini with the server's port. It then launches the GUI and logs in once; all tests
 * share that one window and database, and stop disposes the windows and the server. Helpers open
 * menu entries, set field values, tick result rows, press buttons and answer the message boxes
 * those buttons raise.
 */
package com.rj.networkdiscoverygui;

import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.button;
import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.find;
import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.waitFor;
import static com.rj.networkdiscoverygui.NetworkDiscoveryGUITest.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.DbTableEditor;
import com.brirevex.DbTableList;
import com.brirevex.ExceptionFormatter;
import com.brirevex.FormState;
import com.brirevex.ResultTable;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.swing.SwingValues;
import com.rj.common.xmlparser.Document;
import com.rj.common.tomcat.CommonServerSideUtilities;
import com.rj.common.tomcat.RrdCommandsTest;
import com.rj.discovery.DiscoveryEngineTest;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report, record, file, user, event, graph and database-table screens of the running GUI, opened
 * from the sample menus and panels on a copy of the installation folder. Each request is answered by
 * the servlet's executeCommand (behind the licence check) on that copy's database and files.
 */
class FormScreensTest {

	@TempDir
	static Path dir;
	static String root;
	static HttpServer server;
	static Connection con;
	/**
	 * One GUI serves the whole class, so each test opens the form it needs through the menus
	 * instead of relying on where the last test left it.
	 */
	static NetworkDiscoveryGUI gui;

	@BeforeAll
	static void start() throws Exception {
		// copySample returns the copy's install folder. Every XML file under its conf folder is
		// rewritten so that install/ paths point into the copy.
		root = DiscoveryEngineTest.copySample(dir) + "/";
		try (Stream<Path> files = Files.walk(Path.of(root + "conf"))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
				Files.writeString(file, Files.readString(file).replace("install/", root));
			}
		}
		String config = root + "conf/NetworkDiscoveryServer.xml";
		// Checking credentials is the servlet's part; the GUI's requests go straight to executeCommand.
		Files.writeString(Path.of(config), Files.readString(Path.of(config)).replace("<isCheckCredentials>true", "<isCheckCredentials>false"));
		com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilitiesTest.resetServlet();
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		con = servlet.initialize(config);
		servlet.executeCommand(con, "ReloadInternalBlocks", "");

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/networkdiscovery/NetworkDiscovery", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Document request = new Document(URLDecoder.decode(body.substring("RequestXML=".length()), StandardCharsets.UTF_8));
			String reply;
			try {
				reply = "<ReturnCode>0</ReturnCode><Result>" + servlet.executeCommand(con, request.getValue("strCommand"),
						request.getElements("strData").get(0).getContent(request)) + "</Result>";
			} catch (Throwable e) {
				// Failures come back with return code -1 and a summarized exception text inside
				// CDATA.
				reply = "<ReturnCode>-1</ReturnCode><Result><![CDATA[" + ExceptionFormatter.summarize(e) + "]]></Result>";
			}
			byte[] bytes = ("<root>" + reply + "</root>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Written only after start, once the chosen port is known; filesAndCsvTable later checks
		// that the GUI rewrites Verbose in this same file.
		Files.writeString(Path.of(root + "conf/gui/ConnectionInfo.ini"), "[General]\nServerURL=http://127.0.0.1:"
				+ server.getAddress().getPort() + "\nVerbose=INFO\nUser=admin\nPassword=\n");

		SwingUtilities.invokeAndWait(() -> NetworkDiscoveryGUI.main(new String[] { root + "conf/ConfigGUI.xml" }));
		gui = (NetworkDiscoveryGUI) NetworkDiscoveryGUITest.shownFrame();
		// Logs in once, and the session is reused by every test.
		SwingUtilities.invokeAndWait(() -> button(gui.dialog, "Login").doClick());
	}

	@AfterAll
	static void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		server.stop(0);
	}

	/**
	 * The first column of every result row, as strings in result order.
	 */
	static ArrayList<String> column(String sql) {
		ArrayList<String> values = new ArrayList<String>();
		ResultSetParser rs = DatabaseUtil.execute(con, sql, DatabaseOperation.Query);
		while (rs.next())
			values.add(rs.getString(1));
		return values;
	}

	static FormState open(String menu, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Reports is the third menu of the bar, and any other name maps to the second. Each
			// entry with exactly that text is clicked, and the current form is returned if it is a
			// FormState, otherwise null.
			JMenu jMenu = gui.getJMenuBar().getMenu(menu.equals("Reports") ? 2 : 1);
			for (int i = 0; i < jMenu.getItemCount(); i++) {
				if (jMenu.getItem(i).getText().equals(item))
					jMenu.getItem(i).doClick();
			}
		});
		return gui.controllers.get(gui.currentForm) instanceof FormState form ? form : null;
	}

	static void set(String form, String field, String value) throws Exception {
		// Keys in the model's field map are upper case, so callers may pass the mixed-case names
		// of the form definitions.
		SwingUtilities.invokeAndWait(() -> SwingValues.setValue(gui.controllers.get(form).model.fieldMap.get(field.toUpperCase()), value));
	}

	/** Types the value into the action's input field shown on the form. */
	static void setAction(FormState form, String action, String value) throws Exception {
		// Sends one KEY_TYPED event per character, so the text is appended to what the field holds
		// and goes through the field's own key handling. The field must be showing on the form.
		JTextField field = (JTextField) form.formMap.get(action).inputControl.component;
		assertTrue(field.isShowing(), action);
		SwingUtilities.invokeAndWait(() -> {
			for (char c : value.toCharArray())
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
		});
	}

	static void press(String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(gui.getContentPane(), label).doClick());
	}

	/** Presses the button and closes the message box titled title with value; returns its message. */
	static Object press(String label, String title, Object value) throws Exception {
		// While a GUI dialog is open its buttons are searched there, otherwise on the main content
		// pane. The click runs later because it ends in a modal message box.
		AbstractButton button = button(gui.dialog != null ? gui.dialog.getContentPane() : gui.getContentPane(), label);
		SwingUtilities.invokeLater(button::doClick);
		return answer(title, value);
	}

	static Object answer(String title, Object value) throws Exception {
		JDialog dialog = waitForDialog(title);
		JOptionPane pane = find(dialog, JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> {
			// For an input pane, value is entered and OK is chosen; for a message or confirm pane,
			// value is the option chosen. The empty invokeAndWait waits for the work that closing
			// the pane queues before the message is returned.
			if (pane.getWantsInput())
				pane.setInputValue(value);
			pane.setValue(pane.getWantsInput() ? JOptionPane.OK_OPTION : value);
		});
		SwingUtilities.invokeAndWait(() -> {
		});
		return pane.getMessage();
	}

	/**
	 * Every cell except the last column, which holds the selection checkbox, turned into a string,
	 * so an empty cell becomes "null".
	 */
	static ArrayList<ArrayList<String>> rows(FormState form) {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		JTable table = form.resultTable.table;
		for (int row = 0; row < table.getRowCount(); row++) {
			ArrayList<String> values = new ArrayList<String>();
			for (int col = 0; col < table.getColumnCount() - 1; col++)
				values.add(String.valueOf(table.getValueAt(row, col)));
			rows.add(values);
		}
		return rows;
	}

	/**
	 * Clears all ticks first, so only the given rows end up selected. Indexes are view rows, which
	 * differ from load order once the table is sorted.
	 */
	static void select(FormState form, int... rows) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			form.resultTable.setAllSelected(false);
			for (int row : rows)
				form.resultTable.table.setValueAt(true, row, form.resultTable.table.getColumnCount() - 1);
		});
	}

	@Test
	void reportsAndRecords() throws Exception {
		FormState hosts = open("Reports", "Hosts");
		// Three hosts are added through the record form. Their Rules values 9, 100 and 10 make
		// numeric and text order differ.
		for (String[] host : new String[][] { { "127.0.0.2", "alpha", "9" }, { "127.0.0.3", "beta", "100" }, { "127.0.0.4", "beta", "10" } }) {
			press("Add_Record_To_Table");
			assertEquals("HostRecord", gui.currentForm);
			set("HostRecord", "strIpAddr", host[0]);
			set("HostRecord", "strHostName", host[1]);
			set("HostRecord", "nRules", host[2]);
			press("Save_Record_In_Table");
		}
		assertEquals("HostsReport", gui.currentForm);
		assertEquals("[[127.0.0.2, alpha, 9], [127.0.0.3, beta, 100], [127.0.0.4, beta, 10]]", rows(hosts).toString());

		select(hosts, 0);
		press("Update_Record_In_Table");
		assertEquals("alpha", SwingValues.getValue(gui.controllers.get("HostRecord").model.fieldMap.get("STRHOSTNAME")));
		set("HostRecord", "strHostName", "gamma");
		press("Save_Record_In_Table");
		assertEquals("[gamma]", column("SELECT strHostName FROM tblHosts WHERE strIpAddr = '127.0.0.2'").toString());

		// A click on the header of the Rules column sorts by number, a second one the other way.
		ResultTable resultTable = hosts.resultTable;
		for (String order : new String[] { "[9, 10, 100]", "[100, 10, 9]" }) {
			// Header cell 2 is the Rules column; the click is dispatched straight to the header at
			// 5 pixels inside that cell.
			SwingUtilities.invokeAndWait(() -> resultTable.table.getTableHeader().dispatchEvent(new MouseEvent(resultTable.table.getTableHeader(),
					MouseEvent.MOUSE_CLICKED, 0, 0, resultTable.table.getTableHeader().getHeaderRect(2).x + 5, 5, 1, false)));
			assertEquals(order, rows(hosts).stream().map(row -> row.get(2)).toList().toString());
		}

		// Rows now 100 (beta .3), 10 (beta .4), 9 (gamma .2): the second and third are printed.
		select(hosts, 1, 2);
		// The CSV keeps the upper-case column names as its header and writes only the ticked rows,
		// in view order.
		File csv = dir.resolve("hosts.csv").toFile();
		SwingUtilities.invokeLater(() -> button(gui.getContentPane(), "Print to CSV").doClick());
		JFileChooser chooser = find(waitForDialog("Save"), JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(csv);
			chooser.approveSelection();
		});
		assertEquals("File saved.", answer("Print to CSV", JOptionPane.OK_OPTION));
		assertEquals("STRIPADDR,STRHOSTNAME,NRULES\n127.0.0.4,beta,10\n127.0.0.2,gamma,9\n", Files.readString(csv.toPath()));

		// Row 1 is beta .4. The subreport lists every host with that name and is shown as the
		// second component of the content pane.
		select(hosts, 1);
		press("Show SubReport Same Host Name");
		FormState subReport = (FormState) gui.controllers.get("HostsSubReport");
		assertSame(subReport.layoutPanel, gui.getContentPane().getComponent(1));
		assertEquals("[[127.0.0.3, beta, 100], [127.0.0.4, beta, 10]]", rows(subReport).toString());
		press("Cancel");

		select(hosts, 2);
		press("Selected Record Details");
		assertEquals("HostDetails", gui.currentForm);
		assertEquals("[[STRIPADDR, 127.0.0.2], [STRHOSTNAME, gamma], [NRULES, 9]]", rows((FormState) gui.controllers.get("HostDetails")).toString());
		press("Cancel");

		assertEquals("HostsReport", gui.currentForm);
		// Row 0 is beta .3, the host with 100 rules, so .2 and .4 remain after the delete.
		select(hosts, 0);
		press("Delete_Record_From_Table");
		assertEquals("[127.0.0.2, 127.0.0.4]", column("SELECT strIpAddr FROM tblHosts ORDER BY strIpAddr").toString());
		assertEquals(2, rows(hosts).size());

		FormState tables = open("Administration", "Truncate Tables");
		press("Refresh");
		// The tables list has one visible value per row, so indexOf finds TBLHOSTS; confirming the
		// truncate empties tblHosts.
		select(tables, rows(tables).indexOf(List.of("TBLHOSTS")));
		press("Truncate_Table", "Truncate Table", JOptionPane.OK_OPTION);
		assertEquals("[]", column("SELECT strIpAddr FROM tblHosts").toString());
	}

	@Test
	void filesAndCsvTable() throws Exception {
		open("Administration", "GUI Settings");
		set("GUISettings", "Verbose", "FINE");
		// Saving the settings rewrites Verbose in the ini file the GUI was started with.
		press("Update_in_prop_file");
		assertTrue(Files.readString(Path.of(root + "conf/gui/ConnectionInfo.ini")).contains("Verbose=FINE"));

		open("Administration", "Server Properties");
		String properties = SwingValues.getValue(gui.controllers.get("ServerProperties").model.fieldMap.get("STRFILEDATA"));
		assertEquals(Files.readString(Path.of(root + "conf/NetworkDiscoveryServer.properties")), properties);
		set("ServerProperties", "strFileData", properties + "Timeout=30\n");
		assertEquals("Save completed.", press("SavePropFileData", "SavePropFileData", JOptionPane.OK_OPTION));
		assertTrue(Files.readString(Path.of(root + "conf/NetworkDiscoveryServer.properties")).endsWith("[General]\nVerbose=INFO\nTimeout=30\n"));

		open("Administration", "Provisioning File");
		set("ProvisioningFile", "strFileData", "strIpAddr,strHostName\n127.0.0.9,nine\n");
		assertEquals("Save completed.", press("SaveProvisioningFileData", "SaveProvisioningFileData", JOptionPane.OK_OPTION));
		assertEquals("strIpAddr,strHostName\n127.0.0.9,nine\n", Files.readString(Path.of(root + "conf/provisioning.csv")));

		Path printers = Path.of(root + "conf/printers.csv");
		// The file is written before the report opens. Filtering on location keeps the two floor 1
		// rows in file order.
		Files.writeString(printers, "name,location\nprinter-1,floor 1\nprinter-2,floor 2\nplotter,floor 1\n");
		FormState csv = open("Reports", "Printers");
		set("PrintersFile", "location", "floor 1");
		press("Refresh");
		assertEquals("[[printer-1, floor 1], [plotter, floor 1]]", rows(csv).toString());

		SwingUtilities.invokeLater(() -> button(gui.getContentPane(), "Add_Record_To_Table").doClick());
		waitFor(() -> "PrinterRecord".equals(gui.currentForm));
		set("PrinterRecord", "name", "printer-3");
		set("PrinterRecord", "location", "floor 1");
		assertEquals("Operation completed.", press("Save_Record_In_Table", "Add_Record_To_Table", JOptionPane.OK_OPTION));
		// The list refreshes after the dialog closes, so the row count is polled instead of read
		// once.
		waitFor(() -> rows(csv).size() == 3);

		// Under the floor 1 filter the rows are printer-1, plotter and printer-3. Plotter moves to
		// floor 3 and printer-1 is deleted, while printer-2, outside the filter, stays in the
		// file.
		select(csv, 1);
		press("Update_Record_In_Table");
		set("PrinterRecord", "location", "floor 3");
		assertEquals("Operation completed.", press("Save_Record_In_Table", "Update_Record_In_Table", JOptionPane.OK_OPTION));
		select(csv, 0);
		assertEquals("Operation completed.", press("Delete_Record_From_Table", "Delete_Record_From_Table", JOptionPane.OK_OPTION));
		assertEquals("name,location\nprinter-2,floor 2\nplotter,floor 3\nprinter-3,floor 1\n", Files.readString(printers));
	}

	@Test
	void usersAndEvents() throws Exception {
		FormState users = open("Administration", "Users management");
		// Add User opens as a dialog, so press finds its buttons in gui.dialog until the dialog
		// closes.
		SwingUtilities.invokeAndWait(() -> button(gui.getContentPane(), "Show Input Panel Add User").doClick());
		for (String[] field : new String[][] { { "strUserName", "bob" }, { "strPassword", "pw" }, { "strReenterPassword", "pw" }, { "strRole", "viewer" } })
			set("AddUser", field[0], field[1]);
		assertEquals("User Added", press("AddUser", "AddUser", JOptionPane.OK_OPTION));
		waitFor(() -> gui.dialog == null && "Users".equals(gui.currentForm));
		assertEquals("[viewer]", column("SELECT strRole FROM tblUsers WHERE strUser = 'bob'").toString());

		press("Refresh");
		select(users, rows(users).indexOf(List.of("bob", "viewer")));
		press("ShowUpdateUserPanel");
		assertEquals("bob", SwingValues.getValue(gui.controllers.get("UpdateUser").model.fieldMap.get("STRUSERNAME")));
		set("UpdateUser", "strRole", "operator");
		assertEquals("User Updated", press("UpdateUser", "UpdateUser", JOptionPane.OK_OPTION));
		waitFor(() -> gui.dialog == null);
		assertEquals("[operator]", column("SELECT strRole FROM tblUsers WHERE strUser = 'bob'").toString());

		// nTime is the uuid's digit, so e1 to e3 get the times 1 to 3.
		for (String uuid : new String[] { "e1", "e2", "e3" })
			DatabaseUtil.execute(con, "INSERT INTO tblEvents (strUUID, nTime, strSeverity) VALUES ('" + uuid + "', " + uuid.charAt(1) + ", 'Normal')",
					DatabaseOperation.NonQuery);
		FormState events = open("Administration", "Events");
		press("Refresh");
		// Rows 0 and 1 get the owner bob, rows 1 and 2 become Severe, and row 2 is then deleted,
		// leaving e1 and e2.
		select(events, 0, 1);
		setAction(events, "Owner", "bob");
		press("Set Event Owner", "Event Request:", JOptionPane.OK_OPTION);
		select(events, 1, 2);
		setAction(events, "Severity_color", "Severe");
		press("Update_event_severity", "Event Request:", JOptionPane.OK_OPTION);
		select(events, 2);
		press("Delete selected Events", "Event Request:", JOptionPane.OK_OPTION);
		assertEquals("[e1 bob Normal, e2 bob Severe]", column("SELECT strUUID || ' ' || strOwner || ' ' || strSeverity FROM tblEvents ORDER BY strUUID").toString());
		waitFor(() -> rows(events).size() == 2);
	}

	@Test
	void graphChart() throws Exception {
		long start = RrdCommandsTest.START;
		// The file has two data sources, in and out, which the chart shows as two series. The
		// start and stop times are offsets from the file's start.
		RrdCommandsTest.makeRrd(root + "rrd/net/router.rrd", "in", "out");
		FormState graph = open("Reports", "Performance Graph");
		set("PerformanceGraph", "GraphType", "net");
		set("PerformanceGraph", "DbName", "router.rrd");
		set("PerformanceGraph", "StartTime", "" + (start + 60));
		set("PerformanceGraph", "StopTime", "" + (start + 600));
		press("Refresh");
		ChartPanel chart = (ChartPanel) graph.chartView;
		assertTrue(chart.isShowing());
		assertEquals("router.rrd", chart.getChart().getTitle().getText());
		assertEquals(2, chart.getChart().getXYPlot().getDataset().getSeriesCount());
	}

	@Test
	void databaseTables() throws Exception {
		open("Administration", "Database Tables");
		DbTableList list = find(gui.getContentPane(), DbTableList.class);
		assertTrue(list.list.getModel().getSize() > 10);

		// New asks for a table name in an input box, then opens an editor holding a definition
		// under that name.
		SwingUtilities.invokeLater(() -> button(list, "New").doClick());
		answer("Database tables manipulation", "tblNotes");
		waitFor(() -> find(gui.getContentPane(), DbTableEditor.class) != null);
		DbTableEditor editor = find(gui.getContentPane(), DbTableEditor.class);
		assertTrue(editor.getFileData().contains("<Name>tblNotes</Name>"));
		String definition = "<Tables><Table><Name>tblNotes</Name><Fields>strTitle varchar NULL</Fields></Table></Tables>";
		SwingUtilities.invokeAndWait(() -> editor.setFileData(definition));
		// Save writes the definition to conf/tables and CreateTable creates the table. After a row
		// is inserted, UpdateTable adds nPages to the existing table.
		press("Save", "Information", JOptionPane.OK_OPTION);
		assertTrue(Files.readString(Path.of(root + "conf/tables/tblNotes")).contains("strTitle varchar"));
		press("CreateTable", "Information", JOptionPane.OK_OPTION);
		DatabaseUtil.execute(con, "INSERT INTO tblNotes (strTitle) VALUES ('first')", DatabaseOperation.NonQuery);
		SwingUtilities.invokeAndWait(() -> editor.setFileData(definition.replace("NULL", "NULL, nPages int NULL")));
		press("UpdateTable", "Information", JOptionPane.OK_OPTION);
		assertEquals("[NPAGES, STRTITLE]", DatabaseUtil.getTableColumns(con, "tblNotes").keySet().stream().sorted().toList().toString());

		press("ViewTable");
		assertEquals("SQLQueryEditor", gui.currentForm);
		press("Refresh");
		// The new nPages column of the existing row shows as an empty string.
		assertEquals("[[first, ]]", rows((FormState) gui.controllers.get("SQLQueryEditor")).toString());

		open("Administration", "Database Tables");
		DbTableList again = find(gui.getContentPane(), DbTableList.class);
		SwingUtilities.invokeAndWait(() -> again.list.setSelectedValue("tblNotes", true));
		// Delete first asks for confirmation, then reports that both the table and its definition
		// file were removed.
		SwingUtilities.invokeLater(() -> button(again, "Delete").doClick());
		answer("Database tables manipulation", JOptionPane.YES_OPTION);
		assertEquals("Table in database and definition file were deleted.", answer("Database tables manipulation", JOptionPane.OK_OPTION));
		assertTrue(column("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'TBLNOTES'").isEmpty());
	}
}
