/*
 * Sends a classroom assignment request body to the article-header-classroom endpoint and, on
 * success, syncs the created assignment for the current user through AssignmentSync. The caller
 * supplies the JSON text, which is posted as is; failures are logged and reported with a local
 * broadcast.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.util.AccountUtils;

public class TeacherClassroomSync {
    private static final String TAG = TeacherClassroomSync.class.getSimpleName();
    private final Context mContext;

    public TeacherClassroomSync(Context context) {
        mContext = context;
    }

    /**
     * postJsonStr must already be serialized JSON; it is not built or checked here.
     */
    public void post(String postJsonStr) {
        Log.d(TAG, postJsonStr);
        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext())
                .getRequestQueue();
        String uri = "https://api.dratavik.com/v1/article-header-classroom/";
        GsonRequest<AssignClassroomResponse> req = new GsonRequest<>(Request.Method.POST,
                uri,
                AssignClassroomResponse.class,
                MyApp.getHeader(),
                postJsonStr,
                new Response.Listener<AssignClassroomResponse>() {
                    @Override
                    public void onResponse(AssignClassroomResponse classroomResponse) {
                        Log.d(TAG, "onResponse");
                        // getId reads classroom.id, so the id passed on is the one nested under
                        // classroom in the response.
                        String assignmentId = classroomResponse.getId();
                        // sync the assignment
                        AssignmentSync assignmentSync = new AssignmentSync(mContext);
                        // The stored user id is passed as AssignmentSync's second argument.
                        assignmentSync.sync(assignmentId, AccountUtils.getUserId(mContext));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
                //update ui
                Intent intent = new Intent("msg_sync");
                // msg_state 17 on the msg_sync action reports the failure; no broadcast is sent
                // from the success path here.
                intent.putExtra("msg_state", 17);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });

        req.setShouldCache(false);
        // 30 second timeout and zero retries, so a failed POST is not sent again.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        queue.add(req);
    }

    /**
     * Maps only the response field read here, classroom.id.
     */
    class AssignClassroomResponse {
        Classroom classroom;

        String getId() {
            return classroom.id;
        }

        class Classroom {
            String id;
        }
    }

}
