package com.dratavik.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

/**
 * Network state and the session cookie.
 */
public class NetUtil {

    /** True when the active network is connected. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active at all.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Forgets the stored session cookie and every WebView cookie. */
    public static void clearCookies(Context context) {
        AccountUtils.setCookie(context, null);
        // With a null callback, removal runs without any notice of when it finishes.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
