package Extensions;

import Util.Security;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */

public class IABillingManager implements PurchasesUpdatedListener  {

    // Default value of mBillingClientResponseCode until BillingManager was not yeat initialized
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    //ERROR CODES
    public static final int ERROR_BASE = -10000;
    /**
     * Custom negative codes that logErrorType substitutes for some library response codes before
     * passing them to OnBillingError; being far below zero, they stay apart from the library's own
     * small response codes.
     */
    public static final int REMOTE_EXCEPTION = -10001;
    public static final int BAD_RESPONSE = -10002;
    public static final int VERIFICATION_FAILED = -10003;
    public static final int SEND_INTENT_FAILED = -10004;
    public static final int USER_CANCELLED = -10005;
    public static final int UNKNOWN_PURCHASE_RESPONSE = -10006;
    public static final int MISSING_TOKEN = -10007;
    public static final int UNKNOWN_ERROR = -10008;
    public static final int SUBSCRIPTIONS_NOT_AVAILABLE = -10009;
    public static final int INVALID_CONSUMPTION = -10010;
    public static final int SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -10011;


    /**
     * Static, so it is shared by every instance and overwritten by each constructor call;
     * handleBillingPurchase passes it to Security.verifyPurchase to check every incoming purchase
     * signature.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = "";
    /**
     * Static sku lists shared by all instances, filled by the setList methods and read by
     * querySkuDetails; a null or empty list means that sku type is not queried.
     */
    private static List<String> IN_APP_SKU;
    private static List<String> SUBSCRIPTIONS_SKU;

    private static final String TAG = "BillingManager";
    /**
     * Matches the ISO 8601 period form anchored at the start: groups 1 and 2 hold years, 3 and 4
     * months, 5 and 6 weeks, 7 and 8 days, each optional, so "P1M" sets only groups 3 and 4.
     */
    private static final String REGEX = "^P((\\d)*Y)?((\\d)*M)?((\\d)*W)?((\\d)*D)?";
    ///////////////////////

    public interface BillingUpdatesListener {
        /**
         * Called once, after the first successful connection, always with OK and before the
         * purchase query started in the constructor has returned.
         */
        void OnClientSetupFinished(int responseCode);
        void OnQuerySkuDetailsFinished(int responseCode);
        void OnQueryPurchasesFinished(int responseCode);
        void OnQueryHistoryFinished(int responseCode);
        /**
         * Receives the raw list from the library, which includes purchases that failed signature
         * checks, together with the type and id of the most recently started operation.
         */
        void OnPurchaseUpdateFinished(List<Purchase> billingPurchases, int responseCode, String skuType, int id);
        void OnSubsPriceChangeFinished(int responseCode, int id);
        void OnConsumeFinished(String token, int responseCode, String skutype, int id);
        void OnAcknowledgeFinished(String token, int responseCode, String skutype, int id);
        void OnProductUpdates(List<Purchase> purchases, int responseCode, String skutype, int id);
        /**
         * Receives the code already translated by logErrorType, the logged message, and the
         * caller's id, or -1 for queries that carry no id.
         */
        void OnBillingError(int ErrorCode, String ErrorMess, int id);
    }

    public interface ServiceConnectedListener {
        void onServiceConnected(int responseCode);
    }

    /** A reference to BillingClient **/
    private BillingClient mBillingClient;

    private final BillingUpdatesListener mBillingUpdatesListener;

    private final Activity mActivity;

    /**
     * Keyed by sku; a LinkedHashMap keeps insertion order, which getSkuDetails relies on to give
     * each entry a stable index, with SUBS entries first when both types are queried.
     */
    private LinkedHashMap<String, SkuDetails> mSkuDetails = new LinkedHashMap<>();

    /**
     * Holds only purchases whose signature verified; it is cleared by queryPurchaseDetails and
     * appended to by onPurchasesUpdated, and it feeds the consume, acknowledge, upgrade and has*
     * lookups.
     */
    private List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Filled by queryHistoryPurchases with records of both types appended in order; no signature
     * check is applied to these records.
     */
    private List<PurchaseHistoryRecord> mHistoryRecords = new ArrayList<>();
    /**
     * Response code returned with the most recent response to a request to connect to the Billing
     * service.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;


    /**
     * Set true by a successful setup and false on disconnection; executeServiceRequest reads it to
     * decide whether to run a request now or reconnect first.
     */
    private boolean mIsServiceConnected;

    /**
     * Snapshot of one active subscription built by checkSubscriptions; the two expiry fields hold
     * millisecond timestamps as decimal strings produced by parseDuration, which the isPeriod
     * methods parse back with Long.valueOf.
     */
    class Subscription {
        String OrderId;
        String ProductId;
        String Token;
        //
        String ExpireFreeTrialPeriod;
        String ExpireSubscriptionPeriod;
        long nPurchaseTime;
    }

    /**
     * Rebuilt only by checkSubscriptions; the isPeriod and expiry getters read it, so they report
     * nothing until that method has run with sku details and purchases loaded.
     */
    private List<Subscription> mSubscriptions = new ArrayList<Subscription>();

    /**
     * Shared by every operation, so the values always belong to the most recently started
     * purchase, consume, acknowledge or subscription flow; onPurchasesUpdated reports whatever is
     * set at that moment.
     */
    private String lastType;
    private int lastID;

    /**
     * Set when a query or flow starts and cleared by its final callback or by logErrorType; isBusy
     * exposes it so callers can avoid overlapping operations.
     */
    private boolean isDoing;
    private boolean isStarted = false;

    /**
     * Tokens with a consume or acknowledge request in flight, created lazily on first use, so a
     * second request for the same token is skipped.
     */
    private Set<String> mTokensToBeConsumed;
    private Set<String> mTokensToBeAcknowledged;
    
    private Context mContext;

    /**
     * The client is built with this object as the purchase listener, and pending purchases are
     * enabled before the connection starts.
     */
    public IABillingManager(Activity activity, String InKey, BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        isStarted = false;
        mActivity = activity;

        mContext = mActivity.getApplicationContext();
        BASE_64_ENCODED_PUBLIC_KEY = InKey;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        Log.d(TAG, "Starting setup.");
        // The runnable runs only if setup returns OK; on any other code neither the purchase query
        // nor OnClientSetupFinished happens and isStarted stays false.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Starts an asynchronous two-stage query, so OnClientSetupFinished below fires
                // before the purchase results arrive through OnQueryPurchasesFinished.
                queryPurchaseDetails();
                // Notify the user about product Inventory updates ...
                Log.d(TAG, "Setup successful. Querying purchase.");
                mBillingUpdatesListener.OnClientSetupFinished(BillingClient.BillingResponseCode.OK);
                isStarted = true;
            }
        });
    }

    /**
     * Requires the constructor's setup callback to have completed, not just a live client, so it
     * stays false until OnClientSetupFinished has been sent.
     */
    public boolean isReady(){
        if (mBillingClient != null && isStarted) {
            return mBillingClient.isReady();
        }
        else return false;
    }

    /**
     * Reports the busy flag only while the client is connected; after destroy or before connection
     * it always answers false.
     */
    public boolean isBusy(){
        if (mBillingClient != null && mBillingClient.isReady()) {
            return isDoing;
        }
        else return false;
    }
    /**
     * Trims and then splits on "/", so " gold/silver " gives the list [gold, silver]; a string
     * left empty after trimming gives null.
     */
    private List<String> getListSku(String sSKU) {
        List<String> lSKU;
        sSKU = sSKU.trim();
        if (sSKU.length() > 0) {
            lSKU = new ArrayList<String>(Arrays.asList(sSKU.split("/")));
        } else lSKU = null;
        return lSKU;
    }
    /**
     * Only the library type strings "inapp" and "subs" are acted on; any other type is ignored and
     * the current list is kept. Each call replaces the whole list rather than appending.
     */
    public void setListSku(String sType, String lSKU) {
        if (lSKU != null && lSKU.length() != 0) {
            if (sType != null) {
                if (sType.contentEquals("inapp")) {
                    //clear
                    if (IN_APP_SKU == null) IN_APP_SKU = new ArrayList<>();
                    IN_APP_SKU.clear();
                    IN_APP_SKU.addAll(getListSku(lSKU));
                }
                if (sType.contentEquals("subs")) {
                    //clear
                    if (SUBSCRIPTIONS_SKU == null) SUBSCRIPTIONS_SKU = new ArrayList<>();
                    SUBSCRIPTIONS_SKU.clear();
                    SUBSCRIPTIONS_SKU.addAll(getListSku(lSKU));
                }
            }
        }
    }
    /**
     * Same as setListSku with type "inapp"; a null or empty argument leaves the current list
     * unchanged.
     */
    public void setListInAppSku(String lSKU) {
        if (lSKU != null && lSKU.length() != 0) {
            //clear
            if (IN_APP_SKU == null) IN_APP_SKU = new ArrayList<>();
            IN_APP_SKU.clear();
            IN_APP_SKU.addAll(getListSku(lSKU));
        }
    }

    public void setListSubsSku(String lSKU) {
        if (lSKU != null && lSKU.length() != 0) {
            //clear
            if (SUBSCRIPTIONS_SKU == null) SUBSCRIPTIONS_SKU = new ArrayList<>();
            SUBSCRIPTIONS_SKU.clear();
            SUBSCRIPTIONS_SKU.addAll(getListSku(lSKU));
        }
    }

    /**
     * Optional identifiers attached to each purchase flow by initiatePurchaseFlow; a null value
     * means that identifier is left out of the flow parameters.
     */
    private String obfuscateAccountId;
    private String obfuscateProfileId;

    public void setObfuscateAccountId(String iAccountId) {
        obfuscateAccountId = iAccountId;
    }
    public void setObfuscateProfileId(String iProfileID) {
        obfuscateProfileId = iProfileID;
    }
    public void setObfuscateIds(String iAccountId, String iProfileID) {
        obfuscateAccountId = iAccountId;
        obfuscateProfileId = iProfileID;
    }
    /*
    Simply return the Inventory list, nothing more, should be called after the SkuDetailsUpdate to check if an expected sku is available
     */
    public Map<String,  SkuDetails> getSkuDetailsList() {
        // Returns the live map itself, so entries seen by the caller change when a later
        // querySkuDetails clears and refills it.
        return mSkuDetails;
    }

    public List<Purchase> getPurchaseDetailsList() {
        return mPurchases;
    }
    public List<PurchaseHistoryRecord> getPurchaseHistoryList() {
        return mHistoryRecords;
    }

    /**
     * Id of the most recent operation that set lastID; purchase results arrive through
     * onPurchasesUpdated, which has no id of its own, and use this value.
     */
    public int getLastOperationID() {
        return lastID;
    }

    /**
     * Asks the client synchronously; any code other than OK is logged and treated as no
     * subscription support.
     */
    public boolean areSubscriptionsSupported() {
        final BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Launch the billing flow for a sku whose details were already queried.
     */
    public void initiatePurchaseFlow(final Activity iActivity, final String sku, final int id) {
        // A sku that was never loaded by querySkuDetails is silently ignored, with no callback and
        // no change to isDoing or lastID.
        if (mSkuDetails.containsKey(sku)) {
            isDoing = true;
            lastID = id;
            final SkuDetails skuDetails = mSkuDetails.get(sku);
            initiatePurchaseFlow(iActivity, skuDetails);
        }
    }

    public void initiatePurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
        // Because && binds tighter than ||, an INAPP sku passes without the subscription check,
        // while a SUBS sku also needs areSubscriptionsSupported; any other type launches nothing.
        if (BillingClient.SkuType.INAPP.equals(skuDetails.getType())
                || BillingClient.SkuType.SUBS.equals(skuDetails.getType())
                && areSubscriptionsSupported()) {
            final Runnable purchaseFlowRequest = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Launching in-app purchase flow.");
                    lastType = skuDetails.getType();
                    if (obfuscateAccountId != null && obfuscateProfileId != null) {
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .setObfuscatedProfileId(obfuscateProfileId)
                                .setObfuscatedAccountId(obfuscateAccountId)
                                .build();
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    } else if (obfuscateAccountId != null) {
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .setObfuscatedAccountId(obfuscateAccountId)
                                .build();
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    } else if (obfuscateProfileId != null) {
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .setObfuscatedProfileId(obfuscateProfileId)
                                .build();
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    } else {
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        mBillingClient.launchBillingFlow(activity, purchaseParams);
                    }
                }
            };
            // If the service dropped, the flow is launched after a successful reconnect; the
            // result comes back through onPurchasesUpdated.
            executeServiceRequest(purchaseFlowRequest);
        }
    }

    /**
     * Handler to billing updates
     * This will notify user about changes in user's purchases.
     */
    @Override
    public void onPurchasesUpdated( BillingResult result, List<Purchase> purchases) {
        // Clears the busy flag for any outcome, because this callback ends the purchase flow
        // started by initiatePurchaseFlow or initiateUpDowngradeFlow.
        isDoing = false;
        //
        Log.i(TAG, "onPurchasesUpdated() - starting check procedures ...");
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Verified purchases are appended to mPurchases without clearing it first, so the list
            // keeps entries loaded earlier by queryPurchaseDetails.
            for (Purchase purchase : purchases) {
                handleBillingPurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            logErrorType(result.getResponseCode(), lastID);
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
            logErrorType(result.getResponseCode(), lastID);
        }
        // Always notified, even after an error was already reported through logErrorType, with the
        // raw library list and the last stored type and id.
        mBillingUpdatesListener.OnPurchaseUpdateFinished(purchases, result.getResponseCode(), lastType, lastID);
    }

    private void handleBillingPurchase(Purchase purchase) {
        // Purchases whose JSON does not verify against the stored key are logged and dropped, so
        // they never appear in mPurchases or the has* checks.
        boolean isVerified = verifyValidSignature(BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature());
        if (isVerified) {
            Log.d(TAG, "Got a verified purchase: " + purchase.getSkus().get(0));
            mPurchases.add(purchase);
        } else Log.i(TAG, "Got a purchase: " + purchase.getSkus().get(0) + "; but signature is bad. Skipping...");
    }
    /**
     * Query purchases across various use cases and deliver the result in a formalized way through a listener
     */
    public void queryPurchaseDetails() {
        // The list is emptied first and refilled by both stages, so while the query runs the has*
        // lookups see no purchases.
        mPurchases.clear();
        isDoing = true;
        final String billingType = BillingClient.SkuType.SUBS;
        //First query the SUBS purchases, when finished query for INAPP purchases (ensure call them in the desired order) ...
        queryPurchasesAsync(billingType, new Runnable() {
            @Override
            public void run() {
                // The INAPP stage gets no continuation, which marks it as the last stage that
                // clears isDoing and fires OnQueryPurchasesFinished.
                queryPurchasesAsync(BillingClient.SkuType.INAPP, null);
            }
        });
    }
    /*
    Related Listener: OnQueryPurchasesFinished
     */
    private void queryPurchasesAsync(final String billingType, final Runnable executeWhenFinished) {
        // The continuation runs whatever the response code, so a failed SUBS stage still moves on
        // to the INAPP stage; only the last stage reports, using its own code.
        final Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // After destroy the client is null, so the query ends here with no callback to the
                // listener.
                if (mBillingClient == null) {
                    return;
                }
                // Get the purchase list ...
                mBillingClient.queryPurchasesAsync(billingType, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        String er;
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            er = String.format("Unsuccessful query for type: %s. Error code: %s", billingType, result.getResponseCode());
                            Log.d(TAG, er);
                        } else if (purchases != null && purchases.size() > 0) {
                            // Update the purchases inventory with new list of purchases
                            for (Purchase purchase : purchases) {
                                handleBillingPurchase(purchase);
                            }
                            Log.d(TAG, "storing purchase list locally");
                        }
                        // A non-null continuation means a later stage follows, so the listener is
                        // told only once for the whole chain.
                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                        } else {
                            // unlock
                            isDoing = false;
                            Log.d(TAG, "Query purchases ended ...");
                            mBillingUpdatesListener.OnQueryPurchasesFinished(result.getResponseCode());
                        }
                    }
                });
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Query product details.
     */
    public void querySkuDetails() {
        final String sBillingType;
        List<String> skuList;
        // With both lists set, SUBS details are fetched first and INAPP details in the
        // continuation; if neither list has entries nothing is queried and no callback fires.
        if ((SUBSCRIPTIONS_SKU != null) && (SUBSCRIPTIONS_SKU.size() > 0) && (IN_APP_SKU != null) && (IN_APP_SKU.size() > 0)) {
            //Build the profile list ...
            mSkuDetails.clear();
            isDoing = true;
            //Step1: Do for subs, if completed do for inapp ...
            sBillingType = BillingClient.SkuType.SUBS;
            skuList = SUBSCRIPTIONS_SKU;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(sBillingType);
            querySkuDetailsAsync(params, sBillingType, new Runnable() {
                @Override
                public void run() {
                    //Step2, if completed, query for inapp ...
                    if ((IN_APP_SKU != null) && (IN_APP_SKU.size() > 0)) {
                        //Build the profile list ...
                        final List<String> inApp_skuList = IN_APP_SKU;
                        final String inApp_sBillingType = BillingClient.SkuType.INAPP;
                        SkuDetailsParams.Builder inApp_params = SkuDetailsParams.newBuilder();
                        inApp_params.setSkusList(inApp_skuList).setType(inApp_sBillingType);
                        // Passing null makes this INAPP stage the final one, which reports
                        // OnQuerySkuDetailsFinished or an error.
                        querySkuDetailsAsync(inApp_params, inApp_sBillingType, null);
                    }
                }
            });
        } else if ((IN_APP_SKU != null) && (IN_APP_SKU.size() > 0)) {
            // Only one list has entries, so a single query with no continuation is enough.
            mSkuDetails.clear();
            isDoing = true;
            skuList = IN_APP_SKU;
            sBillingType = BillingClient.SkuType.INAPP;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(sBillingType);
            querySkuDetailsAsync(params, sBillingType, null);
        } else if ((SUBSCRIPTIONS_SKU != null) && (SUBSCRIPTIONS_SKU.size() > 0)) {
            mSkuDetails.clear();
            isDoing = true;
            skuList = SUBSCRIPTIONS_SKU;
            sBillingType = BillingClient.SkuType.SUBS;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(sBillingType);
            querySkuDetailsAsync(params, sBillingType, null);
        }
    }

    /*
    Related Listener: OnQuerySkuDetailsFinished
     */
    private void querySkuDetailsAsync(final SkuDetailsParams.Builder params, final String billingType, final Runnable executeWhenFinished) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Params are built only when the request runs, after any reconnect, and the
                // results are merged into mSkuDetails.
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
                        String er;
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            er = String.format("Unsuccessful query for type: %s. Error code: %s", billingType, result.getResponseCode());
                            Log.d(TAG, er);
                        } else if (skuDetails != null && skuDetails.size() > 0) {
                            // Continue to next stage: store this skuList ...
                            for (SkuDetails skuDetail : skuDetails) {
                                String sku = skuDetail.getSku();
                                // The sku is the key, so a sku that comes back again overwrites
                                // its earlier entry instead of adding another one.
                                mSkuDetails.put(sku, skuDetail);
                            }
                        }

                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                        } else {
                            // On the final stage an empty but non-null list is reported through
                            // logErrorType with id -1 instead of OnQuerySkuDetailsFinished; a null
                            // list or an error code still reaches OnQuerySkuDetailsFinished with
                            // that code.
                            if ((skuDetails!= null) && (skuDetails.size() == 0)) {
                                Log.d(TAG, "sku error: sku not found");
                                logErrorType(result.getResponseCode(), -1);
                            } else {
                                Log.d(TAG, "storing sku list locally");
                                // Switch OFF
                                isDoing = false;
                                mBillingUpdatesListener.OnQuerySkuDetailsFinished(result.getResponseCode());
                            }
                        }
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }

    /*
    Related Listener: OnConsumeFinished
     */
    public void initiateConsumeFlow(String sku, int id) {
        // Needs both loaded purchases and loaded sku details, because the sku type passed to the
        // listener comes from mSkuDetails.
        if ((mPurchases == null) || (mPurchases.size() == 0)) return;
        if ((mSkuDetails != null) && (mSkuDetails.size() > 0) && mSkuDetails.containsKey(sku)) {
            String sSkuType = mSkuDetails.get(sku).getType();
            for (Purchase purchase : mPurchases) {
                // Every purchase whose first sku matches is consumed, so a sku held by two
                // purchases starts two consume requests with the same id.
                if (purchase.getSkus().get(0).contentEquals(sku)) {
                    consumeAsync(purchase.getPurchaseToken(), sSkuType, id);
                }
            }
        }
    }
    /*
    Related Listener: OnConsumeFinished
     */
    private void consumeAsync(final String purchaseToken, String SkuType, final int ID) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            // The first call creates the set and then falls through to schedule the consume
            // normally.
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            // A repeat request for a pending token is skipped, but the token is freed 15 s later
            // on the calling thread's Handler, so a request after that delay is sent again.
            Handler handler = new Handler();
            handler.postAtTime(new Runnable() {
                public void run() {
                    //remove later ...
                    mTokensToBeConsumed.remove(purchaseToken);
                }
            }, SystemClock.uptimeMillis() + 15000);
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is registered before the async call, so a second call arriving before the
        // response is caught by the duplicate check above.
        mTokensToBeConsumed.add(purchaseToken);
        isDoing = true;
        lastID = ID;
        lastType = SkuType;
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                //unlock
                isDoing = false;
                // mPurchases is not changed here, so the consumed purchase stays in the list until
                // the next queryPurchaseDetails.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // remove temp object from Set ...
                    mTokensToBeConsumed.remove(purchaseToken);
                    mBillingUpdatesListener.OnConsumeFinished(purchaseToken, billingResult.getResponseCode(), SkuType, ID);
                } else {
                    // On failure the token stays in the set and OnConsumeFinished is not sent;
                    // only OnBillingError reports the outcome.
                    logErrorType(billingResult.getResponseCode(), ID);
                }
            }
        };
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };
        executeServiceRequest(consumeRequest);
    }
    /**
     * Query the purchase history (INAPP first, then SUBS if supported) and deliver the result
     * through a listener.
     */
    public void queryHistoryPurchases() {
        // History records of both types are appended to one freshly cleared list, INAPP first and
        // then SUBS.
        mHistoryRecords.clear();
        isDoing = true;
        //First query for the INAPP history, when finished query for SUBS (ensure call them in the desired order) ...
        queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new Runnable() {
            @Override
            public void run() {
                // Do for the next stage if that is needed ...
                if (areSubscriptionsSupported()) {
                    queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, null);
                }
            }
        });
    }

    /*
    Related Listener: OnQueryHistoryFinished
     */
    private void queryPurchaseHistoryAsync(final String skuType, final Runnable executeWhenFinished) {
        final PurchaseHistoryResponseListener purchaseHistoryResponseListener =
                new PurchaseHistoryResponseListener () {
                    @Override
                    public void onPurchaseHistoryResponse(
                            BillingResult billingResult,
                            List<PurchaseHistoryRecord> purchaseHistoryRecordList
                    ) {
                        // A successful stage hands over to its continuation; a failed stage
                        // reports through logErrorType and does not start the next stage.
                        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchaseHistoryRecordList!= null)) {
                            mHistoryRecords.addAll(purchaseHistoryRecordList);
                            // On this case, success for another stage
                            if (executeWhenFinished != null) executeWhenFinished.run();
                        } else {
                            // Notify the caller that transaction has error ...
                            isDoing = false;
                            Log.d(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                            logErrorType(billingResult.getResponseCode(), -1);
                        }
                        // Only for the last stage: trigger the final event
                        if (executeWhenFinished == null) {
                            // Only the final stage fires OnQueryHistoryFinished, with its own
                            // code, whether it succeeded or failed.
                            isDoing = false;
                            mBillingUpdatesListener.OnQueryHistoryFinished(billingResult.getResponseCode());
                        }
                    }
                };
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchaseHistoryAsync(skuType, purchaseHistoryResponseListener);
            }
        });
    }
    /*
      Acknowledge a purchase.

      Related Listener: OnAcknowledgeFinished
     */
    public void initiateAcknowledgeFlow(String sku, int id) {
        // If no purchases or no sku details are loaded, nothing happens and no callback fires.
        if ((mPurchases != null) && (mPurchases.size() > 0) && (mSkuDetails != null) && (mSkuDetails.size() > 0)) {
            if (mSkuDetails.containsKey(sku)) {
                String sSkuType = mSkuDetails.get(sku).getType();
                Purchase ivPurchase = null;
                // Only the first purchase whose first sku matches is used, unlike
                // initiateConsumeFlow, which handles every match.
                for (Purchase purchase : mPurchases) {
                    if ((purchase != null) && (purchase.getSkus().get(0).contentEquals(sku))) {
                        ivPurchase = purchase;
                        break;
                    }
                }
                String purchaseToken = null;
                boolean needToBeAcknowledge = false;
                if (ivPurchase != null) {
                    needToBeAcknowledge = ivPurchase.isAcknowledged();
                    purchaseToken = ivPurchase.getPurchaseToken();
                }
                if (!needToBeAcknowledge) acknowledgeAsync(purchaseToken, sSkuType, id);
            } else {
                // The sku is not in mSkuDetails; logErrorType maps 100 to ERROR_BASE with a
                // message asking to read sku details first.
                logErrorType(100, -1);
            }
        }
    }
    /*
    Related Listener: OnAcknowledgeFinished
     */
    private void acknowledgeAsync(final String purchaseToken, String SkuType, final int ID) {
        // If we've already scheduled to acknowledge this token - no action is needed
        if (mTokensToBeAcknowledged == null) {
            // Unlike consumeAsync, a duplicate token is not freed by a timer; it leaves the set
            // only when an acknowledgement returns OK.
            mTokensToBeAcknowledged = new HashSet<>();
        } else if (mTokensToBeAcknowledged.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeAcknowledged.add(purchaseToken);
        isDoing = true;
        lastID = ID;
        lastType = SkuType;
        final AcknowledgePurchaseResponseListener onAcknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                isDoing = false;
                // On success the token is released; on failure it stays in the set and blocks
                // later attempts for that token.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mTokensToBeAcknowledged.remove(purchaseToken);
                } else {
                    logErrorType(billingResult.getResponseCode(), -1);
                }
                // Sent for both success and failure, so after an error the listener gets
                // OnBillingError and then this callback with the raw library code.
                mBillingUpdatesListener.OnAcknowledgeFinished(purchaseToken, billingResult.getResponseCode(), SkuType, ID);
            }
        };
        Runnable acknowledgeRequest = new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                mBillingClient.acknowledgePurchase(params, onAcknowledgeListener);
            }
        };
        executeServiceRequest(acknowledgeRequest);
    }
    /**
     * Launches the subscription price change confirmation flow for the given sku.
     * The result is reported through OnSubsPriceChangeFinished.
     */
    public void initiateUpdatePrice(final Activity iActivity, String sku, final int iID) {
        // check for if these subs have been queried or not
        if ((mSkuDetails.size() > 0) && (mSkuDetails.containsKey(sku))) {
            // Sets lastID and lastType but not isDoing, and calls the client directly rather than
            // through executeServiceRequest, so it needs a live connection.
            lastID = iID;
            lastType = BillingClient.SkuType.SUBS;
            SkuDetails skuDetails = mSkuDetails.get(sku);
            PriceChangeFlowParams.Builder builder = PriceChangeFlowParams.newBuilder();
            builder.setSkuDetails(skuDetails);
            PriceChangeFlowParams params = builder.build();
            // The user's decision arrives asynchronously and is passed on with the caller's id.
            mBillingClient.launchPriceChangeConfirmationFlow(iActivity, params, new PriceChangeConfirmationListener() {
                @Override
                public void onPriceChangeConfirmationResult(BillingResult billingResult) {
                    mBillingUpdatesListener.OnSubsPriceChangeFinished(billingResult.getResponseCode(), iID);
                }
            });
        }
    }
    /**
     * Initiate the up or down grading process of a specified subscription.
     *
     * The old sku is used to find its purchase token, the new sku to get the details of the
     * replacing subscription.
     */
    public void initiateUpDowngradeFlow(final Activity iActivity, final String oldSku, final String newSku, final int prorationMode, final int id) {
        // The new sku must already be in mSkuDetails; the old sku is looked up in mPurchases to
        // get the purchase token being replaced.
        if (mSkuDetails.containsKey(newSku)) {
            lastID = id;
            lastType = BillingClient.SkuType.SUBS;
            final SkuDetails newSkuDetails = mSkuDetails.get(newSku);
            String oldSkuPurchaseToken;
            if ((mPurchases != null) && (mPurchases.size() > 0)) {
                // One flow is launched for each purchase whose first sku matches oldSku; with no
                // match no flow starts and no callback fires.
                for (Purchase purchase : mPurchases) {
                    if ((purchase != null) && (purchase.getSkus().get(0).contentEquals(oldSku))) {
                        oldSkuPurchaseToken = purchase.getPurchaseToken();
                        initiateUpDowngradeFlow(iActivity, oldSku, oldSkuPurchaseToken, newSkuDetails, prorationMode);
                    }
                }
            }
        }
    }
    /////////////////////////////
    public void initiateUpDowngradeFlow(final Activity iActivity, final String oldSku, final String oldSkuPurchaseToken, final SkuDetails newSkuDetails, final int prorationMode) {
        // Skipped without any callback when the device reports no subscription support.
        if (areSubscriptionsSupported()) {
            final Runnable purchaseFlowRequest = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Launching in-app purchase flow.");
                    BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                    // The old purchase token identifies the subscription being replaced, and the
                    // proration mode decides how the remaining time is credited.
                    subscriptionBuilder.setOldSkuPurchaseToken(oldSkuPurchaseToken).setReplaceSkusProrationMode(prorationMode);
                    BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = subscriptionBuilder.build();
                    //
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSubscriptionUpdateParams(subscriptionUpdateParams).setSkuDetails(newSkuDetails);
                    BillingFlowParams billingFlowParams = builder.build();
                    mBillingClient.launchBillingFlow(iActivity, billingFlowParams);
                }
            };
            executeServiceRequest(purchaseFlowRequest);
        }
    }
    /**************************************************/

    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Used both by the constructor and by executeServiceRequest to reconnect; the pending
        // runnable runs only on an OK setup and is dropped on any other code.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) executeOnSuccess.run();
                }
                // Stored for every setup result, OK or not, after the pending runnable has run.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is reset here; the next executeServiceRequest sees it and
                // reconnects before running its request.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // A request made while disconnected is passed to startServiceConnection and runs once if
        // that reconnect succeeds; if it fails, the request is not run.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable);
        }
    }

    private boolean verifyValidSignature( String base64Key, String signedData, String signature) {
        // Delegates to Security.verifyPurchase with the key, the purchase JSON and its signature;
        // the boolean decides whether handleBillingPurchase keeps the purchase.
        return Security.verifyPurchase(base64Key, signedData, signature);
    }

    /* If mSkuDetails and mPurchases are available (and > 0) this function will check
       every SUBS item of mSkuDetails and add it to mSubscriptions if it is purchased and acknowledged.
    */
    public void checkSubscriptions() {
        // Needs querySkuDetails and queryPurchaseDetails to have filled both collections first;
        // when either is empty the previous subscription list is kept as it was.
        if ((mSkuDetails != null) && (mSkuDetails.size() > 0) && (mPurchases != null) && (mPurchases.size() > 0)) {
            if (mSubscriptions == null) {
                mSubscriptions = new ArrayList<Subscription>();
            } else mSubscriptions.clear();

            // The anonymous Runnable is run at once on the calling thread, so the list is complete
            // when this method returns.
            new Runnable() {
                public void run() {
                    for (Map.Entry<String, SkuDetails> nItem : mSkuDetails.entrySet()) {
                        SkuDetails skuDetails = nItem.getValue();
                        final String sType = skuDetails.getType();
                        if (!sType.contentEquals(BillingClient.SkuType.SUBS)) continue;
                        for (Purchase iPurchase : mPurchases) {
                            // Only SUBS skus whose matching purchase is PURCHASED and acknowledged
                            // produce an entry; matching uses the first sku of each purchase.
                            if (iPurchase.getSkus().get(0).contentEquals(skuDetails.getSku()) && iPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && iPurchase.isAcknowledged()){
                                //Building the Subscription item before adding to mSubscriptions
                                final Subscription subscription = new Subscription();
                                subscription.ProductId = skuDetails.getSku();
                                subscription.OrderId = iPurchase.getOrderId();
                                subscription.Token = iPurchase.getPurchaseToken();
                                subscription.nPurchaseTime = iPurchase.getPurchaseTime();

                                // Expiry times are stored as millisecond timestamps in String form
                                subscription.ExpireFreeTrialPeriod = parseDuration(subscription.nPurchaseTime, skuDetails.getFreeTrialPeriod());
                                // Both expiries start from the purchase time, so a P1M
                                // subscription bought at 10:37 ends one month later at 10:00, as
                                // computeValidTime truncates to the hour; a period that does not
                                // match leaves the purchase time itself.
                                subscription.ExpireSubscriptionPeriod = parseDuration(subscription.nPurchaseTime, skuDetails.getSubscriptionPeriod());

                                mSubscriptions.add(subscription);
                            }
                        }
                    }
                }
            }.run();
        }
    }

    /**
     * Translates a library response code into this class's code and message and forwards both to
     * OnBillingError; it also clears isDoing as a side effect.
     */
    private void logErrorType(int resultCode, int ID){
        String logMess = "";
        // Clearing here ends the busy state for every error path, including those that never reach
        // a normal completion callback.
        isDoing = false;
        switch (resultCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                logMess ="Billing service disconnected.";
                Log.d(TAG, logMess);
                resultCode = REMOTE_EXCEPTION;
                break;
            // With OK the code is passed on unchanged, which is what happens when the final
            // sku-details stage returns an empty list.
            case BillingClient.BillingResponseCode.OK:
                logMess ="Setup successful!";
                Log.d(TAG, logMess);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                logMess ="User has cancelled Purchase!";
                Log.d(TAG, logMess);
                resultCode = USER_CANCELLED;
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                logMess ="Billing error, no Internet.";
                Log.d(TAG, logMess);
                resultCode = SEND_INTENT_FAILED;
                break;
            // Both library codes are reported as BILLING_UNAVAILABLE, so the listener cannot tell
            // them apart.
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                logMess ="Billing unavailable. Make sure your Google Play app is setup correctly";
                Log.d(TAG, logMess);
                resultCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                logMess ="Product is not available for purchase";
                Log.d(TAG, logMess);
                resultCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                break;
            case BillingClient.BillingResponseCode.ERROR:
                logMess ="Fatal error during flow process action";
                Log.d(TAG, logMess);
                resultCode = UNKNOWN_PURCHASE_RESPONSE;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                logMess ="Failure to purchase since item is already owned";
                Log.d(TAG, logMess);
                resultCode = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                logMess ="Failure to consume since item is not owned.";
                Log.d(TAG, logMess);
                resultCode = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
                break;
            // Code 100 is the value initiateAcknowledgeFlow passes when the requested sku has not
            // been loaded.
            case 100:
                logMess ="Read inventory or sku details first.";
                Log.d(TAG, logMess);
                resultCode = ERROR_BASE;
                break;
            // This value is forwarded unchanged along with its message.
            case 17:
                logMess ="No Purchase available or pending.";
                Log.d(TAG, logMess);
                resultCode = 17;
                break;
            // Any other code, such as FEATURE_NOT_SUPPORTED, is collapsed into ERROR_BASE with a
            // generic message.
            default:
                logMess ="Billing unavailable. Please check your device.";
                Log.d(TAG, logMess);
                resultCode = ERROR_BASE;
                break;
        }
        // Sent on the thread that delivered the library callback.
        mBillingUpdatesListener.OnBillingError(resultCode, logMess, ID);
    }

    /**
     * Returns the application context, not the Activity, so the result does not hold a reference
     * to the activity.
     */
    public Context getContext(){ return mActivity.getApplicationContext(); }

    /**
     * The connection is ended and the client dropped only when the client is ready; otherwise the
     * client reference is kept.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
    /////////////////////////////////////////////////////////////
    public boolean hasPurchased(String ProductID){
        // True as soon as any purchase whose first sku equals ProductID is in the PURCHASED state;
        // a pending purchase does not count.
        boolean bReturn = false;
        if ((mPurchases != null) && (mPurchases.size() > 0)) {
            for (Purchase aItem : mPurchases) {
                if (aItem.getSkus().get(0).equals(ProductID) && aItem.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    bReturn = true;
                    break;
                }
            }
        }
        return bReturn;
    }
    public boolean hasRefunded(String ProductID){
        // True for a matching purchase in any state other than PURCHASED, which includes PENDING
        // as well as unspecified.
        boolean bReturn = false;
        if ((mPurchases != null) && (mPurchases.size() > 0)) {
            for (Purchase aItem : mPurchases) {
                if ((aItem.getSkus().get(0).equals(ProductID)) && (aItem.getPurchaseState() != Purchase.PurchaseState.PURCHASED)) {
                    bReturn = true;
                    break;
                }
            }
        }
        return bReturn;
    }
    public boolean hasCanceled(String ProductID){
        // True when a matching purchase is PURCHASED but not auto-renewing.
        boolean bReturn = false;
        if ((mPurchases != null) && (mPurchases.size() > 0)) {
            for (Purchase aItem : mPurchases) {
                if ((aItem.getSkus().get(0).equals(ProductID)) && (aItem.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && (!aItem.isAutoRenewing())) {
                    bReturn = true;
                    break;
                }
            }
        }
        return bReturn;
    }
    public boolean hasConsumed(String ProductID){
        // True only when purchases are loaded and none has ProductID as its first sku; with an
        // empty list it answers false.
        boolean bReturn = false;
        if ((mPurchases != null) && (mPurchases.size() > 0)) {
            bReturn = true;
            for (Purchase aItem : mPurchases) {
                if (aItem.getSkus().get(0).equals(ProductID)) {
                    bReturn = false;
                    break;
                }
            }
        }
        return bReturn;
    }
    public boolean hasAcknowledged(String ProductID){
        // True if any purchase with this first sku is acknowledged, whatever its purchase state.
        boolean bReturn = false;
        if ((mPurchases != null) && (mPurchases.size() > 0)) {
            for (Purchase aItem : mPurchases) {
                if (aItem.getSkus().get(0).equals(ProductID) && (aItem.isAcknowledged())) {
                    bReturn = true;
                    break;
                }
            }
        }
        return bReturn;
    }
    public boolean isPeriodGrace(String ProductID){
        // True while the free trial of the given product has not expired
        boolean bReturn = false;
        // Reads the list built by checkSubscriptions; the first entry for ProductID whose trial
        // expiry is still in the future makes it true.
        if (mSubscriptions != null && mSubscriptions.size() > 0){
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(ProductID)) {
                    Calendar calendar = Calendar.getInstance();
                    long currentTimestamp = calendar.getTimeInMillis();
                    // When the sku has no trial, the stored expiry equals the purchase time, which
                    // is already past, so the result is false.
                    if(Long.valueOf(subscription.ExpireFreeTrialPeriod) > currentTimestamp){
                        bReturn = true;
                        break;
                    }
                }
            }
        }
        return bReturn;
    }
    // True if the subscription period ends within nTolerance days
    public boolean isPeriodEnding(String ProductID, long nTolerance){
        // Compares the stored expiry with now plus nTolerance days; a negative tolerance moves the
        // cut-off into the past.
        boolean bReturn = false;

        if (mSubscriptions != null && mSubscriptions.size() > 0){
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(ProductID)) {
                    Calendar calendar = Calendar.getInstance();
                    // Days are turned into milliseconds: a tolerance of 3 adds 3 × 86,400,000 =
                    // 259,200,000 ms to the current time.
                    long currentTimestamp = calendar.getTimeInMillis()+ 24L* nTolerance *60L*60L*1000L;
                    if(Long.valueOf(subscription.ExpireSubscriptionPeriod) <= currentTimestamp){
                        bReturn = true;
                        break;
                    }
                }
            }
        }
        return bReturn;
    }

    public String getSubscriptionExpireEndingTime(String ProductID){
        // Returns the first matching entry's expiry timestamp string, or an empty string when
        // checkSubscriptions has produced no entry for the sku.
        String sReturn = "";
        if (mSubscriptions != null && mSubscriptions.size() > 0){
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(ProductID)) {
                    sReturn = subscription.ExpireSubscriptionPeriod;
                    break;
                }
            }
        }
        return sReturn;
    }

    public String getSubscriptionExpireFreeTrialTime(String ProductID){
        // Same lookup as the subscription expiry getter, but for the free trial end.
        String sReturn = "";
        if (mSubscriptions != null && mSubscriptions.size() > 0){
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(ProductID)) {
                    sReturn = subscription.ExpireFreeTrialPeriod;
                    break;
                }
            }
        }
        return sReturn;
    }

    public int getIndexfromIDs(String sID){
        // Returns the index of the first purchase with this first sku; a missing sku also yields
        // 0, the same as a match at index 0.
        int iReturn = 0;
        if ((mPurchases != null) && (mPurchases.size() > 0)) {
            for (Purchase iPurchase : mPurchases) {
                if (iPurchase.getSkus().get(0).equals(sID)) {
                    iReturn = mPurchases.indexOf(iPurchase);
                    break;
                }
            }
        }
        return iReturn;
    }
    public SkuDetails getSkuDetails(int id){
        //
        SkuDetails value = null;
        // Walks the map in insertion order, so index 0 is the first sku details stored by the last
        // querySkuDetails; an out-of-range index returns null.
        if ((mSkuDetails != null) && (id >= 0) && (id < mSkuDetails.size())) {
            int i = 0;
            for (Map.Entry<String, SkuDetails> entry : mSkuDetails.entrySet()) {
                if (id == i) {
                    value = entry.getValue();
                    break;
                }
                i++;
            }
        }
        return value;
    }
    public int getInventorySize() {
        // Counts the entries that getSkuDetails can index, from 0 to this size minus one.
        if (mSkuDetails != null) {
            return mSkuDetails.size();
        } else return 0;
    }

    public Purchase getPurchaseDetails(int iIndex) {
        Purchase iPurchase = null;
        // Positional access into mPurchases with a bounds check; indexes outside the list give
        // null instead of throwing.
        if ((mPurchases != null) && (iIndex >= 0) && (iIndex < mPurchases.size())) {
            int i = 0;
            for (Purchase iValue : mPurchases) {
                if (iIndex == i) {
                    iPurchase = iValue;
                    break;
                }
                i++;
            }
        }
        return iPurchase;
    }
    public int getPurchaseSize() {
        if (mPurchases != null) {
            return mPurchases.size();
        } else return 0;
    }

    public PurchaseHistoryRecord getPurchaseHistoryDetails(int iIndex) {
        PurchaseHistoryRecord iPurchaseHistory = null;
        // Same bounds-checked positional access, over the history records collected by
        // queryHistoryPurchases.
        if ((mHistoryRecords != null) && (iIndex >= 0) && (iIndex < mHistoryRecords.size())) {
            int i = 0;
            for (PurchaseHistoryRecord iValue : mHistoryRecords) {
                if (iIndex == i) {
                    iPurchaseHistory = iValue;
                    break;
                }
                i++;
            }
        }
        return iPurchaseHistory;
    }
    public int getPurchaseHistorySize() {
        if (mHistoryRecords != null) {
            return mHistoryRecords.size();
        } else return 0;
    }
    // Adds an ISO 8601 period (e.g. P1M, P7D) to startTimestamp and returns the result in milliseconds
    private String parseDuration(long startTimestamp, String billingPeriod) {
        // With no match the start timestamp is returned unchanged, so a blank or unparsable period
        // yields an expiry equal to the purchase time.
        long endTimestamp = startTimestamp;
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(billingPeriod);
        // The regex is anchored with ^, so find succeeds at most once and the loop body runs at
        // most once.
        while(matcher.find()) {
            if(matcher.group(1) != null) {
                endTimestamp = computeValidTime(endTimestamp, Integer.valueOf(matcher.group(2)), 0, 0);
            }
            if(matcher.group(3) != null) {
                endTimestamp = computeValidTime(endTimestamp, 0, Integer.valueOf(matcher.group(4)), 0);
            }
            if(matcher.group(5) != null) {
                // Weeks are added as days, so P1W adds 7 days and P2W adds 14 days.
                endTimestamp = computeValidTime(endTimestamp, 0, 0, Integer.valueOf(matcher.group(6)) * 7);
            }
            if(matcher.group(7) != null) {
                endTimestamp = computeValidTime(endTimestamp, 0, 0, Integer.valueOf(matcher.group(8)));
            }
        }
        return String.valueOf(endTimestamp);
    }
    private long computeValidTime(long timestamp, int years, int months, int days) {
        // Years, then months, then days are added in the default time zone, so adding one month to
        // the 31st clamps to the last day of the shorter month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Adding zero hours leaves the hour as it was, while minutes, seconds and milliseconds are
        // zeroed, so 10:37:12.500 becomes 10:00:00.000.
        calendar.add(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
