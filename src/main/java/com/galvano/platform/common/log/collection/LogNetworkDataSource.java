/*
 * Sends one log entry to the log server as a JSON POST and hands the caller a Void result carrying
 * only the response's status and error fields. The host comes from JoypleServer's log server URL,
 * with a fallback when that URL is empty.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

import org.json.JSONObject;

public class LogNetworkDataSource implements LogDataSource {
    private static LogNetworkDataSource INSTANCE = null;
    private static final String TAG = JoypleUtil.GetClassTagName(LogNetworkDataSource.class);
    private static final String BASE_URL = "https://logs.example";

    private LogNetworkDataSource() {
    }

    public static LogNetworkDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LogNetworkDataSource();
        }
        return INSTANCE;
    }

    @Override
    public void sendLogInfo(LogInfo log, JoypleResultCallback<Void> callback) {
        String logServerUrl = JoypleServer.getInstance().getLogServerUrl();
        // An empty log server URL falls back to BASE_URL, or to the joyple.log.base setting when
        // given. getLogServerUrl() must not return null, or equals() throws.
        String host = logServerUrl.equals("") ? System.getProperty("joyple.log.base", BASE_URL) : logServerUrl;
        // The path is appended as it stands: a host H becomes H + "/clients", and a host ending in
        // a slash gives a double slash.
        String url = host + "/clients";
        // The entry's JSON is sent as the request params with a JSON content type.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.POST)
                .params(log.getInfoJson())
                .contentType(HttpContentType.JSON);
        // The call completes asynchronously; the caller's callback runs from inside the response
        // handler, which is labelled with TAG plus the method name.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "sendLogInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // The response body is dropped and only status, error code and error message are
                // copied, so success means whatever JoypleServerResponseHandler judged it to be.
                callback.onResult(new JoypleResult.Builder<Void>()
                        .status(result.getStatus())
                        .error(result.getErrorCode(), result.getErrorMessage())
                        .build());
            }
        }));
    }

    @Override
    public void getLogInfos(JoypleResultCallback<List<LogInfo>> callback) {
        //Nothing to do
    }

    @Override
    public void deleteLogInfo(String id, LogInfo log, JoypleResultCallback<Void> callback) {
        //Nothing to do
    }
}
