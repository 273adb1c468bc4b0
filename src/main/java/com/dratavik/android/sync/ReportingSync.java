/*
 * Fetches reading reports from the v2 reporting endpoint with Volley and stores the results in one
 * of two places. The three-argument sync asks for the given dimensions and measures, turns each
 * returned row's article id and reading time into a provider value, and bulk-inserts them through
 * the content provider on the app's shared executor. The no-argument sync asks for one student's
 * quiz score, quiz count and lexile level and saves the first row as a comma-joined string in
 * account settings. Both build their URL with buildUrl, skip the Volley cache, make a single
 * attempt and only log errors.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.StudentReport;
import com.dratavik.android.util.AccountUtils;

import java.util.ArrayList;

public class ReportingSync {
    private static final String TAG=ReportingSync.class.getSimpleName();
    /**
     * Joins article id and reading time into the one value the provider receives, so the provider
     * has to split on this exact token; for example article 42 with reading time 3.5 becomes
     * "42__,__3.5".
     */
    public static String strSeparator = "__,__";
    private final Context mContext;

    public ReportingSync(Context context) {
        this.mContext=context;
    }

    public void sync(String articleId, String dimesions, String measures) {
        String url=buildUrl(articleId, dimesions, measures);
        Log.d(TAG, url);

        RequestQueue queue=MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<ReportingResponse> request;

        request=new GsonRequest<>  (url,
                ReportingResponse.class, MyApp.getHeader(),
                new Response.Listener<ReportingResponse>() {
                    @Override
                    public void onResponse(final ReportingResponse response) {
                        if(response==null)
                            return;

                        // Building the ContentValues and the provider write run on the shared
                        // executor, not on the thread that delivered the response.
                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<ContentValues>    list=new ArrayList<>();
                                response.fillArgs(list);

                                ContentValues[] cvArray =list.toArray(new ContentValues[list.size()]);
                                // The path segment selects the provider operation; each element of
                                // the array carries a single "insertReadingTime" entry built by
                                // fillArgs.
                                Uri uri=Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                mContext.getContentResolver().bulkInsert(uri, cvArray);
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        }
        );

        request.setShouldCache(false);
        // A 30 000 ms timeout with 0 retries means each report request is attempted once, and a
        // timeout goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        queue.add(request);
    }

    public void sync() {
        String url=buildUrl(null, "student_id", "quiz_score,quizzes,lexile_level");
        Log.d(TAG, url);

        RequestQueue queue=MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<StudentReport> request;

        request=new GsonRequest<>  (url,
                StudentReport.class, MyApp.getHeader(),
                new Response.Listener<StudentReport>() {
                    @Override
                    public void onResponse(StudentReport response) {
                        if(response==null)
                            return;

                        // Only the first row is read; a missing or empty data list leaves the
                        // stored report as it was.
                        if(response.data!=null && !response.data.isEmpty()) {
                            StudentReport.Datum datum=response.data.get(0);
                            // The stored order is lexile, score, count, which differs from the
                            // order of the measures in the URL; for example lexile 812.6, score
                            // 74.4 and 5 quizzes are saved as "813,74,5".
                            String studentReport=Math.round(datum.lexileLevel)+","+Math.round(datum.quizScore)+","+datum.quizzes;
                            AccountUtils.setStudentReport(mContext, studentReport);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        }
        );

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        queue.add(request);
    }

    private String buildUrl(String articleId,  String dimensions, String measures) {
        Uri.Builder builder = new Uri.Builder();

        // A null or empty article id leaves the article_id parameter out entirely; otherwise it is
        // added ahead of dimensions and measures.
        if(articleId==null || articleId.isEmpty()) {
            builder
                    .scheme("https")
                    .authority("api.readerapp.example")
                    .path("v2/reporting/")
                    .appendQueryParameter("dimensions", dimensions)
                    .appendQueryParameter("measures", measures);
        }
        else {
            builder
                    .scheme("https")
                    .authority("api.readerapp.example")
                    .path("v2/reporting/")
                    .appendQueryParameter("article_id", articleId)
                    .appendQueryParameter("dimensions", dimensions)
                    .appendQueryParameter("measures", measures);
        }
        return builder.build().toString();
    }

    class ReportingResponse {
        Scope scope;
        _Data[] data;

        /**
         * Appends one ContentValues per data row to the caller's list in server order; rows are
         * not merged, so two rows for article 7 produce two separate provider entries.
         */
        void    fillArgs(ArrayList<ContentValues> list) {
            ArrayList<String> strList=new ArrayList<>();

            for(_Data datum: data) {
                ContentValues   args=new ContentValues();
                args.put("insertReadingTime",datum.article_id+strSeparator+datum.reading_time);
                list.add(args);
            }
        }

        class Scope{
            String  student_id;
        }

        class _Data{
            int     article_id;
            float   reading_time;
        }
    }
}
