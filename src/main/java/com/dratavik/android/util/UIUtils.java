package com.dratavik.android.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen size, unit conversion, the clock and a name's initial.
 */
public class UIUtils {

    /** The width of the screen in pixels. */
    public static int getScreenWidth() {
        // The system resources need no context and report the whole screen.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** dp to pixels with the context's display density, rounded. */
    public static int convertDpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.625 is 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The upper-case first letter of a name, or "" for a missing or empty name. */
    public static String initial(String name) {
        // toUpperCase uses the default locale.
        return name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }

    /** The current time in milliseconds since the epoch. */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }
}
