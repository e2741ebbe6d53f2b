// Stand-in for the Google Play Billing library, which no registry serves here: only the members
// util/GoogleBilling.java calls. There is no store on this host, so it answers unpaid.
package com.android.billingclient.api;

public final class BillingResult
{
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage)
    {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getDebugMessage()
    {
        return debugMessage;
    }

    @Override
    public String toString()
    {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
