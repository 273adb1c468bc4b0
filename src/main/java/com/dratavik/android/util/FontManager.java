package com.dratavik.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from assets, each path loaded once and then reused.
 */
public class FontManager {
    /**
     * Keyed by asset path. Entries are never removed, so each font stays loaded for the process.
     */
    private static final HashMap<String, Typeface> mCache = new HashMap<>();

    /** The typeface at assetPath (e.g. "fonts/fontawesome-webfont.ttf") under the app's assets. */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = mCache.get(assetPath);
        if (typeface == null) {
            // The application context keeps the cache from holding an activity.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            mCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
