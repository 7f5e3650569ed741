/* Stand-in for the Facebook SDK's ActivityLifecycleTracker (the SDK is not here): does nothing. */
package com.facebook.appevents.internal;

import android.app.Activity;

public class ActivityLifecycleTracker {
    private ActivityLifecycleTracker() {
    }

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }
}
