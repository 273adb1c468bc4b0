/*
 * Creates a class by POSTing a JSON body built by the caller to the classroom endpoint. On success
 * it starts a full ClassroomSync so the new class reaches the local database. The outcome is
 * reported through LocalBroadcastManager as a "msg_state" intent carrying 5 after success and 6
 * after any error.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.JoinClass;

public class CreateClassSync {
    private static final String TAG = CreateClassSync.class.getSimpleName();
    private final Context mContext;

    public CreateClassSync(Context context) {
        mContext = context;
    }

    /**
     * body is the raw JSON request body and is sent as given.
     */
    public void sync(String body) {
        String url = buildUrl();
        Log.d(TAG, url);
        Log.d(TAG, body);
        RequestQueue queue = MySingleton.getInstance(this.mContext.getApplicationContext()).getRequestQueue();

        // Request a jsonObjectGSON response from the provided URL.
        GsonRequest<JoinClass> jsonObjReq =
                new GsonRequest<JoinClass>(Request.Method.POST, url, JoinClass.class, MyApp.getHeader(), body,
                        new Response.Listener<JoinClass>() {
                            @Override
                            public void onResponse(final JoinClass jc) {
                                Log.d(TAG, "onResponse");
                                // The reply is parsed as a JoinClass, and only its id is read
                                // here, for logging.
                                Log.d(TAG, "newClassId " + String.valueOf(jc.id));
                                // Call sync classroom
                                ClassroomSync classroomSync = new ClassroomSync(mContext);
                                // ClassroomSync only queues its own request, so the success
                                // broadcast below goes out before the local classroom table has
                                // been refreshed.
                                classroomSync.sync();

                                // Receivers registered for the "msg_state" action read the int
                                // extra of the same name; this success path sends 5.
                                Intent intent = new Intent("msg_state");
                                intent.putExtra("msg_state", 5);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, volleyError.toString());
                        // Any Volley error, including a non-success HTTP status from the server,
                        // sends 6 on the same action.
                        Intent intent = new Intent("msg_state");
                        intent.putExtra("msg_state", 6);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                });
        // Add the request to the RequestQueue.
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    private String buildUrl() {
        Uri.Builder builtUri = new Uri.Builder();
        builtUri.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("classroom")
                .appendQueryParameter("hide_archived", "false");
        String urlString = builtUri.build().toString();
        return urlString;
    }
}
