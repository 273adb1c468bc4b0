package com.dratavik.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * App and device facts: version name, time zone and the day of the week.
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /** The versionName of this package, or "" when the package manager does not know it. */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionName: " + e.getMessage());
            // Callers get "" rather than an exception when the package lookup fails.
            return "";
        }
    }

    /** The device's time zone id, e.g. "America/New_York". */
    public static String getTimeZoneString() {
        return TimeZone.getDefault().getID();
    }

    /** True on Saturday and Sunday in the device's time zone. */
    public static boolean isWeekend() {
        // Calendar.getInstance uses the default time zone, so a Friday evening in UTC can already
        // be Saturday here.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }
}
