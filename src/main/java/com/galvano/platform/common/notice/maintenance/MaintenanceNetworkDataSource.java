/*
 * Fetches the maintenance notice over HTTP from the common server and hands the result back on the
 * main thread. requestMaintenanceInfo builds a GET to "/urgent-notice/info" with gcode, lan and
 * mcc and runs it through a JSON request runner. The response handler then turns the JSON into a
 * MaintenanceInfo or a failure. Every outcome, including the early failure, goes through
 * executeCallback, so callers never receive results on the calling or network thread.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

class MaintenanceNetworkDataSource implements MaintenanceDataSource {

    /**
     * Created once by getInstance; later calls ignore their thread-manager argument and return the
     * first instance.
     */
    private static MaintenanceNetworkDataSource INSTANCE;
    private static final String TAG = JoypleUtil.GetClassTagName(MaintenanceNetworkDataSource.class);
    private JoypleThreadManager joypleThreadManager;

    private MaintenanceNetworkDataSource(JoypleThreadManager joypleThreadManager) {
        this.joypleThreadManager = joypleThreadManager;
    }

    public static MaintenanceNetworkDataSource getInstance(JoypleThreadManager joypleThreadManager) {
        if (INSTANCE == null) {
            INSTANCE = new MaintenanceNetworkDataSource(joypleThreadManager);
        }

        return INSTANCE;
    }

    @Override
    public void requestMaintenanceInfo(int gameCode, String language, String mcc, final JoypleResultCallback<MaintenanceInfo> callback) {
        // An empty common server URL fails the request with -500 without touching the network.
        if (JoypleServer.getInstance().getCommonServerUrl().equals("")) {
            executeCallback(callback, JoypleResult.getFailResult(-500, "JOYPLE_SERVER_NOT_INIT"));
            return;
        }
        JoypleLogger.d(TAG + "Request Maintenance Info");
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/urgent-notice/info";
        AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", gameCode)
                .addParameters("lan", language)
                .addParameters("mcc", mcc);

        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(requestBuilder);
        JoypleServerResponseHandler serverResponseHandler = new JoypleServerResponseHandler(TAG + "requestMaintenanceInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    // error code -700 is reported as success without maintenance info
                    if(result.getErrorCode() == -700)
                    {
                        // The null content reaches the repository as a success, which replaces any
                        // earlier cached notice with null.
                        executeCallback(callback, JoypleResult.getSuccessResult(null));
                    }
                    else {
                        executeCallback(callback, JoypleResult.getFailResult(result));
                    }
                    return;
                }
                // The JSON constructor catches its own parsing errors, so a malformed body still
                // arrives here as success with partly filled fields.
                executeCallback(callback, JoypleResult.getSuccessResult(new MaintenanceInfo(result.getContent())));
            }
        });

        jsonRequestRunner.call(serverResponseHandler);
    }

    /**
     * Posts the result to the main-thread executor, so callback runs later rather than during this
     * call.
     */
    private <T> void executeCallback(final JoypleResultCallback<T> callback, final JoypleResult<T> resultObject) {
        joypleThreadManager
                .mainThread()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(resultObject);
                    }
                });
    }
}
