/*
 * Gives out one shared ImageWorker, created on the first getInstance call under the class lock so
 * two concurrent first calls still create one instance.
 */
package com.galvano.platform.common.internal.image;

import android.content.Context;

/**
 * The shared image worker.
 */
public class ImageLoader extends ImageWorker {
    private static ImageLoader INSTANCE;

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ImageLoader();
        }
        return INSTANCE;
    }
}
