package com.dratavik.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide constants.
 */
public class Constants {

    /** The reading grade used when the user has none (signed out, or no student profile). */
    public static final int DEFAULT_GRADE_LEVEL = 5;

    /** Page size of search and text set requests. */
    public static final int numArticlesPerPage = 10;

    /** How many article header ids go into one articleheader request. */
    public static final int numFetchHeaderPerReq = 10;

    /**
     * A server texture kind mapped to the kind stored in ArticleStyleTextures. The reader draws
     * the kinds "p" (paragraph), "em" (italic paragraph), "h2" (heading) and "img" (image);
     * any other kind is stored as "null" or "unknown" and not drawn.
     */
    public static final Map<String, String> TEXTURE_TYPE_MAP = new HashMap<>();

    static {
        // Only these four keys exist, so any kind not in the map has no entry.
        TEXTURE_TYPE_MAP.put("p", "p");
        TEXTURE_TYPE_MAP.put("em", "em");
        TEXTURE_TYPE_MAP.put("h2", "h2");
        TEXTURE_TYPE_MAP.put("img", "img");
    }
}
