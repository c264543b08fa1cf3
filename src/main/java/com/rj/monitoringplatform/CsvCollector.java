package com.rj.monitoringplatform;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * A value CSVDataCollectorAgent reads from a CSV file each cycle. Record: the 12 common fields
 * (strTarget = CSV file, first line = column names), strSeparator (default ","), strKeyColumn,
 * strKeyValue (default strObjectName), strValueColumn, then 4 fields not read. The result is a
 * Value event holding the strValueColumn of the row whose strKeyColumn is strKeyValue.
 */
public class CsvCollector extends MonitoredNode
{
    public String separator, keyColumn, keyValue, valueColumn;
    public String value = null;
    public String error = null;

    public CsvCollector(Boolean monitorThisNode, String record)
    {
        super(monitorThisNode);
        update(record);
    }

    @Override
    public void update(String record)
    {
        super.update(record);
        separator = fields[12].isEmpty() ? "," : fields[12];
        keyColumn = fields[13].trim();
        keyValue = fields[14].isEmpty() ? objectName : fields[14];
        valueColumn = fields[15].trim();
    }

    @Override
    public void start()
    {
        value = null;
        error = null;
        try
        {
            List<String> lines = Files.readAllLines(Paths.get(target));
            List<String> columns = Arrays.asList(lines.get(0).split(java.util.regex.Pattern.quote(separator), -1));
            int key = columns.indexOf(keyColumn), column = columns.indexOf(valueColumn);
            for(String line : lines.subList(1, lines.size()))
            {
                String[] values = line.split(java.util.regex.Pattern.quote(separator), -1);
                if(key >= 0 && column >= 0 && values.length > Math.max(key, column) && values[key].equals(keyValue))
                    value = values[column];
            }
            if(value == null)
                error = "No " + valueColumn + " for " + keyColumn + "=" + keyValue;
        }
        catch(Exception e)
        {
            error = e.toString();
        }
        replyTime = System.currentTimeMillis();
        status = value != null ? "UP" : "DOWN";
    }

    public String getResult()
    {
        return value != null ? buildEvent("Value", origin(), severityUp, value) : buildEvent("Value", origin(), severityDown, "Error:" + error);
    }
}
