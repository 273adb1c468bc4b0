/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics), which is not served.
 * Crash reporting is a remote service and is not rebuilt: everything goes to Logcat only.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = Crashlytics.class.getSimpleName();

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier " + identifier);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name " + name);
    }
}
