// Stand-in for the Google Play Billing library, which no registry serves here: only the members
// util/GoogleBilling.java calls. There is no store on this host, so it answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
