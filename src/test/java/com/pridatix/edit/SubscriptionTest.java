/*
 * Checks the settings menu and the subscription screen against the billing client from
 * BillingShadow. That client lists one subscription at $4.99, holds no purchase until a test adds
 * one, and ends every billing flow as cancelled by the user. setUp builds MainActivity with
 * storage granted and idles the main looper so that replies the client posts there are delivered.
 * Tests change the service state through BillingShadow's static calls givePurchase, endPurchases
 * and disconnect, then reopen the menu or the screen to see the result.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import com.pridatix.phed.R;

import stubs.BillingShadow;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        TestSupport.grantStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the settings button and returns the popup it opened, taken from Robolectric's record of
     * the latest popup menu.
     */
    PopupMenu settingsMenu() {
        main.findViewById(R.id.settings).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Calls the popup's item listener directly with the chosen item, so a hidden item can be
     * chosen too, then idles so any dialog or activity start it posts is done.
     */
    void choose(PopupMenu popup, int id) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsMenuShowsAboutPrivacyAndSubscriptionOnlyToASubscriber() throws Exception {
        PopupMenu popup = settingsMenu();
        Menu menu = popup.getMenu();
        // With no purchase held, the subscription item is hidden.
        assertFalse(menu.findItem(R.id.subscription).isVisible());
        choose(popup, R.id.about);
        assertEquals(main.getString(R.string.app_name) + "\n" + main.getString(R.string.copyright), TestSupport.dialogMessage());
        choose(popup, R.id.privacy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(main.getString(R.string.url_privacy)), privacy.getData());

        // givePurchase adds a purchase of "sub" that the client's queryPurchases then returns; the
        // menu is opened again to read the new state.
        BillingShadow.givePurchase("token-1");
        popup = settingsMenu();
        assertTrue(popup.getMenu().findItem(R.id.subscription).isVisible());
        choose(popup, R.id.subscription);
        assertEquals(Uri.parse(main.getString(R.string.subscription_url)),
                shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * Opens the subscription screen from MainActivity with "MAIN" as argument and builds
     * SubActivity from the started intent; "$4.99" is the price in the client's subscription
     * details.
     */
    SubActivity openSub() {
        assertTrue(main.openSubActivity("MAIN"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("$4.99", intent.getStringExtra("price"));
        return Robolectric.buildActivity(SubActivity.class, intent).setup().get();
    }

    @Test
    public void subscriptionScreenShowsThePriceStartsTheFlowAndLeaves() throws Exception {
        SubActivity sub = openSub();
        assertEquals(String.format(sub.getString(R.string.subbox_fmt_pricing_new), "$4.99"),
                ((TextView) sub.findViewById(R.id.pricing)).getText().toString());
        assertEquals(sub.getString(R.string.subbox_trial), ((TextView) sub.findViewById(R.id.trial)).getText().toString());
        // The client posts the cancelled result to the main looper, so the screen stays open until
        // the idle delivers it; the cancel leaves the app unsubscribed.
        sub.findViewById(R.id.subscribe).performClick();
        assertFalse(sub.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(sub.isFinishing());
        assertFalse(main.purchaseManager.isSubscribed());

        sub = openSub();
        sub.findViewById(R.id.close).performClick();
        assertTrue(sub.isFinishing());
        sub = openSub();
        sub.onBackPressed();
        assertTrue(sub.isFinishing());

        sub = openSub();
        // disconnect calls onBillingServiceDisconnected on the listener last passed to
        // startConnection; the subscribe tap then shows msg_err_subscribe, and OK closes the
        // screen.
        BillingShadow.disconnect();
        sub.findViewById(R.id.subscribe).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(sub.getString(R.string.msg_err_subscribe), TestSupport.dialogMessage());
        TestSupport.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sub.isFinishing());

        // isSubscribed follows the purchase list with no idle in between: true once a purchase is
        // given, false once endPurchases clears it.
        BillingShadow.givePurchase("token-2");
        assertTrue(main.purchaseManager.isSubscribed());
        BillingShadow.endPurchases();
        assertFalse(main.purchaseManager.isSubscribed());
        // After a subscription has been held and has ended, the screen is expected to use the
        // old-subscriber pricing text and leave the trial line empty.
        sub = openSub();
        assertEquals(String.format(sub.getString(R.string.subbox_fmt_pricing_old), "$4.99"),
                ((TextView) sub.findViewById(R.id.pricing)).getText().toString());
        assertEquals("", ((TextView) sub.findViewById(R.id.trial)).getText().toString());

        // With the connection dropped, choosing the subscription item starts no activity and shows
        // the subscribe error instead.
        BillingShadow.disconnect();
        PopupMenu popup = settingsMenu();
        choose(popup, R.id.subscription);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.msg_err_subscribe), TestSupport.dialogMessage());
    }
}
