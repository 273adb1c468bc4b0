/*
 * Requests a user token from the auth-token endpoint and stores it in two places. It goes into
 * AccountUtils in the response listener, and into the Users row for userId through a raw UPDATE
 * run on MyApp's executor. Errors are only logged, so a failed request leaves both stored values
 * as they were.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.util.AccountUtils;

/**
 * Fetch the zendesk auth token
 */
public class AuthTokenSync {
    private final Context mContext;

    private static final String TAG = AuthTokenSync.class.getSimpleName();

    public AuthTokenSync (Context context) {
        mContext = context;
    }

    /**
     * Fetch the zendesk auth token and store it for the given user
     */
    public void sync(final String userId) {
        // send request
        final String URL = buildUrl();
        Log.d(TAG, URL);
        final RequestQueue queue =
                MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

        // Token has no SerializedName annotation, so its field name user_token is the JSON key
        // Gson matches.
        queue.add(new GsonRequest<Token>(URL, Token.class, MyApp.getHeader(),
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(final Token token) {
                        // The AccountUtils copy is written before the database update is even
                        // queued, so the two can differ until the executor task runs.
                        AccountUtils.setAuthToken(mContext, token.user_token);

                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                final String URI = "content://com.dratavik.android.dbprovider";
                                Uri methodUri = Uri.parse(URI + "/insertUpdate");
                                // The UPDATE runs through query() on the insertUpdate URI, with
                                // the token and userId as bound arguments. The returned cursor is
                                // closed at once because no rows are read from it.
                                mContext.getContentResolver()
                                        .query(methodUri, null,
                                                "UPDATE Users SET zendeskAuthToken = ? WHERE userId = ?",
                                                new String[]{token.user_token, userId}, null)
                                        .close();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        }));
    }

    private String buildUrl() {
        final Uri.Builder builder = new Uri.Builder().scheme("https").authority("api.service.example")
                .appendPath("v1").appendPath("auth-token");
        return builder.build().toString();
    }

    /**
     * Holder for the response body; only user_token is mapped.
     */
    class Token {
        String user_token;
    }
}
