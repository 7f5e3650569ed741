/*
 * Immutable code and message returned by billing calls; toString prints both for logs.
 */
package com.galvano.platform.billing;

/** Result of a billing operation: response 0 is success, anything else an error code. */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Any non-zero code, negative ones included, counts as a failure.
     */
    public boolean isSuccess() {
        return mResponse == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + mResponse + ", " + mMessage;
    }
}
