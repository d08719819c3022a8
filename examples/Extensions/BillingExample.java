/*
 * Drives IABillingManager from the command line under Robolectric. It fills BillingStore with
 * products read from a file, builds the manager with a PrintingListener, then runs a fixed
 * sequence of calls for one product and prints the manager's answers between them. The listener
 * both echoes each callback and keeps it in a list, which IABillingManagerTest reuses to assert on
 * callbacks in order. Arguments arrive through ExampleRunner's system property, so main only hands
 * off to run.
 */
package Extensions;

import android.app.Activity;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Acts as the billing manager's caller: gives the stand-in store its products, creates the
 * manager with a listener that prints every callback, and runs its calls for one product.
 * Arguments: PRODUCTS_FILE KEY|- INAPP_LIST|- SUBS_LIST|- PRODUCT [ACCOUNT_ID PROFILE_ID]
 * (PRODUCTS_FILE: one product's JSON a line; the lists as "a/b"). The store sells nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    /**
     * Hands the arguments to ExampleRunner, which stores them and runs this class as a JUnit test
     * so that run executes under Robolectric.
     */
    public static void main(String[] args) {
        ExampleRunner.run(BillingExample.class, args);
    }

    /** Prints every callback with its arguments, and keeps the lines. */
    static class PrintingListener implements IABillingManager.BillingUpdatesListener {
        /**
         * Every printed line in call order; tests clear it after setup so they assert only on the
         * callbacks of later calls.
         */
        final List<String> lines = new ArrayList<>();


        public void OnClientSetupFinished(int responseCode) { print("OnClientSetupFinished", responseCode); }
        public void OnQuerySkuDetailsFinished(int responseCode) { print("OnQuerySkuDetailsFinished", responseCode); }
        public void OnQueryPurchasesFinished(int responseCode) { print("OnQueryPurchasesFinished", responseCode); }
        public void OnQueryHistoryFinished(int responseCode) { print("OnQueryHistoryFinished", responseCode); }
        public void OnPurchaseUpdateFinished(List<Purchase> purchases, int responseCode, String skuType, int id) {
            // Only the count is printed here, or "no purchases" for null, unlike OnProductUpdates,
            // which prints the list itself.
            print("OnPurchaseUpdateFinished", purchases == null ? "no purchases" : purchases.size() + " purchases", responseCode, skuType, id);
        }
        public void OnSubsPriceChangeFinished(int responseCode, int id) { print("OnSubsPriceChangeFinished", responseCode, id); }
        public void OnConsumeFinished(String token, int responseCode, String skuType, int id) {
            print("OnConsumeFinished", token, responseCode, skuType, id);
        }
        public void OnAcknowledgeFinished(String token, int responseCode, String skuType, int id) {
            print("OnAcknowledgeFinished", token, responseCode, skuType, id);
        }
        public void OnProductUpdates(List<Purchase> purchases, int responseCode, String skuType, int id) {
            print("OnProductUpdates", purchases, responseCode, skuType, id);
        }
        public void OnBillingError(int errorCode, String errorMessage, int id) { print("OnBillingError", errorCode, errorMessage, id); }

        /**
         * Joins the callback name and each value with single spaces, so OnBillingError(4, "Product
         * is not available for purchase", -1) prints "OnBillingError 4 Product is not available
         * for purchase -1"; tests split these lines on spaces to pick out the code.
         */
        private void print(String callback, Object... values) {
            StringBuilder line = new StringBuilder(callback);
            for (Object value : values) line.append(' ').append(value);
            lines.add(line.toString());
            System.out.println(line);
        }
    }

    @Test
    public void run() throws Exception {
        String[] args = ExampleRunner.args();
        // Clears products left in the static BillingStore by an earlier run before this file's are
        // added.
        BillingStore.reset();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            // Blank lines are skipped; every other line must hold one whole product JSON for
            // SkuDetails.
            if (!line.isBlank()) BillingStore.products.add(new SkuDetails(line));
        }
        String product = args[4];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A key argument of "-" reaches the constructor as null through given.
        IABillingManager billing = new IABillingManager(activity, given(args[1]), new PrintingListener());
        // The lists are set only when given, and before querySkuDetails, which fills the inventory
        // from them.
        if (given(args[2]) != null) billing.setListInAppSku(args[2]);
        if (given(args[3]) != null) billing.setListSubsSku(args[3]);
        billing.querySkuDetails();
        System.out.println("inventory: " + billing.getInventorySize());
        for (int i = 0; i < billing.getInventorySize(); i++) {
            System.out.println("  " + i + ": " + billing.getSkuDetails(i).getOriginalJson());
        }

        // The ids are set only when both the account and profile arguments are present; with only
        // the account argument, neither is set.
        if (args.length > 6) billing.setObfuscateIds(args[5], args[6]);
        // Operation ids 1, 2 and 3 tag the purchase, acknowledge and consume calls, so their
        // callbacks can be told apart in the output.
        billing.initiatePurchaseFlow(activity, product, 1);
        // Purchases are queried again after the flow, so the ownership checks printed below see
        // the store's current state.
        billing.queryPurchaseDetails();
        System.out.println(product + ": purchased " + billing.hasPurchased(product) + ", refunded " + billing.hasRefunded(product)
                + ", canceled " + billing.hasCanceled(product) + ", consumed " + billing.hasConsumed(product)
                + ", acknowledged " + billing.hasAcknowledged(product) + "; purchases: " + billing.getPurchaseSize());
        billing.queryHistoryPurchases();
        System.out.println("history: " + billing.getPurchaseHistorySize());
        billing.initiateAcknowledgeFlow(product, 2);
        billing.initiateConsumeFlow(product, 3);
        // Runs before the expiry and grace queries, in the same order the tests use.
        billing.checkSubscriptions();
        System.out.println(product + ": free trial " + billing.isPeriodGrace(product) + ", ending within 3 days " + billing.isPeriodEnding(product, 3)
                + ", expires '" + billing.getSubscriptionExpireEndingTime(product) + "', trial expires '"
                + billing.getSubscriptionExpireFreeTrialTime(product) + "'");
        System.out.println("ready " + billing.isReady() + ", busy " + billing.isBusy());
        // destroy comes last; isReady is printed again afterwards, and the tests expect it to read
        // false by then.
        billing.destroy();
        System.out.println("destroyed: ready " + billing.isReady());
    }

    /**
     * Maps the placeholder "-" to null; any other string, including an empty one, is returned
     * unchanged.
     */
    private static String given(String arg) {
        return arg.equals("-") ? null : arg;
    }
}
