/*
 * Tracks one subscription product through the Play Billing client and caches its state in the
 * "userdata" preferences. A single instance, created through factory, connects when constructed. A
 * successful connection loads the product details, and a non-null skuDetails then acts as the
 * ready flag. isSubscribed and launchBillingFlow check that flag before using the service and
 * reconnect when it is null. Purchases reported by the flow or found by isSubscribed go through
 * handlePurchase, which acknowledges them and stores the purchase token.
 */
package com.pridatix.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Handles Google Billing operations
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public final class PurchaseManager {
    // Shared instance, set and read only through Factory.
    private static PurchaseManager instance;

    final private String tag = "BILLING";
    final private SharedPreferences prefs;

    private BillingClient billingClient;
    private boolean debugLogging = false;
    // Cached purchase token, loaded from and saved to the "subToken" preference. The empty string
    // means no known subscription, and a non-empty token counts as subscribed while the service is
    // unavailable.
    private String subToken = "";
    final private String subscriptionSku = "sub";
    // Null until the product query succeeds, and null again after a disconnect.
    private SkuDetails skuDetails;

    // Receives the result of the purchase flow in progress and is cleared once that result is
    // reported.
    private PurchaseListener purchaseListener;

    // Connection callbacks. A disconnect drops the product details so that later calls reconnect,
    // and a successful setup immediately queries the details.
    private final BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            Log.e(tag, "Disconnected from billing service");
            skuDetails = null;
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult result) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                querySkuDetails();
            } else {
                Log.e(tag, "Unable to connect to billing service");
                if (debugLogging) {
                    Log.d(tag, String.valueOf(result.getDebugMessage()));
                }
            }
        }
    };

    private final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
            if (debugLogging) { Log.d(tag, "onPurchasesUpdated"); }
            if (debugLogging) { Log.d(tag, result.getDebugMessage()); }
            if (debugLogging) { Log.d(tag, "Purchases: " + purchases); }

            boolean success;
            // Exactly one purchase is expected for the single product; an OK result that carries
            // several purchases throws.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
                if (purchases.size() == 1) {
                    handlePurchase(purchases.get(0));
                } else {
                    throw new RuntimeException("purchases.size == " + purchases.size());
                }
                success = true;
            } else {
                if (debugLogging) { Log.d(tag, "Purchase failed: " + result.getDebugMessage()); }
                // Without a purchase, only ERROR and DEVELOPER_ERROR count as failure. A user
                // cancellation, for example, is reported with success true and its own response
                // code.
                success = result.getResponseCode() != BillingClient.BillingResponseCode.ERROR
                        && result.getResponseCode() != BillingClient.BillingResponseCode.DEVELOPER_ERROR;
            }
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(success, result.getResponseCode());
            }
            // The listener is cleared after one result, so later updates reach no one until
            // launchBillingFlow sets it again.
            purchaseListener = null;
        }
    };

    // Acknowledgement results are only logged, and only when debug logging is on.
    private final AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
            if (debugLogging) { Log.d(tag, "acknowledge response: " + result.getDebugMessage()); }
        }
    };

    // Builds the client with pending purchases enabled, reads the cached token (falling back to
    // empty) and starts connecting. Setup then continues asynchronously in billingStateListener.
    private PurchaseManager(@NonNull Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();
        prefs = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        String newToken = prefs.getString("subToken", "");
        //noinspection ConstantConditions
        subToken = (newToken != null) ? newToken : "";
        if (debugLogging) { Log.d("BILLING", "Cached token '" + subToken + "'"); }
        billingClient.startConnection(billingStateListener);
    }

    public interface PurchaseListener {
        void onPurchaseResult(boolean success, int errCode);
    }

    public static final class Factory {
        @Nullable
        public PurchaseManager getCurrentInstance() {
            return instance;
        }

        public void setCurrentInstance(@Nullable PurchaseManager instance) {
            PurchaseManager.instance = instance;
        }

        /**
         * Creates the instance on the first call and returns that same instance afterwards; the
         * context passed to later calls is not used.
         */
        @SuppressLint("ApplySharedPref")
        @NonNull
        public PurchaseManager getBillingManager(Context context) {
            if (getCurrentInstance() == null) {
                setCurrentInstance(new PurchaseManager(context));
            }
            return getCurrentInstance();
        }

        private Factory() {
        }
    }

    public static final Factory factory = new Factory();

    // Asks for the details of the "sub" subscription product. Exactly one result becomes
    // skuDetails and more than one throws. An error leaves skuDetails as it was.
    private void querySkuDetails() {
        if (debugLogging) { Log.d(tag, "getSkuDetails"); }
        List<String> skuList = CollectionsKt.arrayListOf(subscriptionSku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("subs");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult result, List<SkuDetails> details) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && details.size() > 0) {
                    if (details.size() == 1) {
                        skuDetails = details.get(0);
                        if (debugLogging) { Log.d(tag, "SKU details: " + skuDetails); }
                    } else {
                        throw new RuntimeException("details.size == " + details.size());
                    }
                } else {
                    Log.e(tag, "Unable to get SKU details");
                    if (debugLogging) {
                        Log.d(tag, String.valueOf(result.getDebugMessage()));
                    }
                }
            }
        });
    }

    // Rejects purchases that do not include the "sub" product by throwing. Only the PURCHASED
    // state changes anything: the purchase is acknowledged if it was not already, its token
    // replaces the cached one when different, and the hasSubscribed flag is set. Pending purchases
    // change nothing here.
    private void handlePurchase(@NonNull Purchase purchase) {
        if (debugLogging) {
            Log.d(tag, "handlePurchase: " + purchase);
        }

        if (!purchase.getSkus().contains(subscriptionSku)) {
            throw new RuntimeException("unknown SKU " + purchase.getSkus());
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase unless that was already done
            if (!purchase.isAcknowledged()) {
                if (debugLogging) { Log.d(tag, "Acknowledging purchaseToken " + purchase.getPurchaseToken()); }
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), acknowledgeListener);
            } else {
                if (debugLogging) { Log.d(tag, "Already acknowledged " + purchase.getPurchaseToken()); }
            }
            // Saving only on change avoids rewriting the preference on every isSubscribed check.
            if (!purchase.getPurchaseToken().equals(subToken)) {
                if (debugLogging) { Log.d(tag, "token changed"); }
                subToken = purchase.getPurchaseToken();
                saveToken();
            }

            @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("hasSubscribed", true);
            prefsEditor.apply();
        }
    }

    // apply() writes the preference asynchronously; the in-memory subToken is already current.
    private void saveToken() {
        @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("subToken", subToken);
        prefsEditor.apply();
    }

    // Formatted price of the product, or null until its details are loaded.
    @Nullable
    public String getPrice() {
        return (skuDetails != null) ? skuDetails.getPrice() : null;
    }

    // True until a purchase has once been handled. The flag is only ever set and never cleared in
    // this class.
    public boolean hasNeverSubscribed() {
        return !prefs.getBoolean("hasSubscribed", false);
    }

    // When not ready, it answers from the cached token and starts a reconnect. Otherwise it
    // queries current subscriptions synchronously. No purchases clears the cached token and
    // returns false; one purchase is handled and returns true; more than one throws. If the query
    // result or its list is null, the cached token decides, so a stored token gives true.
    public boolean isSubscribed() {
        if (debugLogging) { Log.d(tag, "isSubscribed"); }
        boolean hasToken = !subToken.equals("");
        if (skuDetails == null) {
            if (debugLogging) { Log.d(tag, "Subscribed: " + (hasToken ? "YES" : "NO") + " (cached token)"); }
            billingClient.startConnection(billingStateListener);
            return hasToken;
        }

        Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchaseResult == null || purchaseResult.getPurchasesList() == null) {
            if (purchaseResult == null) {
                Log.e(tag, "queryPurchases: purchaseResult is null");
            } else {
                Log.e(tag, "queryPurchases: purchaseList is null");
            }

            if (debugLogging) {
                Log.d(tag, "Subscribed: " + (hasToken ? "YES" : "NO") + " (cached token)");
            }
            return hasToken;
        }

        List<Purchase> purchases = purchaseResult.getPurchasesList();
        if (purchases == null || purchases.size() <= 0) {
            if (debugLogging) { Log.d(tag, "Subscribed: NO"); }
            if (hasToken) {
                if (debugLogging) { Log.d(tag, "token changed (canceled/paused)"); }
                subToken = "";
                saveToken();
            }
            return false;
        }
        if (purchases.size() == 1) {
            handlePurchase(purchases.get(0));
        } else {
            throw new RuntimeException("purchases.size == " + purchases.size());
        }
        if (debugLogging) { Log.d(tag, "Subscribed: YES"); }
        return true;
    }

    // Starts the purchase screen for the product. Returns 0 when it launches, -1 when the details
    // are not loaded yet (a reconnect is then started), and the billing response code otherwise.
    // The activity must implement PurchaseListener, and the result arrives later through
    // purchasesListener.
    public int launchBillingFlow(@NonNull BaseActivity activity) {
        if (debugLogging) { Log.d(tag, "startBillingFlow"); }
        if (!(activity instanceof PurchaseListener)) {
            throw new ClassCastException("Activity must implement Billing.PurchaseListener");
        }
        // The listener is stored before the readiness check, so it stays set even when -1 is
        // returned.
        purchaseListener = (PurchaseListener)activity;

        if (skuDetails == null) {
            Log.e(tag, "Not connected");
            billingClient.startConnection(billingStateListener);
            return -1;
        }

        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams.build());

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return 0;
        }

        Log.e(tag, "Unable to launch billing flow, code " + result.getResponseCode());
        if (debugLogging) { Log.d(tag, String.valueOf(result.getDebugMessage())); }
        return result.getResponseCode();
    }
}
