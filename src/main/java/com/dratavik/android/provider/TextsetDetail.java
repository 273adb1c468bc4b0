/*
 * Holds the JSON detail of a text set, for Gson to fill. Each public field is bound to a JSON key
 * by @SerializedName. The @Expose marks only matter when Gson is built to exclude unexposed
 * fields. The inner classes CreatedBy, Like and TextSetArticleHeader model the nested objects and
 * lists, and no code here reads or changes the values.
 */
package com.dratavik.android.provider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TextsetDetail {

    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("created_by")
    @Expose
    public CreatedBy createdBy;
    @SerializedName("is_featured")
    @Expose
    public boolean isFeatured;
    @SerializedName("hero_image")
    @Expose
    public String heroImage;
    /**
     * An int, so a missing or absent key leaves 0 rather than null.
     */
    @SerializedName("hero_image_article_header_id")
    @Expose
    public int heroImageArticleHeaderId;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("image")
    @Expose
    public String image;
    @SerializedName("like")
    @Expose
    public Like like;
    @SerializedName("is_private")
    @Expose
    public boolean isPrivate;
    /**
     * Stays null when the key is absent or the JSON value is null, so callers must check before
     * iterating.
     */
    @SerializedName("text_set_article_headers")
    @Expose
    public List<TextSetArticleHeader> textSetArticleHeaders = null;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("tags")
    @Expose
    public List<Object> tags = null;
    @SerializedName("display_date")
    @Expose
    public String displayDate;
    @SerializedName("thumbnail_images")
    @Expose
    public List<String> thumbnailImages = null;
    @SerializedName("date_created")
    @Expose
    public String dateCreated;
    @SerializedName("date_modified")
    @Expose
    public String dateModified;
    /**
     * Typed Object so any JSON value fits: JSON null stays null and a string arrives as a String.
     */
    @SerializedName("date_archived")
    @Expose
    public Object dateArchived;

    public class CreatedBy {

        @SerializedName("name")
        @Expose
        public String name;
        @SerializedName("id")
        @Expose
        public String id;

    }

    public class Like {

        @SerializedName("count")
        @Expose
        public int count;
        @SerializedName("id")
        @Expose
        public int id;

    }

    public class TextSetArticleHeader {

        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("text_set_id")
        @Expose
        public int textSetId;
        @SerializedName("article_header_id")
        @Expose
        public int articleHeaderId;
        @SerializedName("date_created")
        @Expose
        public String dateCreated;
        /**
         * With Gson's default handling of Object, a JSON number here arrives as a Double, not an
         * Integer.
         */
        @SerializedName("display_priority")
        @Expose
        public Object displayPriority;

    }
}
