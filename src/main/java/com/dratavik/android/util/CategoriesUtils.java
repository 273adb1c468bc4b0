package com.dratavik.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Colours of the article categories. Search results carry a category name or slug but no colour,
 * so the colour comes from the category stored by the category sync (Categories.hexColor).
 */
public class CategoriesUtils {
    /** Used for a category that is not stored, or stored without a colour. */
    private static final String DEFAULT_COLOR = "#2a94d6";

    private Context mContext;

    public CategoriesUtils(Context context) {
        mContext = context;
    }

    /** The "#rrggbb" colour of the category whose name or slug is category, ignoring case. */
    public String getHexColor(String category) {
        String color = null;
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getCategories");
        // Every call reads the whole category table and scans it for the first match.
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            // The provider hands the cursor over on its first row.
            if (cursor.getCount() > 0) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String slug = cursor.getString(cursor.getColumnIndex("slug"));
                    // A null category never matches, so it gets DEFAULT_COLOR. If one row's name
                    // equals another row's slug, the earlier row wins.
                    if ((name != null && name.equalsIgnoreCase(category))
                            || (slug != null && slug.equalsIgnoreCase(category))) {
                        color = cursor.getString(cursor.getColumnIndex("hexColor"));
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // A colour stored as "" counts as missing.
        return (color == null || color.isEmpty()) ? DEFAULT_COLOR : color;
    }
}
