/*
 * Holds one Alipay app-pay order and turns it into the signed request string that PayTask expects.
 * buildOrderParamMap fills in the fixed protocol fields, the app id, notify URL, a timestamp and a
 * JSON biz_content. getOrderInfo then writes those parameters with URL-encoded values in map
 * order. After them it adds "sign=", computed over the same parameters sorted by key with raw
 * values. Both passes share one map, so the signed text and the sent text carry the same
 * timestamp. Instances are built only through Builder.
 */
package com.galvano.platform.billing.pg.alipay;

import android.text.TextUtils;

import com.galvano.platform.billing.pg.alipay.util.SignUtils;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 알리페이 주문 정보 클래스.
 *
 */
class AlipayOrderInfo
{
    private static final String TAG = JoypleUtil.GetClassTagName(AlipayOrderInfo.class);
    private static final String METHOD = "alipay.trade.app.pay";
    private static final String PRODUCT_CODE = "QUICK_MSECURITY_PAY";
    private static final String SIGN_TYPE = "RSA2";
    private static final String CHARSET = "utf-8";
    private static final String VERSION = "1.0";
    /**
     * In minutes. It is used whenever the builder's timeout is zero or negative, and then written
     * as "90m".
     */
    private static final int DEFAULT_TIME_OUT_EXPRESS = 90; // min

    private final String mAppId;
    private final String mNoticeUrl;
    private final String mTradeNo;
    private final double mPrice;
    private String mSubject;
    private String mBody;
    private int mTimeOutExpress;
    private String mPassBackParams;

    private AlipayOrderInfo(Builder builder) {
        mAppId = builder.appId;
        mNoticeUrl = builder.noticeUrl;
        mTradeNo = builder.tradeNo;
        mPrice = builder.price;
        mSubject = builder.subject;
        mBody = builder.body;
        mTimeOutExpress = builder.timeOutExpress;
        mPassBackParams = builder.passBackParams;

        // The builder's timeout starts at 0 unless timeOutExpress was called, so a builder without
        // that call gets the 90-minute default.
        if (mTimeOutExpress <= 0) {
            mTimeOutExpress = DEFAULT_TIME_OUT_EXPRESS;
        }
    }

    /**
     * Call only after the fields are set; the result looks like "k1=v1&...&k8=v8&sign=...". A null
     * return tells AlipayIabService to fail the purchase.
     */
    public String getOrderInfo(String privateKey) {
        if (TextUtils.isEmpty(privateKey)) {
            JoypleLogger.e(TAG + "privatekey is empty or null!");
            return null;
        }

        // The map is built once and passed to both steps. Rebuilding it would take a new timestamp
        // and the signature would no longer match the sent text.
        Map<String, String> params = buildOrderParamMap();
        String orderParam = buildOrderParam(params);
        String sign = getSign(params, privateKey);
        String orderInfo = new StringBuilder(orderParam).append("&").append(sign).toString();
        JoypleLogger.d(TAG + "orderInfo : " + orderInfo);
        return orderInfo;
    }

    private Map<String, String> buildOrderParamMap() {
        // HashMap order is unspecified, which is acceptable for the sent text only because getSign
        // sorts the keys before signing.
        Map<String, String> params = new HashMap<>();
        params.put("app_id",       mAppId);
        params.put("charset",      CHARSET);
        params.put("method",       METHOD);
        params.put("sign_type",    SIGN_TYPE);
        params.put("version",      VERSION);
        params.put("notify_url",   mNoticeUrl);
        params.put("timestamp",    getTimeStamp());
        params.put("biz_content",  getBizContent());

        return params;
    }

    private String getBizContent() {

        JSONObject order = new JSONObject();
        try {
            // Appends the minute unit, for example 90 becomes "90m".
            order.put("timeout_express", new StringBuilder().append(mTimeOutExpress).append("m")); // min
            order.put("product_code",    PRODUCT_CODE);
            order.put("out_trade_no",    mTradeNo);
            order.put("subject",         mSubject);
            // When no body was set, put with a null value leaves no body key in the JSON.
            order.put("body",            mBody);
            // Rounds to two decimals and then drops trailing zeros through String.valueOf: 9.999
            // gives "10.00", then 10.0, then "10.0"; 4.5 gives "4.5". Locale.US keeps a dot
            // separator so parseDouble can read the text back.
            order.put("total_amount",    String.valueOf(Double.parseDouble(String.format(Locale.US, "%.2f", mPrice))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return order.toString();
    }

    /**
     * Values are URL-encoded for sending. The last pair is written outside the loop to avoid a
     * trailing "&". The map is assumed non-empty, and it always holds eight entries here.
     */
    private String buildOrderParam(Map<String, String> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            String value = map.get(key);
            sb.append(buildKeyValue(key, value, true));
            sb.append("&");
        }

        String tailKey = keys.get(keys.size() - 1);
        String tailValue = map.get(tailKey);
        sb.append(buildKeyValue(tailKey, tailValue, true));

        return sb.toString();
    }

    /**
     * The signed text uses keys in sorted order (app_id, biz_content, charset, method, notify_url,
     * sign_type, timestamp, version) with unencoded values, unlike the sent parameters.
     */
    private String getSign(Map<String, String> map, String rsaKey) {
        List<String> keys = new ArrayList<>(map.keySet());
        // key排序
        Collections.sort(keys);

        StringBuilder authInfo = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            String value = map.get(key);
            authInfo.append(buildKeyValue(key, value, false));
            authInfo.append("&");
        }

        String tailKey = keys.get(keys.size() - 1);
        String tailValue = map.get(tailKey);
        authInfo.append(buildKeyValue(tailKey, tailValue, false));

        String oriSign = SignUtils.sign(authInfo.toString(), rsaKey, true);
        String encodedSign = "";

        try {
            // The signature is URL-encoded because it is appended to an already encoded query
            // string. Java guarantees UTF-8 support, so the empty fallback is not expected to
            // stay.
            encodedSign = URLEncoder.encode(oriSign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "sign=" + encodedSign;
    }

    private String getTimeStamp() {
        // Uses the device's default locale and time zone for the wall-clock time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); // 时间格式
        return df.format(new Date());
    }

    /**
     * With isEncode set, spaces become "+" and characters such as ":" become percent escapes. The
     * timestamp "yyyy-MM-dd HH:mm:ss" is therefore sent encoded but signed raw.
     */
    private String buildKeyValue(String key, String value, boolean isEncode) {
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append("=");
        if (isEncode) {
            try {
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                sb.append(value);
            }
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    public String getAppId() {
        return mAppId;
    }

    public String getNoticeUrl() {
        return mNoticeUrl;
    }

    public String getTradeNo() {
        return mTradeNo;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public int getTimeOutExpress() {
        return mTimeOutExpress;
    }

    public String getPassBackParams() {
        return mPassBackParams;
    }

    /**
     * Required fields go through the constructor, where subject comes before price. Body, timeout
     * and pass-back parameters are optional setters that return the builder for chaining.
     */
    public static class Builder {
        private final String appId;
        private final String noticeUrl;
        private final String tradeNo;
        private final double price;
        private String subject;
        private String body;
        private int timeOutExpress;
        private String passBackParams;

        public Builder(String appId, String noticeUrl, String tradeNo, String subject, double price) {
            this.appId = appId;
            this.noticeUrl = noticeUrl;
            this.tradeNo = tradeNo;
            this.subject = subject;
            this.price = price;
        }

        public Builder body(String aBody)
        {
            this.body = aBody;
            return this;
        }

        public Builder timeOutExpress(int aTimeOutExpress)
        {
            this.timeOutExpress = aTimeOutExpress;
            return this;
        }

        public Builder passBackParams(String aPassBackParams)
        {
            this.passBackParams = aPassBackParams;
            return this;
        }

        public AlipayOrderInfo build() {
            return new AlipayOrderInfo(this);
        }
    }
}
