/*
 * Checks that AutomatedTelnetClient.main, given no arguments, connects to a server socket this
 * test binds on port 23 and sends text containing ps -ef.
 */
package com.rj.common.telnet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AutomatedTelnetClientTest {

    /** main connects to the telnet port of 127.0.0.1 (23, so the test runs as root like CI) and sends its line. */
    @Test
    void mainSendsItsLineToTheLocalTelnetServer() throws Exception {
        try (ServerSocket server = new ServerSocket(23)) {
            // The reader starts before main, so accept is already waiting. It reads until the
            // client closes, so the future completes only after main has closed its connection.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) != -1; ) {
                        bytes.write(b);
                    }
                    return bytes.toString();
                } catch (Exception e) {
                    // A Supplier cannot throw checked exceptions, so they are wrapped. get then
                    // reports them as ExecutionException.
                    throw new RuntimeException(e);
                }
            });
            AutomatedTelnetClient.main(new String[0]);
            // The wait is bounded to ten seconds, so a client that never closes fails with a
            // timeout instead of hanging.
            assertTrue(received.get(10, TimeUnit.SECONDS).contains("ps -ef"));
        }
    }
}
