/*
 * Runs the China-only real-name verification flow for the signed-in account: checking whether a
 * real name is registered, checking whether an ID number is already used, registering a name and
 * ID number, and a dialog-driven UI that ties these together. Each network method first checks the
 * China build flag, then shows a progress indicator, sends an authorization-type request and hides
 * the indicator before handing a JoypleResult to the callback. The duplicate check and the
 * registration first fetch CryptoInfo asynchronously and AES-encrypt the raw inputs with it, so
 * the request is built only inside that callback. showChineseRealNameAuthUI calls
 * CheckExistChineseRealName and opens the dialog and activity only when no real name exists.
 */
package com.galvano.platform.account.core.china;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JoypleChinaManager {
  /**
   * Prepended with no separator to log messages, as in the empty-input errors below.
   */
  private static final String TAG = JoypleUtil.GetClassTagName(JoypleChinaManager.class);

  /**
   * Resolved by name through Class.forName when the positive button is pressed; if this string
   * stops matching the activity's fully qualified name, the flow reports -500 instead of opening
   * the screen.
   */
  private static final String JOYPLE_CHINESE_REALNAME_ACTIVITY = "com.galvano.platform.account.ui.JoypleChineseRealNameActivity";


  /**
   * get singleton object JoypleChinaManager
   *
   * @return JoypleChinaManager
   */
  public static JoypleChinaManager GetInstance() {
    // The holder class is initialized on the first call here, so the single instance is created
    // lazily, and JVM class initialization makes that creation happen once even with concurrent
    // callers.
    return JoypleChinaManager.JoypleChinaManagerHolder.INSTANCE;
  }

  /**
   * check whether exist chinese real name or not ASYNCHRONOUSLY
   *
   * @param callback result callback
   */
  public void CheckExistChineseRealName(final Activity activity, final JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
    // This gate runs before showProgress, so returning here leaves no indicator to hide.
    if (!GameInfoManager.GetInstance().IsChinaBuild()) {
      callback.onResult(JoypleResult.getFailResult(-509, "checkExistChineseRealName API is only available in China version"));
      return;
    }

    // Once shown, the indicator is hidden on both the success and error paths of the request
    // below.
    JoypleLoadingManager.getInstance().showProgress(activity);
    JoypleAppRequest appRequest = new JoypleAppRequest(JoypleAccountAPI.CHECK_EXIST_CHINESE_REALNAME);
    appRequest.setRequestType(Request.RequestType.AUTHORIZATION);
    appRequest.get(new JoypleAppResponse() {
      @Override
      public void onComplete(JSONObject joypleResponse, Response rawResponse) {
        JoypleLoadingManager.getInstance().hideProgress(activity);
        // The constructor sets isExist to true only when "exists" is 1 and reads "value" as the
        // hashed ID number.
        JoypleChineseRealNameInfo info = new JoypleChineseRealNameInfo(joypleResponse);
        callback.onResult(JoypleResult.getSuccessResult(info));
      }

      @Override
      public void onError(Response rawResponse) {
        JoypleLoadingManager.getInstance().hideProgress(activity);
        JoypleAPIError error = rawResponse.getAPIError();
        // When no API error can be read from the raw response, a fixed -400 result is reported in
        // its place.
        if(error == null) {
          callback.onResult(JoypleResult.getFailResult(-400, "Not found API resource path."));
          return;
        }

        // The server's error type string becomes the failure message, paired with its error code.
        callback.onResult(JoypleResult.getFailResult(error.getErrorCode(), error.getErrorType()));
      }
    });
  }

  /**
   * check whether chinese idnumber is duplicated or not ASYNCHRONOUSLY
   *
   * @param idNumber chinese idnumber(데이터 암호화 이전의 원본 값)
   * @param callback result callback
   */
  public void CheckDuplicateExistChineseIDNumber(final Activity activity, final String idNumber, final JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
    if (!GameInfoManager.GetInstance().IsChinaBuild()) {
      callback.onResult(JoypleResult.getFailResult(-509, "checkDuplicateExistChineseIDNumber API is only available in China version"));
      return;
    }

    // Checked before showProgress, so an empty or missing ID number fails without touching the
    // indicator.
    if (ObjectUtils.isEmpty(idNumber)) {
      JoypleLogger.e(TAG + "idNumber is empty");
      callback.onResult(JoypleResult.getFailResult(-500, "idNumber is empty"));
      return;
    }

    JoypleLoadingManager.getInstance().showProgress(activity);
    // Encryption needs the CryptoInfo, so the request is built and sent only after this callback
    // succeeds.
    GameInfoManager.GetInstance().RequestCrytInfo(new JoypleResultCallback<CryptoInfo>() {
      @Override
      public void onResult(JoypleResult<CryptoInfo> cryptoInfoJoypleResult) {
        // The progress indicator must be hidden here because no request will follow; the crypto
        // failure's own code and message are passed through unchanged.
        if (!cryptoInfoJoypleResult.isSuccess()) {
          JoypleLoadingManager.getInstance().hideProgress(activity);
          callback.onResult(JoypleResult.getFailResult(cryptoInfoJoypleResult.getErrorCode(), cryptoInfoJoypleResult.getErrorMessage()));
          return;
        }

        // Any exception from encryption or request setup lands in the catch below, which hides the
        // indicator and reports -500.
        try {
          CryptoInfo cryptoInfo = cryptoInfoJoypleResult.getContent();

          String encryptedIdNumber = CryptoUtil.AesEncryptWithCryptoInfo(idNumber, cryptoInfo);

          Map<String, Object> param = new HashMap<String, Object>();
          // Only the encrypted value is placed in the request parameters; the raw ID number is not
          // sent.
          param.put("idnumber", encryptedIdNumber);

          JoypleAppRequest appRequest = new JoypleAppRequest(JoypleAccountAPI.CHECK_CHINESE_REALNAME_DUPLICATE);
          appRequest.setRequestType(Request.RequestType.AUTHORIZATION);
          appRequest.setParameter(param);
          // Sent as GET with the encrypted parameter; the response is mapped the same way as in
          // CheckExistChineseRealName.
          appRequest.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject joypleResponse, Response rawResponse) {
              JoypleLoadingManager.getInstance().hideProgress(activity);
              JoypleChineseRealNameInfo info = new JoypleChineseRealNameInfo(joypleResponse);
              callback.onResult(JoypleResult.getSuccessResult(info));
            }

            @Override
            public void onError(Response rawResponse) {
              JoypleLoadingManager.getInstance().hideProgress(activity);
              JoypleAPIError error = rawResponse.getAPIError();
              if(error == null) {
                callback.onResult(JoypleResult.getFailResult(-400, "Not found API resource path."));
                return;
              }

              callback.onResult(JoypleResult.getFailResult(error.getErrorCode(), error.getErrorType()));
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          JoypleLoadingManager.getInstance().hideProgress(activity);
          callback.onResult(JoypleResult.getFailResult(-500, "JSON parse error."));
        }
      }
    });
  }

  /**
   * add chinese real name ASYNCHRONOUSLY
   *
   * @param name     real name(데이터 암호화 이전의 원본 값)
   * @param idNumber id number(데이터 암호화 이전의 원본 값)
   * @param callback result callback
   */
  public void AddChineseRealName(final Activity activity, final String name, final String idNumber, final JoypleResultCallback<String> callback) {
    if (!GameInfoManager.GetInstance().IsChinaBuild()) {
      callback.onResult(JoypleResult.getFailResult(-509, "addChineseRealName API is only available in China version"));
      return;
    }

    // Both fields are required; either one empty fails with -500 before any progress or crypto
    // request.
    if (ObjectUtils.isEmpty(name) || ObjectUtils.isEmpty(idNumber)) {
      JoypleLogger.e(TAG + "name or idNumber is empty");
      callback.onResult(JoypleResult.getFailResult(-500, "name or idNumber is empty"));
      return;
    }
    JoypleLoadingManager.getInstance().showProgress(activity);
    GameInfoManager.GetInstance().RequestCrytInfo(new JoypleResultCallback<CryptoInfo>() {
      @Override
      public void onResult(JoypleResult<CryptoInfo> cryptoInfoJoypleResult) {

        if (!cryptoInfoJoypleResult.isSuccess()) {
          JoypleLoadingManager.getInstance().hideProgress(activity);
          callback.onResult(JoypleResult.getFailResult(cryptoInfoJoypleResult.getErrorCode(), cryptoInfoJoypleResult.getErrorMessage()));
          return;
        }
        try {
          CryptoInfo cryptoInfo = cryptoInfoJoypleResult.getContent();

          String encryptedName = CryptoUtil.AesEncryptWithCryptoInfo(name, cryptoInfo);
          String encryptedIdNumber = CryptoUtil.AesEncryptWithCryptoInfo(idNumber, cryptoInfo);

          Map<String, Object> data = new HashMap<String, Object>();
          data.put("name", encryptedName);
          data.put("idnumber", encryptedIdNumber);
          // Sent as 1 when GameInfoManager reports duplicate real names are enabled, otherwise 0.
          data.put("dup", GameInfoManager.GetInstance().IsEnableChineseRelaNameDuplicate() ? 1 : 0);

          JoypleAppRequest appRequest = new JoypleAppRequest(JoypleAccountAPI.ADD_CHINESE_REALNAME);
          appRequest.setRequestType(Request.RequestType.AUTHORIZATION);
          appRequest.setParameter(data);
          // Unlike the two checks, registration is sent as POST.
          appRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject joypleResponse, Response rawResponse) {
              JoypleLoadingManager.getInstance().hideProgress(activity);
              // The success content is the response's "value" string; org.json's optString yields
              // an empty string when that key is missing.
              callback.onResult(JoypleResult.getSuccessResult(joypleResponse.optString("value")));
            }

            @Override
            public void onError(Response rawResponse) {
              JoypleLoadingManager.getInstance().hideProgress(activity);
              JoypleAPIError error = rawResponse.getAPIError();
              if(error == null) {
                callback.onResult(JoypleResult.getFailResult(-400, "Not found API resource path."));
                return;
              }

              callback.onResult(JoypleResult.getFailResult(error.getErrorCode(), error.getErrorType()));
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          JoypleLoadingManager.getInstance().hideProgress(activity);
          callback.onResult(JoypleResult.getFailResult(-500, "Crypto Info error."));
        }
      }
    });

  }

  /**
   * show chinese real name authenticate UI to user ASYNCHRONOUSLY
   *
   * @param callback result callback
   */
  public void showChineseRealNameAuthUI(final Activity activity, final JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
    // The dialog is shown only when the existence check succeeds and reports no real name; a
    // failure, including the -509 non-China result, or an existing real name is forwarded to the
    // caller unchanged.
    CheckExistChineseRealName(activity, new JoypleResultCallback<JoypleChineseRealNameInfo>() {
      @Override
      public void onResult(JoypleResult<JoypleChineseRealNameInfo> joypleChineseRealNameInfoJoypleResult) {
        // For example, a response with "exists" 0 gives isExist false and opens the dialog, while
        // "exists" 1 skips it and returns that info directly.
        if (joypleChineseRealNameInfoJoypleResult.isSuccess() && !joypleChineseRealNameInfoJoypleResult.getContent().isExist()) {

          final String chineseRealName_policy1_text = JR.getString("ui_chinese_realname_policy_1");
          final String chineseRealName_policy2_text = JR.getString("ui_chinese_realname_policy_2");

          // The two policy strings are concatenated with nothing between them as the dialog body.
          new JoypleDialog.Builder(activity).
              setTitle(JR.getString("ui_chinese_realname_title")).
              setMainContent(chineseRealName_policy1_text + chineseRealName_policy2_text).
              setPositiveButton(JR.getString("ui_chinese_realname_go"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  try {
                    /**
                     * 컴파일 타임에 참조하는 pkg가 달라서 직접 엑티비티를 실행할 수 없으므로 리플렉션으로 클래스를 찾는다.
                     */
                    Intent intent = new Intent(activity, Class.forName(JOYPLE_CHINESE_REALNAME_ACTIVITY));
                    // Started for result with request code 15014; the helper routes the outcome to
                    // this listener.
                    ActivityResultHelper.startActivityForResult(activity, 15014, intent, new ActivityResultHelper.ActivityResultListener() {
                      @Override
                      public void onActivityResult(int resultCode, Intent data) {
                        // Only result code 15015 counts as success; any other code is reported as
                        // -510 "User Cancel".
                        if (resultCode != 15015) {
                          callback.onResult(JoypleResult.getFailResult(-510, "User Cancel"));
                          return;
                        }

                        MessageUtils.toast(activity, JR.getString("ui_chinese_realname_success"));
                        // Built from null, so this info has isExist false, a null hash and an
                        // empty getRawData; the callback learns only that registration finished,
                        // not the registered data.
                        JoypleChineseRealNameInfo info = new JoypleChineseRealNameInfo(null);
                        callback.onResult(JoypleResult.getSuccessResult(info));
                      }
                    });
                  } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    // Reached when the name in JOYPLE_CHINESE_REALNAME_ACTIVITY does not resolve
                    // to a class at run time.
                    callback.onResult(JoypleResult.getFailResult(-500, "com.galvano.platform.account.ui.JoypleChineseRealNameActivity class not found!!!"));
                  }
                }
              }).
              setNegativeButton(JR.getString("ui_chinese_realname_cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Declining the dialog reports the same -510 result as cancelling the activity,
                  // so callers cannot tell the two apart.
                  callback.onResult(JoypleResult.getFailResult(-510, "User Cancel"));
                }
              }).
              create().show();
        } else {
          callback.onResult(joypleChineseRealNameInfoJoypleResult);
        }
      }
    });
  }

  /**
   * Holder for the lazily created singleton returned by GetInstance.
   */
  private static final class JoypleChinaManagerHolder {
    public static final JoypleChinaManager INSTANCE = new JoypleChinaManager();
  }
}
