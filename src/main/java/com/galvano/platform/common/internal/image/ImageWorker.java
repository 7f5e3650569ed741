/*
 * Downloads an image by URL on the thread pool and hands the decoded bitmap to the listener on the
 * main thread. loadBitmap queues the work, download does the HTTP request and decoding, and any
 * exception along the way is logged and turned into a null bitmap, so callers handle failure by
 * checking for null rather than by catching.
 */
package com.galvano.platform.common.internal.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes an image off the main thread; the listener gets it, or null on failure,
 * on the main thread.
 */
public class ImageWorker {
    private static final String TAG = JoypleUtil.GetClassTagName(ImageWorker.class);

    public interface ImageLoadingListener {
        void onLoadingComplete(Bitmap bitmap);
    }

    public void loadBitmap(final String url, final ImageLoadingListener listener) {
        JoypleThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Network access and decoding run here on the worker thread; only the listener
                // call is moved to the main thread.
                final Bitmap bitmap = download(url);
                JoypleThreadManager.getInstance().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadingComplete(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null when the bytes are not a decodable image, which
                // reaches the listener the same way as a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed first, then the outer finally disconnects the connection.
                in.close();
            }
        } catch (Exception e) {
            // Covers a malformed URL, an I/O failure, and an HTTP error status, which
            // getInputStream reports by throwing an IOException.
            JoypleLogger.d(TAG + "loadBitmap failed : %s", e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
