/*
 * Queues HTTP requests for tracker records on one shared background thread. HttpsDefaultInit
 * creates the executor once. Each Request call adds a task that opens the connection, writes the
 * JSON body for a POST and reads the response code. Because the executor has a single thread,
 * requests run strictly in the order they were submitted, and the caller never waits on the
 * network.
 */
package com.galvano.tracker.net;

import android.content.Context;

import com.galvano.tracker.utils.JoypleTrackerLog;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracker records off the calling thread, one at a time in call order. The reply is only
 * logged; a failed send is dropped.
 */
public class RequestHttpsTask {

    /**
     * Null until HttpsDefaultInit runs; Request uses it without a null check, so initialization
     * must come first.
     */
    private static ExecutorService executor;

    /** Sets up the sending thread; initialize calls it before any record is sent. */
    public static synchronized void HttpsDefaultInit() {
        // The null test under the class lock stops repeated init calls from making a second
        // thread, which would let records go out of order.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /** isPost: POST the body as JSON; otherwise a GET without body. */
    public static void Request(Context context, final String url, final boolean isPost, final JSONObject body) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Both limits are ten seconds, so a stalled host holds the single thread only
                    // for a bounded time instead of blocking every later record.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod(isPost ? "POST" : "GET");
                    if (isPost) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // Reading the response code completes the exchange, so a POST is only sent
                    // once the body has been written and closed above.
                    JoypleTrackerLog.i("RequestHttpsTask::" + url + " response=" + connection.getResponseCode());
                } catch (IOException e) {
                    JoypleTrackerLog.i("RequestHttpsTask::IOException=" + e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
