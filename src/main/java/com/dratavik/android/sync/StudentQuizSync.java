/*
 * Pulls a student's quizzes changed since the last stored quiz sync time from the web API and
 * merges them into the local content provider. sync builds the request URL from the saved date and
 * queues a Volley GET. On success it stores a new sync timestamp and hands the array to the shared
 * executor, so database work runs off the response thread. That background task reads existing
 * student quiz ids, deletes archived quizzes, groups update and insert statements into four
 * ContentValues batches written in index order, runs an answer value update, broadcasts the
 * non-archived quiz ids and fetches article headers not yet stored locally; answerRowId is the
 * lookup used while building answer updates.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.db.DratavikQueries;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.StudentQuiz;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds only the context used for preferences, the request queue and the content resolver; each
 * sync call starts its own independent request.
 */
public class StudentQuizSync {
    private static final String TAG = StudentQuizSync.class.getSimpleName();
    private final Context mContext;

    public StudentQuizSync(Context context) {
        mContext = context;
    }

    /**
     * Returns right after queueing the request; all results arrive later through the listeners
     * below.
     */
    public void sync(final String studentProfileId) {
        final String modified_since;
        String date = AccountUtils.getSyncQuizDate(mContext);
        // A missing or empty saved date falls back to the epoch start, so a first sync asks for
        // every quiz.
        if(date==null || date.isEmpty())
            modified_since = "1970-01-01 00:00:00";
        else
            modified_since = date;

        // include_archived is "1" so the response also carries archived quizzes, which the loop
        // below deletes locally.
        final String url = buildUrl(studentProfileId, modified_since, "1");
        Log.d(TAG, url);

        // Every request goes through the singleton queue obtained with the application context.
        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<StudentQuiz[]> req = new GsonRequest<>(url,
                StudentQuiz[].class,
                MyApp.getHeader(),
                new Response.Listener<StudentQuiz[]>() {
                    @Override
                    public void onResponse(StudentQuiz[] response) {
                        String modified_since;
                        // The new sync date is saved as soon as the response arrives, before the
                        // local writes run, so the next sync asks only for changes after this
                        // moment even if the background task does not finish.
                        modified_since = DateFormatter.getTimestamp();
                        AccountUtils.setSyncQuizDate(mContext, modified_since);
                        final StudentQuiz[] studentQuizList = response;
                        // Provider queries and bulk inserts run on the shared executor instead of
                        // the thread that delivers the Volley response.
                        Runnable runnableCode = new Runnable() {
                            @Override
                            public void run() {
                                // The getList path takes a raw SELECT as its selection; here it
                                // collects every studentQuizId that already has stored answers,
                                // which decides update versus insert below.
                                Uri uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                Cursor cursor = mContext.getContentResolver().query(uriList, null,
                                        "SELECT studentQuizId FROM StudentQuizAnswers",
                                        null,
                                        null);
                                // ids holds student quiz ids known locally and grows as items are
                                // inserted in this pass; ids1 collects the quiz id of every
                                // non-archived item for the broadcast.
                                final HashSet<String> ids = new HashSet<>();
                                final HashSet<String> ids1 = new HashSet<>();
                                if (cursor != null && cursor.getCount() > 0) {
                                    do {
                                        ids.add(cursor.getString(cursor.getColumnIndex("studentQuizId")));
                                    } while (cursor.moveToNext());
                                }

                                cursor.close();

                                // 0: quiz updates, 1: answer updates, 2: quiz inserts, 3: answer inserts
                                final HashMap<Integer, ArrayList<ContentValues>> hashMap = new
                                        HashMap<>();
                                // All four keys are created up front so hashMap.get(i) below never
                                // returns null, and keys 0 to 3 are also the order the batches are
                                // written.
                                for (int i = 0; i < 4; i++) {
                                    ArrayList<ContentValues> my = new ArrayList<>();
                                    hashMap.put(i, my);
                                }

                                // Collects every article header id the response references; ids
                                // already stored locally are removed later and the rest are
                                // fetched.
                                HashSet<String> headers = new HashSet<>();
                                for (StudentQuiz item : studentQuizList) {
                                    if (item.getArticleHeaderId() != null) {
                                        headers.add(item.getArticleHeaderId());
                                    }
                                    // An archived quiz is removed through a query on the
                                    // studentQuizDelete path with quiz_id as the only selection
                                    // arg; the returned cursor is just closed.
                                    if (item.archived) {
                                        //delete quiz
                                        uriList = Uri.parse("content://com.dratavik.android" +
                                                ".dbprovider/studentQuizDelete");
                                        String[] selectionArgs = {item.quiz_id};

                                        cursor = mContext.getContentResolver().query(uriList,
                                                null, null, selectionArgs, null);
                                        cursor.close();
                                    } else {
                                        // Stores getQuizId rather than item.id, so the broadcast
                                        // lists quiz ids, not student quiz ids.
                                        ids1.add(String.valueOf(item.getQuizId()));
                                        // An id with stored answers takes the update path;
                                        // otherwise the item is inserted and its id is added to
                                        // ids, so a later item with the same id in this response
                                        // is updated instead of inserted twice.
                                        if (ids.contains(item.id)) {
                                            //update quiz and update Answers
                                            ContentValues values = new ContentValues();
                                            values.put("studentQuizUpdate", item.getUpdateArgsString
                                                    (studentProfileId, "0"));
                                            hashMap.get(0).add(values);

                                            //update Answers
                                            for (String arg : item.getAnswersUpdateArgs()) {
                                                ContentValues values1 = new ContentValues();
                                                // Each answer update arg gets the local answer row
                                                // id appended, looked up by the second
                                                // separator-delimited field of arg together with
                                                // item.id; for an arg splitting to [a, q7, ...] the
                                                // lookup asks for the answer to question q7 under
                                                // this student quiz.
                                                values1.put("studentQuizAnswerUpdate", arg + StudentQuiz.strSeparator
                                                        + answerRowId(mContext, arg.split(StudentQuiz.strSeparator)[1], item.id));
                                                hashMap.get(1).add(values1);
                                            }
                                        } else {
                                            //insert quiz and Answers
                                            ids.add(item.id);

                                            ContentValues values = new ContentValues();
                                            values.put("studentQuizInsert", item.getInsertArgs
                                                    (studentProfileId, "0"));
                                            hashMap.get(2).add(values);

                                            //insert Answers
                                            for (String arg : item.getAnswersInsertArgs("")) {
                                                // Answer insert args are passed through unchanged,
                                                // one ContentValues per arg.
                                                ContentValues values2 = new ContentValues();
                                                values2.put("studentQuizAnswerInsert", arg);
                                                hashMap.get(3).add(values2);
                                            }
                                        }
                                    }
                                }

                                // Writes the batches in key order, so quiz updates and answer
                                // updates go before quiz inserts and answer inserts; all use the
                                // same bulkInsertUpdate path and each entry carries its statement
                                // name as the ContentValues key. Empty batches are skipped.
                                for (int i = 0; i < hashMap.size(); i++) {
                                    if (!hashMap.get(i).isEmpty()) {
                                        uriList = Uri.parse("content://com.dratavik.android" +
                                                ".dbprovider/bulkInsertUpdate");

                                        ContentValues[] contentValuesList = new ContentValues[hashMap
                                                .get(i).size()];
                                        contentValuesList = hashMap.get(i).toArray(contentValuesList);
                                        mContext.getContentResolver().bulkInsert(uriList,
                                                contentValuesList);
                                    }
                                }

                                // Runs after every batch has been written, so it sees the answers
                                // stored above; the result cursor is only closed.
                                uriList = Uri.parse("content://com.dratavik.android" +
                                        ".dbprovider/studentQuizAnswerValueUpdate");
                                cursor = mContext.getContentResolver().query(uriList, null,
                                        null,
                                        null,
                                        null);
                                cursor.close();

                                //update ui
                                ArrayList<String> arrayList = new ArrayList<>(ids1);
                                // State 4 with the non-archived quiz ids as msg_data; it is sent
                                // even when the response held no quizzes.
                                Intent intent = new Intent("msg_sync");
                                intent.putExtra("msg_state", 4);
                                intent.putStringArrayListExtra("msg_data", arrayList);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                //fetch headers
                                uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                // Every header id already present in ArticleHeaders is removed
                                // from headers, leaving only the unknown ones.
                                Cursor cursorArticle = mContext.getContentResolver().query(uriList,
                                        null, "SELECT articleHeaderId FROM ArticleHeaders", null,
                                        null);
                                if (cursorArticle != null && cursorArticle.getCount() > 0) {
                                    do {
                                        String articleHeaderId = cursorArticle.getString
                                                (cursorArticle.getColumnIndex("articleHeaderId"));
                                        if (headers.contains(articleHeaderId)) {
                                            headers.remove(articleHeaderId);
                                        }
                                    } while (cursorArticle.moveToNext());
                                }
                                cursorArticle.close();

                                // Nothing is requested when every referenced header is already
                                // stored.
                                if(!headers.isEmpty()) {
                                    Log.d(TAG, "setHeaders size " +headers.size());
                                    ArticleHeaderSync articleHeaderSync = new ArticleHeaderSync
                                            (mContext);
                                    articleHeaderSync.fetch(headers);
                                }
                            }
                        };
                        MyApp.mExecutorService.execute(runnableCode);
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the stored sync date is left unchanged, so the next sync
                // repeats the same range.
                Log.e(TAG, error.toString());
            }
        });

        // Caching is off so each sync reaches the server.
        req.setShouldCache(false);
        queue.add(req);
    }

    /**
     * The local id (mStudentQuizAnswerId) of the answer to a question stored under a student quiz
     * id, the key of the studentQuizAnswerUpdate statement; "null" when there is none.
     */
    static String answerRowId(Context context, String quizQuestionId, String studentQuizId) {
        // Queries the getList path with a stored query and the question id and student quiz id as
        // its two selection args.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/getList"),
                null, DratavikQueries.studentQuizAnswerByQuizQuestionIdSelectQuery, new String[]{quizQuestionId, studentQuizId}, null);
        // Reads mStudentQuizAnswerId from the cursor's current position when rows exist; the
        // literal text "null" is what sync concatenates into the update arg when there are none.
        String id = cursor.getCount() > 0 ? cursor.getString(cursor.getColumnIndex("mStudentQuizAnswerId")) : "null";
        cursor.close();
        return id;
    }

    /**
     * The student id becomes a path segment and date_start and include_archived become query
     * parameters; Uri.Builder encodes them, so the space in a date such as "1970-01-01 00:00:00"
     * is escaped.
     */
    private String buildUrl(String studentId, String date_start, String include_archived) {
        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme("https").authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("student")
                .appendPath(studentId)
                .appendPath("quiz")
                .appendQueryParameter("date_start", date_start)
        .appendQueryParameter("include_archived", include_archived);
        String uri = builder.build().toString();
        return uri;
    }

}
