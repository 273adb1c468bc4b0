/*
 * Pulls constructed-response answers changed since the last stored sync date and upserts them into
 * ConstructedResponseAnswer and, for answers that carry a review object, into
 * ConstructedResponseAnswerReview. The stored date feeds the modified_since parameter. A non-empty
 * reply saves a new date, then hands the database work to MyApp.mExecutorService. The background
 * task loads the stored ids, splits the reply into update and insert batches, and sends them to
 * the bulkInsertUpdate URI, then repeats this for the second table.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.ConstructedAnswer;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashSet;

public class ConstructedAnswerSync {
    private static final String TAG = ConstructedAnswerSync.class.getSimpleName();
    private final Context mContext;

    public ConstructedAnswerSync(Context context) {
        mContext = context;
    }

    public void sync() {
        // A missing or empty stored date falls back to the epoch string, so the first sync asks
        // for every answer.
        final String syncDate = AccountUtils.getPrefAppSyncPromptAnswerDate(mContext);
        String modifiedSince;
        if (syncDate == null || syncDate.isEmpty()) modifiedSince = "1970-01-01 00:00:00";
        else modifiedSince = syncDate;
        String url = buildUrl(modifiedSince);
        Log.d(TAG, url);
        RequestQueue queue = MySingleton.getInstance(this.mContext.getApplicationContext()).getRequestQueue();

        // Request a jsonObjectGSON response from the provided URL.
        GsonRequest<ConstructedAnswer[]> jsonObjReq =
                new GsonRequest<ConstructedAnswer[]>(url, ConstructedAnswer[].class, MyApp.getHeader(), new Response.Listener<ConstructedAnswer[]>() {
                    @Override
                    public void onResponse(ConstructedAnswer[] answers) {
                        // An empty reply returns before any date is saved, so the next sync sends
                        // the same modified_since value.
                        if (answers == null || answers.length < 1) return;
                        // set preference syncDate
                        final String syncDate = DateFormatter.getTimestamp0(); // current date
                        // The date is saved on the listener thread, before the background writes
                        // are queued.
                        AccountUtils.setPrefAppSyncPromptAnswerDate(mContext, syncDate);
                        // "Run" on new thread
                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                String sql = "SELECT constructedResponseAnswerId FROM ConstructedResponseAnswer";
                                // Collects the ids already in ConstructedResponseAnswer so each
                                // answer can be routed to an update or an insert.
                                Cursor c = mContext.getContentResolver().query(uri, null, sql, null, null);
                                HashSet<String> answerIdSet = new HashSet<>();
                                if (c != null) {
                                    if (c.getCount() > 0) {
                                        do {
                                            answerIdSet.add(c.getString(c.getColumnIndex("constructedResponseAnswerId")));
                                        } while (c.moveToNext());
                                    }
                                }
                                c.close();
                                ArrayList<ContentValues> cvListInsert = new ArrayList<>();
                                ArrayList<ContentValues> cvListUpdate = new ArrayList<>();
                                for (ConstructedAnswer answer : answers) {
                                    // Answers with a stored id become "promptAnswerUpdate" rows
                                    // and new ones become "promptAnswerInsert" rows. Adding each
                                    // new id to the set turns a second copy of the same id within
                                    // one reply into an update.
                                    if (answerIdSet.contains(answer.id)) { // UPDATE
                                        ContentValues cv = new ContentValues();
                                        cv.put("promptAnswerUpdate", answer.getUpdateArgs(syncDate));
                                        cvListUpdate.add(cv);
                                    } else { // INSERT
                                        answerIdSet.add(answer.id);
                                        ContentValues cv = new ContentValues();
                                        cv.put("promptAnswerInsert", answer.getInsertArgs(syncDate));
                                        cvListInsert.add(cv);
                                    }
                                }
                                // Both batches share one URI and differ only by their key. Inserts
                                // are sent first, and an empty batch is skipped.
                                if (!cvListInsert.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    ContentValues[] cvArrayInsert = cvListInsert.toArray(new ContentValues[cvListInsert.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayInsert);
                                }
                                if (!cvListUpdate.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    ContentValues[] cvArrayUpdate = cvListUpdate.toArray(new ContentValues[cvListUpdate.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayUpdate);
                                }
                                //               REVIEW      REVIEW      REVIEW        REVIEW \\
                                uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                // The second table uses the same id column but has its own stored
                                // ids, so the set is cleared and refilled from it.
                                sql = "SELECT constructedResponseAnswerId FROM ConstructedResponseAnswerReview";
                                c = mContext.getContentResolver().query(uri, null, sql, null, null);
                                answerIdSet.clear();
                                if (c != null) {
                                    if (c.getCount() > 0) {
                                        do {
                                            answerIdSet.add(c.getString(c.getColumnIndex("constructedResponseAnswerId")));
                                        } while (c.moveToNext());
                                    }
                                }
                                c.close();
                                // The reused lists are cleared so answer rows already sent are not
                                // repeated in the second table's batches.
                                cvListInsert.clear();
                                cvListUpdate.clear();
                                for (ConstructedAnswer answer : answers) {
                                    // An answer whose review field is null produces no row in the
                                    // second table, whether or not a row for it is already stored.
                                    if (answer.review == null) continue;
                                    if (answerIdSet.contains(answer.id)) { // UPDATE
                                        ContentValues cv = new ContentValues();
                                        cv.put("promptReviewUpdate", answer.getReviewUpdateArgs(syncDate));
                                        cvListUpdate.add(cv);
                                    } else { // INSERT
                                        answerIdSet.add(answer.id);
                                        ContentValues cv = new ContentValues();
                                        cv.put("promptReviewInsert", answer.getReviewInsertArgs(syncDate));
                                        cvListInsert.add(cv);
                                    }
                                }
                                // These batches are keyed "promptReviewInsert" and
                                // "promptReviewUpdate" and go to the same bulkInsertUpdate URI,
                                // inserts first.
                                if (!cvListInsert.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    ContentValues[] cvArrayInsert = cvListInsert.toArray(new ContentValues[cvListInsert.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayInsert);
                                }
                                if (!cvListUpdate.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    ContentValues[] cvArrayUpdate = cvListUpdate.toArray(new ContentValues[cvListUpdate.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayUpdate);
                                }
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
        jsonObjReq.setShouldCache(false);
        // The timeout starts at 0 ms, and the policy allows one retry. With a backoff multiplier
        // of 1, the retry's timeout is 0 + 0 × 1 = 0 as well.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        queue.add(jsonObjReq);
    }

    private String buildUrl(String modifiedSince) {
        Uri.Builder builtUri = new Uri.Builder();
        builtUri.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("constructedresponseanswer")
                .appendQueryParameter("modified_since", modifiedSince)
                .appendQueryParameter("hide_classroom_id_for_revision", "false");
        String urlString = builtUri.build().toString();
        return urlString;
    }
}
