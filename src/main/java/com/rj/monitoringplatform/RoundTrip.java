/*
 * Pairs one request's send and reply times; getDuration gives their difference, which PingTarget's
 * summary averages over a cycle.
 */
package com.rj.monitoringplatform;

/** One request and its reply (ms). */
public class RoundTrip
{
    public long sendTime, replyTime;

    public RoundTrip(long sendTime, long replyTime)
    {
        this.sendTime = sendTime;
        this.replyTime = replyTime;
    }

    public long getDuration()
    {
        return replyTime - sendTime;
    }
}
