/*
 * Tracks HTTP collectors created from ###-separated lines, keyed by each collector's getKey, and
 * passes their requests to the inherited dispatch. A line with a new key adds and attaches a
 * collector, a known key updates the existing one, and removal drops the map entry. processReplies
 * finishes at most 100 done collectors per call. It sends each result and, unless summaries are
 * disabled, a summary, then completes the cycle with the collector's replyTime.
 */
package com.rj.monitoringplatform;

import com.brirevex.ExceptionFormatter;
import com.brirevex.StringUtils;
import com.brirevex.Timed;

import java.sql.Connection;
import java.util.ArrayList;

public class HTTPDataCollectorAgent extends CollectorAgent
{
    ArrayList<Connection> connections = new ArrayList<>();
    Integer count = 0;
    
    @Override
    public void initializeAgent()
    {
        super.initializeAgent(); 
    }

    @Override
    public void shutdown() throws InterruptedException 
    {
        super.shutdown();
    }
    
    @Override
    public void addRecord(String recordList, Boolean monitorThisNode) 
    {
        // With limit 20 the check accepts any line of 20 or more fields, and everything past the
        // nineteenth separator stays joined in the last value.
        String[] values = recordList.split("###", 20);
        if(values.length == 20)
        {
            HttpCollector newCollector = new HttpCollector(monitorThisNode, recordList);
            MonitoredNode checkRecord = monitoredNodes.get(newCollector.getKey());
            if(checkRecord == null)
            {
                monitoredNodes.put(newCollector.getKey(), newCollector);
                // A new collector is attached here but not started.
                newCollector.attach(this);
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
        String[] values = recordList.split("###", 20);
        if(values.length == 20)
        {
            HttpCollector removeCollector = new HttpCollector(monitorThisNode, recordList);
            MonitoredNode checkRecord = monitoredNodes.get(removeCollector.getKey());
            // An unknown key is ignored; a line with the wrong field count is logged as severe and
            // nothing is removed.
            if(checkRecord != null)
            {
                monitoredNodes.remove(removeCollector.getKey());
            }
        }
        else
        {
            logger.severe("Invalid Monitored CSV line recieved:" + recordList);
        }
    }
    
    @Override
    public void sendRequest(MonitoredNode node)
    {
        dispatch(node);
    }
    
    @Override
    public void processReplies()
    {
        Integer maxFinished = 100;
        Timed node = null;
        Integer finishedCount = 0;
        while(finishedCount < maxFinished && (node = nextFinished()) != null)
        {
            HttpCollector t = (HttpCollector)node;
            // Neither pendingRequests nor concurrentCount is changed here before the cycle is
            // completed.
            finishMonitor(t, t.replyTime);
            finishedCount++;
        }
    }
 
    public void finishMonitor(HttpCollector t, long retrievalTime)
    {
        sendResult(t.getResult());
        if(summaryDisabled == false)
            sendResult(t.getSummary());
        t.completeCycle(retrievalTime);
    }

    @Override
    public Boolean handleLine(com.rj.serveragent.ReturnPoint retPoint, String line, String remoteAddress) 
    {
        return false;
    }
    
    public static void main(String[] args) 
    {
        if (args.length < 1) 
        {
            System.out.println("Format:HTTPDataCollectorAgent AgentConfig.xml ");
            return;
        }
        HTTPDataCollectorAgent t = new HTTPDataCollectorAgent();
        try
        {
            String configFile = args[0];
            // A numeric second argument sets instanceNumber before loadConfig runs.
            if(args.length > 1 && StringUtils.isNumeric(args[1]))
                t.instanceNumber = Integer.parseInt(args[1]);
            t.loadConfig(configFile);
            t.logger.info("HTTPDataCollectorAgent:: Running main loop.");
            t.prepare();
            t.runLoop();
            t.logger.info("HTTPDataCollectorAgent:: completed successfully");
        }
        catch (Throwable e)
        {
            ExceptionFormatter.logException(e, t.logger);
        }
        
    }    
}
