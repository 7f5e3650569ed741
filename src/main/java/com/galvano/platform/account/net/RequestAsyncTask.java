/*
 * Runs a Request on a background thread. It builds the URL and body, opens an HttpURLConnection
 * with the Request's headers, writes either the encoded text or one file as multipart, reads the
 * reply and lets Response classify it. Back on the main thread, onPostExecute logs the result and
 * posts it to the callback. Any exception while sending or reading becomes a NETWORK_ERROR
 * response, so the callback always receives a Response.
 */
package com.galvano.platform.account.net;

import android.os.AsyncTask;

import com.galvano.platform.account.core.ResponseCallback;
import com.galvano.platform.account.internal.JoypleAccountLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends a Request off the main thread and hands the Response to its ResponseCallback
 * (what 1 = complete, 0 = error).
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    /**
     * Shared by the multipart Content-Type header and by the part delimiters that writeFile
     * writes.
     */
    private static final String BOUNDARY = "----JoypleBoundary";
    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... voids) {
        Response response = new Response(request);
        try {
            String url = request.getApiPath();
            // Built before the method check because a GET sends the same form text as its query
            // string.
            String form = request.getRequestBody();
            boolean get = request.getMethod() == Request.Method.GET;
            if (get && !form.isEmpty()) {
                // Example: a URL ending in /users with form x=1 becomes /users?x=1, and a URL that
                // already contains ? gets &x=1.
                url += (url.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15-second limits on both connecting and reading; a timeout throws and is reported as
            // NETWORK_ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
            if (!get) {
                connection.setDoOutput(true);
                if (request.filePath != null) {
                    // Set after the Request's headers, which leave out Content-Type for uploads,
                    // so this is the only content type sent.
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    if (request.filePath != null) {
                        writeFile(out, new File(request.filePath));
                    } else {
                        // Form or JSON text from getRequestBody; an empty body still opens and
                        // closes the stream.
                        out.write(form.getBytes("UTF-8"));
                    }
                }
            }
            int code = connection.getResponseCode();
            // A status of 400 or above reads the error stream, so server error replies are still
            // parsed. A null error stream gives an empty body, which parses as CLIENT_ERROR.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.parse(code, in == null ? "" : new String(readAll(in), "UTF-8"));
        } catch (Exception e) {
            // e.getMessage may be null; String.valueOf then stores "null" as the message.
            response.fail(Response.State.NETWORK_ERROR, String.valueOf(e.getMessage()));
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (response.isSuccess()) {
            JoypleAccountLogger.httpResponseLog(response);
        } else {
            JoypleAccountLogger.httpErrorLog(response);
        }
        ResponseCallback callback = request.getCallbackListener();
        if (callback != null) {
            // Skipped when no callback is set; the Response has been logged in either case.
            callback.sendMessage(callback.obtainMessage(response.isSuccess() ? 1 : 0, response));
        }
    }

    private static void writeFile(OutputStream out, File file) throws Exception {
        // One part named "image" under the file's own name; the whole file is read into memory
        // before it is written.
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        try (InputStream in = new FileInputStream(file)) {
            out.write(readAll(in));
        }
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Stops when read returns 0 or -1; a non-empty chunk never gets 0, so in practice it stops
        // at end of stream.
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        // Closes the stream here, so callers passing a connection's stream need not close it.
        in.close();
        return buffer.toByteArray();
    }
}
