package net.alrato.JavaWorker;

import java.util.Map;

import net.alrato.OmnisCalls.OModule;
import net.alrato.OmnisCalls.Response;

// A module for the worker's tests: counts the calls that reach this instance
public class CountingModule extends OModule {

    /**
     * Counts across requests only because the worker keeps one cached instance per class.
     */
    private int mCalls = 0;

    public void count(Map<String, Object> pParams, Response pResponse) {
        mCalls++;
        pResponse.sendResponse(Map.of("calls", mCalls));
    }

    /**
     * The worker answers this with a 500 and writes this message into the stack trace file.
     */
    public void fail(Map<String, Object> pParams, Response pResponse) {
        throw new IllegalStateException("module failed");
    }
}
