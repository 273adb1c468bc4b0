/*
 * Lists a classroom's assignments as a ListFragment, loading them through a CursorLoader from the
 * app's content provider. The owning activity must call setValue with the classroom id before the
 * loader is created, because the loader's selection arguments and the empty-state message both
 * read it. The loader is restarted on every resume, so the list is reloaded each time the screen
 * returns to the foreground. Loaded cursors are wrapped and swapped into an
 * AssignmentCursorAdapter, and an empty result shows a message chosen by classroom id.
 */
package com.dratavik.android.assignment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.util.AccountUtils;

public class AssignmentFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "AssignmentFragment";
    private AssignmentCursorAdapter mAdapter;
    String classroomId;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts without a cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new AssignmentCursorAdapter(getContext(),null);
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader, unlike initLoader, discards any earlier result, so data synced while the
        // screen was away is picked up.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        baseUri = Uri.parse("content://com.dratavik.android.dbprovider/getAssignments");
        return new CursorLoader(
                getActivity(),
                baseUri,
                null,
                null,
                new String[]{AccountUtils.getSoftGrade(getContext()), classroomId},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        MyCursorWrapper c = new MyCursorWrapper(data, 0);
        // swapCursor does not close the previous cursor; only onLoaderReset closes the current one
        // through changeCursor.
        mAdapter.swapCursor(c);

        TextView emptyText = getActivity().findViewById(R.id.empty);
        if (data != null && data.getCount() >= 1) {
            emptyText.setVisibility(View.INVISIBLE);
        }
        else {
            // A classroom id of "0" shows the independent-work empty message; any other id shows
            // the assignments one.
            if (classroomId.equals("0")) {
                emptyText.setText(R.string.binder_empty_independent_work);
            }
            else {
                emptyText.setText(R.string.binder_empty_assignments);
            }
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // changeCursor closes the cursor it replaces, releasing the loader's data when the loader
        // is reset.
        mAdapter.changeCursor(null);
    }

    public void setValue(String id) {
        classroomId = id;
    }
}
