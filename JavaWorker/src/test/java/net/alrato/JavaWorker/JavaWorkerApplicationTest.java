/*
 * Runs the worker once inside this JVM for all tests, reads the port the worker wrote to a file,
 * and posts JSON bodies to /call/{module}/{method}. Each test compares the raw server-sent event
 * text that comes back. CountingModule keeps its count in instance state, so successive counts
 * show whether calls reach one cached instance.
 */
package net.alrato.JavaWorker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts the worker through its own main, as Omnis Studio does, and calls it over HTTP
class JavaWorkerApplicationTest {

    private static final String MODULE = CountingModule.class.getName();
    private static Path smStacktraceFile;
    private static String smBaseUrl;

    @BeforeAll
    static void startWorker(@TempDir Path pDir) throws Exception {
        Path portFile = pDir.resolve("port.json");
        smStacktraceFile = pDir.resolve("stacktrace.txt");
        // Passing this JVM's own PID keeps the monitored process alive for the whole run. Port 0
        // lets the server pick a free port. The next line reads the port file as soon as main
        // returns, so this relies on main writing it before it returns.
        JavaWorkerApplication.main(new String[]{portFile.toString(), String.valueOf(ProcessHandle.current().pid()),
                smStacktraceFile.toString(), "DEBUG", "--server.port=0"});
        // Strips every non-digit, so {"port":51234} becomes 51234; this holds only while the file
        // contains no other digits.
        smBaseUrl = "http://localhost:" + Files.readString(portFile).replaceAll("\\D", "");
    }

    private static String send(HttpRequest.Builder pRequest) throws Exception {
        // The 30-second bound makes a stalled stream fail the test instead of hanging it. The body
        // is the whole response text, with all streamed events joined together.
        return HttpClient.newHttpClient().sendAsync(pRequest.build(), HttpResponse.BodyHandlers.ofString())
                .get(30, TimeUnit.SECONDS).body();
    }

    private static String call(String pModule, String pMethod, String pBody) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(smBaseUrl + "/call/" + pModule + "/" + pMethod))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(pBody)));
    }

    @Test
    void aliveAnswersOK() throws Exception {
        assertEquals("OK", send(HttpRequest.newBuilder(URI.create(smBaseUrl + "/alive"))));
    }

    @Test
    void callStreamsResponseFromOneCachedInstance() throws Exception {
        // One event is an "event:" line, a "data:" line and a blank line; 1 then 2 shows the same
        // instance handled both calls.
        assertEquals("event:response\ndata:{\"calls\":1}\n\n", call(MODULE, "count", "{}"));
        assertEquals("event:response\ndata:{\"calls\":2}\n\n", call(MODULE, "count", "{}"));
    }

    @Test
    void callStreamsErrors() throws Exception {
        // The five cases are a class that does not load (404), a class that is not an OModule
        // (400), an unknown method (404), a broken JSON body (400) and a method that throws (500).
        assertError(call("net.alrato.NoSuchModule", "count", "{}"), "Module not found", 404);
        assertError(call("java.lang.String", "length", "{}"), "is not derived from OModule", 400);
        assertError(call(MODULE, "noSuchMethod", "{}"), "Method not found", 404);
        assertError(call(MODULE, "count", "{"), "Invalid JSON format", 400);
        // The thrown exception arrives wrapped by the reflective call, so the streamed message
        // names the wrapper, and the original message is checked in the stack trace file.
        assertError(call(MODULE, "fail", "{}"), "InvocationTargetException", 500);
        assertTrue(Files.readString(smStacktraceFile).contains("module failed"));
    }

    private static void assertError(String pBody, String pMessage, int pStatus) {
        // The body is the failure message, so a mismatch shows what the worker actually sent.
        assertTrue(pBody.startsWith("event:error\ndata:{") && pBody.contains(pMessage)
                && pBody.contains("\"status\":" + pStatus), pBody);
    }
}
