/*
 * Fetches notice lists from the common server and delivers them as JoypleNoticeInfos. A GET
 * request is built with game, device, language and market parameters, plus level and VIP when
 * given. A progress view is shown, then addUid may encrypt the local user's key into a uid
 * parameter after fetching crypto info, and only after that is the request run. The response
 * handler hides the progress view and reports either the parsed notices or the server's error.
 */
package com.galvano.platform.common.notice;

import android.app.Activity;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONObject;

/**
 * 조이플 공지사항 관리 클레스 이다.
 */
public class JoypleNoticeManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleNoticeManager.class);

    public static JoypleNoticeManager GetInstance() {
        // The holder's INSTANCE is built when the holder class is first loaded, which happens on
        // the first GetInstance call.
        return JoypleNoticeHolder.INSTANCE;
    }

    //단일톤 객체를 생성시는 이용함..
    private static final class JoypleNoticeHolder {
        public static final JoypleNoticeManager INSTANCE = new JoypleNoticeManager();
    }

    /**
     * 조이플 서버로부터 공지사항 목록을 가져온다.
     *
     * @param activity
     * @param callback
     */
    public void RequestNoticeInfos(final Activity activity, final JoypleResultCallback<JoypleNoticeInfos> callback) {
        //userlevel, userVip 값 -100은 값이 없음을 뜻한다.
        RequestNoticeInfosWithUserData(activity, -100, -100, callback);
    }

    /**
     * 조이플 서버로 부터 각 영역별 공지사항 목록을 가져온다.
     *
     * @param userLevel
     * @param userVip
     */
    public void RequestNoticeInfosWithUserData(final Activity activity, int userLevel, int userVip, final JoypleResultCallback<JoypleNoticeInfos> callback) {
        String noticeOrigin = JoypleServer.getInstance().getCommonServerUrl();

        // Notices come from the common server URL with a fixed path appended.
        String url = noticeOrigin + "/intergrate/notice/list";
        AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("clientSecret", GameInfoManager.GetInstance().GetClientSecret())
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("mcc", DeviceUtilsManager.getInstance().getMcc())
                .addParameters("lan", GameInfoManager.GetInstance().GetJoypleLanguage())
                .addParameters("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));
        //레벨 정보는 전달되었을 경우만 파라미터에 추가한다.
        if (userLevel != -100) {
            // For example, level 30 with VIP -100 sends lv=30 and no vip parameter.
            requestBuilder.addParameters("lv", userLevel);
        }
        //VIP 정보는 전달되었을 경우만 파라미터에 추가한다.
        if (userVip != -100) {
            requestBuilder.addParameters("vip", userVip);
        }

        //로딩 화면을 표시한다.
        JoypleLoadingManager.getInstance().showProgress(activity);

        //로컬에서 가져올 수 있는 유저가 있다면 ...
        addUid(requestBuilder, new JoypleResultCallback<AbstractRequest.Builder>() {

            @Override
            public void onResult(JoypleResult<AbstractRequest.Builder> result) {
                // addUid always reports success with the same builder it was given, so its content
                // is used without a status check; the progress view shown earlier stays up through
                // any crypto-info fetch and this request.
                new JSONRequestRunner(result.getContent()).call(new JoypleServerResponseHandler(TAG + "requestNoticeInfos", new JoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // Hidden before either outcome is reported, so the callback never runs
                        // with the progress view still up.
                        JoypleLoadingManager.getInstance().hideProgress(activity);
                        if (!result.isSuccess()) {
                            // Only the error code and message are passed on; no notice object is
                            // built.
                            callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()) );
                            return;
                        }
                        callback.onResult( JoypleResult.getSuccessResult(new JoypleNoticeInfos(result.getContent())) );
                    }
                }));
            }
        });
    }

    /**
     * 만약 유저정보가 등록되어 있다면 AbstractRequest.Builder 에 유저정보를 추가한다.
     *
     * @param builder
     * @param callback
     */
    private void addUid(final AbstractRequest.Builder builder, final JoypleResultCallback<AbstractRequest.Builder> callback) {
        // With no local user or an empty user key, the request goes out without uid.
        JoypleUser user = Profile.getLocalUser();
        final String userKey = user == null ? "" : user.getUserKey();
        if (user == null || ObjectUtils.isEmpty(userKey)) {
            callback.onResult( JoypleResult.getSuccessResult(builder) );
            return;
        }

        // If the crypto-info fetch fails or encryption throws, uid is left out but the result is
        // still success, so the request proceeds without it.
        GameInfoManager.GetInstance().RequestCrytInfo(new JoypleResultCallback<CryptoInfo>() {
            @Override
            public void onResult(JoypleResult<CryptoInfo> result) {
                if (result.isSuccess()) {
                    try {
                        CryptoInfo info = result.getContent();
                        String uid = CryptoUtil.AesEncryptWithCryptoInfo(userKey, info);
                        builder.addParameters("uid", uid);
                    } catch (Exception e) {
                        // The exception is only printed; the caller cannot tell that uid was
                        // dropped.
                        e.printStackTrace();
                    }
                }
                callback.onResult( JoypleResult.getSuccessResult(builder) );
            }
        });
    }

}
