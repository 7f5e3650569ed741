/*
 * Adds nothing to GoogleIabService_v2: the constructor passes the activity through, so both
 * version choices run the same billing code.
 */
package com.galvano.platform.billing.pg.google;

import android.app.Activity;

/** Chosen when iap:google_billing_version is not 2; the tree's Google service does the work. */
public class GoogleIabService_v1 extends GoogleIabService_v2 {
    public GoogleIabService_v1(Activity activity) {
        super(activity);
    }
}
