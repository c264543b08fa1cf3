/*
 * Creates the map symbol, view generator and host tables in a fresh in-memory database from their
 * definition files. It runs ViewGenerators over the sample views and checks the symbols and links
 * written to tblMapSymbols. It also checks a second run after a host is deleted, and a state
 * colour taken from a .map file. Other tests edit a view through ViewMapper and reload it from its
 * saved XML, generate a view whose parent is not a generator, resolve an SNMP hex flag, and make
 * symbols from what a separate SNMP agent process serves.
 */
package com.rj.common.mapping.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.Diagram;
import com.brirevex.DiagramObject;
import com.rj.common.database.CreateTables;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generates the sample views of install/conf/viewgenerators into an in-memory database.
 */
public class ViewGeneratorsTest {

    /**
     * This path is relative to the working directory, next to install/conf/tables, where the
     * definition files come from.
     */
    static final String VIEWS = "install/conf/viewgenerators";

    @TempDir
    Path rootDir;
    Connection connection;

    @BeforeEach
    void createTables() throws Exception {
        // The random UUID gives each test its own database, so no rows carry over between tests.
        String url = "jdbc:hsqldb:mem:v10" + UUID.randomUUID();
        connection = DriverManager.getConnection(url, "sa", "");
        for (String table : new String[] {"tblMapSymbols", "tblViewGenerators", "tblHosts"}) {
            CreateTables.createTable(connection, DatabaseUtil.getDriverClass(url), new File("install/conf/tables/" + table));
        }
        for (String host : new String[] {"h1", "h2", "h3"}) {
            // Three hosts, h1 to h3, whose address takes the digit from the host name, so h2 gets
            // 10.0.0.2.
            execute("INSERT INTO tblHosts (strHostName, strIpAddr) VALUES ('" + host + "', '10.0.0." + host.charAt(1) + "')");
        }
    }

    void execute(String sql) {
        DatabaseUtil.execute(connection, sql, DatabaseOperation.NonQuery);
    }

    ResultSetParser query(String sql) {
        return DatabaseUtil.execute(connection, sql, DatabaseOperation.Query);
    }

    /**
     * Reads the view files, then runs the generators for the named view in that order. It returns
     * the instance so its map file generators can be inspected.
     */
    ViewGenerators generate(String view, boolean removeDeleted) {
        ViewGenerators generators = new ViewGenerators(connection, rootDir.toString(), VIEWS, view, removeDeleted, Logger.getAnonymousLogger());
        generators.processFiles();
        generators.runViewGenerators();
        return generators;
    }

    String count(String condition) {
        // Counts only rows with fDelete = 0. The condition is pasted into the SQL as is.
        ResultSetParser rs = query("SELECT COUNT(*) FROM tblMapSymbols WHERE fDelete = 0 AND " + condition);
        rs.next();
        return rs.getString(1);
    }

    @Test
    void viewWritesItsSymbolsAndLinksAndUpdatesThemOnTheNextRun() {
        ViewGenerators generators = generate("Network.xml", true);
        // The run registers the view by file name in tblViewGenerators.
        assertEquals(1, query("SELECT strName FROM tblViewGenerators WHERE strName = 'Network.xml'").getRowCount());

        // The view's root symbol has no parent UUID and is named after its view file.
        ResultSetParser root = query("SELECT strUUID, strName FROM tblMapSymbols WHERE strParentUUID IS NULL");
        root.next();
        assertEquals("Network.xml", root.getString("strName"));
        ResultSetParser container = query("SELECT strUUID, nXpos, strSymbolType FROM tblMapSymbols WHERE strName = 'Servers' AND strParentUUID = '" + root.getString("strUUID") + "'");
        container.next();
        // nXpos is read back as the text 10.
        assertEquals("10", container.getString("nXpos"));
        String servers = container.getString("strUUID");

        ResultSetParser host = query("SELECT strLabel, strUserData, strSymbolType, strParentUUID FROM tblMapSymbols WHERE strName = 'h2'");
        host.next();
        assertEquals(List.of("10.0.0.2", "host h2", "Host", servers),
                List.of(host.getString(1), host.getString(2), host.getString(3), host.getString(4)));
        // One Symbol row per host, three in all.
        assertEquals("3", count("strSymbolGeneratorUUID = 'network-hosts' AND strType = 'Symbol'"));
        assertEquals("1", count("strSymbolGeneratorUUID = 'network-printers' AND strName = 'printer-1'"));
        // LinkALL: every host to the printer, directed; LinkSQL: each pair of hosts once, undirected
        assertEquals("3", count("strSymbolGeneratorUUID = 'network-hostprinter' AND strType = 'Link' AND nfIsDirectional = 1 AND strName LIKE 'h_->printer-1'"));
        // Three hosts form three unordered pairs: h1--h2, h1--h3 and h2--h3.
        assertEquals("3", count("strSymbolGeneratorUUID = 'network-hostlinks' AND strType = 'Link' AND strName LIKE 'h_--h_'"));
        // The directed link's source UUID points at the h1 symbol.
        ResultSetParser link = query("SELECT l.strName FROM tblMapSymbols l, tblMapSymbols s WHERE l.strSourceSymbolUUID = s.strUUID AND s.strName = 'h1' AND l.strName = 'h1->printer-1'");
        assertEquals(1, link.getRowCount());
        // The 12 live rows are the root, Servers, 3 hosts, the printer, 3 host-to-printer links
        // and 3 host pairs.
        assertEquals("12", count("1 = 1"));

        // the second run updates the rows; with RemoveDeletedMapSymbols a host gone from the table loses its symbol and links
        execute("DELETE FROM tblHosts WHERE strHostName = 'h3'");
        // The same database is used again, so this run has to update existing rows rather than add
        // copies.
        generate("Network.xml", true);
        assertEquals("2", count("strSymbolGeneratorUUID = 'network-hosts'"));
        assertEquals("0", count("strName LIKE '%h3%'"));
        // 12 minus h3's symbol, its link to the printer and its two host pairs leaves 8.
        assertEquals("8", count("1 = 1"));
        ResultSetParser all = query("SELECT COUNT(*) FROM tblMapSymbols");
        all.next();
        // The count without the fDelete filter is also 8, so the removed rows are deleted, not
        // just flagged.
        assertEquals("8", all.getString(1));

        // a .map file colours a symbol by its state
        MapFileGenerator colours = generators.mapFileGenerators.get(new File(VIEWS + "/StateColorDefaultMapping.map").getAbsolutePath());
        // mapFileGenerators is keyed by the absolute path of the .map file. The Diagram works on
        // the same connection for the view network-view.
        Diagram diagram = new Diagram(Logger.getAnonymousLogger(), connection, "network-view");
        DiagramObject h1 = diagram.findSymbol(servers, "network-hosts", "h1");
        // Setting the state Severe gives h1 a colour key that resolves to red, and it writes
        // Severe into h1's row.
        h1.setState("Severe", colours);
        assertEquals("red", colours.resolveColor(h1.stateColorKey));
        // In the same mapping, the key 1.5 resolves to yellow.
        assertEquals("yellow", colours.resolveColor("1.5"));
        ResultSetParser state = query("SELECT strState FROM tblMapSymbols WHERE strName = 'h1'");
        state.next();
        assertEquals("Severe", state.getString(1));
    }

    @Test
    void editedViewWithAPastedViewSavesAndReloads() throws Exception {
        Path views = rootDir.resolve("views");
        Files.createDirectories(views);
        // The views are copied so that saveToFile overwrites the copies and not the sample files.
        for (String view : new String[] {"Network.xml", "Interfaces.xml"}) {
            Files.copy(Path.of(VIEWS, view), views.resolve(view));
        }
        // Loading and saving views needs no database connection.
        ViewGenerators generators = new ViewGenerators(null, rootDir.toString(), views.toString(), null, false, Logger.getAnonymousLogger());
        ViewMapper network = new ViewMapper(generators, views.resolve("Network.xml").toFile());
        ViewMapper interfaces = new ViewMapper(generators, views.resolve("Interfaces.xml").toFile());
        // the servlet's Paste of the whole Interfaces view into Servers, then values holding markup characters
        BaseSymbolGenerator servers = network.generatorsByUuid.get("NETWORK-SERVERS");
        // cloneTree copies the whole Interfaces tree, root included, under Servers.
        interfaces.rootGenerator.cloneTree(servers);
        // These values contain &, < and >, which the save must escape and the reload must restore.
        servers.description = "hosts & <printers>";
        ((SqlSymbolGenerator) network.generatorsByUuid.get("NETWORK-HOSTS")).command = "SELECT strHostName, strIpAddr FROM tblHosts WHERE nId < 5";
        ((DatabaseMappingGenerator) network.generatorsByUuid.get("NETWORK-PRINTERS")).url = "printers.csv?a=1&b=2";
        network.saveToFile();
        // The path is relative to the views directory given to ViewGenerators and starts with a
        // slash.
        assertEquals("/Network.xml", network.getRelativePath());

        ViewMapper reloaded = new ViewMapper(generators, views.resolve("Network.xml").toFile());
        // The uuid field keeps the lower-case network-view, while generatorsByUuid is looked up
        // with upper-case keys.
        assertEquals("network-view", reloaded.rootGenerator.uuid);
        assertEquals(network.toXml(), reloaded.toXml());
        // The pasted view is the fifth child of Servers, at index 4. It keeps its name and type,
        // and its own first child.
        BaseSymbolGenerator pasted = reloaded.generatorsByUuid.get("NETWORK-SERVERS").children.get(4);
        assertEquals(List.of("Interfaces.xml", "Container", "ifDescr"), List.of(pasted.name, pasted.type, pasted.children.get(0).name));
    }

    @Test
    void viewWhoseParentIsNotAGeneratorStillGenerates() throws Exception {
        Path views = Files.createDirectories(rootDir.resolve("views"));
        // A single View generator whose parent UUID matches no generator in the file.
        Files.writeString(views.resolve("Lone.xml"), "<ViewGenerator><SymbolGenerator><strUUID>lone-view</strUUID><strParentUUID>elsewhere</strParentUUID>"
                + "<strViewUUID>lone-view</strViewUUID><strName>Lone.xml</strName><strType>View</strType></SymbolGenerator></ViewGenerator>");
        ViewGenerators generators = new ViewGenerators(connection, rootDir.toString(), views.toString(), "Lone.xml", false, Logger.getAnonymousLogger());
        generators.processFiles();
        generators.runViewGenerators();
        // Its symbol is still written.
        assertEquals("1", count("strName = 'Lone.xml'"));
    }

    @Test
    void snmpHexFlagTakesItsResolvedTemplate() {
        // The flag is given as the template @strHex@, and strHex is set to 1 before applyFields
        // resolves it.
        SnmpViewGenerator snmp = new SnmpViewGenerator(null);
        snmp.loadFromMap(new HashMap<>(Map.of("FISPOSSIBLEHEXDATA", "@strHex@")));
        snmp.values.put("strHex", "1");
        // The resolved value 1 sets possibleHexData to true.
        snmp.applyFields(true, Logger.getAnonymousLogger(), rootDir.toString());
        assertTrue(snmp.possibleHexData);
    }

    @Test
    void snmpGeneratorMakesOneSymbolPerWalkedOid() throws Exception {
        // the sample view asks the agent at 127.0.0.1 on the SNMP port
        Path walk = rootDir.resolve("agent.walk");
        // Each walk line is host, type, OID and value. Only lo and eth0, the two entries that
        // share the longer OID prefix, become symbols.
        Files.write(walk, List.of(
                "127.0.0.1:OCTET STRING:1.3.6.1.2.1.1.5.0=host-a",
                "127.0.0.1:OCTET STRING:1.3.6.1.2.1.2.2.1.2.1=lo",
                "127.0.0.1:OCTET STRING:1.3.6.1.2.1.2.2.1.2.2=eth0",
                "127.0.0.1:Integer32:1.3.6.1.2.1.2.2.1.3.1=24"));
        // Binding port 161 on loopback and closing it at once makes the test fail here if the port
        // cannot be bound.
        try (DatagramSocket socket = new DatagramSocket(161, InetAddress.getLoopbackAddress())) {
        }
        // Starts SNMPAgent in a separate JVM on the test's classpath with the walk file. Its error
        // output is merged into the stream read below.
        Process agent = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.rj.common.snmp.SNMPAgent",
                "161", "public", "0", walk.toString()).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
            // Blocks until the agent prints the last walk entry. If the output ends first,
            // readLine gives null and the loop throws a NullPointerException.
            for (String line = out.readLine(); !line.startsWith("1.3.6.1.2.1.2.2.1.3.1="); line = out.readLine()) {
            }
            // SNMP listener threads are counted before generating so the count afterwards can be
            // compared with this baseline.
            long listeners = udpListeners();
            generate("Interfaces.xml", false);
            // the walk's socket is closed again
            assertUdpListenersBackTo(listeners);
            // Ordered by name, eth0 comes before lo.
            ResultSetParser rs = query("SELECT strName FROM tblMapSymbols WHERE strSymbolGeneratorUUID = 'interfaces-snmp' ORDER BY strName");
            assertEquals(2, rs.getRowCount());
            rs.next();
            assertEquals("eth0", rs.getString(1));
            rs.next();
            assertEquals("lo", rs.getString(1));
        } finally {
            // waitFor after destroy makes sure the agent has exited and released port 161 before
            // the test ends.
            agent.destroy();
            agent.waitFor();
        }
    }

    /** The listener threads of the open SNMP sockets. */
    public static long udpListeners() {
        // Thread.getAllStackTraces lists only live threads, so a listener whose socket has closed
        // and whose thread has ended drops out of the count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("DefaultUDPTransportMapping")).count();
    }

    /** Waits up to 5 s for the SNMP sockets opened since udpListeners gave count to be closed. */
    public static void assertUdpListenersBackTo(long count) throws InterruptedException {
        // 50 polls of 100 ms give the 5 s. The loop stops as soon as the count falls to the
        // baseline or below, and the assert then requires it to be equal.
        for (int i = 0; i < 50 && udpListeners() > count; i++)
            Thread.sleep(100);
        assertEquals(count, udpListeners());
    }
}
