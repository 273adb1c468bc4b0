/*
 * Models a text set with its article links, tags and likes, and turns it into storage values.
 * fillArgs gives fifteen positional values. fillCVArray_TextSets puts the same fifteen fields into
 * one separator-joined string, and the other two fillCVArray methods add one ContentValues per
 * article link or per tag. Each fillCVArray method appends to the caller's list under a fixed key,
 * so one list can gather every row for a set. getUpdateLikeArgs gives the like count, like id and
 * set id.
 */
package com.dratavik.android.provider;

import android.content.ContentValues;
import android.util.Log;

import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;

public class TextSet {

    /**
     * Log tag used by fillCVArray_TextSetTags.
     */
    private static final String TAG = "TextSet";

    public class Like {

        public String count;
        public String id;

    }

    class Created_by {

        public String name, id;
    }

    class Text_set_article_header {

        public String date_created;
        public String text_set_id;
        public String article_header_id;
        public String id;

    }

    class Tag {

        public String value, id;

    }

    public String description;
    public String [] thumbnail_images;
    public String date_modified;
    public String image;
    public Text_set_article_header [] text_set_article_headers;
    public String title;
    public String url;
    public String slug;
    public String date_archived;
    public String id;
    public boolean is_private;
    public Created_by created_by;
    public String type;
    public String hero_image;
    public String hero_image_article_header_id;
    public Like like;
    public Tag [] tags;
    public boolean is_featured;
    public String date_created;
    public String display_date;

    public String[] getUpdateLikeArgs() {
        // like must be non-null. A null like.id becomes "0", and String.valueOf turns a null count
        // into the text "null". Example: count "4", id null, set "17" give {"4", "0", "17"}.
        String likeId = (like.id == null) ? "0" : like.id;
        return new String[]{
                String.valueOf(like.count),
                String.valueOf(likeId),
                String.valueOf(id)
        };
    }

    /**
     * Null or empty slug, title and description become a single space. Slots 6 and 7 are null, and
     * slot 11 is always "1". A missing date_archived stays null, and only a present one is
     * converted to UTC.
     */
    public String[] fillArgs() {

        return new String[]{
                id,
                (slug == null || slug.isEmpty() ? " " : slug),
                (title == null || title.isEmpty() ? " " : title),
                (description == null || description.isEmpty() ? " " : description),
                (is_featured ? "1" : "0"),
                (is_private ? "1" : "0"),
                null,
                null,
                hero_image_article_header_id,
                like.count,
                (like.id != null ? like.id : null),
                "1",
                DateFormatter.convertStringToUTC(date_created),
                DateFormatter.convertStringToUTC(date_modified),
                (date_archived != null ? DateFormatter.convertStringToUTC(date_archived) : null)
        };

    }

    /**
     * Public, static and non-final, so reassigning it changes every later string built by any
     * instance.
     */
    public static String strSeparator = "__,__";
    
    /**
     * text_set_article_headers must be non-null. Each link adds one ContentValues under
     * "insertTextSetsArticleHeader", holding link id, set id, header id and UTC creation date.
     */
    public void fillCVArray_TextSetsArticleHeader(ArrayList<ContentValues> elements) {

        for (Text_set_article_header x : text_set_article_headers) {
            ContentValues a = new ContentValues();
            String val = x.id + strSeparator
                        + x.text_set_id + strSeparator
                        + x.article_header_id + strSeparator
                        + DateFormatter.convertStringToUTC(x.date_created);
            a.put("insertTextSetsArticleHeader", val);
            elements.add(a);
        }

    }

    public void fillCVArray_TextSets(ArrayList<ContentValues> elements) {

        ContentValues a = new ContentValues();
        // Empty text stands where fillArgs has null, because concatenating null would write the
        // word "null". Otherwise the fields keep the fillArgs order, so a reader of either form
        // can use the same field positions.
        String val =  id + strSeparator
                +  (slug == null || slug.isEmpty() ? " " : slug) + strSeparator
                +  (title == null || title.isEmpty() ? " " : title) + strSeparator
                +  (description == null || description.isEmpty() ? " " : description) + strSeparator
                +  (is_featured ? "1" : "0") + strSeparator
                +  (is_private ? "1" : "0") + strSeparator
                +  "" + strSeparator
                +  "" + strSeparator
                +  (hero_image_article_header_id != null ? hero_image_article_header_id : "") + strSeparator
                +  like.count + strSeparator
                + (like.id != null ? like.id : "") + strSeparator
                + "1" + strSeparator
                +  DateFormatter.convertStringToUTC(date_created) + strSeparator
                +  DateFormatter.convertStringToUTC(date_modified) + strSeparator
                +  (date_archived != null ? DateFormatter.convertStringToUTC(date_archived) : "")
                ;

        a.put("insertTextSet", val);
        elements.add(a);

    }

    public void fillCVArray_TextSetTags(ArrayList<ContentValues> elements) {

        // tags must be non-null. Each tag gives set id, tag id, set id, tag id, the same pair
        // twice. Example: set "17" and tag "5" give "17__,__5__,__17__,__5", which is also written
        // to the debug log.
        for (Tag x : tags) {
            ContentValues a = new ContentValues();
            String val = id + strSeparator
                    + x.id + strSeparator
                    + id + strSeparator
                    + x.id;
            Log.d(TAG, val);
            a.put("insertTextSetTag", val);
            elements.add(a);
        }

    }

    public TextSet() {

    }

    @Override
    public String toString() {
        // Returns empty text, so logging an instance shows none of its fields.
        return "";
    }
}
