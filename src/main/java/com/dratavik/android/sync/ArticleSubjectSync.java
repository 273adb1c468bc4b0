/*
 * Downloads the article subject list and writes it to the content provider in one bulk insert.
 * sync() queues a Volley GET on the shared queue. The listener moves the work to MyApp's executor,
 * which wraps each subject's getInsertArgs() string under the subjectInsert key and sends the
 * batch to bulkInsertUpdate. Errors are only logged.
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
import com.dratavik.android.provider.ArticleSubject;

import java.util.ArrayList;

/**
 * Fetch and store all available subjects
 */
public class ArticleSubjectSync {
    private static final String TAG = ArticleSubjectSync.class.getSimpleName();

    private final Context mContext;

    public ArticleSubjectSync(Context context) {
        mContext = context;
    }

    /**
     * Fetch, parse, and store all subjects
     */
    public void sync() {
        // The fixed epoch date as modified_since asks for every subject on each call, not just the
        // changed ones.
        final String url = buildUrl("1970-01-01 00:00:00");
        Log.d(TAG, url);

        final RequestQueue queue =
                MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

        // Unlike the question and assignment requests, this one sets no retry policy and no cache
        // flag.
        queue.add(new GsonRequest<ArticleSubject[]>(
                url, ArticleSubject[].class, MyApp.getHeader(),
                new Response.Listener<ArticleSubject[]>() {
                    @Override
                    public void onResponse(final ArticleSubject[] subjects) {
                        // A null or empty response writes nothing.
                        if (subjects == null || subjects.length < 1) {
                            return;
                        }

                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>();
                                for (ArticleSubject articleSubject : subjects) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("subjectInsert", articleSubject.getInsertArgs());
                                    arrayList.add(cv);
                                }

                                Uri methodUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                // toArray fills the presized array in list order, giving one row
                                // per subject.
                                ContentValues[] cvArray = new ContentValues[arrayList.size()];
                                cvArray = arrayList.toArray(cvArray);
                                mContext.getContentResolver().bulkInsert(methodUri, cvArray);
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

    /**
     * Uri.Builder encodes the query value, so the space inside the date is escaped in the final
     * URL.
     */
    private String buildUrl(String modified_since) {
        final Uri.Builder builder = new Uri.Builder().scheme("https").authority("api.service.example")
                .appendPath("v1").appendPath("article-subject")
                .appendQueryParameter("modified_since", modified_since);

        return builder.build().toString();
    }
}
