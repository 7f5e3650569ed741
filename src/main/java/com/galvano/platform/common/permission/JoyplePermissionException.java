/*
 * Exception for permission request failures that can carry an error type from the nested enum.
 * getErrorCode and getErrorMessage expose that type's fixed negative code and message, which run
 * from -600 to -606.
 */
package com.galvano.platform.common.permission;

public class JoyplePermissionException extends  Exception{

    private JoyplePermissionExceptionType exceptionType = null;

    /**
     * Sets only the type, so the Throwable message stays null and the code and message come from
     * the enum.
     */
    public JoyplePermissionException(JoyplePermissionExceptionType exceptionType)
    {
        this.exceptionType = exceptionType;
    }

    /**
     * The message-based constructors leave exceptionType null, so getErrorCode and getErrorMessage
     * return null.
     */
    public JoyplePermissionException(String message)
    {
        super(message);
    }
    public JoyplePermissionException(String message, Exception e) {
        super(message, e);
    }

    public static JoyplePermissionException getExceptionTemplate(JoyplePermissionExceptionType exceptionType)
    {
        return new JoyplePermissionException(exceptionType);
    }

    /**
     * Returns an Integer rather than an int so that the untyped case can report null.
     */
    public Integer getErrorCode() {
        if (exceptionType != null) {
            return exceptionType.getErrorcode();
        }
        return null;
    }

    public String getErrorMessage() {
        if (exceptionType != null) {
            return exceptionType.getErrorMessage();
        }
        return null;
    }

    /**
     * Prints only the enum's code and message, not the Throwable message, so an exception built
     * from a string shows "ErrorCode : null".
     */
    @Override
    public String toString() {
        return " ErrorCode : " + getErrorCode() + "  , " + " ErrorMessage : " + getErrorMessage();
    }

    public enum JoyplePermissionExceptionType {

        PERMISSION_ERROR(-600, "permission defulat error"),
        ACTIVITY_NULL(-601, "activity is null"),
        NOT_BULID_VERSION(-602, "Request Dangerous Permission enabled Build version 23+"),
        PERMISSION_NOT_EXIST(-603, "Not android Dangerous Permission or not exist AndroidManifest.xml"),
        USER_DENIED(-604, "The user denied android permission"),
        NOT_DESC(-605, "Not description"),
        SNACKBAR_ALREADY_PERMISSION(-606, "Already permission. not show snack bar");

        private int errorCode;
        private String errorMessage;

        JoyplePermissionExceptionType(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorcode()
        {
            return errorCode;
        }
        public String getErrorMessage()
        {
            return errorMessage;
        }
    }

}
