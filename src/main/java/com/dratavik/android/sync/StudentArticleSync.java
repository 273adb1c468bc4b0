/*
 * Keeps the local StudentArticles table in step with the server's student-article records. sync
 * fetches the records changed since the saved sync date, or since the epoch if none is saved, and
 * stores a new sync date when the response arrives. processStudentArticle then, on the shared
 * executor, splits the records into inserts and updates by comparing them with the article ids
 * already stored, sends each batch to its provider URI, and can also fetch article headers. post
 * records a first view on the server and, on success, calls refresh, which runs sync again for the
 * saved profile id.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.StudentArticle;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StudentArticleSync {
    private static final String TAG=StudentArticleSync.class.getSimpleName();
    private final Context mContext;

    public StudentArticleSync(Context context) {
        this.mContext=context;
    }

    public void sync(final String studentProfileId) {
        String  dateStart=AccountUtils.getSyncDate(mContext);
        // A missing or empty sync date falls back to the epoch start, so the first sync asks for
        // every record.
        if(dateStart == null || dateStart.isEmpty())
            dateStart="1970-01-01 00:00:00";

        String url=buildUrl(dateStart);
        Log.d(TAG, url);

        RequestQueue queue=MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<StudentArticle[]> request;

        request=new GsonRequest<>  (url,
                StudentArticle[].class, MyApp.getHeader(),
                new Response.Listener<StudentArticle[]>() {
                    @Override
                    public void onResponse(StudentArticle[] response) {
                        // The new sync date is saved before any rows are written, so it is stored
                        // even if processing later fails.
                        String  timestamp=DateFormatter.getTimestamp0();
                        AccountUtils.setSyncDate(mContext, timestamp);

                        // Save to database
                        processStudentArticle(response, studentProfileId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        }
        );

        // A timeout value of 0 ms with one retry and a backoff multiplier of 1, so a failed
        // attempt is retried once with the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        queue.add(request);
    }

    private void processStudentArticle(final StudentArticle[] arrayList, final String studentProfileId) {
        // Signals "msg_state" 3 and clears the global in-progress flag; it runs only on the path
        // below where neither batch has rows.
        final Runnable  sendBroadcast=new Runnable() {
            @Override
            public void run() {
                Intent msgIntent =new Intent("msg_state");
                msgIntent.putExtra("msg_state", 3);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(msgIntent);
                MyApp.isSyncUserInProgress =false;
            }
        };

        MyApp.mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // get current StudentArticle list
                Uri uri=Uri.parse("content://com.dratavik.android.dbprovider/getList");
                // The provider's getList path takes a full SQL statement in the selection
                // argument; only articleId is read from the result.
                Cursor cursor=mContext.getContentResolver().query(uri, null, "SELECT articleId, articleHeaderId FROM StudentArticles", null, null);

                Set<Integer> store=new HashSet<>();

                // The loop reads a row before it advances, so it relies on the provider returning
                // the cursor already on its first row.
                if(cursor!=null && cursor.getCount()>0) {
                    do {
                        int id=cursor.getInt(cursor.getColumnIndex("articleId"));
                        store.add(id);
                    } while (cursor.moveToNext());
                }
                if(cursor!=null)
                    cursor.close();

                // Save to database
                ArrayList<ContentValues> cvInsertList = new ArrayList<>();
                ArrayList<ContentValues> cvUpdateList = new ArrayList<>();
                Set<String> syncHeaders = new HashSet<>();

                for(StudentArticle element: arrayList) {
                    String articleId=element.getArticleId();

                    // Article ids are parsed as integers to match the stored ids; a non-numeric id
                    // throws NumberFormatException and stops the whole batch.
                    if(store.contains(Integer.valueOf(articleId))) {      // update
                        ContentValues   cvUpdate = new ContentValues();
                        cvUpdate.put("studentArticleUpdate", element.getUpdatArgs(studentProfileId, "0"));
                        cvUpdateList.add(cvUpdate);
                    }
                    else {      // insert
                        // Adding the id here sends a later record for the same article in this
                        // response to the update list; for example two records for article 7
                        // produce one insert and one update.
                        store.add(Integer.valueOf(articleId));

                        ContentValues cvInsert = new ContentValues();
                        cvInsert.put("studentArticleInsert", element.getInsertArgs(studentProfileId, "0"));
                        cvInsertList.add(cvInsert);
                    }

                    // store header ids
                    if (AccountUtils.getDownloadAllwork(mContext)==true) {
                        syncHeaders.add(element.getArticleHeaderId());
                    }
                }

                // Inserts are sent before updates, and both batches go through bulkInsert, with
                // the URI path choosing which operation the provider performs.
                if (!cvInsertList.isEmpty()) {
                    final Uri uriInsert = Uri.parse("content://com.dratavik.android.dbprovider/studentArticleInsert");
                    final ContentValues[] cvArray = cvInsertList.toArray(new ContentValues[cvInsertList.size()]);
                    mContext.getContentResolver().bulkInsert(uriInsert, cvArray);
                }

                if (!cvUpdateList.isEmpty()) {
                    final Uri uriUpdate = Uri.parse("content://com.dratavik.android.dbprovider/studentArticleUpdate");
                    final ContentValues[] cvArray = cvUpdateList.toArray(new ContentValues[cvUpdateList.size()]);
                    mContext.getContentResolver().bulkInsert(uriUpdate, cvArray);
                }

                if (!syncHeaders.isEmpty()) {
                    new ArticleHeaderSync(mContext).fetch(syncHeaders);
                }

                // The provider says "sync done" and clears the in-progress flag when rows are
                // written; with nothing to write, this says it.
                if (cvInsertList.isEmpty() && cvUpdateList.isEmpty()) {
                    sendBroadcast.run();
                }
            }
        });
    }

    /**
     * Both the first-view and last-view dates are set to the given date, and the POST goes to the
     * endpoint without date_start.
     */
    public void post(final String articleId, final String date_first_viewed) {
        PostStudentArticle postStudentArticle=new PostStudentArticle();
        postStudentArticle.article_id=Integer.valueOf(articleId);
        postStudentArticle.date_first_viewed=date_first_viewed;
        postStudentArticle.date_last_viewed=date_first_viewed;
        String                  postText=MyApp.gson.toJson(postStudentArticle);

        String url=buildUrl(null);
        Log.d(TAG, url);

        RequestQueue queue=MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<StudentArticleResponse>    request=new GsonRequest<>(Request.Method.POST, url,
                StudentArticleResponse.class, MyApp.getHeader(), postText,
                new Response.Listener<StudentArticleResponse>() {
                    @Override
                    public void onResponse(StudentArticleResponse response) {
                        Log.d(TAG, "onResponse");
                        // A successful post triggers a full incremental sync so the local table
                        // picks up the server's version of the record.
                        refresh();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        }
        );

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        queue.add(request);
    }

    public void refresh() {
        String studentProfileId=AccountUtils.getProfileId(mContext);
        if(studentProfileId==null || studentProfileId.isEmpty())
            return;

        // A new instance on the same context behaves the same as calling sync on this one, because
        // the context is its only state.
        StudentArticleSync syncClass=new StudentArticleSync(mContext);
        syncClass.sync(studentProfileId);
    }

    private String buildUrl(String date_start) {
        Uri.Builder builder = new Uri.Builder();
        // A null date leaves date_start out, giving the plain endpoint that post uses.
        if(date_start == null) {
            builder
                    .scheme("https")
                    .authority("api.readerapp.example")
                    .appendPath("v1")
                    .appendPath("studentarticle");
        }
        else{
            builder
                    .scheme("https")
                    .authority("api.readerapp.example")
                    .appendPath("v1")
                    .appendPath("studentarticle")
                    .appendQueryParameter("date_start", date_start);
        }
        return builder.build().toString();
    }

    /**
     * Serialised by Gson into the POST body, so the field names are the JSON keys.
     */
    class PostStudentArticle{
        public int     article_id;
        public String  date_first_viewed;
        public String  date_last_viewed;
    }

    class  StudentArticleResponse {
        public int student_id;
        public int reading_time;
        public String  date_first_viewed;
        public String  date_last_viewed;
    }
}
