package com.rj.rawsocket;

/**
 * Reads and writes numbers in packet buffers, most significant byte first (network order).
 */
public class ByteConverter {

    public static long readLong(byte[] rgData, int nOffset)
    {
        long nValue = 0;
        for (int i = 0; i < 8; i++)
        {
            nValue = (nValue << 8) | (rgData[nOffset + i] & 0xFF);
        }
        return nValue;
    }

    public static void writeLong(byte[] rgData, int nOffset, long nValue)
    {
        for (int i = 7; i >= 0; i--)
        {
            rgData[nOffset + i] = (byte) nValue;
            nValue >>>= 8;
        }
    }
}
