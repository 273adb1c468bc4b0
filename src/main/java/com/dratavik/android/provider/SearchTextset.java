/*
 * Gson target for a text-set search reply. It holds a page of tiles plus the cache key, cache
 * result and total hit count. Each tile describes one text set, with its linked article headers,
 * like count, images, tags and subjects.
 */
package com.dratavik.android.provider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchTextset {


    /**
     * Each entry pairs a text set id with an article header id. Primitive ints read 0 when a key
     * is missing.
     */
    public class TextSetArticleHeader {

        @SerializedName("text_set_id")
        @Expose
        public int textSetId;
        @SerializedName("article_header_id")
        @Expose
        public int articleHeaderId;

    }

    /**
     * The like information arrives as a nested object that holds only a count.
     */
    public class Like {

        @SerializedName("count")
        @Expose
        public int count;

    }

    public class Tile {

        /**
         * The list fields default to null, so a tile without the key keeps null.
         */
        @SerializedName("text_set_article_headers")
        @Expose
        public List<TextSetArticleHeader> textSetArticleHeaders = null;
        @SerializedName("slug")
        @Expose
        public String slug;
        @SerializedName("assignment_count")
        @Expose
        public int assignmentCount;
        @SerializedName("textset_type")
        @Expose
        public String textsetType;
        @SerializedName("is_custom")
        @Expose
        public boolean isCustom;
        @SerializedName("url")
        @Expose
        public String url;
        @SerializedName("like")
        @Expose
        public Like like;
        @SerializedName("image")
        @Expose
        public String image;
        @SerializedName("hero_image")
        @Expose
        public String heroImage;
        @SerializedName("tags")
        @Expose
        public List<String> tags = null;
        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("score")
        @Expose
        public float score;
        @SerializedName("title")
        @Expose
        public String title;
        @SerializedName("type")
        @Expose
        public String type;
        @SerializedName("thumbnail_images")
        @Expose
        public List<String> thumbnailImages = null;
        @SerializedName("subjects")
        @Expose
        public List<String> subjects = null;

    }

    /**
     * Stays null when the reply has no "tiles" key.
     */
    @SerializedName("tiles")
    @Expose
    public List<Tile> tiles = null;
    @SerializedName("cache_key")
    @Expose
    public String cacheKey;
    @SerializedName("total_results")
    @Expose
    public int totalResults;
    @SerializedName("cache_result")
    @Expose
    public String cacheResult;

}
