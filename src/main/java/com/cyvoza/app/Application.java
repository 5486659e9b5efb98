package com.cyvoza.app;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Main Application Class. Implements additional functionality like setting up Analytics.
 */

public class Application extends android.app.Application {

    /**
     * Created once, then shared by every caller.
     */
    private Tracker mTracker;

    public Application() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getDefaultTracker();
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before any other app code runs.
        MultiDex.install(this);
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // synchronized keeps concurrent first calls from creating two trackers.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker("UA-00000000-0");

        }
        return mTracker;
    }
}
