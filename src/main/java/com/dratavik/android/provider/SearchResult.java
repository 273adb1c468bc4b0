/*
 * Gson target for one search hit. Top-level fields give its id, title, url, type, score, image and
 * display category. The nested Object type holds the full item, with its story, provider,
 * categories, translations, tags and headers. The small nested types each bind one JSON object
 * shape. Keys that no field names are skipped during parsing.
 */
package com.dratavik.android.provider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResult {


    /**
     * Shape of each entry in the translations list.
     */
    public class Translation {

        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("display_language")
        @Expose
        public String displayLanguage;
        @SerializedName("slug")
        @Expose
        public String slug;
        @SerializedName("language")
        @Expose
        public String language;
        @SerializedName("url")
        @Expose
        public String url;

    }

    /**
     * Tag and SocialTag have the same shape but are bound from different keys, "tags" and
     * "social_tags".
     */
    public class Tag {

        @SerializedName("value")
        @Expose
        public String value;

    }

    public class SocialTag {

        @SerializedName("value")
        @Expose
        public String value;

    }

    /**
     * Only the id of each entry in "headers" is kept.
     */
    public class Header {

        @SerializedName("id")
        @Expose
        public int id;

    }

    public class ContentProvider {

        @SerializedName("slug")
        @Expose
        public String slug;

    }

    public class Category {

        @SerializedName("slug")
        @Expose
        public String slug;
        @SerializedName("short_name")
        @Expose
        public String shortName;
        @SerializedName("display_name")
        @Expose
        public String displayName;

    }

    public class Story {

        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("type")
        @Expose
        public String type;

    }

    /**
     * Inside SearchResult, the simple name Object means this nested type, so code here that needs
     * the root type must write java.lang.Object.
     */
    public class Object {

        @SerializedName("is_custom")
        @Expose
        public boolean isCustom;
        @SerializedName("story")
        @Expose
        public Story story;
        @SerializedName("content_provider")
        @Expose
        public ContentProvider contentProvider;
        @SerializedName("image_caption")
        @Expose
        public String imageCaption;
        @SerializedName("short_title")
        @Expose
        public String shortTitle;
        @SerializedName("hero_image")
        @Expose
        public String heroImage;
        @SerializedName("thumbnail_image")
        @Expose
        public String thumbnailImage;
        @SerializedName("text_set_type")
        @Expose
        public String textSetType;
        /**
         * This and the other list fields default to null, so a reply without the key leaves null
         * rather than an empty list.
         */
        @SerializedName("categories")
        @Expose
        public List<Category> categories = null;
        @SerializedName("slug")
        @Expose
        public String slug;
        @SerializedName("translations")
        @Expose
        public List<Translation> translations = null;
        @SerializedName("tags")
        @Expose
        public List<Tag> tags = null;
        @SerializedName("features")
        @Expose
        public List<String> features = null;
        @SerializedName("social_tags")
        @Expose
        public List<SocialTag> socialTags = null;
        @SerializedName("headers")
        @Expose
        public List<Header> headers = null;
        @SerializedName("thumbnail_images")
        @Expose
        public List<String> thumbnailImages = null;

    }

    @SerializedName("object")
    @Expose
    public Object object;
    @SerializedName("date_published")
    @Expose
    public String datePublished;
    /**
     * A missing "score" key leaves 0, and a missing "id" key below also leaves 0, because both are
     * primitives.
     */
    @SerializedName("score")
    @Expose
    public float score;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("image")
    @Expose
    public String image;
    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("display_category")
    @Expose
    public String displayCategory;

}
