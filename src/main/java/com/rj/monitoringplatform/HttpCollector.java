package com.rj.monitoringplatform;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A page HTTPDataCollectorAgent fetches. Record: the 12 common fields (strTarget = URL), strMethod
 * (default GET), nExpectedStatus (empty: any status below 400 is UP), then 6 fields not read. Each
 * cycle the page is requested within nTimeoutSeconds; the result is a Status event UP or DOWN, the
 * summary holds the HTTP status and the time taken.
 */
public class HttpCollector extends MonitoredNode
{
    public String method;
    public Integer expectedStatus;
    public int responseCode = -1;
    public String error = null;

    public HttpCollector(Boolean monitorThisNode, String record)
    {
        super(monitorThisNode);
        update(record);
    }

    @Override
    public void update(String record)
    {
        super.update(record);
        method = fields[12].isBlank() ? "GET" : fields[12].trim();
        expectedStatus = fields[13].isBlank() ? null : Integer.valueOf(fields[13].trim());
    }

    @Override
    public void start()
    {
        responseCode = -1;
        error = null;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            responseCode = connection.getResponseCode();
            connection.disconnect();
        }
        catch(Exception e)
        {
            error = e.toString();
        }
        replyTime = System.currentTimeMillis();
        boolean up = responseCode != -1 && (expectedStatus == null ? responseCode < 400 : responseCode == expectedStatus);
        status = up ? "UP" : "DOWN";
    }

    public String getResult()
    {
        return buildEvent("Status", origin(), status.equals("UP") ? severityUp : severityDown, status);
    }

    @Override
    public String getSummary()
    {
        return buildEvent("Summary", origin(), status.equals("UP") ? severityUp : severityDown,
                "status=" + responseCode + ";ms=" + (replyTime - sendTime) + (error == null ? "" : ";error=" + error));
    }
}
