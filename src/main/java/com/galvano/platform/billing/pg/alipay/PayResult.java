/*
 * Carries the outcome of one payV2 call together with the item and callback that started it, from
 * the pay thread to the main-thread handler in AlipayIabService. It is filled once in the
 * constructor from the SDK's result map and only read afterwards.
 */
package com.galvano.platform.billing.pg.alipay;

import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.Map;

/**
 * 
 * 알리페이 결제결과 클래스.
 *
 */
public class PayResult
{
    private String mResult;
    private String mMemo;
    private int mResultStatus;
    private JoypleInAppItem mRequestItem = null;
    private JoypleResultCallback<IabPurchase> mPurchaseCallback = null;

    public PayResult(JoypleInAppItem aRequestItem, Map<String, String> aResult, JoypleResultCallback<IabPurchase> aCallback) {
        // A null map leaves every field at its default. The status then stays 0, so isSuccess is
        // false, and the callback stays null, so the handler calls nothing.
        if (aResult == null) return;
        mPurchaseCallback = aCallback;
        mRequestItem = aRequestItem;
        // The SDK returns the status as a string, so it is parsed to an int here for isSuccess and
        // for the error code in the failure callback.
        mResultStatus = Integer.valueOf(aResult.get("resultStatus"));
        mResult = aResult.get("result");
        mMemo = aResult.get("memo");
    }

    @Override
    public String toString() {
        return "resultStatus={" + mResultStatus + "};memo={" + mMemo + "};result={" + mResult + " }";
    }

    public boolean isSuccess()
    {
        // Only status 9000 counts as success; every other status goes to the failure callback.
        return mResultStatus == 9000;
    }

    public int getResultStatus()
    {
        return mResultStatus;
    }

    public String getMemo()
    {
        return mMemo;
    }

    public String getResult()
    {
        return mResult;
    }

    public JoypleInAppItem getRequestItem()
    {
        return mRequestItem;
    }

    public JoypleResultCallback<IabPurchase> getPurchaseCallback()
    {
        return mPurchaseCallback;
    }
}
