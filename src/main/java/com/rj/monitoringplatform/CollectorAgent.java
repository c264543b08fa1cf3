package com.rj.monitoringplatform;

import com.brirevex.Timed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Collector agent whose nodes do their own work: a request is the node, run as Timed work on a
 * pool of MaxConcurrent threads; nextFinished hands back the nodes whose work is done. A node ends
 * by itself (within its own timeouts), so there are no reply timeouts to check here.
 */
public abstract class CollectorAgent extends ReplyCollectorAgent
{
    ExecutorService executor = null;
    final ConcurrentLinkedQueue<Timed> finished = new ConcurrentLinkedQueue<>();

    @Override
    public void initializeAgent()
    {
        executor = Executors.newFixedThreadPool(maxConcurrent);
    }

    @Override
    public void shutdown() throws InterruptedException
    {
        executor.shutdownNow();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    public void dispatch(Timed t)
    {
        executor.execute(() -> {
            t.reset();
            t.setActive(true);
            try
            {
                t.start();
                t.stop();
            }
            finally
            {
                t.setActive(false);
                finished.add(t);
            }
        });
    }

    /** The next node whose work is done, or null; a node removed meanwhile is skipped. */
    public Timed nextFinished()
    {
        Timed t;
        while((t = finished.poll()) != null)
        {
            if(pendingRequests.remove(t))
                return t;
        }
        return null;
    }

    @Override
    public void checkTimeouts()
    {
    }
}
