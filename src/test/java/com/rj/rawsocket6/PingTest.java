package com.rj.rawsocket6;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** Raw ICMPv6 needs root. */
class PingTest {

    @Test
    void echoReplyComesBackFromIpv6Loopback() throws Exception {
        // as ICMPDataCollectorAgent does it: send, then read whichever reply is there
        Ping ping = new Ping(1, 20);
        ping.configureTimeouts(1000, 1000);
        InetAddress loopback = InetAddress.getByName("::1");
        ping.sendRaw(loopback, ping.buildEchoRequest(1));
        ping.awaitReply(loopback, 2000);
        assertEquals(loopback, ping.getLastSourceAddress());
    }
}
