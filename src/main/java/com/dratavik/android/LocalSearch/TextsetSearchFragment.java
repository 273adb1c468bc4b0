/*
 * Shows text-set search results from a content provider in a RecyclerView, driven by a single
 * cursor loader with id 0. A search term goes from doSearch into a Bundle and through
 * restartLoader to onCreateLoader, which builds the query and sets the keyword field.
 * onLoadFinished then reports the result count to the hosting activity's Callback and swaps the
 * cursor into the adapter. The host must implement Callback, and the view must exist before any
 * loader is created, because onCreateLoader scrolls the list.
 */
package com.dratavik.android.LocalSearch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dratavik.android.R;
import com.dratavik.android.db.DratavikQueries;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.ui.AttractionsRecyclerView;
import com.dratavik.android.util.AccountUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TextsetSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = TextsetSearchFragment.class.getSimpleName();
  AttractionsRecyclerView recyclerView;
  private TextsetSearchAdapter mAdapter;
  private ProgressBar mProgress;
  private MenuItem menuFilter;
  SearchView searchView;
  /**
   * Holds the last search term, which is written by doSearch and onCreateLoader and reported to
   * the host with each result count.
   */
  String keyword = "";
  private int filterIconWidth = 0;
  private int searchViewWidth = 0;

  //For incremental search. Issue a search when there is no input more than a threshold.
  private Timer timer = new Timer();
  private final long INPUT_DELAY = 300;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The cast fails here, at attach time, rather than at the first onLoadFinished, which calls
      // mCallback without a null check.
      mCallback = (Callback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
              + " must implement OnHeadlineSelectedListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.search_recycler_view, container, false);
    recyclerView = (AttractionsRecyclerView) view.findViewById(R.id.search_recyclerView);
    mProgress = (ProgressBar) view.findViewById(R.id.search_progress_bar);
    mProgress.setVisibility(View.GONE);
    // The adapter starts with no cursor, and data arrives only through swapCursor in
    // onLoadFinished.
    mAdapter = new TextsetSearchAdapter(null);
    recyclerView.setAdapter(mAdapter);
    recyclerView.setHasFixedSize(true);
    recyclerView.setEmptyView(view.findViewById(android.R.id.empty));
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle queryArgs = new Bundle();
    queryArgs.putString("keyword", "()");
    // initLoader reuses an existing loader with id 0, for instance after a configuration change,
    // instead of running the initial "()" query again.
    getLoaderManager().initLoader(0, queryArgs, this);
  }

  public void resetSearch() {
  }


  public void restartLoader(Bundle queryArgs) {
    getLoaderManager().restartLoader(0, queryArgs, this);
  }

  Callback mCallback;

  public interface Callback {
    void onTextsetLoadFinished(int resultCount, String keyword);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // A Bundle without the "keyword" key gives null here, and a null or empty keyword keeps the
    // "()" query built below.
    keyword = args.getString("keyword");
    //Bind keyword into the query string
    String queryString = DratavikQueries.textSetSearchQueryForSearchTerm("()");

    if(!(keyword==null || keyword.isEmpty())){
      queryString = DratavikQueries.textSetSearchQueryForSearchTerm(keyword);
    }

    // Offset 0 and limit Integer.MAX_VALUE are handed to the provider as the two selection
    // arguments for the query string.
    String offset = String.valueOf(0);
    String limit = String.valueOf(Integer.MAX_VALUE);
    String[] selectionArgs = new String[]{
            offset,
            limit
    };

    Log.d(TAG, queryString + " - " + selectionArgs[0] + " - " + keyword);
    // Results of a new search start at the top rather than at the old scroll position.
    recyclerView.scrollToPosition(0);
    Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getTextset");
    CursorLoader cursorLoader = new CursorLoader(getActivity(), uri,
            null, queryString, selectionArgs, null);
    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if (mProgress.isShown())
      mProgress.setVisibility(View.GONE);
    //Tell the parent activity (listener) the number of textset results
    int resultCount = 0;
    // A null cursor is reported to the host as zero results.
    if (cursor != null) {
      resultCount = cursor.getCount();
    }
    mCallback.onTextsetLoadFinished(resultCount, keyword);
    MyCursorWrapper wrappedCursor = new MyCursorWrapper(cursor, 0);
    mAdapter.swapCursor(wrappedCursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  public void doSearch(String input) {
    keyword = input;
    // The spinner stays visible until onLoadFinished hides it.
    mProgress.setVisibility(View.VISIBLE);
    mProgress.setIndeterminate(true);

    // When getDBIndex returns false, the input is not passed on. The Bundle below stores its value
    // under an empty key, so onCreateLoader reads a null keyword and falls back to the "()" query.
    if (!AccountUtils.getDBIndex(getContext())) {
      Bundle queryArgs = new Bundle();
      queryArgs.putString("", "()");
      getLoaderManager().restartLoader(0, queryArgs, this);
    } else {
      Bundle queryArgs = new Bundle();
      Log.i("Search Keyword", input);
      queryArgs.putString("keyword", input);
      getLoaderManager().restartLoader(0, queryArgs, this);
    }

  }

  private void doIncrementalSearch(final String input) {
    // A cancelled Timer cannot schedule again, so each call replaces it. Typing "c", "ca" and
    // "cat" within 300 ms of each other cancels the first two tasks and searches only for "cat".
    timer.cancel();
    timer = new Timer();  // reset the timer
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // TimerTask runs on the timer's background thread, but doSearch touches views and the
        // loader manager, so the call is posted to the UI thread.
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
