/*
 * Connects the billing layer's IIabService contract to the store's in-app purchase service, which
 * lives in another app and is reached by binding to its AIDL interface. startIabService,
 * requestItemDetails, requestPurchase, buyItem and consume all go through executeServiceRequest.
 * It binds the service if needed, checks billing support, and then runs the request body on
 * JoypleThreadManager. Store response codes are shifted by 1000 and turned into JoypleResult
 * values by getResponseResult. When the service is missing or outdated, or login is needed,
 * dialogs offer install, update or login, and then the binding is rebuilt. All of these paths
 * share mService and mServiceConnection.
 */
package com.galvano.platform.billing.pg.oneStore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;
import com.onestore.extern.iap.IInAppPurchaseService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStoreIabService_v5 implements IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v5.class);

    /**
     * The package and class of the remote service that buildIapServiceIntent names explicitly;
     * isServiceInstalled checks for the same package.
     */
    private static final String ONESTORE_APP_PACKAGE = "com.skt.skaf.OA00018282";
    private static final String ONESTORE_APP_CLASS = "com.onestore.extern.iap.InAppPurchaseService";

    /**
     * Request codes handed to ActivityResultHelper, one per kind of screen this class launches, so
     * each result reaches the listener of its own launch.
     */
    private static final int REQUEST_CODE_UPDATE_INSTALL = 16000;
    private static final int REQUEST_CODE_LOGIN = 16001;
    private static final int REQUEST_CODE_PURCHASE = 16002;

    private Context mContext;
    private Activity mActivity;
    /**
     * Binder proxy for the remote service. It is non-null only between onServiceConnected and a
     * disconnect or a deliberate reset before rebinding.
     */
    private IInAppPurchaseService mService = null;
    private ServiceConnection mServiceConnection = null;
    /**
     * Version number sent with every remote call. It is parsed from the server config in the
     * constructor, so -1 holds only until construction finishes.
     */
    private int mApiVersion = -1;
    /**
     * Set once in the constructor; startIabService refuses to start when it is false.
     */
    private boolean billingEnable;

    /**
     * Product type passed to every remote call in this class that takes one.
     */
    private static final String PRODUCT_TYPE = "inapp";

    /**
     * Reads api_version and appid from the server JSON and decrypts both with the client secret.
     * Billing is enabled only when the server version equals the client apiVersion; for example, a
     * decrypted "5" with apiVersion 5 enables it, while "4" does not.
     */
    public OneStoreIabService_v5(Activity activity, JSONObject json, int apiVersion) {
        mActivity = activity;
        mContext = activity.getApplicationContext();

        String serverApiVersion = json.optString("api_version");
        String appId = json.optString("appid");

        JoypleLogger.d(TAG + "XORtAppId : " + appId + ", XORtApiVersion : " + serverApiVersion);

        // If decryption throws, the strings keep their raw values and the parsing below works on
        // those.
        try {
            appId = CryptoUtil.deCrypt(appId, GameInfoManager.GetInstance().GetClientSecret());
            serverApiVersion = CryptoUtil.deCrypt(serverApiVersion, GameInfoManager.GetInstance().GetClientSecret());
        } catch (Exception e) {
            JoypleLogger.d(TAG + "exception: " + e);
        }
        JoypleLogger.d(TAG + "decryptTAppId : " + appId + ", decryptApiVersion :" + serverApiVersion + ", clientApiVersion : " + apiVersion);

        // client API Version 과 sever API Version 이 일치하지 않으면 false
        mApiVersion = Integer.parseInt(serverApiVersion);
        billingEnable = Integer.parseInt(serverApiVersion) == apiVersion;
    }

    /**
     * Reports whether a binder proxy is currently held; startServiceConnection uses this to skip
     * rebinding.
     */
    @Override
    public boolean isIabServiceInitialized() {
        return (mService != null);
    }

    /**
     * Runs the full bind-and-check chain with a body that only reports success, so any failure in
     * binding, install, login or the support check reaches the caller through the second callback.
     * When versions differ, it fails with code 3 without touching the service.
     */
    @Override
    public void startIabService(final JoypleResultCallback<Void> callback) {

        if (billingEnable == true) {
            JoypleLogger.d(TAG + "OneStore Service Start ");
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(JoypleResult.<Void>getSuccessResult());
                }
            }, new JoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    callback.onResult(result);
                }
            });
        } else {
            callback.onResult(JoypleResult.<Void>getFailResult(3, "API Version data do not match."));
        }
    }

    /**
     * Unbinds only when a connection object exists, so calling this before any bind, or after a
     * failed resolve, does nothing.
     */
    @Override
    public void stopIabService() {
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * Sends the ids under productDetailList to getProductDetails and reads the answer from the
     * same key, converting each JSON string with getProductInfoInventory. The failure-only outer
     * callback is enough because the body reports success itself.
     */
    @Override
    public void requestItemDetails(boolean isSubs, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Bundle productJsonList = null;
                // putStringArrayList needs an ArrayList, so the incoming List is copied into one.
                ArrayList productDetailList = new ArrayList(productIds);
                bundle.putStringArrayList("productDetailList", productDetailList);
                try {
                    productJsonList = mService.getProductDetails(mApiVersion, mContext.getPackageName(), PRODUCT_TYPE, bundle);
                } catch (RemoteException e) {
                    callback.onResult(JoypleResult.<List<IabSkuDetails>>getFailResult(-3501, "원스토어 서비스와 연결을 할 수 없습니다."));
                    return;
                }

                // The response code is checked before any parsing, so a store error never reaches
                // getProductInfoInventory.
                JoypleResult<Void> result = getResponseResult(productJsonList);
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<List<IabSkuDetails>>getFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                List<IabSkuDetails> productList = null;
                try {
                    productList = getProductInfoInventory(productJsonList.getStringArrayList("productDetailList"));
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.<List<IabSkuDetails>>getFailResult(2001, "응답 데이터 파싱 오류."));
                    return;
                }

                callback.onResult(JoypleResult.getSuccessResult(productList));
            }
        }, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<List<IabSkuDetails>>getFailResult(result.getErrorCode(), result.getErrorMessage()));
                }
            }
        });
    }

    /**
     * Gathers every purchase the store still lists as unconsumed, across as many pages as it
     * returns, into one IabInventory.
     */
    @Override
    public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {

        JoypleLogger.d(TAG + "OneStore Service consume 처리 안된 구매 내역 조회");

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                // An empty key asks for the first page.
                String continuationKey = "";
                Bundle purchaseJsonList = null;
                IabInventory inventory = new IabInventory();

                // continuationKey 가 빌 때까지 구매 내역을 이어서 조회한다.
                do {
                    try {
                        purchaseJsonList = mService.getPurchases(mApiVersion, mContext.getPackageName(), PRODUCT_TYPE, continuationKey);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        callback.onResult(JoypleResult.<IabInventory>getFailResult(-3501, "원스토어 서비스와 연결을 할 수 없습니다."));
                        return;
                    }

                    JoypleResult<Void> result = getResponseResult(purchaseJsonList);
                    if (!result.isSuccess()) {
                        callback.onResult(JoypleResult.<IabInventory>getFailResult(result));
                        return;
                    }

                    // The store returns the key of the next page. A missing key gives null, which
                    // TextUtils.isEmpty treats as empty, ending the loop. For example, pages with
                    // keys "k" then "" cause exactly two calls.
                    continuationKey = purchaseJsonList.getString("continuationKey");
                    ArrayList<String> sList = purchaseJsonList.getStringArrayList("purchaseDetailList");
                    // A page without a purchase list adds nothing, but the loop still follows its
                    // continuation key.
                    if (sList != null) {
                        try {
                            for (String purchaseData : sList) {
                                IabPurchase purchase = new IabPurchase();
                                purchase.setOnStoreV5(purchaseData);
                                inventory.addPurchase(purchase);
                            }
                        } catch (JSONException e) {
                            callback.onResult(JoypleResult.<IabInventory>getFailResult(2001, "응답 데이터 파싱 오류."));
                            return;
                        }
                    }
                } while (!TextUtils.isEmpty(continuationKey));

                callback.onResult(JoypleResult.getSuccessResult(inventory));

            }
        }, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<IabInventory>getFailResult(result));
                }
            }
        });
    }

    /**
     * Asks the store for a purchase intent for the item's product id, name and developer payload,
     * then launches it. The purchase screen's result intent carries both the response code and
     * purchaseData.
     */
    @Override
    public void buyItem(final Activity activity, final JoypleInAppItem item, JSONObject purchaseRequest, final JoypleResultCallback<IabPurchase> callback) {
        JoypleLogger.d(TAG + "OneStore Service 결제 시작");

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Bundle result = null;
                try {
                    result = mService.getPurchaseIntent(mApiVersion, mContext.getPackageName(), item.getProductId(), item.getName(), PRODUCT_TYPE, item.getPGDeveloperPayload());
                } catch (RemoteException e) {
                    callback.onResult(JoypleResult.<IabPurchase>getFailResult(-3501, "원스토어 서비스와 연결을 할 수 없습니다."));
                    return;
                }
                JoypleLogger.d(TAG + "Test 1 : " + item.getProductId() + ", test 2 : " + item.getName() + "test 3 : " + item.getPGDeveloperPayload());


                JoypleResult<Void> joypleResult = getResponseResult(result);
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.<IabPurchase>getFailResult(joypleResult));
                    return;
                }

                // The launchable purchase screen is returned in the bundle under purchaseIntent.
                Intent intent = result.getParcelable("purchaseIntent");
                // resultCode is not consulted; the outcome comes only from the response code in
                // the returned extras.
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_PURCHASE, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Without a result intent there are no extras to read, so this case is
                        // reported as parse error 2001.
                        if (data == null) {
                            callback.onResult(JoypleResult.<IabPurchase>getFailResult(2001, "응답 데이터 파싱 오류.(원스토어에서 데이터를 보내지 않음)"));
                            return;
                        }

                        JoypleResult<Void> joypleResult = getResponseResult(data.getExtras());
                        if (!joypleResult.isSuccess()) {
                            callback.onResult(JoypleResult.<IabPurchase>getFailResult(joypleResult));
                            return;
                        }

                        // purchaseData is the JSON that IabPurchase.setOnStoreV5 parses into the
                        // returned purchase.
                        String purchaseData = data.getStringExtra("purchaseData");
                        try {
                            IabPurchase purchase = new IabPurchase();
                            purchase.setOnStoreV5(purchaseData);
                            callback.onResult(JoypleResult.getSuccessResult(purchase));
                        } catch (JSONException e) {
                            callback.onResult(JoypleResult.<IabPurchase>getFailResult(2001, "응답 데이터 파싱 오류"));
                        }
                    }
                });
            }
        }, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<IabPurchase>getFailResult(result));
                }
            }
        });

    }

    /**
     * Consumes the purchase identified by its token. Success is reported only after the store
     * answers with response code 0.
     */
    @Override
    public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "OneStore Service consume 시작");

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Bundle result = null;
                try {
                    result = mService.consumePurchase(mApiVersion, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onResult(JoypleResult.<Void>getFailResult(-3501, "원스토어 서비스와 연결을 할 수 없습니다."));
                    return;
                }

                JoypleResult<Void> joypleResult = getResponseResult(result);
                if (!joypleResult.isSuccess()) {
                    return;
                }

                JoypleLogger.d(TAG + "OneStore Service consume 성공");
                callback.onResult(JoypleResult.<Void>getSuccessResult());
            }
        }, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
            }
        });
    }

    /**
     * This store offers no external payment path, so both external-payment methods fail
     * immediately with -500.
     */
    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        callback.onResult(JoypleResult.<List<GoogleExternalPayment>>getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, JoypleResultCallback<IabPurchase> callback) {
        callback.onResult(JoypleResult.<IabPurchase>getFailResult(-500, "Not Supported AP"));
    }

    /**
     * Returns false because this class receives its activity results through ActivityResultHelper
     * listeners rather than through this hook.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }


    /**
     * Shared entry point for service requests. If binding fails, it shows the install/update
     * dialog and, once that dialog's rebind succeeds, runs the runnable without calling
     * checkBillingSupported. If binding succeeds, checkBillingSupported runs first and may itself
     * lead through the login or update dialog. callback receives failures only, so each runnable
     * must report success itself.
     */
    private void executeServiceRequest(final Runnable runnable, final JoypleResultCallback<Void> callback) {

        startServiceConnection(new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // Any failure from startServiceConnection leads to the install/update dialog, not
                // just code 1011.
                if (!result.isSuccess()) {
                    updateOrInstallDialog(new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            if (!result.isSuccess()) {
                                callback.onResult(result);
                                return;
                            }

                            if (runnable != null) {
                                JoypleThreadManager.getInstance().execute(runnable);
                            }
                        }
                    });
                } else {
                    checkBillingSupported(new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            if (!result.isSuccess()) {
                                callback.onResult(result);
                                return;
                            }

                            if (runnable != null) {
                                JoypleThreadManager.getInstance().execute(runnable);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Calls isBillingSupported on a JoypleThreadManager thread, since it is a remote binder call.
     * A result of 1011 (raw 11) opens the update/install dialog and 1010 (raw 10) opens the login
     * dialog. Both receive this same callback, so a successful update or login ends with the
     * result of a fresh binding.
     */
    private void checkBillingSupported(final JoypleResultCallback<Void> callback) {


        JoypleLogger.d(TAG + "checkBillingSupported 시작");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    response = mService.isBillingSupported(mApiVersion, mContext.getPackageName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onResult(JoypleResult.<Void>getFailResult(-3501, "원스토어 서비스와 연결을 할 수 없습니다."));
                    return;
                }

                // The int overload wraps the code in a Bundle so the same code table applies.
                JoypleResult<Void> result = getResponseResult(response);
                if (!result.isSuccess()) {

                    if (result.getErrorCode() == 1011) {
                        updateOrInstallDialog(callback);
                    } else if (result.getErrorCode() == 1010) {
                        oneStoreLoginDialog(callback);
                    } else {
                        callback.onResult(result);
                    }
                    return;
                }

                callback.onResult(result);
            }
        };

        JoypleThreadManager.getInstance().execute(runnable);
    }

    /**
     * Reports success at once when already bound. Otherwise it creates a new connection and binds
     * with BIND_AUTO_CREATE; the callback fires from onServiceConnected, which Android calls on
     * the main thread. If the service cannot be resolved, it fails with 1011, the same code
     * getResponseResult uses when an update is needed.
     */
    private void startServiceConnection(final JoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "Starting in-app billing setup.");

        if (isIabServiceInitialized()) {
            callback.onResult(JoypleResult.<Void>getSuccessResult());
            return;
        }

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both fields on disconnect makes the next request rebind instead of
                // using a dead proxy.
                mService = null;
                mServiceConnection = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface turns the raw binder into the typed proxy that every remote call in
                // this class uses.
                mService = IInAppPurchaseService.Stub.asInterface(service);

                callback.onResult(JoypleResult.<Void>getSuccessResult());
            }
        };

        try {
            mContext.bindService(buildIapServiceIntent(), mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (ClassNotFoundException e) {
            // The connection is cleared because binding never started, so stopIabService will not
            // try to unbind it.
            mServiceConnection = null;
            callback.onResult(JoypleResult.<Void>getFailResult(1011, "원스토어 서비스앱의 인스톨/업데이트가 필요합니다"));
        }
    }

    /**
     * Builds an explicit intent naming package, class and action. A null from resolveService means
     * no such service is installed, and this is signalled to startServiceConnection by throwing
     * ClassNotFoundException.
     */
    private Intent buildIapServiceIntent() throws ClassNotFoundException {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(ONESTORE_APP_PACKAGE, ONESTORE_APP_CLASS));
        intent.setAction("com.onestore.extern.iap.InAppBillingService.ACTION");
        // 서비스를 찾을 수 없으면 bind 전에 예외로 알린다.
        if (mContext.getPackageManager().resolveService(intent, 0) == null) {
            throw new ClassNotFoundException();
        }
        return intent;
    }

    /**
     * Asks the user to log in. On confirm, it runs the login screen, then clears the binding
     * fields and binds again, passing that bind's result on. Cancel reports code 1.
     */
    private void oneStoreLoginDialog(final JoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "원스토어 로그인 시작");
        JoypleDialog.Builder builder = new JoypleDialog.Builder(mActivity)
                .setTitle(0xFF222222, "원스토어")
                .setMainContent(0xFF666666, "원스토어 로그인 후 구매가 가능합니다\n 원스토어 로그인 하시겠습니까?")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        oneStoreLogin(new JoypleResultCallback<Void>() {
                            @Override
                            public void onResult(JoypleResult<Void> result) {
                                if (!result.isSuccess()) {
                                    callback.onResult(result);
                                    return;
                                }

                                // 다시 시작하기 위해 초기화
                                mService = null;
                                mServiceConnection = null;
                                startServiceConnection(new JoypleResultCallback<Void>() {
                                    @Override
                                    public void onResult(JoypleResult<Void> result) {
                                        callback.onResult(result);
                                    }
                                });
                            }
                        });
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {

                        callback.onResult(JoypleResult.<Void>getFailResult(1, "결제가 취소되었습니다."));
                    }
                });

        // The builder is made on the calling thread, often a JoypleThreadManager thread from
        // checkBillingSupported, but the dialog must be shown on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }


    /**
     * Fetches the login intent on a JoypleThreadManager thread and launches it. The login screen's
     * returned extras decide the result through getResponseResult, so store code 0 means the login
     * succeeded.
     */
    private void oneStoreLogin(final JoypleResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle result = null;
                try {
                    result = mService.getLoginIntent(mApiVersion, mContext.getPackageName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onResult(JoypleResult.<Void>getFailResult(-3501, "원스토어 서비스와 연결을 할 수 없습니다."));
                    return;
                }

                JoypleResult<Void> joypleResult = getResponseResult(result);
                if (!joypleResult.isSuccess()) {
                    callback.onResult(joypleResult);
                    return;
                }

                // The launchable login screen is returned in the bundle under loginIntent.
                Intent intent = result.getParcelable("loginIntent");
                ActivityResultHelper.startActivityForResult(mActivity, REQUEST_CODE_LOGIN, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (data == null) {
                            callback.onResult(JoypleResult.<Void>getFailResult(2001, "응답 데이터 파싱 오류.(원스토어에서 데이터를 보내지 않음)"));
                            return;
                        }

                        JoypleResult<Void> result = getResponseResult(data.getExtras());
                        callback.onResult(result);
                    }
                });
            }
        };

        JoypleThreadManager.getInstance().execute(runnable);
    }

    /**
     * Picks update wording when the service package is present and install wording when it is
     * absent. Confirming runs oneStoreUpdateOrInstall and then rebinds exactly as the login dialog
     * does; cancel reports code 1.
     */
    private void updateOrInstallDialog(final JoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "원스토어 업데이트/인스톨 시작");

        String message;
        String posButton;

        if (isServiceInstalled()) {
            message = "원스토어 서비스 업데이트 후 구매가 가능합니다.\n원스토어 서비스를 업데이트하시겠습니까?";
            posButton = "업데이트";
        } else {
            message = "원스토어 서비스 설치 후 구매가 가능합니다.\n원스토어 서비스를 설치하시겠습니까?";
            posButton = "확인";
        }

        JoypleDialog.Builder builder = new JoypleDialog.Builder(mActivity)
                .setTitle(0xFF222222, "원스토어")
                .setMainContent(0xFF666666, message)
                .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        oneStoreUpdateOrInstall(new JoypleResultCallback<Void>() {
                            @Override
                            public void onResult(JoypleResult<Void> result) {
                                if (!result.isSuccess()) {
                                    callback.onResult(result);
                                    return;
                                }

                                // 다시 시작하기 위해 초기화
                                mService = null;
                                mServiceConnection = null;
                                startServiceConnection(new JoypleResultCallback<Void>() {
                                    @Override
                                    public void onResult(JoypleResult<Void> result) {
                                        callback.onResult(result);
                                    }
                                });
                            }
                        });
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {

                        callback.onResult(JoypleResult.<Void>getFailResult(1, "취소되었습니다."));
                    }
                });

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Opens the store's download guide page with ACTION_VIEW. When the user comes back, the
     * outcome is decided by whether the service package is now installed, not by resultCode. Any
     * exception while launching is reported as -3501.
     */
    private void oneStoreUpdateOrInstall(final JoypleResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp"));
                    ActivityResultHelper.startActivityForResult(mActivity, REQUEST_CODE_UPDATE_INSTALL, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            // Returning without the package installed counts as a cancel, code 1.
                            if (!isServiceInstalled()) {
                                callback.onResult(JoypleResult.<Void>getFailResult(1, "취소되었습니다."));
                                return;
                            }

                            callback.onResult(JoypleResult.<Void>getSuccessResult());
                        }
                    });
                } catch (Exception e) {
                    callback.onResult(JoypleResult.<Void>getFailResult(-3501,
                            "원스토어 서비스 설치/업데이트 페이지 이동 중 알 수 없는 오류가 발생하였습니다."));
                }
            }
        };

        JoypleThreadManager.getInstance().execute(runnable);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is turned into
     * false.
     */
    private boolean isServiceInstalled() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(ONESTORE_APP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        if (packageInfo != null)
            return true;
        else
            return false;
    }

    /**
     * Parses each entry as a JSON object and copies type, productId and title as strings. price is
     * read as an int and turned into text, so {"price":1100} gives "1100" and a missing price
     * gives "0"; the currency is always KRW. A null list yields an empty list, and malformed JSON
     * throws to the caller, which reports 2001.
     */
    private List<IabSkuDetails> getProductInfoInventory(List<String> itemDetailsList) throws JSONException {

        List<IabSkuDetails> productList = new ArrayList<>();

        if (itemDetailsList != null) {
            for (String productDetails : itemDetailsList) {
                JSONObject jsonData = new JSONObject(productDetails);
                productList.add(new IabSkuDetails(
                        jsonData.optString("type"),
                        jsonData.optString("productId"),
                        jsonData.optString("title"),
                        "",
                        jsonData.optInt("price") + "",
                        -1,
                        "KRW"));
            }
        }
        return productList;
    }

    /**
     * Lets int-returning remote calls share the Bundle-based code table below.
     */
    private JoypleResult<Void> getResponseResult(int responseCode) {
        Bundle result = new Bundle();
        result.putInt("responseCode", responseCode);
        return getResponseResult(result);
    }

    /**
     * Turns a store response bundle into a JoypleResult: status 1 for success, otherwise status 0
     * with an error code and message. A null bundle is reported as parse error 2001.
     */
    private JoypleResult<Void> getResponseResult(Bundle result) {
        JoypleResult.Builder<Void> builder = new JoypleResult.Builder<Void>();
        if (result == null) {
            // 응답 데이터 파싱 오류.
            return builder.status(0)
                    .error(2001, "응답 데이터 파싱 오류.")
                    .build();
        }

        // result 판별 (원스토어 응답 코드 + 1000)
        int code = result.getInt("responseCode") + 1000;
        // The store's raw code plus 1000 picks the case: raw 0 becomes 1000 (success) and raw 1 to
        // 12 become 1001 to 1012. Bundle.getInt returns 0 for a missing key, so a bundle without
        // responseCode maps to 1000.
        switch (code) {
            case 1000:

                return builder.status(1).build();
            case 1001:
                // 결제가 취소되었습니다.

                return builder.status(0)
                        .error(code, "결제가 취소되었습니다.")
                        .build();
            case 1002:
                // 단말 또는 서버 네트워크 오류가 발생하였습니다.
                return builder.status(0)
                        .error(code, "단말 또는 서버 네트워크 오류가 발생하였습니다.")
                        .build();
            case 1003:
                // 구매 처리 과정에서 오류가 발생하였습니다.
                return builder.status(0)
                        .error(code, "구매 처리 과정에서 오류가 발생하였습니다.")
                        .build();
            case 1004:
                // 상품이 판매중이 아니거나 구매할 수 없는 상태입니다.
                return builder.status(0)
                        .error(code, "상품이 판매중이 아니거나 구매할 수 없는 상태입니다.")
                        .build();
            case 1005:
                // 올바르지 않은 구매 요청입니다.
                return builder.status(0)
                        .error(code, "올바르지 않은 구매 요청입니다.")
                        .build();

            case 1006:
                // 정의되지 않은 기타 오류가 발생했습니다.

                return builder.status(0)
                        .error(code, "정의되지 않은 기타 오류가 발생했습니다.")
                        .build();
            case 1007:
                // 이미 아이템을 소유하고 있습니다.
                return builder.status(0)
                        .error(code, "이미 아이템을 소유하고 있습니다.")
                        .build();
            case 1008:
                // 아이템을 소유하고 있지 않아 comsume 할 수 없습니다.
                return builder.status(0)
                        .error(code, "아이템을 소유하고 있지 않아 comsume 할 수 없습니다.")
                        .build();
            case 1012:
                // 비정상 앱에서 결제가 요청되었습니다.
                return builder.status(0)
                        .error(code, "비정상 앱에서 결제가 요청되었습니다.")
                        .build();

            case 1009:
                // 결제 가능 여부 및 결제 수단 확인 후 다시 결제해주세요.
                return builder.status(0)
                        .error(code, "결제 가능 여부 및 결제 수단 확인 후 다시 결제해주세요.")
                        .build();

            case 1010:
                // 구매를 위해 원스토어 로그인이 필요합니다.
                return builder.status(0)
                        .error(code, "구매를 위해 원스토어 로그인이 필요합니다.")
                        .build();

            case 1011:
                // 원스토어 서비스앱의 업데이트가 필요합니다.
                return builder.status(0)
                        .error(code, "원스토어 서비스앱의 업데이트가 필요합니다.")
                        .build();

            // Shifted codes outside 1000 to 1012 land here. Raw 1002, 1003 and 1004 become 2002,
            // 2003 and 2004 with their own messages. Any other value keeps its shifted code with
            // the generic message; for example, raw -1 becomes 999.
            default:
                // 구매정보의 서명 검증 에러 (2002)
                if (code == 2002) {
                    return builder.status(0)
                            .error(code, "구매정보의 서명 검증 에러.")
                            .build();
                }
                // 정상적이지 않는 파라미터 입력 (2003)
                if (code == 2003) {
                    return builder.status(0)
                            .error(code, "정상적이지 않는 파라미터 입력.")
                            .build();
                }
                // 정의되지 않는 에러 (2004)
                if (code == 2004) {
                    return builder.status(0)
                            .error(code, "정의되지 않는 에러.")
                            .build();
                }

                // 정의되지 않은 기타 오류가 발생했습니다.
                return builder.status(0)
                        .error(code, "정의되지 않은 기타 오류가 발생했습니다.")
                        .build();
        }
    }
}
