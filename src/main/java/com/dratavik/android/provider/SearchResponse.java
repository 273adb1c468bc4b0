/*
 * Gson target for one search reply, carrying retrieval and cache details, the total hit count and
 * the hits as SearchResult objects. Each @SerializedName binds a snake_case JSON key to its field.
 * Every field carries @Expose, so a Gson built to require that annotation still reads them all.
 */
package com.dratavik.android.provider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {

    @SerializedName("date_retrieved")
    @Expose
    public String dateRetrieved;
    @SerializedName("cache_key")
    @Expose
    public String cacheKey;
    @SerializedName("cache_result")
    @Expose
    public String cacheResult;
    @SerializedName("search_id")
    @Expose
    public String searchId;
    @SerializedName("format")
    @Expose
    public String format;
    @SerializedName("total_results")
    @Expose
    public int totalResults;
    /**
     * Stays null, not empty, when the reply has no "results" key, so callers must check before
     * iterating.
     */
    @SerializedName("results")
    @Expose
    public List<SearchResult> results = null;

}
