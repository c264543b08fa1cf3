/*
 * Runs the discovery engine end to end against a copy of the sample installation and a private
 * in-memory HSQLDB database. setUp copies the sample folder without its stored database or logs,
 * creates every table defined under conf/tables, and loads the rules from that copy. It also opens
 * one loopback port and reserves the number of a second one that it then closes. Most tests run
 * the root item Hosts through runHosts and read the tables back through rows. The other tests
 * build items from inline XML to check conditions, saving and reloading, copies of field items,
 * and the run that follows a failed parse.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rj.common.database.CreateTables;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sample rules (install/conf/discoveryrules) run as Inventory runs them, behind its licence check. */
public class DiscoveryEngineTest {

	/**
	 * JUnit gives each test a new temporary folder, so no state carries over from one test to the
	 * next.
	 */
	@TempDir
	Path tmp;
	/**
	 * The copy of the sample installation made for this test, which is passed to the rules as
	 * their root folder.
	 */
	Path install;
	/**
	 * The database name is a random UUID, so each test starts with empty tables that no other test
	 * can see.
	 */
	Connection connection;
	DiscoveryRules rules;
	/**
	 * This socket stays listening until tearDown, so a port probe run by the Ports item finds it
	 * open.
	 */
	ServerSocket openPort;
	/**
	 * This port was bound and then released, so nothing listens on it and the Ports item should
	 * see only one of the two ports as open.
	 */
	int closedPort;

	/** A copy of the sample installation folder under tmp. */
	public static Path copySample(Path tmp) throws Exception {
		// The walk below rebuilds the sample tree under this folder.
		Path install = tmp.resolve("install");
		// The relative path "install" is resolved against the working directory.
		// try-with-resources closes the stream, which holds directory handles.
		try (Stream<Path> paths = Files.walk(Paths.get("install"))) {
			// The cast to Iterable lets the stream be used in a for-each loop. Files.walk visits
			// each folder before its contents, so target folders exist before any file is copied
			// into them.
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The path is made relative to the sample root and then placed under the copy; the
				// sample root itself relativizes to an empty path and maps to install.
				Path target = install.resolve(Paths.get("install").relativize(path).toString());
				// Folders are always created, but files under db or logs are skipped, so the copy
				// starts with no stored database and no earlier logs.
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else if (!path.toString().contains("/db/") && !path.toString().contains("/logs/"))
					Files.copy(path, target);
			}
		}
		return install;
	}

	@BeforeEach
	void setUp() throws Exception {
		// Each test works on its own copy, so a test that saves rules or writes a new rule file
		// leaves the sample untouched.
		install = copySample(tmp);
		connection = DriverManager.getConnection("jdbc:hsqldb:mem:" + UUID.randomUUID(), "sa", "");
		// Every file in conf/tables produces one table, created with the HSQL dialect before the
		// rules are loaded over this connection.
		for (File table : FileUtil.listFiles(install.resolve("conf/tables").toString(), false))
			CreateTables.createTable(connection, "HSQL", table);
		rules = loadRules();
		// Port 0 lets the system pick a free port. The socket is bound to loopback only, with a
		// backlog of 5.
		openPort = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// The socket is bound and closed at once; only its port number is kept.
		try (ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			closedPort = closed.getLocalPort();
		}
	}

	@AfterEach
	void tearDown() throws Exception {
		openPort.close();
		connection.close();
	}

	/**
	 * Builds rules over the copy with the test connection, the HSQL dialect, the rules folder and
	 * the root name Hosts, then loads them. Tests also call this after saving, to read the rules
	 * back from disk.
	 */
	DiscoveryRules loadRules() {
		DiscoveryRules loaded = new DiscoveryRules(install.toString(), null, connection, "HSQL",
				install.resolve("conf/discoveryrules").toString(), "Hosts", Logger.getLogger("DiscoveryEngineTest"));
		loaded.load();
		return loaded;
	}

	/** Runs the root item Hosts with the Init.ini parameters, as Inventory does. */
	void runHosts() {
		// These are the values Init.ini would supply.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("IP", "127.0.0.1");
		// Lists the open port first, then the closed one, separated by a comma, for example
		// "50123,50124".
		parameters.put("PORTS", openPort.getLocalPort() + "," + closedPort);
		// The current time in seconds since the epoch.
		parameters.put("STARTRUNTIME", Long.toString(System.currentTimeMillis() / 1000));
		// itemsByName is keyed by the upper-case name, so "HOSTS" finds the item named Hosts.
		rules.itemsByName.get("HOSTS").run(parameters, null);
	}

	/**
	 * Runs a query and returns each row as a list of column strings, read with JDBC-style 1-based
	 * indexes. A query with no rows gives an empty list.
	 */
	List<List<String>> rows(String sql) {
		ResultSetParser rs = DatabaseUtil.execute(connection, sql, DatabaseUtil.DatabaseOperation.Query);
		List<List<String>> result = new java.util.ArrayList<List<String>>();
		while (rs.next()) {
			List<String> row = new java.util.ArrayList<String>();
			for (int i = 1; i <= rs.columnNames.size(); i++)
				row.add(rs.getString(i));
			result.add(row);
		}
		return result;
	}

	/**
	 * Used for statements that return no rows, such as INSERT and CREATE TABLE.
	 */
	void execute(String sql) {
		DatabaseUtil.execute(connection, sql, DatabaseUtil.DatabaseOperation.NonQuery);
	}

	@Test
	void lineTableAndChildItemsWriteTheirRows() throws Exception {
		runHosts();
		// uname -n ends its output with a newline, which trim removes before it is compared with
		// the host name the rule collected.
		String hostName = new String(new ProcessBuilder("uname", "-n").start().getInputStream().readAllBytes()).trim();
		// Line item: Direct, SystemCommand (through its data parser), FileList, SQL and AutoGenerateInt
		assertEquals(List.of(List.of("127.0.0.1", hostName, "Hosts", "3", "1")), rows("SELECT * FROM tblHosts"));
		// child Table item with the parent's address: the open port of the two
		assertEquals(List.of(List.of(Integer.toString(openPort.getLocalPort()), "127.0.0.1")), rows("SELECT * FROM tblPorts"));
		// child Table item from a CSV file: one row per key
		assertEquals(List.of(List.of("http", "80", "127.0.0.1"), List.of("https", "443", "127.0.0.1"), List.of("ssh", "22", "127.0.0.1")),
				rows("SELECT strName, nPort, strIpAddr FROM tblServices ORDER BY strName"));
	}

	@Test
	void aSecondRunUpdatesTheRowsAndTheDeleteCommandsRemoveStaleOnes() {
		runHosts();
		// Adds stale rows, one for the address under test and one for an address the run never
		// visits.
		execute("INSERT INTO tblPorts VALUES (9, '127.0.0.1'), (9, '10.0.0.2')");
		execute("INSERT INTO tblServices VALUES ('old', 1, '127.0.0.1', 0), ('old', 1, '10.0.0.2', 0)");
		runHosts();
		// After two runs there is still only one row for the address, not a duplicate, and its
		// nHostId now reads 2.
		assertEquals(List.of(List.of("127.0.0.1", "2")), rows("SELECT strIpAddr, nHostId FROM tblHosts"));
		// Ports deletes the address's ports before it runs, Services its unseen rows after
		assertEquals(List.of(List.of("10.0.0.2", "9"), List.of("127.0.0.1", Integer.toString(openPort.getLocalPort()))),
				rows("SELECT strIpAddr, nPort FROM tblPorts ORDER BY strIpAddr"));
		assertEquals(List.of(List.of("10.0.0.2", "old"), List.of("127.0.0.1", "http"), List.of("127.0.0.1", "https"), List.of("127.0.0.1", "ssh")),
				rows("SELECT strIpAddr, strName FROM tblServices ORDER BY strIpAddr, strName"));
	}

	@Test
	void conditionsDecideWhetherTheItemRuns() {
		DiscoveryItem hosts = rules.itemsByName.get("HOSTS");
		FieldsCompareCondition address = (FieldsCompareCondition) hosts.createCondition("Fields_Compare", new Document(
				"<Condition><strName>Address</strName><strFieldName>IP</strFieldName><strComparison>EQ</strComparison>"
						+ "<strCompareValue>10.0.0.1</strCompareValue></Condition>"));
		// Compares 2020-01-01, with a difference of one day, using LT.
		DatesCompareCondition age = (DatesCompareCondition) hosts.createCondition("Dates_Compare", new Document(
				"<Condition><strName>Age</strName><strDate1Pattern>yyyy-MM-dd</strDate1Pattern><strDate1Value>2020-01-01</strDate1Value>"
						+ "<strDiffValue>1</strDiffValue><strDiffUnits>day</strDiffUnits><strFunction>LT</strFunction></Condition>"));
		// loadConfig reads each condition's settings from its XML before the condition is attached
		// to the item.
		address.loadConfig();
		age.loadConfig();
		hosts.conditions.add(address);
		hosts.conditions.add(age);
		runHosts();
		assertEquals(0, rows("SELECT * FROM tblHosts").size());
		// The address condition now passes but the age condition still fails, and no row is
		// written. A single failing condition is enough to stop the item from running.
		address.compareValue = "127.0.0.1";
		runHosts();
		assertEquals(0, rows("SELECT * FROM tblHosts").size());
		// now - 2020-01-01 is more than one day
		age.function = "GT";
		runHosts();
		// Both conditions now pass, so the Hosts row is written.
		assertEquals(1, rows("SELECT * FROM tblHosts").size());
	}

	@Test
	void theLicensedLineCapStopsInserts() {
		// With the counter set to 1, the Hosts line is still inserted, but neither child item
		// inserts anything.
		rules.uniqueCounter = 1;
		runHosts();
		assertEquals(1, rows("SELECT * FROM tblHosts").size());
		assertEquals(0, rows("SELECT * FROM tblPorts").size() + rows("SELECT * FROM tblServices").size());
	}

	@Test
	void savedRulesLoadAgainAsTheyWere() {
		// values that hold markup characters
		DiscoveryItem original = rules.itemsByName.get("HOSTS");
		// The description mixes <, >, @ and & so that saving has to escape markup and reading has
		// to undo it.
		original.description = "Hosts <of> @IP@ & more";
		original.fieldItemsByName.get("STRIPADDR").uniqueFieldQuery = "SELECT nHostId FROM tblHosts WHERE nRules < 5 AND strIpAddr <> ''";
		((FileListDiscovery) original.fieldItemsByName.get("STRFIRSTRULE")).command += " AND strName <> 'a&b'";
		((FieldsCompareCondition) rules.itemsByName.get("PORTS").conditions.get(0)).compareValue = "<none>";
		// Each item's XML is captured before it is saved, so the reloaded items can be compared
		// with it text for text.
		HashMap<String, String> saved = new HashMap<String, String>();
		for (DiscoveryItem item : rules.itemsByName.values()) {
			saved.put(item.name, item.toXml());
			// save writes the item into the rules folder of the copy, which loadRules reads next.
			item.save();
		}
		// The rules are reread from disk, so what is compared below is what was saved.
		DiscoveryRules reloaded = loadRules();
		assertEquals(java.util.Set.of("Hosts", "Ports", "Services"), saved.keySet());
		for (DiscoveryItem item : reloaded.itemsByName.values())
			assertEquals(saved.get(item.name), item.toXml());
		DiscoveryItem hosts = reloaded.itemsByName.get("HOSTS");
		// Expects five field items, one data parser on STRHOSTNAME, and two child items.
		assertEquals(List.of(5, 1, 2), List.of(hosts.fieldItems.size(), hosts.fieldItemsByName.get("STRHOSTNAME").dataParsers.size(),
				hosts.childItems.size()));
		assertEquals("Fields_Compare", reloaded.itemsByName.get("PORTS").conditions.get(0).conditionType);
	}

	@Test
	void anItemWithoutKeyFieldsCountsAsChanged() {
		// This item has one Direct field and no table-key field.
		DiscoveryItem item = new LineDiscovery(new Document("<DiscoveryItem><strName>NoKey</strName><strTableName>tblHosts</strTableName>"
				+ "<strUpdateOnChangeFieldList>strHostName</strUpdateOnChangeFieldList><FieldItem><strMethod>Direct</strMethod>"
				+ "<strTableField>strHostName</strTableField><strFieldType>String</strFieldType></FieldItem></DiscoveryItem>"), rules, install.toString());
		item.load();
		// Sets the field value directly, without running the item.
		item.fieldItems.get(0).value = "h";
		// With no key field, hasChanged called with null reports true.
		assertEquals(true, item.hasChanged(null));
	}

	/** A copy runs with its original's settings; a number in the XML may name a parameter. */
	@Test
	void aCopiedFieldResolvesTheSettingsOfItsOriginal() {
		// Builds two fields whose timeout is the parameter @TIMEOUT@ and a third FileList field
		// with recursion set.
		LineDiscovery item = new LineDiscovery(new Document("<DiscoveryItem><strName>Copies</strName><strTableName>tblCopies</strTableName>"
				+ "<FieldItem><strMethod>AsyncPing</strMethod><strTableField>strPing</strTableField><strFieldType>String</strFieldType>"
				+ "<nTimeoutMs>@TIMEOUT@</nTimeoutMs><nRetry>2</nRetry></FieldItem><FieldItem><strMethod>DiscoverIpRange</strMethod>"
				+ "<strTableField>strRange</strTableField><strFieldType>String</strFieldType><nTimeoutMs>@TIMEOUT@</nTimeoutMs></FieldItem>"
				+ "<FieldItem><strMethod>FileList</strMethod><strTableField>strFiles</strTableField><strFieldType>String</strFieldType>"
				+ "<fRecursive>1</fRecursive></FieldItem></DiscoveryItem>"), rules, install.toString());
		item.load();
		// a saved item and a copy of its fields keep the parameter
		assertEquals(3, item.toXml().split("<nTimeoutMs>@TIMEOUT@</nTimeoutMs>").length, item.toXml());
		for (DiscoveryFieldItem field : item.fieldItems.subList(0, 2))
			assertEquals(2, field.copy().toXml().split("<nTimeoutMs>@TIMEOUT@</nTimeoutMs>").length);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("TIMEOUT", "700");
		for (DiscoveryFieldItem field : item.fieldItems) {
			// valueMap is set before applySettings, so @TIMEOUT@ resolves through it to 700.
			field.valueMap = parameters;
			field.applySettings(true, rules.logger, install + "/temp/");
			DiscoveryFieldItem copy = field.copy();
			copy.valueMap = parameters;
			copy.applySettings(true, rules.logger, install + "/temp/");
			// The original and its copy, each resolved with the same parameters, give the same
			// map.
			assertEquals(field.toMap(), copy.toMap());
		}
		// The parameter's value 700 becomes the numeric timeout.
		assertEquals(700, ((FieldItemAsyncPing) item.fieldItems.get(0)).timeoutMs);
	}

	@Test
	void aRegistryFieldQueryWithoutItsKeyValueStillGivesItsRow() throws Exception {
		TableDiscoveryItem item = new TableDiscoveryItem(new Document("<DiscoveryItem><strName>Registry</strName><FieldItem>"
				+ "<strMethod>Registry</strMethod><strTableField>strOwner</strTableField><strFieldType>String</strFieldType>"
				+ "<strIpAddr>127.0.0.1</strIpAddr><strRootKey>HKEY_LOCAL_MACHINE</strRootKey><strPath>SOFTWARE\\Microsoft\\Windows NT"
				+ "\\CurrentVersion</strPath><strQueryType>Field</strQueryType><strRegistryFieldName>RegisteredOwner</strRegistryFieldName>"
				+ "<strTableKeyFieldName>NoSuchValue</strTableKeyFieldName></FieldItem></DiscoveryItem>"), rules, install.toString());
		item.load();
		DiscoveryFieldItem field = item.fieldItems.get(0);
		// execute runs the field by itself, without the item's run.
		field.execute();
		// Arrays.asList is needed here because List.of rejects null. The null third column is
		// where the missing key value NoSuchValue would go.
		assertEquals(List.of(java.util.Arrays.asList("RegisteredOwner", "Administrator", null)), field.resultRows);
	}

	@Test
	void aFieldThatFailedGetsItsTemplateBackForTheNextRun() throws Exception {
		// The rule file is written before loadRules so that Probe loads as a root Line item. Its
		// parser skips the text "K: " and fails when that text is missing.
		Files.writeString(install.resolve("conf/discoveryrules/Probe"), "<DiscoveryItem><strId>Probe</strId><strName>Probe</strName>"
				+ "<strTableName>tblProbe</strTableName><fIsRoot>1</fIsRoot><strType>Line</strType><FieldItem><strId>Probe.strValue</strId>"
				+ "<strMethod>Direct</strMethod><strTableField>strValue</strTableField><strFieldType>String</strFieldType><strValue>@IN@</strValue>"
				+ "<DataParser><strId>Probe.strValue.K</strId><ElementParser><strType>FieldParser</strType><strId>F</strId><strFieldName>strValue</strFieldName>"
				+ "<Position><strType>HeadPosition</strType><Locator><strType>SkipText</strType><strText>K: </strText>"
				+ "<strOnErrorAction>Fail</strOnErrorAction></Locator></Position></ElementParser></DataParser></FieldItem></DiscoveryItem>");
		// tblProbe has no definition under conf/tables, so the test creates it itself.
		execute("CREATE TABLE tblProbe (strValue varchar(100))");
		DiscoveryItem probe = loadRules().itemsByName.get("PROBE");
		// The first input has no "K: " marker, so its parse fails. The same item instance then
		// runs on the two inputs that do have the marker.
		for (String in : new String[] {"no marker here", "K: second", "K: third"}) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("IN", in);
			probe.run(parameters, null);
		}
		// the runs after the failed one parse their own text
		assertEquals(List.of(List.of("second"), List.of("third")),
				rows("SELECT * FROM tblProbe WHERE strValue <> 'no marker here' ORDER BY strValue"));
	}

	@Test
	void aSystemCommandAndItsCopyRunTheScriptFileThatTheirParameterNames() throws Exception {
		// This uses its own root folder, separate from the sample copy.
		Path root = tmp.resolve("probe");
		Files.createDirectories(root.resolve("conf/scripts/telnetssh"));
		// The script uses printf with the placeholder @NAME@, which the script parameters fill in.
		Files.writeString(root.resolve("conf/scripts/telnetssh/probe"), "printf %s-%s @NAME@ two");
		// LineItems.run has already run the item once with empty parameters, so at that point
		// @SCRIPT@ named no script.
		LineDiscovery item = LineItems.run(root, "<FieldItem><strMethod>SystemCommand</strMethod><strTableField>strOut</strTableField>"
				+ "<strFieldType>String</strFieldType><strScriptName>@SCRIPT@</strScriptName><nSingleCommandTimeoutMs>5000"
				+ "</nSingleCommandTimeoutMs><strScriptParameters>NAME=a&amp;b</strScriptParameters></FieldItem>");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("SCRIPT", "probe");
		DiscoveryFieldItem original = item.fieldItems.get(0);
		// The copy is taken before process, so both it and the original resolve @SCRIPT@ from the
		// same parameters.
		DiscoveryFieldItem copy = original.copy();
		for (DiscoveryFieldItem each : List.of(original, copy)) {
			each.process(parameters);
			assertEquals("a&b-two\n", each.value);
		}
		assertEquals(original.toMap(), copy.toMap());
		// The copy's saved XML escapes the ampersand, so parsing it again gives back NAME=a&b.
		assertEquals("NAME=a&b", new Document("<FieldItem>" + copy.toXml() + "</FieldItem>").getValue("strScriptParameters"));
	}
}
