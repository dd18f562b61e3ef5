/*
 * Module that answers a greeting for the name parameter, for example "Hello, Ann".
 */
package net.alrato.Example;

import java.util.Map;

import net.alrato.OmnisCalls.OModule;
import net.alrato.OmnisCalls.Response;

public class Greeter extends OModule {

    public void greet(Map<String, Object> pParams, Response pResponse) {
        Object name = pParams.get("name");
        // A null name or one whose text is empty gets a 400 error.
        if(name == null || name.toString().isEmpty()) {
            pResponse.sendError("Parameter name is missing or empty", 400);
            return;
        }
        pResponse.sendResponse(Map.of("greeting", "Hello, " + name));
    }
}
