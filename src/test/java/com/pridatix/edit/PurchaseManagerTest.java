/*
 * Tests PurchaseManager against the billing shadow. Private listener fields are reached by
 * reflection, and the factory's current instance is cleared so each fresh() builds a new manager
 * for the given app.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.BillingShadow;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /**
     * Writes value into the named private field only when it is non-null, then returns the field's
     * value, so a null value means read only.
     */
    static Object field(PurchaseManager manager, String name, Object value) throws Exception {
        Field field = PurchaseManager.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) field.set(manager, value);
        return field.get(manager);
    }

    static PurchaseManager fresh(Application app) {
        PurchaseManager.factory.setCurrentInstance(null);
        return PurchaseManager.factory.getBillingManager(app);
    }

    @Test
    public void purchaseUpdatesReportFailureOnlyForErrorCodes() throws Exception {
        PurchaseManager manager = fresh(TestSupport.freshApp());
        ShadowLooper.idleMainLooper();
        PurchasesUpdatedListener updates = (PurchasesUpdatedListener) field(manager, "purchasesListener", null);
        List<String> results = new ArrayList<>();
        // A new recording listener is set before each update. The expected results show OK and
        // USER_CANCELED reporting true and ERROR and DEVELOPER_ERROR reporting false, each with
        // its raw code passed along.
        int[] codes = {BillingResponseCode.OK, BillingResponseCode.USER_CANCELED, BillingResponseCode.ERROR,
                BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.OK};
        for (int i = 0; i < codes.length; i++) {
            field(manager, "purchaseListener", (PurchaseManager.PurchaseListener) (ok, code) -> results.add(ok + " " + code));
            // Only the last update carries a purchase; after it, hasNeverSubscribed is false.
            List<Purchase> purchases = i == 4 ? List.of(BillingShadow.givePurchase("token")) : Collections.emptyList();
            updates.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(codes[i]).build(), purchases);
        }
        assertEquals(List.of("true 0", "true 1", "false 6", "false 5", "true 0"), results);
        assertFalse(manager.hasNeverSubscribed());
    }

    @Test
    public void cachedTokenAnswersWhileDisconnectedUntilAnEmptyPurchaseListClearsIt() throws Exception {
        Application app = TestSupport.freshApp();
        PurchaseManager manager = fresh(app);
        assertFalse(manager.isSubscribed());
        assertTrue(manager.hasNeverSubscribed());
        ShadowLooper.idleMainLooper();
        // A purchase given once the looper has run is reported at once.
        BillingShadow.givePurchase("token");
        assertTrue(manager.isSubscribed());

        BillingShadow.endPurchases();
        // After endPurchases, a new manager still answers true from the token cached earlier. Once
        // the looper runs, the empty purchase list clears it, so a later fresh manager answers
        // false too.
        manager = fresh(app);
        assertTrue(manager.isSubscribed());
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isSubscribed());
        assertFalse(fresh(app).isSubscribed());
        assertFalse(manager.hasNeverSubscribed());
    }
}
