package net.alrato.JavaWorker;

import java.util.Optional;

// Ends the worker once the Omnis Studio process that started it has ended, or if it does not exist
public class PIDMonitor {

    private static final long POLL_INTERVAL_MS = 1000;

    /**
     * Polls once per second until Omnis ends, then exits with status 0. An unknown PID exits at
     * once, and an interrupt returns without exiting.
     */
    public PIDMonitor(Integer pOmnisPID) {
        Optional<ProcessHandle> omnis = ProcessHandle.of(pOmnisPID);
        try {
            while(omnis.isPresent() && omnis.get().isAlive()) Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
            return;
        }
        System.exit(0);
    }
}
