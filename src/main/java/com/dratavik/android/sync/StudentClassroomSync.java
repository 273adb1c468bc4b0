/*
 * Posts a student-to-classroom link to the v1 student-classroom endpoint and reports the outcome
 * through an optional Callback. The context-only constructor leaves the callback null; the
 * fragment constructor requires the fragment to implement Callback. A successful response with a
 * body also starts a UserSync.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;

public class StudentClassroomSync {
    private static final String TAG=StudentClassroomSync.class.getSimpleName();
    private final Context mContext;
    Callback    mCallback;

    public StudentClassroomSync(Context context) {
        this.mContext=context;
    }

    public StudentClassroomSync(Context context, Fragment fragment) {
        this.mContext=context;

        try {
            this.mCallback = (Callback) fragment;
        } catch (ClassCastException e) {
            // A fragment that does not implement Callback fails at construction with a
            // ClassCastException, not later when the request completes.
            throw new ClassCastException(context.toString() + " must implement Callback");
        }
    }

    public void sync(String studentId, String classroomId){
        StudentClassroom    studentClassroom=new StudentClassroom();
        // Both ids must parse as integers; otherwise NumberFormatException is thrown before any
        // request is queued.
        studentClassroom.student_id=Integer.valueOf(studentId);
        studentClassroom.classroom_id =Integer.valueOf(classroomId);
        String                  postText=MyApp.gson.toJson(studentClassroom);

        String url=buildUrl();
        Log.d(TAG, url);

        RequestQueue queue=MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<StudentClassroom> request = new GsonRequest<>(Request.Method.POST, url,
                StudentClassroom.class, MyApp.getHeader(), postText,
                new Response.Listener<StudentClassroom>() {
                    @Override
                    public void onResponse(StudentClassroom response) {
                        Log.d(TAG, "onResponse");
                        // The callback is notified before the null check, so callers get
                        // onResponse even for an empty body, while UserSync runs only when a body
                        // was parsed.
                        if(mCallback!=null)
                            mCallback.onResponse();

                        if (response == null)
                            return;

                        UserSync    userSync=new UserSync(mContext);
                        userSync.sync();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
                if(mCallback!=null)
                    mCallback.onErrorResponse();
            }
        }
        );
        // No retry policy or cache setting is applied, so this request uses Volley's defaults.
        queue.add(request);
    }

    private String buildUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority("api.readerapp.example")
                .appendPath("v1")
                .appendPath("student-classroom");

        return builder.build().toString();
    }

    /**
     * Used both as the Gson POST body and as the type the response is parsed into.
     */
    class StudentClassroom {
        public int student_id;
        public int classroom_id;
    }

    public interface   Callback{
        void    onResponse();
        void    onErrorResponse();
    }
}
