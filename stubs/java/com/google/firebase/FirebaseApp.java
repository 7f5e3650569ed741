/*
 * Stand-in for Firebase's app object: the real messaging library issues tokens only from
 * Firebase's servers. initializeApp(Context) reads the options from the app's resources
 * (gcm_defaultSenderId, google_app_id) and gives null without them; once the default app exists,
 * the messaging library issues this install's token for the app's sender (fixed per package and
 * sender) and hands it to the app's messaging service (onNewToken).
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp != null) return defaultApp;
        String sender = resource(context, "gcm_defaultSenderId");
        String appId = resource(context, "google_app_id");
        if (sender == null || appId == null) return null;
        return initializeApp(context, new FirebaseOptions.Builder().setGcmSenderId(sender).setApplicationId(appId).build());
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        defaultApp = new FirebaseApp();
        String install = context.getPackageName() + "/" + options.getGcmSenderId();
        FirebaseMessagingService.handNewToken(context, options.getGcmSenderId() + ":" + UUID.nameUUIDFromBytes(install.getBytes()));
        return defaultApp;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        if (defaultApp != null) apps.add(defaultApp);
        return apps;
    }

    private static String resource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
