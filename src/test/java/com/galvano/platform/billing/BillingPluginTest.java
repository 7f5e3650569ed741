/*
 * Robolectric tests for BillingPlugin per market code. Each test calls init, which stops any
 * running billing service, replaces the app meta-data, starts the host for that market, logs in as
 * a guest and runs BillingPlugin.Init. Purchases go through BuyItem, and a store class's payNext
 * arms the next payment to succeed. paid then looks up a successful reply's payment key in
 * BillingApi.payments. Replies are read by call id through Host.reply, and failures through
 * Host.errorCode.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.BillingPlugin;
import com.galvano.stub.server.BillingApi;
import com.galvano.test.Host;
import com.onestore.extern.iap.IInAppPurchaseService;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.mycard.paymentsdk.MyCardSDK;

/** The BillingPlugin jobs per market, after a guest login, against the store and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

    /** Starts the host for market, signs in as a guest and runs BillingPlugin.Init; returns its reply. */
    private static JSONObject init(int market, String metaName, int metaValue) {
        // Stopping first means each market starts without a service left by an earlier init. The
        // new bundle holds only metaName, stored as an int, when one is given.
        BillingPlugin.stopService();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        if (metaName != null) info.metaData.putInt(metaName, metaValue);
        shadowOf(app).grantPermissions("android.permission.RECEIVE_SMS");
        Host.startAndInit(market);
        AuthPlugin.SetIgnoreEULA(true);
        AuthPlugin.LoginWithType("login", 1);
        // The guest login must reach state OPEN before Init runs; otherwise the test stops here.
        assertEquals("OPEN", Host.data(Host.reply("login")).optString("state"));
        BillingPlugin.Init("init");
        return Host.reply("init");
    }

    private static JSONObject buy(String id, String productId, String name) {
        // Every purchase passes price 100, payload game-payload and false as the last flag. The
        // price checks below see the store's price (0.99 or 1100), not this 100.
        BillingPlugin.BuyItem(id, productId, 100, name, "game-payload", false);
        return Host.reply(id);
    }

    /** The payment the server holds for the payment key of a successful BuyItem reply. */
    private static JSONObject paid(JSONObject reply) {
        // The reply text is the assertion message, so a failed purchase shows why. A payment
        // without order_id also fails.
        assertEquals(reply.toString(), 1, reply.optInt("status"));
        JSONObject payment = BillingApi.payments.get(Host.data(reply).optString("payment_key"));
        assertTrue(payment.has("order_id"));
        return payment;
    }

    @Test
    public void googleInitAndItemQuery() throws Exception {
        // Market 1 with no meta-data. A query for two comma-separated ids answers count 2 with
        // item0 and item1; item0 has price 0.99 and symbol $.
        assertEquals(1, init(1, null, 0).optInt("status"));
        BillingPlugin.QueryInventoryItemInfo("query", false, "gem100,gem200");
        JSONObject data = Host.data(Host.reply("query"));
        assertEquals(2, data.getInt("count"));
        assertEquals("gem100", data.getJSONObject("item0").getString("product_id"));
        assertEquals(0.99, data.getJSONObject("item0").getDouble("price"), 1e-9);
        assertEquals("$", data.getJSONObject("item0").getString("currency_symbol"));
    }

    @Test
    public void googleBuyUnpaidReportsTheCancel() {
        // With version meta-data 2 and no payNext, the purchase is cancelled, giving status 0 and
        // error code 1.
        init(1, "iap:google_billing_version", 2);
        JSONObject reply = buy("buy", "gem100", "");
        assertEquals(0, reply.optInt("status"));
        assertEquals(1, Host.errorCode(reply));
    }

    @Test
    public void googleBuyPaidSavesTheReceiptAndConsumes() throws Exception {
        init(1, "iap:google_billing_version", 2);
        // payNext arms one paid purchase. The BuyItem payload comes back wrapped as
        // developer_payload in extra_data. The await then polls the store until no inapp purchase
        // remains, which shows the purchase was consumed.
        BillingClient.payNext();
        JSONObject payment = paid(buy("buy", "gem100", ""));
        assertEquals("gem100", payment.getString("product_id"));
        assertEquals("0.99", payment.getString("product_price"));
        assertEquals("{\"developer_payload\":\"game-payload\"}", payment.getString("extra_data"));
        BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();
        Host.await(() -> store.queryPurchases("inapp").getPurchasesList().isEmpty());
    }

    @Test
    public void restoreGivesThePaidKeysOnce() throws Exception {
        init(1, null, 0);
        BillingClient.payNext();
        // The first restore lists this key and the second returns an empty string, so each paid
        // key is restored only once.
        String key = Host.data(buy("buy", "gem100", "")).getString("payment_key");
        BillingPlugin.RestoreItems("restore");
        assertTrue(Host.data(Host.reply("restore")).getString("restore_keys").contains(key));
        BillingPlugin.RestoreItems("again");
        assertEquals("", Host.data(Host.reply("again")).getString("restore_keys"));
    }

    @Test
    public void googleExternalPaymentIsFoundByRestoreAndBought() throws Exception {
        init(1, null, 0);
        // A promotion redeemed outside the app is picked up by RestoreItems. It is then listed
        // first among the external payment items and bought with BuyItemWithExternalPayment under
        // a user key.
        BillingClient.redeemPromotion("promo1");
        BillingPlugin.RestoreItems("restore");
        assertEquals(1, Host.reply("restore").optInt("status"));
        BillingPlugin.GetExternalPaymentItems("list");
        JSONObject item = Host.data(Host.reply("list")).getJSONArray("external_payment_list").getJSONObject(0);
        assertEquals("promo1", item.getString("product_id"));
        BillingPlugin.BuyItemWithExternalPayment("ext", "promo1", "user-key-1", "");
        assertEquals("promo1", paid(Host.reply("ext")).getString("product_id"));
    }

    @Test
    public void stopServiceNeedsInitAgain() {
        init(1, null, 0);
        // After stopService, a query with no new Init answers error code 15.
        BillingPlugin.stopService();
        BillingPlugin.QueryInventoryItemInfo("query", false, "gem100");
        assertEquals(15, Host.errorCode(Host.reply("query")));
    }

    @Test
    public void oneStoreV4BuyPaidSendsThePriceOfTheBoughtProduct() throws Exception {
        // The server's API version is set before init so that it matches meta-data version 4. Two
        // products with different prices are added, so the check proves that ruby's 1100 is sent
        // rather than gold's 3300.
        BillingApi.oneStoreApiVersion = "4";
        assertEquals(1, init(5, "iap:api_version", 4).optInt("status"));
        IapPlugin.addProduct("gold", 3300);
        IapPlugin.addProduct("ruby", 1100);
        IapPlugin.payNext();
        assertEquals("1100", paid(buy("buy", "ruby", "")).getString("product_price"));
    }

    @Test
    public void oneStoreVersionMismatchFailsInit() {
        // Server version 5 against meta-data version 4 makes Init answer error code 3.
        BillingApi.oneStoreApiVersion = "5";
        JSONObject reply = init(5, "iap:api_version", 4);
        assertEquals(3, Host.errorCode(reply));
    }

    @Test
    public void oneStoreV5BuyPaidThroughThePurchaseScreen() throws Exception {
        BillingApi.oneStoreApiVersion = "5";
        Application app = RuntimeEnvironment.getApplication();
        // Registers the store service and its intent action with the package manager before init,
        // so it can be resolved when Init runs with version 5.
        ComponentName store = new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.onestore.extern.iap.InAppBillingService.ACTION"));
        assertEquals(1, init(5, "iap:api_version", 5).optInt("status"));
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        IInAppPurchaseService.Stub.payNext();
        BillingPlugin.BuyItem("buy", "ruby", 1100, "", "", false);
        // BuyItem starts a purchase screen for a result from the Unity activity. Returning
        // RESULT_OK with the result that IInAppPurchaseService.Stub builds for that intent
        // completes the purchase.
        Intent screen = Host.started(activity).intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, IInAppPurchaseService.Stub.purchaseResult(screen));
        assertEquals("ruby", paid(Host.reply("buy")).getString("product_id"));
    }

    @Test
    public void amazonQueryWithoutSkusFailsAndBuyPaidSavesTheReceipt() throws Exception {
        init(27, null, 0);
        // A list holding only a comma has no ids, and the query answers -4001.
        BillingPlugin.QueryInventoryItemInfo("query", false, ",");
        assertEquals(-4001, Host.errorCode(Host.reply("query")));
        PurchasingService.payNext();
        assertEquals("crystal", paid(buy("buy", "crystal", "")).getString("product_id"));
    }

    @Test
    public void alipayBuyPaidSavesTheReceipt() throws Exception {
        assertEquals(1, init(25, null, 0).optInt("status"));
        PayTask.payNext();
        JSONObject payment = paid(buy("buy", "pearl", "pearl pack"));
        // This market's order ids begin with ALI.
        assertEquals("ALI", payment.getString("order_id").substring(0, 3));
    }

    @Test
    public void myCardResultIsRoutedThroughBillingPlugin() throws Exception {
        assertEquals(1, init(21, null, 0).optInt("status"));
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        BillingPlugin.BuyItem("unpaid", "card", 150, "card pack", "", false);
        Host.started(activity);
        // onActivityResult claims request code 9999 and returns true. Without payNext the purchase
        // fails with error code 6, and after payNext the payment is saved. Code 1234 is not
        // claimed, so the call returns false.
        assertTrue(BillingPlugin.onActivityResult(9999, Activity.RESULT_OK, MyCardSDK.result()));
        assertEquals(6, Host.errorCode(Host.reply("unpaid")));
        BillingPlugin.BuyItem("paid", "card", 150, "card pack", "", false);
        Host.started(activity);
        MyCardSDK.payNext();
        assertTrue(BillingPlugin.onActivityResult(9999, Activity.RESULT_OK, MyCardSDK.result()));
        assertNotNull(paid(Host.reply("paid")).getString("order_id"));
        assertFalse(BillingPlugin.onActivityResult(1234, Activity.RESULT_OK, null));
    }
}
