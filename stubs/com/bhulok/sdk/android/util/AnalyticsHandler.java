/*
 * STAND-IN for the analytics service: every event and session is written to the log.
 */
package com.bhulok.sdk.android.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsHandler {
    private static final String TAG = "Analytics(stand-in)";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    public static void startSession(Context context) {
        Log.i(TAG, "session start: " + context.getPackageName());
    }

    public static void endSession(Context context) {
        Log.i(TAG, "session end: " + context.getPackageName());
    }
}
