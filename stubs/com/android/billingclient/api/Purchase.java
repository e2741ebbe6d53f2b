// Stand-in for the Google Play Billing library, which no registry serves here: only the members
// util/GoogleBilling.java calls. There is no store on this host, so it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** A purchase the store holds; this host's store holds none. */
public final class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String orderId;
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private boolean acknowledged;

    Purchase(String orderId, List<String> products, int purchaseState, String purchaseToken)
    {
        this.orderId = orderId;
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public List<String> getProducts()
    {
        return products;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }
}
