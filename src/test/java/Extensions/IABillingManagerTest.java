/*
 * Tests IABillingManager against BillingStore, whose product list, owned purchases and history
 * each test fills before connecting. A generated RSA key pair signs purchases, and its
 * Base64-encoded public key is given to the manager, so signature checks can be made to pass or
 * fail on purpose. Callbacks go to a BillingExample.PrintingListener, and assertions compare its
 * printed lines, which connect clears so only the calls under test show. setUp resets the
 * manager's static SKU lists and the store so no state carries over between tests.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IABillingManagerTest {
    private static final String INAPP = BillingClient.SkuType.INAPP;
    private static final String SUBS = BillingClient.SkuType.SUBS;
    /**
     * Static, so key generation runs once for the whole class and every purchase verifies against
     * the same public key.
     */
    private static KeyPair keys;

    private final BillingExample.PrintingListener listener = new BillingExample.PrintingListener();
    private Activity activity;
    private IABillingManager billing;

    @Before
    public void setUp() throws Exception {
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The manager keeps its SKU lists in static fields, which would otherwise still hold the
        // previous test's products.
        ReflectionHelpers.setStaticField(IABillingManager.class, "IN_APP_SKU", null);
        ReflectionHelpers.setStaticField(IABillingManager.class, "SUBSCRIPTIONS_SKU", null);
        BillingStore.reset();
        // Two in-app products and two subscriptions: vip bills monthly with a three-month trial,
        // gold yearly with no trial.
        product("coins", INAPP, null, null);
        product("gems", INAPP, null, null);
        product("vip", SUBS, "P1M", "P3M");
        product("gold", SUBS, "P1Y", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void product(String id, String type, String period, String trial) throws Exception {
        // putOpt leaves out a null period or trial, so in-app products carry neither key.
        BillingStore.products.add(new SkuDetails(new JSONObject().put("productId", id).put("type", type)
                .putOpt("subscriptionPeriod", period).putOpt("freeTrialPeriod", trial).toString()));
    }

    /** A purchase signed with the test's own key, as the store would sign it for a paid product. */
    private static Purchase purchase(String id, int state, boolean acknowledged, boolean renewing, long time) throws Exception {
        // The token and order id are built from the product id, so assertions can expect values
        // such as "token-coins".
        String json = new JSONObject().put("productId", id).put("purchaseToken", "token-" + id).put("orderId", "order-" + id)
                .put("purchaseState", state).put("acknowledged", acknowledged).put("autoRenewing", renewing)
                .put("purchaseTime", time).toString();
        // The signature covers the exact JSON bytes, so any edit to the JSON afterwards makes
        // verification fail, as the forged purchase below shows.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static Purchase own(String type, String id, boolean acknowledged, long time) throws Exception {
        // Subscriptions are marked auto-renewing; in-app items are not.
        Purchase purchase = purchase(id, Purchase.PurchaseState.PURCHASED, acknowledged, type.equals(SUBS), time);
        // Placed in the store's owned list for its type, where the manager's purchase queries find
        // it.
        BillingStore.owned.get(type).add(purchase);
        return purchase;
    }

    private void connect(String inApp, String subs) {
        // Constructing the manager connects and queries purchases, so purchases owned beforehand
        // are loaded; the lines this produces are cleared below.
        billing = new IABillingManager(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), listener);
        if (inApp != null) billing.setListSku(INAPP, inApp);
        if (subs != null) billing.setListSku(SUBS, subs);
        // Details are queried only when at least one list was given.
        if (inApp != null || subs != null) billing.querySkuDetails();
        listener.lines.clear();
    }

    @Test
    public void connectingQueriesPurchasesAndReportsSetup() {
        // An empty key string still connects; the purchase query is reported before setup
        // finishes.
        billing = new IABillingManager(activity, "", listener);
        assertEquals(List.of("OnQueryPurchasesFinished 0", "OnClientSetupFinished 0"), listener.lines);
        assertTrue(billing.isReady());
        assertTrue(billing.areSubscriptionsSupported());
        billing.destroy();
        assertFalse(billing.isReady());
        assertFalse(billing.isBusy());
    }

    @Test
    public void inventoryHoldsTheListedProductsSubscriptionsFirst() {
        billing = new IABillingManager(activity, "", listener);
        // The surrounding spaces are trimmed and "none", unknown to the store, is dropped;
        // subscriptions come first in the details map.
        billing.setListInAppSku(" coins/gems/none ");
        billing.setListSubsSku("vip");
        billing.querySkuDetails();
        // Index 2 follows the two lines printed while connecting.
        assertEquals("OnQuerySkuDetailsFinished 0", listener.lines.get(2));
        assertEquals(List.of("vip", "coins", "gems"), List.copyOf(billing.getSkuDetailsList().keySet()));
        assertEquals(3, billing.getInventorySize());
        assertEquals("vip", billing.getSkuDetails(0).getSku());
        // An index past the end gives null rather than throwing.
        assertNull(billing.getSkuDetails(3));
        assertFalse(billing.isBusy());
    }

    @Test
    public void aNewProductListReplacesTheOldAndUnlistedProductsAreAnError() {
        billing = new IABillingManager(activity, "", listener);
        billing.setListSku(INAPP, "coins");
        // Neither the "other" list nor the replaced "coins" reaches the inventory, so asking only
        // for unknown products yields error 4 with id -1.
        billing.setListSku("other", "gems");
        billing.setListInAppSku("none/nothing");
        billing.querySkuDetails();
        assertEquals("OnBillingError 4 Product is not available for purchase -1", listener.lines.get(2));
        assertEquals(0, billing.getInventorySize());
    }

    @Test
    public void aPurchaseFlowIsAnsweredUnpaidWithTheIdsGiven() {
        connect("coins", "vip");
        billing.initiatePurchaseFlow(activity, "coins", 7);
        // The store answers every flow unpaid: first a cancel error, then an update with no
        // purchases and code 1, both tagged with operation id 7.
        assertEquals(List.of("OnBillingError -10005 User has cancelled Purchase! 7", "OnPurchaseUpdateFinished no purchases 1 inapp 7"),
                listener.lines);
        assertEquals("coins", BillingStore.lastFlow.skuDetails.getSku());
        // No ids have been set yet, so the flow carries a null account id.
        assertNull(BillingStore.lastFlow.obfuscatedAccountId);
        assertEquals(7, billing.getLastOperationID());

        billing.setObfuscateIds("account", "profile");
        billing.initiatePurchaseFlow(activity, "vip", 8);
        assertEquals("account profile", BillingStore.lastFlow.obfuscatedAccountId + " " + BillingStore.lastFlow.obfuscatedProfileId);
        assertEquals("OnPurchaseUpdateFinished no purchases 1 subs 8", listener.lines.get(3));
        // A null account id is passed on as null while the profile id is kept.
        billing.setObfuscateIds(null, "profile");
        billing.initiatePurchaseFlow(activity, "coins", 9);
        assertEquals("null profile", BillingStore.lastFlow.obfuscatedAccountId + " " + BillingStore.lastFlow.obfuscatedProfileId);

        listener.lines.clear();
        // gold was not listed in this connection, so its flow produces no callback at all.
        billing.initiatePurchaseFlow(activity, "gold", 10);
        assertEquals(List.of(), listener.lines);
    }

    @Test
    public void onlyPurchasesWhoseSignatureVerifiesAreKept() throws Exception {
        connect(null, null);
        Purchase good = purchase("coins", Purchase.PurchaseState.PURCHASED, false, false, 0);
        // Same signature with the product swapped in the JSON, which therefore no longer verifies.
        Purchase forged = new Purchase(good.getOriginalJson().replace("coins", "gems"), good.getSignature());
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(good, forged));
        // The callback counts both purchases received, with code 0, null type and id 0, but only
        // the good one is stored.
        assertEquals(List.of("OnPurchaseUpdateFinished 2 purchases 0 null 0"), listener.lines);
        assertEquals(1, billing.getPurchaseSize());
        assertTrue(billing.hasPurchased("coins"));
        assertFalse(billing.hasPurchased("gems"));
    }

    @Test
    public void ownershipFollowsEachPurchasesState() throws Exception {
        connect(null, null);
        assertFalse(billing.hasConsumed("coins"));
        own(INAPP, "coins", true, 0);
        // A pending purchase: owned in the store, but not purchased.
        BillingStore.owned.get(INAPP).add(purchase("gems", Purchase.PurchaseState.PENDING, false, false, 0));
        own(SUBS, "vip", false, 0);
        billing.queryPurchaseDetails();
        assertEquals(List.of("OnQueryPurchasesFinished 0"), listener.lines);
        assertEquals(3, billing.getPurchaseSize());
        // Purchases are ordered subscriptions first, so vip is at 0, followed by coins and gems.
        assertEquals("vip", billing.getPurchaseDetails(0).getSkus().get(0));
        assertNull(billing.getPurchaseDetails(3));
        assertEquals(2, billing.getIndexfromIDs("gems"));
        // An unknown product gives index 0, the same as the first purchase.
        assertEquals(0, billing.getIndexfromIDs("none"));
        // As asserted here, the pending gems counts as refunded, the non-renewing coins as
        // canceled but not vip, and an unknown product as consumed.
        assertTrue(billing.hasPurchased("coins") && !billing.hasPurchased("gems"));
        assertTrue(billing.hasRefunded("gems") && !billing.hasRefunded("coins"));
        assertTrue(billing.hasCanceled("coins") && !billing.hasCanceled("vip"));
        assertTrue(billing.hasConsumed("none") && !billing.hasConsumed("coins"));
        assertTrue(billing.hasAcknowledged("coins") && !billing.hasAcknowledged("vip"));
    }

    @Test
    public void consumeReportsItsTokenAndSkipsATokenInFlight() throws Exception {
        own(INAPP, "coins", true, 0);
        connect("coins", null);
        billing.initiateConsumeFlow("coins", 5);
        // Consuming reports the purchase token with id 5 and removes the purchase from the store.
        assertEquals(List.of("OnConsumeFinished token-coins 0 inapp 5"), listener.lines);
        assertTrue(BillingStore.owned.get(INAPP).isEmpty());

        listener.lines.clear();
        billing.initiateConsumeFlow("coins", 6);
        // Call 6 fails because the item is gone; call 7, made while that same token is still in
        // flight, produces nothing.
        billing.initiateConsumeFlow("coins", 7);
        assertEquals(List.of("OnBillingError 8 Failure to consume since item is not owned. 6"), listener.lines);
        // After 15 seconds of main-looper time the token can be used again, so call 8 adds a
        // second line.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        billing.initiateConsumeFlow("coins", 8);
        assertEquals(2, listener.lines.size());
    }

    @Test
    public void acknowledgeOnlyWhatIsNotYetAcknowledgedAndQueried() throws Exception {
        own(INAPP, "coins", false, 0);
        connect("coins", null);
        billing.initiateAcknowledgeFlow("coins", 6);
        assertEquals(List.of("OnAcknowledgeFinished token-coins 0 inapp 6"), listener.lines);
        assertTrue(billing.hasAcknowledged("coins"));
        // coins is already acknowledged, so it gets no callback; gems has no queried details, so
        // its error carries id -1 rather than 8.
        billing.initiateAcknowledgeFlow("coins", 7);
        billing.initiateAcknowledgeFlow("gems", 8);
        assertEquals("OnBillingError -10000 Read inventory or sku details first. -1", listener.lines.get(1));
        assertEquals(2, listener.lines.size());
    }

    @Test
    public void historyHoldsBothTypes() throws Exception {
        // Records signed only with "s" are still counted, both types together, with in-app first.
        BillingStore.history.get(INAPP).add(new PurchaseHistoryRecord("{\"productId\":\"coins\"}", "s"));
        BillingStore.history.get(SUBS).add(new PurchaseHistoryRecord("{\"productId\":\"vip\"}", "s"));
        connect(null, null);
        billing.queryHistoryPurchases();
        assertEquals(List.of("OnQueryHistoryFinished 0"), listener.lines);
        assertEquals(2, billing.getPurchaseHistorySize());
        assertEquals("coins", billing.getPurchaseHistoryDetails(0).getSkus().get(0));
        assertNull(billing.getPurchaseHistoryDetails(2));
    }

    @Test
    public void priceChangeAndUpgradeGoThroughTheStore() throws Exception {
        own(SUBS, "vip", true, 0);
        connect(null, "vip/gold");
        // The price-change flow is confirmed with code 0 and id 9.
        billing.initiateUpdatePrice(activity, "vip", 9);
        assertEquals(List.of("OnSubsPriceChangeFinished 0 9"), listener.lines);

        // Switches vip to gold: the flow carries gold's details, vip's purchase token and
        // proration mode 2.
        billing.initiateUpDowngradeFlow(activity, "vip", "gold", 2, 4);
        assertEquals("gold", BillingStore.lastFlow.skuDetails.getSku());
        assertEquals("token-vip", BillingStore.lastFlow.subscriptionUpdateParams.oldSkuPurchaseToken);
        assertEquals(2, BillingStore.lastFlow.subscriptionUpdateParams.prorationMode);
        assertEquals(4, billing.getLastOperationID());
    }

    /**
     * Local time through Calendar; clear() zeroes the fields not set, and seconds are fixed at 0.
     */
    private static long at(int year, int month, int day, int hour, int minute, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTimeInMillis();
    }

    @Test
    public void subscriptionPeriodsGiveExpiryTimes() throws Exception {
        product("week", SUBS, "P7D", "P1W");
        long bought = at(2026, Calendar.JANUARY, 31, 10, 42, 500);
        own(SUBS, "vip", true, bought);
        own(SUBS, "gold", true, bought);
        own(SUBS, "week", true, bought);
        own(INAPP, "coins", true, bought);
        connect("coins", "vip/gold/week");
        billing.checkSubscriptions();
        // vip's one-month period from 31 January ends on 28 February, and its three-month trial on
        // 30 April; both drop the purchase's minutes and milliseconds and keep 10:00.
        assertEquals(String.valueOf(at(2026, Calendar.FEBRUARY, 28, 10, 0, 0)), billing.getSubscriptionExpireEndingTime("vip"));
        assertEquals(String.valueOf(at(2026, Calendar.APRIL, 30, 10, 0, 0)), billing.getSubscriptionExpireFreeTrialTime("vip"));
        assertEquals(String.valueOf(at(2027, Calendar.JANUARY, 31, 10, 0, 0)), billing.getSubscriptionExpireEndingTime("gold"));
        // No free trial: the purchase time itself.
        assertEquals(String.valueOf(bought), billing.getSubscriptionExpireFreeTrialTime("gold"));
        // P7D and P1W both lead to 7 February, so week's trial end equals its period end.
        assertEquals(String.valueOf(at(2026, Calendar.FEBRUARY, 7, 10, 0, 0)), billing.getSubscriptionExpireEndingTime("week"));
        assertEquals(billing.getSubscriptionExpireEndingTime("week"), billing.getSubscriptionExpireFreeTrialTime("week"));
        // An in-app product has no expiry and gives an empty string.
        assertEquals("", billing.getSubscriptionExpireEndingTime("coins"));
        assertFalse(billing.isPeriodGrace("vip"));
        // A period already past counts as ending even with zero days of tolerance, and is not in
        // grace.
        assertTrue(billing.isPeriodEnding("vip", 0));
    }

    @Test
    public void aCurrentSubscriptionIsInGraceAndEndsWithinItsTolerance() throws Exception {
        // Bought now, vip is inside its three-month trial, so it is in grace, and its month ends
        // after more than 3 but within 32 days.
        own(SUBS, "vip", true, System.currentTimeMillis());
        own(SUBS, "gold", false, System.currentTimeMillis());
        connect(null, "vip/gold");
        billing.checkSubscriptions();
        assertTrue(billing.isPeriodGrace("vip"));
        assertFalse(billing.isPeriodEnding("vip", 3));
        assertTrue(billing.isPeriodEnding("vip", 32));
        // gold, not acknowledged, is not reported as ending even with 400 days of tolerance.
        assertFalse(billing.isPeriodEnding("gold", 400));
    }

    @Test
    public void errorCodesAreMappedForTheListener() {
        connect(null, null);
        // Each response code is sent as a failed purchase update, and the error code from each
        // OnBillingError line is collected in order.
        int[] codes = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 17, 100, -3};
        for (int code : codes) {
            billing.onPurchasesUpdated(new BillingResult(code), null);
        }
        StringBuilder mapped = new StringBuilder();
        for (String line : listener.lines) {
            if (line.startsWith("OnBillingError")) mapped.append(line.split(" ")[1]).append(' ');
        }
        // -1 maps to -10001, 1 to -10005, 2 to -10004, 5 to 3 and 6 to -10006; 3, 4, 7, 8 and 17
        // keep their values; 100 and -3 both map to -10000.
        assertEquals("-10001 -10005 -10004 3 4 3 -10006 7 8 17 -10000 -10000 ", mapped.toString());
    }
}
