/*
 * Test helpers that run an agent's main on its own thread with a generated config file, talk to
 * its TCP control port and collect the UDP datagrams it sends. A test picks ports with freePort,
 * writes a config with config, calls start (which polls the control port until it answers), sends
 * commands with ask, reads results with receive and ends with stop. Each ask opens a new loopback
 * connection, sends one line and reads one reply line, so no connection state is kept between
 * commands.
 */
package com.rj.monitoringplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Runs an agent as its main does, talks to its control port and reads what it sends. */
class Agents {

    /**
     * Binding port 0 lets the operating system choose an unused port; the socket is closed on
     * return so the caller can bind that number itself.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Writes AgentConfig.xml into dir, replacing any file already there; ControlPort is where ask
     * connects, and LoggingDaemonPort is where results go, so a test passes either its own UDP
     * sink port or a logging daemon's bind port.
     */
    static Path config(Path dir, int controlPort, int resultPort) throws Exception {
        Path config = dir.resolve("AgentConfig.xml");
        Files.writeString(config, "<Agent><LoggerName>AgentTest</LoggerName><AgentTest/><Verbose>INFO</Verbose>"
                + "<PollInterval>20</PollInterval><ControlPort>" + controlPort + "</ControlPort>"
                + "<LoggingDaemonPort>" + resultPort + "</LoggingDaemonPort></Agent>");
        return config;
    }

    /**
     * Runs main with the config path as its only argument, then probes up to 100 times, 100 ms
     * apart, so about 10 s in all, before failing.
     */
    static Thread start(Consumer<String[]> main, Path config, int controlPort) throws Exception {
        Thread agent = new Thread(() -> main.accept(new String[] {config.toString()}));
        agent.start();
        for (int i = 0; i < 100; i++) {
            try {
                // <Ready/> is only a probe: the expected reply is the unknown-command answer,
                // which shows the control loop is already reading lines.
                assertEquals("Unknown command:Ready", ask(controlPort, "<Ready/>"));
                return agent;
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("agent did not start");
    }

    /**
     * The PrintWriter flushes on println, so the line is sent before the read; readLine returns
     * null if the agent closes without answering.
     */
    static String ask(int controlPort, String line) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), controlPort)) {
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    static void stop(Thread agent, int controlPort) throws Exception {
        assertEquals("OK", ask(controlPort, "<Stop/>"));
        // join returns after 15 s even if the thread is still running, so a slow stop does not
        // fail here.
        agent.join(15000);
    }

    /** The datagrams that come within ms. */
    static List<String> receive(DatagramSocket sink, long ms) throws Exception {
        List<String> lines = new ArrayList<>();
        // Deadline-based: each receive gets only the time left, so the call lasts about ms even if
        // datagrams keep arriving.
        long end = System.currentTimeMillis() + ms;
        // One 10000-byte buffer is reused; each datagram is copied into a String before the next
        // receive overwrites it.
        byte[] buffer = new byte[10000];
        while (System.currentTimeMillis() < end) {
            // At least 1 because a timeout of 0 means wait forever; if the clock passes end
            // between the loop check and here, the difference is 0 or negative and 1 is used.
            sink.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                sink.receive(packet);
                lines.add(new String(packet.getData(), 0, packet.getLength()));
            } catch (SocketTimeoutException e) {
                // A timeout means the deadline passed with nothing more arriving, so collection
                // stops.
                break;
            }
        }
        return lines;
    }
}
