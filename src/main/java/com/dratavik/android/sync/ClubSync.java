/*
 * Downloads the club list from the v1/club endpoint and writes every club into the local database
 * through the content provider's bulkInsertUpdate URI. The listener ignores a null or empty reply;
 * otherwise it builds one ContentValues per club on MyApp.mExecutorService and sends them all in
 * one bulk call. Errors are only logged.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.Club;

import java.util.ArrayList;

public class ClubSync {
    private static final String TAG = ClubSync.class.getSimpleName();
    private final Context mContext;

    public ClubSync(Context context) {
        mContext = context;
    }

    public void sync() {
        final String url = buildUrl();
        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(this.mContext.getApplicationContext()).getRequestQueue();

        // Request a jsonObjectGSON response from the provided URL.
        GsonRequest<Club[]> jsonObjReq =
                new GsonRequest<Club[]>(url, Club[].class, MyApp.getHeader(), new Response.Listener<Club[]>() {
                    @Override
                    public void onResponse(final Club[] clubs) {
                        // A null or empty reply returns early, so the stored clubs are left as
                        // they are; this class never deletes rows.
                        if (clubs == null || clubs.length < 1) return;
                        // "Run" on new thread
                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<ContentValues> cvListInsert = new ArrayList<>();
                                // Every club goes out under the "readingClubWrite" key without any
                                // check against stored ids, so whether a row is added or replaced
                                // is left to the provider.
                                for (Club club : clubs) { // INSERT
                                    ContentValues cv = new ContentValues();
                                    cv.put("readingClubWrite", club.getInsertArgs());
                                    cvListInsert.add(cv);
                                }
                                // A single bulk call carries the whole batch; the early return
                                // above ensures the array holds at least one row.
                                Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                ContentValues[] cvArrayInsert = cvListInsert.toArray(new ContentValues[cvListInsert.size()]);
                                mContext.getContentResolver().bulkInsert(insertUri, cvArrayInsert);
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(TAG, volleyError.toString());
                    }
                });
        // Add the request to the RequestQueue.
        queue.add(jsonObjReq);
    }

    private String buildUrl() {
        Uri.Builder builtUri = new Uri.Builder();
        builtUri.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("club");
        String urlString = builtUri.build().toString();
        return urlString;
    }
}
