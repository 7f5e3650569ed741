/*
 * Stand-in for Firebase Cloud Messaging's service base class: the real library issues tokens only
 * from Firebase's servers.
 * The app's subclass is declared in the manifest; handNewToken is the library's side: it hands a
 * newly issued token to that declared service, as the library does after it issues one.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Creates the app's declared messaging service and calls its onNewToken. */
    public static void handNewToken(Context context, String token) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                Class<?> type = Class.forName(info.name);
                if (!FirebaseMessagingService.class.isAssignableFrom(type)) continue;
                FirebaseMessagingService service = (FirebaseMessagingService) type.newInstance();
                service.attachBaseContext(context.getApplicationContext());
                service.onCreate();
                // Runs on the caller's thread inside FirebaseApp.initializeApp; the library calls
                // onNewToken later, on a background thread.
                service.onNewToken(token);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
