package com.dratavik.android.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Usage events. There is no analytics service: each event is written to the log, together with
 * the user properties set last.
 */
public class TrackingManager {
    private static final String TAG = TrackingManager.class.getSimpleName();
    /**
     * Empty until setUserParams is called, so earlier events log an empty user.
     */
    private static HashMap<String, String> mUserParams = new HashMap<>();

    /**
     * init and flush only write to the log.
     */
    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void setUserParams(HashMap<String, String> params) {
        // The caller's map is stored as is, not merged, so later changes to it show in later
        // events.
        mUserParams = params;
        Log.d(TAG, "user " + params);
    }

    public static void trackEvent(String event) {
        Log.d(TAG, "event " + event + " user " + mUserParams);
    }

    public static void trackEvent(String event, HashMap<String, String> properties) {
        Log.d(TAG, "event " + event + " " + properties + " user " + mUserParams);
    }

    public static void trackPageView(String page) {
        Log.d(TAG, "page " + page + " user " + mUserParams);
    }

    public static void flush() {
        Log.d(TAG, "flush");
    }
}
