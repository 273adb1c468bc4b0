/*
 * Submits a finished quiz and writes the server's result back into local storage. sync(postBody)
 * POSTs the body to studentquiz. On success it notifies the optional ArticleActivity callback and
 * starts a ReportingSync. Then, on MyApp.mExecutorService, it rewrites the stored quiz row, each
 * answer row and the answer values through provider URIs and broadcasts msg_state 4 with the quiz
 * id. On failure it tells already-completed quizzes, 401/403 replies and other errors apart,
 * reporting each through a different callback method.
 */
package com.dratavik.android.sync;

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
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.QuizResult;
import com.dratavik.android.provider.StudentQuiz;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;

public class QuizResultSync {
    private final static String TAG = QuizResultSync.class.getSimpleName();
    private final Context mContext;

    public interface Callback {
        public void onResponse();
        public void onErrorResponse();
        public void onAuthErrorResponse();
        public void onWarningResponse();
    }
    Callback mCallback;

    /**
     * Without an activity mCallback stays null, so every callback call below is skipped and only
     * the database work and broadcasts happen.
     */
    public QuizResultSync(Context context) {
        mContext = context;
    }

    /**
     * The activity must implement Callback, otherwise the constructor throws ClassCastException.
     */
    public QuizResultSync(Context context, ArticleActivity c) {
        mContext = context;
        try {
            mCallback = (Callback) c;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }
    }

    public void sync(String postBody) {
        final String url = buildUrl();

        Log.d(TAG, url);
        Log.d(TAG, postBody);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<StudentQuiz> gsonRequest = new GsonRequest<>(Request.Method.POST, url, StudentQuiz.class, MyApp.getHeader(), postBody,
                new Response.Listener<StudentQuiz>() {
                    @Override
                    public void onResponse(final StudentQuiz quiz) {
                        Log.d(TAG, "onResponse");
                        // quiz may be null on an empty reply; the runnable below checks it again.
                        Log.d(TAG, "quizId " + (quiz != null ? quiz.getQuizId() : null));

                        if (mCallback != null)
                            mCallback.onResponse();

                        // ReportingSync starts at once on the response thread, before the local
                        // quiz rows are rewritten on the executor.
                        new ReportingSync(mContext).sync();

                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Without a quiz nothing is written and no msg_state 4 broadcast
                                // is sent, though the callback and ReportingSync above have
                                // already run.
                                if(quiz == null)
                                    return;

                                Uri destUri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizUpdate");

                                String studentId = AccountUtils.getProfileId(mContext);

                                String[] strArgs = quiz.getUpdateArgs(studentId, "0");
                                // The provider does the update from selection arguments alone; "0"
                                // is the synchStatus it sets.
                                Cursor cursor = mContext.getContentResolver().query(destUri, null, null, strArgs, null);
                                cursor.close();

                                destUri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizAnswerUpdate");
                                String[] studentQuizAnswer = quiz.getAnswersUpdateArgs();
                                // Worked trace with separator S: an answer string xSySz gives the
                                // lookup key y. StudentQuizSync.answerRowId returns r for y and
                                // the quiz id, and the joined string xSySzSr splits into the four
                                // arguments [x, y, z, r]. String.split treats the separator as a
                                // regular expression.
                                for (String postStr : studentQuizAnswer) {
                                    // Each answer string holds its arguments joined by
                                    // QuizResult.strSeparator and is split back into them here,
                                    // with the row key added: answers submitted on this device
                                    // are stored under the quiz id.
                                    strArgs = (postStr + QuizResult.strSeparator + StudentQuizSync.answerRowId(mContext,
                                            postStr.split(QuizResult.strSeparator)[1], quiz.getQuizId())).split(QuizResult.strSeparator);
                                    cursor = mContext.getContentResolver().query(destUri, null, null, strArgs, null);
                                    cursor.close();
                                }

                                /**
                                 * sync update for value array
                                 */
                                destUri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizAnswerValueUpdate");
                                // Passes no selection or arguments, so the URI alone selects this
                                // value-array update.
                                cursor = mContext.getContentResolver().query(destUri, null, null, null, null);
                                cursor.close();

                                // once studentQuiz is done, send msg_sync with the quiz id
                                Intent intent = new Intent("msg_sync");
                                intent.putExtra("msg_state", 4);
                                ArrayList<String> list = new ArrayList<>();
                                list.add(quiz.getQuizId());
                                intent.putStringArrayListExtra("msg_data", list);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, error.toString());
                        // The text check runs first, so a reply whose message contains this phrase
                        // takes the warning path whatever its status code. The local quiz list is
                        // then refreshed from the server with StudentQuizSync, but only for a
                        // signed-in user with a profile id.
                        if(error.toString().contains("quiz has already been completed")) {
                            if(mCallback != null)
                                mCallback.onWarningResponse();

                            if(AccountUtils.getSignInState(mContext)
                                    && AccountUtils.getProfileId(mContext) != null) {
                                new StudentQuizSync(mContext).sync(AccountUtils.getProfileId(mContext));
                            }
                        } else if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                            Log.e(TAG, "error 401/403");

                            // 401 and 403 share one path: the event is tracked as error401 and the
                            // callback's auth handler is called.
                            TrackingManager.trackEvent("error401");
                            if (mCallback != null) mCallback.onAuthErrorResponse();
                        } else {
                            if (mCallback != null)
                                mCallback.onErrorResponse();
                        }
                    }
                }
        );
        // Caching is off, so a submission is never answered from Volley's cache.
        gsonRequest.setShouldCache(false);
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue.add(gsonRequest);
    }

    private String buildUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.articlehub.example")
                .appendPath("v1")
                .appendPath("studentquiz");
        return builder.build().toString();
    }

}
