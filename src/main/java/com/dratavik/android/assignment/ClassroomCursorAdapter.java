/*
 * Lists classrooms from a cursor in two groups, rows with a null readingClubId ("classes")
 * followed by rows with one ("clubs"), with a header inflated at the start of each group.
 * getItemViewType and newView both use isNewGroup to spot a group start, so the list recycles
 * header views only for header rows. bindView detects a header layout by its header text view and
 * fills in the name, grade, an initial icon and an assignment count. Tapping a row opens
 * AssignmentActivity for that classroom's id and name.
 */
package com.dratavik.android.assignment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.util.UIUtils;

public class ClassroomCursorAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONTENT = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    public ClassroomCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int position = cursor.getPosition();

        boolean newGroup;
        // Row 0 always starts a group; after that a group starts only where isNewGroup finds the
        // first club row.
        if (position == 0 || isNewGroup(cursor, position)) {
            newGroup = true;
        }
        else {
            newGroup = false;
        }

        View view;
        if (!newGroup) {
            view = LayoutInflater.from(context).inflate(R.layout.classroom_item, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.classroom_header, parent, false);
            view.findViewById(R.id.classroom_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nothing at this moment
                }
            });
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // if new group, text view should display "classes" or "clubs"
        TextView textViewHeader = view.findViewById(R.id.classroom_header);
        // Only the header layout contains this view, so its absence marks a plain content row.
        if (textViewHeader != null) {
            String reading = cursor.getString(cursor.getColumnIndex("readingClubId"));
            if (reading == null) {
                textViewHeader.setText(R.string.binder_classes);
            }
            else {
                textViewHeader.setText(R.string.binder_clubs);
            }
        }

        TextView classroomViewName = view.findViewById(R.id.classroom_name);
        TextView classroomViewExtra = view.findViewById(R.id.classroom_extra);
        TextView classroomViewIcon = view.findViewById(R.id.classroom_icon);
        TextView classroomViewAssign = view.findViewById(R.id.classroom_assign);
        // The icon's background must be a GradientDrawable for this cast; it is recolored on every
        // bind because recycled views keep the previous color.
        GradientDrawable bgShape = (GradientDrawable)classroomViewIcon.getBackground();
        String className = cursor.getString(cursor.getColumnIndex("name"));
        classroomViewName.setText(className);
        String classExtra = "Grade " + cursor.getString(cursor.getColumnIndex("grade"));
        classroomViewExtra.setText(classExtra);
        classroomViewIcon.setText(UIUtils.initial(className));
        bgShape.setColor(ContextCompat.getColor(context, R.color.iron));
        String assign = cursor.getString(cursor.getColumnIndex("num"));
        // A null count hides the badge with INVISIBLE, which keeps its space in the layout.
        if (assign != null) {
            classroomViewAssign.setVisibility(View.VISIBLE);
            classroomViewAssign.setText(assign);
        }
        else {
            classroomViewAssign.setVisibility(View.INVISIBLE);
        }
        // The id and name are stored on the view so the click listener uses the row last bound to
        // this recycled view.
        view.setTag(R.id.tag_classroomId,
                cursor.getString(cursor.getColumnIndex("classroomId")));
        view.setTag(R.id.tag_classroomName, className);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String idClicked = (String) view.getTag(R.id.tag_classroomId);
                if (idClicked != null && !idClicked.isEmpty()) {
                    final Context context = view.getContext();
                    android.content.Intent intent = new android.content.Intent(
                            context, AssignmentActivity.class);
                    intent.putExtra("classroom", idClicked);

                    String text = (String) view.getTag(R.id.tag_classroomName);
                    // An empty or missing name falls back to the generic assignment title for the
                    // next screen.
                    if (text == null || text.isEmpty()) {
                        text = context.getString(R.string.title_assignement);
                    }
                    intent.putExtra("classroomName", text);
                    context.startActivity(intent);
                }
            }
        });
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_GROUP_START;
        }
        Cursor cursor = getCursor();
        // Leaves the cursor at this position, so it no longer points at the row the adapter
        // positioned it on.
        cursor.moveToPosition(position);
        if (isNewGroup(cursor, position)) {
            return VIEW_TYPE_GROUP_START;
        }
        return VIEW_TYPE_GROUP_CONTENT;
    }

    /**
     * Returns true only when this row has a readingClubId and the row before has none. For
     * readingClubId values null, null, "7", "8" only position 2 qualifies, and position 0 is
     * handled by the callers. The cursor is moved back to position before returning, and position
     * must be at least 1 when the row has a club id.
     */
    private boolean isNewGroup(Cursor cursor, int position) {
        int readingColumn = cursor.getColumnIndex("readingClubId");
        String reading = cursor.getString(readingColumn);
        if (reading == null) {
            return false;
        }
        cursor.moveToPosition(position - 1);
        String prevReading = cursor.getString(readingColumn);
        cursor.moveToPosition(position);
        return prevReading == null;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

}
