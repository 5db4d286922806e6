/*
 * Keeps a few values in the private preferences file "userdata": a rating-done flag, a last-asked
 * number, an original build number and a save count. getInstance creates the single instance on
 * its first call and reads the preferences through the application context, so the instance holds
 * no activity. Every setter writes with apply, so values reach disk asynchronously but are
 * readable at once.
 */
package com.pridatix.edit;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    private static AppSettings instance;
    private SharedPreferences prefs;

    protected AppSettings() {}

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
            instance.init(context.getApplicationContext());
        }
        return instance;
    }

    private void init(Context context) {
        prefs = context.getSharedPreferences(
                "userdata", Context.MODE_PRIVATE);
    }

    boolean isRatingDone() {
        return prefs.getBoolean("ratingDone", false);
    }

    int getRatingLastAsked() {
        return prefs.getInt("ratingLastAsked", 0);
    }

    /**
     * Returns -1 until setOrigBuild has stored a value.
     */
    int getOrigBuild() {
        return prefs.getInt("origBuild", -1);
    }

    int getSaves() {
        return prefs.getInt("saves", 0);
    }

    /**
     * Reads the stored count and writes it back plus one, so 3 becomes 4; a missing key counts as
     * 0.
     */
    void incrementSaves() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("saves", prefs.getInt("saves", 0)+1);
        editor.apply();
    }

    void setRatingDone(boolean done) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ratingDone", done);
        editor.apply();
    }

    void setRatingLastAsked(int lastAsked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ratingLastAsked", lastAsked);
        editor.apply();
    }

    void setOrigBuild(int build) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("origBuild", build);
        editor.apply();
    }
}
