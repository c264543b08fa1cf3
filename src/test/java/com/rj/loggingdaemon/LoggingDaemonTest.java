/*
 * Runs LoggingDaemon as its main does, sends UDP datagrams to it and checks the length-prefixed
 * records it appends to rotating files. Each test takes two free ports through config, starts the
 * daemon with start, waits for the files to reach exact byte sizes, then stops it through the
 * control port. The second test reads the files back with LoggingDaemon.readRecord, showing that
 * the length prefixes count bytes rather than characters.
 */
package com.rj.loggingdaemon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingDaemonTest {

    @Test
    void storesDatagramsAsRecordsRotatesAndKeepsThemOverARestart(@TempDir Path dir) throws Exception {
        // Each record such as 9\nevent-one is 11 bytes. The third record takes events.0 to 33,
        // past the limit of 30, and only the fourth, 13 bytes, opens events.1.
        Path config = config(dir, "<MaxLoggerFileSize>30</MaxLoggerFileSize>");
        Path first = dir.resolve("events.0"), second = dir.resolve("events.1");

        Thread daemon = start(config, controlPort);
        send(udpPort, "event-one", "event-two", "event-333");
        waitForSize(first, 33);
        send(udpPort, "event-four");
        waitForSize(second, 13);
        assertEquals("OK", ask(controlPort, "<Stop/>"));
        daemon.join(10000);

        // After a restart, new records are appended to events.1 rather than starting a new file:
        // 13 + 13 = 26 bytes.
        daemon = start(config, controlPort);
        send(udpPort, "event-five");
        waitForSize(second, 26);
        assertEquals("OK", ask(controlPort, "<Stop/>"));
        daemon.join(10000);

        assertEquals("9\nevent-one9\nevent-two9\nevent-333", Files.readString(first));
        assertEquals("10\nevent-four10\nevent-five", Files.readString(second));
    }

    @Test
    void countsRecordsInBytesSoTheReaderGetsNonAsciiTextWhole(@TempDir Path dir) throws Exception {
        Path config = config(dir, "");
        // a file of the last run: a whole record, then one cut short
        Path file = dir.resolve("events.0");
        // é is 2 bytes in UTF-8, so érouter-up is 11 bytes. The second record claims 40 bytes but
        // holds only 7.
        Files.writeString(file, "11\nérouter-up40\npartial");

        Thread daemon = start(config, controlPort);
        send(udpPort, "événement");
        // 28 = 14 for the whole first record + 14 for 11\névénement, so the cut-short tail was
        // dropped before appending rather than kept (which would give 38).
        waitForSize(file, 28);
        assertEquals("OK", ask(controlPort, "<Stop/>"));
        daemon.join(10000);

        // Starts reading from offset 0 of events.0.
        Path position = Files.writeString(dir.resolve("position"), file + "\n0");
        assertEquals("érouter-up", LoggingDaemon.readRecord(position.toString(), false));
        assertEquals("événement", LoggingDaemon.readRecord(position.toString(), false));
        assertNull(LoggingDaemon.readRecord(position.toString(), false));
        // After the two records the offset stands at byte 28, the end of the file.
        assertEquals(file + "\n28", Files.readString(position));
    }

    int udpPort, controlPort;

    /** Takes two free ports and writes a daemon config in dir for them, with the extra settings. */
    Path config(Path dir, String extra) throws Exception {
        // Both sockets are open at the same time, so the two ports differ; they are closed before
        // the daemon binds them.
        try (DatagramSocket s = new DatagramSocket(0); ServerSocket c = new ServerSocket(0)) {
            udpPort = s.getLocalPort();
            controlPort = c.getLocalPort();
        }
        Path config = dir.resolve("LoggingDaemon.xml");
        Files.writeString(config, "<LoggingDaemon><LoggerName>LoggingDaemonTest</LoggerName><LoggingDaemonTest/>"
                + "<PollInterval>10</PollInterval><ControlPort>" + controlPort + "</ControlPort>"
                + "<LoggerBindPort>" + udpPort + "</LoggerBindPort><LoggerFileName>" + dir.resolve("events")
                + "</LoggerFileName>" + extra + "</LoggingDaemon>");
        return config;
    }

    // Runs the job as its main does; the loop answers control messages once it is running.
    static Thread start(Path config, int controlPort) throws Exception {
        Thread daemon = new Thread(() -> LoggingDaemon.main(new String[] {config.toString()}));
        daemon.start();
        // Connecting is refused until the control port listens. Any reply, here the answer to the
        // unknown Ready command, shows that the loop is running. Polls for up to about 10 s.
        for (int i = 0; i < 100; i++) {
            try {
                assertEquals("Unknown command:Ready", ask(controlPort, "<Ready/>"));
                return daemon;
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("daemon did not start");
    }

    static String ask(int controlPort, String message) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), controlPort)) {
            // a daemon whose start failed still holds its control port but never answers
            socket.setSoTimeout(10000);
            new PrintWriter(socket.getOutputStream(), true).println(message);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    static void send(int port, String... messages) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String message : messages)
                socket.send(new DatagramPacket(message.getBytes(), message.getBytes().length, InetAddress.getLoopbackAddress(), port));
        }
    }

    static void waitForSize(Path file, long size) throws Exception {
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.size(file) >= size); i++)
            Thread.sleep(100);
        // Waits up to about 10 s for at least the given size, then requires it exactly, so an
        // extra or longer record fails.
        assertEquals(size, Files.size(file));
    }
}
