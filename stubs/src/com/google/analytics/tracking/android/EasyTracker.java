// Stand-in for the Google Analytics v3 SDK's EasyTracker: no server, logs each hit.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop: " + activity.getClass().getName());
    }

    /**
     * Only writes the hit to the debug log; unlike the real tracker, nothing is sent to Google
     * Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.d(TAG, "send: " + hit);
    }
}
