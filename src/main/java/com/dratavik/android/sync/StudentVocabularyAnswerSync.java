/*
 * Posts one vocabulary answer to the API and, when the server names the activity it belongs to,
 * refreshes that activity through StudentVocabularySync.sync(String). post fills a small body
 * object, serializes it with the app's shared Gson and queues a POST with caching off; the nested
 * classes are the request body and the parts of the response Gson maps.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.util.DateFormatter;

public class StudentVocabularyAnswerSync {
    private static final String TAG = StudentVocabularyAnswerSync.class.getSimpleName();
    private final Context mContext;

    public StudentVocabularyAnswerSync(Context context) {
        mContext = context;
    }

    /**
     * date_answered is taken when post is called, not when the request is actually sent.
     */
    public void post(String answer_choice_id, String activity_id) {
        PostStudentVocabularyAnswer post = new PostStudentVocabularyAnswer();
        post.answer_choice_id = answer_choice_id;
        post.activity_id = activity_id;
        post.date_answered = DateFormatter.getTimestamp();

        String gson1 = MyApp.gson.toJson(post);
        Log.d(TAG, "post " + gson1);

        final String url = buildUrl();
        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext())
                .getRequestQueue();
        GsonRequest<StudentVocabularyAnswerResponse> req = new GsonRequest
                <StudentVocabularyAnswerResponse>(Request.Method.POST, url,
                StudentVocabularyAnswerResponse.class,
                MyApp.getHeader(),
                gson1,
                new Response.Listener<StudentVocabularyAnswerResponse>() {
                    @Override
                    public void onResponse(StudentVocabularyAnswerResponse response) {
                        Log.d(TAG, "onResponse");
                        // The refresh runs only when the response names an activity id; a null
                        // response skips it.
                        if (response != null && response.activity.id != null) {
                            StudentVocabularySync studentVocabularySync = new
                                    StudentVocabularySync(mContext);
                            studentVocabularySync.sync(String.valueOf(response.activity.id));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        });

        req.setShouldCache(false);
        // Initial timeout 0 ms, one retry, backoff multiplier 1.0.
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue.add(req);

    }

    private String buildUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme("https").authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("student-vocabulary-answer");
        String uri = builder.build().toString();
        return uri;
    }


    /**
     * Only activity.id is read from the response; Gson skips JSON fields with no matching member.
     */
    class StudentVocabularyAnswerResponse {
        Activity activity;
    }

    class Activity {
        String id;
    }

    /**
     * Field names are the JSON keys Gson writes into the POST body.
     */
    class PostStudentVocabularyAnswer {
        public String answer_choice_id;
        public String activity_id;
        public String date_answered;

    }
}
