/*
 * Application class built on multidex support that creates a Google Analytics tracker configured
 * from the analytics XML resource.
 */
package com.dralavo.kumar.varun.songapp;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.wave.music.player.pro.R;

public class MyApplication extends MultiDexApplication {


    private static final String TAG =
            MyApplication.class.getName();


    /**
     * Each call asks GoogleAnalytics for a new tracker. If creating it throws, the error is logged
     * and null is returned, so callers must handle a null tracker.
     */
    public synchronized Tracker getTracker() {

        Tracker mTracker=null;

        try {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Google Analytics V4");

        }

        return mTracker;
    }

}
