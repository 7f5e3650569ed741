/*
 * Checked exception that may carry a JoypleAPIError. Its static helpers build an error from a code
 * and type, from a client-side error type, or from a failure state, so every failure can be read
 * as a code and a type.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.Response;

/**
 * Failure handed to status callbacks; its API error carries the code and type callers read.
 */
public class JoypleException extends Exception {

    /**
     * Stays null for the message-only constructor until setAPIError is called; getErrorCode then
     * falls back to -500.
     */
    private JoypleAPIError apiError;

    public JoypleException(String message) {
        super(message);
    }

    public JoypleException(JoypleExceptionType type) {
        super(type.name());
        // Example: SERVER_EXPIRED_ACCESS_TOKEN gives the message and errorType
        // "SERVER_EXPIRED_ACCESS_TOKEN" with errorCode -103.
        apiError = getApiErrorJoypleObject(type.getErrorCode(), type.name());
    }

    public static JoypleAPIError getApiErrorJoypleObject(int errorCode, String errorType) {
        return new JoypleAPIError(errorCode, errorType);
    }

    /** The error for a response that carries none: -400 for a network failure, else -500. */
    public static JoypleAPIError getApiErrorTemplateJoypleObject(Response.State state) {
        if (state == Response.State.NETWORK_ERROR) {
            return getApiErrorJoypleObject(-400, "NETWORK_ERROR");
        }
        return getApiErrorJoypleObject(-500, "CLIENT_ERROR");
    }

    public static JoypleException getJoypleExceptionTemplate(JoypleExceptionType type) {
        return new JoypleException(type);
    }

    public void setAPIError(JoypleAPIError apiError) {
        this.apiError = apiError;
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    /**
     * -500 is the same code as the CLIENT_ERROR template, so an exception with no error reads as a
     * client error.
     */
    public int getErrorCode() {
        return apiError != null ? apiError.getErrorCode() : -500;
    }
}
