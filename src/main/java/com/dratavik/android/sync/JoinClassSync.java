/*
 * Joins a classroom by its code. sync(pin) sends a GET with the pin as a query parameter and tells
 * the owning Fragment through Callback whether the request succeeded. On a reply with a non-zero
 * class id it then starts StudentClassroomSync for the signed-in profile and that class.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.JoinClass;
import com.dratavik.android.util.AccountUtils;

public class JoinClassSync {
    private final static String TAG = JoinClassSync.class.getSimpleName();
    private final Context mContext;
    public interface Callback {
        public void onResponse();
        public void onErrorResponse();
    }
    Callback mCallback;

    /**
     * The Fragment must implement Callback, or the constructor throws ClassCastException. A null
     * Fragment passes the cast and leaves mCallback null, which every listener checks.
     */
    public JoinClassSync(Context context, Fragment c) {
        mContext = context;
        try {
            mCallback = (Callback) c;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }
    }

    public void sync(String pin) {
        final String url = buildUrl(pin);

        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<JoinClass> jsObjRequest = new GsonRequest<>(url, JoinClass.class, MyApp.getHeader(),
                new Response.Listener<JoinClass>() {
                    @Override
                    public void onResponse(JoinClass jc) {
                        // The callback fires before the reply is checked, so the Fragment hears of
                        // success even when no classroom sync follows.
                        if (mCallback != null)
                            mCallback.onResponse();
                        if(jc == null || jc.id == 0 || AccountUtils.getProfileId(mContext) == null)
                            return;
                        // mCallback is cast back to Fragment. This holds because the constructor
                        // only receives it as a Fragment argument.
                        new StudentClassroomSync(mContext, (Fragment) mCallback).sync(AccountUtils.getProfileId(mContext), String.valueOf(jc.id));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        if (mCallback != null)
                            mCallback.onErrorResponse();
                    }
                }
        );
        queue.add(jsObjRequest);
    }

    private String buildUrl(String pin) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.articlehub.example")
                .appendPath("v1")
                .appendPath("classroom")
                .appendQueryParameter("code", pin);
        return builder.build().toString();
    }
}
