/*
 * Keeps the user's article likes in step with the server's articlelike endpoint and with a stored
 * set of liked header ids. sync downloads every like, writes the likes to the provider and
 * replaces that set. post creates a like and delete removes one; each adjusts the set, re-syncs
 * the affected header through ArticleHeaderSync and, when the context is an ArticleActivity,
 * updates the like status on the activity's UI thread. buildUrl returns the collection URL, or a
 * single like's URL when given an id.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dratavik.android.MyApp;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.ArticleLike;
import com.dratavik.android.util.AccountUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ArticleLikeSync {
    private static final String TAG = ArticleLikeSync.class.getSimpleName();
    private final Context mContext;

    public ArticleLikeSync(Context context) {
        mContext = context;
    }

    /**
     * Fetches all likes from the collection URL. The stored liked-header set is replaced with the
     * header ids in the response, not merged into it.
     */
    public void sync() {
        String url = buildUrl(null);
        Log.d(TAG, url);
        RequestQueue mRequestQueue = MySingleton.getInstance(mContext.getApplicationContext()).
                getRequestQueue();

        Response.Listener responseListener = new Response.Listener<ArticleLike[]>() {
            @Override
            public void onResponse(final ArticleLike[] response) {
                if(response == null || response.length < 1) {
                    // An empty or null response stores an empty set, so no header stays marked as
                    // liked.
                    AccountUtils.setLikeArticleHeaderSet(mContext, new HashSet<String>());
                    return;
                }

                MyApp.mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each like becomes an articleLikeUpdate row. The liked-header set is
                        // saved only after the bulk insert returns.
                        ArrayList<ContentValues> cvs = new ArrayList<>();
                        final int len = response.length;
                        Set<String> likeIdList = new HashSet<>();
                        for (int i = 0; i < len; i++) {
                            ContentValues cv = new ContentValues();
                            cv.put("articleLikeUpdate", response[i].getArgs());
                            cvs.add(cv);
                            likeIdList.add(String.valueOf(response[i].header_id));
                        }

                        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                        ContentValues[] cvArray = cvs.toArray(new ContentValues[cvs.size()]);
                        mContext.getContentResolver().bulkInsert(uri, cvArray);
                        AccountUtils.setLikeArticleHeaderSet(mContext, likeIdList);
                    }
                });
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        };

        mRequestQueue.add(new GsonRequest<>(url, ArticleLike[].class, MyApp.getHeader(), responseListener, errorListener));
    }

    /**
     * Sends a POST whose JSON body is a PostLike carrying the header id as article_id. The new
     * like id from the response is then written onto the header row.
     */
    public void post(final int header_id) {
        PostLike pl = new PostLike();
        pl.article_id = header_id;
        String body = MyApp.gson.toJson(pl);
        String url = buildUrl(null);
        Log.d(TAG, url);
        RequestQueue mRequestQueue = MySingleton.getInstance(mContext.getApplicationContext()).
                getRequestQueue();

        Response.Listener responseListener = new Response.Listener<LikeResponse>() {
            @Override
            public void onResponse(final LikeResponse response) {
                if(response == null)
                    return;
                Log.d(TAG, "onResponse");
                Thread insertThread = new Thread() {
                    public void run() {
                        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                        final int like_id = response.id;
                        String[] selectionArg = new String[]{String.valueOf(like_id), String.valueOf(response.header_id)};
                        // The SQL text is passed as the selection of a query on the insertUpdate
                        // URI, with the like id and the header id as bind args. The provider
                        // decides how to run it, and the returned cursor is closed straight away.
                        String qry = "UPDATE ArticleHeaders SET likeId = ? WHERE articleHeaderId = ?";
                        Cursor c = mContext.getContentResolver().query(uri, null, qry, selectionArg, null);
                        c.close();

                        // Reads the current set, adds this header id and saves it back. Adding an
                        // id that is already present leaves the set unchanged.
                        Set<String> likeArticleIds = AccountUtils.getLikeArticleHeaderSet(mContext);
                        likeArticleIds.add(String.valueOf(response.header_id));
                        AccountUtils.setLikeArticleHeaderSet(mContext, likeArticleIds);

                        // The header id is passed as the locale argument, so the request path ends
                        // with that id. The refreshed header then brings the like count and status
                        // back to an ArticleActivity.
                        new ArticleHeaderSync(mContext).sync(String.valueOf(response.header_id), "en", false);
                        if (mContext != null && mContext instanceof ArticleActivity) {
                            ((ArticleActivity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ArticleActivity)mContext).updateLikeStatus(like_id);
                                }
                            });
                        }
                    }
                };
                insertThread.start();

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        };

        mRequestQueue.add(new GsonRequest<>(Request.Method.POST, url, LikeResponse.class, MyApp.getHeader(), body, responseListener, errorListener));
    }

    /**
     * Deletes the like at its own URL, then removes the header id from the set and resets the
     * activity's like status to 0.
     */
    public void delete(final int likeId, final int header_id) {
        String url = buildUrl(String.valueOf(likeId));
        Log.d(TAG, url);
        final RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // The set is updated before the null check, so it changes even if the body is
                // null.
                Set<String> likeArticleIds = AccountUtils.getLikeArticleHeaderSet(mContext);
                likeArticleIds.remove(String.valueOf(header_id));
                AccountUtils.setLikeArticleHeaderSet(mContext, likeArticleIds);
                if (response == null)
                    return;
                Log.d(TAG, response);
                new ArticleHeaderSync(mContext).sync(String.valueOf(header_id), "en", false);
                if (mContext != null && mContext instanceof ArticleActivity) {
                    ((ArticleActivity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ArticleActivity)mContext).updateLikeStatus(0);
                        }
                    });
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        };

        // StringRequest takes no header map in its constructor, so getHeaders is overridden to
        // send MyApp.getHeader().
        StringRequest rq = new StringRequest(StringRequest.Method.DELETE, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return MyApp.getHeader();
            }
        };

        // Sets a 30000 ms timeout and 0 retries, so the DELETE is sent only once.
        rq.setShouldCache(false);
        int socketTimeOut = 30000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        rq.setRetryPolicy(retryPolicy);
        queue.add(rq);
    }

    /**
     * A null id returns the collection URL, used by sync and post. Any other value is appended as
     * one path segment, used by delete.
     */
    private String buildUrl(String likeId) {
        Uri.Builder b = new Uri.Builder();
        if(likeId == null) {
            // https://api.dratavik.com/v1/articlelike
            b.scheme("https")
                    .authority("api.dratavik.com")
                    .appendPath("v1")
                    .appendPath("articlelike");
        }
        else {
            // https://api.dratavik.com/v1/articlelike/:id
            b.scheme("https")
                    .authority("api.dratavik.com")
                    .appendPath("v1")
                    .appendPath("articlelike")
                    .appendPath(likeId);
        }
        return b.build().toString();
    }

    /**
     * Gson fills these fields from the POST response: id is the new like id and header_id the
     * liked header. article_id and date_created are not read here.
     */
    class LikeResponse {
        public int id;
        public int header_id;
        public String article_id;
        public String date_created;
    }

    /**
     * Serialized by MyApp.gson as the POST body.
     */
    class PostLike {
        public int article_id;
    }
}
