/*
 * Checks the in-app review request and the rate dialog in MainActivity, both driven by the save
 * count and rating flags held in AppSettings. The first test raises the save count across activity
 * resumes. It expects a review request after the fifth save, reviewInfo cleared on the next
 * resume, and no request once the rating is marked done. The second test shows the rate dialog and
 * checks what each of its three buttons stores and, for the positive one, which activity it
 * starts.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.pridatix.phed.R;

@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    @Test
    public void everyFifthSaveAsksForAReviewOnceAndShowsItOnTheNextResume() throws Exception {
        // freshApp drops the cached AppSettings instance, so getInstance builds a new one for this
        // run; four saves stay one short of a request.
        AppSettings settings = AppSettings.getInstance(TestSupport.freshApp());
        TestSupport.grantStorage();
        for (int i = 0; i < 4; i++) settings.incrementSaves();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        assertNull(main.reviewInfo);

        settings.incrementSaves();
        // A pause and resume makes MainActivity look at the count again; the idle lets work posted
        // to the main looper finish before reviewInfo is read.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.reviewInfo);
        assertEquals(5, settings.getRatingLastAsked());
        controller.pause().resume();
        // No idle here: the resume right after the request has already cleared reviewInfo.
        assertNull(main.reviewInfo);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // With the count still at 5 and the last-asked value also 5, no second request is
        // expected.
        assertNull(main.reviewInfo);

        // Five more saves bring the count to 10, but no request may follow because the rating is
        // marked done.
        for (int i = 0; i < 5; i++) settings.incrementSaves();
        settings.setRatingDone(true);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(main.reviewInfo);
    }

    /**
     * Shows the rate dialog, idles so it is on screen, then presses the given AlertDialog button
     * and lets its handler run.
     */
    void rate(MainActivity main, int button) {
        RateDialogFragment.show(main);
        ShadowLooper.idleMainLooper();
        TestSupport.answerDialog(button);
    }

    @Test
    public void rateDialogAnswersRateNotNowAndNever() throws Exception {
        AppSettings settings = AppSettings.getInstance(TestSupport.freshApp());
        TestSupport.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RateDialogFragment.show(main);
        ShadowLooper.idleMainLooper();
        assertEquals(String.format(main.getString(R.string.msg_rate_fmt), main.getString(R.string.app_name)),
                TestSupport.dialogMessage());
        // Negative is the not-now answer, so the rating stays open; neutral below marks it done.
        TestSupport.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(settings.isRatingDone());

        rate(main, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(settings.isRatingDone());

        // The flag is reset so that the positive answer is seen to set it by itself.
        settings.setRatingDone(false);
        rate(main, AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isRatingDone());
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse(main.getString(R.string.market_url)), market.getData());
    }
}
