package stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Google Play billing service: a Robolectric shadow of the billing library's
 * BillingClient.Builder, registered for every run in robolectric.properties, whose build() hands
 * out this stand-in client. It connects, lists the one subscription "sub" (type subs) with a price,
 * and holds no purchase, so the app is unpaid; a billing flow it launches ends as cancelled by the
 * user. Only a test's own call to givePurchase gives it a purchase.
 */
@Implements(BillingClient.Builder.class)
public class BillingShadow {

    @RealObject BillingClient.Builder builder;
    PurchasesUpdatedListener listener;

    @Implementation
    public BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    public BillingClient build() {
        return new Client(listener);
    }

    static final String SUBSCRIPTION = "{\"productId\":\"sub\",\"type\":\"subs\",\"price\":\"$4.99\","
            + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\","
            + "\"title\":\"Subscription\",\"description\":\"Every tool\"}";

    static final List<Purchase> purchases = new ArrayList<>();
    static BillingClientStateListener connection;

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The client that the app talks to; it answers on the main thread, as the library does. */
    static class Client extends BillingClient {
        final Handler main = new Handler(Looper.getMainLooper());
        final PurchasesUpdatedListener updates;

        Client(PurchasesUpdatedListener updates) {
            this.updates = updates;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            connection = listener;
            // Setup always reports OK here, unlike the library, which can report an error when the
            // Play service is unavailable.
            main.post(() -> listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK)));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> details = new ArrayList<>();
            try {
                if (BillingClient.SkuType.SUBS.equals(params.getSkuType()) && params.getSkusList().contains("sub")) {
                    details.add(new SkuDetails(SUBSCRIPTION));
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> listener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), details));
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(result(BillingClient.BillingResponseCode.OK), new ArrayList<>(purchases));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            main.post(() -> updates.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null));
            return result(BillingClient.BillingResponseCode.OK);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            main.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK)));
        }

        /**
         * These throw in this stub, while in the library isReady and getConnectionState report the
         * connection state and endConnection closes it.
         */
        @Override public int getConnectionState() { throw new UnsupportedOperationException(); }
        @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void endConnection() { throw new UnsupportedOperationException(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                PriceChangeConfirmationListener listener) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public boolean isReady() { throw new UnsupportedOperationException(); }
    }

    /** For a test's own call only: the service now holds a purchase of "sub" with this token. */
    public static Purchase givePurchase(String token) throws org.json.JSONException {
        Purchase purchase = new Purchase("{\"productId\":\"sub\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"acknowledged\":false}", "");
        purchases.add(purchase);
        return purchase;
    }

    /** For a test's own call only: the subscription has ended. */
    public static void endPurchases() {
        purchases.clear();
    }

    /** For a test's own call only: the connection to the service drops. */
    public static void disconnect() {
        connection.onBillingServiceDisconnected();
    }

    /** A new run starts with no purchase and no connection. */
    public static void reset() {
        purchases.clear();
        connection = null;
    }
}
