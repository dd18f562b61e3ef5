/*
 * Response subclass that only turns a success map into JSON through the map constructor.
 */
package net.alrato.OmnisCalls;

import java.util.Map;

public class SendResponse extends Response {

    public SendResponse(Map<String, Object> pData) {
        super(pData);
    }
}
