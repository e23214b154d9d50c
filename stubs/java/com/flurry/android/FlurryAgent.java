package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent (not served by any registry in the version the app calls).
 * It sends nothing anywhere: sessions and events are written to the log when logging is enabled.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled = true;

    private FlurryAgent() {}

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void onStartSession(Context context) {
        log("session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("session ended: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
