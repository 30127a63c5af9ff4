/*
 * Stand-in for Flurry Analytics' FlurryAgent: events are written to the log (tag "FlurryAgent")
 * and nothing is sent or kept. The real service can't be had here.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init");
    }

    public static void setVersionName(String versionName) {
        Log.i(TAG, "version name: " + versionName);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event: " + eventId);
    }
}
