package com.rj.monitoringplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Raw ICMP needs root. Only loopback addresses are pinged. */
class ICMPDataCollectorAgentTest {

    // cycle 60 s, timeout 1 s, 2 tries, 1 reply needed
    static String record(String id, String address) {
        return "Node###" + id + "###host" + id + "######" + address + "###60###1###2###ICMP###Normal###Severe######1";
    }

    /** Runs the agent with the nodes given and prints what it sends within seconds. */
    static List<String> run(Path dir, long ms, String... records) throws Exception {
        // The sink is bound to an ephemeral loopback port that becomes the agent's
        // LoggingDaemonPort.
        try (DatagramSocket sink = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int controlPort = Agents.freePort();
            Path config = Agents.config(dir, controlPort, sink.getLocalPort());
            Thread agent = Agents.start(ICMPDataCollectorAgent::main, config, controlPort);
            for (String record : records)
                Agents.ask(controlPort, "Add###" + record);
            // The window starts only after every node has been added.
            List<String> lines = Agents.receive(sink, ms);
            Agents.stop(agent, controlPort);
            return lines;
        }
    }

    @Test
    void loopbackAddressesReportUp(@TempDir Path dir) throws Exception {
        List<String> lines = run(dir, 1500, record("1", "127.0.0.1"), record("2", "::1"));
        assertTrue(lines.contains("Status###ICMP###ICMPDataCollectorAgent###0###Node###1###host1######Normal###UP"), lines.toString());
        assertTrue(lines.contains("Status###ICMP###ICMPDataCollectorAgent###0###Node###2###host2######Normal###UP"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Summary###ICMP###ICMPDataCollectorAgent###0###Node###1###host1######Normal###status=UP;replies=1;ms=")), lines.toString());
    }

    /** In the namespace: ::1 ignores echo requests. */
    public static void main(String[] args) throws Exception {
        // Runs in a JVM started inside the namespace, so the agent sees only that namespace's
        // loopback; the list is printed for exec to capture.
        System.out.println(run(Path.of(args[0]), 6000, record("3", "::1")));
    }

    @Test
    void aNodeThatDoesNotAnswerIsDownAfterItsRetries(@TempDir Path dir) throws Exception {
        // The process id keeps the namespace name unique for concurrent runs.
        String ns = "icmpagent" + ProcessHandle.current().pid();
        exec("ip", "netns", "add", ns);
        try {
            exec("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up");
            // Only IPv6 echo is ignored, which is why the node in main is ::1.
            exec("ip", "netns", "exec", ns, "sysctl", "-q", "-w", "net.ipv6.icmp.echo_ignore_all=1");
            long start = System.currentTimeMillis();
            // Same java binary and class path as this JVM, with this class as the main class and
            // the temp directory as args[0].
            String out = exec("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), ICMPDataCollectorAgentTest.class.getName(), dir.toString());
            assertTrue(out.contains("Status###ICMP###ICMPDataCollectorAgent###0###Node###3###host3######Severe###DOWN"), out);
            // The summary carries ms=-1 when no reply came.
            assertTrue(out.contains("status=DOWN;replies=0;ms=-1"), out);
            // The 6 s window in main plus JVM start-up must stay under 20 s.
            assertTrue(System.currentTimeMillis() - start < 20000);
        } finally {
            exec("ip", "netns", "del", ns);
        }
    }

    static String exec(String... command) throws Exception {
        // stderr is merged into stdout and all output is read before waitFor, so the child cannot
        // stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
