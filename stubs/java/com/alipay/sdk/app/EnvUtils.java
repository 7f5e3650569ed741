/* Stand-in for the Alipay SDK (not served here): only the members the SDK calls. */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static EnvEnum sEnv = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        // Only stored here; in the real SDK, SANDBOX sends payments to the Alipay sandbox.
        sEnv = env;
    }
}
