/*
 * Downloads pages of text sets from the remote API and stores each page through the app's content
 * provider. fetch builds a page URL with buildUrl and queues a Volley request. When a non-empty
 * page arrives, the listener first decides whether to queue another fetch. It then hands the
 * parsed items to MyApp.mExecutorService, which writes three bulkInsert batches and sends a local
 * broadcast. A descending-sort call reads one page and then starts an ascending walk from page 1
 * with the same date, which goes on while pages come back full.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.TextSet;
import com.dratavik.android.util.Constants;

import java.util.ArrayList;

public class TextSetFetcher {
    private static final String TAG = TextSetFetcher.class.getSimpleName();

    private final Context mContext ;

    public TextSetFetcher(Context context) {
        mContext = context ;
    }

    /**
     * Starts an asynchronous chain and returns at once with null; results reach the database and
     * receivers only through the listeners below.
     */
    public String[]  fetch(final String date, final int startingPage, final String sort) {

        String url = buildUrl(date, startingPage, sort) ;

        Log.d(TAG, url);

        MySingleton mySingleton = MySingleton.getInstance(mContext.getApplicationContext());
        RequestQueue requestQueue = mySingleton.getRequestQueue();
        GsonRequest<TextSet[]> request = new GsonRequest<>(url, TextSet[].class,
                MyApp.getHeader(), new Response.Listener<TextSet[]>() {
            @Override
            public void onResponse(final TextSet[] textSets) {

                Log.d(TAG, "onResponse TextSetFetcher total: " + (textSets == null ? 0 : textSets.length));

                // An empty or missing page ends the chain here, so nothing is stored and no
                // broadcast is sent for it.
                if (textSets == null || textSets.length < 1)
                    return;

                int currentTotal = textSets.length;

                // if there is more to be downloaded
                if (sort.equals("date_modified")) {
                    // A full page means more may follow: if numArticlesPerPage were 20, a reply of
                    // 20 items queues page startingPage + 1 and a reply of 7 ends the walk. The
                    // next request is queued before this page is stored, so downloads and writes
                    // overlap.
                    if (currentTotal == Constants.numArticlesPerPage) {
                        fetch(date, startingPage + 1, sort);
                    } else {
                        Log.d(TAG, "Fetch completed !!!");
                    }
                } else if (sort.equals("-date_modified")) {
                    // A descending call reads one page only; the same date is then fetched in
                    // ascending order from page 1, where the full-page rule above applies.
                    fetch(date, 1, "date_modified");
                } else {
                    Log.e(TAG, "something wrong!!! sort " + sort);
                }

                // process the data
                MyApp.mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<ContentValues> downloadContentValuesArray = new ArrayList<>();

                        for (TextSet textSet : textSets) {
                            textSet.fillCVArray_TextSetsArticleHeader(downloadContentValuesArray);
                        }

                        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");

                        ContentValues[] bulkToInsert = new ContentValues[downloadContentValuesArray.size()];
                        downloadContentValuesArray.toArray(bulkToInsert);
                        mContext.getContentResolver().bulkInsert(uri, bulkToInsert);

                        // The list is reused across the three batches (article headers, text sets,
                        // tags), so it must be cleared before refilling or earlier rows would be
                        // inserted again.
                        downloadContentValuesArray.clear();
                        for (TextSet textSet : textSets)
                            textSet.fillCVArray_TextSets(downloadContentValuesArray);

                        uri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                        bulkToInsert = new ContentValues[downloadContentValuesArray.size()];
                        downloadContentValuesArray.toArray(bulkToInsert);
                        mContext.getContentResolver().bulkInsert(uri, bulkToInsert);


                        downloadContentValuesArray.clear();
                        for (TextSet textSet : textSets)
                            textSet.fillCVArray_TextSetTags(downloadContentValuesArray);

                        uri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                        bulkToInsert = new ContentValues[downloadContentValuesArray.size()];
                        downloadContentValuesArray.toArray(bulkToInsert);
                        mContext.getContentResolver().bulkInsert(uri, bulkToInsert);

                        // sending broadcast
                        Intent broadCast = new Intent("msg_state");
                        broadCast.putExtra("msg_state", 14);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadCast);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        });
        // Caching is off so each page reflects the server's current state; each attempt may take
        // 30 seconds, with Volley's default retry count and backoff.
        request.setShouldCache(false);
        requestQueue.add(request);
        request.setRetryPolicy(
                new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return null;
    }

    /**
     * The date parameter name follows the sort: "-date_modified" sends date as date_start, and any
     * other sort sends it as modified_since. languages[] is appended twice to ask for both en and
     * es, and page_size uses the same constant that fetch compares against to detect the last
     * page.
     */
    private String buildUrl(String date, int page, String sort) {

        Uri.Builder b = new Uri.Builder();
        String date_type = "modified_since";
        if(sort.equals("-date_modified")) {
            date_type = "date_start";
        }
        b.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("text-set")

                .appendQueryParameter(date_type, date)
                .appendQueryParameter("exclude_mine", "true")
                .appendQueryParameter("include_archived", "true")
                .appendQueryParameter("include_article_headers", "true")
                .appendQueryParameter("include_likes", "true")
                .appendQueryParameter("include_tags", "true")
                .appendQueryParameter("languages[]", "en")
                .appendQueryParameter("languages[]", "es")
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("page_size", String.valueOf(Constants.numArticlesPerPage))
                .appendQueryParameter("sort", sort);

        return b.build().toString() ;
    }

}
