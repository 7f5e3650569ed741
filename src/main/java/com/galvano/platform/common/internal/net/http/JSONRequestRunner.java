/*
 * Runs one AbstractRequest and yields its reply as a JSONObject. The request is built once in the
 * constructor; get does the blocking exchange, and call runs get on a new thread and posts the
 * result, or null, to a JoypleServerResponseHandler on the main looper. Every failure, from a bad
 * URL to a timeout to a body that is not JSON, is logged and reduced to null, so the handler sees
 * them all as one case.
 */
package com.galvano.platform.common.internal.net.http;

import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an AbstractRequest over HttpURLConnection and reads the reply as a JSON object.
 */
public class JSONRequestRunner {
    private static final String TAG = JoypleUtil.GetClassTagName(JSONRequestRunner.class);
    /**
     * In milliseconds: 10 s to connect and 15 s of silence while reading, after which get returns
     * null.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    private final AbstractRequest mRequest;

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        mRequest = builder.build();
    }

    /** Runs on a background thread; the handler gets the reply (null on failure) on the main thread. */
    public void call(final JoypleServerResponseHandler handler) {
        // Bound to the main looper explicitly, so posting works even when call is made from a
        // background thread that has no looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A new thread is started for every call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject body = get();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResponse(body);
                    }
                });
            }
        }, "JSONRequestRunner").start();
    }

    /** Blocks until the reply is read; null when the request fails or the reply is not JSON. */
    public JSONObject get() {
        HttpURLConnection connection = null;
        try {
            JoypleLogger.d(TAG + "request : %s", mRequest);
            connection = (HttpURLConnection) new URL(mRequest.getUrl()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(mRequest.getMethod().name());
            connection.setRequestProperty("Accept", "application/json");
            if (mRequest.getMethod() == HttpMethod.POST) {
                // The body is encoded up front so its byte length, not its character count, is
                // known; "é" counts as two bytes.
                byte[] out = mRequest.getBody().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mRequest.getContentType());
                // Sends that exact byte count as the length; this must be set before
                // getOutputStream connects, and the written bytes must match it.
                connection.setFixedLengthStreamingMode(out.length);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(out);
                } finally {
                    os.close();
                }
            }
            // For a GET this is where the request is actually sent.
            int code = connection.getResponseCode();
            // For 400 and above getInputStream would throw, so the error body is read instead and
            // the server's error envelope still reaches the handler; a null error stream reads as
            // "".
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = read(in);
            JoypleLogger.d(TAG + "response (%d) : %s", code, text);
            // An empty or non-JSON body throws JSONException here, which the catch turns into
            // null.
            return new JSONObject(text);
        } catch (Exception e) {
            JoypleLogger.d(TAG + "request failed : %s", e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks and decodes it as UTF-8, closing it even on
     * failure; a null stream yields "".
     */
    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
