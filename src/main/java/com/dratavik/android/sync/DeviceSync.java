/*
 * Registers the device's push token with the ios-device endpoint by POSTing a Gson-serialized
 * Device and parsing the reply into DeviceInfo. The reply and any error are only logged, and the
 * request is sent without caching and with an explicit retry policy.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.util.AppUtils;

public class DeviceSync {
    private static final String TAG = DeviceSync.class.getSimpleName();
    private final Context mContext;
    private String mCookie;
    Callback mCallback;

    public interface Callback {
        void onResponse();
        void onErrorResponse();
    }

    public DeviceSync(Context context) {
        mContext = context;
    }

    public DeviceSync(Context context, String cookie) {
        mContext = context;
        mCookie = cookie;
    }

    /**
     * The token is final so the success listener can include it in the log line.
     */
    public void registerDevice(final String token) {
        String url = "https://api.dratavik.com/v1/ios-device/";
        Log.d(TAG, url);
        RequestQueue queue = MySingleton.getInstance(this.mContext.getApplicationContext()).getRequestQueue();

        // Request a jsonObjectGSON response from the provided URL.
        GsonRequest<DeviceInfo> jsonObjReq =
                new GsonRequest<DeviceInfo>(Request.Method.POST, url, DeviceInfo.class, MyApp.getHeader(), MyApp.gson.toJson(new Device(token)),
                        new Response.Listener<DeviceInfo>() {
                            @Override
                            public void onResponse(DeviceInfo di) {
                                Log.d(TAG, "onResponse register " + token);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, volleyError.toString());
                    }
                });
        // Add the request to the RequestQueue.
        jsonObjReq.setShouldCache(false);
        // DefaultRetryPolicy allows one retry and adds timeout × multiplier before it, so the
        // first attempt waits 30000 ms and the retry waits 30000 + 30000 × 1 = 60000 ms.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        queue.add(jsonObjReq);
    }

    /**
     * Gson serializes these fields as the request body. As an inner class, it reads mContext from
     * the enclosing DeviceSync to get the app version when it is constructed.
     */
    class Device {
        String token;
        String platform;
        String app_version;
        String time_zone;

        Device(String token) {
            this.token = token;
            // The platform is fixed, while the version and time zone are read fresh each time a
            // Device is built.
            this.platform = "Android";
            this.app_version = AppUtils.getAppVersionName(mContext);
            this.time_zone = AppUtils.getTimeZoneString();
        }
    }

    /**
     * Shape of the server's reply: all fields except user are Strings, and user is a nested object
     * holding only an id.
     */
    class DeviceInfo {
        String id;
        String token;
        String platform;
        String app_version;
        String time_zone;
        String date_last_notification;
        String date_last_failure;
        String date_deactivated;
        String failure_count;
        String date_modified;
        String date_created;
        User user;
    }

    class User {
        String id;
    }

}
