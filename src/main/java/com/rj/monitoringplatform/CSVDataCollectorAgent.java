/*
 * Keeps a map of CSV collectors built from ###-separated lines, adding, updating or removing them
 * by the key each collector computes. New collectors are attached to this agent, and their
 * requests go to the inherited dispatch. processReplies drains up to 100 finished collectors per
 * call. For each one it sends the result and, unless summaries are disabled, the summary, then
 * completes the cycle.
 */
package com.rj.monitoringplatform;

import com.brirevex.ExceptionFormatter;
import com.brirevex.StringUtils;
import com.brirevex.Timed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;

public class CSVDataCollectorAgent extends CollectorAgent 
{
    String driverClassName = "org.apache.derby.jdbc.EmbeddedDriver";
    String jdbcUrl = "jdbc:derby:CSVDB;create=true";
    String dbUser = EMPTY;
    String dbPassword = EMPTY;
    Properties connectionProperties = new Properties();
    Connection connection = null;
    final ArrayList<Connection> openConnections = new ArrayList<>();
    Integer batchSize = 0;
    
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
        // With a limit of 20 the split never yields more than 20 parts, and the last part keeps
        // any further separators. Any line with at least 20 fields therefore passes the check, and
        // a 25-field line puts fields 20 to 25 into the last value.
        String[] values = recordList.split("###", 20);
        if(values.length == 20)
        {
            CsvCollector newCollector = new CsvCollector(monitorThisNode, recordList);
            MonitoredNode checkRecord = monitoredNodes.get(newCollector.getKey());
            // An existing key is updated in place from the new line rather than replaced, so the
            // collector already attached is kept.
            if(checkRecord == null)
            {
                monitoredNodes.put(newCollector.getKey(), newCollector);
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
        // A line with the wrong field count is dropped here without a log entry, and removing an
        // unknown key does nothing.
        String[] values = recordList.split("###", 20);
        if(values.length == 20)
        {
            CsvCollector removeCollector = new CsvCollector(monitorThisNode, recordList);
            MonitoredNode checkRecord = monitoredNodes.get(removeCollector.getKey());
            if(checkRecord != null)
            {
                monitoredNodes.remove(removeCollector.getKey());
            }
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
            CsvCollector csvCollector = (CsvCollector)node;
            // Completion uses the collector's own replyTime; pendingRequests and concurrentCount
            // are not touched here.
            markDone(csvCollector, csvCollector.replyTime);
            finishedCount++;
        }
    }
 
    public void markDone(CsvCollector collector, long nTime)
    {
        sendResult(collector.getResult());
        if(summaryDisabled == false)
            sendResult(collector.getSummary());
        collector.completeCycle(nTime);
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
            System.out.println("Format:CSVDataCollectorAgent AgentConfig.xml ");
            return;
        }
        CSVDataCollectorAgent t = new CSVDataCollectorAgent();
        try
        {
            String configFile = args[0];
            // A numeric second argument sets instanceNumber before the config is loaded.
            if(args.length > 1 && StringUtils.isNumeric(args[1]))
                t.instanceNumber = Integer.parseInt(args[1]);
            t.loadConfig(configFile);
            t.logger.info("CSVDataCollectorAgent:: Running main loop.");
            t.prepare();
            t.runLoop();
            t.logger.info("CSVDataCollectorAgent:: completed successfully");
        }
        catch (Throwable e)
        {
            ExceptionFormatter.logException(e, t.logger);
        }
        
    }    
}
