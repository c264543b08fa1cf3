/*
 * Tests a remote site's whole round trip: the site downloads its discovery rules from the servlet,
 * runs the root rule into its own database and uploads the rows back. The servlet runs in-process
 * on a copied sample installation. serve wraps its executeCommand in a loopback HTTP endpoint, and
 * siteConfig writes that endpoint's port into the site's copied ini and config. Each test stops
 * the HTTP server in a finally block, because serve leaves it running after it returns.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilities;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A remote site's run against the servlet on a copy of the sample installation folder, reached over a local HTTP
 * endpoint that hands each request to executeCommand as doPost does once the licence check passed. The root item
 * runs behind RemoteInventory's own licence check.
 */
class RemoteInventoryTest {

	/**
	 * Table definition written into both installations, so the servlet and the site each create
	 * tblSiteHosts with the same two columns.
	 */
	static final String TABLE = "<Tables><Table><Name>tblSiteHosts</Name><Fields>strSiteId varchar NULL, strIpAddr varchar NULL</Fields></Table></Tables>";
	static final String ROOT = "<DiscoveryItem><strId>SiteRoot</strId><strName>SiteRoot</strName><strTableName>tblSiteHosts</strTableName>"
			+ "<fIsRoot>1</fIsRoot><strType>Line</strType>"
			+ "<FieldItem><strId>SiteRoot.strSiteId</strId><strMethod>Direct</strMethod><strTableField>strSiteId</strTableField>"
			+ "<strFieldType>String</strFieldType><strValue>@SiteId@</strValue><fIsKey>1</fIsKey></FieldItem>"
			+ "<FieldItem><strId>SiteRoot.strIpAddr</strId><strMethod>Direct</strMethod><strTableField>strIpAddr</strTableField>"
			+ "<strFieldType>String</strFieldType><strValue>127.0.0.1</strValue></FieldItem></DiscoveryItem>";

	@Test
	void rulesArriveRunAndTheirRowsLandInTheServletDatabase(@TempDir Path tmp) throws Exception {
		// Server-side installation; the site gets its own separate copy in siteConfig.
		Path server = DiscoveryEngineTest.copySample(tmp);
		Files.writeString(server.resolve("conf/tables/tblSiteHosts"), TABLE);
		Path siteRules = Files.createDirectories(tmp.resolve("siterules"));
		Files.writeString(siteRules.resolve("SiteRoot"), ROOT);
		Path serverConfig = tmp.resolve("NetworkDiscoveryServer.xml");
		// Points every install/ path in the servlet config at the copied folder, so the servlet
		// reads the copy's tables and not the checked-in ones.
		Files.writeString(serverConfig, Files.readString(Path.of("install/conf/NetworkDiscoveryServer.xml")).replace("install/", server + "/"));
		com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilitiesTest.resetServlet();
		NetworkDiscoveryServerSideUtilities servlet = new NetworkDiscoveryServerSideUtilities();
		Connection con = servlet.initialize(serverConfig.toString());
		// Registers site north with the rules folder and root rule name that initialize is
		// expected to download.
		sql(con, "INSERT INTO tblRemoteDiscoveryRulesLocations VALUES ('north', 'site', '" + siteRules + "', 'SiteRoot', 1)");
		// Seeds an old north row and a south row, so the test can check that an upload replaces
		// only the uploading site's rows.
		sql(con, "INSERT INTO tblSiteHosts VALUES ('north', '10.0.0.9'), ('south', '10.0.0.8')");

		HttpServer http = serve(body -> {
			// The body is form-encoded as name=value. Everything after the first '=' is
			// URL-decoded and parsed as the request document, so only a single field is expected.
			Document request = new Document(URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8));
			// Wraps whatever executeCommand returns in a success envelope with ReturnCode 0, as
			// doPost would after a passed licence check.
			return "<root><ReturnCode>0</ReturnCode><Result>" + servlet.executeCommand(con, request.getValue("strCommand"),
					((XmlElement) request.getElements("strData").get(0)).getContent(request)) + "</Result></root>";
		});
		try {
			RemoteInventory remote = new RemoteInventory(siteConfig(tmp, http), "north", null);
			remote.initialize();
			// initialize must have fetched the root rule file from the registered folder into the
			// site's rules directory.
			assertTrue(new File(remote.discoveryRulesDir, "SiteRoot").exists());
			assertEquals("SiteRoot", remote.rootDiscoveryRuleName);

			// runDiscovery behind its licence check
			DiscoveryRules rules = new DiscoveryRules(remote.rootDir, remote.configPath, remote.connection, "HSQL",
					remote.discoveryRulesDir, remote.rootDiscoveryRuleName, remote.logger);
			rules.load();
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("SiteId", "north");
			rules.itemsByName.get("SITEROOT").run(values, null);
			assertEquals("127.0.0.1", value(remote.connection, "SELECT strIpAddr FROM tblSiteHosts WHERE strSiteId = 'north'"));

			// A site-only user row; the final assertions check that it never reaches the servlet
			// database.
			sql(remote.connection, "INSERT INTO tblUsers VALUES ('siteuser', 'x', 'administrator')");
			remote.uploadResults();
			remote.closeConnection();
		} finally {
			http.stop(0);
		}
		// the site's rows replace the ones the servlet held for it; other sites' stay
		assertEquals("127.0.0.1", value(con, "SELECT strIpAddr FROM tblSiteHosts WHERE strSiteId = 'north'"));
		assertEquals("1", value(con, "SELECT COUNT(*) FROM tblSiteHosts WHERE strSiteId = 'north'"));
		assertEquals("10.0.0.8", value(con, "SELECT strIpAddr FROM tblSiteHosts WHERE strSiteId = 'south'"));
		assertEquals("SiteRoot", value(con, "SELECT strRootDiscoveryRule FROM tblRemoteDiscoveryRulesLocations WHERE strSiteId = 'north'"));
		// a table that does not hold the site's rows by its id, such as the site's users, stays the server's own
		assertEquals("0", value(con, "SELECT COUNT(*) FROM tblUsers WHERE strUser = 'siteuser'"));
	}

	@Test
	void aRefusedDownloadStillOpensTheSiteDatabase(@TempDir Path tmp) throws Exception {
		// Every request is refused with ReturnCode 1, as a failed licence check answers.
		HttpServer http = serve(body -> "<root><ReturnCode>1</ReturnCode><Result>Invalid License file</Result></root>");
		try {
			RemoteInventory remote = new RemoteInventory(siteConfig(tmp, http), "north", null);
			remote.initialize();
			// No root rule is known when the download is refused, yet initialize returns normally.
			assertEquals(null, remote.rootDiscoveryRuleName);
			// The site database is still opened and its tables created; tblDiscoveryItems exists
			// and is empty.
			assertEquals("0", value(remote.connection, "SELECT COUNT(*) FROM tblDiscoveryItems"));
			remote.closeConnection();
		} finally {
			http.stop(0);
		}
	}

	/** A local HTTP server that answers each request body with the text that answer makes of it. */
	static HttpServer serve(Function<String, String> answer) throws Exception {
		// Port 0 lets the system pick a free port, which siteConfig reads back. A backlog of 0
		// selects the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] bytes = answer.apply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			// The response length is given up front. A length of 0 would mean chunked encoding,
			// but every answer here is non-empty.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		http.start();
		return http;
	}

	/** The site's installation folder with its tables, and the sample config on it that names the given server. */
	static String siteConfig(Path tmp, HttpServer http) throws Exception {
		Path site = DiscoveryEngineTest.copySample(tmp.resolve("site"));
		Files.writeString(site.resolve("conf/tables/tblSiteHosts"), TABLE);
		// Redirects the sample ini's server URL from port 8080 to the port the local server
		// actually got.
		Files.writeString(site.resolve("conf/RemoteInventory.ini"), Files.readString(site.resolve("conf/RemoteInventory.ini"))
				.replace("http://127.0.0.1:8080", "http://127.0.0.1:" + http.getAddress().getPort()));
		Path config = site.resolve("conf/ConfigRemoteInventory.xml");
		// Rewrites element text that starts with install, so the site config's paths point at the
		// copied site folder.
		Files.writeString(config, Files.readString(config).replace(">install", ">" + site));
		return config.toString();
	}

	static void sql(Connection con, String sql) {
		DatabaseUtil.execute(con, sql, DatabaseOperation.NonQuery);
	}

	static String value(Connection con, String sql) {
		var rs = DatabaseUtil.execute(con, sql, DatabaseOperation.Query);
		// First column of the first row, or null when the query returns no rows.
		return rs.next() ? rs.getString(1) : null;
	}
}
