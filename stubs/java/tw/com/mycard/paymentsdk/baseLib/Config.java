/* Stand-in for the MyCard payment SDK (not served here): only the members the SDK calls. */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    public static String PaySDK_Result = "PaySDK_Result";
}
