/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), written for this project.
 * Nothing is sent anywhere: every call the app makes is accepted and written to the log with
 * android.util.Log under the tag "FlurryAgent". Timed events log their duration when they end.
 * Safe from any thread; null arguments are logged as "null".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /** Start times of the timed events still running, by event id. */
    private static final Map<String, Long> timedEvents = new ConcurrentHashMap<>();

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        log("init apiKey=" + apiKey);
    }

    public static void setLogEnabled(boolean enabled) {
        log("setLogEnabled " + enabled);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        log("setCaptureUncaughtExceptions " + capture);
    }

    public static void setVersionName(String versionName) {
        log("setVersionName " + versionName);
    }

    public static void logEvent(String eventId) {
        log("logEvent " + eventId);
    }

    public static void logEvent(String eventId, boolean timed) {
        if (timed && eventId != null) {
            timedEvents.put(eventId, System.currentTimeMillis());
        }
        log("logEvent " + eventId + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        log("logEvent " + eventId + " " + params);
    }

    public static void endTimedEvent(String eventId) {
        Long start = eventId == null ? null : timedEvents.remove(eventId);
        if (start == null) {
            log("endTimedEvent " + eventId + " (not started)");
        } else {
            log("endTimedEvent " + eventId + " after " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void onError(String errorId, String message, Throwable exception) {
        log("onError " + errorId + ": " + message + " (" + exception + ")");
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("onError " + errorId + ": " + message + " (" + errorClass + ")");
    }

    public static void setUserId(String userId) {
        log("setUserId " + userId);
    }

    public static void setAge(int age) {
        log("setAge " + age);
    }

    public static void setGender(byte gender) {
        log("setGender " + gender);
    }

    public static void setLocation(float latitude, float longitude) {
        log("setLocation " + latitude + ", " + longitude);
    }

    private static void log(String line) {
        Log.d(TAG, line);
    }
}
