/*
 * Checks Ping and AsyncPinger on loopback. A direct ping must print a success line ending in a
 * duration in nanoseconds. A ping run inside a network namespace whose loopback ignores echo
 * requests must print a failure within ten seconds. The async pinger must return both loopback
 * hosts. The namespace test shells out to ip and sysctl through exec.
 */
package com.rj.rawsocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Raw ICMP needs root. Only loopback addresses are pinged. */
class PingTest {

    /** Runs a command and returns what it printed. */
    static String exec(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a process that prints a lot cannot stall on
        // a full pipe; stderr is merged into it.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @Test
    void pingAnswersFromLoopbackWithAPlausibleTime() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Ping.main(new String[] {"127.0.0.1"});
        } finally {
            System.setOut(saved);
        }
        String text = out.toString();
        assertTrue(text.contains("Ping Succedded::Duration in Nano seconds:"), text);
        // The duration is the text after the last colon: for "...Nano seconds: 412345" it gives
        // 412345. It must lie between 0 and 3 seconds.
        long duration = Long.parseLong(text.substring(text.lastIndexOf(':') + 1).trim());
        assertTrue(duration > 0 && duration < 3_000_000_000L, text);
    }

    @Test
    void pingFailsWithinTheTimeoutWhenNoReplyComes() throws Exception {
        // 127.0.0.1 of a network namespace of its own, which ignores echo requests
        String ns = "pingtest" + ProcessHandle.current().pid();
        exec("ip", "netns", "add", ns);
        try {
            // A new namespace starts with lo down, so it is brought up before anything is pinged
            // there.
            exec("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up");
            exec("ip", "netns", "exec", ns, "sysctl", "-q", "-w", "net.ipv4.icmp_echo_ignore_all=1");
            long start = System.currentTimeMillis();
            String out = exec("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), Ping.class.getName(), "127.0.0.1");
            assertTrue(out.contains("Ping Failed"), out);
            assertTrue(System.currentTimeMillis() - start < 10000);
        } finally {
            // The namespace is deleted even when an assertion fails.
            exec("ip", "netns", "del", ns);
        }
    }

    @Test
    void asyncPingerListsEveryHostThatAnswers() throws Exception {
        ArrayList<String> hosts = new ArrayList<>(List.of("127.0.0.1", "127.0.0.2"));
        // The result must equal the input list, in the same order.
        assertEquals(hosts, new AsyncPinger().pingHosts(hosts, 1000, 100, 1, false));
    }
}
