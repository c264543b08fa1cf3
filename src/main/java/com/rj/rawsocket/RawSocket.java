package com.rj.rawsocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A raw IP socket (SOCK_RAW) over RawSocketApiJni. Writes carry only the protocol part, the kernel
 * adds the IP header; an IPv4 read returns the whole datagram with its IP header, an IPv6 read
 * returns it without one.
 */
public class RawSocket {
    private int descriptor = -1;
    private InetAddress lastSourceAddress;

    /**
     * @param nFamily
     *                address family: 2 for IPv4, 10 for IPv6
     * @param nProtocol
     *                IP protocol: 1 for ICMP, 58 for ICMPv6
     */
    public void open(int nFamily, int nProtocol) throws IOException
    {
        descriptor = RawSocketApiJni.socket(nFamily, nProtocol);
    }

    public void setWriteTimeout(Integer nMs) throws SocketException
    {
        setTimeout(RawSocketApiJni.SO_SNDTIMEO, nMs);
    }

    public void setReadTimeout(Integer nMs) throws SocketException
    {
        setTimeout(RawSocketApiJni.SO_RCVTIMEO, nMs);
    }

    private void setTimeout(int nOption, Integer nMs) throws SocketException
    {
        try {
            RawSocketApiJni.setTimeout(descriptor, nOption, nMs);
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }

    public int write(InetAddress ipDest, byte[] rgData, int nOffset, int nLength) throws IOException
    {
        return RawSocketApiJni.sendTo(descriptor, rgData, nOffset, nLength, ipDest);
    }

    /**
     * Reads the next datagram from whatever source; getLastSourceAddress then gives that source. ipSource
     * is not used to filter.
     */
    public int read(InetAddress ipSource, byte[] rgData) throws IOException
    {
        InetAddress[] rgFrom = new InetAddress[1];
        int nRead = RawSocketApiJni.recvFrom(descriptor, rgData, rgFrom);
        lastSourceAddress = rgFrom[0];
        return nRead;
    }

    public int getDescriptor()
    {
        return descriptor;
    }

    /** Source address of the last datagram read. */
    public InetAddress getLastSourceAddress()
    {
        return lastSourceAddress;
    }

    public void close() throws IOException
    {
        RawSocketApiJni.close(descriptor);
    }
}
