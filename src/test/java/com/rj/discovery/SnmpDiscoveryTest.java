/*
 * Tests SNMP field items end to end against one SNMPAgent process started for the whole class from
 * a walk file of fixed values. Each test builds a single discovery item over a new table through
 * run, executes it and reads back the rows sorted by the first column. Log messages reach the
 * messages list through a handler that is attached to the shared named logger only for the
 * duration of each test. The last test reloads and copies items, checking that their SNMP settings
 * survive toXml, copy and process unchanged.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.database.CreateTables;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.mapping.generator.ViewGeneratorsTest;
import com.rj.common.snmp.SNMPAgent;
import com.rj.common.xmlparser.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SNMP field items run behind the licence check (DiscoveryItem.run) against SNMPAgent on
 * 127.0.0.1, UDP 161, the port the items use.
 */
class SnmpDiscoveryTest {

	/**
	 * Shared by all tests; started once in startAgent and ended in stopAgent.
	 */
	static Process agent;
	@TempDir
	Path tmp;
	Connection connection;
	Logger logger = Logger.getLogger("SnmpDiscoveryTest");
	List<String> messages = new ArrayList<String>();
	/**
	 * Collects each log message so a test can assert that no SNMP request was logged.
	 */
	Handler collector = new Handler() {
		public void publish(LogRecord record) {
			messages.add(record.getMessage());
		}
		public void flush() {
		}
		public void close() {
		}
	};

	@BeforeAll
	static void startAgent(@TempDir Path dir) throws Exception {
		Path walk = dir.resolve("test.walk");
		// Each line has the form address:type:oid=value. The assertions read 1.3.6.1.2.1.1.5.0
		// back as host-a, and walk the two-row columns under 1.3.6.1.2.1.2.2.1.2 and .3.
		Files.write(walk, List.of(
				"127.0.0.1:OCTET STRING:1.3.6.1.2.1.1.1.0=Test agent",
				"127.0.0.1:OCTET STRING:1.3.6.1.2.1.1.5.0=host-a",
				"127.0.0.1:OCTET STRING:1.3.6.1.2.1.2.2.1.2.1=lo",
				"127.0.0.1:OCTET STRING:1.3.6.1.2.1.2.2.1.2.2=eth0",
				"127.0.0.1:Integer32:1.3.6.1.2.1.2.2.1.3.1=24",
				"127.0.0.1:Integer32:1.3.6.1.2.1.2.2.1.3.2=6"));
		// Runs the agent in a separate JVM with this test's classpath, listening on port 161 with
		// community public, as the items expect.
		agent = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), SNMPAgent.class.getName(),
				"161", "public", "0", walk.toString()).redirectErrorStream(true).start();
		// the agent prints its values, the last one just before it listens
		BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
		// Blocks until the last walk value is printed. If the agent exits first, readLine returns
		// null and the loop throws, failing the whole class before any test runs.
		for (String line = out.readLine(); !line.startsWith("1.3.6.1.2.1.2.2.1.3.2="); line = out.readLine()) {
		}
	}

	@AfterAll
	static void stopAgent() throws InterruptedException {
		agent.destroy();
		// Waits for the process to end, so the next class can bind port 161 again.
		agent.waitFor();
	}

	@BeforeEach
	void setUp() throws Exception {
		// A random database name gives each test its own empty in-memory database.
		connection = DriverManager.getConnection("jdbc:hsqldb:mem:" + UUID.randomUUID(), "sa", "");
		CreateTables.createTable(connection, "HSQL", new File("install/conf/tables/tblDiscoveryItems"));
		// Logger.getLogger returns the same logger for every test instance, so the handler is
		// added here and removed in tearDown to keep handlers from accumulating across tests.
		logger.addHandler(collector);
	}

	@AfterEach
	void tearDown() throws Exception {
		logger.removeHandler(collector);
		connection.close();
	}

	/**
	 * The field's id and its table column share the same name.
	 */
	static String field(String method, String name, String type, String settings) {
		return "<FieldItem><strId>" + name + "</strId><strMethod>" + method + "</strMethod><strTableField>" + name
				+ "</strTableField><strFieldType>" + type + "</strFieldType>" + settings + "</FieldItem>";
	}

	static final String SNMP = "<nTimeoutMsec>300</nTimeoutMsec><nRetries>0</nRetries>";

	/** Writes one item over a new table, runs it and returns the table's rows in order. */
	List<List<String>> run(String type, String columns, String fields) throws Exception {
		Path rulesDir = Files.createDirectories(tmp.resolve("rules"));
		Files.writeString(rulesDir.resolve("Item"), "<DiscoveryItem><strId>Item</strId><strName>Item</strName><strTableName>tblItem"
				+ "</strTableName><fIsRoot>1</fIsRoot><strType>" + type + "</strType>" + fields + "</DiscoveryItem>");
		// Fails if tblItem already exists, so each test calls run only once on its fresh database.
		DatabaseUtil.execute(connection, "CREATE TABLE tblItem (" + columns + ")", DatabaseUtil.DatabaseOperation.NonQuery);
		// Kept in the field so tests can inspect rules.attributes or reload afterwards.
		rules = new DiscoveryRules(tmp.toString(), null, connection, "HSQL", rulesDir.toString(), null, logger);
		rules.load();
		// Loaded names are upper case: Item becomes ITEM.
		rules.itemsByName.get("ITEM").run(new HashMap<String, String>(), null);
		// Sorting by the first column makes the order deterministic, so eth0 comes before lo.
		ResultSetParser rs = DatabaseUtil.execute(connection, "SELECT * FROM tblItem ORDER BY 1", DatabaseUtil.DatabaseOperation.Query);
		List<List<String>> rows = new ArrayList<List<String>>();
		while (rs.next()) {
			List<String> row = new ArrayList<String>();
			// JDBC columns are 1-based; every column is read as a string.
			for (int i = 1; i <= rs.columnNames.size(); i++)
				row.add(rs.getString(i));
			rows.add(row);
		}
		return rows;
	}

	DiscoveryRules rules;

	@Test
	void lineItemFindsTheCommunityAndLaterSnmpItemsGetWithIt() throws Exception {
		// public@7 selects a vlan the agent has no file for and private is not its community; the
		// SNMP item's own community (public@9) is not used: it reuses the handler of the community search
		assertEquals(List.of(List.of("127.0.0.1", "public", "host-a")), run("Line",
				"strIpAddr varchar(20), strCommunity varchar(20), strName varchar(20)",
				field("Direct", "strIpAddr", "String", "<strValue>127.0.0.1</strValue><fIsKey>1</fIsKey>")
						+ field("DiscoverSNMPCommunity", "strCommunity", "String", "<strIpAddr>127.0.0.1</strIpAddr>"
								+ "<strCommunityList>public@7,private,public</strCommunityList>" + SNMP)
						+ field("SNMP", "strName", "String", "<strIpAddr>127.0.0.1</strIpAddr><strCommunity>public@9</strCommunity>"
								+ "<strOID>1.3.6.1.2.1.1.5.0</strOID>" + SNMP)));
	}

	@Test
	void aHostThatDoesNotAnswerIsRecordedAndItsSnmpItemsSkipped() throws Exception {
		assertEquals(List.of(List.of("127.0.0.2", "", "")), run("Line",
				"strIpAddr varchar(20), strCommunity varchar(20), strName varchar(20)",
				field("Direct", "strIpAddr", "String", "<strValue>127.0.0.2</strValue><fIsKey>1</fIsKey>")
						+ field("DiscoverSNMPCommunity", "strCommunity", "String", "<strIpAddr>127.0.0.2</strIpAddr>"
								+ "<strCommunityList>public,private</strCommunityList><fSkipProtocolIfFails>1</fSkipProtocolIfFails>" + SNMP)
						+ field("SNMP", "strName", "String", "<strIpAddr>127.0.0.2</strIpAddr><strCommunity>public</strCommunity>"
								+ "<strOID>1.3.6.1.2.1.1.5.0</strOID>" + SNMP)));
		// The failed community search leaves an entry keyed by protocol, address, port 161 and
		// private, the last community in the list.
		assertTrue(rules.attributes.containsKey("SNMP:127.0.0.2:161:private"));
		// the SNMP item sent no request
		assertTrue(messages.stream().noneMatch(message -> message.contains("1.3.6.1.2.1.1.5.0 from")), messages.toString());
	}

	@Test
	void tableItemWalksOneRowPerOid() throws Exception {
		// One row per index under each OID column: index 1 gives (lo, 24) and index 2 gives (eth0,
		// 6). The sort puts eth0 first.
		assertEquals(List.of(List.of("eth0", "6"), List.of("lo", "24")), run("Table", "strDescr varchar(20), nType int",
				field("SNMP", "strDescr", "String", "<strIpAddr>127.0.0.1</strIpAddr><strCommunity>public</strCommunity>"
						+ "<strOID>1.3.6.1.2.1.2.2.1.2</strOID><fIsKey>1</fIsKey><fIsTableKey>1</fIsTableKey>" + SNMP)
						+ field("SNMP", "nType", "Int", "<strIpAddr>127.0.0.1</strIpAddr><strCommunity>public</strCommunity>"
								+ "<strOID>1.3.6.1.2.1.2.2.1.3</strOID>" + SNMP)));
	}

	@Test
	void asyncItemsGiveOneRowPerHostOfAnEarlierColumn() throws Exception {
		// CSV with a header line, then one address per line; each address becomes one table row.
		Path hosts = Files.writeString(tmp.resolve("hosts.csv"), "strIpAddr\n127.0.0.1\n127.0.0.2\n");
		// The UDP listener count before the run, compared afterwards to show that no socket stays
		// open.
		long listeners = ViewGeneratorsTest.udpListeners();
		assertEquals(List.of(List.of("127.0.0.1", "public", "host-a"), List.of("127.0.0.2", "", "")), run("Table",
				"strIpAddr varchar(20), strCommunity varchar(20), strName varchar(20)",
				field("CSV", "strIpAddr", "String", "<strFilePath>" + hosts + "</strFilePath><strCSVFieldName>strIpAddr</strCSVFieldName>"
						+ "<strTableKeyFieldName>strIpAddr</strTableKeyFieldName><fIsKey>1</fIsKey><fIsTableKey>1</fIsTableKey>")
						+ field("AsyncDiscoverSNMPCommunity", "strCommunity", "String", "<strIpListField>strIpAddr</strIpListField>"
								+ "<strCommunityList>public@7,public</strCommunityList>" + SNMP)
						+ field("AsyncSNMP", "strName", "String", "<strIpListField>strIpAddr</strIpListField><strCommunity>public</strCommunity>"
								+ "<strOID>1.3.6.1.2.1.1.5.0</strOID>" + SNMP)));
		// each host's socket is closed after its request
		ViewGeneratorsTest.assertUdpListenersBackTo(listeners);
	}

	@Test
	void reloadedAndCopiedItemsKeepTheirSettings() throws Exception {
		String settings = "<strIpAddr>127.0.0.1</strIpAddr><nSNMPVersion>2</nSNMPVersion><nTimeoutMsec>300</nTimeoutMsec>"
				+ "<nRetries>0</nRetries><nMaxPDUSize>1000</nMaxPDUSize>";
		// The community p&amp;x decodes to p&x, which has to be escaped again when the item is
		// saved.
		run("Line", "strCommunity varchar(20), strName varchar(20)",
				field("DiscoverSNMPCommunity", "strCommunity", "String", "<strCommunityList>public,p&amp;x</strCommunityList>" + settings)
						+ field("SNMP", "strName", "String", "<strCommunity>p&amp;x</strCommunity><strOID>1.3.6.1.2.1.1.5.0</strOID>"
								+ "<fIsPossibleHexData>1</fIsPossibleHexData>" + settings));
		// A fresh DiscoveryRules on the same rules folder re-reads the items from the files the
		// first run wrote.
		rules = new DiscoveryRules(tmp.toString(), null, connection, "HSQL", tmp.resolve("rules").toString(), null, logger);
		rules.load();
		for (DiscoveryFieldItem item : rules.itemsByName.get("ITEM").fieldItems) {
			// toMap keys are upper case; nSNMPVersion must survive the reload as 2.
			assertEquals("2", item.toMap().get("NSNMPVERSION"));
			// a copy run with no parameters has the original's settings afterwards
			DiscoveryFieldItem copy = item.copy();
			copy.process(new HashMap<String, String>());
			assertEquals(item.toMap(), copy.toMap());
			assertEquals("127.0.0.1", new Document("<FieldItem>" + copy.toXml() + "</FieldItem>").getValue("strIpAddr"));
		}
		// a parameter in a number or flag is saved as it was loaded, also by a copy
		Document parameters = new Document("<FieldItem><nSNMPVersion>@V@</nSNMPVersion><nTimeoutMsec>@T@</nTimeoutMsec><nRetries>@R@</nRetries>"
				+ "<nMaxPDUSize>@P@</nMaxPDUSize><fIsPossibleHexData>@H@</fIsPossibleHexData><nSingleCommandTimeoutMs>@T@</nSingleCommandTimeoutMs></FieldItem>");
		DiscoveryItem owner = rules.itemsByName.get("ITEM");
		// Three item classes built directly on the same parameter document, without running any of
		// them.
		for (DiscoveryFieldItem item : List.of(new SnmpDiscovery(parameters, owner), new SnmpDiscoveryItem(parameters, owner), new SystemCommandItem(parameters, owner))) {
			item.loadFromXml();
			for (String xml : List.of(item.toXml(), item.copy().toXml())) {
				Document saved = new Document("<FieldItem>" + xml + "</FieldItem>");
				// SystemCommandItem saves its timeout under nSingleCommandTimeoutMs; the SNMP
				// classes save theirs under nTimeoutMsec.
				assertEquals("@T@", saved.getValue(item instanceof SystemCommandItem ? "nSingleCommandTimeoutMs" : "nTimeoutMsec"));
				if (item instanceof SnmpDiscoveryItem)
					assertEquals(List.of("@V@", "@R@", "@P@", "@H@"), List.of(saved.getValue("nSNMPVersion"), saved.getValue("nRetries"),
							saved.getValue("nMaxPDUSize"), saved.getValue("fIsPossibleHexData")));
			}
		}
	}
}
