/* Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a request's answer. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final FacebookRequestError error;

    GraphResponse(JSONObject object, FacebookRequestError error) {
        this.object = object;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + object + ", error: " + (error == null ? "null" : error.getErrorMessage()) + "}";
    }
}
