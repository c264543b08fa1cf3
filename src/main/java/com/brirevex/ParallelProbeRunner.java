package com.brirevex;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Waits for SmtpProbes running side by side and lists the hosts that answered, fastest first.
 * The caller starts the probes (all at once, so parallelism is the number of probes).
 */
public class ParallelProbeRunner {

    ArrayList<SmtpProbe> probes;
    int parallelism;

    public ParallelProbeRunner(ArrayList<SmtpProbe> probes, int parallelism) {
        this.probes = probes;
        this.parallelism = parallelism;
    }

    public void run() {
        try {
            for (SmtpProbe probe : probes)
                probe.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public ArrayList<String> getResults() {
        ArrayList<SmtpProbe> answered = new ArrayList<SmtpProbe>();
        for (SmtpProbe probe : probes)
            if (probe.elapsedMs != null)
                answered.add(probe);
        answered.sort(Comparator.comparing((SmtpProbe probe) -> probe.elapsedMs));
        ArrayList<String> hosts = new ArrayList<String>();
        for (SmtpProbe probe : answered)
            hosts.add(probe.host);
        return hosts;
    }
}
