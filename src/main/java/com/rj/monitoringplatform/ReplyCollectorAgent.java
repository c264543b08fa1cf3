package com.rj.monitoringplatform;

import com.brirevex.ExceptionFormatter;
import com.rj.common.xmlparser.Document;
import com.rj.serveragent.ReturnPoint;
import com.rj.serveragent.ServerAgent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the collector agents. Each poll it sends a request for every monitored node that is Idle
 * and due (at most MaxConcurrent at a time), then reads the replies (processReplies) and ends the
 * requests that got none in time (checkTimeouts).
 * Results go as UDP datagrams to the LoggingDaemon at LoggingDaemonHost (default 127.0.0.1) :
 * LoggingDaemonPort. Nodes arrive as lines on the control port: "Add###record" or "Remove###record";
 * any other line goes to handleLine, then to handleDocument (e.g. &lt;Stop/&gt;).
 * Config: MaxConcurrent (default 100), SummaryDisabled (default false), TimeoutSeconds (default 1)
 * and TimeoutMicros (default 0), plus those of ServerAgent.
 */
public abstract class ReplyCollectorAgent extends ServerAgent
{
    public static final String EMPTY = "";
    public Map<String, MonitoredNode> monitoredNodes = new LinkedHashMap<>();
    public ArrayList<MonitoredNode> pendingRequests = new ArrayList<>();
    public Integer concurrentCount = 0;
    public Integer maxConcurrent = 100;
    public Boolean summaryDisabled = false;
    public Integer instanceNumber = 0;
    public Integer timeoutSeconds = 1;
    public Integer timeoutMicros = 0;
    DatagramSocket resultSocket = null;
    InetAddress loggerAddress = null;
    Integer loggerPort = null;

    public abstract void initializeAgent() throws IOException;

    public abstract void addRecord(String record, Boolean monitorThisNode) throws IOException;

    public abstract void removeRecord(String record, Boolean monitorThisNode);

    public abstract void sendRequest(MonitoredNode node);

    public abstract void processReplies() throws IOException;

    public abstract void checkTimeouts();

    public abstract Boolean handleLine(ReturnPoint retPoint, String line, String remoteAddress);

    @Override
    public void initialize() throws IOException
    {
        initializeServer();
        maxConcurrent = config.getInteger("MaxConcurrent", 100);
        summaryDisabled = config.getBoolean("SummaryDisabled", false);
        timeoutSeconds = config.getInteger("TimeoutSeconds", 1);
        timeoutMicros = config.getInteger("TimeoutMicros", 0);
        loggerAddress = InetAddress.getByName(config.getValue("LoggingDaemonHost", "127.0.0.1"));
        loggerPort = config.getInteger("LoggingDaemonPort");
        resultSocket = new DatagramSocket();
        initializeAgent();
    }

    /** Sends one result line to the LoggingDaemon; a failed send is logged. */
    public void sendResult(String line)
    {
        logger.fine("Result:" + line);
        try
        {
            byte[] data = line.getBytes();
            resultSocket.send(new DatagramPacket(data, data.length, loggerAddress, loggerPort));
        }
        catch(IOException e)
        {
            ExceptionFormatter.logException(e, logger);
        }
    }

    @Override
    public void processIncoming() throws IOException
    {
        long now = System.currentTimeMillis();
        concurrentCount = pendingRequests.size();
        for(MonitoredNode node : monitoredNodes.values())
        {
            if(concurrentCount >= maxConcurrent)
                break;
            if(!node.monitor || node.state.compareToIgnoreCase("Idle") != 0 || node.nextTime > now)
                continue;
            node.state = "Sent";
            node.sendTime = now;
            node.replyTime = 0;
            node.retryCount++;
            pendingRequests.add(node);
            concurrentCount++;
            sendRequest(node);
        }
        processReplies();
        checkTimeouts();
    }

    @Override
    public void onMessage(ReturnPoint retPoint, String line)
    {
        if(handleLine(retPoint, line, retPoint.getRemoteAddress()))
            return;
        String[] command = line.split("###", 2);
        try
        {
            if(command.length == 2 && command[0].equalsIgnoreCase("Add"))
                addRecord(command[1], true);
            else if(command.length == 2 && command[0].equalsIgnoreCase("Remove"))
            {
                removeRecord(command[1], true);
                // A request still out for a removed node is dropped with it.
                pendingRequests.retainAll(monitoredNodes.values());
            }
            else
            {
                handleDocument(retPoint, new Document(line));
                return;
            }
            retPoint.send("OK");
        }
        catch(IOException e)
        {
            retPoint.send("Error:" + e);
        }
    }
}
