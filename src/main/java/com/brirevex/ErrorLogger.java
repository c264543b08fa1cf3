package com.brirevex;

import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The event log: the table tblEvents (nId, strUUID, nTime in epoch seconds, the EventRecord
 * fields, strOwner). The static log records an error of the discovery; an instance, used by the
 * event handler daemon, also appends each event to the eventlog file as a line
 * "yyyyMMddHHmmss record" and keeps the table at tableSize rows by dropping the oldest.
 */
public class ErrorLogger
{
    Logger logger = null;
    String eventlogFileName = null;
    Integer tableSize = null;

    public ErrorLogger(Logger logger, String eventlogFileName, Integer tableSize)
    {
        this.logger = logger;
        this.eventlogFileName = eventlogFileName;
        this.tableSize = tableSize;
    }

    /** Called from catch blocks, so a failure to record the error is only logged. */
    public static void log(Connection connection, String severity, String type, String origin, String subOrigin, String message)
    {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("strSeverity", severity);
        fields.put("strType", type);
        fields.put("strOrigin", origin);
        fields.put("strSubOrigin", subOrigin);
        fields.put("strData", message);
        try
        {
            insert(connection, fields);
        }
        catch(Exception e)
        {
            Logger.getLogger(ErrorLogger.class.getName()).severe("ErrorLogger:: " + origin + " " + subOrigin + " " + message
                    + " was not logged: " + ExceptionFormatter.summarize(e));
        }
    }

    public void log(Connection connection, EventRecord record) throws SQLException, IOException
    {
        if(eventlogFileName != null)
        {
            String line = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + " " + record.text + "\n";
            Files.write(Paths.get(eventlogFileName), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        insert(connection, record.fields);
        ResultSetParser count = DatabaseUtil.execute(connection, "SELECT COUNT(*) nRows FROM tblEvents", DatabaseOperation.Query);
        count.next();
        // Drops the oldest rows past tableSize.
        for(int excess = count.getInteger("nRows") - tableSize; excess > 0; excess--)
            DatabaseUtil.execute(connection, "DELETE FROM tblEvents WHERE nId = (SELECT MIN(nId) FROM tblEvents)", DatabaseOperation.NonQuery);
    }

    static void insert(Connection connection, HashMap<String, String> fields) throws SQLException
    {
        String sql = "INSERT INTO tblEvents (nId, strUUID, nTime, " + String.join(", ", EventRecord.FIELDS)
                + ") VALUES (?, ?, ?" + ", ?".repeat(EventRecord.FIELDS.length) + ")";
        try(PreparedStatement insert = connection.prepareStatement(sql))
        {
            insert.setInt(1, DatabaseUtil.nextId(connection));
            insert.setString(2, UUID.randomUUID().toString());
            insert.setInt(3, (int) (System.currentTimeMillis() / 1000));
            for(int i = 0; i < EventRecord.FIELDS.length; i++)
                insert.setString(4 + i, fields.get(EventRecord.FIELDS[i]));
            insert.executeUpdate();
        }
    }
}
