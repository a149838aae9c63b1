/* Stand-in for Firebase Authentication (Firebase is not served): a provider's proof of identity. */
package com.google.firebase.auth;

public class AuthCredential {
    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
