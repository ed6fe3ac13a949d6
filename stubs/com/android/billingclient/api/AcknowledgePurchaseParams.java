// Stand-in for the Google Play Billing Library (not served by any registry reachable here).
// It does not reach Google Play: it connects, offers the SKUs asked for, owns no purchase, and every
// billing flow ends without one, so the app stays unpaid. Only the members the app calls are here.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
