/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the one Facebook account this
 * device holds. Its name, email and picture address are settings that runs and tests may change;
 * the other stand-in classes sign it in and answer its profile.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceAccount {
    public static String name = "Sam";
    public static String email = "sam@example.com";
    /** Where the profile picture is served; null for none. */
    public static String pictureUrl = null;

    private DeviceAccount() {
    }

    /** The access token this device's account is given, or null when it holds none. */
    public static String token() {
        return email == null ? null : "fb-" + Integer.toHexString(email.hashCode());
    }

    /** The profile of the account a token was given to, or null for another token. */
    public static JSONObject profileFor(String token) {
        if (token == null || !token.equals(token())) return null;
        try {
            JSONObject profile = new JSONObject().put("email", email).put("first_name", name).put("name", name);
            if (pictureUrl != null) {
                profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
            }
            return profile;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
