/*
 * A single shared instance that the host activity forwards its lifecycle and result callbacks to.
 * Resume, pause and focus changes are only logged. onDestroy stops the shared thread pool and the
 * billing service. onActivityResult first offers the result to ActivityResultHelper and passes it
 * to Joyple only when that helper does not handle it.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Main Activity로부터 전달되는 이벤트들을 받아서 처리한다.
 */
public class JoypleActivityHelper {
  private static final String TAG = JoypleUtil.GetClassTagName(JoypleActivityHelper.class);

  public static JoypleActivityHelper getInstance() {
    return JoypleActivityHelperHolder.instance;
  }


  /**
   * The holder class is loaded, and the instance created, on the first getInstance call; class
   * initialization makes this thread-safe.
   */
  private static final class JoypleActivityHelperHolder {
    public static JoypleActivityHelper instance = new JoypleActivityHelper();
  }


  public void onResume(Activity activity) {
    JoypleLogger.d(TAG + "%s", "onResume()");
  }


  public void onPause() {
    JoypleLogger.d(TAG + "%s", "onPause()");
  }


  public void onDestroy() {
    Log.d("Test","onDestroy : shutdown");
    JoypleLogger.d(TAG + "%s", "onDestroy()");
    // JoypleThreadManager builds a fresh pool on its next execute, so tasks can still be queued
    // after this.
    JoypleThreadManager.getInstance().shutdown();
    GalvanoIabService.getInstance().stopService();
  }


  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    JoypleLogger.d(TAG + "onActivityResult() requestCode = %d resultCode = %d", requestCode, resultCode);

    // This flag is cleared before either handler sees the result.
    if (requestCode == 15002) {
      Application.mainFlag = false;
    }

    // True means ActivityResultHelper consumed the result; otherwise Joyple receives it and false
    // is returned to the caller.
    if (!ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data)) {
      Joyple.getInstance().onActivityResult(activity, requestCode, resultCode, data);
      return false;
    }
    else
      return true;
  }


  public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
    JoyplePermissionHelper.OnRequestPermissionsResult(activity, requestCode, permissions, grantResults);
  }


  public void onWindowFocusChanged(boolean hasFocus) {
    JoypleLogger.d(TAG + "%s", "onWindowFocusChanged()");
  }
}
