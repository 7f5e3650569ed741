/* Stand-in for the Facebook SDK's FacebookRequestError (the SDK is not here). */
package com.facebook;

public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public FacebookException getException() {
        return new FacebookException(message);
    }

    public String getErrorMessage() {
        return message;
    }
}
