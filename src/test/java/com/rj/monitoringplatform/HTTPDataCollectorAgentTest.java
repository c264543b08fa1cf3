/*
 * Tests the HTTP agent against a JDK HttpServer on loopback that answers /status with 200 and
 * 'ok', plus a second node on a free port nothing listens on. Results are read from a UDP sink for
 * 1.5 s. The live node must report UP and a Normal summary with status 200 and a time in ms; the
 * closed one must report DOWN and a Severe summary with status -1 naming a ConnectException.
 */
package com.rj.monitoringplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class HTTPDataCollectorAgentTest {

    static String record(String id, String url) {
        // Fields are joined with ###; GET and 200 follow the Normal and Severe levels, and six
        // trailing ### add the empty fields after them.
        return "Node###" + id + "###web" + id + "######" + url + "###60###2###1###HTTP###Normal###Severe######GET###200" + "###".repeat(6);
    }

    @Test
    void aPageReportsItsStatusAndTimeAndAClosedPortFails(@TempDir Path dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/status", exchange -> {
            // Length 2 matches the two bytes of 'ok'; closing the exchange completes the response.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try (DatagramSocket sink = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int controlPort = Agents.freePort();
            Thread agent = Agents.start(HTTPDataCollectorAgent::main, Agents.config(dir, controlPort, sink.getLocalPort()), controlPort);
            Agents.ask(controlPort, "Add###" + record("1", "http://127.0.0.1:" + server.getAddress().getPort() + "/status"));
            // A freshly chosen free port that nothing binds, so the connection is refused, giving
            // the ConnectException asserted below.
            Agents.ask(controlPort, "Add###" + record("2", "http://127.0.0.1:" + Agents.freePort() + "/status"));
            List<String> lines = Agents.receive(sink, 1500);
            Agents.stop(agent, controlPort);
            assertTrue(lines.contains("Status###HTTP###HTTPDataCollectorAgent###0###Node###1###web1######Normal###UP"), lines.toString());
            // \d+ accepts any response time, since it varies from run to run.
            assertTrue(lines.stream().anyMatch(l -> l.matches("Summary###HTTP###HTTPDataCollectorAgent###0###Node###1###web1######Normal###status=200;ms=\\d+")), lines.toString());
            assertTrue(lines.contains("Status###HTTP###HTTPDataCollectorAgent###0###Node###2###web2######Severe###DOWN"), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.contains("###web2######Severe###status=-1;ms=") && l.contains("ConnectException")), lines.toString());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running; 0 means
            // no wait for open exchanges.
            server.stop(0);
        }
    }
}
