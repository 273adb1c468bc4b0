/*
 * Shows a text set as a list. It builds a RecyclerView with an empty view and a TextsetAdapter
 * that holds a reference to the fragment. Once the activity is created, it starts a TextsetRequest
 * for the id given to setAttributes, but only if the device is online; otherwise it shows a toast.
 * An indeterminate spinner stays visible until onPageReady hides it. The host activity must
 * implement Callback, and setAttributes has to be called before onActivityCreated, because an
 * empty or null id skips the request entirely.
 */
package com.dratavik.android.textset;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dratavik.android.R;
import com.dratavik.android.sync.TextsetRequest;
import com.dratavik.android.ui.AttractionsRecyclerView;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.NetUtil;

public class TextsetFragment extends Fragment {
    private static final String TAG = "TextsetFragment";

    private TextsetAdapter mAdapter;
    private AttractionsRecyclerView recyclerView;
    private ProgressBar mProgress;

    private static final int PAGE_START = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private int TOTAL_PAGES = 20;
    private int currentPage = PAGE_START;

    Callback mCallback;
    String textSetId = "";

    public interface Callback {
        void onLoadFinished(int mTexts);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement Callback, the cast fails while attaching, and the
            // rethrown exception names the activity.
            mCallback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onLoadFinished");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "===== onCreate");
        super.onCreate( savedInstanceState );
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.textset_recycler_view, container, false);
        recyclerView = (AttractionsRecyclerView) rootView.findViewById(R.id.textset_recyclerView);
        mProgress = (ProgressBar) rootView.findViewById(R.id.textset_progress_bar);
        // The spinner stays hidden unless onActivityCreated actually starts a request, so an empty
        // id or offline state never shows it.
        mProgress.setVisibility(View.GONE);

        // The adapter must exist before onActivityCreated runs, because that method passes this
        // same instance to TextsetRequest to be filled.
        mAdapter = new TextsetAdapter(getContext(), this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        View mEmptyView = rootView.findViewById(android.R.id.empty);
        recyclerView.setEmptyView(mEmptyView);
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // textSetId starts as "", so this returns early if setAttributes was never called or was
        // given null or an empty string.
        if (textSetId == null || textSetId.isEmpty())
            return;

        if (NetUtil.isOnline(getContext())) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setIndeterminate(true);
            new TextsetRequest(getContext(), mAdapter).sync(textSetId);
        } else {
            Toast.makeText(getContext(), R.string.review_offline, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ends the loading state started in onActivityCreated: the spinner is hidden only if it is
     * showing, and isLoading is cleared. The id argument is not read.
     */
    public void onPageReady(int textSetId) {

        if(mProgress.isShown()) {
            mProgress.setVisibility(View.GONE);
        }

        isLoading = false;
    }

    public void showSignInDialog() {
        ShowDialog.showSignInDialog(getActivity(), getString(R.string.no_signin_like));
    }

    /**
     * Only stores the id; it takes effect only if called before onActivityCreated reads it.
     */
    public void setAttributes(String textsetId) { this.textSetId = textsetId; }
}
