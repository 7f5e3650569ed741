package com.galvano.platform.billing.pg;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * 
 * IAB API 인터페이스 클래스.
 * 
 * 각 마켓에 따른 IAB 서비스 API 인터페이스 클래스.
 * 
 */
public interface IIabService
{
    /**
     * IAB 초기화 여부.
     */
    boolean isIabServiceInitialized();

    /**
     * IAB 초기화.
     * 
     * @param callback 초기화 결과 콜백.
     */
    void startIabService(final JoypleResultCallback<Void> callback);

    /**
     * IAB 종료.
     */
    void stopIabService();

    /**
     * 상품정보 요청.
     * 
     * @param isSubscription 구독 상품 여부.
     * @param productIds 요청 상품 아이디 리스트.
     * @param callback 상품정보 요청 결과 콜백.
     */
    void requestItemDetails(final boolean isSubscription, List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback);

    /**
     * 결제내역 요청.
     * 
     * @param resultCallback 결제내역 요청 결과 콜백. 
     */
    void requestPurchase(final JoypleResultCallback<IabInventory> resultCallback);

    /**
     * IAB 소비 함수.
     * 
     * @param purchase 해당 결제 정보.
     * @param callback 결과 콜백.
     */
    void consume(IabPurchase purchase, final JoypleResultCallback<Void> callback);

    /**
     * 아이템 구매 API.
     * 
     * @param activity 액티비티.
     * @param itemInfo 해당 아이템 정보.
     * @param extraData 추가 DATA.
     * @param callback 결제결과 콜백.
     */
    void buyItem(final Activity activity, final JoypleInAppItem itemInfo, final JSONObject extraData, final JoypleResultCallback<IabPurchase> callback);

    /**
     * 외부 결재 아이템 목록 요청 API.
     * 
     * @param callback 외부 결재 아이템 목록 요청 결과 callback.
     */
    void getExternalPaymentItems(final JoypleResultCallback<List<GoogleExternalPayment>> callback);

    /**
     * 외부 결재 API.
     * 
     * @param productId 결재할 상품 아이디.
     * @param userKey 사용자 키.
     * @param developerPayload 개발자 페이로드.
     * @param callback 외부 결제결과 콜백. 
     */
    void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, final JoypleResultCallback<IabPurchase> callback);

    /**
     * handleActivityResult.
     * 
     * @param requestCode requestCode.
     * @param resultCode resultCode. 
     * @param data data.
     */
    boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data);

    /**
     * onPause.
     */
    void onPause();

    /**
     * onResume.
     */
    void onResume();
}
