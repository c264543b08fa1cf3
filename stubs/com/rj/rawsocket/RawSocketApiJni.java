package com.rj.rawsocket;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stands in for RawSocketApiJni, the JNI binding of the native raw-socket library, which is not
 * available. Each entry point hands on to the C library's own socket calls through JNA
 * (net.java.dev.jna:jna): socket(SOCK_RAW), setsockopt, sendto, recvfrom, poll and close. Addresses
 * travel as sockaddr_in (family 2) or sockaddr_in6 (family 10). Raw sockets need root.
 */
public class RawSocketApiJni {
    public interface CLibrary extends Library {
        CLibrary C = Native.load("c", CLibrary.class);

        int socket(int domain, int type, int protocol) throws LastErrorException;

        int setsockopt(int fd, int level, int name, byte[] value, int length) throws LastErrorException;

        long sendto(int fd, byte[] buffer, long length, int flags, byte[] address, int addressLength) throws LastErrorException;

        long recvfrom(int fd, byte[] buffer, long length, int flags, byte[] address, int[] addressLength) throws LastErrorException;

        int poll(byte[] fds, long count, int timeoutMs) throws LastErrorException;

        int close(int fd) throws LastErrorException;
    }

    public static final int SO_RCVTIMEO = 20;
    public static final int SO_SNDTIMEO = 21;

    /** Opens a SOCK_RAW socket and returns its descriptor. */
    public static int socket(int nFamily, int nProtocol) throws IOException
    {
        try {
            return CLibrary.C.socket(nFamily, 3, nProtocol);
        } catch (LastErrorException e) {
            throw new IOException("socket: " + e.getMessage());
        }
    }

    public static void setOption(int fd, int nLevel, int nName, byte[] rgValue) throws IOException
    {
        try {
            CLibrary.C.setsockopt(fd, nLevel, nName, rgValue, rgValue.length);
        } catch (LastErrorException e) {
            throw new IOException("setsockopt: " + e.getMessage());
        }
    }

    /** Sets SO_RCVTIMEO or SO_SNDTIMEO (struct timeval) in milliseconds. */
    public static void setTimeout(int fd, int nOption, int nMs) throws IOException
    {
        ByteBuffer timeval = ByteBuffer.allocate(2 * Native.LONG_SIZE).order(ByteOrder.nativeOrder());
        if (Native.LONG_SIZE == 8) {
            timeval.putLong(nMs / 1000).putLong((nMs % 1000) * 1000L);
        } else {
            timeval.putInt(nMs / 1000).putInt((nMs % 1000) * 1000);
        }
        setOption(fd, 1, nOption, timeval.array());
    }

    public static int sendTo(int fd, byte[] rgBuffer, int nOffset, int nLength, InetAddress ipDest) throws IOException
    {
        byte[] rgAddress = ipDest.getAddress();
        ByteBuffer sockaddr = ByteBuffer.allocate(rgAddress.length == 4 ? 16 : 28).order(ByteOrder.nativeOrder());
        if (rgAddress.length == 4) {
            sockaddr.putShort((short) 2).putShort((short) 0).put(rgAddress);
        } else {
            sockaddr.putShort((short) 10).putShort((short) 0).putInt(0).put(rgAddress).putInt(((Inet6Address) ipDest).getScopeId());
        }
        try {
            return (int) CLibrary.C.sendto(fd, Arrays.copyOfRange(rgBuffer, nOffset, nOffset + nLength), nLength, 0, sockaddr.array(), sockaddr.capacity());
        } catch (LastErrorException e) {
            throw new IOException("sendto " + ipDest.getHostAddress() + ": " + e.getMessage());
        }
    }

    /** Reads one datagram into rgBuffer; rgSource[0] receives the address it came from. */
    public static int recvFrom(int fd, byte[] rgBuffer, InetAddress[] rgSource) throws IOException
    {
        byte[] rgSockaddr = new byte[28];
        int nRead;
        try {
            nRead = (int) CLibrary.C.recvfrom(fd, rgBuffer, rgBuffer.length, 0, rgSockaddr, new int[] { rgSockaddr.length });
        } catch (LastErrorException e) {
            throw new IOException("recvfrom: " + e.getMessage());
        }
        boolean bIpv4 = ByteBuffer.wrap(rgSockaddr).order(ByteOrder.nativeOrder()).getShort(0) == 2;
        rgSource[0] = InetAddress.getByAddress(bIpv4 ? Arrays.copyOfRange(rgSockaddr, 4, 8) : Arrays.copyOfRange(rgSockaddr, 8, 24));
        return nRead;
    }

    public static void close(int fd) throws IOException
    {
        try {
            CLibrary.C.close(fd);
        } catch (LastErrorException e) {
            throw new IOException("close: " + e.getMessage());
        }
    }

    /**
     * Waits until fd is readable (bRead) or writable, at most nSec seconds plus nUsec microseconds.
     * Returns more than 0 when ready, 0 on timeout, below 0 on error.
     */
    public static int select(Integer fd, boolean bRead, int nSec, int nUsec)
    {
        // struct pollfd { int fd; short events; short revents; }: POLLIN 1, POLLOUT 4
        ByteBuffer pollfd = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        pollfd.putInt(fd).putShort((short) (bRead ? 1 : 4));
        try {
            return CLibrary.C.poll(pollfd.array(), 1, nSec * 1000 + (nUsec + 999) / 1000);
        } catch (LastErrorException e) {
            return -1;
        }
    }
}
