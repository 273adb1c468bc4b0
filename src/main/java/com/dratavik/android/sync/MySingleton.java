package com.dratavik.android.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app.
 *
 * When the system property "dratavik.server" names a base URL (e.g. "http://127.0.0.1:43210"),
 * every https://&lt;host&gt;/&lt;path&gt; request goes to that base URL with the same path and
 * query; otherwise URLs are used as they are.
 */
public class MySingleton {
    private static final String SERVER_PROPERTY = "dratavik.server";
    private static final String HTTPS = "https://";

    private static MySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private MySingleton(Context context) {
        // The application context keeps the singleton from holding an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = System.getProperty(SERVER_PROPERTY);
                if (server == null || server.isEmpty() || !originalUrl.startsWith(HTTPS)) {
                    return originalUrl;
                }
                int pathStart = originalUrl.indexOf('/', HTTPS.length());
                return server + (pathStart < 0 ? "/" : originalUrl.substring(pathStart));
            }
        }));
    }

    /**
     * Synchronized so that two threads cannot build two queues.
     */
    public static synchronized MySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
