/*
 * Logs analytics hits. init keeps the tracking id in a static field that every later line carries.
 * Timing keeps one start time per name in a static map that start, stop and cancel share.
 */
package com.galteren.android.core.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics wrapper. No analytics service can be reached from here, so each hit is written to the
 * log as it would be sent.
 */
public class GA {
    private static final String TAG = "GA";
    /**
     * Null until init runs, so hits logged before then show null.
     */
    private static String trackingId;
    /**
     * Guarded by its own lock, so a timing may be started and stopped on different threads.
     */
    private static final Map<String, Long> speedTimers = new HashMap<String, Long>();

    public static void init(Context context, String id) {
        trackingId = id;
        Log.i(TAG, "tracker " + id);
    }

    public static void startSpeedTracking(String name) {
        synchronized (speedTimers) {
            // Starting a name again overwrites its earlier start time.
            speedTimers.put(name, System.currentTimeMillis());
        }
    }

    /**
     * Sends the time since the matching start; without a start nothing is sent.
     */
    public static void stopSpeedTracking(String category, String name, String label) {
        Long start;
        synchronized (speedTimers) {
            // The entry is keyed by name only and is removed here, so a second stop for the same
            // start logs nothing.
            start = speedTimers.remove(name);
        }
        if (start != null) {
            Log.i(TAG, "[" + trackingId + "] timing " + category + "/" + name + " " + label + ": "
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void cancelSpeedTracking(String name) {
        synchronized (speedTimers) {
            speedTimers.remove(name);
        }
    }

    public static void trackEvent(String tracker, String category, String action, String label, long value) {
        Log.i(TAG, "[" + trackingId + "] event " + category + "/" + action + " " + label + " = " + value
                + (tracker == null ? "" : " (" + tracker + ")"));
    }
}
