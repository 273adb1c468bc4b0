/*
 * Fetches the featured content sets from the server and mirrors them into the local provider.
 * sync() queues a Gson request on the shared Volley queue. A null or empty reply clears the
 * FeaturedContentSets table. Otherwise the array goes to MyApp.mExecutorService, which turns each
 * set into one ContentValues row and bulk-inserts them all. Errors are only logged.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.FeaturedContent;

public class FeaturedContentSync {
    private final static String TAG = FeaturedContentSync.class.getSimpleName();
    private final Context mContext;

    public FeaturedContentSync(Context context) {
        mContext = context;
    }

    /**
     * Returns as soon as the request is queued and does all database work later in the listeners,
     * so callers cannot tell when or whether the featured sets were updated.
     */
    public void sync() {
        final String url = buildUrl();

        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<FeaturedContent[]> jsObjRequest = new GsonRequest<>(url, FeaturedContent[].class, MyApp.getHeader(),
                new Response.Listener<FeaturedContent[]>() {
                    @Override
                    public void onResponse(final FeaturedContent[] features) {
                        if(features == null || features.length < 1) {
                            // no featured content: clear the local sets
                            Uri destUri=Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                            // The SQL statement itself is passed as the selection string to the
                            // insertUpdate URI. The returned cursor is closed at once, because
                            // only the side effect is wanted. This delete runs on the response
                            // thread, not on the executor.
                            Cursor cursor = mContext.getContentResolver().query(destUri, null, "DELETE FROM FeaturedContentSets", null, null);
                            cursor.close();

                            return;
                        }

                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                Uri destUri=Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                // There is one slot per feature, in reply order. A reply of three
                                // sets yields three ContentValues, each with the single key
                                // featuredContentSetInsert holding that set's insert arguments.
                                ContentValues[] cvs = new ContentValues[features.length];
                                for (int i=0; i<features.length; i++) {
                                    FeaturedContent feat = features[i];
                                    ContentValues values = new ContentValues();
                                    values.put("featuredContentSetInsert", feat.getInsertArgs());

                                    cvs[i] = values;
                                }
                                if(cvs != null)
                                    mContext.getContentResolver().bulkInsert(destUri, cvs);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        );
        queue.add(jsObjRequest);
    }

    private String buildUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.articlehub.example")
                .appendPath("v1")
                .appendPath("featured");
        return builder.build().toString();
    }
}
