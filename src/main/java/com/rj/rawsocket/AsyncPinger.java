package com.rj.rawsocket;

import com.brirevex.HostExpander;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * Pings many IPv4 hosts over one raw socket without waiting on each in turn. A round sends an echo
 * request to every host that has not answered yet, nSendDelay ms apart, then waits nTimeoutMs for
 * the rest of the replies; after the first round nRetries more are made. Replies are echo replies
 * that carry this pinger's identifier, matched to hosts by their source address.
 */
public class AsyncPinger {

    /** Pings every host of a range in a form HostExpander takes. */
    public ArrayList<String> pingRange(String strRange, Integer nTimeoutMs, int nSendDelay, Integer nRetries, Boolean bLogToScreen) throws IOException
    {
        return pingHosts(HostExpander.expand(strRange), nTimeoutMs, nSendDelay, nRetries, bLogToScreen);
    }

    /**
     * @return the hosts that answered, in the order given. Hosts that do not resolve are skipped.
     */
    public ArrayList<String> pingHosts(ArrayList<String> rgHosts, Integer nTimeoutMs, int nSendDelay, Integer nRetries, Boolean bLogToScreen) throws IOException
    {
        LinkedHashMap<String, InetAddress> hostAddresses = new LinkedHashMap<String, InetAddress>();
        for (String strHost : rgHosts)
        {
            try {
                hostAddresses.put(strHost, InetAddress.getByName(strHost));
            } catch (IOException e) {
                if (bLogToScreen) System.out.println("AsyncPinger: cannot resolve " + strHost);
            }
        }
        // addresses that have not answered yet
        LinkedHashSet<InetAddress> pending = new LinkedHashSet<InetAddress>(hostAddresses.values());
        int nIdentifier = new Random().nextInt(65535) + 1;
        byte[] sendBuffer = new byte[28 + 20];
        byte[] receiveBuffer = new byte[28 + 20];
        IcmpPacket request = new IcmpPacket(1);
        IcmpPacket reply = new IcmpPacket(1);
        request.setData(sendBuffer);
        reply.setData(receiveBuffer);
        request.setIpHeaderLength(5);
        reply.setIpHeaderLength(5);
        request.setDataLength(20);
        request.setType(8);
        request.setIdentifier(nIdentifier);
        RawSocket socket = new RawSocket();
        socket.open(2, 1);
        try {
            for (int nRound = 0; nRound <= nRetries && !pending.isEmpty(); nRound++)
            {
                request.setSequenceNumber(nRound + 1);
                request.computeChecksum();
                for (InetAddress ipHost : new ArrayList<InetAddress>(pending))
                {
                    socket.write(ipHost, sendBuffer, 20, request.getIcmpPacketSize());
                    collectReplies(socket, reply, nIdentifier, pending, nSendDelay, bLogToScreen);
                }
                collectReplies(socket, reply, nIdentifier, pending, nTimeoutMs, bLogToScreen);
            }
        } finally {
            socket.close();
        }
        ArrayList<String> rgAnswered = new ArrayList<String>();
        for (String strHost : hostAddresses.keySet())
        {
            if (!pending.contains(hostAddresses.get(strHost))) rgAnswered.add(strHost);
        }
        return rgAnswered;
    }

    /** Reads echo replies carrying nIdentifier for up to nWaitMs and takes their sources out of pending. */
    private void collectReplies(RawSocket socket, IcmpPacket reply, int nIdentifier, LinkedHashSet<InetAddress> pending, long nWaitMs, Boolean bLogToScreen) throws IOException
    {
        long nEnd = System.currentTimeMillis() + nWaitMs;
        long nLeft;
        while (!pending.isEmpty() && (nLeft = nEnd - System.currentTimeMillis()) > 0
                && RawSocketApiJni.select(socket.getDescriptor(), true, (int) (nLeft / 1000), (int) (nLeft % 1000) * 1000) > 0)
        {
            socket.read(null, reply.getData());
            if (reply.getType() == 0 && reply.getIdentifier() == nIdentifier && pending.remove(reply.getSourceAddress()) && bLogToScreen)
            {
                System.out.println("AsyncPinger: reply from " + reply.getSourceAddress().getHostAddress());
            }
        }
    }
}
