/*
 * Produces a base64 RSA signature of a string for a payment request, choosing the digest from a
 * flag.
 */
package com.galvano.platform.billing.pg.alipay.util;

import android.util.Base64;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/** Signs the order info with the app's RSA private key (PKCS#8, base64): SHA256withRSA for RSA2, else SHA1withRSA. */
public class SignUtils {
    private static final String TAG = JoypleUtil.GetClassTagName(SignUtils.class);

    /**
     * The content is signed as UTF-8 bytes, and the signature is base64 with no line breaks, so it
     * comes out as a single line. Any failure, such as a key that does not decode, is logged and
     * returns an empty string, so callers must check for empty rather than catch an exception.
     */
    public static String sign(String content, String privateKey, boolean rsa2) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            JoypleLogger.e(TAG + "sign : %s", e.getMessage());
            return "";
        }
    }
}
