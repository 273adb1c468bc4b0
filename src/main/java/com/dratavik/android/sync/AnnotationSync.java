/*
 * Keeps the local Annotations table in step with the annotation API, using Volley requests sent
 * through the queue from MySingleton and writes made through the dbprovider content provider.
 * sync() pulls every annotation changed since the stored sync date, deletes the local rows of any
 * article that reply touches, bulk-inserts the reply and only then stores the new date.
 * sync(articleId) does the same replacement for one article. post and deleteAnnotation change the
 * server first and, on success, call sync(articleId) so the local rows match the server's result.
 * On the per-article paths, failures are reported through a local "msg_sync" broadcast.
 */
package com.dratavik.android.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.Annotation;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnnotationSync {

    private static final String TAG = AnnotationSync.class.getSimpleName();

    /**
     * Used for the app-wide request queue (through getApplicationContext), the content resolver
     * and local broadcasts, all from inside the callbacks.
     */
    private final Context mContext;

    /**
     * Gson fills this from the reply to post. Only the nested article id is read, to re-sync that
     * article, so the reply must contain an article object.
     */
    class AnnotationResponse {
        String date_modified;
        String date_created;
        String id;
        String text;
        Article article;
        class Article {
            String id;
        }
        String getArticleId() {
            return article.id;
        }
    }

    public AnnotationSync(Context context) {
        this.mContext = context;
    }

    /**
     * Incremental pull. The window starts at the date stored after the last successful write, so
     * unchanged annotations are not fetched again.
     */
    public void sync() {
        String syncDate = AccountUtils.getSyncAnnotationDate(mContext);
        // A missing or empty stored date falls back to the epoch, so the first run fetches every
        // annotation.
        if (syncDate == null || syncDate.isEmpty()) {
            syncDate = "1970-01-01 00:00:00";
        }
        // With the epoch date, the URL carries modified_since=1970-01-01 00:00:00 (encoded by
        // Uri.Builder), text_format=texture and include_archived=true on /v1/annotation.
        String url = buildUrlDate(syncDate);
        Log.d(TAG, url);
        // Taken before asking, so changes made while the reply is on its way are fetched next time.
        final String timeNow = DateFormatter.getTimestamp0();
        final RequestQueue requestQueue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<Annotation[]> request = new GsonRequest<>(url, Annotation[].class, MyApp.getHeader(),
                new Response.Listener<Annotation[]>() {
                    @Override
                    public void onResponse(final Annotation[] annotations) {
                        // A null or empty reply returns without writing and without moving the
                        // sync date, so the same window is asked for again next time.
                        if (annotations != null) {
                            if (annotations.length <1) {
                                return;
                            }
                            // The sync date moves forward only after the rows are written, so a
                            // failure during the write is retried on the next run.
                            MyApp.mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Collects every articleId already stored. The getList path
                                    // takes a raw SQL statement in the selection argument.
                                    Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                    String sql = "SELECT articleId FROM Annotations";
                                    Cursor cursor = mContext.getContentResolver().query(uri, null, sql, null, null);
                                    // The set removes duplicates, since an article can have many
                                    // annotations.
                                    Set<String> sset = new HashSet<>();
                                    if (cursor != null && cursor.getCount() > 0) {
                                        do {
                                            sset.add(cursor.getString((cursor.getColumnIndex("articleId"))));
                                        } while (cursor.moveToNext());
                                    }
                                    cursor.close();
                                    // With no local rows there is nothing to replace, so the
                                    // delete is skipped and the reply is only inserted.
                                    if (!sset.isEmpty()) {
                                        // Builds an IN list from incoming annotations whose
                                        // getDeleteArgs value matches a stored articleId. For
                                        // stored {"5","7"} and incoming values "5","9","5", the
                                        // loop yields "(5,5," and the trim below turns it into
                                        // "(5,5)".
                                        String inString = "(";
                                        for (Annotation aa : annotations) {
                                            if (sset.contains(aa.getDeleteArgs())) {
                                                inString += aa.getDeleteArgs() + ",";
                                            }
                                        }
                                        // A length above 1 means at least one id followed "(". The
                                        // trailing comma is cut and ")" is appended.
                                        if (inString.length() > 1) {
                                            inString = inString.substring(0, inString.length() - 1) + ")";
                                            Log.d(TAG, "inString " + inString);
                                            Uri updateUri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                            String delSql = "DELETE FROM Annotations WHERE articleId in " +
                                                    inString;
                                            Log.d(TAG, "remove old annotation before insert" + delSql);
                                            ContentResolver resolver = mContext.getContentResolver();
                                            // The insertUpdate path runs the SQL given as the
                                            // selection, and the cursor it returns is closed.
                                            // Deleting every row of those articles first makes the
                                            // reply replace their annotations instead of adding to
                                            // them.
                                            Cursor c = resolver.query(updateUri, null, delSql, null, null);
                                            c.close();
                                        }
                                    }
                                    // Each annotation becomes one ContentValues holding its
                                    // getInsertArgs value under the "insertAnnotation" key, which
                                    // the bulkInsertAnnotation path reads.
                                    List<ContentValues> contentValuesList = new ArrayList<>();
                                    for (Annotation aa : annotations) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("insertAnnotation", aa.getInsertArgs());
                                        contentValuesList.add(contentValues);
                                    }
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertAnnotation");
                                    ContentValues[] cv = contentValuesList.toArray(new ContentValues[contentValuesList.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cv);
                                    // Stores the time captured before the request. This runs only
                                    // after the bulk insert returns, so it is never stored if an
                                    // earlier step throws.
                                    AccountUtils.setSyncAnnotationDate(mContext, timeNow);
                                }
                            });
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is only logged. The sync date stays unchanged, so the next
                        // call retries the same window.
                        Log.e(TAG, error.toString());
                    }
                });
        // Responses are not cached, so each call reaches the server and never replays an old list.
        request.setShouldCache(false);
        // Allows one 30-second attempt with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    //for update and delete
    public void sync(final String articleId) {
        // Asks for every annotation of a single article, filtered by article_id instead of by
        // date.
        String url = buildUrl(articleId);
        Log.d(TAG, url);
        final RequestQueue requestQueue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<Annotation[]> request = new GsonRequest<Annotation[]>(url, Annotation[].class, MyApp.getHeader(),
                new Response.Listener<Annotation[]>() {
                    @Override
                    public void onResponse(final Annotation[] annotations) {
                        // Runs on its own new thread rather than on the shared executor.
                        new Thread() {
                            @Override
                            public void run() {
                                Log.d(TAG, "remove old annotation");
                                Uri querySingleUri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                // Removes every local annotation of the article before inserting
                                // the reply. An empty reply therefore leaves the article with
                                // none, matching the server after a delete.
                                String sql = "DELETE FROM Annotations WHERE articleId = ?";
                                ContentResolver resolver = mContext.getContentResolver();
                                Cursor cursor = resolver.query(querySingleUri, null, sql,
                                        new String[]{articleId}, null);
                                cursor.close();
                                // With nothing to insert, this sends the same "msg_sync" broadcast
                                // with msg_state 16 that the error paths send. A successful insert
                                // sends no broadcast.
                                if (annotations == null || annotations.length == 0) {
                                    Intent localIntent = new Intent("msg_sync");
                                    localIntent.putExtra("msg_state", 16);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
                                } else {
                                    // Builds one "insertAnnotation" entry per annotation, the same
                                    // shape the incremental sync uses.
                                    List<ContentValues> contentValuesList = new ArrayList<>();
                                    List<String> msg = new ArrayList<>();
                                    for (Annotation aa : annotations) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("insertAnnotation", aa.getInsertArgs());
                                        contentValuesList.add(contentValues);
                                        msg.add(aa.getMessageArgs());
                                    }
                                    if (!contentValuesList.isEmpty()) {
                                        Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertAnnotation");
                                        ContentValues[] cv = contentValuesList.toArray(new ContentValues[contentValuesList.size()]);
                                        mContext.getContentResolver().bulkInsert(insertUri, cv);

                                    }

                                }


                            }
                        }.start();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs the error and sends the "msg_sync" broadcast. The local rows are
                        // left as they were, because the delete runs only on success.
                        Log.e(TAG, error.toString());
                        Intent localIntent = new Intent("msg_sync");
                        localIntent.putExtra("msg_state", 16);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
                    }
                });
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Sends postBody as given. Without an annotationId it posts to the collection URL; otherwise
     * it posts to that annotation's own URL ending in "/".
     */
    public void post(String postBody, String annotationId) {
        String url;
        if (annotationId == null || annotationId.isEmpty()) {
            url  = "https://api.dratavik.com/v1/annotation/";
        } else {
            url  = "https://api.dratavik.com/v1/annotation/" + annotationId + "/";
        }
        final RequestQueue requestQueue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<AnnotationResponse> request = new GsonRequest<AnnotationResponse>(
                Request.Method.POST,
                url,
                AnnotationResponse.class,
                MyApp.getHeader(),
                postBody,
                new Response.Listener<AnnotationResponse>() {
                    @Override
                    public void onResponse(AnnotationResponse postResponse) {
                        Log.d(TAG, "onResponse");
                        //Re-sync this articleId, so local db match server
                        new AnnotationSync(mContext).sync(postResponse.getArticleId());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed post changes no local rows and only sends the "msg_sync"
                        // broadcast with msg_state 16.
                        Log.d(TAG, error.toString());
                        Intent localIntent = new Intent("msg_sync");
                        localIntent.putExtra("msg_state", 16);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
                    }
                }
        );
        // Single 30-second attempt with no retries and no caching, as for the sync requests.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        requestQueue.add(request);
    }

    /**
     * Deletes the annotation on the server, then re-syncs articleId so the local
     * delete-and-reinsert drops it. The caller must pass the article the annotation belongs to.
     */
    public void deleteAnnotation(String annotationId, final String articleId) {
        String url = "https://api.dratavik.com/v1/annotation/" + annotationId + "/";
        Log.d(TAG, url);
        final RequestQueue requestQueue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        // A StringRequest is used because the reply body is not parsed. Headers come from the
        // getHeaders override, since this constructor takes none.
        StringRequest request = new StringRequest(
                Request.Method.DELETE,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d(TAG, "onResponse deleteAnnotation");
                        new AnnotationSync(mContext).sync(articleId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        Intent localIntent = new Intent("msg_sync");
                        localIntent.putExtra("msg_state", 16);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return MyApp.getHeader();
            }
        };
        request.setShouldCache(false);
        // Unlike the other requests, this allows one retry. With Volley's default multiplier of 1,
        // the retry's timeout grows from 30000 to 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        requestQueue.add(request);
    }


    /**
     * Builds the date-filtered list URL used by sync(). The date is query-encoded by Uri.Builder.
     */
    private String buildUrlDate(String annotationDate) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("annotation")
                .appendQueryParameter("modified_since", annotationDate)
                .appendQueryParameter("text_format", "texture")
                .appendQueryParameter("include_archived", "true");
        return builder.build().toString();
    }

    /**
     * Builds the per-article list URL used by sync(articleId), with the same format and archive
     * flags as the date form.
     */
    private String buildUrl(String articleId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("annotation")
                .appendQueryParameter("article_id", articleId)
                .appendQueryParameter("text_format", "texture")
                .appendQueryParameter("include_archived", "true");
        return builder.build().toString();
    }
}
