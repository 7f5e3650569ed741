/*
 * Pairs each error type with the negative code that JoypleException stores; the constant's name
 * becomes the errorType string.
 */
package com.galvano.platform.account.exception.type;

/**
 * Error types with their codes: SERVER_* come from the platform server, the others are set on the
 * client.
 */
public enum JoypleExceptionType {
    SERVER_EXPIRED_ACCESS_TOKEN(-103),
    PERMISSION_USER_DENIED(-511),
    CLIENT_AUTO_LOGIN_FAIL(-514);

    private final int errorCode;

    JoypleExceptionType(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
