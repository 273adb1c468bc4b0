/*
 * Finds the single article ranked first by vocabulary recommendation and hands it to
 * ArticleHeaderSync. sync() sends a GET with page_size 1. On a non-empty response, the first
 * article's header id and article id are passed to ArticleHeaderSync.fetch. Nothing is written
 * here, and errors are only logged.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.Quiz;

import java.util.HashSet;

/**
 * Fetch the top vocabulary-ranked article and sync its header
 */
public class ArticleSync {
    private static final String TAG = ArticleQuestionSync.class.getSimpleName();
    public static String strSeparator = "__,__";

    private final Context mContext;

    public ArticleSync(Context context) {
        mContext = context;
    }

    /**
     * Fetch a single article and hand its header id to the article header sync
     */
    public void sync() {
        final String url = buildUrl();
        Log.d(TAG, url);

        final RequestQueue queue =
                MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

        queue.add(new GsonRequest<Article[]>(
                url, Article[].class, MyApp.getHeader(),
                new Response.Listener<Article[]>() {
                    @Override
                    public void onResponse(final Article[] articles) {
                        Log.d(TAG, "onResponse");
                        // An empty or null result starts no header sync.
                        if (articles == null || articles.length == 0) {
                            return;
                        }

                        HashSet<String> setIds = new HashSet<>();
                        // Only the first element is used. A null headerId becomes the string
                        // "null" through String.valueOf.
                        setIds.add(String.valueOf(articles[0].headerId));
                        ArticleHeaderSync articleHeaderSync = new ArticleHeaderSync(mContext);
                        // The two-argument fetch is used, passing the article id along with the
                        // one-element header set.
                        articleHeaderSync.fetch(setIds, articles[0].id);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        }));
    }

    /**
     * Sorting by vocabulary_recommendation_rank with page_size 1 limits the response to the
     * top-ranked entry.
     */
    private String buildUrl() {
        final Uri.Builder builder = new Uri.Builder()
                .scheme("https").authority("api.service.example").appendPath("v1").appendPath("article")
                .appendQueryParameter("sort", "vocabulary_recommendation_rank")
                .appendQueryParameter("page_size", "1");

        return builder.build().toString();
    }

    /**
     * Gson model for one article in the response, matched to JSON keys by SerializedName. Only id
     * and headerId are read in this file.
     */
    class Article {
        @Expose
        @SerializedName("id")
        public Integer id;

        @Expose
        @SerializedName("header_id")
        public Integer headerId;

        @Expose
        @SerializedName("lexile_level")
        public Integer lexileLevel;

        @Expose
        @SerializedName("grade_level")
        public Float gradeLevel;

        @Expose
        @SerializedName("is_original")
        public Boolean isOriginal;

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("teaser")
        public String teaser;

        @Expose
        @SerializedName("text")
        public String text;

        @Expose
        @SerializedName("absolute_url")
        public String absoluteUrl;

        @Expose
        @SerializedName("author_display_name")
        public String authorDisplayName;

        @Expose
        @SerializedName("quiz")
        public Quiz quiz;
    }
}
