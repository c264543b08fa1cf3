package com.rj.common.sockets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class WaitForSocketTest {

    /** Runs a program's main and returns what it printed. */
    static String run(Runnable main) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString().trim();
    }

    @Test
    void startSeesAnOpenPortAndTimesOutOnAClosedOne() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            String port = String.valueOf(server.getLocalPort());
            closedPort = server.getLocalPort();
            assertEquals("true", run(() -> WaitForSocketStart.main(new String[] {"127.0.0.1", port, "2"})));
        }
        String port = String.valueOf(closedPort);
        assertEquals("false", run(() -> WaitForSocketStart.main(new String[] {"127.0.0.1", port, "1"})));
    }

    @Test
    void stopSeesAClosedPortAndTimesOutOnAnOpenOne() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            String port = String.valueOf(server.getLocalPort());
            closedPort = server.getLocalPort();
            assertEquals("true", run(() -> WaitForSocketStop.main(new String[] {"127.0.0.1", port, "1"})));
        }
        String port = String.valueOf(closedPort);
        assertEquals("false", run(() -> WaitForSocketStop.main(new String[] {"127.0.0.1", port, "1"})));
    }
}
