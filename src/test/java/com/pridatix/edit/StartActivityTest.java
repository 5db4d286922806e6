/*
 * Checks that StartActivity records an original build value in AppSettings on create without
 * overwriting one already stored, and that it opens MainActivity and finishes only after the
 * splash delay.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void storesTheOriginalBuildOnceAndOpensTheMainScreenAfterTheSplash() throws Exception {
        TestSupport.freshApp();
        // Only create runs here, so the value is stored before start or resume, and nothing is
        // launched yet.
        ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).create();
        AppSettings settings = AppSettings.getInstance(first.get());
        assertEquals(206, settings.getOrigBuild());
        assertNull(shadowOf(first.get()).getNextStartedActivity());

        first.start().resume().visible();
        // Moving the main looper clock forward by splashDelayMs runs the delayed launch of
        // MainActivity.
        ShadowLooper.idleMainLooper(StartActivity.splashDelayMs, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        // A stored 150 must survive a new create and be copied into the activity's originalBuild
        // field.
        settings.setOrigBuild(150);
        StartActivity second = Robolectric.buildActivity(StartActivity.class).create().get();
        assertEquals(150, second.originalBuild);
        assertEquals(150, settings.getOrigBuild());
    }
}
