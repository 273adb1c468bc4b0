/*
 * Talks to the remote API about one text set and its likes, and reports each outcome through a
 * TextsetCallback. sync fetches a set's details with a GsonRequest and flattens them into a Bundle
 * for onTextsetResult, or calls syncError on failure. post creates a like with a JSON body, and
 * delete removes one by id; both report through onLikeUpdate, where 0 stands for no like. All
 * three methods use the request queue from MySingleton and check mCallback before each call, so a
 * null callback simply drops results.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.TextsetDetail;

import java.util.ArrayList;
import java.util.Map;

public class TextsetRequest {
    private static final String TAG = TextSetFetcher.class.getSimpleName();

    private final Context mContext ;
    /**
     * May be null; every listener checks it before use.
     */
    private final TextsetCallback mCallback;

    /**
     * POST body for a new like; post sets text_set_id, and MyApp.gson turns it into the JSON sent
     * to the collection URL.
     */
    class PostLike{
        public int text_set_id;
    }

    /**
     * Parsed reply to the like POST; post forwards only id to the callback.
     */
    class LikeResponse{
        public int id ;
        public int likes;
        public int likeId;
        public String date_created;
    }

    /**
     * Methods are called from Volley listeners; onLikeUpdate gets the new like id after a
     * successful post and 0 after a delete or any failed like request.
     */
    public interface TextsetCallback {
        void onTextsetResult(Bundle data);
        void onLikeUpdate(int likeId);
        void syncError();
    }
    public TextsetRequest(Context context, TextsetCallback callback) {
        mContext = context ;
        mCallback = callback;
    }

    /**
     * textSetId becomes a path segment; the outcome arrives later through onTextsetResult or
     * syncError.
     */
    public void sync(String textSetId) {

        String url = buildUrl(textSetId) ;

        Log.d(TAG, url);

        MySingleton mySingleton = MySingleton.getInstance(mContext.getApplicationContext());
        RequestQueue requestQueue = mySingleton.getRequestQueue();
        GsonRequest<TextsetDetail> request = new GsonRequest<>(url, TextsetDetail.class,
                MyApp.getHeader(), new Response.Listener<TextsetDetail>() {
            @Override
            public void onResponse(final TextsetDetail textsetDetail) {

                Log.d(TAG, "onResponse");
                if (mCallback != null)
                {
                    String title = textsetDetail.title;
                    String description = textsetDetail.description;
                    // A missing like object and zero fields give the same result, so likes and
                    // likeId are 0 in both cases.
                    int likes = (textsetDetail.like != null && textsetDetail.like.count != 0) ? textsetDetail.like.count : 0;
                    int likeId = (textsetDetail.like != null && textsetDetail.like.id != 0) ? textsetDetail.like.id : 0;

                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putInt("textSetId", textsetDetail.id);
                    bundle.putString("description", description);
                    bundle.putInt("likes", likes);
                    bundle.putInt("likeId", likeId);

                    // putStringArrayList needs an ArrayList<String>, so thumbnailImages is copied
                    // into one.
                    bundle.putStringArrayList("thumbnail_list", new ArrayList<String>(textsetDetail.thumbnailImages));

                    ArrayList<String> headerIds = new ArrayList<>();
                    // Header ids keep the order of textSetArticleHeaders and are stored as
                    // strings, so header id 315 becomes "315".
                    for (TextsetDetail.TextSetArticleHeader header : textsetDetail.textSetArticleHeaders) {
                        headerIds.add((String.valueOf(header.articleHeaderId)));
                    }
                    bundle.putStringArrayList("header_id_list", headerIds);

                    bundle.putString("imageUrl", textsetDetail.heroImage);

                    mCallback.onTextsetResult(bundle);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                if (mCallback != null)
                    mCallback.syncError();
            }
        });
        request.setShouldCache(false);
        // Each attempt may take 30 seconds, with Volley's default retry count and backoff; caching
        // is off so like counts stay current.
        request.setRetryPolicy(
                new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    public void post(int text_set_id) {

        PostLike likeObj = new PostLike();
        likeObj.text_set_id = text_set_id;
        String json = MyApp.gson.toJson(likeObj);

        // Passing 0 leaves off the id segment, so the POST goes to the text-set-like collection.
        String url = buildUpdateUrl(0) ;

        Log.d(TAG, url);

        MySingleton mySingleton = MySingleton.getInstance(mContext.getApplicationContext());
        RequestQueue requestQueue = mySingleton.getRequestQueue();
        GsonRequest<LikeResponse> likeRequest = new GsonRequest<>(com.android.volley.Request.Method.POST, url ,
                LikeResponse.class, MyApp.getHeader(), json, new Response.Listener<LikeResponse>() {
            @Override
            public void onResponse(final LikeResponse response) {

                if (mCallback != null) {
                    // A null body reports 0, the same value used for "no like".
                    mCallback.onLikeUpdate(response != null ? response.id : 0);
                }
                if (response == null) return;

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed POST also reports 0, the same value used for no like.
                Log.d(TAG, error.toString());
                if (mCallback != null)
                    mCallback.onLikeUpdate(0);
            }
        });

        likeRequest.setShouldCache(false);
        likeRequest.setRetryPolicy(
                new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(likeRequest);
    }

    public void delete(int likeId) {
        String url = buildUpdateUrl(likeId) ;

        Log.d(TAG, url);
        MySingleton mySingleton = MySingleton.getInstance(mContext.getApplicationContext());
        RequestQueue requestQueue = mySingleton.getRequestQueue();

        // StringRequest's constructor takes no headers, so getHeaders is overridden below to send
        // MyApp.getHeader(); the response body is ignored.
        StringRequest request = new StringRequest(StringRequest.Method.DELETE, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mCallback != null) {
                    // Success reports 0 because the like has been removed; the error path below
                    // reports the same value.
                    mCallback.onLikeUpdate(0);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.d(TAG, e.toString());
                if (mCallback != null)
                    mCallback.onLikeUpdate(0);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return MyApp.getHeader();
            }
        };
        requestQueue.add(request);
    }

    private String buildUrl(String textSetId) {
        Uri.Builder b = new Uri.Builder();
        b.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("text-set")
                .appendPath(textSetId)
                .appendQueryParameter("include_archived", "true")
                .appendQueryParameter("include_article_headers", "true")
                .appendQueryParameter("include_likes", "true")
                .appendQueryParameter("include_tags", "true")
                .appendQueryParameter("include_user_likes", "true")
        ;

        return b.build().toString() ;
    }

    /**
     * likeId 0 means no specific like: buildUpdateUrl(0) gives the path v1/text-set-like, used for
     * creating a like, while buildUpdateUrl(42) gives v1/text-set-like/42, used for deleting that
     * like.
     */
    private String buildUpdateUrl(int likeId) {
        Uri.Builder b = new Uri.Builder();
        b.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("text-set-like");

        if(likeId != 0) {
            b.appendPath(String.valueOf(likeId));
        }
        return b.build().toString() ;
    }
}
