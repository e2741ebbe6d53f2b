// Stand-in for the Google Play Billing library, which no registry serves here: only the members
// util/GoogleBilling.java calls. There is no store on this host, so it answers unpaid.
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
    final String productType;

    private QueryPurchasesParams(String productType)
    {
        this.productType = productType;
    }

    public static final class Builder
    {
        private String productType;

        public Builder setProductType(String productType)
        {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams(productType);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
