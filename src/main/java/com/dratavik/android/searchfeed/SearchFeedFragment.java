/*
 * Hosts the paginated article feed and requests page 1 when created, on swipe refresh, on a
 * section or filter change, and on a hidden-headers preference change, each only when online. The
 * adapter both shows the list and receives SearchRequest's results, so every request goes through
 * requestPage with it as callback. Scrolling near the end asks for the next page, and isLoading
 * stays set until the adapter calls onPageReady, which also stops the refresh spinner. The total
 * result count passes through onSearchTotalResult to the host activity, which onAttach requires to
 * implement Callback.
 */
package com.dratavik.android.searchfeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.android.R;
import com.dratavik.android.sync.SearchRequest;
import com.dratavik.android.ui.PaginationScrollListener;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;

import java.util.ArrayList;

public class SearchFeedFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SearchFeedFragment.class.getSimpleName();

    private static final int PAGE_START = 1;
    /**
     * Page count reported to the scroll listener; the code here leaves it at 20.
     */
    private int TOTAL_PAGES = 20;
    /**
     * The page most recently requested; refresh and restartLoader reset it to 1 and each scroll
     * load adds one.
     */
    private int currentPage = PAGE_START;
    /**
     * Set when a scroll load starts and cleared by onPageReady, so the scroll listener requests
     * one page at a time.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;

    private RecyclerView recyclerView;
    private SearchFeedAdapter mAdapter;

    private SwipeRefreshLayout swipeContainer;

    /**
     * The section and filter of the feed in SearchRequest's keys; every page request starts from it.
     */
    Bundle mSearchArgs = new Bundle();

    /**
     * The host activity, set in onAttach; it receives the search's total result count.
     */
    Callback mCallback;

    public interface Callback {
        void onLoadFinished(final int totalNum);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // only the hidden-headers preference triggers a reload
        if (key.equals("hide_articleHeaders") && AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_STUDENT && NetUtil.isOnline(getContext())) {
            // This also needs a student account and a connection; page 1 replaces the list through
            // the adapter unless its images are unchanged.
            swipeContainer.setRefreshing(true);
            requestPage(PAGE_START);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that does not implement Callback fails as soon as the fragment attaches, not at
        // the first result.
        try {
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement onLoadFinished");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "===== onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the spinner that the gesture started is turned off at once, since
                // no page will arrive to call onPageReady.
                if (NetUtil.isOnline(getContext())) {
                    swipeContainer.setRefreshing(true);
                    currentPage = PAGE_START;
                    requestPage(PAGE_START);
                } else {
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        swipeContainer.setColorSchemeResources(R.color.war, R.color.science, R.color.kids, R.color.money, R.color.law, R.color.health, R.color.arts, R.color.sports, R.color.opinion);


        recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter takes this fragment and receives every request's results, so it has to exist
        // before the first requestPage.
        mAdapter = new SearchFeedAdapter(getContext(), this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = null;
        // One pane gives a list and two or three give a grid with that many columns;
        // GridLayoutManager extends LinearLayoutManager, so one variable holds either.
        int panes = getResources().getInteger(R.integer.num_panes);
        if (panes == 1) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else if (panes == 2 || panes == 3) {
            layoutManager = new GridLayoutManager(getActivity(), panes);
        }
        recyclerView.setLayoutManager(layoutManager);

        // The cached feed already fills the list; when online, page 1 is requested right away to
        // refresh it.
        if (NetUtil.isOnline(getContext())) {
            swipeContainer.setRefreshing(true);
            currentPage = PAGE_START;
            requestPage(PAGE_START);
        }

        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                if (NetUtil.isOnline(getContext())) {
                    // isLoading is set before the request so further scrolling does not fetch
                    // again; when offline, the page number does not advance.
                    isLoading = true;
                    currentPage += 1;
                    requestPage(currentPage);
                }
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference listener is registered only while resumed, so changes made while paused
        // trigger no reload.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(SearchFeedFragment.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(SearchFeedFragment.this);
    }

    public void onPageReady(int pageNum) {
        // The adapter calls this after each page, and with page 1 after an error; the page number
        // is not used.
        isLoading = false;
        swipeContainer.setRefreshing(false);
    }

    public void onSearchTotalResult(final int totalCount) {
        mCallback.onLoadFinished(totalCount);
    }

    /**
     * Takes MainActivity's section bundle (with "type") or filter bundle, maps it onto
     * SearchRequest's keys as the online search does, and reloads page 1; null drops both.
     */
    public void restartLoader(Bundle bundle) {
        // Section bundles clear only section keys and filter bundles only filter keys, so a filter
        // stays in force across section changes. For example, type "category" with slug "Science"
        // sets categories to "science" and story_types to "news,editorial".
        if (bundle == null) {
            mSearchArgs.clear();
        } else if (bundle.containsKey("type")) {
            for (String key : new String[]{"categories", "story_types", "subjects", "required_tag", "object_ids"})
                mSearchArgs.remove(key);
            String type = bundle.getString("type");
            if (type.equals("category")) {
                mSearchArgs.putString("categories", bundle.getString("slug").toLowerCase());
                mSearchArgs.putString("story_types", "news,editorial");
            } else if (type.equals("subject")) {
                mSearchArgs.putString("subjects", bundle.getString("slug").toLowerCase());
            } else if (type.equals("featuredLibs")) {
                mSearchArgs.putString("required_tag", bundle.getString("searchQuery").replace("required_tag=", ""));
            } else if (type.equals("personalized")) {
                mSearchArgs.putStringArrayList("object_ids", new ArrayList<>(AccountUtils.getLikeArticleHeaderSet(getContext())));
            }
        } else {
            for (String key : new String[]{"grade_levels", "reading_skills", "facets"})
                mSearchArgs.remove(key);
            String[] grades = bundle.getStringArray("gradeLevels");
            String[] standards = bundle.getStringArray("standards");
            if (grades != null && grades.length > 0)
                mSearchArgs.putString("grade_levels", TextUtils.join(",", grades));
            // Each standard gets the "cc" prefix: {"RL1", "RI2"} becomes "ccRL1,ccRI2".
            if (standards != null && standards.length > 0)
                mSearchArgs.putString("reading_skills", "cc" + TextUtils.join(",cc", standards));
            if (mSearchArgs.containsKey("grade_levels") || mSearchArgs.containsKey("reading_skills"))
                mSearchArgs.putString("facets", "false");
        }
        // Language is read from every call's bundle, so any bundle without "es", a section bundle
        // included, removes it.
        if (bundle != null && "es".equals(bundle.getString("language")))
            mSearchArgs.putString("languages", "es");
        else
            mSearchArgs.remove("languages");

        currentPage = PAGE_START;
        swipeContainer.setRefreshing(true);
        requestPage(PAGE_START);
    }

    /** Requests one page of the feed, with the current section and filter. */
    private void requestPage(int page) {
        // Copying keeps page, objects and format out of mSearchArgs, so they never carry into the
        // next request's section or filter.
        Bundle params = new Bundle(mSearchArgs);
        params.putInt("page", page);
        params.putString("objects", "header");
        params.putString("format", "full");
        new SearchRequest(getContext(), mAdapter).sync(params);
    }

    public void scrollTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Delegates to the adapter, which cuts a feed of more than 20 items back to the cached first
     * page.
     */
    public void reset() {
        mAdapter.reset();
    }
}
