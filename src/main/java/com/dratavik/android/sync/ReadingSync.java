/*
 * Posts one reading session to the server. For student accounts a successful post is followed by a
 * ReportingSync for the article read, and errors are only logged.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.util.AccountUtils;

public class ReadingSync {
    private final static String TAG = ReadingSync.class.getSimpleName();
    private final Context mContext;

    public ReadingSync(Context context) {
        mContext = context;
    }

    /**
     * The body is sent as given, with a 30-second timeout, no retries and no caching, so a session
     * is posted at most once per call.
     */
    public void sync(final String body) {
        final String url = "https://api.articlehub.example/v1/reading-session/";

        Log.d(TAG, url);
        Log.d(TAG, body);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<ReadingResponse> gsonRequest = new GsonRequest<>(Request.Method.POST, url, ReadingResponse.class, MyApp.getHeader(), body,
                new Response.Listener<ReadingResponse>() {
                    @Override
                    public void onResponse(final ReadingResponse post) {

                        Log.d(TAG, "onResponse");

                        // for role 1, report the reading time of this article
                        if (AccountUtils.getUserRole(mContext) == AccountUtils.ROLE_STUDENT) {
                            // The article id comes from the server's reply, not from the posted
                            // body. It is passed to ReportingSync together with the strings
                            // article_id and reading_time.
                            String artId = post.getArticleId();
                            new ReportingSync(mContext).sync(artId, "article_id", "reading_time");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, error.toString());
                    }
                }
        );
        gsonRequest.setShouldCache(false);
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        queue.add(gsonRequest);
    }

    /**
     * Gson fills these fields from the JSON reply by name. Only the nested article id is read,
     * through getArticleId.
     */
    class ReadingResponse {
        String date_created;
        String time_in_session;

        User user;
        Article article;

        String id;
        String getArticleId() {
            return article.id;
        }

        class User {
            String id;
        }

        class Article {
            String id;
        }
    }
}
