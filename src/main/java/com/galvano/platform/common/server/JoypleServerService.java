/*
 * Sends requests to the platform's servers and reports the outcome through JoypleResultCallback.
 * requestGlobalServerInfo must run first: it records the branch URL, fetches the server list with
 * game and device identity, and stores it in JoypleServer. Later calls such as
 * requestExistGoogleUser build their URLs from the addresses stored there. Each request is a GET
 * made through JSONRequestRunner, and its reply is turned into the caller's result type inside an
 * anonymous callback.
 */
package com.galvano.platform.common.server;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleServerService {
    private static JoypleServerService INSTANCE;
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleServerService.class);

    protected JoypleServerService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleServerService();
        }
        return INSTANCE;
    }

    private JoypleServerService() {
    }


    /**
     * The URL is saved as the branch address before the request is sent, so it is kept even when
     * the request fails.
     */
    public static void requestGlobalServerInfo(String url, final JoypleResultCallback<JSONObject> callback) {
        JoypleServer.getInstance().setBranchUrl(url);

        JoypleLogger.d(TAG + "Request to branch server");
        // Logs the same five values that are sent as query parameters below, to help trace the
        // branch request.
        JoypleLogger.d(TAG + "gcode : %d, udid : %s, mcc : %s, lan : %s, game_ver : %s",
                GameInfoManager.GetInstance().GetGameCode(), DeviceUtilsManager.getInstance().getDeviceId(), DeviceUtilsManager.getInstance().getMcc(), GameInfoManager.GetInstance().GetJoypleLanguage(), GameInfoManager.GetInstance().GetGameVer());

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("udid", DeviceUtilsManager.getInstance().getDeviceId())
                .addParameters("mcc", DeviceUtilsManager.getInstance().getMcc())
                .addParameters("lan", GameInfoManager.GetInstance().GetJoypleLanguage())
                .addParameters("game_ver", GameInfoManager.GetInstance().GetGameVer());

        new JSONRequestRunner(builder)
                .call(new JoypleServerResponseHandler(TAG + "requestGlobalServerInfo", new JoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> joypleResult) {
                        // Only a successful reply is merged into JoypleServer; a failed result
                        // goes to the caller unchanged.
                        if(joypleResult.isSuccess()) {
                            if(JoypleServer.getInstance().setSevers(joypleResult.getContent()) == false) {
                                // If the content cannot be stored, the caller gets a -500 failure
                                // in place of the server's success result, and the early return
                                // stops it being delivered twice.
                                callback.onResult(JoypleResult.getFailResult(-500, "JOYPLE_SERVER_JSON_PARSE_ERROR"));
                                return;
                            }
                        }
                        callback.onResult(joypleResult);
                    }
                }));
    }


    /**
     * Asks the common server whether a Google-linked user exists for this game code and device id.
     * The answer is given as a Boolean success result.
     */
    public static void requestExistGoogleUser(final JoypleResultCallback<Boolean> callback) {
        // Relies on the "sys" address from requestGlobalServerInfo; if it is unset, the URL is
        // only the path.
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/user/get-google-link-user";

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("jdid", DeviceUtilsManager.getInstance().getDeviceId());

        new JSONRequestRunner(builder)
                .call(new JoypleServerResponseHandler(TAG + "requestExistGoogleUser", new JoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> joypleResult) {
                        if(joypleResult.isSuccess() == false) {
                            // Error code -100 is read as the answer "no such user", so it becomes
                            // a success carrying false. Any other failure is passed on.
                            if(joypleResult.getErrorCode() == -100) {
                                callback.onResult(JoypleResult.getSuccessResult(false));
                            } else {
                                callback.onResult(JoypleResult.getFailResult(joypleResult));
                            }
                            return;
                        }

                        // Any successful reply means the user exists; its content is not read.
                        callback.onResult(JoypleResult.getSuccessResult(true));
                    }
                }));
    }
}
