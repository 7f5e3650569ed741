package com.galvano.platform.billing.pg.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.pg.amazon.AmazonPurchaseDataSource.PurchaseStatus;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Tracks the signed-in Amazon user and grants consumable receipts, using a local store keyed by
 * receipt id and user id to avoid granting twice.
 */
public class AmazonIapManager {
	private static final String TAG = JoypleUtil.GetClassTagName(AmazonIapManager.class);

	private final Context mContext;

	private final AmazonPurchaseDataSource dataSource;

	private AmazonUserData userIapData;

	private static final String REMAINING = "REMAINING";

    private static final String CONSUMED = "CONSUMED";

    /*
	 * 생성자
	 */
	public AmazonIapManager(final Context context) {
		mContext = context;
		// The store is not usable until activate() opens it.
		dataSource = new AmazonPurchaseDataSource(mContext);
	}

	/**
     * Determine if there is a different user currently logged in
     * based on the userId that is passed in.
     *
     * @param userId userId of the new user currently logged into the app.
     */
    public void setAmazonUserID(final String userId, final String marketplace) {
        //Check if the userID is null which happens when there is no user signed in.
        if (userId == null) {
            //Check if the user previously had an ID, which would mean there was a different user
            if (userIapData != null) {
                userIapData = null;   //Delete current user data

            }
        } else {
            //Compare the user ID of the current user to find if they have switched.
            final boolean newUser = userIapData == null || !userId.equals(userIapData.getUserID());
            // A new object is created only when the id changes, so the same user keeps the
            // marketplace first recorded.
            if (newUser) {
                //Create new data object for the user and save it as the current user
                userIapData = new AmazonUserData(userId, marketplace);  //Creates and sets new userData
            }
        }
    }

    public void handleReceipt(final Receipt receipt, UserData userData, final boolean addDownloads) {
        //Verify the receipt type
        switch (receipt.getProductType()) {
        // Only consumables are handled. Other product types are not reported as fulfilled here.
        case CONSUMABLE:
            handleConsumablePurchase(receipt, userData, addDownloads);
            break;
        default:
        	break;
        }
    }

    /**
     * Grant the user entitlement to the product specified in the receipt.
     *
     * @param receipt RVS Receipt of the user that made the purchase
     */
    public void handleConsumablePurchase(final Receipt receipt, final UserData userData, final boolean addDownloads) {
        try {
			// Cancelled receipts are still reported as FULFILLED, and no local record or callback
			// is made for them.
			if (receipt.isCanceled()) {
				JoypleLogger.d(TAG+" handleConsumablePurchase receipt.isCanceled() true!!!");
				revokeConsumablePurchase(receipt, userData);
			} else {
				// A receipt already FULFILLED or UNAVALIABLE locally is reported again without
				// calling the game callback, so a redelivered receipt is not granted twice.
				if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {
					JoypleLogger.d(TAG+" handleConsumablePurchase receiptAlreadyFulfilled true!!!");
					PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

					return;
				}
				JoypleLogger.d(TAG+" handleConsumablePurchase receipt.isCanceled() false!!!");		
				final IabPurchase itemInfo = new IabPurchase();
				itemInfo.setAmazon(receipt.getProductType().toString(), receipt.toString(), receipt.getReceiptId(), 
						receipt.getSku(), receipt.toJSON().toString(),
						userData.getUserId(), AmazonIabService.mJoypleInAppItem);
				// The game is notified before the local record is written. If this throws, for
				// example with no pending purchase callback, the catch below swallows it and
				// nothing is recorded or reported to Amazon.
				AmazonIabService.mPurchaseCallback.onResult(JoypleResult.getSuccessResult(itemInfo));
				grantConsumablePurchase(receipt, userData);
			}
		} catch (Throwable e) {
			JoypleLogger.d(TAG+"Purchase cannot be completed, please retry.");
		}
    }
    
    /**
     * Canceled consumable product.
     * Notify Amazon that the receipt is fulfilled.
     *
     * @param receipt RVS Receipt that Amazon has issued for this particular transaction
     * @param userData Data object for the user associated with the receipt
     */
    private void revokeConsumablePurchase(final Receipt receipt, UserData userData){
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
    }
    
    /**
     * Grant consumable product details.
     * Grant the user entitlement for the a product.
     * Process completed. Notify Amazon.
     *
     * @param receipt RVS Receipt that Amazon has issued for this particular transaction
     * @param userData Data object for the user associated with the receipt
     */
    private void grantConsumablePurchase(final Receipt receipt, final UserData userData) {
    	JoypleLogger.d(TAG+" grantConsumablePurchase CALL!!!receipt::"+receipt.toString()+" ,userData:::"+userData.toString());
        try {
            //Grant user the entitlement for the purchase
            createPurchase(receipt.getReceiptId(), userData.getUserId());

            // The PAID to FULFILLED change succeeds only if the record is still PAID, so
            // notifyFulfillment is sent at most once per record from this path.
            final boolean statusChanged = updatePurchaseStatus(receipt.getReceiptId(),
                    PurchaseStatus.PAID, PurchaseStatus.FULFILLED);

            if (statusChanged) {
            	JoypleLogger.d(TAG+" grantConsumablePurchase: Successfly update purchase from PAID -> FULFILLED for receipt id:" + receipt.getReceiptId());
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            } else {
            	JoypleLogger.d(TAG+" grantConsumablePurchase: Failed to update purchase form PAID->FULFILLED for receipt id:" + receipt.getReceiptId() +
                        "  Status already changed.");
            }
        } catch (Throwable e) {
        	JoypleLogger.d(TAG+" grantConsumablePurchase: Failed to grant consumable purchase, with error:" + e.getMessage());
        }
    }
    
    /*
     * Returns true if a local record exists for the receipt and its status
     * is FULFILLED or UNAVALIABLE.
     */
    private boolean receiptAlreadyFulfilled(final String receiptId, final UserData userData){
        // The record is looked up by both receipt id and user id, so the same receipt under
        // another user counts as unfulfilled.
        final PurchaseRecord localStatusInfo = dataSource.getPurchaseRecord(receiptId, userData.getUserId());
        if (localStatusInfo == null){
            return false;
        } else{
            return ((PurchaseStatus.FULFILLED == localStatusInfo.getStatus()) ||
                    (PurchaseStatus.UNAVALIABLE == localStatusInfo.getStatus())) ? true : false;
        }
    }
    
    private boolean updatePurchaseStatus(final String receiptId, final PurchaseStatus from, final PurchaseStatus to){
        return dataSource.updatePurchaseStatus(receiptId, from, to);
    }
    
    private void createPurchase(final String receiptId, final String userId){
        // Every grant starts as PAID, and updatePurchaseStatus moves it to FULFILLED.
        dataSource.createPurchase(receiptId, userId, PurchaseStatus.PAID);
    }

    public void purchaseFailed(String requestId) {
    	JoypleLogger.d(TAG+" Purchase failed! SKU:" + requestId);
    }

    public AmazonUserData getUserIapData() {
        return userIapData;
    }

    /**
     * Closes the dataSource.
     */
    public void deactivate() {
        // Called from onPause; store access after this needs activate() first.
        dataSource.close();
    }

    /**
     * Opens the DataSource.
     */
    public void activate() {
        dataSource.open();
    }

    /**
     * Represents a Purchase that is stored in the local database which contains
     * the receipt id for the purchase, the userId for the purchase, and
     * the PurchaseStatus for the purchase.
     *
     */
	public static class PurchaseRecord {
		private String receiptID;
		private String userID;
		private PurchaseStatus status;

		public PurchaseStatus getStatus() {
			return status;
		}

		public void setStatus(PurchaseStatus status) {
			this.status = status;
		}

		public String getReceiptID() {
			return receiptID;
		}

		public void setReceiptID(String receiptID) {
			this.receiptID = receiptID;
		}

		public String getUserID() {
			return userID;
		}

		public void setUserID(String userID) {
			this.userID = userID;
		}
	}
}
