/*
 * Coordinates the policy-agreement flow between the platform servers and the UI. The fetch methods
 * show the loading indicator, send the request, hide the indicator in the response handler and
 * then pass a JoypleResult to the caller. The screen methods skip all work when the EULA is
 * already allowed. Otherwise they show either a JoyplePolicyActivity fed by RequestPopUpPolicyInfo
 * or an in-place click-wrap overlay, record agreement in shared preferences, and report the agreed
 * policies. JoypleStatusManager is notified with START, SHOW and END around each screen, and
 * UpdateUserPolicy posts the chosen agreements back.
 */
package com.galvano.platform.common.policy;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.view.GalvanoAgreementView;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 조이플 약관 정책 관리 클래스.
 * 약관 정보 수신, 동의 요청, 사용자 동의 정보 수신/설정, 클릭랩 UI 표시 등의 기능을 제공한다.
 */

@SuppressWarnings("unchecked")
public class JoyplePolicyManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoyplePolicyManager.class);

    private static final String POLICY_HOST = "https://policy.platform.example";
    private static final String MOBILE_TERMS_URI = "/provision";

    /**
     * Holder idiom: the single instance is created by class initialization the first time
     * GetInstance reads INSTANCE.
     */
    private static final class JoyplePolicyHolder {
        public static final JoyplePolicyManager INSTANCE = new JoyplePolicyManager();
    }

    public static JoyplePolicyManager GetInstance() {
        return JoyplePolicyHolder.INSTANCE;
    }

    /**
     * 클릭바 UI에서 사용할 정책관련 정보를 조회한다.
     *
     * @param activity 야플의 함수를 호출하는 activity, 대화상자 및 로딩바 표시에 사용
     * @param language 클릭바에 표시할 약관의 언어코드 값
     * @param callback 클릭바 표시에 필요한 정보 JSON 객체를 전달 받을 콜백
     */
    public void RequestClickBarPolicyInfo(final Activity activity, final String language, final JoypleResultCallback<JSONObject> callback) {

        final String baseUrl = JoypleServer.getInstance().getCommonServerUrl();
        String url = baseUrl + "/policy/info";


        // The language comes from the caller here, whereas RequestPopUpPolicyInfo reads it from
        // GameInfoManager; gcode and mcc are taken the same way in both.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("lan",language)
                .addParameters("mcc",DeviceUtilsManager.getInstance().getMcc());

        JoypleLoadingManager.getInstance().showProgress(activity);

        // The raw JSON content, success or failure, is passed through unparsed after the indicator
        // is hidden.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestClickBarPolicyInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                callback.onResult(result);
            }
        }));
    }

    /**
     * 조이플 로그인창에서 사용할 정책 정보를 조회한다.
     *
     * @param activity 야플의 함수를 호출하는 activity, 대화상자 및 로딩바 표시에 사용
     * @param callback 약관정보를 JoyplePolicyInfo 객체로 전달 받을 콜백
     */
    public void RequestPopUpPolicyInfo(final Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback) {

        // Same path as the click-bar request, but under the /v2 prefix; the entries are read from
        // the response's info array.
        final String baseUrl = JoypleServer.getInstance().getCommonServerUrl()+"/v2";
        String url = baseUrl + "/policy/info";

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("lan",GameInfoManager.GetInstance().GetJoypleLanguage())
                .addParameters("mcc",DeviceUtilsManager.getInstance().getMcc());

        JoypleLoadingManager.getInstance().showProgress(activity);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestJoyplePolicyInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // The error code and message are copied into a new result because the content type
                // differs: JSONObject here, List for the caller.
                if(!result.isSuccess()){
                    callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                List<JoyplePolicyInfo> arrJoyplePolicyInfo = new ArrayList<>();
                JSONArray contentsJSONArray = result.getContent().optJSONArray("info");

                // Entries keep the server's array order and are not sorted by ordering here.
                for (int i = 0; i<contentsJSONArray.length();++i){
                    JSONObject policyInfo = contentsJSONArray.optJSONObject(i);
                    // Each entry goes through JoyplePolicyInfo(JSONObject), which reads agreed as
                    // a boolean and throws on an unknown type.
                    JoyplePolicyInfo data = new JoyplePolicyInfo(policyInfo);
                    arrJoyplePolicyInfo.add(data);
                }
                callback.onResult(JoypleResult.getSuccessResult(arrJoyplePolicyInfo));
            }
        }));
    }

    /**
     * 사용자의 약관 동의 정보를 조회한다.
     *
     * @param activity 야플의 함수를 호출하는 activity, 로딩바 표시에 사용
     * @param callback 사용자 약관 동의 정보를 JoypleCheckUserPolicyResult 객체로 전달 받을 콜백
     */
    public void CheckUserPolicy(final Activity activity, final JoypleResultCallback<JoypleCheckUserPolicyResult> callback){
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl()+"/v2/users/policy");
        request.addParameter("len",GameInfoManager.GetInstance().GetJoypleLanguage());
        // isClickbar is Y when the new policy UI is disabled, which matches the click-wrap branch
        // of ShowSelectPolicyUI; UpdateUserPolicy sends the same value.
        request.addParameter("isClickbar",GameInfoManager.GetInstance().IsEnableNewPolicyUi() ? "N":"Y");
        request.addParameter("mcc",DeviceUtilsManager.getInstance().getMcc());
        // Goes to the content server as an AUTHORIZATION request, whereas both policy-info
        // requests go to the common server.
        request.setRequestType(Request.RequestType.AUTHORIZATION);

        JoypleLoadingManager.getInstance().showProgress(activity);
        // Both completion paths hide the indicator before calling back.
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // The whole response body becomes the JoypleCheckUserPolicyResult, so it must
                // contain a policyList array.
                callback.onResult(JoypleResult.getSuccessResult(new JoypleCheckUserPolicyResult(result)));
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // The API error's code and type string become the failure code and message.
                final int code = response.getAPIError().getErrorCode();
                final String resultMsg = response.getAPIError().getErrorType();
                callback.onResult(JoypleResult.getFailResult(code, resultMsg));
            }
        });
    }

    /**
     * 조이플 약관 목록을 수신하고, 클릭랩 or 약관화면을 표시한다.
     *
     * 게임 설정값에 따라 사용할 화면을 결정하고 사용자 동의 여부를 획득하여 콜백에 전달한다.
     *
     * @param activity 야플의 함수를 호출하는 activy, 대화상자 및 로딩바 표시시 사용한다.
     * @param callback 사용자 동의 여부를 List of JoyplePolicyInfo 객체로 전달 받을 콜백
     */
    public void ShowSelectPolicyUI(final Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback){
        // With the new UI, ShowPolicyUI gets the caller's callback directly. Otherwise the
        // indicator is hidden while the click-wrap overlay is up and shown again before calling
        // back, so in that branch the caller receives the result with the indicator visible.
        if(GameInfoManager.GetInstance().IsEnableNewPolicyUi()){
            ShowPolicyUI(activity,callback);
        }else{
            JoypleLoadingManager.getInstance().hideProgress(activity);
            ShowClickWrap(activity,new JoypleResultCallback<List<JoyplePolicyInfo>>() {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                    JoypleLoadingManager.getInstance().showProgress(activity);
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * 야플의 약관 내용을 표시하는 화면을 생성하고 사용자 동의 여부를 반환한다.
     *
     * @param activity 야플의 함수를 호출하는 activity, 대화상자 및 로딩바 표시에 사용
     * @param callback 사용자 동의 여부를 List of JoyplePolicyInfo 객체로 전달 받을 콜백
     */
    public void ShowPolicyUI(final Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        // A user who has already agreed gets START, then END and an empty success list, with no
        // request and no screen.
        if (Joyple.getInstance().isAllowedEULA()) {
            JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
            callback.onResult(JoypleResult.getSuccessResult(new ArrayList<JoyplePolicyInfo>()));
            return;
        }

        RequestPopUpPolicyInfo(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                // A fetch failure is forwarded as is; SHOW is notified only after a successful
                // fetch.
                if(!result.isSuccess()){
                    callback.onResult(JoypleResult.getFailResult(result.getErrorCode(),result.getErrorMessage()));
                    return;
                }

                JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
                Intent intent = new Intent(activity, JoyplePolicyActivity.class);
                // The list travels as a Serializable extra under the same key that the returned
                // data is read from.
                intent.putExtra("arrJoyplePolicyInfo", (ArrayList) result.getContent());
                ActivityResultHelper.startActivityForResult(activity, 15017, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // 약관 화면에서 돌아온 경우
                        JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
                        // resultCode is not examined: the agreement status is stored and END is
                        // notified however the activity finishes.
                        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);

                        // data: agreement yes/no
                        ArrayList<JoyplePolicyInfo> agreements =  (ArrayList<JoyplePolicyInfo>) data.getSerializableExtra("arrJoyplePolicyInfo");
                        callback.onResult(JoypleResult.getSuccessResult(agreements));
                    }
                });
            }
        });
    }

    /**
     * 클릭바 주소를 반환한다.
     * @return 클릭랩 주소
     */
    public String GetClickBarGalvanoPolicy() {
        // A joyple.policy.host system property, when set, replaces the built-in host.
        String schemaHost = System.getProperty("joyple.policy.host", POLICY_HOST);

        String joypleLanguage = GameInfoManager.GetInstance().GetJoypleLanguage();
        if (TextUtils.isEmpty(joypleLanguage)){
            joypleLanguage = "en";
        }

        String joyplePolicyHost = schemaHost;

        // Example: ko gives host + /provision; jp gives /ja/provision; cs gives /zh; ct gives /zt;
        // any other code such as fr is used as is (/fr/provision); an empty language falls back to
        // /en/provision.
        if (joypleLanguage.equals("ko")) {
            // 한국어는 기본 경로를 사용한다.
        } else if (joypleLanguage.equals("jp")) {
            joyplePolicyHost += "/ja";
        } else if (joypleLanguage.equals("cs")) {
            joyplePolicyHost += "/zh";
        } else if (joypleLanguage.equals("ct")) {
            joyplePolicyHost += "/zt";
        } else {
            joyplePolicyHost += "/" + joypleLanguage;
        }

        return joyplePolicyHost + MOBILE_TERMS_URI;
    }

    /**
     * 야플의 클릭랩을 화면에 표시한다.
     *
     * @param activity 야플의 함수를 호출하는 activy, 대화상자 및 로딩바 표시시 사용한다.
     * @param callback 사용자 동의여부를 반환 받을 콜백
     */
    public void ShowClickWrap(final Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        if (Joyple.getInstance().isAllowedEULA()) {
            JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
            callback.onResult(JoypleResult.getSuccessResult(new ArrayList<JoyplePolicyInfo>()));
            return;
        }

        // SHOW is notified before the overlay is built. The views are created inside runOnUiThread
        // because Android views must be added on the UI thread.
        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                final RelativeLayout dimLayout = new RelativeLayout(activity);
                dimLayout.setBackgroundResource(JR.color("Black"));
                dimLayout.setAlpha(0.65f);
                // Consuming every touch keeps taps from reaching the game views under the dimmed
                // layer while the agreement view is open.
                dimLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                // The dim layer is added first so the agreement view stacks above it; both views
                // share the full-screen parameters.
                activity.addContentView(dimLayout, fullScreenParams);

                final GalvanoAgreementView galvanoAgreementView = new GalvanoAgreementView(activity);
                activity.addContentView(galvanoAgreementView, fullScreenParams);
                galvanoAgreementView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
                    @Override
                    public void onReceiveEvent(GalvanoViewEvent event) {
                        JoypleLogger.d(" showClickWrapView  wrapview");
                        // Only SUCCESS_AGREEMENT is handled; any other event leaves the overlay up
                        // and the callback uncalled.
                        if (event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                            JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);

                            JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
                            // The removal is wrapped so that a view with no parent, whose cast
                            // call then fails, does not stop the callback from running.
                            try {
                                ((ViewManager) dimLayout.getParent()).removeView(dimLayout);
                                ((ViewManager) galvanoAgreementView.getParent()).removeView(galvanoAgreementView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The click-wrap does not report per-policy choices, so the result is
                            // fixed: PRIVACY and SERVICE_AD, both agreed and, through the local
                            // constructor, both required.
                            List<JoyplePolicyInfo> checkList = new ArrayList<>();
                            checkList.add(new JoyplePolicyInfo(PolicyType.PRIVACY, true));
                            checkList.add(new JoyplePolicyInfo(PolicyType.SERVICE_AD,true));

                            callback.onResult(JoypleResult.getSuccessResult(checkList));
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the agreements as a JSON body. Each entry contributes only its type and a Y/N agreed
     * value through getUpdatePolicyJsonData, and an empty list sends an empty agreedPolicyList
     * array.
     */
    public void UpdateUserPolicy(final Activity activity, List<JoyplePolicyInfo> policyInfoList, final JoypleResultCallback<Void> callback){
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl()+"/v2/users/policy/update");
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        request.setContentType(Request.ContentType.JSON);
        request.setBodyType(Request.BodyType.JSON);
        request.addParameter("len",GameInfoManager.GetInstance().GetJoypleLanguage());
        request.addParameter("isClickbar",GameInfoManager.GetInstance().IsEnableNewPolicyUi() ? "N":"Y");
        request.addParameter("mcc",DeviceUtilsManager.getInstance().getMcc());

        JSONArray jsonValueList = new JSONArray();
        for(JoyplePolicyInfo joyplePolicyInfo: policyInfoList){
            jsonValueList.put(joyplePolicyInfo.getUpdatePolicyJsonData());
        }

        // The array is added as a single parameter, so with the JSON body type the entries are
        // sent together under agreedPolicyList.
        request.addParameter("agreedPolicyList",jsonValueList);

        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // Success carries no content; the response body is not read.
                callback.onResult(JoypleResult.getSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                final int code = response.getAPIError().getErrorCode();
                final String resultMsg = response.getAPIError().getErrorType();
                // The failure is logged with its code and type before being passed on in the same
                // form as in CheckUserPolicy.
                JoypleLogger.d(TAG + "updateUserPolicy Failed!!! " + code + ", " + resultMsg);
                callback.onResult(JoypleResult.getFailResult(code, resultMsg));
            }
        });
    }
}
