// Stand-in for the Google Play Billing library, which no registry serves here: only the members
// util/GoogleBilling.java calls. There is no store on this host, so it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
