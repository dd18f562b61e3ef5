/*
 * Launches the worker as a separate java process with this test's classpath and checks how it
 * reacts to the PID it is given. With a live PID, it should exit once that process ends; with PID
 * 0, it should exit with code 1. Worker output and errors go to worker.log in the temp directory.
 */
package net.alrato.JavaWorker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts the worker as Omnis Studio does, as a child process, with the PID of a stand-in process
class PIDMonitorTest {

    @TempDir
    Path mDir;

    private Process startWorker(long pOmnisPID) throws Exception {
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), JavaWorkerApplication.class.getName(),
                mDir.resolve("port.json").toString(), String.valueOf(pOmnisPID), mDir.resolve("stacktrace.txt").toString(),
                "--server.port=0").redirectErrorStream(true).redirectOutput(mDir.resolve("worker.log").toFile()).start();
    }

    @Test
    void workerEndsWhenOmnisEnds() throws Exception {
        // A sleep process stays alive for ten minutes unless destroyed, and this requires a sleep
        // command on the path.
        Process omnis = new ProcessBuilder("sleep", "600").start();
        Process worker = startWorker(omnis.pid());
        try {
            // Up to 600 polls at 100 ms, about 60 seconds, wait for the port file as the sign that
            // startup finished.
            for(int i = 0; i < 600 && !Files.exists(mDir.resolve("port.json")); i++) Thread.sleep(100);
            assertTrue(Files.exists(mDir.resolve("port.json")), "worker did not write its port file");
            assertTrue(worker.isAlive());
            omnis.destroy();
            // The worker must exit on its own within 30 seconds after its watched process is
            // destroyed.
            assertTrue(worker.waitFor(30, TimeUnit.SECONDS), "worker outlived Omnis");
        } finally {
            // Both processes are killed even after a failed assertion, so neither outlives the
            // test.
            omnis.destroyForcibly();
            worker.destroyForcibly();
        }
    }

    @Test
    void workerRefusesPIDZero() throws Exception {
        Process worker = startWorker(0);
        assertTrue(worker.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, worker.exitValue());
        String stacktrace = Files.readString(mDir.resolve("stacktrace.txt"));
        assertTrue(stacktrace.contains("BadOmnisPID") && stacktrace.contains("Omnis PID is zero"), stacktrace);
    }
}
