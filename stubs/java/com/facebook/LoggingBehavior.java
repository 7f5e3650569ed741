/* Stand-in for the Facebook SDK's LoggingBehavior (the SDK is not here). */
package com.facebook;

public enum LoggingBehavior {
    /**
     * Only APP_EVENTS is defined; the SDK's LoggingBehavior has more values.
     */
    APP_EVENTS
}
