/*
 * Feeds a Response a buffering sink and reads back each emitted event as "event data" text. The
 * three tests check that a Response sends at most one event and then completes, and that a closed
 * Response sends nothing.
 */
package net.alrato.OmnisCalls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

class ResponseTest {

    /**
     * A unicast sink buffers events until its single subscriber arrives; JUnit creates a new
     * instance per test, so each sink gets one subscriber.
     */
    private Sinks.Many<ServerSentEvent<String>> mSink = Sinks.many().unicast().onBackpressureBuffer();
    private Response mResponse = new Response(mSink, false);

    // Collects what the sink emitted; fails unless the sink completes
    private List<String> events() {
        return mSink.asFlux().map(pEvent -> pEvent.event() + " " + pEvent.data()).collectList().block(Duration.ofSeconds(5));
    }

    @Test
    void sendResponseSendsOneResponseEventThenCompletes() {
        mResponse.sendResponse(Map.of("greeting", "Hello"));
        // The second response is dropped, so only the first appears.
        mResponse.sendResponse(Map.of("greeting", "Again"));
        assertEquals(List.of("response {\"greeting\":\"Hello\"}"), events());
    }

    @Test
    void sendErrorSendsOneErrorEventWithMessageAndStatusThenCompletes() {
        mResponse.sendError("Bad input", 400);
        List<String> events = events();
        assertEquals(1, events.size());
        // Gson reads untyped JSON numbers as Double, so status 400 compares as 400.0.
        assertEquals(Map.of("message", "Bad input", "status", 400.0),
                new Gson().fromJson(events.get(0).substring("error ".length()), Map.class));
    }

    @Test
    void closedResponseSendsNothing() {
        mResponse.close();
        mResponse.sendError("Too late", 500);
        assertEquals(List.of(), events());
    }
}
