/*
 * Handles one reply on a server-sent-event stream. The sink constructor sets up the stream.
 * sendResponse and sendError turn a map into JSON through a subclass built with the map
 * constructor, then emit it as a named event and complete the sink. Only the first send goes out,
 * because later sends and closes return early once mClosed is set.
 */
package net.alrato.OmnisCalls;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

public class Response {
    protected String mData;
    private Sinks.Many<ServerSentEvent<String>> mSink;
    private boolean mDebug;
    private boolean mClosed = false;


    /**
     * Only serialises pData to JSON; no sink or debug flag is set on this path.
     */
    public Response(Map<String, Object> pData) {
        Gson gson = new Gson();
        mData = gson.toJson(pData);
    }

    public Response(Sinks.Many<ServerSentEvent<String>> pSink, boolean pDebug) {
        mSink = pSink;
        mDebug = pDebug;
    }

    public String getData() {
        return mData;
    }

    public void sendResponse(Map<String, Object> pData) {
        send("response", new SendResponse(pData).getData());
    }

    public void sendError(String pMessage, int pStatus) {
        Map<String, Object> error = new HashMap<>();
        error.put("message", pMessage);
        error.put("status", pStatus);
        send("error", new SendError(error).getData());
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void close() {
        if(mClosed) return;
        mClosed = true;
        mSink.tryEmitComplete();
    }

    private void send(String pEvent, String pData) {
        if(mClosed) return;
        if(mDebug) System.out.println(String.format("Sending event: %s with data: %s", pEvent, pData));
        mSink.tryEmitNext(ServerSentEvent.builder(pData).event(pEvent).build());
        // Closing right after emitting means each instance delivers exactly one event, so a caller
        // cannot stream several.
        close();
    }

}
