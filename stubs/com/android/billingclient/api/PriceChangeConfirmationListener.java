// Stand-in for the Play Billing library (not served here): told the outcome of a price change confirmation.
package com.android.billingclient.api;

public interface PriceChangeConfirmationListener {
    void onPriceChangeConfirmationResult(BillingResult billingResult);
}
