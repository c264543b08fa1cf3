package com.brirevex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * One event record as LoggingDaemon stores it: ten fields joined by "###", in the order of FIELDS
 * (the columns of tblEvents and of the matching part of tblEventActions). strData is the rest of
 * the record and may hold "###" itself. A record of type Status also sets the monitoring status
 * of object strObjectId to strData (UP or DOWN) in tblMonitoringStatus. For example:
 * Status###ICMP###ICMPDataCollectorAgent###0###Node###12###router1######Normal###UP
 */
public class EventRecord
{
    public static final String[] FIELDS = {"strType", "strSubType", "strOrigin", "strSubOrigin", "strObjectType",
            "strObjectId", "strObjectName", "strObjectSubName", "strSeverity", "strData"};
    public String text = null;
    // Field name to value; null when the text is not a record.
    public HashMap<String, String> fields = null;
    Logger logger = null;

    public void parse(String message, Logger logger)
    {
        this.logger = logger;
        text = message;
        String[] values = message.split("###", FIELDS.length);
        if(values.length != FIELDS.length)
        {
            logger.severe("EventRecord:: Invalid event record skipped:" + message);
            return;
        }
        fields = new HashMap<String, String>();
        for(int i = 0; i < FIELDS.length; i++)
            fields.put(FIELDS[i], values[i]);
    }

    /**
     * Logs the event, sets the monitoring status of a Status record and runs the matching event
     * actions. A failure is logged and the record is skipped.
     */
    public void process(Connection connection, ErrorLogger eventlog, EventProcessor processor, EventRecord record)
    {
        if(record.fields == null)
            return;
        try
        {
            eventlog.log(connection, record);
            if(record.fields.get("strType").equalsIgnoreCase("Status"))
                setMonitoringStatus(connection, Integer.parseInt(record.fields.get("strObjectId").trim()), record.fields.get("strData").trim());
            processor.process(record);
        }
        catch(Exception e)
        {
            logger.severe("EventRecord:: Processing failed for record:" + record.text);
            ExceptionFormatter.logException(e, logger);
        }
    }

    void setMonitoringStatus(Connection connection, Integer objectId, String status) throws SQLException
    {
        try(PreparedStatement update = connection.prepareStatement("UPDATE tblMonitoringStatus SET strStatus = ? WHERE nObjectid = ?"))
        {
            update.setString(1, status);
            update.setInt(2, objectId);
            if(update.executeUpdate() > 0)
                return;
        }
        try(PreparedStatement insert = connection.prepareStatement("INSERT INTO tblMonitoringStatus (nObjectid, strStatus) VALUES (?, ?)"))
        {
            insert.setInt(1, objectId);
            insert.setString(2, status);
            insert.executeUpdate();
        }
    }
}
