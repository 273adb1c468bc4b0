/*
 * Pulls student vocabulary activities with their answers from the API and writes them into the
 * local content provider. sync() asks for every activity modified since the stored vocabulary sync
 * date, while sync(String) refreshes one activity and broadcasts the outcome. Both parse the
 * response with Gson, then on the shared executor turn each activity and each answer into one
 * strSeparator-joined string under the insertVocabularyActivities or insertVocabularyAnswers key.
 * Activities and answers go as two bulkInsert batches to the same path, activities first. Both
 * requests turn off caching and use a 30 second timeout with no retries.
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
import com.dratavik.android.provider.StudentVocabulary;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;

/**
 * Each method call issues its own request; the instance holds only the context.
 */
public class StudentVocabularySync {
    private static final String TAG = StudentQuizSync.class.getSimpleName();
    private final Context mContext;
    /**
     * Joins the fields of every row string built here; changing it or the field order changes what
     * each insert key carries.
     */
    public static String strSeparator = "__,__";


    public StudentVocabularySync(Context context) {
        mContext = context;
    }

    /**
     * Incremental pull that returns after queueing; the database writes happen later on the
     * executor.
     */
    public void sync() {
        final String modified_since;
        String date = AccountUtils.getSyncVocabularyDate(mContext);
        // With no stored date the epoch start is used, so a first run requests every activity.
        if(date==null || date.isEmpty())
            modified_since = "1970-01-01 00:00:00";
        else
            modified_since = date;

        final String url = buildUrl(modified_since);
        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<StudentVocabulary[]> req = new GsonRequest<>(url,
                StudentVocabulary[].class,
                MyApp.getHeader(),
                new Response.Listener<StudentVocabulary[]>() {
                    @Override
                    public void onResponse(StudentVocabulary[] response) {
                        String modified_since;
                        // The date comes from getTimestamp0 and is saved before the empty-response
                        // check, so even an empty reply advances the stored sync date.
                        modified_since = DateFormatter.getTimestamp0();
                        AccountUtils.setSyncVocabularyDate(mContext, modified_since);
                        final StudentVocabulary[] studentQuizList = response;

                        // A null or empty array writes nothing and no executor task is started.
                        if (studentQuizList == null || studentQuizList.length < 1) return;

                        Runnable runnableCode = new Runnable() {
                            @Override
                            public void run() {
                                Uri uriList;

                                uriList = Uri.parse("content://com.dratavik.android" +
                                        ".dbprovider/bulkInsertUpdate");

                                // One slot per activity, filled at the same index i, so every slot
                                // is set by the end of the loop.
                                ContentValues[] contentValues0 = new ContentValues[studentQuizList.length];

                                ArrayList<ContentValues> values = new ArrayList<>();

                                for(int i=0;i<studentQuizList.length;i++) {
                                    StudentVocabulary studentVocabulary = studentQuizList[i];

                                        ContentValues values_ = new ContentValues();

                                        // Eight fields: id, student id, article id, started,
                                        // completed, an empty field, created, modified, with each
                                        // date passed through convertStringToUTC; an activity with
                                        // id 5, student 2 and article 9 starts
                                        // "5__,__2__,__9__,__".
                                        String str = studentVocabulary.id + strSeparator +
                                                studentVocabulary.student.id + strSeparator +
                                                studentVocabulary.article.id + strSeparator +
                                                DateFormatter.convertStringToUTC(studentVocabulary.dateStarted) + strSeparator +
                                                DateFormatter.convertStringToUTC(studentVocabulary.dateCompleted) + strSeparator +
                                                "" + strSeparator +
                                                DateFormatter.convertStringToUTC(studentVocabulary.dateCreated) + strSeparator +
                                                DateFormatter.convertStringToUTC(studentVocabulary.dateModified);

                                        Log.d(TAG, "StudentVocabulary " + str);
                                        values_.put("insertVocabularyActivities", str);
                                        // After its row is stored, an activity that has a
                                        // completion date also registers its article id through
                                        // MyApp.addPwSubmitted.
                                        contentValues0[i] = values_;
                                        //mark article as submitted
                                        if(studentVocabulary.dateCompleted!=null)
                                            MyApp.addPwSubmitted(String.valueOf(studentVocabulary.article.id));


                                        // Answers of all activities go into one shared list,
                                        // written as a single batch after the activities.
                                        for (int j=0;j<studentVocabulary.answers.size();j++) {
                                            StudentVocabulary.Answer answer = studentVocabulary.answers
                                                    .get(j);
                                            ContentValues values1 = new ContentValues();

                                            // Eight fields: answer id, parent activity id,
                                            // question id, answer choice id, answered date, 1 or 0
                                            // for isCorrect, created, modified.
                                            String str1 = answer.id + strSeparator +
                                                    studentVocabulary.id + strSeparator +
                                                    answer.question.id + strSeparator +
                                                    answer.answerChoice.id + strSeparator +
                                                    DateFormatter.convertStringToUTC(answer.dateAnswered) + strSeparator +
                                                    (answer.isCorrect ? 1 : 0) + strSeparator +
                                                    DateFormatter.convertStringToUTC(answer.dateCreated) + strSeparator +
                                                    DateFormatter.convertStringToUTC(answer.dateModified);

                                            Log.d(TAG, "StudentVocabulary.Answer " + str1);
                                            values1.put("insertVocabularyAnswers", str1);
                                            values.add(values1);
                                        }
                                }

                                // Activities are written before their answers; both batches use
                                // the same path and differ only by ContentValues key.
                                if(contentValues0 != null){
                                    mContext.getContentResolver().bulkInsert(uriList,
                                            contentValues0);
                                }

                                // The answer batch is skipped when no activity carried answers.
                                if(values!=null && !values.isEmpty()) {
                                    ContentValues[] contentValuesList = new ContentValues[values.size()];
                                    contentValuesList = values.toArray(contentValuesList);
                                    mContext.getContentResolver().bulkInsert(uriList,
                                            contentValuesList);
                                }
                            }
                        };
                        // Conversion and inserts run on the shared executor rather than the
                        // response thread.
                        MyApp.mExecutorService.execute(runnableCode);
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the stored date stays unchanged, so the next run
                // requests the same range.
                Log.e(TAG, error.toString());
            }
        });

        req.setShouldCache(false);
        // 30 second timeout, zero retries, backoff multiplier 1.0.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        queue.add(req);
    }


    /**
     * Refreshes one activity by id without touching the stored sync date, then broadcasts
     * msg_state 22 after writing or 23 on a network error.
     */
    public void sync(String activityId) {
        final String url = buildActivityUrl(activityId);
        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext())
                .getRequestQueue();
        GsonRequest<StudentVocabulary> req = new GsonRequest<>(url,
                StudentVocabulary.class,
                MyApp.getHeader(),
                new Response.Listener<StudentVocabulary>() {
                    @Override
                    public void onResponse(StudentVocabulary response) {
                        // A null body writes nothing and sends no broadcast.
                        if (response == null) return;
                        final StudentVocabulary studentVocabulary = response;

                        Runnable runnableCode = new Runnable() {
                            @Override
                            public void run() {
                                Uri uriList;

                                uriList = Uri.parse("content://com.dratavik.android" +
                                        ".dbprovider/bulkInsertUpdate");

                                // Single-element batch holding just this activity's row.
                                ContentValues[] contentValues0 = new ContentValues[1];

                                ArrayList<ContentValues> values = new ArrayList<>();

                                ContentValues values_ = new ContentValues();

                                // Same eight-field activity format as in sync(), but this path
                                // does not call MyApp.addPwSubmitted.
                                String str = studentVocabulary.id + strSeparator +
                                        studentVocabulary.student.id + strSeparator +
                                        studentVocabulary.article.id + strSeparator +
                                        DateFormatter.convertStringToUTC(studentVocabulary
                                                .dateStarted) + strSeparator +
                                        DateFormatter.convertStringToUTC(studentVocabulary
                                                .dateCompleted) + strSeparator +
                                        "" + strSeparator +
                                        DateFormatter.convertStringToUTC(studentVocabulary
                                                .dateCreated) + strSeparator +
                                        DateFormatter.convertStringToUTC(studentVocabulary
                                                .dateModified);

                                Log.d(TAG, "StudentVocabulary " + str);
                                values_.put("insertVocabularyActivities", str);
                                contentValues0[0] = values_;


                                for (int j = 0; j < studentVocabulary.answers.size(); j++) {
                                    StudentVocabulary.Answer answer = studentVocabulary.answers
                                            .get(j);
                                    ContentValues values1 = new ContentValues();

                                    // Same eight-field answer format as in sync().
                                    String str1 = answer.id + strSeparator +
                                            studentVocabulary.id + strSeparator +
                                            answer.question.id + strSeparator +
                                            answer.answerChoice.id + strSeparator +
                                            DateFormatter.convertStringToUTC(answer.dateAnswered) +
                                            strSeparator +
                                            (answer.isCorrect ? 1 : 0) + strSeparator +
                                            DateFormatter.convertStringToUTC(answer.dateCreated) +
                                            strSeparator +
                                            DateFormatter.convertStringToUTC(answer.dateModified);

                                    Log.d(TAG, "StudentVocabulary.Answer " + str1);
                                    values1.put("insertVocabularyAnswers", str1);
                                    values.add(values1);
                                }

                                if (contentValues0 != null) {
                                    mContext.getContentResolver().bulkInsert(uriList,
                                            contentValues0);
                                }

                                if (values != null && !values.isEmpty()) {
                                    ContentValues[] contentValuesList = new ContentValues[values
                                            .size()];
                                    contentValuesList = values.toArray(contentValuesList);
                                    mContext.getContentResolver().bulkInsert(uriList,
                                            contentValuesList);
                                }

                                //update ui
                                Intent intent = new Intent("msg_sync");
                                // Sent only after both bulk inserts have been issued, from the
                                // executor thread.
                                intent.putExtra("msg_state", 22);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        };
                        MyApp.mExecutorService.execute(runnableCode);
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                //update ui
                Intent intent = new Intent("msg_sync");
                // On failure the broadcast is sent straight from the error listener with no
                // database write.
                intent.putExtra("msg_state", 23);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });

        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        queue.add(req);
    }

    /**
     * The stored date goes in as the modified_since query parameter, encoded by Uri.Builder.
     */
    private String buildUrl(String date_start) {
        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme("https").authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("student-vocabulary-activity")
                .appendQueryParameter("modified_since", date_start);
        String uri = builder.build().toString();
        return uri;
    }

    /**
     * The activity id becomes the path segment after student-vocabulary-activity.
     */
    private String buildActivityUrl(String activityId) {
        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme("https").authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("student-vocabulary-activity")
                .appendPath(activityId);
        String uri = builder.build().toString();
        return uri;
    }

}
