/*
 * Reads the length-prefixed records that the logging daemon appends to rotating log files, parses
 * each into an EventRecord and processes it against a database connection, an ErrorLogger queue
 * and an EventProcessor. Reading progress lives in a position file shared with
 * LoggingDaemon.readRecord, which returns one record per call and advances the saved offset.
 * initialize must run first: it seeds the position file, opens the database, creates the event
 * tables when needed and gives the processor its connection, and processIncoming relies on all of
 * these.
 */
package com.rj.eventhandlerdaemon;

import com.brirevex.ErrorLogger;
import com.brirevex.EventProcessor;
import com.brirevex.EventRecord;
import com.brirevex.ExceptionFormatter;
import com.rj.common.database.CreateTables;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.rj.serveragent.ReturnPoint;
import com.rj.serveragent.ServerAgent;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class EventHandlerDaemon extends ServerAgent
{
    String logFileName = null;
    String lastPositionFileName = null;
    Boolean deleteCompletedLogFiles = null;
    String eventlogFileName = null;
    /**
     * Row limit handed to the ErrorLogger; it defaults to 10000 when nEventlogTableSize is not
     * configured.
     */
    Integer eventlogTableSize = null;
    ErrorLogger eventQueue = null;
    EventProcessor eventProcessor = null;
    Connection dbConnection = null;
    
    @Override
    public void initialize() throws IOException 
    {
        XmlElement dbNode;
        initializeServer();
        logFileName = config.getValue("LoggerFileName");
        lastPositionFileName = config.getValue("LoggerLastPositionFileName");
        eventlogFileName = config.getValue("EventlogFileName");
        deleteCompletedLogFiles = config.getBoolean("DeleteCompletedLogFiles", false);
        eventlogTableSize = config.getInteger("nEventlogTableSize", 10000);
        File lastPositionFile = new File(lastPositionFileName);
        // With no saved position, reading starts at offset 0 of the oldest log file. When no log
        // file exists yet, it starts at LoggerFileName + ".0", the same name LoggingDaemon falls
        // back to for its first file.
        if(!lastPositionFile.exists() || lastPositionFile.length() == 0)
        {
            String firstLogFileName = FileUtil.getOldestFileName(logFileName);
            if(firstLogFileName == null)
                firstLogFileName = logFileName + ".0";
            com.rj.loggingdaemon.LoggingDaemon.savePosition(lastPositionFileName, firstLogFileName, 0);
        }
        eventQueue = new ErrorLogger(logger, eventlogFileName, eventlogTableSize);
 
        // Only the first DataBase element is used, and that one element supplies both the
        // connection settings and the database type used for table creation.
        dbNode = config.getElements("DataBase").get(0);
        dbConnection = DatabaseUtil.openConnection(dbNode.toDocument(config));
        // A fresh database (no tables yet) gets the event tables from RootDir/conf/tables.
        if(DatabaseUtil.getTableDefinitions(dbConnection, new HashMap<String, Integer>()).isEmpty())
        {
            for(String table : new String[] {"tblUniqueCounter", "tblEvents", "tblEventActions", "tblMonitoringStatus"})
                CreateTables.createTable(dbConnection, DatabaseUtil.getDatabaseType(dbNode.toDocument(config)),
                        new File(PathUtil.normalize(config.getValue("RootDir") + "/conf/tables/" + table)));
        }
        eventProcessor = new EventProcessor(logger);
        eventProcessor.setConnection(dbConnection);
    }
    
    @Override
    public void shutdown()
    {
        // Errors on close are ignored and the field is cleared, so a second shutdown does nothing.
        if(dbConnection != null)
        {
            try
            {
                dbConnection.close();
            }
            catch(Exception e)
            {
                
            }
            dbConnection = null;
        }
    }

    @Override
    public void processIncoming() throws IOException
    {
        Boolean hasMoreMessages = true;
        Integer maxEvents = 50;
        Integer eventCount = 0;
        // At most 50 reads happen per call, and the final read that returns null is counted too.
        // With 3 records waiting, the loop runs 4 times and processes 3.
        while(hasMoreMessages && eventCount < maxEvents)
        {
            eventCount++;
            // Each successful read consumes one record and saves its end offset. A null ends the
            // loop and means no complete record could be read.
            String nextMessage = com.rj.loggingdaemon.LoggingDaemon.readRecord(lastPositionFileName, deleteCompletedLogFiles);
            if(nextMessage != null)
            {
                EventRecord record = new EventRecord();
                record.parse(nextMessage, logger);
                record.process(dbConnection, eventQueue, eventProcessor, record);
            }
            else
            {
                hasMoreMessages = false;
            }
        }
    }
    
    @Override
    public void onMessage(ReturnPoint retPoint, String s) 
    {
        System.out.println("Server Received:" + s);
        Document doc = new Document(s);
        handleDocument(retPoint, doc);
    }
    
    public static void main(String[] args) 
    {
        if (args.length < 1) 
        {
            System.out.println("Format:EventlogDaemon Config.xml ");
            return;
        }
        Logger logger = Logger.getLogger("EventlogDaemon.log");
        EventHandlerDaemon daemon = new EventHandlerDaemon();
        try
        {
            // The config is loaded before prepare and runLoop, and from then on the daemon's own
            // logger replaces the startup logger. Any Throwable, including one from the loop, is
            // logged rather than rethrown.
            daemon.loadConfig(args[0]);
            logger = daemon.logger;
            daemon.prepare();
            daemon.runLoop();
            logger.info("EventlogDaemon:: completed successfully");
        }
        catch (Throwable e)
        {
            ExceptionFormatter.logException(e, logger);
        }
        
    }    
}
