// Stand-in for the Google Play Billing library, which no registry serves here: only the members
// util/GoogleBilling.java calls. There is no store on this host, so it answers unpaid.
package com.android.billingclient.api;

public final class PendingPurchasesParams
{
    public static final class Builder
    {
        public Builder enableOneTimeProducts()
        {
            return this;
        }

        public PendingPurchasesParams build()
        {
            return new PendingPurchasesParams();
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
