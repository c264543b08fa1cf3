/*
 * Tests the discovery-field agent against an in-memory HSQLDB database named by a random UUID, so
 * separate runs never share tables. The agent gets one node whose SQL field item selects the load
 * for the node's address, and sends its results to a loopback UDP socket the test reads. The first
 * half second must carry 17 from the first cycle; after the row is updated to 42, the next 1.5 s
 * must carry a report of 42 from a later cycle.
 */
package com.rj.monitoringplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscoveryFieldDataCollectorAgentTest {

    // cycle 1 s; a SQL field item reading the load of the node's address
    static String record(String url) {
        return "Node###1###db1######127.0.0.1###1###5###1###DF###Normal###Severe######<FieldItem><strMethod>SQL</strMethod>"
                + "<strTableField>nLoad</strTableField><strFieldType>Int</strFieldType><strDriverName>org.hsqldb.jdbc.JDBCDriver</strDriverName>"
                + "<strManager>" + url + "</strManager><strUser>SA</strUser>"
                + "<strCommand>SELECT nLoad FROM tblLoad WHERE strIpAddr='@IP@'</strCommand></FieldItem>###";
    }

    @Test
    void theFieldItemIsEvaluatedEachCycleAndItsValueReported(@TempDir Path dir) throws Exception {
        String url = "jdbc:hsqldb:mem:" + UUID.randomUUID();
        try (Connection db = DriverManager.getConnection(url, "SA", "");
                DatagramSocket sink = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            db.createStatement().execute("CREATE TABLE tblLoad (strIpAddr VARCHAR(40), nLoad INT)");
            db.createStatement().execute("INSERT INTO tblLoad VALUES ('127.0.0.1', 17), ('10.0.0.2', 99)");
            int controlPort = Agents.freePort();
            Thread agent = Agents.start(DiscoveryFieldDataCollectorAgent::main, Agents.config(dir, controlPort, sink.getLocalPort()), controlPort);
            Agents.ask(controlPort, "Add###" + record(url));
            List<String> first = Agents.receive(sink, 500);
            // The update comes after the first window, so 42 can only appear in a later report,
            // which is why the expected line has 1 in its fourth field.
            db.createStatement().execute("UPDATE tblLoad SET nLoad = 42 WHERE strIpAddr = '127.0.0.1'");
            List<String> later = Agents.receive(sink, 1500);
            Agents.stop(agent, controlPort);
            assertTrue(first.contains("Value###DF###DiscoveryFieldDataCollectorAgent###0###Node###1###db1######Normal###17"), first.toString());
            assertTrue(later.contains("Value###DF###DiscoveryFieldDataCollectorAgent###1###Node###1###db1######Normal###42"), later.toString());
        }
    }
}
