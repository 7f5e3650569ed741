/*
 * Receives the asynchronous callbacks of the Amazon in-app purchasing SDK and passes their results
 * on. User data responses record or clear the user ID and marketplace on the AmazonIapManager
 * built in the constructor. Product data responses are matched against the SKU list held in
 * AmazonIabService's static fields and reported to its query listener. Purchase responses hand the
 * receipt to the manager or report a failure code to the purchase callback, and purchase update
 * responses replay each receipt and request further pages while more remain. Those static fields
 * must be set before the matching request is sent, because these handlers read them directly.
 */
package com.galvano.platform.billing.pg.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AmazonPurchasingListener implements PurchasingListener
{
    private static final String 				TAG = JoypleUtil.GetClassTagName( AmazonPurchasingListener.class );
    private final AmazonIapManager amazonIapManager;

    /**
     * Uses the holder idiom, so the JVM creates the instance lazily on the first call, once per
     * class loader, with class-initialization thread safety.
     */
    public static AmazonPurchasingListener getInstance() {
        return AmazonPurchasingListenerHolder.instance;
    }

    private static final class AmazonPurchasingListenerHolder {
        /**
         * The main context from GameInfoManager must already be available when getInstance is
         * first called, since the manager is built from it here.
         */
        public static AmazonPurchasingListener instance = new AmazonPurchasingListener(new AmazonIapManager(GameInfoManager.GetInstance().GetMainContext()));
    }

    public AmazonPurchasingListener(final AmazonIapManager amazonIapManager) {
        this.amazonIapManager = amazonIapManager;
        // Activation happens in the constructor, so every listener, including one built directly
        // rather than through getInstance, activates the manager it is given.
        amazonIapManager.activate();
    }

    public AmazonIapManager getAmazonIapManager() {
        return this.amazonIapManager;
    }

    /**
     * @see com.amazon.device.iap.PurchasingListener#onUserDataResponse
     * (com.amazon.device.iap.model.UserDataResponse)
     */

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        /**
         * Switch on the request status.
         */
        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        JoypleLogger.d( TAG+" onUserDataResponse status:::"+status );
        // toJSON may throw JSONException; it is swallowed so a logging failure never stops the
        // status handling below.
        try {
            JoypleLogger.d( TAG+" onUserDataResponse userDataResponse.toJSON():::"+response.toJSON() );
        } catch (JSONException e) {
            // ignored: logging only
        }

        switch (status)
        {
            case SUCCESSFUL:
                final String amazonID= response.getUserData().getUserId();
                final String marketPlace = response.getUserData().getMarketplace();
                JoypleLogger.d( TAG+" onUserDataResponse current [userID]:::"+amazonID+"[marketPlace]:::"+marketPlace );
                amazonIapManager.setAmazonUserID(amazonID, marketPlace);
                break;

            case FAILED:
            case NOT_SUPPORTED:
                JoypleLogger.d( TAG+" onUserDataResponse failed, status code is "+status );
                // FAILED and NOT_SUPPORTED share this branch and pass null for both the ID and the
                // marketplace.
                amazonIapManager.setAmazonUserID(null, null);
                break;

            // Any other status changes nothing on the manager and reports nothing.
            default:
                break;
        }
    }

    /**
     * @see com.amazon.device.iap.PurchasingListener#onProductDataResponse
     * (com.amazon.device.iap.model.ProductDataResponse)
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        JoypleLogger.d( TAG+" onProductDataResponse getRequestStatus:::"+status );
        JoypleLogger.d( TAG+" onProductDataResponse"+response.getUnavailableSkus().toString() );
        try {
            JoypleLogger.d( TAG+" onProductDataResponse productDataResponse.toJSON():::"+response.toJSON() );
        } catch (JSONException e) {
            // ignored: logging only
        }

        switch (status) {
            case SUCCESSFUL:
                final Map<String, Product> validProductMap = response.getProductData();

                // The requested SKU list, not the response map, sets the result order: if a, b, c
                // were requested and b is unavailable, the list holds details for a then c, and
                // SKUs returned but never requested are dropped.
                if(AmazonIabService.mQueryInventoryInputSKUs != null) {
                    List<IabSkuDetails> skuDetailsList = new ArrayList<IabSkuDetails>();
                    for(int i = 0; i < AmazonIabService.mQueryInventoryInputSKUs.size(); i++) {
                        Product sku = validProductMap.get( AmazonIabService.mQueryInventoryInputSKUs.get(i) );
                        JoypleLogger.d( TAG+" onProductDataResponse validProductMap size:::"+validProductMap.size() );
                        // An unmatched SKU is skipped without an error, so the success list may be
                        // shorter than the request, or empty.
                        if(sku != null) {
                            IabSkuDetails iabSkuDetails = new IabSkuDetails(
                                    sku.getProductType().toString(),
                                    sku.getSku(),
                                    sku.getTitle(),
                                    sku.getDescription(),
                                    sku.getPrice(),
                                    sku.getSmallIconUrl()
                            );
                            skuDetailsList.add( iabSkuDetails );
                        }
                    }
                    // Reported as success even when none of the requested SKUs matched.
                    AmazonIabService.mQueryInventoryListener.onResult(JoypleResult.getSuccessResult(skuDetailsList));
                } else {
                    // Error -4001 is sent only when no SKU list was stored, not when the stored
                    // list is empty.
                    AmazonIabService.mQueryInventoryListener.onResult(JoypleResult.getFailResult(-4001, "AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS"));
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:
                // Both statuses map to -4002, and no SKU details are delivered.
                AmazonIabService.mQueryInventoryListener.onResult(JoypleResult.getFailResult(-4002, "AMAZON_ERROR_GETPRODUXTDATA_FAIL"));
                break;

            default:
                break;
        }
    }

    /**
     * @see com.amazon.device.iap.PurchasingListener#onPurchaseResponse
     * (com.amazon.device.iap.model.PurchaseResponse)
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        JoypleLogger.d( TAG+" onPurchaseResponse getRequestStatus:::"+status );

        switch (status)
        {
            case SUCCESSFUL:

                // The receipt and user data are read only on SUCCESSFUL.
                final Receipt receipt = response.getReceipt();
                JoypleLogger.d( TAG+" onPurchaseResponse receipt json:::"+receipt.toJSON() );
                JoypleLogger.d( TAG+" onPurchaseResponse response.getUserData().toJSON():::"+response.getUserData().toJSON() );
                JoypleLogger.d( TAG+" onPurchaseResponse notifyFullfillment call!!!!!" );

                final String amazonID= response.getUserData().getUserId();
                final String marketPlace = response.getUserData().getMarketplace();

                JoypleLogger.d( TAG+" onPurchaseResponse current [userID]:::"+amazonID+"[marketPlace]:::"+marketPlace );
                // The user is stored before the receipt is handled, and false marks the receipt as
                // coming from a live purchase, unlike the update replay below, which passes true.
                amazonIapManager.setAmazonUserID(amazonID, marketPlace);
                amazonIapManager.handleReceipt(receipt, response.getUserData(), false);

                break;

            // ALREADY_PURCHASED, INVALID_SKU and FAILED/NOT_SUPPORTED each report a distinct code,
            // -4005, -4006 and -4007, through mPurchaseCallback.
            case ALREADY_PURCHASED:

                JoypleLogger.d( TAG+" onPurchaseResponse: already purchased, should never get here for a consumable.");
                AmazonIabService.mPurchaseCallback.onResult(JoypleResult.getFailResult(-4005, "AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED"));
                break;

            case INVALID_SKU:
                JoypleLogger.d( TAG+" onPurchaseResponse: invalid SKU! onProductDataPesponse should have disabled buy button already.");
                AmazonIabService.mPurchaseCallback.onResult(JoypleResult.getFailResult(-4006, "AMAZON_ERROR_PURCHASE_INVAILD_SKU"));
                break;
            // No failure branch passes a receipt to the manager; only the purchase callback hears
            // of it.
            case NOT_SUPPORTED:
            case FAILED:
                JoypleLogger.d( TAG+" onPurchaseResponse: failed so remove purchase request form local storage");
                AmazonIabService.mPurchaseCallback.onResult(JoypleResult.getFailResult(-4007, "AMAZON_ERROR_PURCHASE_DAFAULT_FAIL"));
                break;
            // Any other status reaches neither the manager nor the purchase callback.
            default:
                break;
        }
    }

    /**
     * @see com.amazon.device.iap.PurchasingListener#onPurchaseUpdatesResponse
     * (com.amazon.device.iap.model.PurchaseUpdatesResponse)
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        JoypleLogger.d( TAG+" onPurchaseUpdatesResponse getRequestStatus:::"+status );
        try {
            JoypleLogger.d( TAG+" onPurchaseUpdatesResponse purchaseUpdatesResponse.toJSON():::"+response.toJSON() );
        } catch (JSONException e) {
            // ignored: logging only
        }

        switch (status)
        {
            case SUCCESSFUL:
                // The user is set before the loop so that every receipt in this page is handled
                // after the ID and marketplace are stored.
                amazonIapManager.setAmazonUserID(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                final List<Receipt> receipts = response.getReceipts();
                // A null or empty receipt list skips processing, but hasMore is still checked
                // below.
                if( receipts != null && receipts.size() > 0 ){
                    for (final Receipt receipt : receipts) {
                        amazonIapManager.handleReceipt(receipt, response.getUserData(), true);
                    }
                }

                // fetch the next page of purchase updates
                if (response.hasMore()) {
                    // Passing false continues from the last page instead of resetting to the full
                    // history. The next page arrives back in this method, so paging stops once
                    // hasMore is false.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;

            // A failed or unsupported update request is dropped with no callback and no retry.
            default:
                break;
        }
    }
}
