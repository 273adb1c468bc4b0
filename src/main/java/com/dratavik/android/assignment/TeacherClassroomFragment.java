/*
 * Lists every non-archived classroom next to whatever assignment it has for one article header,
 * and lets a teacher assign, update, unassign, hide or unhide that article per classroom through a
 * dialog. The header id must be set through setValue before onActivityCreated, because the adapter
 * copies it then, while the loader reads the field again on each query. A dialog button builds an
 * AssignClass, turns it into JSON with Gson and hands it to TeacherClassroomSync while a progress
 * dialog shows. A local "msg_sync" broadcast with state 17 restarts the loader, and onLoadFinished
 * swaps in the fresh cursor and dismisses the progress dialog.
 */
package com.dratavik.android.assignment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dratavik.android.R;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.sync.TeacherClassroomSync;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.UIUtils;

public class TeacherClassroomFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = TeacherClassroomFragment.class.getSimpleName();

    /**
     * Handed to the provider as the projection, next to the raw SQL that onCreateLoader passes in
     * the selection slot.
     */
    private static final String[] PROJECTION = {
            "_id",
            "name",
            "grade"};
    /**
     * Package-private and set by setValue; it is the single bind argument of the query and is also
     * copied into the adapter.
     */
    String articleHeaderId;
    private ClassroomCursorAdapter mAdapter;
    private ProgressDialog progressDialog;
    /**
     * Reacts only to state 17; an intent without the extra reads as -1 and is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("msg_state", -1);
            if (state == 17)
                restartLoader(null);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built once per view; assignClassroom shows it and every finished load dismisses it, so
        // the reload that follows a sync hides it again.
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor until the first load finishes, and it keeps its own
        // copy of articleHeaderId from this moment.
        mAdapter = new ClassroomCursorAdapter(getContext(), null, articleHeaderId);
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts sent while paused are missed; the
        // restart below re-queries on each resume so those changes still appear.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("msg_sync"));
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(mMessageReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection slot carries a whole SELECT whose single "?" is bound to articleHeaderId.
        // The header filter sits inside the subquery rather than the outer WHERE, so the LEFT JOIN
        // keeps classrooms with no assignment for this header; their assignment columns come back
        // null, which bindView shows as unassigned.
        Uri CONTENT_URI = Uri.parse("content://com.dratavik.android.dbprovider/getList");

        String sql = "SELECT c.*, a.instructions, a.dateAssigned, a.dateHidden, a.dateModified " +
                "FROM Classrooms c " +
                "LEFT JOIN (" +
                "SELECT * FROM Assignments" +
                " WHERE articleHeaderId = ?" +
                ") a " +
                "ON a.classroomId = c.classroomId" +
                " WHERE c.dateArchived IS NULL" +
                " ORDER BY name";

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), CONTENT_URI, PROJECTION, sql,
                new String[]{articleHeaderId}, null);
    }

    /**
     * Discards the current loader and runs the query again; onCreateLoader ignores the bundle.
     */
    public void restartLoader(Bundle bundle) {
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor, leaving that to the
        // loader that owns it. The dismiss is harmless when the dialog was never shown, as on the
        // first load.
        MyCursorWrapper cursorWrapper = new MyCursorWrapper(data, 0);
        mAdapter.swapCursor(cursorWrapper);
        progressDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.changeCursor(null);
    }

    public void setValue(String id) {
        articleHeaderId = id;
    }

    /**
     * Only when online is the JSON posted and the progress dialog shown; offline, a toast appears
     * and nothing is sent.
     */
    private void assignClassroom(String data) {
        Log.d(TAG, data);
        if (NetUtil.isOnline(getContext())) {
            new TeacherClassroomSync(getContext()).post(data);
            progressDialog.show();
        } else
            Toast.makeText(getContext(), R.string.dialog_assign_offline, Toast.LENGTH_SHORT).show();
    }

    class ClassroomCursorAdapter extends CursorAdapter {

        Context mContext;
        int[] mColors;
        String articleHeaderId;

        /**
         * The colour palette is read once here rather than on every bind.
         */
        public ClassroomCursorAdapter(Context context, Cursor cursor, String id) {
            super(context, cursor);
            mContext = context;
            mColors = mContext.getResources().getIntArray(R.array.category_colors);
            articleHeaderId = id;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The holder caches the five TextViews so bindView can skip the findViewById lookups
            // on recycled rows.
            View v = inflater.inflate(R.layout.classroom_item_assign, parent, false);
            MyViewHolder holder = new MyViewHolder();
            holder.tv_name = (TextView) v.findViewById(R.id.classroom_name);
            holder.tv_extra = (TextView) v.findViewById(R.id.classroom_extra);
            holder.tv_icon = (TextView) v.findViewById(R.id.classroom_icon);
            holder.tv_status = (TextView) v.findViewById(R.id.assignment_status);
            holder.tv_date = (TextView) v.findViewById(R.id.assignment_date);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MyViewHolder holder = (MyViewHolder) view.getTag();

            // An empty or missing name leaves the icon blank and uses colour 0.
            final String classname = cursor.getString(cursor.getColumnIndex("name"));
            holder.tv_name.setText(classname);
            holder.tv_extra.setText("Grade " + cursor.getString(cursor.getColumnIndex("grade")));
            String initial = UIUtils.initial(classname);
            holder.tv_icon.setText(initial);

            // Picks a palette index from the initial; for example, with 8 colours, "M" gives 'M' -
            // 'A' = 12 and 12 % 8 = 4.
            int colorResource = 0;
            char alphabet = initial.isEmpty() ? ' ' : initial.charAt(0);
            if (alphabet > 'A' && alphabet < 'Z') {
                colorResource = (alphabet - 'A') % mColors.length;
            }
            // From Lollipop on the icon background is tinted; older versions colour the text
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.tv_icon.setBackgroundTintList(ColorStateList.valueOf(mColors[colorResource]));
            else
                holder.tv_icon.setTextColor(mColors[colorResource]);

            final String dateAssigned = cursor.getString(cursor.getColumnIndex("dateAssigned"));
            final String dateHidden = cursor.getString(cursor.getColumnIndex("dateHidden"));
            String dateModified = cursor.getString(cursor.getColumnIndex("dateModified"));
            // An assigned date wins over a hidden date. INVISIBLE rather than GONE keeps the row
            // layout the same in all three states.
            if (!(dateAssigned == null || dateAssigned.isEmpty())) {
                holder.tv_status.setVisibility(View.VISIBLE);
                holder.tv_date.setVisibility(View.VISIBLE);
                holder.tv_status.setText(R.string.dialog_assigned);
                holder.tv_date.setText(DateFormatter.getMMDDYYDate(dateAssigned));
            } else if (!(dateHidden == null || dateHidden.isEmpty())) {
                holder.tv_status.setVisibility(View.VISIBLE);
                holder.tv_date.setVisibility(View.VISIBLE);
                holder.tv_status.setText(R.string.dialog_hidden);
                holder.tv_date.setText(DateFormatter.getMMDDYYDate(dateHidden));
            } else {
                holder.tv_status.setVisibility(View.INVISIBLE);
                holder.tv_date.setVisibility(View.INVISIBLE);
            }

            // These values are captured as finals for the click listener; because rows are
            // recycled, each bind replaces the listener with one tied to the current row.
            final String instructions = cursor.getString(cursor.getColumnIndex("instructions"));
            final String classroomId = cursor.getString(cursor.getColumnIndex("classroomId"));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // assignment object
                    final AssignClass assign = new AssignClass(classroomId, articleHeaderId);

                    // dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppTheme_Light_Dialog);
                    View view = LayoutInflater.from(mContext).inflate(R.layout.assign_dialog, null);
                    builder.setView(view);
                    builder.setTitle(classname);
                    builder.setMessage(R.string.dialog_instruction);

                    // edit text
                    final EditText edit = (EditText) view.findViewById(R.id.assign_instruction);
                    // Prefills any saved instructions and puts the caret at the end.
                    if (!(instructions == null || instructions.isEmpty())) {
                        edit.setText(instructions);
                        edit.setSelection(edit.getText().length());
                    }

                    // The stored instructions are the default; only the update and assign buttons
                    // replace them with the edited text, so unhide, unassign and hide resend what
                    // was saved.
                    assign.instructions = instructions;
                    // Three branches by row state: hidden offers unhide, assigned offers update or
                    // unassign, and anything else offers assign or hide.
                    if (!(dateHidden == null || dateHidden.isEmpty())) {
                        // hidden
                        builder.setPositiveButton(R.string.dialog_unhide, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unhiding clears both dates, returning the row to unassigned.
                                assign.date_hidden = null;
                                assign.date_assigned = null;
                                assign.date_modified = DateFormatter.getTimestamp();

                                String data = assign.getJsonString();

                                assignClassroom(data);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                    } else if (!(dateAssigned == null || dateAssigned.isEmpty())) {
                        // assigned
                        builder.setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                assign.date_hidden = null;
                                // Keeps the original assigned date, so only the modified time and
                                // instructions change.
                                assign.date_assigned = dateAssigned;
                                assign.date_modified = DateFormatter.getTimestamp();
                                assign.instructions = edit.getText().toString();

                                String data = assign.getJsonString();

                                assignClassroom(data);
                            }
                        });
                        builder.setNeutralButton(R.string.dialog_unassign, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                assign.date_hidden = null;
                                assign.date_assigned = null;
                                assign.date_modified = DateFormatter.getTimestamp();

                                String data = assign.getJsonString();

                                assignClassroom(data);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                    } else {
                        // unassigned
                        builder.setPositiveButton(R.string.dialog_assign, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                assign.date_hidden = null;
                                // A new assignment uses one timestamp for both assigned and
                                // modified.
                                assign.date_assigned = DateFormatter.getTimestamp();
                                assign.date_modified = assign.date_assigned;
                                assign.instructions = edit.getText().toString();

                                String data = assign.getJsonString();

                                assignClassroom(data);
                            }
                        });
                        builder.setNeutralButton(R.string.dialog_hide, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only reached when the row has no assigned date, so date_assigned
                                // stays at its default null.
                                assign.date_hidden = DateFormatter.getTimestamp();
                                assign.date_modified = assign.date_hidden;

                                String data = assign.getJsonString();

                                assignClassroom(data);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                    }

                    // Each Cancel button has a null listener, so it just closes the dialog.
                    builder.create().show();
                }

            });

        }

        /**
         * Gson turns this into one object holding "classroom":{"id":…}, "header":{"id":…} and the
         * four string fields, e.g. "classroom":{"id":5}.
         */
        class AssignClass {
            Classroom classroom = new Classroom();
            Header header = new Header();
            String date_assigned;
            String date_hidden;
            String date_modified;
            String instructions;

            AssignClass(String c, String h) {
                classroom.id = Integer.valueOf(c);
                header.id = Integer.valueOf(h);
            }

            String getJsonString() {
                // serializeNulls makes cleared dates go out as explicit nulls instead of being
                // left out of the JSON.
                Gson gson = new GsonBuilder().serializeNulls().create();
                return gson.toJson(this);
            }

            class Classroom {
                int id;
            }

            class Header {
                int id;
            }
        }

        /**
         * Filled once in newView and read back through the view tag in bindView.
         */
        private class MyViewHolder {
            protected TextView tv_name;
            protected TextView tv_extra;
            protected TextView tv_date;
            protected TextView tv_status;
            protected TextView tv_icon;
        }
    }
}
