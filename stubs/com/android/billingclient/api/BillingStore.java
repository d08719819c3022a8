// Stand-in for the Play Billing library (not served here): the store's billing service behind it. It lists the products that whoever plays the host gives it, and sells nothing: a purchase flow is answered USER_CANCELED, and owned purchases and history stay empty unless a test places purchases there.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingStore {
    public static final List<SkuDetails> products = new ArrayList<>();
    /** Owned purchases and purchase history by product type ("inapp", "subs"). */
    public static final Map<String, List<Purchase>> owned = new HashMap<>();
    public static final Map<String, List<PurchaseHistoryRecord>> history = new HashMap<>();
    /** The last purchase flow launched. */
    public static BillingFlowParams lastFlow;

    static {
        reset();
    }

    public static void reset() {
        products.clear();
        for (String type : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            owned.put(type, new ArrayList<>());
            history.put(type, new ArrayList<>());
        }
        lastFlow = null;
    }

    static Purchase ownedPurchase(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
            }
        }
        return null;
    }
}
