/*
 * Wraps the Play Billing client to check whether a one-time in-app product has been bought and to
 * start its purchase, reporting every outcome through the abstract onOwnershipChecked callback as
 * one of the OWNERSHIP_ codes. checkOwnership and makePurchase each end any current connection,
 * build a fresh client and connect. Once setup reports OK, checkFullVersion queries owned
 * purchases, or launchPurchase fetches product details and opens the purchase flow. The flow's
 * result comes back in onPurchasesUpdated, and paid purchases not yet acknowledged go through
 * acknowledgePurchase and sendAcknowledgement. All results arrive asynchronously, after a query or
 * the purchase flow completes.
 */
package com.lantarel.livefiretrainer.util;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lantarel.livefiretrainer.LiveFireActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply onOwnershipChecked; the constructor builds a client and the query parameters,
 * but no connection is opened until checkOwnership or makePurchase runs.
 */
public abstract class GoogleBilling implements PurchasesUpdatedListener
{
    /**
     * Result codes passed as the first argument of onOwnershipChecked; UNKNOWN is used when setup
     * fails or no product details come back, and CANCELLED is also used when billing is
     * unavailable.
     */
    public final static int OWNERSHIP_UNKNOWN = -1;
    public final static int OWNERSHIP_FREE = 0;
    public final static int OWNERSHIP_PAID = 1;
    public final static int OWNERSHIP_ALREADY = 2;
    public final static int OWNERSHIP_ERROR = 3;
    public final static int OWNERSHIP_PENDING = 4;
    public final static int OWNERSHIP_CANCELLED = 5;

    private final LiveFireActivity liveFireActivity;
    private BillingClient billingClient;
    /**
     * Details of the product to buy, set by launchPurchase from the query result and reset to null
     * before each search.
     */
    private ProductDetails sku = null;
    /**
     * Every product id that counts as the paid version when checking ownership.
     */
    private final List<String> inAppSKUs;
    /**
     * Index into inAppSKUs of the single id whose details are queried and which is sold by
     * launchPurchase.
     */
    private final int inAppSKU_current;
    /**
     * Query parameters built once in initBillingClient and reused by every later client.
     */
    ArrayList<QueryProductDetailsParams.Product> products;
    QueryProductDetailsParams.Product product;
    QueryPurchasesParams purchasesParams;
    QueryProductDetailsParams queryProductDetailsParams;

    // Order IDs of known bad purchases; these never count as a paid version.
    private static final String[] badOrders = {"GPA.3349-0862-6508-77585",
            "GPA.3301-0082-8169-69635",
            "GPA.3327-9325-1174-40629"};

    /**
     * Receives each result; for PAID, orderId and products describe the purchase, and message
     * carries either a user-facing text or the billing debug message, null for FREE and PAID.
     */
    public abstract void onOwnershipChecked(int ownership, String orderId, List<String> products, String message);

    /**
     * inAppSKU_current must be a valid index into inAppSKUs, because initBillingClient reads that
     * entry straight away.
     */
    public GoogleBilling(final LiveFireActivity liveFireActivity, final List<String> inAppSKUs, final int inAppSKU_current)
    {
        this.liveFireActivity = liveFireActivity;
        this.inAppSKUs = inAppSKUs;
        this.inAppSKU_current = inAppSKU_current;
        initBillingClient();
    }

    /**
     * The client built here is replaced by checkOwnership and makePurchase, while the parameter
     * objects built here are kept and reused.
     */
    void initBillingClient()
    {
        // Create the billing client, with this as the PurchasesUpdatedListener
        billingClient = BillingClient.newBuilder(liveFireActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
        // Prepare for querying connection by preparing the filter.
        products = new ArrayList<>();
        // Only the current product id is requested for details, so launchPurchase can offer just
        // that one product.
        product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(inAppSKUs.get(inAppSKU_current))
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        products.add(product);
        queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        // Purchase queries cover all in-app products; matching against inAppSKUs happens in
        // checkFullVersion.
        purchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
    }

    public void endConnection()
    {
        // The null check covers a call made before any client exists.
        if (billingClient != null)
            billingClient.endConnection();
    }

    public void checkOwnership()
    {
        // Closing the previous client first means only one client connection is kept at a time.
        endConnection();
        // Create the billing client, with this as the PurchasesUpdatedListener
        billingClient = BillingClient.newBuilder(liveFireActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
        // Connecting is asynchronous; the ownership query runs only after setup succeeds, and a
        // failed setup reports UNKNOWN with the debug message.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) // OK
                    checkFullVersion();
                else
                    onOwnershipChecked(OWNERSHIP_UNKNOWN, null, null, billingResult.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // A disconnect is only logged, with no retry and no ownership callback.
                Log.w("Billing initialization", "Disconnected");
            }
        });
    }

    /**
     * Scans owned purchases for the first one that contains any id in inAppSKUs, is in PURCHASED
     * state and whose order id is not in badOrders, and reports PAID for it.
     */
    void checkFullVersion()
    {
        // Query the purchase async
        billingClient.queryPurchasesAsync(
            purchasesParams, (billingResult, list) ->
            {
                // The BillingResult is not consulted, so any empty list, whatever the response
                // code, reports FREE.
                if (list.isEmpty())
                    onOwnershipChecked(OWNERSHIP_FREE, null, null, null);
                else
                {
                    int purchaseIndex = -1;
                    Purchase purchase = null;

                    for (int i = 0; i < list.size(); i++)
                    {
                        purchase = list.get(i);

                        // For each purchase only the first matching product id is examined; the
                        // break below leaves the inner loop whether or not that purchase counted.
                        for (int j = 0; j < inAppSKUs.size(); j++)
                            if (purchase.getProducts().contains(inAppSKUs.get(j)))
                            {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                {
                                    purchaseIndex = i;

                                    // Remove fake orders
                                    String orderId = purchase.getOrderId();
                                    // Order ids are compared ignoring case; a match resets
                                    // purchaseIndex to -1 so the outer loop moves on to the next
                                    // purchase instead of stopping.
                                    for (String badOrder : badOrders)
                                        if (badOrder.equalsIgnoreCase(orderId))
                                        {
                                            purchaseIndex = -1;
                                            break;
                                        }
                                }

                                break;
                            }

                        // Stops at the first accepted purchase so purchase still refers to it
                        // below.
                        if (purchaseIndex > -1)
                            break;
                    }

                    // When nothing was accepted, purchase holds the last purchase scanned, and
                    // only its state decides between PENDING and FREE.
                    if (purchaseIndex > -1)  // pass all checks
                    {
                        onOwnershipChecked(OWNERSHIP_PAID, purchase.getOrderId(), purchase.getProducts(), null);

                        // PAID is reported first; acknowledgement follows and its result never
                        // reaches the caller.
                        if (!purchase.isAcknowledged())
                            acknowledgePurchase(purchase);
                    }
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                        onOwnershipChecked(OWNERSHIP_PENDING, null, null, "Purchase is pending. May take up to 48 hours to resolve.");
                    else
                        onOwnershipChecked(OWNERSHIP_FREE, null, null, null);
                }
            }
        );
    }

    /**
     * Called by the billing client when the purchase flow ends, mapping the response code to an
     * ownership code. On OK it reports PAID for the first purchase that contains any id in
     * inAppSKUs and is PURCHASED; if none qualifies, for example a pending purchase, no callback
     * is made.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        Log.i("PurchaseUpdate", billingResult.toString());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            // This case is where we've returned from the makePurchase step and,
            // hopefully, have successfully purchased the SKU
            if (purchases != null)
                for (int i = 0; i < purchases.size(); i++)
                {
                    Purchase purchase = purchases.get(i);
                    int skuIndex = -1;

                    for (int j = 0; j < inAppSKUs.size(); j++)
                        if (purchase.getProducts().contains(inAppSKUs.get(j)))
                        {
                            skuIndex = j;
                            break;
                        }

                    if (skuIndex > -1 && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        // Successful
                        onOwnershipChecked(OWNERSHIP_PAID, purchase.getOrderId(), purchase.getProducts(), null);

                        if (!purchase.isAcknowledged())
                            acknowledgePurchase(purchase);
                        // Stops after the first qualifying purchase so PAID is reported once per
                        // update.
                        break;
                    }
                }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            Log.i("onPurchaseUpdate", "Item already purchased");
            // Already-owned gets its own code so the caller can tell it apart from a fresh
            // purchase.
            onOwnershipChecked(OWNERSHIP_ALREADY, null, null, "SKU Already Purchased");
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR)
        {
            Log.w("onPurchaseUpdate", billingResult.getDebugMessage());
            onOwnershipChecked(OWNERSHIP_ERROR, null, null, billingResult.getDebugMessage());
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            Log.w("onPurchaseUpdate", billingResult.getDebugMessage());
            onOwnershipChecked(OWNERSHIP_CANCELLED, null, null, "You cancelled the purchase of the upgrade. You will still be using the free version.");
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        {
            Log.w("onPurchaseUpdate", billingResult.getDebugMessage());
            // Billing being unavailable is reported as CANCELLED, not ERROR, with a fixed message.
            onOwnershipChecked(OWNERSHIP_CANCELLED, null, null, "Cannot purchase at this time.");
        }
        else
        {
            // Handle all other error responses
            Log.w("onPurchaseUpdate", billingResult.getDebugMessage());
            // Every other response code reports ERROR with the client's debug message.
            onOwnershipChecked(OWNERSHIP_ERROR, null, null, billingResult.getDebugMessage());
        }
    }

    /**
     * Like checkOwnership, replaces the client with a fresh one and connects; only a successful
     * setup continues to launchPurchase, otherwise ERROR is reported.
     */
    public void makePurchase()
    {
        endConnection();
        // instantiate (create) google billing client to make a connection
        // with this as the PurchasesUpdatedListener
        billingClient = BillingClient.newBuilder(liveFireActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
        // setup the connection listener
        // Then make the connection, which is async
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) // OK
                    launchPurchase();
                else
                    onOwnershipChecked(OWNERSHIP_ERROR, null, null, "Cannot make purchase at this time. Could not connect to Google.");
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                Log.w("Billing initialization", "Disconnected");
            }
        });
    }

    /**
     * Fetches details for the current product id and opens the purchase flow over
     * liveFireActivity; the purchase result arrives later in onPurchasesUpdated, not here.
     */
    void launchPurchase()
    {
        // Query the product async because need all information
        billingClient.queryProductDetailsAsync( // only need product details for launching purchase
                queryProductDetailsParams,
                (billingResult, productDetailsList) ->
                {
                    Log.i("querySkuDetailsAsync", Integer.toString(billingResult.getResponseCode()));
                    // An empty details list reports UNKNOWN with the debug message and does not
                    // open the flow.
                    if (productDetailsList.isEmpty())
                    {
                        sku = null;
                        onOwnershipChecked(OWNERSHIP_UNKNOWN, null, null, billingResult.getDebugMessage());
                    }
                    else
                    {
                        sku = null;

                        for (int i = 0; i < productDetailsList.size(); i++)
                        {
                            ProductDetails productDetail = productDetailsList.get(i);

                            // The id match ignores case.
                            if (productDetail.getProductId().equalsIgnoreCase(inAppSKUs.get(inAppSKU_current)))
                            {
                                sku = productDetail;
                                break;
                            }
                        }

                        if (sku == null)
                            onOwnershipChecked(OWNERSHIP_UNKNOWN, null, null, "No matching SKU");

                        // Any exception while building the flow parameters or launching the flow
                        // is logged and reported as ERROR.
                        try
                        {
                            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(sku)
                                                    .build()
                            );

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            int response = billingClient.launchBillingFlow(liveFireActivity, billingFlowParams).getResponseCode();

                            // Only a failure to start the flow is reported here; a successful
                            // start produces no callback until onPurchasesUpdated.
                            if (response != BillingClient.BillingResponseCode.OK)
                                onOwnershipChecked(OWNERSHIP_ERROR, null, null, "Cannot purchase upgrade at this time");
                        }
                        catch (Exception e)
                        {
                            Log.w("Purchase failed:", e.toString());
                            onOwnershipChecked(OWNERSHIP_ERROR, null, null, "Cannot purchase upgrade at this time");
                        }
                    }
                }
        );
    }


    // Acknowledges the purchase, connecting first if the client isn't ready.
    void acknowledgePurchase(final Purchase purchase)
    {
        // Already acknowledged purchases need no work.
        if (!purchase.isAcknowledged())
        {
            // If the current client isn't connected, it is connected first and the acknowledgement
            // is sent only after setup succeeds; a failed setup is just logged.
            if (billingClient.isReady())
                sendAcknowledgement(purchase);
            else
                billingClient.startConnection(new BillingClientStateListener()
                {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            sendAcknowledgement(purchase);
                        else
                            Log.i("acknowledge", billingResult.getDebugMessage());
                    }

                    @Override
                    public void onBillingServiceDisconnected()
                    {
                        Log.w("Billing initialization", "Disconnected");
                    }
                });
        }
    }

    /**
     * The acknowledgement is keyed by the purchase token and goes through the current client.
     */
    void sendAcknowledgement(Purchase purchase1)
    {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase1.getPurchaseToken())
                        .build();

        // the acknowledgement result is ignored
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> { });
    }
}
