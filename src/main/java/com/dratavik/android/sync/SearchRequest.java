/*
 * Runs paged searches against the v1 search endpoint and hands the results to a SearchCallback.
 * The three-argument sync packs page, objects and needle into a Bundle with format "full" and
 * delegates to sync(Bundle), which accepts any filter keys. sync(Bundle) records whether any
 * section filter is present, builds the URL, and queues a Gson request whose listener always
 * passes the results on. A first page with no filter and no needle also triggers an article header
 * fetch for the returned ids, while filtered or needle searches report the total count instead.
 * Building the URL also sends a tracking event, and for students it excludes hidden article
 * headers.
 */
package com.dratavik.android.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.SearchResponse;
import com.dratavik.android.provider.SearchResult;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.Constants;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SearchRequest {
    private static final String TAG = SearchRequest.class.getSimpleName();
    public static final String OBJECT_TEXTSET = "text_set";
    public static final String OBJECT_HEADER = "header";
    private final Context mContext;
    private final SearchCallback mCallback;

    public SearchRequest(Context context, SearchCallback callback) {
        this.mContext=context;
        this.mCallback = callback;
    }

    public void sync(int page, String objects, String needle) {
        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        bundle.putString("objects", objects);
        bundle.putString("needle", needle);
        bundle.putString("format", "full");
        sync(bundle);
    }

    public void sync(final Bundle bundle) {
        final int page=bundle.getInt("page");
        final String needle=bundle.getString("needle");
        // Section searches are those carrying any of these seven keys; text_set_types, facets,
        // story_types, objects and format alone do not count, so such a search follows the
        // unfiltered branch below.
        final boolean isSections=bundle.containsKey("categories")|| bundle.containsKey("subjects") || bundle.containsKey("required_tag") ||
                bundle.containsKey("object_ids") ||
                bundle.containsKey("grade_levels") || bundle.containsKey("reading_skills") ||
                bundle.containsKey("languages");
        String url = buildUrl(bundle);

        Log.d(TAG, url);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<SearchResponse> request;

        request = new GsonRequest<>(url,
                SearchResponse.class, MyApp.getHeader(),
                new Response.Listener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse response) {
                        Log.d(TAG, "onResponse SearchRequest");
                        if (mCallback != null) {
                            // Results reach the callback first on every page, before any header
                            // fetch or total count is handled.
                            mCallback.addAll(page, response.results, response.searchId);
                        }

                        // Searches with a filter or a needle get a total count instead; unfiltered
                        // searches never receive a total, and their pages after the first trigger
                        // nothing beyond addAll.
                        if (!isSections && (needle == null || needle.isEmpty())) {
                            if (page == 1) {
                                // A set keeps each id once; for example result 10 whose first
                                // translation is 11, plus result 11, yields {"10", "11"} and one
                                // header fetch for both.
                                Set<String> articleIdArray = new HashSet<String>();

                                for (SearchResult record : response.results) {
                                    articleIdArray.add(String.valueOf(record.id));
                                    if (record.object != null && record.object.translations != null && record.object.translations.size() > 0) {
                                        int translationId = record.object.translations.get(0).id;
                                        // A first translation id of 0 is treated as having no
                                        // translation and is not added.
                                        if (translationId != 0) {
                                            articleIdArray.add(String.valueOf(translationId));
                                        }
                                    }
                                }

                                if (!articleIdArray.isEmpty()) {
                                    new ArticleHeaderSync(mContext).fetch(articleIdArray);
                                }
                            }
                        }

                        else if(mCallback!=null)
                            mCallback.setSearchTotalResult(response.totalResults);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                if (mCallback != null) {
                    // The callback hears of the failure, but the error itself reaches only the
                    // log.
                    mCallback.syncError();
                }
            }
        }

        );

        // Unlike the other sync requests here, caching stays on, so Volley may answer a repeat of
        // the same URL from its cache.
        request.setShouldCache(true);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        queue.add(request);
    }

    /**
     * Only present keys become query parameters. Filters the user chose are also copied into
     * params for tracking, while page, page_size, format, facets and the id lists are sent but not
     * tracked.
     */
    private String buildUrl(Bundle bundle) {
        HashMap<String, String>   params=new HashMap<String, String>();

        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority("search.readerapp.example")
                .appendPath("v1")
                .appendQueryParameter("client", "android")
                .appendQueryParameter("page_size", String.valueOf(Constants.numArticlesPerPage))
                .appendQueryParameter("page", String.valueOf(bundle.getInt("page")));

        String objects = bundle.getString("objects");
        if (objects != null && !objects.isEmpty()) {
            builder.appendQueryParameter("objects", objects);
            params.put("objects", objects);
        }

        String needle=bundle.getString("needle");
        if(needle!=null && !needle.isEmpty()){
            builder.appendQueryParameter("needle", needle);
            params.put("needle", needle);
        }

        String format=bundle.getString("format");
        // Format is sent to the server but never added to the tracking params.
        if(format!=null && !format.isEmpty())
            builder.appendQueryParameter("format", format);

        String categories=bundle.getString("categories");
        // Unlike objects and needle, the section filters are checked only for null, so an empty
        // string is still sent as an empty parameter.
        if(categories!=null) {
            builder.appendQueryParameter("categories", categories);
            builder.appendQueryParameter("story_types", bundle.getString("story_types"));
            params.put("categories", categories);
            params.put("story_types", bundle.getString("story_types"));
        }

        String subjects=bundle.getString("subjects");
        if(subjects!=null) {
            builder.appendQueryParameter("subjects", subjects);
            params.put("subjects", subjects);
        }

        String required_tag=bundle.getString("required_tag");
        if(required_tag!=null) {
            builder.appendQueryParameter("required_tag", required_tag);
            params.put("required_tag", required_tag);
        }

        String text_set_type=bundle.getString("text_set_types");
        if(text_set_type!=null) {
            builder.appendQueryParameter("text_set_types", text_set_type);
            params.put("text_set_types", text_set_type);
        }

        String grade_level =bundle.getString("grade_levels");
        if(grade_level != null) {
            builder.appendQueryParameter("grade_levels", grade_level);
            params.put("grade_levels", grade_level);
        }

        String reading_skill=bundle.getString("reading_skills");
        if(reading_skill !=null) {
            builder.appendQueryParameter("reading_skills", reading_skill);
            params.put("reading_skills", reading_skill);
        }

        String languages=bundle.getString("languages");
        if(languages !=null) {
            builder.appendQueryParameter("languages", languages);
            params.put("languages", languages);
        }

        String facets=bundle.getString("facets");
        if(facets !=null) {
            builder.appendQueryParameter("facets", facets);
        }


        // exclude hidden article headers for user role 1
        if (AccountUtils.getUserRole(mContext)==AccountUtils.ROLE_STUDENT && !bundle.containsKey("text_set_types")){
            // Text set searches skip the exclusion, so hidden headers can still appear there; for
            // other searches the hidden ids are joined with commas in the set's iteration order.
            Set<String> hiddenSet=AccountUtils.getHiddenArticleHeaderSet(mContext);

            if(hiddenSet!=null&&!hiddenSet.isEmpty()){
                String object_ids="";
                Iterator<String> iterator=hiddenSet.iterator();
                while (iterator.hasNext()){
                    object_ids=object_ids+iterator.next()+",";
                }

                // Removes the trailing comma; for example {"5", "9"} builds "5,9," and becomes
                // "5,9". The non-empty check above guarantees at least one character to drop.
                object_ids=object_ids.substring(0, object_ids.length()-1);
                Log.d(TAG, "exclude_object_ids "+object_ids);
                builder.appendQueryParameter("exclude_object_ids", object_ids);
            }
        }


        // include subset ids
        ArrayList<String> objectIds=bundle.getStringArrayList("object_ids");
        // Unlike the hidden set, this keeps the list's own order; for example ["3", "8"] becomes
        // "3,8".
        if(objectIds!=null&&!objectIds.isEmpty()){
            String object_ids="";
            for(String strObjectId:objectIds){
                object_ids=object_ids+strObjectId+",";
            }

            object_ids=object_ids.substring(0, object_ids.length()-1);
            Log.d(TAG, "object_ids "+object_ids);
            builder.appendQueryParameter("object_ids", object_ids);
        }


        // The tracking event fires each time a URL is built, that is once per sync call, before
        // the request is sent, and only when at least one user-chosen filter or needle was set.
        if(!params.isEmpty())
            TrackingManager.trackEvent("mobile_search_performed",params);

        return builder.build().toString();
    }

    /**
     * Receives the search outcome: addAll gets each page with its search id, setSearchTotalResult
     * gets the count for filtered or needle searches, and syncError is called on any Volley error.
     */
    public interface SearchCallback {
        public void addAll(int page, List<SearchResult> articles, String searchId);
        public void    setSearchTotalResult(int totalResults);
        public void    syncError();
    }
}
