package com.rj.rawsocket6;

import com.rj.rawsocket.RawSocketApiJni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for RawSocket6ApiJni, the JNI binding of the native IPv6 raw-socket library, which is not
 * available. Its C library calls are those of the IPv4 binding on an AF_INET6 (10) / IPPROTO_ICMPV6
 * (58) socket, so they go through the same JNA binding, com.rj.rawsocket.RawSocketApiJni.
 */
public class RawSocket6ApiJni {

    /** poll() on fd: more than 0 when ready, 0 on timeout, below 0 on error. */
    public static int select(Integer fd, boolean bRead, int nSec, int nUsec)
    {
        return RawSocketApiJni.select(fd, bRead, nSec, nUsec);
    }

    /**
     * Lets only ICMPv6 echo replies (type 129) reach the socket, so its own echo requests to a local
     * address and neighbour discovery are not read as replies: setsockopt(IPPROTO_ICMPV6,
     * ICMP6_FILTER) with 256 bits, a set bit blocking its type.
     */
    public static void filterEchoReplies(int fd) throws IOException
    {
        ByteBuffer filter = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 8; i++)
        {
            filter.putInt(i == 129 / 32 ? ~(1 << (129 % 32)) : -1);
        }
        RawSocketApiJni.setOption(fd, 58, 1, filter.array());
    }
}
