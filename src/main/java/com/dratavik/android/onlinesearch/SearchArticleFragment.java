/*
 * Runs online article searches and shows the paged results in a list backed by
 * SearchArticleAdapter. doSearch builds the query in mBundle with page 1 and hands it to a
 * SearchRequest together with the adapter. Scrolling near the end makes the pagination listener
 * raise the page in the same bundle and request again. The adapter calls back onPageReady after
 * each page and onSearchTotalResult with the total; these clear isLoading and set isLastPage, the
 * flags the listener checks before loading more. The hosting activity must implement Callback to
 * receive the total.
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

public class SearchArticleFragment extends Fragment{

  private static final String TAG = SearchArticleFragment.class.getSimpleName();
  String mKeyword = "";
  /**
   * Query of the current search. Only the page key is rewritten for further pages, so every other
   * parameter carries over.
   */
  Bundle mBundle = new Bundle();
  /**
   * Debounce timer for doIncrementalSearch. It is replaced on every call because a cancelled Timer
   * cannot schedule again.
   */
  private Timer timer = new Timer();
  private final long INPUT_DELAY = 300;
  private AttractionsRecyclerView recyclerView;
  private ProgressBar mProgress;
  private SearchArticleAdapter mAdapter;
  Callback mCallback;
  private boolean isLoading = false;
  private boolean isLastPage = false;
  /**
   * Reported to the scroll listener as the page limit; it is fixed, not derived from the result
   * total.
   */
  private int TOTAL_PAGES = 20;
  private int currentPage = PAGE_START;
  private static final int PAGE_START = 1;
  public interface Callback {
    // Notifies the search activity of the result count once loading is done
    void onLoadFinished(int count);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement Callback; otherwise attaching fails with a ClassCastException that
    // names the context.
    try {
      mCallback = (SearchArticleFragment.Callback) context;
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
    final View rootView = inflater.inflate(R.layout.search_recycler_view, container, false);

    recyclerView = (AttractionsRecyclerView) rootView.findViewById(R.id.search_recyclerView);

    //Step1. Initialize lazy progress bar
    mProgress = (ProgressBar) rootView.findViewById(R.id.search_progress_bar);
    mProgress.setVisibility(View.GONE);

    mAdapter = new SearchArticleAdapter(getContext(), this);
    recyclerView.setAdapter(mAdapter);
    recyclerView.setHasFixedSize(true);

    //Step2. Initialize layout manager to handle orientation change
    int numPanes = getResources().getInteger(R.integer.num_panes);
    LinearLayoutManager mLayoutManager = null;
    // GridLayoutManager extends LinearLayoutManager, so one variable holds either. num_panes comes
    // from resources and can differ per screen configuration.
    if (numPanes == 1) {
      mLayoutManager = new LinearLayoutManager(getActivity());
    } else if (numPanes == 2 || numPanes == 3) {
      mLayoutManager =
        new GridLayoutManager(getActivity(), numPanes);
    }

    recyclerView.setEmptyView(rootView.findViewById(android.R.id.empty));
    recyclerView.setLayoutManager(mLayoutManager);

    //Step3. Set up scroll listeners
    recyclerView.addOnScrollListener(new PaginationScrollListener(mLayoutManager) {
      @Override
      protected void loadMoreItems() {
        // When offline nothing is requested and currentPage stays the same, so a later scroll
        // retries the same page.
        if (NetUtil.isOnline(getContext())) {
          isLoading = true;
          // Only the page changes; the needle or the caller's filters from the last doSearch stay
          // in mBundle.
          currentPage++;
          mBundle.putInt("page", currentPage);
          SearchRequest req = new SearchRequest(getContext(), mAdapter);
          req.sync(mBundle);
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

    return rootView;
  }

  public void onPageReady(int page) {
    if (mProgress.isShown()) mProgress.setVisibility(View.GONE);
    isLoading = false;
  }

  public void clear() {
    mAdapter.clear();
  }

  public void onSearchTotalResult(int count) {
    Log.d(TAG, "onSearchTotalResult " + count);
    mCallback.onLoadFinished(count);
    // With a total of 45, 40 loaded rows leave more to fetch, while 45 ends paging.
    isLastPage = mAdapter.getItemCount() >= count;
  }

  public void doSearch(String keyword) {
    mKeyword = keyword;
    // The reset happens before the online check, so even a search stopped for being offline
    // restarts paging from page 1.
    currentPage = PAGE_START;
    if (!NetUtil.isOnline(getContext())) return;
    mProgress.setVisibility(View.VISIBLE);
    mProgress.setIndeterminate(true);
    mBundle.clear();
    mBundle.putInt("page", currentPage);
    mBundle.putString("objects","header");
    mBundle.putString("format", "full");
    mBundle.putString("needle", mKeyword);
    SearchRequest req = new SearchRequest(getContext(), mAdapter);
    req.sync(mBundle);
  }

  public void doSearch(Bundle arg) {
    currentPage = PAGE_START;
    if (!NetUtil.isOnline(getContext())) return;
    mProgress.setVisibility(View.VISIBLE);
    mProgress.setIndeterminate(true);
    mBundle.clear();
    // The caller's bundle is copied, so later page updates leave it untouched; page, objects and
    // format then override any values it carried.
    mBundle = new Bundle(arg);
    mBundle.putInt("page", currentPage);
    mBundle.putString("objects", "header");
    mBundle.putString("format", "full");
    SearchRequest req = new SearchRequest(getContext(), mAdapter);
    req.sync(mBundle);
  }

  private void doIncrementalSearch(final String input) {
    // Cancelling the pending task means only the last input within INPUT_DELAY is searched. For
    // example, three letters typed within 300 ms start a single search for the full text.
    timer.cancel();
    timer = new Timer();
    TimerTask doAsynchronousTask = new TimerTask() {
      @Override
      public void run() {
        // TimerTask runs on the Timer's own thread, so the search is posted to the UI thread,
        // where it shows the progress bar.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            doSearch(input);
          }
        });
      }
    };
    timer.schedule(doAsynchronousTask, INPUT_DELAY);
  }
}
