/*
 * Integration tests for the network discovery servlet, run against a copy of the install folder in
 * a temporary directory. install copies every file except the db subtree, points the server config
 * at the copy, clears the servlet's static state and initializes one servlet and connection that
 * all tests in the class share. run calls executeCommand directly, while post sends the same
 * commands through Jetty over HTTP. Tests read rule files on disk with rule, pull IDs out of
 * returned XML with id, and dump query results with rows; as state carries over between tests,
 * each works on item names of its own.
 */
package com.rj.networkdiscovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.Base64Codec;
import com.brirevex.HashUtil;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.ResultSetParser;
import com.rj.common.tomcat.AbstractServerSideUtilities;
import com.rj.common.tomcat.CommonServerSideUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlet's commands at executeCommand (behind the licence check) on a copy of the sample installation folder
 * and its database, and the servlet in a Jetty container with the project's web.xml.
 */
public class NetworkDiscoveryServerSideUtilitiesTest {

	/** The servlet keeps its config, pool, queries (whose absence makes a new database) and rules tree in statics: a test starts them anew. */
	public static void resetServlet() throws Exception {
		// With config and the pool null, initialize reads the file and opens connections again.
		AbstractServerSideUtilities.config = null;
		AbstractServerSideUtilities.connectionPool = null;
		// sqlQueries is private, so it is reached through reflection and set to null on the static
		// (null instance).
		Field queries = CommonServerSideUtilities.class.getDeclaredField("sqlQueries");
		queries.setAccessible(true);
		queries.set(null, null);
		// A null tree makes the rules load again from the rules folder.
		NetworkDiscoveryServerSideUtilities.discoveryTree = null;
	}

	@TempDir
	static Path dir;
	static String root;
	static String rules;
	static String config;
	static NetworkDiscoveryServerSideUtilities servlet;
	/**
	 * Returned by initialize and handed to every executeCommand call.
	 */
	static Connection conn;

	@BeforeAll
	static void install() throws Exception {
		Path install = Path.of("install");
		// The stream holds open directory handles and must be closed; it lists a directory before
		// its contents, so each directory exists before its files are copied.
		try (Stream<Path> files = Files.walk(install)) {
			for (Path source : (Iterable<Path>) files::iterator) {
				// Resolved as a string so the relative path joins onto the temp directory.
				Path target = dir.resolve(install.relativize(source).toString());
				// The db subtree is left out of the copy.
				if (source.startsWith(install.resolve("db")))
					continue;
				if (Files.isDirectory(source))
					Files.createDirectories(target);
				else
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// root ends in a slash so later paths like root + "conf/..." join without one.
		root = dir.toAbsolutePath() + "/";
		rules = root + "conf/discoveryrules/";
		config = root + "conf/NetworkDiscoveryServer.xml";
		// Each install/ prefix in the config is pointed at the copy, so the servlet reads and
		// writes under the temp directory.
		String text = Files.readString(Path.of(config)).replace("install/", root);
		Files.writeString(Path.of(config), text);
		// Statics are cleared before construction so nothing left by earlier code in the same JVM
		// carries in.
		resetServlet();
		servlet = new NetworkDiscoveryServerSideUtilities();
		conn = servlet.initialize(config);
	}

	static String run(String command, String data) {
		return servlet.executeCommand(conn, command, data);
	}

	static String rule(String name) throws Exception {
		return Files.readString(Path.of(rules + name));
	}

	static String id(String items, String name) {
		// DOTALL and a lazy .*? take the first <ID> after the named <Name>, across lines; quote
		// keeps regex characters in the name literal. For
		// <Name>strA</Name>...<ID>x1</ID>...<ID>x2</ID> it returns x1.
		Matcher m = Pattern.compile("<Name>" + Pattern.quote(name) + "</Name>.*?<ID>(.*?)</ID>", Pattern.DOTALL).matcher(items);
		assertTrue(m.find(), name + " in " + items);
		return m.group(1);
	}

	static String rows(String sql) {
		// Flattens every row into column=value lines; with no rows the result is an empty string,
		// which managesTheRemoteSites compares against.
		ResultSetParser rs = DatabaseUtil.execute(conn, sql, DatabaseUtil.DatabaseOperation.Query);
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			for (String column : rs.getColumns().keySet())
				sb.append(column).append('=').append(rs.getString(column)).append('\n');
		return sb.toString();
	}

	static String post(int port, String command, String data) throws Exception {
		// The password is the Base64 of the MD5 digest of "admin"; the Login assertion expects
		// this to be accepted with the administrator role.
		String password = Base64Codec.encode(HashUtil.md5("admin".getBytes()));
		// command and data go into the XML unescaped; the whole XML is then URL-encoded as the
		// RequestXML form field.
		String xml = "<Root><strCommand>" + command + "</strCommand><strData>" + data + "</strData><Credentials><User>admin</User><Password>"
				+ password + "</Password></Credentials></Root>";
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/networkdiscovery/NetworkDiscovery"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("RequestXML=" + URLEncoder.encode(xml, StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void answersInTheContainerWithTheLicenceRefusal() throws Exception {
		Path override = dir.resolve("override-web.xml");
		// The override only sets APP_CONFIG_FILE to the copied config; the rest of the descriptor
		// comes from the project's web.xml under src/main/webapp.
		Files.writeString(override, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\"><context-param>"
				+ "<param-name>APP_CONFIG_FILE</param-name><param-value>" + config + "</param-value></context-param></web-app>");
		// Port 0 takes a free port, read back from the connector once started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		webApp.setOverrideDescriptor(override.toString());
		// Parent-first loading makes the webapp use the classes already on the test class path.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			String login = post(port, "Login", "");
			// Login succeeds, but the next command is refused with the licence error, showing
			// requests through the container meet the licence check that run does not pass
			// through.
			assertTrue(login.contains("<ReturnCode>0</ReturnCode>") && login.contains("Role=administrator"), login);
			String child = post(port, "GetDiscoveryRulesChild", "Root");
			assertTrue(child.contains("<ReturnCode>-1</ReturnCode>") && child.contains("Invalid License file"), child);
		} finally {
			server.stop();
		}
	}

	@Test
	void browsesTheRulesTree() throws Exception {
		// A bare name lists an item's children; colon-joined segments walk into field items, data
		// parsers and their nodes, as Hosts:Hosts.strHostName lists the parsers of that field.
		String top = run("GetDiscoveryRulesChild", "Root");
		assertTrue(top.contains("<Name>Hosts</Name>") && !top.contains("<Name>Ports</Name>"), top);
		String hosts = run("GetDiscoveryRulesChild", "Hosts");
		assertTrue(hosts.contains("<Name>Ports</Name>") && hosts.contains("<Name>Services</Name>"), hosts);
		assertTrue(hosts.contains("<Name>strHostName</Name>") && hosts.contains("<SubType>SystemCommand</SubType>"), hosts);
		String ports = run("GetDiscoveryRulesChild", "Ports");
		assertTrue(ports.contains("<Name>HasAddress</Name>") && ports.contains("<Type>DiscoveryCondition</Type>"), ports);
		String field = run("GetDiscoveryRulesChild", "Hosts:Hosts.strHostName");
		assertTrue(field.contains("<Type>DataParser</Type>") && field.contains("<ID>Hosts.strHostName.FirstWord</ID>"), field);
		String parser = run("GetDiscoveryRulesChild", "Hosts:Hosts.strHostName:Hosts.strHostName.FirstWord:Hosts.strHostName.FirstWord");
		assertTrue(parser.contains("<Name>RegexFieldArrayParser(strHostName)</Name>"), parser);

		// One call returns the nested levels, so items two levels down and parser names appear in
		// the same reply.
		String tree = run("BlowDiscoveryRulesTree", "Root");
		assertTrue(tree.contains("<Name>Services</Name>") && tree.contains("<Name>HasAddress</Name>") && tree.contains("RegexFieldArrayParser(strHostName)"), tree);

		// Property keys come back upper-cased and values are wrapped in CDATA.
		assertTrue(run("GetDiscoveryRulesProperties", "Hosts").contains("<Key>STRTABLENAME</Key><Value><![CDATA[tblHosts]]>"));
		assertTrue(run("GetDiscoveryRulesProperties", "Hosts:Hosts.strIpAddr").contains("<![CDATA[@IP@]]>"));
		assertTrue(run("GetDiscoveryRulesProperties", "Ports:Ports.HasAddress").contains("<![CDATA[HasAddress]]>"));
		assertTrue(run("GetDiscoveryRulesProperties", "Hosts:Hosts.strHostName:Hosts.strHostName.FirstWord:Word").contains("<![CDATA[(\\S+)]]>"));

		// the tree is kept until refreshed
		Files.writeString(Path.of(rules + "Extra"), "<DiscoveryItem><strName>Extra</strName><fIsRoot>1</fIsRoot><strType>Line</strType></DiscoveryItem>");
		assertFalse(run("GetDiscoveryRulesChild", "Root").contains("<Name>Extra</Name>"));
		// RefreshDiscoveryRulesTree replies with an empty string and reloads the tree, after which
		// Extra is listed.
		assertEquals("", run("RefreshDiscoveryRulesTree", ""));
		assertTrue(run("GetDiscoveryRulesChild", "Root").contains("<Name>Extra</Name>"));
	}

	@Test
	void editsTheRules() throws Exception {
		// A Root: prefix makes a top-level item with fIsRoot 1; Parent:Name makes a child and
		// records the link in both files, children in the order they were added.
		run("NewDiscoveryItem", "Root:Top");
		run("NewDiscoveryItem", "Root:Top2");
		assertEquals("New Discovery Item was added", run("NewDiscoveryItem", "Top:Child"));
		run("NewDiscoveryItem", "Top:Child2");
		assertTrue(rule("Top").contains("<fIsRoot>1</fIsRoot>") && rule("Child").contains("<strParentNameList>Top</strParentNameList>"));
		assertTrue(rule("Top").contains("<strChildrenNameList>Child,Child2</strChildrenNameList>"), rule("Top"));
		assertTrue(run("GetDiscoveryRulesChild", "Root").contains("<Name>Top</Name>"));
		// Moving Child2 up puts it before Child in the parent's children list, and the listing
		// follows that order.
		run("MoveDiscoveryItemUp", "Top:Child2");
		assertTrue(rule("Top").contains("<strChildrenNameList>Child2,Child</strChildrenNameList>"));
		String top = run("GetDiscoveryRulesChild", "Top");
		assertTrue(top.indexOf("<Name>Child2</Name>") < top.indexOf("<Name>Child</Name>"), top);

		// a new field item is saved with its method and the rules still load
		assertEquals("New Field Item was added", run("NewDiscoveryFieldItem", "Child:strA"));
		run("NewDiscoveryFieldItem", "Child:strB");
		assertEquals("New Discovery condition was added", run("NewDiscoveryCondition", "Child:CondA"));
		assertTrue(rule("Child").contains("<strMethod>Direct</strMethod>") && rule("Child").contains("<strName>CondA</strName>"), rule("Child"));
		run("RefreshDiscoveryRulesTree", "");
		String child = run("GetDiscoveryRulesChild", "Child");
		assertTrue(child.contains("<Name>strA</Name>") && child.contains("<SubType>Direct</SubType>") && child.contains("<Name>CondA</Name>"), child);
		// Field moves take the ID from the listing, not the name; moving strA down puts strB first
		// in the file.
		run("MoveFieldItemDown", "Child:" + id(child, "strA"));
		assertTrue(rule("Child").indexOf("strB") < rule("Child").indexOf("strA"));

		// The data is Base64-encoded before sending; the test then checks that the strTableName
		// parameter is written into the Child file.
		String data = "<Data><ItemName>Child</ItemName><Parameter><Key>strName</Key><Value>Child</Value></Parameter>"
				+ "<Parameter><Key>strParentNameList</Key><Value>Top</Value></Parameter><Parameter><Key>strType</Key><Value>Line</Value></Parameter>"
				+ "<Parameter><Key>strTableName</Key><Value>tblRoutes</Value></Parameter></Data>";
		assertEquals("Save Completed Successfully.", run("SaveDiscoveryRulesProperties", Base64Codec.encode(data)));
		assertTrue(rule("Child").contains("<strTableName>tblRoutes</strTableName>"));

		// paste field items and conditions: into an item, before and after a field, cut
		String into = "CopyDiscoveryRulesEntry:DiscoveryItem#Root#DiscoveryItem#Top:DiscoveryItem#Child#";
		assertEquals("Paste completed", run("PasteIntoDiscoveryRulesEntry", into + "FieldItem#strA"));
		run("PasteIntoDiscoveryRulesEntry", into + "DiscoveryCondition#CondA");
		assertTrue(rule("Top").contains("<strTableField>strA</strTableField>") && rule("Top").contains("<strName>CondA</strName>"), rule("Top"));
		run("PasteAfterDiscoveryRulesEntry", "CopyDiscoveryRulesEntry:DiscoveryItem#Child#FieldItem#strB:DiscoveryItem#Child#FieldItem#strA:strC");
		run("PasteBeforeDiscoveryRulesEntry", "CopyDiscoveryRulesEntry:DiscoveryItem#Child#FieldItem#strB:DiscoveryItem#Child#FieldItem#strA:strD");
		// Keeps only the strTableField values in file order: the first replace turns each field
		// into 'name,' and drops text before it, the second removes the last comma and the rest.
		// Here PasteAfter put strC after strB and PasteBefore put strD before it, giving
		// strD,strB,strC,strA.
		String fields = rule("Child").replaceAll("(?s).*?<strTableField>(\\w+)</strTableField>", "$1,").replaceAll("(?s),[^,]*$", "");
		assertEquals("strD,strB,strC,strA", fields);
		// A cut removes strD from Child as it adds it to Top2.
		run("PasteIntoDiscoveryRulesEntry", "CutDiscoveryRulesEntry:DiscoveryItem#Root#DiscoveryItem#Top2:DiscoveryItem#Child#FieldItem#strD");
		assertTrue(rule("Top2").contains(">strD<") && !rule("Child").contains(">strD<"));

		// paste items: a copy adds a parent, a renamed copy is a new file, a cut moves, to a directory
		String child2 = "DiscoveryItem#Top#DiscoveryItem#Child2";
		// Copying an existing item under another parent keeps one file and adds Top2 to its parent
		// list.
		run("PasteIntoDiscoveryRulesEntry", "CopyDiscoveryRulesEntry:DiscoveryItem#Root#DiscoveryItem#Top2:DiscoveryItem#Top#DiscoveryItem#Child");
		assertTrue(rule("Child").contains("<strParentNameList>Top,Top2</strParentNameList>"), rule("Child"));
		assertTrue(run("GetDiscoveryRulesChild", "Top2").contains("<Name>Child</Name>"));
		// the whole tree lists the items of Child, which has two parents, once
		String ofChild = "<strParentName>Child</strParentName>";
		// With limit -1 trailing empty pieces are kept, so the counts are exact; equal counts mean
		// the whole tree lists Child's entries once although two parents reach it.
		assertEquals(run("GetDiscoveryRulesChild", "Child").split(ofChild, -1).length, run("BlowDiscoveryRulesTree", "Root").split(ofChild, -1).length);
		// A fourth segment names the copy, so Child3 is a new file under Top2 while Child2 stays
		// under Top.
		run("PasteIntoDiscoveryRulesEntry", "CopyDiscoveryRulesEntry:DiscoveryItem#Root#DiscoveryItem#Top2:" + child2 + ":Child3");
		assertTrue(rule("Child3").contains("<strParentNameList>Top2</strParentNameList>") && rule("Child2").contains("<strParentNameList>Top</strParentNameList>"));
		// Cutting Child2 moves it: its parent list becomes Top2 alone and Top no longer lists it.
		run("PasteIntoDiscoveryRulesEntry", "CutDiscoveryRulesEntry:DiscoveryItem#Root#DiscoveryItem#Top2:" + child2);
		assertTrue(rule("Child2").contains("<strParentNameList>Top2</strParentNameList>"), rule("Child2"));
		assertFalse(run("GetDiscoveryRulesChild", "Top").contains("<Name>Child2</Name>"));
		// The target is a folder path under Root; the copy lands in sub as a root item carrying
		// Child's fields, and Root:/sub lists that folder.
		run("PasteDiscoveryItemToDirectory", "CopyDiscoveryRulesEntry:Root/sub/Child4:DiscoveryItem#Top#DiscoveryItem#Child");
		assertTrue(rule("sub/Child4").contains("<fIsRoot>1</fIsRoot>") && rule("sub/Child4").contains("strTableField>strA<"));
		assertTrue(run("GetDiscoveryRulesChild", "Root:/sub").contains("<Name>Child4</Name>"));

		// delete: a field, a condition, an item (its file goes to temp/ and it does not come back)
		assertEquals("Element was deleted", run("DeleteDiscoveryRulesItem", "DiscoveryItem#Child#FieldItem#strC"));
		run("DeleteDiscoveryRulesItem", "DiscoveryItem#Child#DiscoveryCondition#CondA");
		assertFalse(rule("Child").contains(">strC<") || rule("Child").contains("CondA"));
		// Deleting an item moves its file into temp/ under the root; after a refresh it is absent
		// from the whole tree.
		run("DeleteDiscoveryRulesItem", "DiscoveryItem#Top2#DiscoveryItem#Child3");
		assertFalse(new File(rules + "Child3").exists());
		assertTrue(new File(root + "temp/Child3").exists());
		run("RefreshDiscoveryRulesTree", "");
		assertFalse(run("BlowDiscoveryRulesTree", "Root").contains("<Name>Child3</Name>"));
	}

	@Test
	void editsTheDataParsers() throws Exception {
		run("NewDiscoveryItem", "Root:Parsed");
		run("NewDiscoveryFieldItem", "Parsed:strOut");
		run("NewDiscoveryFieldItem", "Parsed:strOut2");
		String fieldId = id(run("GetDiscoveryRulesChild", "Parsed"), "strOut");
		String field = "Parsed:" + fieldId + ":";
		// Each New*Parser and New*Position call replies with the new node's ID, and those IDs
		// build the paths used below.
		String dp = run("NewDataParser", "Parsed:" + fieldId);
		// field + dp + ":" + dp addresses the data parser's top node; field + dp + ":" + X
		// addresses node X inside that parser.
		String top = field + dp + ":" + dp;
		String table = run("NewTableParser", top);
		String line = run("NewLineParser", top);
		run("NewFieldParser", top);
		run("NewParagraphParser", top);
		run("NewRegexFieldArrayParser", top);
		// Positions are added under the table parser, then locators under the head position.
		String head = run("NewPositionHead", field + dp + ":" + table);
		run("NewPositionTail", field + dp + ":" + table);
		for (String locator : new String[] { "NewLocatorText", "NewLocatorLine", "NewLocatorWord", "NewLocatorChar" })
			run(locator, field + dp + ":" + head);
		run("RefreshDiscoveryRulesTree", "");
		String parsers = run("GetDiscoveryRulesChild", top);
		// The parsers are listed in the order they were created.
		assertTrue(parsers.matches("(?s).*TableParser.*LineParser.*FieldParser.*ParagraphParser.*RegexFieldArrayParser.*"), parsers);
		String positions = run("GetDiscoveryRulesChild", field + dp + ":" + table);
		assertTrue(positions.contains("<Type>HeadPosition</Type>") && positions.contains("<Type>TailPosition</Type>"), positions);
		String locators = run("GetDiscoveryRulesChild", field + dp + ":" + head);
		assertTrue(locators.matches("(?s).*SkipText.*SkipLines.*SkipWords.*SkipChars.*"), locators);

		// Moving LineParser up puts it before TableParser in the top node's listing.
		run("MoveDataParserItemUp", field + dp + ":" + line);
		assertTrue(run("GetDiscoveryRulesChild", top).matches("(?s).*LineParser.*TableParser.*"));
		run("MoveDataParserItemDown", field + dp + ":" + id(locators, "SkipText"));
		assertTrue(run("GetDiscoveryRulesChild", field + dp + ":" + head).matches("(?s).*SkipLines.*SkipText.*"));

		// paste a whole data parser into another field, and a parser node into a parser
		String from = "<DiscoveryItemFrom>Parsed</DiscoveryItemFrom><FieldItemFrom>" + fieldId + "</FieldItemFrom><DataParserFrom>" + dp + "</DataParserFrom>";
		String fieldId2 = id(run("GetDiscoveryRulesChild", "Parsed"), "strOut2");
		// With the component equal to dp the whole data parser is copied, and with no DataParserTo
		// it lands in the strOut2 field itself.
		assertEquals("Paste completed", run("PasteIntoDataParserItem", "<Data><CopyCutCommand>CopyDataParserItem</CopyCutCommand>" + from
				+ "<DataParserComponentFrom>" + dp + "</DataParserComponentFrom><DiscoveryItemTo>Parsed</DiscoveryItemTo><FieldItemTo>" + fieldId2
				+ "</FieldItemTo></Data>"));
		String copied = run("GetDiscoveryRulesChild", "Parsed:" + fieldId2);
		assertTrue(copied.contains("<Type>DataParser</Type>"), copied);
		// Cutting LineParser into TableParser moves it: it is then listed under the table and no
		// longer at the top.
		run("PasteIntoDataParserItem", "<Data><CopyCutCommand>CutDataParserItem</CopyCutCommand>" + from + "<DataParserComponentFrom>" + line
				+ "</DataParserComponentFrom><DiscoveryItemTo>Parsed</DiscoveryItemTo><FieldItemTo>" + fieldId + "</FieldItemTo><DataParserTo>" + dp
				+ "</DataParserTo><DataParserComponentTo>" + table + "</DataParserComponentTo></Data>");
		assertTrue(run("GetDiscoveryRulesChild", field + dp + ":" + table).contains("<Type>LineParser</Type>"));
		assertFalse(run("GetDiscoveryRulesChild", top).contains("<Type>LineParser</Type>"));

		assertEquals("Element was deleted", run("DeleteDataParserItem", field + dp + ":" + table));
		assertFalse(run("GetDiscoveryRulesChild", top).contains("TableParser"));
		// Deleting the top node removes the whole data parser, so its strId leaves the file.
		run("DeleteDataParserItem", field + dp + ":" + dp);
		assertFalse(rule("Parsed").contains("<strId>" + dp + "</strId>"));
	}

	@Test
	void schedulesOneDiscoveryJobAtATime() throws Exception {
		// Giving every job a start and stop time frees the queue; without it the next launch is
		// refused, as the second Run Discovery shows.
		String ended = "UPDATE tblJobs SET nStartTime = 1, nStopTime = 2";
		assertEquals("GUI Launched:Run Discovery", run("Run Discovery", ""));
		// Job commands use absolute paths under the copied root.
		assertTrue(rows("SELECT strCommand FROM tblJobs").contains(root + "bin/discovernet ALL " + root + "conf/provisioning.csv"));
		assertTrue(run("Run Discovery", "").contains("Job is already waiting for execution\n Two jobs can not run in parallel."));
		DatabaseUtil.execute(conn, ended, DatabaseUtil.DatabaseOperation.NonQuery);
		assertEquals("GUI Launched:Add Arp Info to Provision File", run("Add Arp Info to Provision File", ""));
		// While a job waits, the refusal starts with the name of the waiting job.
		assertTrue(run("Run Discovery", "").contains("Add Arp Info to Provision FileJob is already waiting"));
		DatabaseUtil.execute(conn, ended, DatabaseUtil.DatabaseOperation.NonQuery);
		assertEquals("GUI Launched:Run Arp Provisioning and Discovery", run("Run Arp Provisioning and Discovery", ""));
		DatabaseUtil.execute(conn, ended, DatabaseUtil.DatabaseOperation.NonQuery);
		assertEquals("GUI Launched:Run Inventory process", run("Run Inventory process", "Hosts temp7"));
		// The same command with a ; in its argument is refused.
		assertEquals("Invalid parameters passed.", run("Run Inventory process", "Hosts;reboot temp7"));

		// This row is the record selected below; changing .1 to .9 gives the not-found reply
		// instead.
		DatabaseUtil.execute(conn, "INSERT INTO tblHosts (strIpAddr, strHostName) VALUES ('127.0.0.1', 'localhost')", DatabaseUtil.DatabaseOperation.NonQuery);
		String record = "<Data><Record><Parameter><Key>strIpAddr</Key><Value>127.0.0.1</Value></Parameter></Record><strParameters>"
				+ "<Parameter><Key>DISCOVERY_RULE</Key><Value>Hosts</Value></Parameter><Parameter><Key>SQLQUERY</Key><Value>Hosts</Value></Parameter>"
				+ "<Parameter><Key>UNIQUEFIELDS</Key><Value>strIpAddr</Value></Parameter></strParameters></Data>";
		assertEquals("GUI Launched:Inventory_on_selected_record", run("Inventory_on_selected_record", record));
		assertEquals("Invalid parameters passed. Reason: selected record not found.", run("Inventory_on_selected_record", record.replace(".1<", ".9<")));
		String jobs = rows("SELECT strCommand FROM tblJobs ORDER BY nJobId");
		assertTrue(jobs.contains(root + "bin/buildprovisionfromarp " + root + "conf/provisioning.csv")
				&& jobs.contains(root + "bin/discovernetwitharp ALL ") && jobs.contains(root + "bin/runinventory Hosts " + root + "temp/temp7"), jobs);
		// The selected-record job points at a temp/Inventory.N file whose content holds the row,
		// matched case-insensitively.
		Matcher file = Pattern.compile("runinventory Hosts (\\S*/temp/Inventory\\.\\d+)").matcher(jobs);
		assertTrue(file.find(), jobs);
		assertTrue(Files.readString(Path.of(file.group(1))).toUpperCase().contains("STRHOSTNAME=LOCALHOST"));
	}

	@Test
	void managesTheRemoteSites() {
		String site = "<Data><Parameter><Key>SITE</Key><Value>north</Value></Parameter><Parameter><Key>DESCRIPTION</Key><Value>%s</Value></Parameter>"
				+ "<Parameter><Key>DELETE_BEFORE_RUN</Key><Value>1</Value></Parameter></Data>";
		assertEquals("Add To Remote Discovery Management Table was executed.", run("Add To Remote Discovery Management Table", String.format(site, "first")));
		// A second add for the same SITE throws out of executeCommand instead of returning a
		// message.
		assertThrows(RuntimeException.class, () -> run("Add To Remote Discovery Management Table", String.format(site, "again")));
		run("Update Remote Discovery Management Table", String.format(site, "second"));
		// Column names and values are upper-cased so the match ignores case; DELETE_BEFORE_RUN
		// shows up as nIsToDeleteCurrentDatabase and the root rule as RemoteDiscoveryRoot.
		String row = rows("SELECT * FROM tblRemoteDiscoveryRulesLocations").toUpperCase();
		assertTrue(row.contains("STRDESCRIPTION=SECOND") && row.contains("STRROOTDISCOVERYRULE=REMOTEDISCOVERYROOT") && row.contains("NISTODELETECURRENTDATABASE=1"), row);
		run("Delete From Remote Discovery Management Table", "<Data><Parameter><Key>SITE</Key><Value>north</Value></Parameter></Data>");
		// Deleting by SITE leaves the table with no rows.
		assertEquals("", rows("SELECT * FROM tblRemoteDiscoveryRulesLocations"));
	}
}
