/*
 * Launches the app the way a launcher would, without hard-coding any activity class. It resolves
 * the launcher activity through the package manager and builds it. It then advances the main
 * looper by the splash delay and builds whichever activity the splash started, passing that same
 * intent. Finally it dumps the visible text of the resulting view tree to standard output. Nothing
 * is asserted, so a failure shows up only as an exception, for example when no launcher activity
 * resolves or the splash started nothing.
 */
package com.pridatix.edit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.MediaProviderStub;

/**
 * Starts the app as a launcher does, lets the splash pass and prints what the main screen shows.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The stub is registered under the "media" authority before any activity exists, so
        // MediaStore queries made during setup reach it.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first match, so this throws if the manifest declares no launcher activity.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Idling exactly splashDelayMs runs the tasks posted with that delay, so the splash has
        // started its successor by the next line.
        ShadowLooper.idleMainLooper(StartActivity.splashDelayMs, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that skips whole subtrees that are not shown and prints each shown TextView
     * with non-empty text, marking buttons.
     */
    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
