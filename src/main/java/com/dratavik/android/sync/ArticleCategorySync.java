/*
 * Downloads the article categories and stores them through the dbprovider's bulkInsertUpdate path
 * on the shared executor. No sync date is kept: modified_since is always the epoch, so each call
 * asks for the full list. Failures are only logged, and no broadcast or retry follows. Unlike
 * AnnotationSync, it sets no cache or retry policy, so Volley's defaults apply.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.ArticleCategory;

import java.util.ArrayList;
import java.util.List;

public class ArticleCategorySync {

    private static final String TAG = ArticleCategorySync.class.getSimpleName();

    private final Context mContext;

    public ArticleCategorySync(Context context) {
        this.mContext = context;
    }

    public void sync() {
        // The fixed epoch date means the full category list is requested every time.
        String url = buildUrl("1970-01-01 00:00:00");
        Log.d(TAG, url);
        RequestQueue requestQueue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<ArticleCategory[]> gsonRequest = new GsonRequest<>(url, ArticleCategory[].class, MyApp.getHeader(),
                new Response.Listener<ArticleCategory[]>() {
                    @Override
                    public void onResponse(final ArticleCategory[] categorys) {
                        // A null or empty reply writes nothing, so existing local categories
                        // remain.
                        if (categorys != null) {
                            if (categorys.length < 1) {
                                return;
                            }
                            MyApp.mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Each category becomes one ContentValues holding its
                                    // getInsertArgs value under the "categoryInsert" key, which
                                    // the bulkInsertUpdate path reads.
                                    List<ContentValues> contentValuesList = new ArrayList<>();
                                    for (ArticleCategory aa : categorys) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("categoryInsert", aa.getInsertArgs());
                                        contentValuesList.add(contentValues);
                                    }
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    ContentValues[] cv = contentValuesList.toArray(new ContentValues[contentValuesList.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cv);
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is only logged. Local categories are left untouched until the
                        // next call.
                        Log.e(TAG, error.toString());
                    }
                });
        requestQueue.add(gsonRequest);
    }

    /**
     * Produces /v1/article-category with the given modified_since value query-encoded.
     */
    private String buildUrl(String modifiedSince) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("article-category")
                .appendQueryParameter("modified_since", modifiedSince);
        return builder.build().toString();
    }
}
