/*
 * Hosts a paged list of text-set search results and drives its requests. doSearch resets to page 1
 * and sends a SearchRequest that targets the adapter, and the scroll listener asks for the next
 * page using the isLoading and isLastPage flags. The adapter reports back through onPageReady,
 * which clears the loading flag, and onSearchTotalResult, which tells the host activity the total
 * and sets isLastPage. The host activity must implement Callback, which onAttach enforces.
 * doIncrementalSearch waits 300 ms after the last call before running doSearch on the UI thread.
 */
package com.dratavik.android.onlinesearch;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dratavik.android.R;
import com.dratavik.android.sync.SearchRequest;
import com.dratavik.android.ui.AttractionsRecyclerView;
import com.dratavik.android.ui.PaginationScrollListener;
import com.dratavik.android.util.NetUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SearchTextsetFragment extends Fragment {
    private static final String TAG = SearchTextsetFragment.class.getSimpleName();

    /**
     * Pages are numbered from 1; the adapter's addAll treats page 1 as the start of a new search.
     */
    private static final int PAGE_START = 1;

    private ProgressBar mProgress;
    private SearchTextsetAdapter mAdapter;
    private AttractionsRecyclerView recyclerView;
    Callback mCallback;
    private View emptyView;
    /**
     * Kept so that loadMoreItems asks for later pages with the same needle as the first request.
     */
    String mKeyword = "";

    /**
     * Replaced on every debounce call, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private Timer timer = new Timer();
    private final long INPUT_DELAY = 300; // In milliseconds
    /**
     * True from a next-page request until onPageReady; the scroll listener reads it through
     * isLoading().
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Returned to the scroll listener as the total page count.
     */
    private int TOTAL_PAGES = 20;
    private int currentPage = PAGE_START;

    // Container Activity must implement this interface
    public interface Callback {
        void onTextsetLoadFinished(int total);
    }

    public SearchTextsetFragment () {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the only receiver of the result total; a context that does not
            // implement Callback fails here with its own name in the message.
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onLoadFinished");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "===== onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_recycler_view, container, false);

        recyclerView = rootView.findViewById(R.id.search_recyclerView);

        mProgress = rootView.findViewById(R.id.search_progress_bar);
        mProgress.setVisibility(View.GONE);

        // The adapter gets this fragment so it can call onPageReady and onSearchTotalResult.
        mAdapter = new SearchTextsetAdapter(getContext(), this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        // num_panes picks the layout: 1 gives a vertical list, and 2 or 3 give a grid with that
        // many columns.
        int numPanesWide = getResources().getInteger(R.integer.num_panes);
        LinearLayoutManager layoutManager = null;

        if (numPanesWide == 1) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else if (numPanesWide == 2 || numPanesWide == 3) {
            layoutManager = new GridLayoutManager(getActivity(), numPanesWide);
        }

        emptyView = rootView.findViewById(android.R.id.empty);
        recyclerView.setEmptyView(emptyView);

        recyclerView.setLayoutManager(layoutManager);


        // The listener gets the same layout manager the RecyclerView uses, so scroll positions
        // line up with the adapter.
        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {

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

            @Override
            protected void loadMoreItems() {
                // When offline nothing is sent and currentPage is left unchanged. When online, the
                // flag and page are set before the request; after the first page (1), the first
                // trigger asks for page 2.
                if (NetUtil.isOnline(getContext())) {
                    isLoading = true;
                    currentPage += 1;

                    Bundle extras = new Bundle();
                    extras.putInt("page", currentPage);
                    extras.putString("objects", "text_set");
                    extras.putString("text_set_types", "text_set");
                    extras.putString("format", "full");
                    extras.putString("facets", "false");
                    extras.putString("needle", mKeyword);
                    // Results come back through the adapter's addAll, which calls onPageReady and
                    // lets the next page load.
                    new SearchRequest(getContext(), mAdapter).sync(extras);
                }
            }
        });

        return rootView;
    }

    public void onPageReady(int page) {
        if (mProgress.isShown())
            mProgress.setVisibility(View.GONE);

        isLoading = false;
    }

    public void clear() {
        mAdapter.clear();
    }

    public void onSearchTotalResult(int total) {
        Log.d(TAG, "onSearchTotalResult " + total);
        mCallback.onTextsetLoadFinished(total);
        // isLastPage is true once the adapter holds at least the total. For example, 20 items with
        // a total of 20 gives true; a total of 45 gives false.
        isLastPage = !(mAdapter.getItemCount() < total);
    }

    /**
     * currentPage is reset even when offline, so the next response starts from page 1 and the
     * adapter clears the old results. The progress bar stays visible until onPageReady hides it.
     */
    public void doSearch(String keyword) {
        mKeyword = keyword;
        currentPage = PAGE_START;
        if (NetUtil.isOnline(getContext())) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setIndeterminate(true);
            Bundle extras = new Bundle();
            extras.putInt("page", currentPage);
            extras.putString("objects", "text_set");
            extras.putString("text_set_types", "text_set");
            extras.putString("facets", "false");
            extras.putString("format", "full");
            extras.putString("needle", keyword);
            new SearchRequest(getContext(), mAdapter).sync(extras);
        }
    }

    /**
     * Each call cancels the pending search, so only the last input within 300 ms runs. Calls at 0,
     * 100 and 250 ms produce one search at 550 ms. The TimerTask runs on the timer's thread, so
     * doSearch is posted to the UI thread because it touches views.
     */
    private void doIncrementalSearch(final String input) {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doSearch(input);
                    }
                });
            }
        }, INPUT_DELAY);
    }
}
