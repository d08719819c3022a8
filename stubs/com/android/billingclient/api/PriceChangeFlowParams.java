// Stand-in for the Play Billing library (not served here): the subscription whose new price is to be confirmed.
package com.android.billingclient.api;

public class PriceChangeFlowParams {
    final SkuDetails skuDetails;

    private PriceChangeFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public PriceChangeFlowParams build() {
            return new PriceChangeFlowParams(skuDetails);
        }
    }
}
