/*
 * Shows the current article's assignment instructions, one card per teacher. onCreate asks the
 * host activity for the article header id through OnInstructionsListener, queries the content
 * provider, and fills teacherList and instructionsMap. onCreateView then reads those two
 * collections to build the cards. Because mCallback is set in onAttach and Fragment calls onAttach
 * before onCreate, the host must implement the interface or attaching fails.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class InstructionsFragment extends Fragment {
    private final static String TAG = InstructionsFragment.class.getSimpleName();
    /**
     * Host activity, set in onAttach and used in onCreate to get the article header id.
     */
    OnInstructionsListener mCallback;

    /**
     * Implemented by the host activity to supply the article whose instructions are shown.
     */
    public interface OnInstructionsListener {
        String getArticleHeaderId();
    }

    /**
     * Maps a teacher id to that teacher's display fields: classroom id and name, first and last
     * name, teacher id, formatted date and instruction text.
     */
    HashMap<String, HashMap<String, String>> instructionsMap = new HashMap<String, HashMap<String, String>>();
    /**
     * Teacher ids in display order, held per instance.
     */
    ArrayList<String> teacherList = new ArrayList<String>();

    public static InstructionsFragment newInstance() {
        InstructionsFragment fragment = new InstructionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("","");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");


        // A null id returns before the query and clears, so a new instance keeps empty collections
        // and shows no cards.
        String articleHeaderId = mCallback.getArticleHeaderId();
        if (articleHeaderId == null) {
            return;
        }

        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getArticleInstructions");
        // The query keeps only assignments for this article that are not hidden and have
        // instructions, ordered newest first; the teacher join can add one row per teacher of a
        // classroom.
        String raw = "SELECT asi.articleHeaderId AS articleHeaderId, asi.instructions AS instructions, asi.classroomId AS classroomId, c.name AS classroomName, ct.firstName AS firstName, ct.lastName AS lastName, ct.teacherId AS teacherId, asi.dateAssigned AS dateAssigned, asi.dateHidden AS dateHidden FROM Assignments asi LEFT JOIN ArticleHeaders ah ON ah.articleHeaderId = asi.articleHeaderId LEFT JOIN Classrooms c ON c.classroomId = asi.classroomId LEFT JOIN ClassroomsTeachers ct ON ct.classroomId = asi.classroomId WHERE asi.dateHidden IS NULL AND asi.articleHeaderId = ? AND asi.instructions IS NOT NULL ORDER BY asi.dateAssigned DESC";
        // The SQL goes in the selection argument, and its single ? is bound to articleHeaderId.
        Cursor cur = getActivity().getContentResolver().query(uri, null, raw, new String[]{articleHeaderId}, null );

        // Emptied before filling so that a repeated load does not mix old and new rows.
        teacherList.clear();
        instructionsMap.clear();

        // A null cursor or an empty result skips the loop and leaves both collections empty.
        if (cur != null && cur.moveToFirst()) {
            do {
                String classroomId = cur.getString(cur.getColumnIndex("classroomId"));
                String classroomName = cur.getString(cur.getColumnIndex("classroomName"));
                String firstName = cur.getString(cur.getColumnIndex("firstName"));
                String lastName = cur.getString(cur.getColumnIndex("lastName"));
                String teacherId = cur.getString(cur.getColumnIndex("teacherId"));
                String dateAssigned = cur.getString(cur.getColumnIndex("dateAssigned"));
                String instructions = cur.getString(cur.getColumnIndex("instructions"));

                // A first name is cut to its initial plus a dot, so a five-letter name becomes one
                // letter and "."; a missing name becomes "Teacher".
                if(firstName!=null && !firstName.isEmpty()) {
                    firstName = firstName.charAt(0) + ".";
                } else {
                    firstName = "Teacher";
                }

                if(lastName==null || lastName.isEmpty()) {
                    lastName = "";
                }

                // An empty or missing date stays empty; any other value is reformatted by
                // DateFormatter.
                if(dateAssigned==null || dateAssigned.isEmpty()) {
                    dateAssigned = "";
                } else {
                    dateAssigned = DateFormatter.getMMDDYYYYDate(dateAssigned);
                }

                HashMap instr = new HashMap<String, String>();
                instr.put("classroomId", classroomId);
                instr.put("classroomName", classroomName);
                instr.put("firstName", firstName);
                instr.put("lastName", lastName);
                instr.put("teacherId", teacherId);
                instr.put("dateAssigned", dateAssigned);
                instr.put("instructions", instructions);

                // Rows are keyed by teacherId and come newest first, so only the first row for
                // each teacher is kept.
                if (!instructionsMap.containsKey(teacherId)) {
                    // teacherList keeps first-seen order, so cards appear in order of each
                    // teacher's newest assignment; a null teacherId is kept once, since HashMap
                    // allows a null key.
                    teacherList.add(teacherId);
                    instructionsMap.put(teacherId, instr);
                }

                Log.i("Map", instructionsMap.toString());

            } while (cur.moveToNext());
        }

        // Closed on every path that got a cursor, including an empty result.
        if (cur != null) {
            cur.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.instructions_fragment, container, false);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.instructions_layout);
        // Clears any children the inflated layout already had, so only the cards added below are
        // shown.
        ll.removeAllViews();

        // Runs after onCreate, so it renders whatever teacherList and instructionsMap hold when
        // the view is built, one card per teacher.
        for(String teacher : teacherList) {
            HashMap<String,String> map = instructionsMap.get(teacher);
            // Skips ids that have no map entry.
            if(map == null) {
                continue;
            }

            String classroomName = map.get("classroomName");
            // With no last name this yields the initial or "Teacher" followed by a single space.
            String teacherName = map.get("firstName") + " " + map.get("lastName");
            String dateAssigned = map.get("dateAssigned");
            String instructions = map.get("instructions");

            // Inflated with no parent, so the card's root layout parameters are ignored and
            // addView gives it LinearLayout defaults.
            CardView instr = (CardView) inflater.inflate(R.layout.instructions_list, null);
            TextView assignedDate = (TextView) instr.findViewById(R.id.assigned_date);
            TextView instructionsText = (TextView) instr.findViewById(R.id.instructions_text);
            TextView teacherNameText = (TextView) instr.findViewById(R.id.teacher_name);
            TextView classroomNameText = (TextView) instr.findViewById(R.id.class_name);

            assignedDate.setText(dateAssigned);
            instructionsText.setText(instructions);
            teacherNameText.setText(teacherName);
            classroomNameText.setText(classroomName);
            ll.addView(instr);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Casting the host fails here if it does not implement OnInstructionsListener, and the
            // new message names the host.
            mCallback = (OnInstructionsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnInstructionsListener");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,"---------- onViewCreated");
    }

}
