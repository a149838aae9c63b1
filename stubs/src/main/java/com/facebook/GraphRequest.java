/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the "me" request, answered on
 * the main thread with the profile of the token's account.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * These parameters are never read here, so every answer holds the same fields; the Facebook
     * SDK sends them with the request.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject profile = token == null ? null : DeviceAccount.profileFor(token.getToken());
                FacebookRequestError error = profile == null ? new FacebookRequestError("Invalid OAuth access token.") : null;
                callback.onCompleted(profile, new GraphResponse(profile, error));
            }
        });
    }
}
