package com.rj.monitoringplatform;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node ICMPDataCollectorAgent pings. Record: the 12 common fields (strTarget = IP address or
 * host name) and nRequiredReplies. ipAddress is kept in the form replies come from
 * (InetAddress.getHostAddress), as replies are looked up by it.
 */
public class PingTarget extends MonitoredNode
{
    public String ipAddress;
    public InetAddress inetAddress;
    public byte[] echoRequest;
    public List<RoundTrip> roundTrips = new ArrayList<>();
    public int replyCount = 0;
    public int requiredReplies = 1;

    public PingTarget(Boolean monitorThisNode, String record)
    {
        super(monitorThisNode);
        update(record);
    }

    @Override
    public void update(String record)
    {
        super.update(record);
        requiredReplies = Integer.parseInt(fields[12].trim());
        try
        {
            ipAddress = InetAddress.getByName(target.trim()).getHostAddress();
        }
        catch(UnknownHostException e)
        {
            ipAddress = target.trim();
        }
    }

    @Override
    public String getKey()
    {
        return ipAddress;
    }

    @Override
    public String origin()
    {
        return "ICMPDataCollectorAgent";
    }

    /** The Status event of the cycle: UP or DOWN. */
    public String buildStatusLine(String newStatus)
    {
        status = newStatus;
        return buildEvent("Status", origin(), newStatus.equals("UP") ? severityUp : severityDown, newStatus);
    }

    @Override
    public String getSummary()
    {
        long total = 0;
        for(RoundTrip r : roundTrips)
            total += r.getDuration();
        return buildEvent("Summary", origin(), severityUp, "status=" + status + ";replies=" + roundTrips.size()
                + ";ms=" + (roundTrips.isEmpty() ? -1 : total / roundTrips.size()));
    }

    @Override
    public void completeCycle(long time)
    {
        super.completeCycle(time);
        replyCount = 0;
        roundTrips.clear();
    }
}
