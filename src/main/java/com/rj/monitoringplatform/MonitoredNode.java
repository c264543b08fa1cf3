package com.rj.monitoringplatform;

import com.brirevex.TimedItem;

/**
 * A node an agent polls, made from a "###"-separated record. The first 12 fields are the same in
 * every agent: strObjectType, nObjectId, strObjectName, strObjectSubName, strTarget (address, URL or
 * file), nCycleSeconds, nTimeoutSeconds, nMaxRetries, strSubType, strSeverityUp, strSeverityDown,
 * strComment; the agent's own fields follow. Results are event lines
 * (strType###strSubType###strOrigin###strSubOrigin###strObjectType###strObjectId###strObjectName###
 * strObjectSubName###strSeverity###strData) with the agent as origin and the cycle as sub-origin.
 * start() is the node's own work; a node the agent polls itself does none.
 */
public abstract class MonitoredNode extends TimedItem
{
    public String[] fields = null;
    public Boolean monitor = true;
    public String objectType, objectId, objectName, objectSubName, target, subType, severityUp, severityDown;
    public int cycle = 0;
    public int cycleSeconds, timeout, maxRetries;
    public int retryCount = 0;
    public String state = "Idle";
    public String status = "";
    public long sendTime = 0, replyTime = 0, lastUpdateTime = 0;
    // When the next cycle is due (ms).
    public long nextTime = 0;
    CollectorAgent agent = null;

    public MonitoredNode(Boolean monitorThisNode)
    {
        monitor = monitorThisNode;
    }

    /** Takes the record's values; the poll state stays. */
    public void update(String record)
    {
        fields = record.split("###", -1);
        objectType = fields[0];
        objectId = fields[1];
        objectName = fields[2];
        objectSubName = fields[3];
        target = fields[4];
        cycleSeconds = Integer.parseInt(fields[5].trim());
        timeout = Integer.parseInt(fields[6].trim());
        maxRetries = Integer.parseInt(fields[7].trim());
        subType = fields[8];
        severityUp = fields[9];
        severityDown = fields[10];
    }

    public String getKey()
    {
        return objectId + "###" + target;
    }

    public void attach(CollectorAgent agent)
    {
        this.agent = agent;
    }

    /** The agent that reports this node. */
    public String origin()
    {
        return agent.getClass().getSimpleName();
    }

    /** An event line about this node from origin. */
    public String buildEvent(String type, String origin, String severity, String data)
    {
        return String.join("###", type, subType, origin, String.valueOf(cycle), objectType, objectId, objectName,
                objectSubName, severity, data);
    }

    public String getSummary()
    {
        return buildEvent("Summary", origin(), severityUp,
                "status=" + status + ";retries=" + retryCount + ";ms=" + (replyTime == 0 ? -1 : replyTime - sendTime));
    }

    /** Ends the cycle: back to Idle, the next one due cycleSeconds after time. */
    public void completeCycle(long time)
    {
        state = "Idle";
        replyTime = 0;
        retryCount = 0;
        lastUpdateTime = time;
        nextTime = time + cycleSeconds * 1000L;
        cycle++;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }
}
