/*
 * Sends ICMP echo requests over a raw socket and measures round-trip time. The constructor sets up
 * one send and one receive packet over fixed buffers and opens the socket. sendRequest writes
 * System.nanoTime into the payload. isReplyReceived waits for a reply whose identifier matches the
 * current sequence. measureRoundTrip subtracts the echoed timestamp from the current time. Calls
 * on one instance share the sequence counter and both buffers.
 */
package com.rj.rawsocket;

import com.brirevex.HostExpander;
import com.brirevex.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class Ping {
    private RawSocket socket;
    private IcmpPacket sendPacket;
    private IcmpPacket receivePacket;
    private int sendOffset;
    private int sendLength;
    private int replyOffset;
    private byte[] sendBuffer;
    private byte[] receiveBuffer;
    private int pingCount = 0;
    /**
     * Used as both identifier and sequence number; each send increments it first and resets it to
     * 1 on reaching 65535.
     */
    private int sequence;
    private int packetSize;

 
    /**
     * Creates a ping object.
     * 
     * @param nSeq
     *                starting sequence number
     * @param nIcmpDataSize
     *                length of ICMP payload data
     * @throws IOException 
     */
    public Ping(int nSeq, int nIcmpDataSize) throws IOException 
    {
        sequence = nSeq;
        packetSize = nIcmpDataSize;
 		 
        sendPacket = new IcmpPacket(1);
        receivePacket = new IcmpPacket(1);
        
  		Integer nSizeData = 30;
        sendBuffer = new byte[nSizeData + nIcmpDataSize];
        receiveBuffer = new byte[nSizeData + nIcmpDataSize];
         sendPacket.setData(sendBuffer);
        receivePacket.setData(receiveBuffer);
     	sendPacket.setIpHeaderLength(5);
 	    receivePacket.setIpHeaderLength(5);
        sendPacket.setDataLength(nIcmpDataSize);
 	    receivePacket.setDataLength(nIcmpDataSize);
        // The ICMP part starts after the IP header in the buffer; replyOffset is where the payload
        // begins, and sendLength is the ICMP packet size written from sendOffset.
        sendOffset = sendPacket.getIpHeaderSize();
        replyOffset = sendOffset + sendPacket.getIcmpHeaderSize();
        sendLength = sendPacket.getIcmpPacketSize();
        

        socket = new RawSocket();
        // address family and protocol numbers
        socket.open(2, 1);
    }
    public void configureTimeouts(Integer nWriteTimeout,Integer nReadTimeout) throws SocketException
    {
    	socket.setWriteTimeout(nWriteTimeout);
    	socket.setReadTimeout(nReadTimeout);
 
    	 
    }
    /**
     * Releases socket resources.
     * @throws IOException 
     */
    public void close() throws IOException 
    {
        socket.close();
    }
    /**
     * Fills the payload at replyOffset with "aaaaa" repeated to packetSize characters, stamps an
     * echo request (type 8, code 0) with the current sequence, and returns the shared send buffer
     * itself.
     */
    public byte[] buildEchoRequest(Integer nSequence) 
    {
        sendPacket.setType(8);
        sendPacket.setCode(0);
        sendPacket.setIdentifier(sequence);
        sendPacket.setSequenceNumber(sequence);
        String strPayload=StringUtils.repeatToLength(this.packetSize,"aaaaa");
        StringUtils.copyInto(sendBuffer, strPayload,replyOffset,this.packetSize);
         
         sendPacket.computeChecksum();
        return sendBuffer;
    }
    /**
     * Sends an ICMP echo request packet.
     * 
     * @param ipDest
     *                IP address of destination
     * @throws IOException 
     */
    public void sendRaw(InetAddress ipDest,byte[] rgData	) throws IOException 
    {

         // Moves to a new sequence and recomputes the checksum, then writes the ICMP part of
         // sendBuffer with whatever payload it holds.
         ++sequence;
       if (sequence >= 65535) 
        {
            sequence = 1;
        }
        sendPacket.setIdentifier(sequence);
        sendPacket.setSequenceNumber(sequence);
        sendPacket.computeChecksum();
        socket.write(ipDest, sendBuffer, sendOffset, sendLength);

    }
    public void sendRequest(InetAddress ipDest) throws IOException 
    {
        ++sequence;
        if (sequence >= 65535) 
        {
            sequence = 1;
        }
        sendPacket.setType(8);
        sendPacket.setCode(0);
        sendPacket.setIdentifier(sequence);
        sendPacket.setSequenceNumber(sequence);
        // The payload starts with the send time; measureRoundTrip reads it back from the reply.
        ByteConverter.writeLong(sendBuffer, replyOffset, System.nanoTime());
        sendPacket.computeChecksum();
        socket.write(ipDest, sendPacket.getData(), sendOffset, sendLength);
    }

    /**
     * Reads an ICMP echo reply packet.
     * 
     * @param ipSource
     *                IP address of source
     * @param time_ms
     *                timeout in milliseconds
     * @throws IOException 
     */
    public void awaitReply(InetAddress ipSource, long time_ms) throws IOException 
    {
        // The timeout is split for select. Example: 2500 ms gives 2 seconds and 500000
        // microseconds.
        int time_sec = (int) (time_ms / 1000L);
        int time_us = 0;
        time_us = (int) ((time_ms - time_sec * 1000) * 1000L);
        Boolean bReceive = true;
        // The buffer is read only when select reports data; otherwise receiveBuffer keeps its
        // previous contents.
        if (RawSocketApiJni.select(socket.getDescriptor(), bReceive, time_sec, time_us) > 0) 
        {
            socket.read(ipSource, receiveBuffer);
        }
    }
    /**
     * Reads an ICMP echo reply packet.
     * 
     * @param ipSource
     *                IP address of source
     * @param time_ms
     *                timeout in milliseconds
     * @return <code>true</code> if reply received; <code>false</code>
     *         otherwise
     * @throws IOException 
     */
    public Boolean isReplyReceived(InetAddress ipSource, long time_ms) throws IOException 
    {
        Boolean isReply = false;
        long t = System.currentTimeMillis();
        do 
        {
            awaitReply(ipSource, time_ms);
        }
        // Waiting stops when an echo reply (type 0) carries the current sequence as identifier, or
        // when time_ms has passed. Each awaitReply may itself wait up to time_ms, so the total can
        // exceed it.
        while (((System.currentTimeMillis() - t) < time_ms)&& !(receivePacket.getType() == 0 
                	&& receivePacket.getIdentifier() == sequence)) ;
        // The final check also needs the reply's source to be the pinged host.
        if (receivePacket.getType() == 0 && receivePacket.getIdentifier() == sequence && receivePacket.getSourceAddress().equals(ipSource)) 
        {
            	isReply = true;
        }

        return isReply;
    }
    /**
     * Performs a single ping measurement.
     * 
     * @param ipRemoteHost
     *                IP address of host to ping
     * @param timeout_ms
     *                time to wait before failure
     * @return measurement in nanoseconds, or -1
     * @throws IOException 
     */
    public long measureRoundTrip(InetAddress ipRemoteHost, int timeout_ms) throws IOException  
    {

       return this.measureRoundTrip(ipRemoteHost, timeout_ms,1);
    }
    public long measureRoundTrip(InetAddress ipRemoteHost, int timeout_ms,int nAttempts) throws IOException  
    {

        // Each attempt sends a fresh request with a new sequence, and the loop stops at the first
        // reply; -1 means no attempt succeeded.
        Long duration_ns = (long) -1;
        
        // send echo request
        
        for (int i=0;(duration_ns == -1 && i< nAttempts);i++)
        {
	        this.sendRequest(ipRemoteHost);
	        if (isReplyReceived(ipRemoteHost, timeout_ms)) 
	        {
	            // The reply echoes the payload, so the send timestamp is at the same offset in
	            // receiveBuffer.
	            duration_ns = ByteConverter.readLong(receiveBuffer, replyOffset);
	            duration_ns=System.nanoTime()-duration_ns;
	        }
        }
        return duration_ns;
    }

    public int getDataSize() 
    {

        return sendPacket.getDataLength();
    }

    public int getTotalSize() 
    {

        return sendPacket.getTotalLength();
    }
    public  ArrayList<String> findReachableHosts(String strTarget,int nTimeOut,int nAttempts,Boolean bReturnFirst)
	{
			Boolean ended=false;
	 		ArrayList<String> rgHosts=HostExpander.expand(strTarget);
	 		ArrayList<String> rgReachable=new  ArrayList<String>();
	    	// Hosts are tried in order. A host that fails to resolve or throws during the ping is
	    	// skipped without notice. With bReturnFirst, the list holds at most the first
	    	// reachable host.
	    	for (int i=0;i< rgHosts.size() && ended==false;i++)
	        {
	    		String strHost=rgHosts.get(i);
	        		 
	    		
	            InetAddress ipHost;
				try {
					ipHost = InetAddress.getByName(strHost);
					long nTime=measureRoundTrip(ipHost, nTimeOut,nAttempts);
		 	    	if (nTime>-1)
		        	{
		        		rgReachable.add(strHost);
		        		if (bReturnFirst)
		            	{
		        			ended=true;
			            }
			        }
				} catch (Exception e) {
				}

	        }
			return rgReachable;
	 	}
    public static void main(String args[]) 
    {
        if (args.length < 1 || args.length > 2) 
        {
            System.err.println("usage: Ping host [count]");
            System.exit(1);
        }
        try 
        {
            int nCount = 5;
            InetAddress ipDest = InetAddress.getByName(args[0]);
            String strHost = ipDest.getCanonicalHostName();
            String strAddress = ipDest.getHostAddress();
            if (args.length == 2) 
            {
                nCount = Integer.parseInt(args[1]);
            }

            // Starting at 65535 makes the first send wrap: the increment gives 65536, which is
            // reset to 1.
            Ping ping = new Ping(65535, 20);
            System.out.println("PING " + strHost + " (" + strAddress + ") "+ ping.getDataSize() + "("+ ping.getTotalSize() + ") bytes of data).");
  
            // One measurement is taken with a 3000 ms timeout; a result of -1 means no reply
            // arrived.
            Long time = ping.measureRoundTrip(ipDest, 3000);
            if (time == -1L)
            {
            	System.out.print("Ping Failed");
            }
            else
            {
                System.out.print("Ping Succedded::Duration in Nano seconds:"+time.toString());

            }
 

            ping.close();
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }
	public int getSocketDescriptor() {
		return this.socket.getDescriptor();
	}
	public InetAddress getLastSourceAddress() {
		return this.socket.getLastSourceAddress();
	}
}
