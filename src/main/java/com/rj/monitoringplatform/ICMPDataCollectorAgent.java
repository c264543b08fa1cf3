/*
 * Monitors hosts by ICMP echo over raw sockets, using one ping object for IPv4 and one for IPv6.
 * addRecord builds a PingTarget per line, stores it under its IP address string and prepares its
 * echo request, which sendRequest later sends according to address length. processReplies polls
 * both sockets without waiting, matches each reply's source address to a target and reports UP
 * once enough replies arrive. checkTimeouts returns unanswered requests to Idle and reports DOWN
 * when retries run out. Both paths share monitoredNodes, pendingRequests and concurrentCount.
 */
package com.rj.monitoringplatform;

import com.brirevex.ExceptionFormatter;
import com.brirevex.HostExpander;
import com.brirevex.StringUtils;
import com.rj.rawsocket.Ping;
import com.rj.rawsocket.RawSocketApiJni;
import com.rj.rawsocket6.RawSocket6ApiJni;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ICMPDataCollectorAgent extends ReplyCollectorAgent 
{
    Ping ipv4Ping;
    com.rj.rawsocket6.Ping ipv6Ping;
    /**
     * Identifier given to the next echo request; it cycles through 1 to 65534.
     */
    Integer requestId = 1;
    Integer dataSize = null;
 
    @Override
    public void initializeAgent() throws IOException
    {
        // ICMPDataSize, default 1, is passed to both ping objects.
        dataSize = config.getInteger("ICMPDataSize", 1);
        ipv4Ping = new Ping(1, dataSize);
        ipv6Ping = new com.rj.rawsocket6.Ping(1, dataSize);
        // configureTimeouts takes (write, read) in milliseconds.
        Integer timeoutMs = timeoutSeconds * 1000 + timeoutMicros / 1000;
        ipv4Ping.configureTimeouts(timeoutMs, timeoutMs);
        ipv6Ping.configureTimeouts(timeoutMs, timeoutMs);
    }
    
    @Override
    public void shutdown()
    {
        
    }
    
    @Override
    public void sendRequest(MonitoredNode node)
    {
        PingTarget t = (PingTarget)node;
        logger.fine("Sending request to IP:" + t.ipAddress + " cycle:" + node.cycle + " retry count:" + node.retryCount);
        try
        {
            // A 4-byte address goes through the IPv4 ping, and any other length, such as the 16
            // bytes of IPv6, goes through the IPv6 one. Send errors are only logged, and the
            // target's state is not changed here.
            if(t.inetAddress.getAddress().length == 4)
            {
                ipv4Ping.sendRaw(t.inetAddress, t.echoRequest);
            }
            else
            {
                ipv6Ping.sendRaw(t.inetAddress, t.echoRequest);
            }
        }
        catch(Exception e)
        {
            logger.info(t.inetAddress + " got error:" + e.getCause());
        }
    }
    
    @Override
    public void processReplies() throws IOException
    {
        Integer maxFinished = 100000;
        Integer finishedCount = 0;
        Integer successCount = 0;
        Boolean repliesWaiting = true;
        InetAddress foreignAddress = InetAddress.getByName("0.0.0.0");
        InetAddress localAddress = InetAddress.getByName("::1");
        Integer socketDescriptor = ipv4Ping.getSocketDescriptor();
        Integer ipv6SocketDescriptor = ipv6Ping.getSocketDescriptor();
        while(finishedCount < maxFinished && repliesWaiting)
        {
            Boolean ipv4Select = true;
            // Both selects use zero timeouts, so they only poll. IPv4 is checked first, and the
            // IPv6 socket is polled only when no IPv4 reply is ready. The loop ends when neither
            // socket has data or after 100000 replies.
            Integer isPingAvailable = RawSocketApiJni.select(socketDescriptor, true, 0, 0);
            if(isPingAvailable == 0)
            {
                ipv4Select = false;
                isPingAvailable = RawSocket6ApiJni.select(ipv6SocketDescriptor, true, 0, 0);
            }
            if(isPingAvailable > 0)
            {
                finishedCount++;
                if(ipv4Select)
                {
                    ipv4Ping.awaitReply(foreignAddress, 0);
                    // The reply's source address comes from getLastSourceAddress after awaitReply and
                    // becomes the lookup key.
                    foreignAddress = ipv4Ping.getLastSourceAddress();
                }
                else
                {
                    ipv6Ping.awaitReply(localAddress, 0);
                    foreignAddress = ipv6Ping.getLastSourceAddress();
                }
                // This text must equal the string the target was stored under in addRecord, or the
                // reply is not matched.
                String replyAddress = foreignAddress.getHostAddress();
                logger.fine("Got reply from:" + replyAddress);
                PingTarget t = (PingTarget)monitoredNodes.get(replyAddress);
                if(t != null)
                {
                    // A reply for a target that is already Idle, such as a duplicate or one
                    // arriving after checkTimeouts reset it, is ignored.
                    if(t.state.compareToIgnoreCase("Idle") != 0)
                    {
                        t.retryCount = 0;
                        t.state = "Idle";
                        logger.fine("Removed concurrent count for:" + t.ipAddress);
                        concurrentCount--;
                        successCount++;
                        pendingRequests.remove(t);
                        t.replyTime = System.currentTimeMillis();
                        t.roundTrips.add(new RoundTrip(t.sendTime, t.replyTime));
                        t.replyCount++;
                        // The cycle is reported UP only when replyCount reaches requiredReplies.
                        // With requiredReplies 3, the first two replies only record round trips.
                        if(t.replyCount >= t.requiredReplies)
                        {
                            t.lastUpdateTime = t.replyTime;
                            finishCycle(t, "UP", t.replyTime);
                        }
                    }
                }
            }
            else
            {
                repliesWaiting = false;
            }
        }
        logger.finest("getPendingReplies: handled request=" + finishedCount.toString() + " Up nodes in cycle:" + successCount.toString());
    }
    
    @Override
    public Boolean handleLine(com.rj.serveragent.ReturnPoint retPoint, String line, String remoteAddress) 
    {
        return false;
    }
    
    public void finishCycle(MonitoredNode node, String newStatus, long retrievalTime)
    {
        PingTarget t = (PingTarget)node;
        logger.fine("IP:" + t.ipAddress + " finished cycle. Old status:" + t.status + " new status:" + newStatus);
        // The status line is sent before the optional summary, and completeCycle runs last with
        // the given time.
        sendResult(t.buildStatusLine(newStatus));
        if(summaryDisabled == false)
            sendResult(node.getSummary());
        node.completeCycle(retrievalTime);
    }

    @Override
    public void checkTimeouts()
    {
        // Look through pending replies.
        Integer currentTime = (int)(System.currentTimeMillis()/1000);
        ArrayList<MonitoredNode> timedOut = new ArrayList<>(); 
        for(MonitoredNode sentRequest : pendingRequests)
        {
            // Only requests that were sent and are still unanswered qualify; PendingSend, Idle and
            // any request with a replyTime set are skipped.
            if(sentRequest.state.compareToIgnoreCase("PendingSend") != 0 && 
               sentRequest.state.compareToIgnoreCase("Idle") != 0 && 
               sentRequest.replyTime == 0 &&
               currentTime - (sentRequest.sendTime/1000) > sentRequest.timeout)
            {
                sentRequest.lastUpdateTime = System.currentTimeMillis();
                sentRequest.state = "Idle";
                concurrentCount--;
                timedOut.add(sentRequest);
                logger.fine("Request timeout for:" + ((PingTarget)sentRequest).ipAddress);
                // With retries left, the node is only set back to Idle and no result is sent; DOWN
                // is reported once retryCount reaches maxRetries.
                if(sentRequest.retryCount >= sentRequest.maxRetries)
                {
                    finishCycle(sentRequest, "DOWN", System.currentTimeMillis());
                }
            } 
        }
        // Removal waits until after the loop over pendingRequests, so that collection is not
        // changed while it is being iterated.
        for(MonitoredNode t : timedOut)
        {
            pendingRequests.remove(t);
        }        
    }
    
    @Override
    public void addRecord(String recordList, Boolean monitorThisNode) throws UnknownHostException 
    {
        // A valid line has exactly 13 fields; empty ones count.
        String[] values = recordList.split("###", -1);
        if(values.length == 13)
        {
            PingTarget newCollector = new PingTarget(monitorThisNode, recordList);
            MonitoredNode checkRecord = monitoredNodes.get(newCollector.getKey());
            if(checkRecord == null)
            {
                // The target is stored under ipAddress, the key that processReplies and
                // removeRecord use for lookups.
                monitoredNodes.put(newCollector.ipAddress, newCollector);
                if(HostExpander.isIPv4Address(newCollector.ipAddress))
                {
                    newCollector.echoRequest = ipv4Ping.buildEchoRequest(requestId);
                }
                else
                {
                    newCollector.echoRequest = ipv6Ping.buildEchoRequest(requestId);
                }
                requestId++;
                // Example: after an id of 65534 the counter becomes 65535 and is reset to 1, so
                // ids stay within 1 to 65534.
                if(requestId >= 65535)
                    requestId = 1;
                // getByName may throw UnknownHostException, which addRecord passes on to its
                // caller.
                newCollector.inetAddress = InetAddress.getByName(newCollector.ipAddress);
            }
            else
            {
                checkRecord.update(recordList);
            }
        }
        else
        {
            logger.severe("Invalid Monitored CSV line recieved:" + recordList);
        }
    }
    
    @Override
    public void removeRecord(String recordList, Boolean monitorThisNode) 
    {
        String[] values = recordList.split("###", -1);
        if(values.length == 13)
        {
            PingTarget removeCollector = new PingTarget(monitorThisNode, recordList);
            // The lookup uses ipAddress, matching how addRecord stores targets, and an unknown
            // address is ignored.
            MonitoredNode checkRecord = monitoredNodes.get(removeCollector.ipAddress);
            if(checkRecord != null)
            {
                monitoredNodes.remove(removeCollector.ipAddress);
            }
        }
        else
        {
            logger.severe("Invalid Monitored CSV line recieved:" + recordList);
        }
    }
    
    
    public static void main(String[] args) 
    {
        if (args.length < 1) 
        {
            System.out.println("Format:ICMPDataCollectorAgent AgentConfig.xml ");
            return;
        }
        ICMPDataCollectorAgent t = new ICMPDataCollectorAgent();
        try
        {
            String configFile = args[0];
            // A numeric second argument sets instanceNumber before loadConfig runs.
            if(args.length > 1 && StringUtils.isNumeric(args[1]))
                t.instanceNumber = Integer.parseInt(args[1]);
            t.loadConfig(configFile);
            t.logger.info("ICMPDataCollectorAgent:: Running main loop.");
            t.prepare();
            t.runLoop();
            t.logger.info("ICMPDataCollectorAgent:: completed successfully");
        }
        catch (Throwable e)
        {
            ExceptionFormatter.logException(e, t.logger);
        }
        
    }    
}
