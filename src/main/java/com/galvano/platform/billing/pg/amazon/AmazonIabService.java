/*
 * Adapts the platform billing interface to Amazon's PurchasingService. startIabService registers
 * the shared AmazonPurchasingListener and requests user data, then reports success at once, while
 * product queries and purchases are sent asynchronously and their callbacks are kept in static
 * fields until the listener side answers them. onResume and onPause open and close the manager's
 * local purchase store. Several interface methods do nothing or answer immediately, because Amazon
 * needs no activity-result or setup step.
 */
package com.galvano.platform.billing.pg.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Amazon 에서만 사용하는 Class
 */
public class AmazonIabService implements IIabService{
	/**
	 * Purchase and query state is kept in static fields because AmazonIapManager reads
	 * mJoypleInAppItem and mPurchaseCallback directly when a receipt arrives. Only one request of
	 * each kind can be pending; a second call overwrites the first one's callback.
	 */
	private static final String TAG = JoypleUtil.GetClassTagName(AmazonIabService.class);
	
	/**
	 * Used only to register the purchasing listener in startIabService.
	 */
	private Context mContext = null;

	static JoypleResultCallback<List<IabSkuDetails>> mQueryInventoryListener;
	static List<String> mQueryInventoryInputSKUs;
	static JoypleInAppItem mJoypleInAppItem;
	static JoypleResultCallback<IabPurchase> mPurchaseCallback;
	
	public AmazonIabService(Context context) {
		this.mContext = context;
	}

	@Override
	public void startIabService(JoypleResultCallback<Void> callback) {
		// The listener must be registered before any PurchasingService request, or the responses
		// have nowhere to arrive.
		PurchasingService.registerListener(mContext, AmazonPurchasingListener.getInstance());
		JoypleLogger.d(TAG+" Amazon IAP SAND_BOX MODE::::"+PurchasingService.IS_SANDBOX_MODE);
		
		PurchasingService.getUserData();
		// Success is reported without waiting for the user data response, which arrives later
		// through the listener.
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	public void stopIabService() {
		//Nothing to do
	}

	@Override
	public boolean isIabServiceInitialized() {
		// Always true, since this class tracks no setup state.
		return true;	//Nothing to do
	}

	@Override
	public void requestItemDetails(boolean isSubscription, List<String> skus, JoypleResultCallback<List<IabSkuDetails>> callback) {
		JoypleLogger.d(TAG+"queryInventoryAsync mQueryInventoryInputSKUs::::"+skus);
		// Only null is rejected; an empty list still goes to getProductData as an empty set.
		if(skus == null) {
			callback.onResult(JoypleResult.getFailResult(-4001, "AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS"));
			
		}else {
			// The callback and SKUs are stored before the request so the product data response can
			// find them.
			mQueryInventoryListener = callback;
			mQueryInventoryInputSKUs = skus;
			PurchasingService.getProductData(new HashSet<String>(skus));
		}
	}

	@Override
	public void requestPurchase(JoypleResultCallback<IabInventory> callback) {
		// Answers with success and a null inventory; owned purchases are not queried here.
		callback.onResult(JoypleResult.getSuccessResult(null));
	}

	
	@Override
	public void buyItem(Activity activity, JoypleInAppItem inAppItem, JSONObject extraData, 
			JoypleResultCallback<IabPurchase> callback) {
		
		if(inAppItem != null){
			// Set before purchase() so the receipt handler can build the IabPurchase from
			// mJoypleInAppItem and answer mPurchaseCallback.
			mPurchaseCallback = callback;
			mJoypleInAppItem = inAppItem;
			// The requestId is only logged. The outcome comes back through the listener to
			// mPurchaseCallback.
			final RequestId requestId = PurchasingService.purchase(inAppItem.getProductId());
			JoypleLogger.d(TAG+" launchPurchaseFlow requestId:::"+requestId);
		}else{
			callback.onResult(JoypleResult.getFailResult(-4003, "AMAZON_ERROR_PURCHASE_NULL_ITEM"));
		}
		
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		//Nothing to do
		return false;
	}

	@Override
	public void consume(IabPurchase itemInfo, JoypleResultCallback<Void> callback) {
		JoypleLogger.d(TAG+" consume!!!!!!!!!!!!!!!!");
        // itemInfo is not used here; fulfillment happens when the receipt is handled, and this
        // only asks Amazon for purchase updates since the last request.
        PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
		// Not supported on Amazon
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}

	@Override
	public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload,
			JoypleResultCallback<IabPurchase> callback) {
		// Not supported on Amazon
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}

	@Override
	public void onResume() {
		// Reopens the local purchase records that receipt handling reads and updates.
		AmazonPurchasingListener.getInstance().getAmazonIapManager().activate();
	}

	@Override
	public void onPause() {
		// Closes that purchase store until the next onResume.
		AmazonPurchasingListener.getInstance().getAmazonIapManager().deactivate();
	}
}
