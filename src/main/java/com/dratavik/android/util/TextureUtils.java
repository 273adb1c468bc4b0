package com.dratavik.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dratavik.android.provider.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Reads the stored style textures (paragraphs, headings, images) of articles.
 */
public class TextureUtils {

    /**
     * The textures of each article in articleIds, keyed by article id and sorted by offset (see
     * Texture.compareTo). A stored row whose ranges hold several "offset,length" pairs joined by
     * "|" becomes one Texture per pair. Articles without textures have no key.
     */
    public static HashMap<String, ArrayList<Texture>> queryTexture(Context context, ArrayList<String> articleIds) {
        HashMap<String, ArrayList<Texture>> map = new HashMap<>();

        // One placeholder per id; three ids give "?, ?, ?".
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < articleIds.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        String sql = "SELECT kind, articleId, src, alt, href, ranges FROM ArticleStyleTextures WHERE articleId IN (" + in + ")";

        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // The ids are bound as arguments in the same order as the placeholders.
        Cursor cursor = context.getContentResolver().query(uri, null, sql, articleIds.toArray(new String[0]), null);
        // A null cursor yields an empty map, the same as no textures.
        if (cursor == null) {
            return map;
        }

        if (cursor.moveToFirst()) {
            do {
                String kind = cursor.getString(cursor.getColumnIndex("kind"));
                String articleId = cursor.getString(cursor.getColumnIndex("articleId"));
                String src = cursor.getString(cursor.getColumnIndex("src"));
                String alt = cursor.getString(cursor.getColumnIndex("alt"));
                String href = cursor.getString(cursor.getColumnIndex("href"));
                String ranges = cursor.getString(cursor.getColumnIndex("ranges"));

                // Rows of one article may come in any order; they are grouped here and sorted at
                // the end.
                ArrayList<Texture> textures = map.get(articleId);
                if (textures == null) {
                    textures = new ArrayList<>();
                    map.put(articleId, textures);
                }
                // e.g. "10,5|40,3"
                for (String range : ranges.split("\\|")) {
                    // For example, "10,5" gives offset 10 and length 5. Every pair of one row
                    // shares its kind, src, alt and href.
                    String[] offsetLength = range.split(",");
                    textures.add(new Texture(kind, Integer.parseInt(offsetLength[0]), Integer.parseInt(offsetLength[1]), src, alt, href));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Sorting only after all rows are read, because split pairs and rows are added in cursor
        // order, not offset order.
        for (ArrayList<Texture> textures : map.values()) {
            Collections.sort(textures);
        }
        return map;
    }
}
