/*
 * Replaces the whole local ContentRules table with the rule list fetched from the content-rule
 * endpoint, filtered for mobile and with Spanish included. On a non-empty reply the listener
 * deletes every stored rule at once. It then queues a task on MyApp.mExecutorService that lets
 * each rule add its rows to one list and sends that list in a single bulk insert. Errors are only
 * logged.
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
import com.dratavik.android.provider.ContentRule;

import java.util.ArrayList;

public class ContentRuleSync {
    private static final String TAG = ContentRuleSync.class.getSimpleName();
    private final Context mContext;

    public ContentRuleSync(Context context) {
        mContext = context;
    }

    public void sync() {
        final String url = buildUrl();
        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

        // Request a jsonObjectGSON response from the provided URL.
        GsonRequest<ContentRule[]> jsonObjReq =
                new GsonRequest<ContentRule[]>(url, ContentRule[].class, MyApp.getHeader(), new Response.Listener<ContentRule[]>() {
                    @Override
                    public void onResponse(final ContentRule[] contentRules) {
                        // A null or empty reply keeps the stored rules; the delete happens only
                        // when at least one rule arrives.
                        if (contentRules == null || contentRules.length < 1) return;
                        // remove existing contentRules from DB and insert new contentRules
                        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                        // The delete runs on the listener thread before the insert task is even
                        // queued, so the insert can only start after the table has been cleared.
                        Cursor c = mContext.getContentResolver().query(uri, null, "DELETE FROM ContentRules", null, null);
                        assert c != null;
                        c.close();
                        // "Run" on new thread
                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<ContentValues> cvList = new ArrayList<>();
                                for (ContentRule rule : contentRules) {
                                    // Each rule appends its own rows to the shared list, so the
                                    // batch holds whatever rows the rules add, in reply order.
                                    rule.fillCVArray(cvList);
                                }
                                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                ContentValues[] cvArray = cvList.toArray(new ContentValues[cvList.size()]);
                                mContext.getContentResolver().bulkInsert(uri, cvArray);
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
                .appendPath("content-rule")
                .appendQueryParameter("filter", "mobile")
                .appendQueryParameter("include_spanish", "true");
        String urlString = builtUri.build().toString();
        return urlString;
    }
}
