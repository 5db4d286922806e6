/*
 * Shows a spinning logo for splashDelayMs, then starts MainActivity and finishes itself. On
 * creation it also stores a default original build number when none is saved yet, and logs the
 * value it read.
 */
package com.pridatix.edit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pridatix.phed.R;

public class StartActivity extends BaseActivity {

    static long splashDelayMs = 1000;
    RotateAnimation spinAnimation;
    ImageView logoView;
    Handler splashHandler = new Handler();
    int originalBuild = -1;
    int defaultBuild = 206;

    void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void finishSplash() {
        stopSpin();
        openMainActivity();
    }

    void startSpin() {
        logoView.startAnimation(spinAnimation);
    }

    void stopSpin() {
        logoView.clearAnimation();
        spinAnimation.reset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        originalBuild = configStore.getOrigBuild();
        // A negative stored value means none has been saved yet; the logged value is the one read
        // before this write, so the first run logs that negative value.
        if (originalBuild < 0) {
            configStore.setOrigBuild(defaultBuild);
        }
        logEvent("origBuild", Integer.toString(originalBuild));
        logoView = findViewById(R.id.start_image);
        // Rotates about the view's centre, one turn per second, repeating until stopSpin clears
        // it.
        spinAnimation = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setDuration(1000);
        startSpin();
        // finishSplash stops the spin and opens MainActivity, which also finishes this activity so
        // that Back does not return to the splash.
        splashHandler.postDelayed(this::finishSplash, splashDelayMs);
    }

    @Override
    protected void onDestroy() {
        // Leaving during the splash drops the pending finishSplash, so the main screen does not open.
        splashHandler.removeCallbacksAndMessages(null);
        // Passing null removes every callback and message on this handler, not only finishSplash.
        super.onDestroy();
    }
}
