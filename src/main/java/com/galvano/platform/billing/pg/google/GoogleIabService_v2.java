/*
 * Wraps the Play Billing Library client behind the platform's billing service interface. It
 * connects the client, queries product details, lists owned purchases, launches purchase flows,
 * and acknowledges or consumes purchases. Queries, consumes and purchase flows all go through
 * executeServiceRequest, which reconnects first when the client is not connected. One lock-guarded
 * async flag lets only one purchase flow or parallel detail query run at a time: buyItem takes it
 * and endPurchaseFlow releases it. A local record is saved before each billing flow opens, so
 * purchases that finish later, or without a matching flow, can be matched back and acknowledged.
 */
package com.galvano.platform.billing.pg.google;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleIabAPI;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataInfo;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIabService_v2 implements PurchasesUpdatedListener, IIabService {
    
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleIabService_v2.class);

    /**
     * Carries an error code and message out of flagStartAsync when another operation already holds
     * the async flag. Callers turn it into a failed result with the same code and message.
     */
    class IabAsyncInProgressException extends Exception {
        private int mErrorCode;
        private String mErrorMessage;

        IabAsyncInProgressException(int errorCode, String errorMessage) {
            super(errorMessage);
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }
        public int getErrorCode() {
            return mErrorCode;
        }
        public String getErrorMessage() {
            return mErrorMessage;
        }
    };

    /**
     * Guards mAsyncInProgress and mAsyncOperation together, so checking and setting the flag
     * happen atomically. mAsyncOperation holds the running operation's name for the busy message.
     */
    private final Object mAsyncInProgressLock = new Object();
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    
    /**
     * Built in the constructor with this object as its purchase listener, so every flow result
     * arrives in onPurchasesUpdated. stopIabService ends its connection and clears it.
     */
    private BillingClient mBillingClient;
    /**
     * mRequestItem and mPurchaseCallback describe the purchase flow now open. purchaseFlow sets
     * them only after product details are found; endPurchaseFlow clears them.
     */
    private JoypleInAppItem mRequestItem;
    private JoypleResultCallback<IabPurchase> mPurchaseCallback;
    private Activity mActivity;
    /**
     * Becomes true only when setup answers 0 and false on disconnect. executeServiceRequest reads
     * it to decide whether to reconnect.
     */
    private boolean mIsServiceConnected;
    /**
     * Holds the code from the last setup. It starts at -1, so isIabServiceInitialized reports
     * false until a setup has finished.
     */
    private int mBillingClientResponseCode = -1;
    /**
     * Purchases that have no local request record and no order id, keyed by product id. A second
     * such purchase of the same product replaces the first. checkInAppLocalData fills it and
     * buyItemWithExternalPayment removes entries once redeemed.
     */
    private HashMap<String, GoogleExternalPayment> mExternalPaymentProductIDs = new HashMap<>();
    /**
     * Total device memory in MiB, or 0 when unknown. enableParallelItemDetails uses it to choose
     * parallel detail queries.
     */
    private long mTotalRAM = 0;

    public GoogleIabService_v2(Activity activity) {
        mActivity = activity;
        // enablePendingPurchases lets purchases in the pending state reach onPurchasesUpdated,
        // where handlePurchase stores them for later completion.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        // The local purchase store is set up here, before any flow can save or read records.
        GoogleLocalDataManager.getInstance().initialize(activity);


        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        if(activityManager != null) {
            // MemoryInfo.totalMem exists only from API 16, so older devices keep 0, which disables
            // parallel detail queries.
            if (Build.VERSION.SDK_INT < 16) {
                mTotalRAM = 0;
            } else {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // Divides bytes by 1048576 (1024 × 1024) to get MiB. For example, 3221225472 bytes
                // gives 3072, which is above the 2100 threshold.
                mTotalRAM = memoryInfo.totalMem / 1048576L;
            }
        }
    }

    /**
     * This client reports results through onPurchasesUpdated rather than activity results, so
     * returning false leaves every activity result to other handlers.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean isIabServiceInitialized() {
        // Ready only when the last setup returned 0 and no disconnect has been reported since.
        return (mBillingClientResponseCode == 0)  && mIsServiceConnected;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void startIabService(final JoypleResultCallback<Void> callback) {
        // The runnable runs once setup finishes, whatever the outcome. A failed setup is reported
        // with its own response code as the error code.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                if(mBillingClientResponseCode == 0) {
                    callback.onResult(JoypleResult.getSuccessResult());
                } else {
                    callback.onResult(JoypleResult.getFailResult(mBillingClientResponseCode, "Google Error ( " + mBillingClientResponseCode + " )"));
                }
            }
        });
    }

    /**
     * Starts a connection and runs the runnable after setup, even when setup failed. Requests
     * queued this way therefore still execute.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // Stored before the runnable runs, so startIabService's runnable reads this
                // setup's code and not an older one.
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == 0) {
                    mIsServiceConnected = true;
                }

                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. The next executeServiceRequest sees it and reconnects
                // before running its request.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * When connected, the request runs on the shared thread manager. Otherwise it runs inside the
     * setup callback once reconnection has finished.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            JoypleThreadManager.getInstance().execute(runnable);
        } else {
            startServiceConnection(runnable);
        }
    }

    @Override
    public void stopIabService() {
        JoypleLogger.d(TAG + "Destroying GoogleIabService.");
        // Only a ready client is ended and dropped.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }


    /**
     * product id info query.
     *
     * @param list
     */
    @Override
    public void requestItemDetails(final boolean isSubscription, final List<String> list, JoypleResultCallback<List<IabSkuDetails>> callback) {
        // enableParallelItemDetails decides between chunked concurrent requests and one request
        // for the whole list.
        if(enableParallelItemDetails(list)) {
            queryItemDetailsWithParallel(isSubscription, list, callback);
        } else {
            queryItemDetailsWithSerial(isSubscription, list, callback);
        }
    }

    /**
     * Shared state for one parallel query: chunk count, finished-callback counter, last error
     * code, and a queue of successful chunk lists. It is rebuilt at the start of each parallel
     * query, and the async flag keeps two such queries from overlapping.
     */
    private int mRequestItemInfoSize = 0;
    private AtomicInteger mGetItemInfoCnt;

    private AtomicInteger mRequestResponseCode;
    private BlockingQueue<List<IabSkuDetails>> mReceivedItemList;
    private final Object mRequestItemDetailsLock = new Object();

    /**
     * A list of 20 or fewer ids always goes serial. Past that, Huawei devices go serial and others
     * go parallel only above 2100 MiB. For example, 45 ids on a 3072 MiB device go parallel, while
     * the same list on 2048 MiB, or with memory unknown (0), goes serial.
     */
    private boolean enableParallelItemDetails(List<String> list) {

        if(list != null && list.size() <= 20) {
            return false;
        }

        if(Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            return false;
        } else {
            JoypleLogger.w(TAG + "Memory : " + mTotalRAM);
            return mTotalRAM > 2100 ? true : false;
        }
    }
    
    /**
     * Takes the async flag so only one parallel query runs. The callback of the last chunk to
     * report releases it.
     */
    private void queryItemDetailsWithParallel(final boolean isSubscription, final List<String> list, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        try {
            flagStartAsync("queryItemDetails");
        } catch (IabAsyncInProgressException e) {
            callback.onResult(JoypleResult.getFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                JoypleLogger.w(TAG + "Start ");


                ArrayList<ArrayList<String>> subList = new ArrayList<>();

                // Splits the list into chunks of 20. For example, 45 ids give minSize 2 and
                // remainSize 5, so the chunks are [0,20), [20,40) and [40,45).
                int minSize = list.size() / 20;
                int remainSize = list.size() % 20;

                for (int i = 0; i < minSize; i++) {
                    ArrayList<String> arrayList = new ArrayList<>();
                    for (String string : list.subList(i * 20, (i * 20) + 20)) {
                        arrayList.add(string);
                    }
                    subList.add(arrayList);
                }

                // A partial chunk is added only when there is a remainder, so 40 ids give exactly
                // two chunks.
                if (remainSize != 0) {
                    ArrayList<String> arrayList = new ArrayList<>();
                    for (String string : list.subList(minSize * 20, (minSize * 20) + remainSize)) {
                        arrayList.add(string);
                    }
                    subList.add(arrayList);
                }



                // Reset before any chunk starts, so every callback counts against this query's
                // totals. The queue's capacity equals the chunk count, so each successful chunk
                // list fits.
                mRequestItemInfoSize = subList.size();
                mGetItemInfoCnt = new AtomicInteger(0);
                mRequestResponseCode = new AtomicInteger(0);
                mReceivedItemList = new ArrayBlockingQueue<>(mRequestItemInfoSize);


                int executionCnt = 0;
                for (ArrayList<String> requestList : subList) {
                    executionCnt++;
                    JoypleLogger.w(TAG +
                            "Run ItemDetail Thread Cnt : " + executionCnt);

                    // Each chunk is sent as its own serial request. Chunks can finish in any order
                    // and on different threads, which is why the counter and code are atomic and
                    // results go through a blocking queue.
                    queryItemDetailsWithSerial(isSubscription, requestList, new JoypleResultCallback<List<IabSkuDetails>>() {
                        @Override
                        public void onResult(JoypleResult<List<IabSkuDetails>> result) {
                            // A failed chunk records its code; when several fail, the last one
                            // recorded is reported. A successful chunk with null content still
                            // counts as finished but adds no items.
                            if(!result.isSuccess()) {
                                JoypleLogger.w(TAG + "Error : " + result.getErrorCode());
                                mRequestResponseCode.set(result.getErrorCode());
                            } else {
                                if(result.getContent() == null) {
                                    JoypleLogger.w(TAG + "Error : " + result.getErrorCode());
                                } else {
                                    JoypleLogger.w(TAG + "가져온 아이템 갯수 : " + result.getContent().size());
                                    try {
                                        mReceivedItemList.put(result.getContent());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }


                            // Every callback increments the counter once, success or failure, so
                            // only the final callback sees the total equal the chunk count. With 3
                            // chunks, the third callback to arrive sees 3.
                            int total = mGetItemInfoCnt.incrementAndGet();
                            JoypleLogger.w(TAG + "total : " + total);
                            if(total == mRequestItemInfoSize) {
                                // Any recorded non-zero code fails the whole query and discards
                                // partial results. On success, lists are merged in the order
                                // chunks finished, not in input order.
                                if(mRequestResponseCode.get() == 0) {
                                    List<IabSkuDetails> resultList = new ArrayList<>();
                                    while(!mReceivedItemList.isEmpty()) {
                                        resultList.addAll(mReceivedItemList.poll());
                                    }
                                    // The flag is released before the caller is notified, so the
                                    // callback can start another async operation.
                                    mReceivedItemList = null;
                                    flagEndAsync();
                                    callback.onResult(JoypleResult.getSuccessResult(resultList));
                                } else {
                                    mReceivedItemList = null;
                                    flagEndAsync();
                                    callback.onResult(JoypleResult.getFailResult(mRequestResponseCode.get(), "Google Error ( " + mRequestResponseCode.get() + " )"));
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Sends one details request for all ids, using type "subs" or "inapp". This path does not take
     * the async flag. A non-zero response fails with that code. A successful null list becomes an
     * empty list, and any details whose JSON fails to parse are dropped without error.
     */
    private void queryItemDetailsWithSerial(final boolean isSubscription, final List<String> list, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder =  SkuDetailsParams.newBuilder();
                builder.setSkusList(list);
                if(isSubscription) {
                    builder.setType("subs");
                } else {
                    builder.setType("inapp");
                }
                
                mBillingClient.querySkuDetailsAsync(builder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                int responseCode = billingResult.getResponseCode();
                                if(responseCode != 0) {
                                    callback.onResult(JoypleResult.getFailResult(responseCode, "Google Error ( " + responseCode + " )"));
                                } else {
                                    List<IabSkuDetails> resultSkuDetailsList = new ArrayList<>();

                                    if(skuDetailsList != null) {

                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            try {
                                                final IabSkuDetails iabSkuDetails = new IabSkuDetails(skuDetails.getType(), skuDetails.getOriginalJson());
                                                resultSkuDetailsList.add(iabSkuDetails);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    callback.onResult(JoypleResult.getSuccessResult(resultSkuDetailsList));
                                }
                            }
                        });
            }
        });
    }

    /**
     * It returns the all list of purchase history query that has not been consumed.
     *
     * @param callback
     */
    @Override
    public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {
        // The runnable can block for a while, because checkInAppLocalData waits on a latch for
        // local lookups and acknowledgements before returning.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                long start = System.currentTimeMillis();

                // queryPurchases returns synchronously, and its elapsed time is logged.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases("inapp");
                JoypleLogger.i(TAG + "Querying purchases inapp elapsed time: " 
                        + (System.currentTimeMillis() - start) + "ms");

                int responseCode = purchasesResult.getResponseCode();

                // An in-app query error fails the whole call, so subscriptions are not queried.
                if(responseCode != 0) {
                    String errorMessage = "queryPurchases() got an error response code : " + purchasesResult.getResponseCode();
                    JoypleLogger.w(TAG + errorMessage);
                    callback.onResult(JoypleResult.getFailResult(purchasesResult.getResponseCode(), errorMessage));
                    return;
                }

                IabInventory iabInventory = new IabInventory();

                // Only purchases in state 1 (PURCHASED) are collected; pending ones are skipped.
                // An acknowledged purchase with an order id is added as is. An acknowledged
                // purchase without an order id but with a developer payload is added with a built
                // order id. Any other purchase, acknowledged or not, goes to checkInAppLocalData.
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    try {
                        JoypleLogger.i(TAG + "Not Consume purchases Item Info : " + purchase.toString());
                        //구글 결제 성공.
                        if (purchase.getPurchaseState() == 1) {
                            if(purchase.isAcknowledged()) {
                                if(purchase.getOrderId().isEmpty()) {
                                    if(purchase.getDeveloperPayload().isEmpty()) {
                                        checkInAppLocalData(purchase, iabInventory);
                                    } else {
                                        IabPurchase iabPurchase = new IabPurchase();
                                        iabPurchase.setGoogle("inapp", purchase.getOriginalJson(), purchase.getSignature());
                                        // The order id takes the form "paymentKey.userKey", using
                                        // keys read from the purchase JSON by setGoogle.
                                        // inappBillingResult builds ids the same way.
                                        iabPurchase.setCustomOrderId(iabPurchase.getPaymentKey() + "." + iabPurchase.getUserKey());

                                        iabInventory.addPurchase(iabPurchase);

                                    }
                                } else {
                                    IabPurchase iabPurchase = new IabPurchase();
                                    iabPurchase.setGoogle("inapp", purchase.getOriginalJson(), purchase.getSignature());

                                    iabInventory.addPurchase(iabPurchase);
                                }
                                //pending
                            } else {
                                // An unacknowledged purchase needs its saved request record before
                                // it can be acknowledged, so it is resolved through the local
                                // store.
                                checkInAppLocalData(purchase, iabInventory);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Subscriptions are queried only when the client supports the feature. A
                // subscription query error is logged, and the inventory is still returned with the
                // in-app purchases.
                if (areSubscriptionsSupported()) {

                    Purchase.PurchasesResult purchasesSubscriptionResult = mBillingClient.queryPurchases("subs");
                    JoypleLogger.i(TAG + "Querying purchases subs elapsed time: " 
                            + (System.currentTimeMillis() - start) + "ms");

                    if (purchasesSubscriptionResult.getResponseCode() != 0 || purchasesSubscriptionResult.getPurchasesList() == null) {
                        JoypleLogger.e(TAG + "Got an error response trying to query subscription purchases");
                    } else {
                        for (Purchase purchase : purchasesSubscriptionResult.getPurchasesList()) {
                            try {
                                JoypleLogger.i(TAG + "Subscription purchases Item Info : " + purchase.toString());
                                //구글 결제 성공.
                                if(purchase.getPurchaseState() == 1) {
                                    // Acknowledged subscriptions are added directly;
                                    // unacknowledged ones go through the same local-record lookup
                                    // as in-app purchases.
                                    if(purchase.isAcknowledged()) {
                                        IabPurchase iabPurchase = new IabPurchase();
                                        iabPurchase.setGoogle("subs", purchase.getOriginalJson(), purchase.getSignature());
                                        iabInventory.addPurchase(iabPurchase);
                                    } else {
                                        checkInAppLocalData(purchase, iabInventory);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Signals a status when any unmatched purchase is stored. The map persists across
                // calls, so this also fires for entries left from earlier queries.
                if(mExternalPaymentProductIDs.size() > 0) {
                    JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.BILLING_GOOGLE_EXTERNAL_PAYMENT);
                }

                // Reports success even when the subscription query failed.
                callback.onResult(JoypleResult.getSuccessResult(iabInventory));
            }
        });
    }

    /**
     * Blocks the calling thread on a latch of count 1 until the purchase is resolved. The first
     * local record with the same product id is acknowledged with its stored request item. On
     * success the purchase joins the inventory; on failure it is consumed. Either way the record
     * is deleted. With no matching record, a purchase without an order id is kept as an external
     * payment, and one with an order id is consumed. Exceptions are swallowed, and the purchase is
     * then simply left out of the inventory.
     */
    private void checkInAppLocalData(final Purchase purchase, final IabInventory iabInventory) {
        try {
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            GoogleLocalDataManager.getInstance().getPurchaseLocalData(new JoypleResultCallback<List<GoogleLocalDataInfo>>() {
                @Override
                public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                    boolean isWriteData = false;
                    for(GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                        if(purchase.getSku().equals(googleLocalDataInfo.getProductID())) {
                            isWriteData = true;
                            inappBillingResult(googleLocalDataInfo.getRequestInappItem(), purchase,
                                    new JoypleResultCallback<IabPurchase>() {
                                        @Override
                                        public void onResult(JoypleResult<IabPurchase> result) {
                                            if (!result.isSuccess()) {
                                                
                                                try {
                                                    JoypleLogger.d(TAG + "test google responseCode : " + result.getErrorCode());
                                                    IabPurchase retryPurchaseData = new IabPurchase();
                                                    retryPurchaseData.setGoogle("inapp", purchase.getOriginalJson(), purchase.getSignature());
                                                    consume(retryPurchaseData, null);
                                                } catch (JSONException e1) {
                                                }
                                            } else {
                                                iabInventory.addPurchase(result.getContent());
                                            }
                                            // The record is deleted after both success and
                                            // failure, so a later query does not try to
                                            // acknowledge this purchase again.
                                            GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                                            // The matched branch counts down only here, inside the
                                            // acknowledgement callback, so the await below also
                                            // waits for the acknowledgement.
                                            countDownLatch.countDown();
                                        }
                                    });
                            break;
                        }
                    }

                    if (!isWriteData) {
                        if (purchase.getOrderId().isEmpty()) {
                            // Stored as a promotion-type external payment with the purchase's
                            // original JSON. buyItemWithExternalPayment later rebuilds the
                            // purchase from that JSON.
                            mExternalPaymentProductIDs.put(purchase.getSku(),
                                    new GoogleExternalPayment(GoogleExternalPayment.PaymentType.GOOGLE_PROMOTION, purchase.getSku(), "inapp", purchase.getOriginalJson()));
                        } else {
                            try {
                                IabPurchase retryPurchaseData = new IabPurchase();
                                retryPurchaseData.setGoogle("inapp", purchase.getOriginalJson(), purchase.getSignature());
                                consume(retryPurchaseData, null);
                            } catch (JSONException e1) {
                            }
                        }
                        // Only the unmatched branch counts down here. Each call therefore counts
                        // the latch down exactly once, on one path or the other.
                        countDownLatch.countDown();
                    }
                }
            });
            countDownLatch.await();
        } catch (Exception ex) {
        }
    }

    /**
     * Buy an item. Launch the purchase flow to buy
     * JoypleInAppItem items.
     *
     * @param iabActivity
     * @param item
     * @param callback
     */
    @Override
    public void buyItem(final Activity iabActivity, final JoypleInAppItem item, final JSONObject pgExtraData, final JoypleResultCallback<IabPurchase> callback) {
        // Takes the async flag first and fails at once when another operation holds it. Next,
        // checkSubsPurchase screens subscriptions, then purchaseFlow opens the flow. The wrapper
        // callback below becomes mPurchaseCallback, so results from onPurchasesUpdated also pass
        // through it.
        try {
            flagStartAsync("launchPurchaseFlow");
        } catch (IabAsyncInProgressException e) {
            callback.onResult(JoypleResult.getFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }
        checkSubsPurchase(item, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.getFailResult(result));
                    return;
                }

                purchaseFlow(item, new JoypleResultCallback<IabPurchase>() {
                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
                        // Only failures release the flag here. On a successful purchase,
                        // endPurchaseFlow releases it after handlePurchase.
                        if(!result.isSuccess()) {
                            flagEndAsync();
                        }
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Items of type "inapp" pass at once. For subscriptions, it loads the inventory through
     * requestPurchase and fails with -3421 when an owned subscription with the same product id
     * carries a different user key. For example, a subscription owned by user A blocks user B but
     * not user A. A failed inventory query passes its error through.
     */
    private void checkSubsPurchase(final JoypleInAppItem item , final JoypleResultCallback<Void> callback) {

        if(item.getItemType().equals("inapp")) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        requestPurchase(new JoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> historyResult) {
                if (!historyResult.isSuccess()) {
                    callback.onResult(JoypleResult.getFailResult(historyResult));
                    return;
                }

                boolean isSubsCheckSuccess = true;
                IabInventory iabInventory = historyResult.getContent();
                if (iabInventory != null && iabInventory.getAllPurchases() != null) {
                    for (IabPurchase purchaseItem : iabInventory.getAllPurchases()) {
                        if (purchaseItem.getItemType().equals("subs")) {
                            if (purchaseItem.getProductId().equals(item.getProductId())
                                    && !purchaseItem.getUserKey().equals(Profile.getLoginUserKey())) {
                                JoypleLogger.d(TAG + "Purchase Data : " + purchaseItem.toString());
                                //계정이 다름.
                                isSubsCheckSuccess =false;
                                break;
                            }
                        }
                    }
                }

                if(!isSubsCheckSuccess) {
                    callback.onResult(JoypleResult.getFailResult(-3421, "You already own a subscription product."));
                } else {
                    callback.onResult(JoypleResult.getSuccessResult());
                }

            }
        });
    }

    /**
     * Fetches details for the single product, using the item type as the query type. An empty
     * result fails with code 4, the library's ITEM_UNAVAILABLE. Before launch, it stores the item
     * and callback for onPurchasesUpdated and saves a local record, so a record exists whatever
     * the flow's outcome.
     */
    private void purchaseFlow(final JoypleInAppItem item, final JoypleResultCallback<IabPurchase> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                List<String> skuList = new ArrayList<String>();
                skuList.add(item.getProductId());
                SkuDetailsParams.Builder builder =  SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(item.getItemType());

                mBillingClient.querySkuDetailsAsync(builder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                int responseCode = billingResult.getResponseCode();
                                if(responseCode != 0) {

                                    callback.onResult(JoypleResult.getFailResult(responseCode, "Google Error ( " + responseCode + " )"));
                                } else {
                                    if(skuDetailsList.size() == 0) {
                                        callback.onResult(JoypleResult.getFailResult(4, "Google Error ( 4 )"));
                                        //ITEM_UNAVAILABLE
                                    } else {
                                        mRequestItem = item;
                                        mPurchaseCallback = callback;


                                        GoogleLocalDataInfo googleLocalDataInfo =
                                                GoogleLocalDataInfo.newBuilder().joypleInAppItem(mRequestItem).build();
                                        GoogleLocalDataManager.getInstance().savePurchaseData(googleLocalDataInfo);

                                        BillingFlowParams.Builder flowParams =
                                                BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0));

                                        // The flow launches on the activity given to the
                                        // constructor; the activity passed to buyItem is not used.
                                        mBillingClient.launchBillingFlow(mActivity, flowParams.build());
                                    }
                                }
                            }
                        });

            }
        });
    }

    @Override
    public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                // Consumes by the purchase's token. A null callback is allowed: the consumes
                // started inside this class pass null and ignore the result.
                ConsumeParams.Builder builder =  ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken());
                ConsumeResponseListener listener = new ConsumeResponseListener(){
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {

                        int responseCode = billingResult.getResponseCode();

                        if(responseCode != 0) {

                            if(callback != null) {
                                callback.onResult(JoypleResult.getFailResult(billingResult.getResponseCode(), "Google Error ( " + billingResult.getResponseCode() + " )"));
                            }
                        } else {
                            if(callback != null) {
                                callback.onResult(JoypleResult.getSuccessResult());
                            }
                        }
                    }
                };

                mBillingClient.consumeAsync(builder.build(), listener);
            }
        });
    }

    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
    	// Copies the current values, so the caller's list is unaffected by later changes to the
    	// map.
    	List<GoogleExternalPayment> googleExternalPaymentList = new ArrayList<>(mExternalPaymentProductIDs.values());
        callback.onResult(JoypleResult.getSuccessResult(googleExternalPaymentList));
    }

    @Override
    public void buyItemWithExternalPayment(final String productId, final String userKey, final String developerPayload, final JoypleResultCallback<IabPurchase> callback) {
        // Fails with -3523 when no external payments are stored and with -3524 when none matches
        // the product id. Otherwise it requests a payment token, acknowledges the rebuilt
        // purchase, saves the receipt, and only then removes the entry and consumes the purchase.
        // If any earlier step fails, the entry stays for a later attempt.
        if (mExternalPaymentProductIDs.size() == 0) {
            callback.onResult(JoypleResult.getFailResult(-3523, "No external billing list"));
            return;
        }
        List<GoogleExternalPayment> externalProductItemList = new ArrayList<>(mExternalPaymentProductIDs.values());
        GoogleExternalPayment findExternalPayment = null;
        for (GoogleExternalPayment externalItem : externalProductItemList) {
            if (productId.equals(externalItem.getProductId())) {
                findExternalPayment = externalItem;
                break;
            }
        }

        if (findExternalPayment == null) {
            callback.onResult(JoypleResult.getFailResult(-3524, ""));
            return;
        }

        final JoypleInAppItem requestInAppItem = JoypleInAppItem.createJoypleInAppItem(userKey, findExternalPayment.getItemType(), productId,
        		productId, 0, developerPayload);

        final GoogleExternalPayment finalFindExternalPayment = findExternalPayment;
        JoypleIabAPI.requestPaymentIabToken(requestInAppItem, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.getFailResult(result));
                    return;
                }

                JoypleLogger.d("[buyItemWithExternalPayment]requestPaymentIabToken onSuccessEvent");
                // The payment key from the token response lets inappBillingResult build a
                // "paymentKey.userKey" order id when the stored JSON has no order id.
                requestInAppItem.setPaymentKey(result.getContent().optString("payment_key"));

                try {
                    // The purchase is rebuilt from the stored JSON with an empty signature.
                    Purchase googlePurchase = new Purchase(finalFindExternalPayment.getOriginalJson(), "");
                    
                    GoogleIabService_v2.this.inappBillingResult(requestInAppItem, googlePurchase, new JoypleResultCallback<IabPurchase>() {
                        @Override
                        public void onResult(JoypleResult<IabPurchase> result) {
                            if (!result.isSuccess()) {
                                callback.onResult(result);
                                return;
                            }
                            final IabPurchase savePurchaseData = result.getContent();
                            JoypleIabAPI.requestSaveReceipt(savePurchaseData, new JoypleResultCallback<JSONObject>() {
                                @Override
                                public void onResult(JoypleResult<JSONObject> result) {
                                    if (!result.isSuccess()) {
                                        callback.onResult(JoypleResult.getFailResult(result));
                                        return;
                                    }
                                    JoypleLogger.d(TAG + "Google ExternalPurchase Save Recepit Success!");
                                    // The entry is removed and the consume is started, but its
                                    // result is not awaited; success is reported straight away.
                                    mExternalPaymentProductIDs.remove(requestInAppItem.getProductId());
                                    GoogleIabService_v2.this.consume(savePurchaseData, null);
                                    callback.onResult(JoypleResult.getSuccessResult(savePurchaseData));
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.getFailResult(-3502, "Failed to parse purchase data."));
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Response 0 handles only the first purchase in the list, and an empty list fails with
        // -3508. Code 7 means the item is already owned. Code 1 is a user cancel, which deletes
        // the request's local record by product id. Any other code fails with -3508 and puts the
        // code in the message. Every branch except a found purchase ends the flow with true.
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            //success or pending
            if (list == null || list.size() == 0) {
                if(mPurchaseCallback != null) {
                    mPurchaseCallback.onResult(JoypleResult.getFailResult(-3508, "IAB returned null purchaseData"));
                }
                endPurchaseFlow(true);
                return;
            }
            // handlePurchase decides whether this purchase belongs to the open flow or finished
            // outside it.
            handlePurchase(list.get(0));
        } else if (responseCode == 7) {
            //already item owned
            if(mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(7, "ITEM ALREADY OWNED"));
            }
            endPurchaseFlow(true);
        } else if (responseCode == 1) {
            //user cancel
            JoypleLogger.i(TAG + "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // The record saved by purchaseFlow is removed by product id before the caller hears of
            // the cancel.
            GoogleLocalDataManager.getInstance().deletePurchaseDataWithProductID(mRequestItem.getProductId());
            //TODO pending sku 방어로직으로.... Request Item 먼저 받아서 지우는 시점에서 무슨놈지울지 방어가 필요할거같음.
            if(mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(1, "User canceled."));
            }
            endPurchaseFlow(true);
        } else {
            //billing error
            if(mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(-3508, "Google Error ( " + responseCode + " )"));
            }
            endPurchaseFlow(true);
        }
    }

    /**
     * State 1 is PURCHASED and state 2 is PENDING. A purchase matching the open flow is
     * acknowledged with mRequestItem, and the flow ends with the acknowledgement's success. The
     * local record is therefore deleted only when acknowledgement succeeds, leaving failures for
     * requestPurchase to recover. Any other purchased item is matched to local records by order id
     * and finished through pendingBillingFinish, for example one stored earlier by the pending
     * branch below.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {

            if(checkInappBilling(purchase)) {
                inappBillingResult(mRequestItem, purchase, new JoypleResultCallback<IabPurchase>() {
                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
                        // checkInappBilling has already confirmed mPurchaseCallback is set.
                        mPurchaseCallback.onResult(result);
                        endPurchaseFlow(result.isSuccess());
                    }
                });
            } else {
                //check local data for sercer check.
                JoypleLogger.d(TAG + "외부 Google Purchase Success : " + purchase.toString());
                GoogleLocalDataManager.getInstance().getPurchaseLocalData(new JoypleResultCallback<List<GoogleLocalDataInfo>>() {
                    @Override
                    public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                        for(GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                            JoypleLogger.d(TAG + "Google Local Data : " + googleLocalDataInfo);
                            // Every record with the same order id is finished, not just the first.
                            if(googleLocalDataInfo.getOrderID().equals(purchase.getOrderId())) {
                                pendingBillingFinish(googleLocalDataInfo);
                            }
                        }
                    }
                });
            }

        } else if(purchase.getPurchaseState() == 2) {
            // Replaces the request record with one that also holds the Purchase, so a later update
            // can find it by order id. The caller gets -3522 at once, and the flow ends.
            JoypleLogger.d(TAG + "PENDING Purchase : " + purchase.toString());
            GoogleLocalDataManager.getInstance().deletePurchaseData(mRequestItem.getPaymentKey());
            GoogleLocalDataInfo googleLocalDataInfo =
                    GoogleLocalDataInfo.newBuilder().joypleInAppItem(mRequestItem).googlePurchase(purchase).build();
            GoogleLocalDataManager.getInstance().savePurchaseData(googleLocalDataInfo);

            if(mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(-3522, "PENDING Purchase!!"));
            }
            endPurchaseFlow(true);
        }
    }

    private void pendingBillingFinish(final GoogleLocalDataInfo googleLocalDataInfo) {
        JoypleLogger.d(TAG + "pending finish start");
        // Acknowledges with the stored purchase token and developer payload. On success it saves
        // the receipt, then consumes the purchase, deletes the record and signals pending success.
        // Any failure returns silently and keeps the record.
        AcknowledgePurchaseParams.Builder builder =  AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(googleLocalDataInfo.getGooglePurchase().getPurchaseToken())
            .setDeveloperPayload(googleLocalDataInfo.getGoogleDeveloperPayload());

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                if (responseCode != 0) {
                    //구글 컨솔용
                    //error
                    return;
                }

                try {
                    final IabPurchase pendingIabPurchase = new IabPurchase();
                    pendingIabPurchase.setGooglePending(googleLocalDataInfo.getGooglePurchase().getOriginalJson(),
                            googleLocalDataInfo.getGooglePurchase().getSignature(),
                            googleLocalDataInfo.getGoogleDeveloperPayload());

                    JoypleIabAPI.requestSaveReceipt(pendingIabPurchase, new JoypleResultCallback<JSONObject>() {
                        @Override
                        public void onResult(JoypleResult<JSONObject> result) {
                            if (!result.isSuccess()) {
                                return;
                            }
                            JoypleLogger.d(TAG + "Google Pending Purchase Save Recepit Success!");
                            // The purchase is consumed only after the receipt is saved, so a
                            // failed save leaves it unconsumed and the record kept.
                            consume(pendingIabPurchase, null);
                            GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                            JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.BILLING_GOOGLE_PENDING_SUCCESS);
                        }
                    });

                } catch (JSONException e) {
                }

            }
        };


        mBillingClient.acknowledgePurchase(builder.build(), listener);

    }

    /**
     * True only while a flow is open (callback set) and the purchase's product id equals the
     * requested one.
     */
    private boolean checkInappBilling(Purchase purchase) {

        if(mPurchaseCallback == null) {
            return false;
        }

        return TextUtils.equals(mRequestItem.getProductId(), purchase.getSku());
    }

    private void inappBillingResult(final JoypleInAppItem item, final Purchase purchase, final JoypleResultCallback<IabPurchase> callback) {


        // Acknowledges with the item's developer payload. On success it builds the purchase from
        // the JSON and signature, then attaches the item's payment and user keys. When the JSON
        // has no order id, it builds one as "paymentKey.userKey", for example "pk1.u9". A JSON
        // parse failure is reported as -3502.
        AcknowledgePurchaseParams.Builder builder =  AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(item.getPGDeveloperPayload());

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                if (responseCode != 0) {

                    //구글 컨솔용
                    //error
                    callback.onResult(JoypleResult.getFailResult(billingResult.getResponseCode(), "acknowledgePurchase error "));
                } else {
                    try {
                        final IabPurchase purchaseItem = new IabPurchase();
                        purchaseItem.setGoogle(item.getItemType(), purchase.getOriginalJson(), purchase.getSignature());
                        purchaseItem.setPaymentKey(item.getPaymentKey());
                        purchaseItem.setUserKey(item.getUserKey());
                        if(purchaseItem.getOrderId().isEmpty()) {
                            purchaseItem.setCustomOrderId(item.getPaymentKey() + "." + item.getUserKey());
                        }
                        callback.onResult(JoypleResult.getSuccessResult(purchaseItem));
                    } catch (JSONException e) {
                        callback.onResult(JoypleResult.getFailResult(-3502, "Failed to parse purchase data."));
                    }
                }
            }
        };


        mBillingClient.acknowledgePurchase(builder.build(), listener);
    }
    
    /**
     * Checks and sets the flag under the lock. When busy, it throws code 3 with the names of both
     * operations.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                String msg  =  "Can't start async operation (" + operation 
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.";
                throw new IabAsyncInProgressException(3, msg);
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            JoypleLogger.d(TAG + "Starting async operation: " + operation);
        }
    }

    /**
     * Clears the flag without checking it, so calling it twice is harmless; buyItem's wrapper and
     * endPurchaseFlow can both call it for one failure.
     */
    private void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            JoypleLogger.d(TAG + "Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    private void endPurchaseFlow(boolean isSuccess) {
        // The local record is deleted only on success and while a request item exists. This runs
        // before mRequestItem is cleared, because the deletion needs its payment key.
        if(mRequestItem != null && isSuccess) {
            GoogleLocalDataManager.getInstance().deletePurchaseData(mRequestItem.getPaymentKey());
        }
        mPurchaseCallback = null;
        mRequestItem = null;
        flagEndAsync();
    }

    /**
     * Asks the client about the "subscriptions" feature. A non-zero response is logged and treated
     * as unsupported.
     */
    private boolean areSubscriptionsSupported() {
        final BillingResult featureSupportedResult = mBillingClient.isFeatureSupported("subscriptions");
        int responseCode = featureSupportedResult.getResponseCode();

        if (responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }
}
