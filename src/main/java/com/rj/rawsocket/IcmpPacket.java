package com.rj.rawsocket;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An ICMP packet laid over a caller's buffer: an IP header of ipHeaderLength words (0 when the
 * socket hands packets over without one), the 8-byte ICMP header (type, code, checksum, identifier,
 * sequence number) and dataLength bytes of payload. Every setter writes into that buffer in place.
 */
public class IcmpPacket {
    private byte[] data;
    private int ipHeaderSize;
    private int dataLength;

    /**
     * @param nProtocol
     *                IP protocol number of the packet: 1 for ICMP, 58 for ICMPv6 (same layout)
     */
    public IcmpPacket(int nProtocol)
    {
    }

    public void setData(byte[] rgData)
    {
        data = rgData;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setIpHeaderLength(int nWords)
    {
        ipHeaderSize = nWords * 4;
    }

    public void setDataLength(int nLength)
    {
        dataLength = nLength;
    }

    public int getIpHeaderSize()
    {
        return ipHeaderSize;
    }

    public int getIcmpHeaderSize()
    {
        return 8;
    }

    public int getIcmpPacketSize()
    {
        return getIcmpHeaderSize() + dataLength;
    }

    public int getDataLength()
    {
        return dataLength;
    }

    public int getTotalLength()
    {
        return ipHeaderSize + getIcmpPacketSize();
    }

    public void setType(int nType)
    {
        data[ipHeaderSize] = (byte) nType;
    }

    public int getType()
    {
        return data[ipHeaderSize] & 0xFF;
    }

    public void setCode(int nCode)
    {
        data[ipHeaderSize + 1] = (byte) nCode;
    }

    public void setIdentifier(int nIdentifier)
    {
        writeShort(ipHeaderSize + 4, nIdentifier);
    }

    public int getIdentifier()
    {
        return readShort(ipHeaderSize + 4);
    }

    public void setSequenceNumber(int nSequence)
    {
        writeShort(ipHeaderSize + 6, nSequence);
    }

    /**
     * Writes the Internet checksum (RFC 1071) of the ICMP header and payload into the header. For
     * ICMPv6 the kernel puts its own checksum there on sending, as that one covers the IPv6 addresses.
     */
    public void computeChecksum()
    {
        writeShort(ipHeaderSize + 2, 0);
        int nSum = 0;
        int nEnd = ipHeaderSize + getIcmpPacketSize();
        for (int i = ipHeaderSize; i < nEnd; i += 2)
        {
            nSum += (data[i] & 0xFF) << 8;
            if (i + 1 < nEnd)
            {
                nSum += data[i + 1] & 0xFF;
            }
        }
        while ((nSum >> 16) != 0)
        {
            nSum = (nSum & 0xFFFF) + (nSum >> 16);
        }
        writeShort(ipHeaderSize + 2, ~nSum);
    }

    /**
     * Source address from the IPv4 header (bytes 12-15).
     */
    public InetAddress getSourceAddress() throws UnknownHostException
    {
        byte[] rgAddress = new byte[4];
        System.arraycopy(data, 12, rgAddress, 0, 4);
        return InetAddress.getByAddress(rgAddress);
    }

    private int readShort(int nOffset)
    {
        return ((data[nOffset] & 0xFF) << 8) | (data[nOffset + 1] & 0xFF);
    }

    private void writeShort(int nOffset, int nValue)
    {
        data[nOffset] = (byte) (nValue >> 8);
        data[nOffset + 1] = (byte) nValue;
    }
}
