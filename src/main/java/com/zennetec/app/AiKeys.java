/*
 * Picks the API key for a request: a non-empty api_key field in the body, else an environment
 * variable, else an empty string.
 */
package com.zennetec.app;

import org.json.JSONObject;

final class AiKeys {
    private AiKeys() {
    }

    static String resolve(JSONObject body) {
        final String supplied = body.optString("api_key", "");
        if (!supplied.isEmpty()) return supplied;
        final String environment = System.getenv("DEEPSEEK_API_KEY");
        return environment == null ? "" : environment;
    }
}
