/*
 * Probes for optional libraries by class name at run time, so the host app builds and runs without
 * them.
 */
package com.galvano.platform.common.utils;

/**
 * Checks about the libraries bundled into the host application.
 */
public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    /** True when Google Play services' client library is on the class path. */
    public static boolean existsGoogleLib() {
        try {
            // No compile-time reference is made; a class that is present but fails to link also
            // counts as absent.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }
}
