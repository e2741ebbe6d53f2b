// Stand-in for the Google Play Billing library, which no registry serves here: only the members
// util/GoogleBilling.java calls. There is no store on this host, so it answers unpaid.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public static final class Builder
    {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
