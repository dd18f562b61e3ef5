/*
 * Response subclass that only turns an error map into JSON through the map constructor.
 */
package net.alrato.OmnisCalls;

import java.util.Map;

public class SendError extends Response {

    public SendError(Map<String, Object> pData) {
        super(pData);
    }
}
