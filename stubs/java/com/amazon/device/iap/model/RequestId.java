/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

public final class RequestId {
    private static int sSerial;
    /**
     * Ids count up from request-1 here; the real ids are random.
     */
    private final String mId = "request-" + (++sSerial);

    @Override
    public String toString() {
        return mId;
    }
}
