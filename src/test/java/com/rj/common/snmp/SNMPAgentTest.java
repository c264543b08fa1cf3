package com.rj.common.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SNMPAgent over a walk file in a child JVM on 127.0.0.1 and queries it through SNMPHandler.
 */
class SNMPAgentTest {

    static Process agent;
    static SNMPHandler handler;

    @BeforeAll
    static void startAgent(@TempDir Path dir) throws Exception {
        // two walk files of vlan 3 and none of vlan 0; the agent reads a.walk first, so b.walk's last rows
        // sort after everything in a.walk
        Files.write(dir.resolve("a.walk"), List.of(
                "127.0.0.1:OCTET STRING:1.3.6.1.2.1.1.1.0=Test agent",
                "127.0.0.1:OCTET STRING:1.3.6.1.2.1.2.2.1.2.1=lo"));
        Files.write(dir.resolve("b.walk"), List.of(
                "127.0.0.1:OCTET STRING:1.3.6.1.2.1.1.5.0=host-a",
                "127.0.0.1:OCTET STRING:1.3.6.1.2.1.2.2.1.2.2=eth0",
                "127.0.0.1:Integer32:1.3.6.1.2.1.2.2.1.3.1=24"));
        int port;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        agent = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SNMPAgent.class.getName(),
                "" + port, "public", "3", "a.walk", "3", "b.walk").directory(dir.toFile()).redirectErrorStream(true).start();
        // the agent prints its values in oid order just before it listens
        BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
        for (String line = out.readLine(); !line.startsWith("1.3.6.1.2.1.2.2.1.2.1="); line = out.readLine()) {
        }
        handler = new SNMPHandler("127.0.0.1", port, "public@3", 2, 1000, 1, 64000, Logger.getAnonymousLogger());
        handler.open();
    }

    @AfterAll
    static void stopAgent() {
        agent.destroy();
    }

    @Test
    void getReturnsTheFileValueAndNothingForAnUnknownOid() {
        assertEquals(List.of(List.of("1.3.6.1.2.1.1.5.0", "host-a", "")), handler.getValues("1.3.6.1.2.1.1.5.0", false));
        assertEquals(0, handler.getValues("1.3.6.1.2.1.1.9.0", false).size());
    }

    @Test
    void walkReturnsTheRowsOfBothFilesInOidOrder() {
        assertEquals(List.of(List.of("1.3.6.1.2.1.2.2.1.2.1", "lo", "1"), List.of("1.3.6.1.2.1.2.2.1.2.2", "eth0", "2")),
                handler.walk("1.3.6.1.2.1.2.2.1.2", false));
    }

    @Test
    void tryCommunitiesFindsTheCommunityTheAgentAnswers() {
        // plain public selects vlan 0, for which the agent has no walk file; private is not the agent's community
        assertTrue(handler.tryCommunities(new ArrayList<String>(Arrays.asList("private@3", "public", "public@3"))));
        assertEquals("public@3", handler.community);
    }

    @Test
    void mergeSortedPutsAnOidBeforeTheOidsUnderIt() {
        ArrayList<String> first = new ArrayList<String>(List.of("1.3.6.1.2.1.2"));
        new SNMPAgent(0, "public", null).mergeSorted(first, new ArrayList<String>(List.of("1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.2.1.0")));
        assertEquals(List.of("1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.2", "1.3.6.1.2.1.2.1.0"), first);
    }
}
