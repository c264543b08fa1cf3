/*
 * End-to-end test that starts a logging daemon and a CSV data collector agent on threads, with the
 * agent sending its UDP results to the daemon's bind port, and checks the events file the daemon
 * writes. Three nodes are added over the agent's control port, one of them a host that has no row
 * in the CSV. Once a later router1 report appears, router1 is removed and the file is read twice,
 * 2.5 s apart, to show router1 stopped while router2 kept reporting.
 */
package com.rj.monitoringplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rj.loggingdaemon.LoggingDaemon;

class CSVDataCollectorAgentTest {

    // cycle 1 s; the row whose host column is the node's name, column cpu
    static String record(String id, String name, Path csv) {
        // Fields are joined with ###, and each ###### is an empty field; the same string is sent
        // for Add and Remove, so both name the node alike.
        return "Node###" + id + "###" + name + "######" + csv + "###1###1###1###CSV###Normal###Severe######,###host######cpu" + "###".repeat(4);
    }

    @Test
    void valuesOfEachNodeReachTheLoggingDaemonUntilTheNodeIsRemoved(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("values.csv");
        // router3 has no row, which yields the Severe 'No cpu for host=router3' result asserted
        // below.
        Files.writeString(csv, "host,cpu,mem\nrouter1,17,300\nrouter2,42,500\n");
        int udpPort = Agents.freePort(), daemonControl = Agents.freePort(), agentControl = Agents.freePort();
        Path daemonConfig = dir.resolve("LoggingDaemon.xml");
        Files.writeString(daemonConfig, "<LoggingDaemon><LoggerName>LoggingDaemonTest</LoggerName><LoggingDaemonTest/>"
                + "<PollInterval>10</PollInterval><ControlPort>" + daemonControl + "</ControlPort>"
                + "<LoggerBindPort>" + udpPort + "</LoggerBindPort><LoggerFileName>" + dir.resolve("events")
                + "</LoggerFileName></LoggingDaemon>");
        // The daemon starts first so its UDP port is bound before the agent sends anything.
        Thread daemon = Agents.start(LoggingDaemon::main, daemonConfig, daemonControl);
        Path agentDir = Files.createDirectory(dir.resolve("agent"));
        Thread agent = Agents.start(CSVDataCollectorAgent::main, Agents.config(agentDir, agentControl, udpPort), agentControl);
        Agents.ask(agentControl, "Add###" + record("1", "router1", csv));
        Agents.ask(agentControl, "Add###" + record("2", "router2", csv));
        Agents.ask(agentControl, "Add###" + record("3", "router3", csv));
        Path events = dir.resolve("events.0");
        // Differs from the first router1 line asserted below only in the fourth field, 1 instead
        // of 0, so waiting for it waits for a later report of router1.
        String router1 = "Value###CSV###CSVDataCollectorAgent###1###Node###1###router1######Normal###17";
        // Up to 50 polls of 100 ms, about 5 s; running out does not fail here, the assertions
        // below do.
        for (int i = 0; i < 50 && !(Files.exists(events) && Files.readString(events).contains(router1)); i++)
            Thread.sleep(100);
        assertEquals("OK", Agents.ask(agentControl, "Remove###" + record("1", "router1", csv)));
        // The pause lets results already on the way land before the baseline is read.
        Thread.sleep(300);
        String before = Files.readString(events);
        // 2.5 s spans at least two 1 s cycles, so router2 must gain lines while router1 must not.
        Thread.sleep(2500);
        String after = Files.readString(events);
        Agents.stop(agent, agentControl);
        Agents.stop(daemon, daemonControl);

        assertTrue(before.contains("Value###CSV###CSVDataCollectorAgent###0###Node###1###router1######Normal###17"), before);
        assertTrue(before.contains(router1), before);
        assertTrue(before.contains("Value###CSV###CSVDataCollectorAgent###0###Node###2###router2######Normal###42"), before);
        assertTrue(before.contains("Value###CSV###CSVDataCollectorAgent###0###Node###3###router3######Severe###Error:No cpu for host=router3"), before);
        // split gives one more piece than there are matches when the text does not end with the
        // name, so equal lengths mean no new router1 lines.
        assertEquals(before.split("router1").length, after.split("router1").length, after);
        assertTrue(after.split("router2").length > before.split("router2").length, after);
    }
}
