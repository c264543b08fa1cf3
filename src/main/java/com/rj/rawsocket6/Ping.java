package com.rj.rawsocket6;

import com.brirevex.StringUtils;
import com.rj.rawsocket.IcmpPacket;
import com.rj.rawsocket.RawSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * IPv6 twin of com.rj.rawsocket.Ping: ICMPv6 echo requests (type 128) over an AF_INET6 raw socket
 * that lets only echo replies (type 129) through. The kernel fills the ICMPv6 checksum, and packets
 * are written and read without an IP header. Replies are told apart by getLastSourceAddress, the source
 * of the last packet read.
 */
public class Ping {
    private RawSocket socket;
    private IcmpPacket sendPacket;
    private byte[] sendBuffer;
    private byte[] receiveBuffer;
    private int sequence;
    private int packetSize;

    /**
     * @param nSeq
     *                starting sequence number
     * @param nIcmpDataSize
     *                length of ICMPv6 payload data
     */
    public Ping(int nSeq, int nIcmpDataSize) throws IOException
    {
        sequence = nSeq;
        packetSize = nIcmpDataSize;
        sendPacket = new IcmpPacket(58);
        sendBuffer = new byte[8 + nIcmpDataSize];
        receiveBuffer = new byte[8 + nIcmpDataSize];
        sendPacket.setData(sendBuffer);
        sendPacket.setIpHeaderLength(0);
        sendPacket.setDataLength(nIcmpDataSize);
        socket = new RawSocket();
        socket.open(10, 58);
        RawSocket6ApiJni.filterEchoReplies(socket.getDescriptor());
    }

    public void configureTimeouts(Integer nWriteTimeout, Integer nReadTimeout) throws SocketException
    {
        socket.setWriteTimeout(nWriteTimeout);
        socket.setReadTimeout(nReadTimeout);
    }

    /**
     * Fills the payload with repeated "aaaaa" text up to packetSize. The current sequence is used
     * without advancing it.
     */
    public byte[] buildEchoRequest(Integer nSequence)
    {
        sendPacket.setType(128);
        sendPacket.setCode(0);
        sendPacket.setIdentifier(sequence);
        sendPacket.setSequenceNumber(sequence);
        StringUtils.copyInto(sendBuffer, StringUtils.repeatToLength(packetSize, "aaaaa"), sendPacket.getIcmpHeaderSize(), packetSize);
        return sendBuffer;
    }

    /**
     * Sends an ICMPv6 echo request with the next sequence number (1 after 65534).
     */
    public void sendRaw(InetAddress ipDest, byte[] rgData) throws IOException
    {
        ++sequence;
        if (sequence >= 65535)
        {
            sequence = 1;
        }
        sendPacket.setIdentifier(sequence);
        sendPacket.setSequenceNumber(sequence);
        socket.write(ipDest, sendBuffer, 0, sendPacket.getIcmpPacketSize());
    }

    /**
     * Reads one echo reply if select reports one within time_ms.
     */
    public void awaitReply(InetAddress ipSource, long time_ms) throws IOException
    {
        int time_sec = (int) (time_ms / 1000L);
        int time_us = (int) ((time_ms - time_sec * 1000) * 1000L);
        if (RawSocket6ApiJni.select(socket.getDescriptor(), true, time_sec, time_us) > 0)
        {
            socket.read(ipSource, receiveBuffer);
        }
    }

    public int getSocketDescriptor()
    {
        return socket.getDescriptor();
    }

    public InetAddress getLastSourceAddress()
    {
        return socket.getLastSourceAddress();
    }
}
