/*
 * Wraps the account server's profile and account-editing calls and keeps some local state in step
 * with them. Each public request method builds a request, shows the loading indicator for the
 * given activity, sends it, and in both callbacks hides the indicator first, then reports to the
 * caller's receiver or result callback, skipping that step when the listener is null. Where a
 * failure carries no parsed API error, most methods report the fixed code -500 instead, and the
 * image upload reports the raw response code. The getters read the profile held by JoypleData.
 * After a profile fetch, the two private savers copy guest status and login email from that stored
 * profile into shared preferences.
 */
package com.galvano.platform.account.api;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleDevice;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.JoypleMultipartRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.push.JoyplePushService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static and all results reach callers through callbacks
 * or return values.
 */
public class Profile {
	private static final String TAG = JoypleUtil.GetClassTagName(Profile.class);
	/**
	 * Parameter names for the login type, SNS key and user id sent by requestCheckExistAccount and
	 * requestEnrollAccount.
	 */
	private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
	private static final String LOGIN_ID_PARAM_KEY = "id";
	private static final String LOGIN_SNS_KEY = "sns_key";
	private static final String LOGIN_UID_PARAM_KEY = "uid";


	/**
	 * Fetches the full profile (user info, services, devices and games) for the active session.
	 * The receiver gets PROFILE or PROFILE_FAILED.
	 */
	public static void requestProfile(final Activity activity, final JoypleEventReceiver receiver) {
		JoypleSession session = JoypleSession.getActiveSession();
		String scope = "user_info,services,devices,games";
		requestProfileWithScope(activity, session, scope, receiver);
	}

	/**
	 * Same path as requestProfile, but the scope asks only for user info and services, so devices
	 * and games are not requested.
	 */
	public static void requestProfileUserInfoServices(final Activity activity, final JoypleEventReceiver receiver) {
		JoypleSession session = JoypleSession.getActiveSession();
		String scope = "user_info,services";
		requestProfileWithScope(activity, session, scope, receiver);
	}

	/**
	 * Shared path for both profile fetches. The scope is sent as one comma-separated string,
	 * together with the device id from DeviceUtilsManager.
	 */
	private static void requestProfileWithScope(final Activity activity, JoypleSession session, String scope, final JoypleEventReceiver receiver){
		JoypleLoadingManager.getInstance().showProgress(activity);
		// Unlike the other calls here, this one goes through JoypleAccountAPI with the given
		// session and parses the body into a JoypleProfile.
		Request request = JoypleAccountAPI.getAbstractRequest(Request.Method.GET, session, JoypleAccountAPI.PROFILE_URI, new ObjectCallback<JoypleProfile>() {

			@Override
			public void onComplete(JoypleProfile response, Response rawResponse) {
				// The indicator is hidden before anything else, so it closes even if a later step
				// throws or no receiver is given.
				JoypleLoadingManager.getInstance().hideProgress(activity);
				
				// Both savers read the profile held by JoypleData, not the response argument. They
				// reflect whatever profile is stored there when this callback runs.
				saveIsGuest(activity);
				saveEmail(activity);

				// The receiver gets the inner JSON of the parsed profile, not the JoypleProfile
				// object itself.
				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.PROFILE, response.getInnerJSONObject());

				// Runs after the receiver is notified. An empty key, returned when no stored user
				// exists, skips both the advertising id setting and the push token registration.
				String userKey = getLoginUserKey();
				if(!ObjectUtils.isEmpty(userKey)){
					GameInfoManager.GetInstance().SettingGoogleAdid(userKey);
					// 푸시 토큰을 등록시킨다.
					JoyplePushService.getInstance().requestRegisterPushToken(userKey, null);
				}
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				// The server's error code and type are passed on unchanged with PROFILE_FAILED.
				JoypleAPIError apiError = response.getAPIError();
				int errorCode = apiError.getErrorCode();
				String errorType = apiError.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.PROFILE_FAILED, errorCode, errorType);
			}
		}, JoypleProfile.class);

		// The scope selects which profile sections are requested. The two public wrappers pass
		// either four sections or two.
		request.appendParam("scope", scope);
		request.appendParam("udid", DeviceUtilsManager.getInstance().getDeviceId());
		JoypleAccountAPI.requestAPI(request);

	}

	/**
	 * 비밀번호 찾기
	 *
	 * @param receiver			이벤트 콜백
	 */
	public static void requestFindPassword(final Activity activity, String email, final JoypleEventReceiver receiver) {
		// Sends the email along with country and language codes.
		JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.FIND_PW_URI);
		request.addParameter("email", email);
		request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());						// Mobile Country Code
		request.addParameter("lan", GameInfoManager.GetInstance().GetJoypleLanguage());				// Language Code
		// Marked as a GUEST request, while the password, email and profile edits below use the API
		// type.
		request.setRequestType(Request.RequestType.GUEST);

		// The indicator is shown only after the request is fully built. Each callback hides it as
		// its first step, whether or not a receiver is given.
		JoypleLoadingManager.getInstance().showProgress(activity);
		request.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.FIND_PASSWORD, null);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				// With no parsed API error, the receiver still gets a failure, using the fixed
				// code -500 and the event name as the error type.
				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, -500, "FIND_PASSWORD_FAILED");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 회원가입 전 이메일 중복 체크하기
	 *
	 * @param receiver				이벤트 콜백
	 */
	public static void requestCheckExistAccount(final Activity activity, String email, final JoypleEventReceiver receiver) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);

		// The login type sent here is the one reported by AuthType.JOYPLE, the same value
		// requestEnrollAccount sends.
		request.addParameter(Profile.LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
		request.addParameter("email", email);
		// Uses the COMMON request type, unlike the GUEST and API types used by the other calls.
		request.setRequestType(Request.RequestType.COMMON);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) throws JSONException {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				// Returning before the body is read means a missing game_exists field cannot raise
				// JSONException when no receiver is listening.
				if(receiver==null) return;

				// A success response alone does not mean the email is free. A game_exists of 0
				// gives UNIQUE_ACCOUNT, while any other value, e.g. 1, gives UNIQUE_ACCOUNT_FAILED
				// with code -113 and type DUPLICATED_EMAIL.
				if(jobj.getInt("game_exists")==0)
					receiver.onSuccessEvent(JoypleEvent.UNIQUE_ACCOUNT, null);
				else
					receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, -113, "DUPLICATED_EMAIL");
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, -500, "UNIQUE_ACCOUNT_FAILED");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 이메일 변경하기
	 */
	public static void requestEditAccount(final Activity activity, String email, final JoypleEventReceiver receiver) {
		// Posts the new email to the email-change endpoint as an API request. The success event
		// carries no data.
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
		request.addParameter("email", email);
		request.setRequestType(Request.RequestType.API);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.EDIT_ACCOUNT, null);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, -500, "EDIT_ACCOUNT_FAILED");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 비밀번호 확인하기
	 */
	public static void requestCheckPassword(final Activity activity, String password, final JoypleEventReceiver receiver) {
		// Posts the password under the key pw. Success passes no body to the receiver, only the
		// CHECK_PASSWORD event.
		JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHECK_URI);
		request.addParameter("pw", password);
		request.setRequestType(Request.RequestType.API);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.CHECK_PASSWORD, null);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, -500, "CHECK_PASSWORD_FAILED");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 비밀번호 변경하기
	 */
	public static void requestEditPassword(final Activity activity, String password, final JoypleEventReceiver receiver) {
		// Uses the same pw parameter as the password check, but sends it to the password-change
		// endpoint.
		JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHANGE_URI);
		request.addParameter("pw", password);
		request.setRequestType(Request.RequestType.API);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.EDIT_PASSWORD, null);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, -500, "");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * Takes no address. Only the country and language codes are added, and the request is sent as
	 * an API-type GET.
	 */
	public static void requestSendAuthEmail(final Activity activity, final JoypleEventReceiver receiver) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.AUTH_EMAIL_SEND_URI);
		request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());						// Mobile Country Code
		request.addParameter("lan", GameInfoManager.GetInstance().GetJoypleLanguage());				// Language Code
		request.setRequestType(Request.RequestType.API);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.SEND_AUTH_EMAIL, null);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, -500, "SEND_AUTH_EMAIL_FAILED");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 계정 등록하기
	 *
	 * @param loginId				로그인 ID
	 * @param snsKey				SNS 인증 Key
	 * @param receiver			이벤트 콜백
	 */
	public static void requestEnrollAccount(final Activity activity, String loginId, String snsKey, final JoypleEventReceiver receiver) {
		// Sends the link request under the JOYPLE login type.
		JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
		request.addParameter(LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
		// Empty SNS keys or login ids are left out entirely rather than sent as blank parameters.
		// The login id goes under uid.
		if(!ObjectUtils.isEmpty(snsKey))
			request.addParameter(LOGIN_SNS_KEY, snsKey);
		if(!ObjectUtils.isEmpty(loginId))
			request.addParameter(LOGIN_UID_PARAM_KEY, loginId);
		
		request.setRequestType(Request.RequestType.API);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				// The local auth type switches to JOYPLE only after the server accepts the link,
				// and before the receiver sees the response body.
				Joyple.getInstance().setAuthType(AuthType.JOYPLE);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.ENROLL_ACCOUNT, jobj);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, -500, "ENROLL_ACCOUNT_FAILED");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 프로필 이미지 수정하기
	 */
	public static void requestUpdateProfileImage(final Activity activity, File file, final JoypleResultCallback<JSONObject> resultCallback){
		// Uploads the file at its absolute path as a multipart post. A null file throws here,
		// before the indicator is shown.
		JoypleMultipartRequest request = new JoypleMultipartRequest(JoypleApp.PROFILE_IMG_CHANGE_URI, file.getAbsolutePath());

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(resultCallback != null){
					resultCallback.onResult(JoypleResult.getSuccessResult(jobj));
				}

			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				// Without a parsed API error, the HTTP response code, not -500, becomes the
				// failure code in the JoypleResult.
				if(error == null) {
					if(resultCallback != null)
						resultCallback.onResult(JoypleResult.getFailResult(response.getResponseCode(), "UPDATE_PROFILE_IMAGE_FAILED"));
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();

				if(resultCallback != null){
					resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorType));
				}
			}
		});
	}

	/**
	 * 닉네임 변경하기
	 */
	public static void requestNicknameChange(final Activity activity, String nickname, final JoypleEventReceiver receiver) {
		// Posts the nickname. On success the server's JSON body is passed through to the receiver.
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.NICKNAME_CHANGE_URI);
		request.addParameter("nickname", nickname);
		request.setRequestType(Request.RequestType.API);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.NICK_NAME_CHANGE, jobj);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, -500, "NICK_NAME_CHANGE_FAILED");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 인사말 변경하기
	 */
	public static void requestGreetingChange(final Activity activity, String msg, final JoypleEventReceiver receiver) {
		// Posts the greeting under the key msg. On success the receiver gets the server's JSON
		// body.
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.GREETING_CHANGE_URI);
		request.addParameter("msg", msg);
		request.setRequestType(Request.RequestType.API);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.GREETING_CHANGE, jobj);
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.getInstance().hideProgress(activity);
				JoypleAPIError error = response.getAPIError();

				if(error == null) {
					if(receiver != null)
						receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, -500, "GREETING_CHANGE");
					return;
				}

				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 추가 정보 변경하기
	 */
	public static void requestAdditionalChange(final Activity activity, int gender, int birthday, final JoypleEventReceiver receiver) {
		// Zero counts as absent for both values. Gender 2 with birthday 0 sends only gender, and
		// two zeros send a post with no parameters.
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.ADDITIONAL_INFO_CHANGE_URI);
		if(gender != 0)
			request.addParameter("gender", gender);
		if(birthday != 0)
			request.addParameter("birthday", birthday);

		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jobj, Response rawResponse) {
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onSuccessEvent(JoypleEvent.ADDITIONAL_CHANGE, jobj);
			}

			@Override
			public void onError(Response response) {
				// Every failure is reported with -500 and a fixed type, whatever the server
				// returned, because the API error is never read here.
				JoypleLoadingManager.getInstance().hideProgress(activity);

				if(receiver != null)
					receiver.onFailedEvent(JoypleEvent.ADDITIONAL_CHANGE_FAILED, -500, "ADDITIONAL_CHANGE_FAILED");
			}
		});
	}

	/**
	 * @return 저장된 프로파일 정보
	 */
	public static JoypleProfile getProfile(){
		// Returns whatever profile JoypleData holds. No method in this class stores one there
		// itself.
		return JoypleData.getInstance().getProfile();
	}

	/**
	 * @return 현재 로그인한 User 정보
	 */
	public static JoypleUser getLocalUser(){
		// Returns null when ObjectUtils.isEmpty judges the stored profile empty. Otherwise it
		// returns the user section of that stored profile.
		if(ObjectUtils.isEmpty(getProfile()))
			return null;
		return getProfile().getUserInfo();
	}

	/**
	 * @return 로그인 한 user_key
	 */
	public static String getLoginUserKey(){
		// Falls back to an empty string rather than null, so callers can test it with
		// ObjectUtils.isEmpty, as the profile callback does.
		JoypleUser user =  getLocalUser();
		return user != null ? user.getUserKey() : "";
	}

	/**
	 * @return 연결된 플랫폼 정보
	 */
	public static List<JoypleService> getServices(){
		if(ObjectUtils.isEmpty(getProfile()))
			return null;
		return getProfile().getServices();
	}

	/**
	 * @return 지정된 플랫폼 정보
	 */
	public static JoypleService getService(String type) {
		// Scans linearly and returns the first service whose type equals the given type. Null
		// means either no stored profile or no match, and callers cannot tell which.
		List<JoypleService> services = getServices();

		if(services == null)
			return null;

		for (int i = 0; i < services.size(); i++) {
			JoypleService service = services.get(i);
			if (service.getServiceType().equals(type))
				return service;
		}
		return null;
	}

	/**
	 * @return 유저 디바이스 정보
	 */
	public static List<JoypleDevice> getDevices(){
		if(ObjectUtils.isEmpty(getProfile()))
			return null;
		return getProfile().getDevices();
	}

	/**
	 * @return 유저가 접속한 게임정보
	 */
	public static List<JoypleGame> getGames(){
		if(ObjectUtils.isEmpty(getProfile()))
			return null;
		return getProfile().getGames();
	}



	/**************************** Only Private ***********************************/

	// Guest only when no service other than "guest" is connected
	private static void saveIsGuest(Context context){
		// Guest status comes from the stored service list. For [guest with isConnected 1, another
		// with isConnected 0] no other connected service is found and true is saved. If the second
		// entry has isConnected 1, the loop breaks and false is saved.
		List<JoypleService> services = getServices();

		// A missing service list saves false. An empty list instead leaves isGuest true, because
		// the loop never runs.
		if(services == null){
			JoypleSharedPreferenceManager.setIsGuest(context, false);
			return;
		}

		boolean isGuest = true;
		for(int i=0;i<services.size(); i++){
			// Only entries whose isConnected equals 1 count, so a disconnected non-guest service
			// does not clear guest status.
			if(services.get(i).isConnected() == 1){
				if(!services.get(i).getServiceType().equals("guest")) {
					isGuest = false;
					break;
				}
			}
		}
		JoypleSharedPreferenceManager.setIsGuest(context, isGuest);
	}

	/**
	 * Copies the service id of the entry typed joyple into the saved login email. When no such
	 * entry exists, no call is made, and this method leaves the stored email as it was.
	 */
	private static void saveEmail(Context context){
		List<JoypleService> services = getServices();

		if(services == null)
			return;

		// The loop does not stop at a match, so if several entries share that type, the last one's
		// id is the one saved.
		for (JoypleService service : services) {
			if (service.getServiceType().equals("joyple"))
				JoypleSharedPreferenceManager.setLoginEmail(context, service.getServiceId());
		}
	}

}
