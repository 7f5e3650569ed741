/*
 * Fetches the device's Google advertising ID on a background thread and reports it through a
 * JoypleResultCallback. SetCallback must be called before execute, because both doInBackground and
 * onPostExecute call the callback directly. On success, onPostExecute sends a pair of the ID and
 * whether ad tracking is allowed. On any of the three caught exceptions, a -500 failure goes out
 * from the background thread, and the null return makes onPostExecute do nothing.
 */
package com.galvano.platform.common;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.IOException;

public class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, AdvertisingIdClient.Info> {

  private final static String TAG = JoypleUtil.GetClassTagName(GoogleAdvertisingInfoAsyncTask.class);

  private Context                                              mContext;
  private JoypleResultCallback<JoyplePairResult<String, Boolean>> mCallback;

  public GoogleAdvertisingInfoAsyncTask(Context context) {
    mContext = context;
  }

  /**
   * Returns this so the call can be chained straight into execute.
   */
  public GoogleAdvertisingInfoAsyncTask SetCallback(JoypleResultCallback<JoyplePairResult<String, Boolean>> callback) {

    mCallback = callback;

    return this;
  }

  @Override
  protected AdvertisingIdClient.Info doInBackground(Object... params) {
    try {
      return AdvertisingIdClient.getAdvertisingIdInfo(mContext); // AdvertisingID를 가져오는 함수 호출
    }
    catch (IOException e) {
      // Failures are delivered here, on the worker thread rather than the UI thread.
      mCallback.onResult(JoypleResult.getFailResult(-500, "IOException error"));
      e.printStackTrace();
    }
    catch (GooglePlayServicesNotAvailableException e) {
      mCallback.onResult(JoypleResult.getFailResult(-500, "GooglePlayServicesNotAvailableException error"));
      e.printStackTrace();
    }
    catch (GooglePlayServicesRepairableException e) {
      mCallback.onResult(JoypleResult.getFailResult(-500, "GooglePlayServicesRepairableException error"));
      e.printStackTrace();
    }

    // Null tells onPostExecute that the failure was already reported.
    return null;
  }


  @Override
  protected void onPostExecute(AdvertisingIdClient.Info idInfo) {
    super.onPostExecute(idInfo);

    // 실패는 doInBackground에서 이미 콜백으로 전달됨
    if (idInfo == null) {
      return;
    }

    // The second value is the inverse of the limit flag, so true means the user allows ad
    // tracking.
    mCallback.onResult(JoypleResult.getSuccessResult(new JoyplePairResult<String, Boolean>(idInfo.getId(), !idInfo.isLimitAdTrackingEnabled())));
  }
}
