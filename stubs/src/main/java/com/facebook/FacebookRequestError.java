/* Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a refused request. */
package com.facebook;

public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    public FacebookException getException() {
        return new FacebookException(message);
    }
}
