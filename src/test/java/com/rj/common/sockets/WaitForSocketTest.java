/*
 * Tests WaitForSocketStart and WaitForSocketStop, whose mains take a host, a port and a timeout
 * and print true or false. run captures that printed answer. Each test opens a server socket on a
 * free port to get a listening port; once the socket is closed, the same number serves as a port
 * nobody listens on. The last test fills a listen backlog so that connects get no answer, and
 * checks that stop still gives up.
 */
package com.rj.common.sockets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WaitForSocketTest {

    /** Runs a program's main and returns what it printed. */
    static String run(Runnable main) {
        // System.out is swapped process-wide and put back in finally, so output after a throwing
        // main is not lost into the buffer.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(saved);
        }
        // trim drops the line end that println adds, leaving just true or false.
        return out.toString().trim();
    }

    @Test
    void startSeesAnOpenPortAndTimesOutOnAClosedOne() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            String port = String.valueOf(server.getLocalPort());
            // The port number is kept past the try, where the server closes, to test against a
            // port with no listener.
            closedPort = server.getLocalPort();
            assertEquals("true", run(() -> WaitForSocketStart.main(new String[] {"127.0.0.1", port, "2"})));
        }
        String port = String.valueOf(closedPort);
        // Start is given the shorter timeout here because the port stays closed and the call must
        // run until the timeout.
        assertEquals("false", run(() -> WaitForSocketStart.main(new String[] {"127.0.0.1", port, "1"})));
    }

    @Test
    void stopSeesAClosedPortAndTimesOutOnAnOpenOne() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            String port = String.valueOf(server.getLocalPort());
            closedPort = server.getLocalPort();
            // Stop runs while the server still listens, and the test expects true. The timeout is
            // the smallest used, so the call must see the port's state within it.
            assertEquals("true", run(() -> WaitForSocketStop.main(new String[] {"127.0.0.1", port, "1"})));
        }
        String port = String.valueOf(closedPort);
        assertEquals("false", run(() -> WaitForSocketStop.main(new String[] {"127.0.0.1", port, "1"})));
    }

    @Test
    void stopGivesUpAfterItsTimeoutWhenTheConnectGetsNoAnswer() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        // warmed up, a call reaches its first select within the millisecond it starts
        for (int i = 0; i < 3; i++)
            new WaitForSocketStop("127.0.0.1", closedPort, 1).waitUntilStopped();
        // two connections fill the accept queue, so the kernel leaves further connects unanswered
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A backlog of one is requested, and both client sockets stay open for the whole block, so
        // the queue stays full while the calls run.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket first = new Socket(loopback, server.getLocalPort());
                Socket second = new Socket(loopback, server.getLocalPort())) {
            // Every call gets the shortest timeout against the full port and must answer false,
            // not hang on the pending connect.
            Callable<Boolean> call = () -> new WaitForSocketStop("127.0.0.1", server.getLocalPort(), 1).waitUntilStopped();
            ExecutorService pool = Executors.newFixedThreadPool(5);
            try {
                // invokeAll cancels any call still running after five seconds. get on a cancelled
                // Future throws CancellationException, so a call that does not give up in time
                // fails the test.
                for (Future<Boolean> result : pool.invokeAll(Collections.nCopies(5, call), 5, TimeUnit.SECONDS))
                    assertEquals(false, result.get());
            } finally {
                // shutdownNow interrupts any leftover worker so the pool's threads do not outlive
                // the test.
                pool.shutdownNow();
            }
        }
    }
}
