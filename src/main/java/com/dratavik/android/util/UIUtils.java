package com.dratavik.android.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen size, unit conversion and the clock.
 */
public class UIUtils {

    /** The width of the screen in pixels. */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** dp to pixels with the context's display density, rounded. */
    public static int convertDpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The current time in milliseconds since the epoch. */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }
}
