/* Stand-in for Firebase Authentication (Firebase is not served): Facebook's credential. */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
