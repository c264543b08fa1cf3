/*
 * Runs the GUI-files download utility end to end against a servlet on a copy of the sample
 * installation. start copies the sample, writes a server config that also offers version.txt, and
 * clears static state shared with other test classes. It then initializes the servlet and serves
 * it over a local HTTP server on a free port. Each test builds its own client folder under the
 * same temp directory. Its ConnectionInfo.ini and DownloadGUIFiles.xml point at that server and
 * one of the two endpoints. The test runs the utility's main on that config, then inspects the
 * client's files and log.
 */
package com.rj.common.tomcat;

import static com.rj.common.tomcat.CommonServerSideUtilitiesTest.fake;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.xmlparser.Document;
import com.rj.discovery.DiscoveryEngineTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program on copies of its sample config, against the servlet on a copy of the sample installation folder, reached
 * over a local HTTP endpoint: /licensed hands each request to executeCommand as doPost does once the licence check
 * passed, /servlet is doPost itself (its licence check refuses).
 */
class DownloadGUIFilesFromServerUtilityTest {

    /**
     * Static, so JUnit makes one directory for the class: start can use it, and both client
     * folders sit beside the server copy.
     */
    @TempDir
    static Path dir;
    /**
     * Server installation root, with a trailing slash so relative paths can be appended directly.
     */
    static String server;
    static WebCommonServerSideUtilities servlet;
    static Connection con;
    static HttpServer http;

    @BeforeAll
    static void start() throws Exception {
        server = DiscoveryEngineTest.copySample(dir) + "/";
        // The config goes in the temp root, not the server copy. The File entry is inserted before
        // every "install/" is replaced, so its own prefix is rewritten to the server root as well.
        String config = dir.resolve("NetworkDiscoveryServer.xml").toString();
        // two files and a directory
        Files.writeString(Path.of(config), Files.readString(Path.of("install/conf/NetworkDiscoveryServer.xml"))
                .replace("<Directory>", "<File>install/conf/version.txt</File><Directory>").replace("install/", server));
        // These statics outlive a test class in the same JVM; clearing them keeps earlier classes'
        // config, pool, queries and panels from carrying over into this servlet.
        AbstractServerSideUtilities.config = null;
        AbstractServerSideUtilities.connectionPool = null;
        CommonServerSideUtilities.sqlQueries = null;
        WebCommonServerSideUtilities.panelLoader = null;
        servlet = new WebCommonServerSideUtilities();
        // The connection is kept for the /licensed handler, which calls executeCommand with it
        // directly.
        con = servlet.initialize(config);
        // Stub whose getInitParameter answers with the config path, so init reads the same file as
        // initialize.
        ServletContext context = fake(ServletContext.class, Map.of("getInitParameter", config));
        servlet.init(fake(ServletConfig.class, Map.of("getServletContext", context)));

        // Port 0 lets the system pick a free port; url() reads it back once the server exists.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Mimics the servlet's reply after a passed licence check: strCommand and strData (default
        // "") go to executeCommand, and the result is wrapped with ReturnCode 0.
        http.createContext("/licensed", exchange -> {
            Document request = new Document(requestXml(exchange));
            answer(exchange, "<root><ReturnCode>0</ReturnCode><Result>"
                    + servlet.executeCommand(con, request.getValue("strCommand"), request.getValue("strData", "")) + "</Result></root>");
        });
        // Whatever doPost writes to the faked response writer becomes the HTTP body, so the client
        // sees the servlet's own refusal.
        http.createContext("/servlet", exchange -> {
            StringWriter page = new StringWriter();
            servlet.doPost(fake(HttpServletRequest.class, Map.of("getParameter", requestXml(exchange))),
                    fake(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(page))));
            answer(exchange, page.toString());
        });
        http.start();
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    static String requestXml(HttpExchange exchange) throws IOException {
        // The body is a single form field, "name=value". Everything after the first '=' is
        // URL-decoded; with no '=', indexOf gives -1 and the whole body is used.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so multi-byte text is not
        // cut short.
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // A client installation folder without the GUI's subfolders, and the sample config on it posting to path; returns the config.
    static String client(Path root, String path) throws Exception {
        // Only conf/gui and logs are created, so the download itself must create folders such as
        // conf/gui/menus and conf/gui/panels.
        Files.createDirectories(root.resolve("conf/gui"));
        Files.createDirectories(root.resolve("logs"));
        Files.writeString(root.resolve("conf/gui/ConnectionInfo.ini"), "[General]\nServerURL=" + url() + "\n");
        Path config = root.resolve("DownloadGUIFiles.xml");
        // The sample's servlet path is swapped for the given endpoint, so one helper serves both
        // the licensed and the refused case.
        Files.writeString(config, Files.readString(Path.of("install/conf/DownloadGUIFiles.xml")).replace("install/", root + "/")
                .replace("/networkdiscovery/NetworkDiscovery", path));
        return config.toString();
    }

    static String url() {
        // Valid only after start has created the server, since the port is chosen at bind time.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    static String read(Path root, String relative) throws Exception {
        return Files.readString(root.resolve(relative));
    }

    @Test
    void downloadsAndBacksUp() throws Exception {
        Path client = dir.resolve("client");
        String config = client(client, "/licensed");
        // Old copies are seeded so the test can check that they are replaced and backed up.
        Files.writeString(client.resolve("conf/ConfigGUI.xml"), "old gui");
        Files.writeString(client.resolve("conf/version.txt"), "old version");
        Files.writeString(Files.createDirectories(client.resolve("conf/gui/menus")).resolve("MainMenu.menu"), "old menu");
        // the server's ConnectionInfo.ini replaces the client's; ChangeDynamicParms points it back at this server
        Files.writeString(client.resolve("conf/ChangeDynamicParmsCommon.xml"), "<ChangeDynamicParms><Change><File>conf/gui/ConnectionInfo.ini"
                + "</File><From>http://127.0.0.1:8080</From><To>" + url() + "</To></Change></ChangeDynamicParms>");

        DownloadGUIFilesFromServerUtility.main(new String[] {config});

        Path root = Path.of(server);
        // Users.xml has no client copy beforehand, so its match shows the Directory entry was
        // downloaded file by file.
        for (String file : new String[] {"conf/ConfigGUI.xml", "conf/version.txt", "conf/gui/menus/MainMenu.menu", "conf/gui/panels/Users.xml"}) {
            assertEquals(read(root, file), read(client, file), file);
        }
        // Backups keep their relative path under temp/.
        assertEquals("old gui", read(client, "temp/conf/ConfigGUI.xml"));
        assertEquals("old version", read(client, "temp/conf/version.txt"));
        assertEquals("old menu", read(client, "temp/conf/gui/menus/MainMenu.menu"));
        // After the server's ini replaces the client's, the ChangeDynamicParms rule must leave
        // ServerURL pointing at this server.
        assertTrue(read(client, "conf/gui/ConnectionInfo.ini").contains("ServerURL=" + url() + "\n"));
    }

    @Test
    void reportsLicenceRefusal() throws Exception {
        Path client = dir.resolve("refused");
        String config = client(client, "/servlet");

        // /servlet reaches doPost, whose licence check refuses.
        DownloadGUIFilesFromServerUtility.main(new String[] {config});

        // The refusal is logged, and no GUI file is written.
        assertTrue(read(client, "logs/gui.log").contains("HTTP Server Error:Invalid License file"));
        assertEquals(false, Files.exists(client.resolve("conf/ConfigGUI.xml")));
    }
}
