/*
 * Drives WebCommonServerSideUtilities through executeCommand with XML strings built by small
 * helpers, then checks the answers, the database rows and the files written. Setup copies the
 * sample folders, points a copy of the config at them, resets the servlet classes' static state
 * and initializes one servlet whose connection every test shares. All tests therefore run against
 * one database and one file tree, so each uses its own row and file names. Reports are read back
 * through ResultSetParser or direct SQL. Tests that act as another user put the admin credentials
 * back in finally.
 */
package com.rj.common.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.AuthException;
import com.brirevex.Base64Codec;
import com.brirevex.HashUtil;
import com.brirevex.StringUtils;
import com.brirevex.UserCredentials;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.database.pool.ConnectionPool;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlet's generic commands, at executeCommand (behind the licence check), on a copy of the
 * sample installation folder: its app config, fresh database (tables and the user admin made at
 * start), query files, table definitions and files.
 */
class CommonServerSideUtilitiesTest {

    /**
     * Static, so the folder and everything copied into it last for the whole class.
     */
    @TempDir
    static Path dir;
    static String root;
    static String config;
    static WebCommonServerSideUtilities servlet;
    /**
     * The connection returned by initialize, passed to every command and used for direct SQL
     * checks.
     */
    static Connection con;
    /**
     * The admin credentials, which tests that switch user must restore.
     */
    static UserCredentials admin;

    @BeforeAll
    static void start() throws Exception {
        for (String folder : new String[] {"install", "tomcat"}) {
            // The paths are relative to the working directory, so the test must run from the
            // project folder.
            try (Stream<Path> files = Files.walk(Path.of(folder))) {
                // Files.walk yields each directory before its contents, so target folders exist
                // before their files are copied.
                for (Path source : (Iterable<Path>) files::iterator) {
                    // Resolving the relative path string keeps the source layout, for example
                    // install/conf/x under dir/install/conf/x.
                    Path target = dir.resolve(source.toString());
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                    } else if (!source.startsWith("install/db") && !source.startsWith("install/logs")) {
                        Files.copy(source, target);
                    }
                }
            }
        }
        root = dir.resolve("install") + "/";
        config = dir.resolve("NetworkDiscoveryServer.xml").toString();
        // Every install/ prefix in the config is replaced with the copy's absolute path, so the
        // servlet reads and writes only under the temporary folder.
        Files.writeString(Path.of(config), Files.readString(Path.of("install/conf/NetworkDiscoveryServer.xml")).replace("install/", root));
        // These fields are static, so values set by an earlier servlet in the same JVM would
        // otherwise stay in place when initialize runs.
        AbstractServerSideUtilities.config = null;
        AbstractServerSideUtilities.connectionPool = null;
        CommonServerSideUtilities.sqlQueries = null;
        WebCommonServerSideUtilities.panelLoader = null;
        servlet = new WebCommonServerSideUtilities();
        con = servlet.initialize(config);
        admin = login("admin", "admin");
        // Commands are checked against credentialsChecker, so by default they run with admin
        // rights.
        servlet.credentialsChecker = admin;
    }

    /**
     * A wrong password makes this constructor throw AuthException, as sessionCommands checks.
     */
    static UserCredentials login(String user, String password) {
        return new UserCredentials(new Document("<Credentials><User>" + user + "</User><Password>" + hash(password)
                + "</Password></Credentials>"), con);
    }

    static String hash(String password) {
        // Passwords travel as the Base64 text of their MD5 digest, the same form used in cookies
        // and user rows.
        return Base64Codec.encode(HashUtil.md5(password.getBytes()));
    }

    static String run(String command, String data) {
        return servlet.executeCommand(con, command, data);
    }

    static String params(String... keysAndValues) {
        StringBuilder xml = new StringBuilder();
        // The arguments are read in key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. For example, params("a", "1") gives
        // <Parameter><Key>a</Key><Value>1</Value></Parameter>.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append("<Parameter><Key>").append(keysAndValues[i]).append("</Key><Value>").append(keysAndValues[i + 1])
                    .append("</Value></Parameter>");
        }
        return xml.toString();
    }

    static String data(String... keysAndValues) {
        return "<Data>" + params(keysAndValues) + "</Data>";
    }

    static String field(String name, String value, String condition, String type) {
        // Only the value is Base64-encoded; the name, condition and type go in as plain text.
        return "<Field><Name>" + name + "</Name><Value>" + Base64Codec.encode(value) + "</Value><Condition>" + condition
                + "</Condition><Type>" + type + "</Type></Field>";
    }

    // The rows of a getQuery answer, the header first.
    static ArrayList<ArrayList<String>> rows(String answer) {
        // The answer is Base64 text, so it is decoded before parsing. Row 0 is the header, so the
        // first data row is get(1).
        return ResultSetParser.parseRows(Base64Codec.decode(answer));
    }

    static String sqlValue(String sql) {
        ResultSetParser rs = DatabaseUtil.execute(con, sql, DatabaseOperation.Query);
        // Only the first column of the first row is read, and null means no row.
        return rs.next() ? rs.getString(1) : null;
    }

    static String file(String relative) throws Exception {
        return Files.readString(Path.of(root + relative));
    }

    /**
     * The answer for an unknown query type is AuthException. A query file added on disk is seen
     * only after ReloadInternalBlocks.
     */
    @Test
    void sessionCommands() throws Exception {
        assertEquals("Role=administrator", run("Login", ""));
        assertThrows(AuthException.class, () -> login("admin", "wrong"));
        assertEquals("The System is responsive", run("isResponsive", ""));
        assertEquals(file("conf/version.txt"), run("getVersionInfo", ""));
        assertTrue(run("getPrintFileInfo", "").contains("networkdiscovery.lic"));

        String query = "<Data><QueryType>UserNames</QueryType></Data>";
        assertThrows(AuthException.class, () -> run("getQuery", query));
        Files.writeString(Path.of(root + "conf/sqlqueries/More.xml"),
                "<SQLQueryFile><SQLQueries><SQLQuery><Name>UserNames</Name><Command>SELECT strUser FROM tblUsers</Command></SQLQuery></SQLQueries></SQLQueryFile>");
        assertEquals("Reload completed", run("ReloadInternalBlocks", ""));
        assertEquals("admin", rows(run("getQuery", query)).get(1).get(0));
    }

    @Test
    void usersAndPermissions() {
        // The password field takes the hash. A second AddUser with the same name answers with a
        // failure text instead of throwing.
        assertEquals("User Added", run("AddUser", "<Data><strUserName>bob</strUserName><strPassword>" + hash("bob")
                + "</strPassword><strRole>viewer</strRole></Data>"));
        assertEquals("Request failed: User already exists", run("AddUser", "<Data><strUserName>bob</strUserName><strPassword>x"
                + "</strPassword><strRole>viewer</strRole></Data>"));
        assertEquals("User Updated", run("UpdateUser", "<Data><strUserName>bob</strUserName><strPassword>" + hash("nullpassword")
                + "</strPassword><strRole>reader</strRole></Data>"));
        // The old password still logs in after the update, so the value sent as the new password
        // is expected to leave the password unchanged, while the role changes to reader.
        assertEquals("reader", login("bob", "bob").role);

        // The table-style commands use their own keys, USER_NAME, PASSWORD and ROLE, sent as
        // Parameter pairs.
        run("Add To Users Table", data("USER_NAME", "carol", "PASSWORD", hash("c"), "ROLE", "viewer"));
        run("Add To Users Table", data("USER_NAME", "dave", "PASSWORD", hash("d"), "ROLE", "viewer"));
        run("Update Users Table", data("USER_NAME", "carol", "PASSWORD", hash("c2"), "ROLE", "viewer"));
        assertEquals("viewer", login("carol", "c2").role);
        // Deletes take the key inside a Record element.
        run("Delete From Users Table", "<Data><Record>" + params("USER_NAME", "dave") + "</Record></Data>");
        assertEquals(null, sqlValue("SELECT strUser FROM tblUsers WHERE strUser = 'dave'"));

        run("Add To Permissions Table", data("COMMAND", "Users", "ROLE", "viewer"));
        run("Add To Permissions Table", data("COMMAND", "Permissions", "ROLE", "viewer"));
        String users = "<Data><QueryType>Users</QueryType></Data>";
        try {
            servlet.credentialsChecker = login("carol", "c2");
            // Worked count: the header plus admin, bob and carol gives 4, because dave was deleted
            // and no other test adds users.
            assertEquals(4, rows(run("getQuery", users)).size());
            assertThrows(AuthException.class, () -> run("getQuery", "<Data><QueryType>Events</QueryType></Data>"));
            // carol may remove her own Users permission because Permissions is granted to viewer.
            // The next Users query must then fail.
            run("Delete From Permissions Table", "<Data><Record>" + params("COMMAND", "Users", "ROLE", "viewer") + "</Record></Data>");
            assertThrows(AuthException.class, () -> run("getQuery", users));
        } finally {
            servlet.credentialsChecker = admin;
        }
    }

    @Test
    void reportsAndRecords() {
        // UniqueFields names strIpAddr, so an add that repeats a stored address is rejected.
        String hosts = "<strParameters>" + params("SQLQuery", "Hosts", "SQLQueryTableName", "HostsTable", "UniqueFields", "strIpAddr")
                + "</strParameters>";
        // Three hosts are added, two of them named beta.
        for (String[] host : new String[][] {{"127.0.0.2", "alpha"}, {"127.0.0.3", "beta"}, {"127.0.0.4", "beta"}}) {
            run("Save_Record_In_Table", "<Data><LastCommand>Add_Record_To_Table</LastCommand>" + hosts + "<Record>"
                    + params("strIpAddr", host[0], "strHostName", host[1], "nRules", "1") + "</Record></Data>");
        }
        run("Save_Record_In_Table", "<Data><LastCommand>Update_Record_In_Table</LastCommand>" + hosts + "<Record>"
                + params("strIpAddr", "127.0.0.2", "strHostName", "gamma", "nRules", "2") + "</Record></Data>");
        assertThrows(AuthException.class, () -> run("Save_Record_In_Table", "<Data><LastCommand>Add_Record_To_Table</LastCommand>"
                + hosts + "<Record>" + params("strIpAddr", "127.0.0.3", "strHostName", "x") + "</Record></Data>"));

        ArrayList<ArrayList<String>> found = rows(run("getQueryForKeys", "<Data><QueryType>Hosts</QueryType>" + hosts
                + "<Record>" + params("strIpAddr", "127.0.0.2") + "</Record></Data>"));
        // In the Hosts query's row, column 1 is the host name and column 2 is nRules, showing the
        // update of the first host.
        assertEquals("gamma", found.get(1).get(1));
        assertEquals("2", found.get(1).get(2));

        String combos = run("ExtractReportComboValues", "<Data><QueryType>Hosts</QueryType>"
                + "<Field><Name>strHostName</Name><Value></Value><Condition>Like</Condition><Type>ReportCombo</Type></Field></Data>");
        // The first host was renamed gamma, so the empty Like filter leaves two distinct names,
        // gamma and beta, hence two Value elements.
        assertEquals(2, new Document("<Data>" + combos + "</Data>").getElements("Value").size());

        found = rows(run("getQuery", "<Data><QueryType>Hosts</QueryType><LinesLimit>1</LinesLimit>"
                + field("strHostName", "beta", "=", "String") + "</Data>"));
        // Both beta hosts match, but LinesLimit 1 keeps one data row, so the header plus one row
        // gives 2.
        assertEquals(2, found.size());
        assertEquals("beta", found.get(1).get(1));
        assertEquals("admin", rows(run("getQueryById", "<Data><QueryType>UserById</QueryType><Id>admin</Id></Data>")).get(1).get(0));
        // The SQLQuery Analyzer type runs the SQL given in its field. Three hosts are stored at
        // this point.
        assertEquals("3", rows(run("getQuery", "<Data><QueryType>SQLQuery Analyzer</QueryType>"
                + field("SQL", "SELECT COUNT(*) FROM tblHosts", "=", "String") + "</Data>")).get(1).get(0));

        run("Delete_Record_From_Table", "<Data><strParameters>" + params("SQLQuery", "DeleteHosts", "DeleteKeyField", "strIpAddr",
                "DeleteQueryKey", "strIpAddr") + "</strParameters><Record>" + params("strIpAddr", "127.0.0.3") + "</Record></Data>");
        // Deleting one of the three hosts by address leaves 2, and the truncate then leaves 0.
        assertEquals("2", sqlValue("SELECT COUNT(*) FROM tblHosts"));
        run("TruncateTable", "<Data><Record>" + params("TABLE_NAME", "tblHosts") + "</Record></Data>");
        assertEquals("0", sqlValue("SELECT COUNT(*) FROM tblHosts"));
    }

    @Test
    void tableDefinitions() throws Exception {
        assertTrue(run("getDatabaseFilesList", "").contains("<File>tblUsers</File>"));
        // A name that climbs out of the folder is refused with AuthException.
        assertThrows(AuthException.class, () -> run("createDbFile", "../tblNotes"));
        assertEquals("File was created", run("createDbFile", "tblNotes"));
        String definition = "<Tables><Table><Name>tblNotes</Name><Fields>strTitle varchar NULL, strBody varchar NULL</Fields></Table></Tables>";
        // The FileCode DbTable: prefix selects a table definition file, and its contents travel
        // Base64-encoded.
        run("saveFileData", "<Data><FileCode>DbTable:tblNotes</FileCode><FileData>" + Base64Codec.encode(definition) + "</FileData></Data>");
        assertTrue(run("getDbFileData", "tblNotes").contains(Base64Codec.encode(definition)));
        run("createDbTable", "tblNotes");
        run("saveFileData", "<Data><FileCode>DbTable:tblNotes</FileCode><FileData>"
                + Base64Codec.encode(definition.replace("strBody varchar", "nPages int")) + "</FileData></Data>");
        run("updateDbTable", "tblNotes");
        // Replacing strBody with nPages and running updateDbTable must leave exactly these
        // columns. getTableColumns gives the names in upper case, and they are sorted here for a
        // fixed order.
        assertEquals("[NPAGES, STRTITLE]", DatabaseUtil.getTableColumns(con, "tblNotes").keySet().stream().sorted().toList().toString());
        run("deleteDbTable", "tblNotes");
        // The table is created again before deleteDbFile, whose answer reports that both the table
        // and the definition file went.
        run("createDbTable", "DbTable:tblNotes");
        assertEquals("Table in database and definition file were deleted.", run("deleteDbFile", "tblNotes"));
        assertFalse(new File(root + "conf/tables/tblNotes").exists());

        String os = params("ORIGIN_NAME", "Hosts", "TABLE_NAME", "tblInventory", "TABLE_DESCRIPTION", "Inventory",
                "FIELD_NAME", "strOs", "FIELD_DESCRIPTION", "OS");
        // Each repository row describes one field of tblInventory; two rows give the table two
        // columns.
        run("Add To Repository Tables", "<Data>" + os + params("FIELD_TYPE", "int") + "</Data>");
        run("Add To Repository Tables", data("ORIGIN_NAME", "Hosts", "TABLE_NAME", "tblInventory", "TABLE_DESCRIPTION", "Inventory",
                "FIELD_NAME", "nCpus", "FIELD_DESCRIPTION", "CPUs", "FIELD_TYPE", "int"));
        run("Update Repository Tables", "<Data>" + os + params("FIELD_TYPE", "varchar") + "</Data>");
        // Text goes into strOs after its type was updated to varchar.
        DatabaseUtil.execute(con, "INSERT INTO tblInventory (strOs, nCpus) VALUES ('linux', 4)", DatabaseOperation.NonQuery);
        assertEquals("varchar", sqlValue("SELECT strFieldType FROM tblRepositoryTables WHERE strFieldName = 'strOs'"));
        run("Delete From Repository Tables", "<Data><Record>" + os + "</Record></Data>");
        // Deleting the strOs row must drop that column and leave only NCPUS.
        assertEquals("[NCPUS]", DatabaseUtil.getTableColumns(con, "tblInventory").keySet().toString());
    }

    @Test
    void files() throws Exception {
        // Each entry pairs a file with a command stem. For example, PropFile gives
        // getPropFileName, getPropFileData and SavePropFileData, all with Base64 payloads.
        String[][] filesAndCommands = {{"conf/provisioning.csv", "ProvisioningFile"}, {"conf/NetworkDiscoveryServer.properties", "PropFile"},
            {"conf/IpIncludeListFile.txt", "IpIncludeListFile"}};
        for (String[] file : filesAndCommands) {
            assertTrue(Base64Codec.decode(run("get" + file[1] + "Name", "")).endsWith(file[0]));
            assertEquals(file(file[0]), Base64Codec.decode(run("get" + file[1] + "Data", "")));
            assertEquals("Save completed.", run("Save" + file[1] + "Data", Base64Codec.encode("new " + file[1])));
            assertEquals("new " + file[1], file(file[0]));
        }

        // getFileData answers a FileData element, so it is wrapped in a root element to parse.
        Document version = new Document("<Data>" + run("getFileData", "strVersionFileName") + "</Data>");
        assertEquals(file("conf/version.txt"), Base64Codec.decode(version.getValue("FileData")));
        run("saveFileData", "<Data><FileCode>strVersionFileName</FileCode><FileData>" + Base64Codec.encode("2.0") + "</FileData></Data>");
        assertEquals("2.0", file("conf/version.txt"));
        // The MD5 is answered in hex, unlike the Base64 hashes used for passwords.
        assertEquals(StringUtils.toHex(HashUtil.md5("2.0".getBytes())), run("getMD5ofFile", "conf/version.txt"));
        assertEquals(Base64Codec.encode("2.0"), run("getFileInBase64", "conf/version.txt"));

        // The answer is the name of the temporary file, taken as relative to the temp folder.
        String temp = run("saveTempFileData", "some text");
        assertEquals("some text", file("temp/" + temp));
        run("deleteTempFileData", temp);
        assertFalse(new File(root + "temp/" + temp).exists());

        Document download = new Document(run("DownloadGUIFiles", ""));
        assertTrue(download.getElements("RelativePath").stream().anyMatch(e -> e.getText().equals("/conf/ConfigGUI.xml")));
        assertTrue(download.getElements("FileToUpdate").size() > 2);
    }

    @Test
    void jobsAndEvents() {
        String job = params("strJobName", "Backup", "strCommandLine", "bin/backup", "strScheduleTime", "00:00:01:00");
        run("Add To Jobs Table", "<Data>" + job + params("strDescription", "first") + "</Data>");
        run("Add To Jobs Table", data("strJobName", "Cleanup", "strCommandLine", "bin/cleanup"));
        // A second job named Backup is rejected, so the count of Backup and Cleanup stays at 2.
        assertThrows(AuthException.class, () -> run("Add To Jobs Table", "<Data>" + job + "</Data>"));
        run("Update Jobs Table", "<Data>" + job + params("strDescription", "second") + "</Data>");
        assertEquals("second", sqlValue("SELECT strDescription FROM tblJobs WHERE strName = 'Backup'"));
        assertEquals("2", sqlValue("SELECT COUNT(*) FROM tblJobs WHERE strName IN ('Backup', 'Cleanup')"));

        for (String uuid : new String[] {"e1", "e2", "e3"}) {
            // The events are inserted by SQL directly, since only their update commands are under
            // test.
            DatabaseUtil.execute(con, "INSERT INTO tblEvents (strUUID, strSeverity) VALUES ('" + uuid + "', 'Normal')", DatabaseOperation.NonQuery);
        }
        run("SetEventsOwner", "<Data><EventsUUID>e1,e2</EventsUUID><Owner>bob</Owner></Data>");
        run("UpdateEventSeverity", "<Data><EventsUUID>e2,e3</EventsUUID><Severity>Severe</Severity></Data>");
        run("DeleteEvents", "<Data><EventsUUID>e3</EventsUUID></Data>");
        // e2 gets its owner from the first command and its severity from the second. e1 keeps
        // Normal, and e3 is deleted.
        assertEquals("bob Severe", sqlValue("SELECT strOwner || ' ' || strSeverity FROM tblEvents WHERE strUUID = 'e2'"));
        assertEquals("bob Normal", sqlValue("SELECT strOwner || ' ' || strSeverity FROM tblEvents WHERE strUUID = 'e1'"));
        // The pattern e_ matches two-character ids starting with e, so the w events of webReport
        // are not counted.
        assertEquals("2", sqlValue("SELECT COUNT(*) FROM tblEvents WHERE strUUID LIKE 'e_'"));

        run("Add To Event Actions Table", data("nExecutionOrder", "1", "strDescription", "mail", "strActionType", "Mail"));
        // a form field left empty sends the text "null", saved as NULL
        run("Add To Event Actions Table", data("nExecutionOrder", "null", "strDescription", "log", "strActionType", "Log"));
        // nId is assigned by the database, so it is read back and passed to update and delete.
        String id = sqlValue("SELECT nId FROM tblEventActions WHERE strDescription = 'mail'");
        run("Update Event Actions Table", data("nId", id, "nExecutionOrder", "3", "strDescription", "mail", "strActionType", "Mail"));
        assertEquals("3", sqlValue("SELECT nExecutionOrder FROM tblEventActions WHERE nId = " + id));
        run("DeleteEventActions", "<Data><EventActionsId>" + id + "</EventActionsId></Data>");
        // sqlValue reads only the first row, so this expects the log action to be the first row
        // left.
        assertEquals("log", sqlValue("SELECT strDescription FROM tblEventActions"));
    }

    @Test
    void fullPoolIsKept() {
        ConnectionPool pool = AbstractServerSideUtilities.connectionPool;
        ArrayList<Connection> lent = new ArrayList<Connection>();
        try {
            assertThrows(AuthException.class, () -> {
                // Twenty-five connections are expected to exceed the pool, and acquireConnection
                // must throw AuthException and not replace the pool.
                for (int i = 0; i < 25; i++) {
                    lent.add(servlet.acquireConnection());
                }
            });
            assertSame(pool, AbstractServerSideUtilities.connectionPool);
        } finally {
            // Every lent connection is returned, even on failure, so later tests can still get
            // one.
            lent.forEach(servlet::closeConnection);
        }
    }

    @Test
    void webReport() throws Exception {
        DatabaseUtil.execute(con, "INSERT INTO tblEvents (strUUID, strSeverity, strObjectName) VALUES ('w1', 'Severe', 'router-down')",
                DatabaseOperation.NonQuery);
        DatabaseUtil.execute(con, "INSERT INTO tblEvents (strUUID, strSeverity, strObjectName) VALUES ('w2', 'Normal', 'switch-up')",
                DatabaseOperation.NonQuery);
        // The cookie value is URL-encoded, where %2C is a comma. The request is thus report
        // EventsReport with query Events, ten lines, filtered to Severe.
        String page = page("request_type=EventsReport%2CEvents&LINELIMIT=10&strSeverity=Severe");

        assertTrue(page.contains("<title>Events</title>"), page);
        assertTrue(page.contains("Role: administrator"));
        assertTrue(page.contains("name=\"strSeverity\""));
        assertTrue(page.contains("router-down"));
        assertFalse(page.contains("switch-up"));

        // a query whose name has an ampersand: its error while it is missing, then the page, shown escaped, and run
        assertTrue(page("request_type=EventsReport%2CEvents%20%26%20Owners").contains("Events &amp; Owners"));
        // The ampersand is written as &amp; so the XML parses to a name with a plain ampersand.
        Files.writeString(Path.of(root + "conf/sqlqueries/Web.xml"), "<SQLQueryFile><SQLQueries><SQLQuery><Name>Events &amp; Owners</Name>"
                + "<Command>SELECT strObjectName FROM tblEvents</Command></SQLQuery></SQLQueries></SQLQueryFile>");
        run("ReloadInternalBlocks", "");
        page = page("request_type=EventsReport%2CEvents%20%26%20Owners&LINELIMIT=10");
        assertTrue(page.contains("<title>Events &amp; Owners</title>") && page.contains("switch-up"), page);
    }

    // The report page doGet writes for the user admin and the request cookie request.
    static String page(String request) throws Exception {
        // The Base64 hash can hold +, / and =, so it is URL-encoded inside the login cookie value.
        Cookie[] cookies = {new Cookie("jilroy_login", "user=admin&pwd=" + URLEncoder.encode(hash("admin"), StandardCharsets.UTF_8)),
            new Cookie("jilroy_request", request)};
        // getInitParameter answers the config path whatever the parameter name is.
        ServletContext context = fake(ServletContext.class, Map.of("getInitParameter", config));
        // init runs before each doGet so the servlet reads this context.
        servlet.init(fake(ServletConfig.class, Map.of("getServletContext", context)));
        StringWriter page = new StringWriter();
        servlet.doGet(fake(HttpServletRequest.class, Map.of("getCookies", cookies)),
                fake(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(page))));
        return page.toString();
    }

    // An object of an interface whose methods answer the values of answers by method name (null for the others).
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // A method whose name is not in answers returns null from the handler.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }
}
