/*
 * Lets a student write, save and review a response to an article's prompt for one of their
 * classrooms, or lets a teacher edit the article's prompt, reading and writing a local database by
 * sending raw SQL to a content provider. onCreate loads the user's active classrooms into
 * classroomList and classroomMap, and refreshClassroomMap gives each classroom a write status
 * derived from its stored answer: 0 for no text, 1 for a draft, 2 or 3 once completed.
 * onCreateView then builds a classroom picker, an editable answer view or a read-only review view,
 * and the chosen classroom, prompt and answer ids pass between methods both in fields and as tags
 * on the title view. The hosting activity must implement OnWriteListener; it supplies the article
 * and default prompt ids and receives status and focus updates. storeDB writes or deletes the
 * draft and, when online, also sends it to the server; it runs when the user switches classroom
 * and when the host calls reset.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.sync.PromptSync;
import com.dratavik.android.ui.CustomQuoteSpan;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Most methods call mCallback without a null check, so they rely on onAttach having run. Several
 * methods also read tags from tv_title, so the title must be found in onCreateView before any
 * create method runs.
 */
public class WriteFragment extends Fragment {
    private static final String TAG = WriteFragment.class.getSimpleName();

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    private int         mPage;
    /**
     * Reloaded from the callback by refreshClassroomMap and by every create method, and cleared by
     * reset.
     */
    private String      mArticleId;
    /**
     * Id of the classroom being written for; null or empty means no classroom is chosen yet, which
     * is the state the "other class" handlers and reset return to.
     */
    private String      mClassroomId;
    private String      mClassroomName;
    /**
     * Set by the create methods from the prompt queries, cleared in onPause and restored from the
     * title's tag_promptId in onResume; storeDB saves nothing while it is null.
     */
    private String      mPromptId;
    /**
     * Starts as the current timestamp from onCreate and is replaced by the stored answer's
     * dateCreated when one is loaded, so a re-saved draft keeps its first creation date.
     */
    private String      mDateCreated;
    private String      mLanguage;
    /**
     * Shown in reply headers; a picked classroom row replaces it with that row's "firstName
     * lastName" text.
     */
    private String      mTeacherName = "Teacher";
    /**
     * Text of the last loaded answer, used by isResponseChanged as the baseline; it is only set
     * when a non-empty answer is loaded.
     */
    private String      mPrevString;
    /**
     * A teacher's prompt text, copied from the editor in onPause and written back into the editor
     * in onResume.
     */
    private String      teacherPrompt;
    /**
     * Editor of the most recently built edit view; storeDB and isResponseChanged read from it.
     */
    EditText write_edit;
    /**
     * Besides showing the title, this view carries tags (classroom id, write status, answer id,
     * prompt id) that later methods read back.
     */
    private TextView    tv_title;
    private TextView    tv_other_class;

    /**
     * Assigned in onAttach from the host activity.
     */
    OnWriteListener mCallback;

    /**
     * Stores the page number in the arguments bundle so it survives the fragment being recreated
     * by the system.
     */
    public static WriteFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        WriteFragment fragment = new WriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Relies on the arguments set by newInstance; a fragment built another way has no bundle
        // here.
        mPage = getArguments().getInt(ARG_PAGE);

        Uri uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Active classrooms of the user (dateArchived IS NULL), left-joined to their teachers, so
        // a classroom with no teacher row still appears with null names and one with several
        // teachers appears once per teacher row.
        String query = "SELECT c.*, firstName, lastName FROM " +
                "(SELECT * FROM Classrooms WHERE userId = ? AND dateArchived IS NULL) c " +
                "LEFT JOIN ClassroomsTeachers ct " +
                "ON c.classroomId = ct.classroomId " +
                "ORDER BY classroomId";
        String selectionArgs[] = {AccountUtils.getUserId(getContext())};
        Cursor cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs, null);
        // classroomList is static, so it is cleared here before refilling to drop ids left by an
        // earlier instance.
        classroomList.clear();
        classroomMap.clear();
        if (cursor != null && cursor.getCount() > 0) {
            do {
                String classroomId = cursor.getString(cursor.getColumnIndex("classroomId"));
                // Rows without a classroom id are skipped and never enter the list or map.
                if (classroomId == null || classroomId.isEmpty()) {
                    continue;
                }
                String classroomName = cursor.getString(cursor.getColumnIndex("name"));
                String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                HashMap<String, String> record = new HashMap<>();
                record.put("classroomId", classroomId);
                record.put("name", classroomName);
                // Missing teacher names fall back to "Teacher" and an empty last name, so the
                // picker label reads "Teacher " rather than "null null".
                if (firstName == null || firstName.isEmpty()) {
                    firstName = "Teacher";
                }
                if (lastName == null || lastName.isEmpty()) {
                    lastName = "";
                }
                record.put("firstName", firstName);
                record.put("lastName", lastName);
                // Every classroom starts at status 0; refreshClassroomMap raises it for classrooms
                // that have a stored answer for the article.
                String status = String.valueOf(0);
                record.put("status", status);
                // The map is keyed by classroom id, so a classroom that appears on several teacher
                // rows keeps only the last row's names in the map, while the list gets one entry
                // per classroom.
                if (!classroomMap.containsKey(classroomId)) {
                    classroomList.add(classroomId);
                }
                classroomMap.put(classroomId, record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Default creation date for a new answer; createWriteEdit replaces it when an answer
        // already exists.
        mDateCreated = DateFormatter.getTimestamp0();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Captured before refreshClassroomMap reassigns mArticleId from the callback, so the later
        // comparison tells whether the article changed since this fragment last built its view.
        String tempId = mArticleId;

        Log.d(TAG, "onCreateView");
        // Loads current write statuses before deciding which view to build.
        refreshClassroomMap();

        View rootView = inflater.inflate(
                R.layout.write_fragment, container, false);
        tv_title = (TextView) rootView.findViewById(R.id.write_title);
        tv_other_class = (TextView) rootView.findViewById(R.id.other_class);
        final LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.write_layout);
        // Clears whatever the layout or an earlier build left so only the view chosen below is
        // shown.
        parentLayout.removeAllViews();
        final LayoutInflater tempInflater = inflater;
        boolean needChooseClassroom = false;
        // With more than one classroom the student must pick one unless a classroom is already
        // chosen for the same article.
        if (classroomMap.size() > 1) {
            needChooseClassroom = true;
        }

        // Teachers skip classroom choice and edit the article's prompt directly.
        if (AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_TEACHER) {
            Log.d(TAG, "write directly");
            tv_title.setText(R.string.edit_prompt);
            tv_other_class.setVisibility(View.GONE);
            // Empty classroom id and status 0 are tagged so later reads of these tags by storeDB
            // or the create methods find values rather than null.
            tv_title.setTag(R.id.tag_classroomId, "");
            tv_title.setTag(R.id.tag_writeStatus, 0);
            createTeacherEdit(inflater, parentLayout);
        }
        else {
            // A new choice is needed when no classroom is set or the article differs from the one
            // captured in tempId.
            if (mClassroomId == null || mClassroomId.isEmpty() || mArticleId == null || !mArticleId.equals(tempId)) {
                if (needChooseClassroom) {
                    tv_title.setText(R.string.write_choose_class);
                    tv_other_class.setVisibility(View.GONE);
                    createClassListView(inflater, parentLayout);
                }
                else if (classroomMap.size() == 1 && classroomList.size() == 1) {
                    mClassroomId = classroomList.get(0);
                    final HashMap<String, String> record = classroomMap.get(mClassroomId);
                    mClassroomName = record.get("name");
                    // The status string was set by onCreate or refreshClassroomMap, so it parses
                    // to 0 to 3.
                    int writeStatus = Integer.valueOf(record.get("status"));
                    tv_title.setText(mClassroomName);
                    tv_title.setTag(R.id.tag_classroomId, mClassroomId);
                    tv_title.setTag(R.id.tag_writeStatus, writeStatus);
                    tv_other_class.setVisibility(View.GONE);

                    // Completed answers (status 2 or 3) get the read-only review view; statuses 0
                    // and 1 get the editor.
                    if (writeStatus == 2 || writeStatus == 3) {
                        createWriteReview(inflater, parentLayout);
                    }
                    else {
                        createWriteEdit(inflater, parentLayout);
                    }
                }
                else {
                    // No classrooms: only the "choose class" title is shown and nothing is added
                    // below it.
                    tv_title.setText(R.string.write_choose_class);
                }
            }
            else {
                // Same classroom and article as before: the view is rebuilt for it, keeping
                // mClassroomName from the earlier choice.
                Log.d(TAG, "write directly");
                // Assumes the previously chosen classroom is still among the loaded classrooms.
                final HashMap<String, String> record = classroomMap.get(mClassroomId);
                int writeStatus = Integer.valueOf(record.get("status"));
                tv_title.setText(mClassroomName);
                tv_title.setTag(R.id.tag_classroomId, mClassroomId);
                tv_title.setTag(R.id.tag_writeStatus, writeStatus);
                // The "other class" link is only offered when there is more than one classroom to
                // switch to.
                if (needChooseClassroom == true) {
                    tv_other_class.setVisibility(View.VISIBLE);
                    tv_other_class.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Like the picker's own "other class" handler, this one calls
                            // storeDB before clearing the ids.
                            if (mCallback != null) {
                                mCallback.onWriteEditFocus(false);
                            }
                            storeDB();
                            mPromptId = null;
                            mClassroomId = null;
                            parentLayout.removeAllViews();
                            tv_title.setText(R.string.write_choose_class);
                            tv_other_class.setVisibility(View.GONE);
                            createClassListView(tempInflater, parentLayout);
                        }
                    });
                }

                if (writeStatus == 2 || writeStatus == 3) {
                    createWriteReview(inflater, parentLayout);
                }
                else {
                    createWriteEdit(inflater, parentLayout);
                }
            }
        }

        return rootView;
    }

    /**
     * Rebuilds the picker: tells the host status 2, reloads statuses, then adds one inflated row
     * per classroom in classroomList order, each showing an initial, name, teacher and a status
     * marker.
     */
    private void createClassListView(LayoutInflater inflater, final LinearLayout parentLayout) {
        if (mCallback != null) {
            mCallback.onWriteStatus(2);
        }
        refreshClassroomMap();
        for (String classroomId : classroomList) {
            HashMap<String, String> record = classroomMap.get(classroomId);
            String classroomName = record.get("name");
            String firstName = record.get("firstName");
            String lastName = record.get("lastName");
            // Teacher label shown under the classroom name and later used as mTeacherName in reply
            // headers.
            String classroomExtra = firstName + " " + lastName;
            int writeStatus = Integer.valueOf(record.get("status"));
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.write_class_entry, null);
            TextView icon = (TextView) layout.findViewById(R.id.classroom_icon);
            TextView classroomNameTextView = (TextView) layout.findViewById(R.id.classroom_name);
            TextView teacherNameTextView = (TextView) layout.findViewById(R.id.classroom_extra);
            TextView status_submit = (TextView) layout.findViewById(R.id.write_status_submit);
            TextView status_pending = (TextView) layout.findViewById(R.id.write_status_pending);
            TextView status_saved = (TextView) layout.findViewById(R.id.write_status_saved);
            TextView status_revise = (TextView) layout.findViewById(R.id.write_status_revise);
            status_revise.setTypeface(FontManager.getTypeface(getContext(), "fonts/fontawesome-webfont.ttf"));
            TextView status_score = (TextView) layout.findViewById(R.id.write_status_score);
            // Status 2 shows the score when the record has one, otherwise the "submitted" marker.
            if (writeStatus == 2) {
                String score = record.get("score");
                if (score == null) {
                    status_revise.setVisibility(View.GONE);
                    status_score.setVisibility(View.GONE);
                    status_submit.setVisibility(View.VISIBLE);
                }
                else {
                    status_revise.setVisibility(View.GONE);
                    status_submit.setVisibility(View.GONE);
                    // Stored scores 0, 1 and 2 are shown out of three; "1" becomes "2/3", and any
                    // other value is shown as stored.
                    if (score.equals("0")) {
                        score = "1/3";
                    }
                    else if (score.equals("1")) {
                        score = "2/3";
                    }
                    else if (score.equals("2")) {
                        score = "3/3";
                    }
                    status_score.setText(score);
                    status_score.setVisibility(View.VISIBLE);
                }
                status_pending.setVisibility(View.GONE);
                status_saved.setVisibility(View.GONE);
            }
            else if (writeStatus == 3) {
                status_submit.setVisibility(View.GONE);
                status_revise.setVisibility(View.GONE);
                status_score.setVisibility(View.GONE);
                status_pending.setVisibility(View.VISIBLE);
                status_saved.setVisibility(View.GONE);
            }
            else if (writeStatus == 1){
                AccountUtils.getProfileId(getContext());
                boolean has_revise = MyApp.isResponseAnswerHasRevision(getActivity(), mArticleId, classroomId);
                if (has_revise == true) {
                    status_revise.setVisibility(View.VISIBLE);
                    status_saved.setVisibility(View.GONE);
                }
                else {
                    status_revise.setVisibility(View.GONE);
                    status_saved.setVisibility(View.VISIBLE);
                }
                status_submit.setVisibility(View.GONE);
                status_score.setVisibility(View.GONE);
                status_pending.setVisibility(View.GONE);
            }
            else {
                status_submit.setVisibility(View.GONE);
                status_revise.setVisibility(View.GONE);
                status_score.setVisibility(View.GONE);
                status_pending.setVisibility(View.GONE);
                status_saved.setVisibility(View.GONE);
            }
            // Uses the first letter of the class name as the icon; an empty or missing name leaves
            // it blank.
            String iconText = UIUtils.initial(classroomName);

            icon.setText(iconText);
            classroomNameTextView.setText(classroomName);
            teacherNameTextView.setText(classroomExtra);

            // The row's values are stored as tags so the shared click handler reads the clicked
            // row's data from the view it receives.
            layout.setTag(R.id.tag_classroomId, classroomId);
            layout.setTag(R.id.tag_classroomName, classroomName);
            layout.setTag(R.id.tag_teacherName, classroomExtra);
            layout.setTag(R.id.tag_writeStatus, writeStatus);

            // Choosing a row records the classroom and teacher, swaps the list for that
            // classroom's edit or review view and offers the "other class" link.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, (String) v.getTag(R.id.tag_classroomName));
                    mClassroomName = (String) v.getTag(R.id.tag_classroomName);
                    mTeacherName = (String) v.getTag(R.id.tag_teacherName);
                    int writeStatus = (int) v.getTag(R.id.tag_writeStatus);
                    mClassroomId = (String) v.getTag(R.id.tag_classroomId);

                    parentLayout.removeAllViews();
                    tv_title.setText(mClassroomName);
                    tv_title.setTag(R.id.tag_classroomId, mClassroomId);
                    tv_title.setTag(R.id.tag_writeStatus, writeStatus);

                    tv_other_class.setVisibility(View.VISIBLE);
                    // Returns to the picker; storeDB runs before mClassroomId and mPromptId are
                    // cleared because it saves nothing once either is null.
                    tv_other_class.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCallback != null) {
                                mCallback.onWriteEditFocus(false);
                            }
                            storeDB();
                            mPromptId = null;
                            mClassroomId = null;
                            parentLayout.removeAllViews();
                            tv_title.setText(R.string.write_choose_class);
                            tv_other_class.setVisibility(View.GONE);
                            createClassListView(inflater, parentLayout);
                        }
                    });
                    // The status read from the row's tag picks the view, as in onCreateView: 2 or
                    // 3 review, otherwise edit.
                    if (writeStatus == 2 || writeStatus == 3) {
                        createWriteReview(inflater, parentLayout);
                    }
                    else {
                        createWriteEdit(inflater, parentLayout);
                    }
                }
            });

            parentLayout.addView(layout);
        }
    }

    /**
     * Builds the answer editor: reports the tagged status, finds the prompt (a classroom-specific
     * one first, then the host's default), loads the newest stored answer, shows the revision
     * history and watches edits to update the host's status.
     */
    private void createWriteEdit(LayoutInflater inflater, LinearLayout parentLayout) {
        Log.d(TAG, "createWriteEdit");
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.write_edit, null);
        TextView question = (TextView) ll.findViewById(R.id.write_question);
        // The tagged status is passed on so the host reflects the chosen classroom's state before
        // any typing.
        if (tv_title != null) {
            int writeStatus = (int)tv_title.getTag(R.id.tag_writeStatus);
            if (mCallback != null) {
                mCallback.onWriteStatus(writeStatus);
            }
        }

        write_edit = (EditText) ll.findViewById(R.id.write_edit);
        // Returning false leaves the touch unconsumed, so the EditText still gets focus and the
        // cursor while the host is told editing started.
        write_edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCallback != null) {
                    mCallback.onWriteEditFocus(true);
                }
                return false;
            }
        });
        mArticleId = mCallback.getArticleId();
        // The classroom id comes from the title tag, which the caller set just before this call.
        mClassroomId = (String) tv_title.getTag(R.id.tag_classroomId);
        Log.d(TAG, "createWriteEdit mArticleId " + mArticleId);
        String articlePromptId = mCallback.getDefaultPromptId();
        String text = "";

        Uri uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Prompts linked to this article whose teacher teaches the chosen classroom; only the
        // first returned row is used.
        String query = "SELECT p.*, a.constructedResponsePromptArticleId AS prompArticleId, a.constructedResponsePromptId AS promptId, a.articleId AS promptArticleArticleId, a.dateCreated AS promptArticleDateCreated, c.classroomId AS articleClassroomId FROM "
                                + "ConstructedResponsePrompt p "
                                + "JOIN ConstructedResponsePromptArticles a ON "
                                + "a.constructedResponsePromptId = p.constructedResponsePromptId "
                                + " LEFT JOIN ClassroomsTeachers ct ON p.teacherId = ct.teacherId "
                                + " LEFT JOIN Classrooms c ON ct.classroomId = c.classroomId "
                                + "WHERE promptArticleArticleId = ? AND articleClassroomId = ?";
        String selectionArgs[] = {mArticleId, mClassroomId};
        Cursor cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            mPromptId = cursor.getString(cursor.getColumnIndex("constructedResponsePromptId"));
            text = cursor.getString(cursor.getColumnIndex("text"));
        }
        cursor.close();

        // Because mPromptId is only assigned when a query returns a row, a non-empty value left
        // from an earlier view also skips this fallback to the default prompt.
        if (mPromptId == null || mPromptId.isEmpty()) {
            query = "SELECT * FROM ConstructedResponsePrompt WHERE constructedResponsePromptId = ?";
            uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
            String selectionArgs2[] = {articlePromptId};
            cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs2, null);
            if (cursor != null && cursor.getCount() > 0) {
                text = cursor.getString(cursor.getColumnIndex("text"));
                mPromptId = articlePromptId;
            }
            cursor.close();
        }

        Log.d(TAG, "get text " + text);
        question.setText(text);
        question.setTypeface(null,Typeface.BOLD);

        uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Answers are ordered by id descending, so the row read is the one with the highest id.
        query = "SELECT * FROM ConstructedResponseAnswer WHERE articleId = ? AND studentId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC";
        // Reset first so a classroom without an answer does not keep the answer id tagged for a
        // previous classroom.
        tv_title.setTag(R.id.tag_constructedResponseId, "");
        selectionArgs = new String[]{mArticleId, AccountUtils.getProfileId(getContext()), mClassroomId};
        Log.d(TAG, "mArticleId, studentId, classroomId " + Arrays.toString(selectionArgs));
        cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Keeps the existing answer's creation date for the next storeDB.
            mDateCreated = cursor.getString(cursor.getColumnIndex("dateCreated"));
            String answer = cursor.getString(cursor.getColumnIndex("text"));
            String constructedResponseId = cursor.getString(cursor.getColumnIndex("constructedResponseAnswerId"));

            if (answer != null && !answer.isEmpty()) {
                write_edit.setText(answer);
                // Records the loaded text so isResponseChanged compares against it.
                mPrevString = answer;
            }
            if (constructedResponseId == null || constructedResponseId.isEmpty()) {
                constructedResponseId = "";
            }
            // storeDB reads this id to replace the same answer row and to send it to the server.
            tv_title.setTag(R.id.tag_constructedResponseId, constructedResponseId);
        }
        cursor.close();

        /*  display revise reply state */
        TextView reply_title = (TextView) ll.findViewById(R.id.reply_title);
        SpannableStringBuilder reply = new SpannableStringBuilder();
        // Appends every submitted answer and teacher reply for this article and classroom; the
        // title stays hidden when nothing was appended.
        fillRevise(reply, mTeacherName);
        if (reply == null || reply.length() == 0) {
            reply_title.setVisibility(View.GONE);
        }
        else {
            Log.d(TAG, "revise: " + reply);
            reply_title.setText(reply);
            reply_title.setVisibility(View.VISIBLE);
        }

        write_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text reports status 0 to the host and an empty editor reports 2.
                if (s != null) {
                        if (!s.toString().isEmpty()) {
                            mCallback.onWriteStatus(0);
                        }
                        else {
                            mCallback.onWriteStatus(2);
                        }
                }
                else {
                    mCallback.onWriteStatus(2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        String text1 = write_edit.getText().toString();
        // Loaded text leaves the tagged status in place; an empty editor reports 2, as the watcher
        // would.
        if (text1 == null || text1.isEmpty()) {
            mCallback.onWriteStatus(2);
        }
        // Saved so onResume can restore mPromptId after onPause clears it.
        tv_title.setTag(R.id.tag_promptId, mPromptId);
        parentLayout.addView(ll);
    }

    /**
     * Builds the teacher's prompt editor: the editor holds the prompt itself, taken from the
     * offline copy in MyApp when present, otherwise from the database.
     */
    private void createTeacherEdit(LayoutInflater inflater, LinearLayout parentLayout) {
        Log.d(TAG, "createTeacherEdit");
        mArticleId = mCallback.getArticleId();
        Log.d(TAG, "createTeacherEdit mArticleId " + mArticleId);
        String prompt = MyApp.getOfflinePrompt(mArticleId);
        boolean hasPrompt = false;
        if (prompt != null && !prompt.isEmpty()) {
            hasPrompt = true;
        }
        // No offline prompt reports status 2; an existing offline prompt reports 0.
        if (mCallback != null && hasPrompt == false) {
            mCallback.onWriteStatus(2);
        }
        else {
            mCallback.onWriteStatus(0);
        }
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.write_edit, null);
        TextView question = (TextView) ll.findViewById(R.id.write_question);
        // The question and reply areas are hidden and the label changed, since the teacher edits
        // the prompt text directly.
        question.setVisibility(View.GONE);
        TextView reply = (TextView) ll.findViewById(R.id.reply_title);
        reply.setVisibility(View.GONE);
        TextView response = (TextView) ll.findViewById(R.id.new_response);
        response.setText("Your Prompt");

        write_edit = (EditText) ll.findViewById(R.id.write_edit);
        write_edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCallback != null) {
                    mCallback.onWriteEditFocus(true);
                }
                return false;
            }
        });

        String articlePromptId = mCallback.getDefaultPromptId();
        String text = "";

        Uri uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Any prompt linked to this article, without a classroom filter; only the first row is
        // used.
        String query = "SELECT p.*, a.constructedResponsePromptArticleId AS prompArticleId, a.constructedResponsePromptId AS promptId, a.articleId AS promptArticleArticleId, a.dateCreated AS promptArticleDateCreated FROM "
                                + "ConstructedResponsePrompt p "
                                + "JOIN ConstructedResponsePromptArticles a ON "
                                + "a.constructedResponsePromptId = p.constructedResponsePromptId AND promptArticleArticleId = ?";
        String selectionArgs[] = {mArticleId};
        Cursor cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            mPromptId = cursor.getString(cursor.getColumnIndex("constructedResponsePromptId"));
            text = cursor.getString(cursor.getColumnIndex("text"));
        }
        cursor.close();

        // Falls back to the default prompt's text, but here mPromptId becomes an empty string
        // rather than the default id.
        if (mPromptId == null || mPromptId.isEmpty()) {
            query = "SELECT * FROM ConstructedResponsePrompt WHERE constructedResponsePromptId = ?";
            uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
            String selectionArgs2[] = {articlePromptId};
            cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs2, null);
            if (cursor != null && cursor.getCount() > 0) {
                text = cursor.getString(cursor.getColumnIndex("text"));
                mPromptId = "";
            }
            cursor.close();
        }
        // An offline prompt replaces whatever text the database gave.
        if (hasPrompt == true) {
            Log.d(TAG, "use offline stored text");
            text = prompt;
        }
        Log.d(TAG, "get text " + text);
        // Kept so onResume can restore the editor and compare later edits against it.
        teacherPrompt = text;
        write_edit.setText(text);
        write_edit.setTypeface(null,Typeface.BOLD);

        tv_title.setTag(R.id.tag_promptId, mPromptId);

        parentLayout.addView(ll);
    }

    /**
     * Builds the read-only view of a completed answer: same prompt lookup as createWriteEdit, then
     * the teacher's response header and the submission and reply history.
     */
    private void createWriteReview(LayoutInflater inflater, LinearLayout parentLayout) {
        Log.d(TAG, "createWriteReview");
        // Reloads statuses before the view is built.
        refreshClassroomMap();
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.write_review, null);
        TextView question = (TextView) ll.findViewById(R.id.write_question);
        LinearLayout teacher_reply = (LinearLayout) ll.findViewById(R.id.teacher_reply);
        TextView reply_title = (TextView) ll.findViewById(R.id.reply_title);

        if (tv_title != null) {
            // The tagged status is passed on to the host, as in createWriteEdit.
            int writeStatus = (int)tv_title.getTag(R.id.tag_writeStatus);
            if (mCallback != null) {
                mCallback.onWriteStatus(writeStatus);
            }
        }

        mArticleId = mCallback.getArticleId();
        mClassroomId = (String) tv_title.getTag(R.id.tag_classroomId);
        Log.d(TAG, "createWriteReview mArticleId " + mArticleId);
        String articlePromptId = mCallback.getDefaultPromptId();
        String text = "";

        Uri uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        String query = "SELECT p.*, a.constructedResponsePromptArticleId AS prompArticleId, a.constructedResponsePromptId AS promptId, a.articleId AS promptArticleArticleId, a.dateCreated AS promptArticleDateCreated, c.classroomId AS articleClassroomId FROM "
                + "ConstructedResponsePrompt p "
                + "JOIN ConstructedResponsePromptArticles a ON "
                + "a.constructedResponsePromptId = p.constructedResponsePromptId "
                + " LEFT JOIN ClassroomsTeachers ct ON p.teacherId = ct.teacherId "
                + " LEFT JOIN Classrooms c ON ct.classroomId = c.classroomId "
                + "WHERE promptArticleArticleId = ? AND articleClassroomId = ?";
        String selectionArgs[] = {mArticleId, mClassroomId};
        Cursor cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            mPromptId = cursor.getString(cursor.getColumnIndex("constructedResponsePromptId"));
            text = cursor.getString(cursor.getColumnIndex("text"));
        }
        cursor.close();

        if (mPromptId == null || mPromptId.isEmpty()) {
            query = "SELECT * FROM ConstructedResponsePrompt WHERE constructedResponsePromptId = ?";
            uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
            String selectionArgs2[] = {articlePromptId};
            cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs2, null);
            if (cursor != null && cursor.getCount() > 0) {
                text = cursor.getString(cursor.getColumnIndex("text"));
                mPromptId = articlePromptId;
            }
            cursor.close();
        }

        Log.d(TAG, "get text " + text);
        question.setText(text);
        question.setTypeface(null,Typeface.BOLD);

        uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Joins the student's answers for this article and classroom to their reviews and the
        // classroom's teachers; the join conditions sit in WHERE, so only answers with a review
        // row in a classroom with a teacher row come back.
        query = "SELECT w.*, lastName, firstName FROM "
                + "(SELECT a.*, r.text teacherText, score, dateShared FROM "
                                + "(SELECT * FROM ConstructedResponseAnswer WHERE articleId = ? AND studentId = ? AND classroomId = ?) AS a "
                                + "LEFT JOIN ConstructedResponseAnswerReview AS r WHERE a.constructedResponseAnswerId = r.constructedResponseAnswerId) AS w "
                + "LEFT JOIN ClassroomsTeachers AS c "
                + "WHERE w.classroomId = c.classroomId";
        selectionArgs = new String[]{mArticleId, AccountUtils.getProfileId(getContext()), mClassroomId};
        Log.d(TAG, "mArticleId, studentId, classroomId " + Arrays.toString(selectionArgs));
        cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            String teacherText = cursor.getString(cursor.getColumnIndex("teacherText"));
            String score = cursor.getString(cursor.getColumnIndex("score"));
            String dateShared = cursor.getString(cursor.getColumnIndex("dateShared"));

            // A teacher response is shown when there is reply text, or a score with a non-empty
            // shared date.
            boolean _flag = false;
            if (teacherText != null && !teacherText.isEmpty()) {
                _flag = true;
            }
            else if (score != null && dateShared != null && !dateShared.isEmpty()) {
                _flag = true;
            }
            if (_flag == true) {
                // Shared date is reformatted before display; with no date the header shows
                // "(null)".
                if (dateShared != null) {
                    dateShared = DateFormatter.getMMDDYYYYDate(dateShared);
                }
                SpannableStringBuilder reply = new SpannableStringBuilder();
                // Header such as "Teacher's Response (date)": the name part normal, the bracketed
                // date italic.
                reply.append(mTeacherName + "'s Response ");
                int spanEnd = reply.length();
                reply.setSpan(new StyleSpan(Typeface.NORMAL), 0, spanEnd, 0);
                reply.append("(" + dateShared + ")");
                reply.setSpan(new StyleSpan(Typeface.ITALIC), spanEnd, reply.length(), 0);
                reply_title.setText(reply);
                if (score != null && !score.equals("0") && !score.equals("1") && !score.equals("2")) {
                    score = "";
                }

                // The reply block is shown only when the flag above was set; with no rows its
                // visibility is left as the layout has it.
                teacher_reply.setVisibility(View.VISIBLE);
            }
            else {
                teacher_reply.setVisibility(View.GONE);
            }
        }
        cursor.close();

        SpannableStringBuilder reply_new = new SpannableStringBuilder();
        // reply_title is reused: a non-empty history replaces the response header set above and an
        // empty one hides the title.
        fillRevise(reply_new, mTeacherName);
        if (reply_new == null || reply_new.length() == 0) {
            reply_title.setVisibility(View.GONE);
        }
        else {
            reply_title.setText(reply_new);
            reply_title.setVisibility(View.VISIBLE);
        }

        parentLayout.addView(ll);
    }

    /**
     * Appends to reply one quoted block per submitted answer for the current article and
     * classroom, followed by the teacher's reply block when the answer has a shared date; neither
     * query filters by student.
     */
    public void fillRevise(SpannableStringBuilder reply, String teacherName) {
        // display response and review
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        String select = "SELECT * from ConstructedResponseAnswer "
                + "WHERE articleId = ? AND classroomId = ?";
        String selectionArgs[] = {mArticleId, mClassroomId};
        Log.d(TAG, "mArticleId, mClassroomId " + Arrays.toString(selectionArgs));
        Cursor c = getActivity().getContentResolver().query(uri, null, select, selectionArgs, null);
        // The first query only tests whether any answer exists and is closed before the detailed
        // query runs.
        if (c != null && c.getCount() > 0) {
            c.close();
            uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
            // Only answers with a completion date (submitDate) are listed, each with its optional
            // review text, shared date and score.
            select = "SELECT ans.constructedResponsePromptId, ans.text submit, ans.dateCompleted submitDate, rev.text reply, rev.dateShared replyDate, rev.score FROM ConstructedResponseAnswer ans "
                    + "LEFT JOIN ConstructedResponseAnswerReview rev "
                    + "ON ans.constructedResponseAnswerId = rev.constructedResponseAnswerId "
                    + "WHERE articleId = ? AND classroomId = ? AND submitDate IS NOT NULL";
            String selectionArgs2[] = {mArticleId, mClassroomId};
            Log.d(TAG, "mArticleId, mClassroomId " + Arrays.toString(selectionArgs2));
            Cursor cursor = getActivity().getContentResolver().query(uri, null, select, selectionArgs2, null);

            if (cursor != null && cursor.getCount() > 0) {
                do {
                    // A missing answer or submit date becomes a single space so the appended text
                    // contains no "null".
                    String submit = (cursor.getString(cursor.getColumnIndex("submit")) != null) ?
                            cursor.getString(cursor.getColumnIndex("submit")) : " ";
                    String submitDate = (cursor.getString(cursor.getColumnIndex("submitDate")) != null) ?
                            DateFormatter.getMMDDYYTime(cursor.getString(cursor.getColumnIndex("submitDate"))) : " ";
                    // A missing reply date stays null, which skips the whole reply block below.
                    String replyDate = (cursor.getString(cursor.getColumnIndex("replyDate")) != null) ?
                            DateFormatter.getMMDDYYTime(cursor.getString(cursor.getColumnIndex("replyDate"))) : null;
                    String score = cursor.getString(cursor.getColumnIndex("score"));
                    boolean has_score = false;
                    // The literal string "null" is treated like a missing score.
                    if (score != null && score.length()>0 && !score.equals("null")) {
                        has_score = true;
                    }
                    // Reply text of a single space counts as no reply; with no score a revise
                    // request is shown instead, and with a score nothing is shown.
                    String reply2 = (cursor.getString(cursor.getColumnIndex("reply")) != null && !cursor.getString(cursor.getColumnIndex("reply")).equals(" ")) ?
                            cursor.getString(cursor.getColumnIndex("reply")) : null;
                    if (reply2 == null) {
                        if (has_score == false) {
                            reply2 = "Please revise your response for resubmission.";
                        }
                        else {
                            reply2 = "";
                        }
                    }

                    // quoteStart marks where this block begins so the quote span covers heading,
                    // date and text. On an empty builder "Your submitted response " is bold over 0
                    // to 24 and the date plus "\n\n" is italic from 24 onward.
                    int start = reply.length();
                    int quoteStart = start;
                    reply.append("Your submitted response ");
                    int end = reply.length();
                    reply.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                    reply.append(submitDate + "\n\n");
                    start = end;
                    end = reply.length();
                    reply.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
                    reply.append(submit + "\n");
                    // Quote bar in the app's primary color over the submission block.
                    reply.setSpan(new CustomQuoteSpan(Color.WHITE, ContextCompat.getColor(getContext(), R.color.primary), 8, 32), quoteStart, reply.length(), 0);
                    // Blank line after the span separates blocks.
                    reply.append("\n");
                    if (replyDate != null) {
                        start = reply.length();
                        quoteStart = start;
                        reply.append(teacherName + "'s Reply ");
                        end = reply.length();
                        reply.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                        reply.append(replyDate + "\n");
                        start = end;
                        end = reply.length();
                        reply.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
                        if (has_score == true) {
                            start = reply.length();
                            // Stored scores 0 to 2 are shown as 1 to 3, so "2" gives "Your score:
                            // 3"; other values are shown as stored.
                            if (score.equals("0")) {
                                score = "1";
                            } else if (score.equals("1")) {
                                score = "2";
                            } else if (score.equals("2")) {
                                score = "3";
                            }
                            reply.append("Your score: " + score);
                            // The blank-line separator is added only when reply text follows the
                            // score.
                            if (reply2 != null && !reply2.isEmpty()) {
                                reply.append("\n\n");
                            }
                            end = reply.length();
                            reply.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                        }
                        else {
                            // Without a score only a newline separates the date from the reply
                            // text.
                            reply.append("\n");
                        }
                        reply.append(reply2 + "\n");
                        // Quote bar in black over the whole reply block, from the teacher heading
                        // to the reply text.
                        reply.setSpan(new CustomQuoteSpan(Color.WHITE, Color.BLACK, 8, 32), quoteStart, reply.length(), 0);
                        reply.append("\n\n");
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        else {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the prompt id that onPause cleared, but only while a classroom is chosen.
        if (tv_title != null && mClassroomId != null) {
            mPromptId = (String) tv_title.getTag(R.id.tag_promptId);
        }

        // For a teacher, the editor is refilled with the prompt text saved in onPause, and edits
        // are then watched against that text.
        if (AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_TEACHER && write_edit != null && teacherPrompt != null) {
            write_edit.setText(teacherPrompt);
            write_edit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.d(TAG, "");
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null) {
                        String newString = s.toString();
                        // Status 0 only when the text is non-empty and differs from teacherPrompt;
                        // unchanged or empty text reports 2.
                        if (!newString.equals(teacherPrompt) && mCallback != null && !newString.isEmpty()) {
                            mCallback.onWriteStatus(0);
                        } else {
                            mCallback.onWriteStatus(2);
                        }
                        // An emptied teacher editor shows the teacher hint.
                        if ((newString == null || newString.isEmpty()) && AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_TEACHER) {
                            write_edit.setHint(R.string.edit_teacher_hint);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // A teacher's unsaved prompt text is kept so onResume can put it back.
        if (AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_TEACHER && write_edit != null) {
            teacherPrompt = write_edit.getText().toString();
        }
        // Clearing the prompt id makes storeDB a no-op until onResume or a create method restores
        // it.
        mPromptId = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement OnWriteListener; otherwise attaching fails with a
            // ClassCastException naming the context.
            mCallback = (OnWriteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnWriteListener");
        }
    }

    /**
     * Host contract: receives write statuses (0 to 3) and editor focus changes, and supplies the
     * article id, default prompt id and language.
     */
    public interface OnWriteListener {
        public void onWriteStatus(int status);
        public void onWriteEditFocus(boolean focus);
        public String getArticleId();
        public String getDefaultPromptId();
        public String getLauguage();
    }

    private void storeDB() {
        Log.d(TAG, "storeDB");
        // Nothing is stored without an editor, prompt, classroom and article. onPause clearing
        // mPromptId therefore blocks saving until onResume or a rebuilt view restores it.
        if (write_edit == null || write_edit.getText() == null || mPromptId == null || mClassroomId == null || mArticleId == null) return;

        // Completed answers (status 2 or 3) are never overwritten from here.
        if (tv_title != null) {
            int tempStatus = (int) tv_title.getTag(R.id.tag_writeStatus);
            if (tempStatus == 2 || tempStatus == 3) return;
        }

        String text = write_edit.getText().toString();
        // Non-empty text is saved as a draft; empty text deletes the stored answers for this
        // article and classroom.
        if (text != null && !text.isEmpty()) {
            Log.d(TAG, "storeDB " + text);

            // Once MyApp reports the response as submitted for this article and classroom, the
            // draft is left as stored.
            if (MyApp.isResponseSubmitted(getActivity(), mArticleId, mClassroomId) == true) {
                Log.d(TAG, "storeDB, already submitted, do nothing");
                return;
            }

            // Empty when createWriteEdit found no earlier answer; it is passed to the database and
            // server as is.
            String constructedResponseId = (String) tv_title.getTag(R.id.tag_constructedResponseId);

            Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
            // Twelve placeholders: ten values plus the article and classroom of the subselect,
            // which carries over the mConstructedResponseAnswerId of the newest existing answer.
            // dateCompleted is null and synchStatus "1", so refreshClassroomMap reads the row back
            // as status 1.
            String insertOrReplace = "INSERT OR REPLACE INTO ConstructedResponseAnswer "
                    + "(constructedResponseAnswerId, constructedResponsePromptId, "
                    + "text, dateCreated, dateModified, dateCompleted, articleId, "
                    + "classroomId, studentId, synchStatus, "
                    + " mConstructedResponseAnswerId) "
                    + "VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "(SELECT mConstructedResponseAnswerId FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC LIMIT 1))";
            String selectionArgs[] = {constructedResponseId == null ? "" : constructedResponseId, mPromptId, text, mDateCreated,
                    DateFormatter.getTimestamp0(), null, mArticleId, mClassroomId,
                    AccountUtils.getProfileId(getContext()),
                    "1",
                    mArticleId, mClassroomId
            };
            Log.d(TAG, "storeDB " + Arrays.toString(selectionArgs));
            Cursor cursor = getActivity().getContentResolver().query(uri, null, insertOrReplace, selectionArgs, null);
            cursor.close();

            // When online the draft is also sent as JSON with snake_case keys; "id" is included
            // only when an answer id is known.
            if (NetUtil.isOnline(getActivity())) {
                // insert or update to server
                String dateModified = DateFormatter.getTimestamp0();
                HashMap<String, String> record = new HashMap<>();
                record.put("date_modified", dateModified);
                record.put("classroom_id", mClassroomId);
                record.put("prompt_id", mPromptId);
                record.put("article_id", mArticleId);
                record.put("text", text);
                if (constructedResponseId != null && !constructedResponseId.isEmpty()) {
                    record.put("id", constructedResponseId);
                }

                JSONObject json = new JSONObject(record);
                String body = json.toString();
                Log.d(TAG, body);

                PromptSync promptSync = new PromptSync(getActivity());
                promptSync.sync(body, constructedResponseId, null);
            }
        }
        else {
            Log.d(TAG, "remove response");
            Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
            String select = "DELETE FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ?";
            String selectionArgs[] = {mArticleId, mClassroomId};
            Log.d(TAG, "storeDB " + Arrays.toString(selectionArgs));
            Cursor cursor = getActivity().getContentResolver().query(uri, null, select, selectionArgs, null);
            cursor.close();

            // Sets the cached status back to 0 so the picker shows no marker for this classroom.
            HashMap<String, String> record = classroomMap.get(mClassroomId);
            String status = String.valueOf(0);
            record.put("status", status);
            classroomMap.put(mClassroomId, record);
        }
    }

    /**
     * classroomList is static and shared by all instances, holding classroom ids in load order;
     * classroomMap is per instance and maps each id to its record of names, answer fields and
     * status.
     */
    static ArrayList<String> classroomList = new ArrayList<>();
    HashMap<String, HashMap<String, String>> classroomMap = new HashMap<>();

    /**
     * Resets every cached record to no answer and status 0, then reloads the article and language
     * from the host and rebuilds the records of classrooms that have an answer for this article.
     */
    private void refreshClassroomMap() {
        for(String classroomId : classroomMap.keySet()) {
            HashMap<String, String> record = classroomMap.get(classroomId);
            record.put("text", "");
            record.put("synchStatus", "0");
            record.put("constructedResponseAnswerId", "");
            record.put("dateCompleted", "");
            String status = String.valueOf(0);
            record.put("status", status);
            classroomMap.put(classroomId, record);
        }
        mArticleId = mCallback.getArticleId();
        mLanguage = mCallback.getLauguage();

        Uri uriList = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // The user's active classrooms and teachers, inner-joined to this article's answers and
        // left-joined to any scored review; classrooms without an answer return no row and keep
        // the reset values.
        String query = "SELECT * FROM "
                + "(SELECT c.*, firstName, lastName FROM "
                    + "(SELECT * FROM Classrooms WHERE userId = ? AND dateArchived IS NULL) c "
                    + "LEFT JOIN ClassroomsTeachers ct "
                    + "ON c.classroomId = ct.classroomId "
                    + "ORDER BY classroomId) cl "
                + "JOIN (SELECT * FROM ConstructedResponseAnswer WHERE articleId = ?) cra "
                + "ON cl.classroomId = cra.classroomId "
                + "LEFT JOIN (SELECT constructedResponseAnswerId, score from ConstructedResponseAnswerReview WHERE score IS NOT NULL) AS crar "
                + "ON cra.constructedResponseAnswerId = crar.constructedResponseAnswerId";
        String selectionArgs[] = {AccountUtils.getUserId(getContext()), mArticleId};

        Cursor cursor = getActivity().getContentResolver().query(uriList, null, query, selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {
            do {
                String classroomId = cursor.getString(cursor.getColumnIndex("classroomId"));
                String classroomName = cursor.getString(cursor.getColumnIndex("name"));
                String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                String text = cursor.getString(cursor.getColumnIndex("text"));
                String synchStatus = cursor.getString(cursor.getColumnIndex("synchStatus"));
                String score = cursor.getString(cursor.getColumnIndex("score"));
                String constructedResponseAnswerId = cursor.getString(cursor.getColumnIndex("constructedResponseAnswerId"));
                String dateCompleted = cursor.getString(cursor.getColumnIndex("dateCompleted"));

                int writeStatus;
                // Status from the answer: no text gives 0; text without dateCompleted gives 1; a
                // completed answer gives 2 when synchStatus is "0", and 3 for any other or null
                // synchStatus.
                if (text == null || text.isEmpty()) {
                    writeStatus = 0;
                }
                else {
                    if (dateCompleted == null || dateCompleted.isEmpty()) {
                        writeStatus = 1;
                    }
                    else {
                        if (synchStatus != null && synchStatus.equals("0")) {
                            writeStatus = 2;
                        }
                        else {
                            writeStatus = 3;
                        }
                    }
                }
                HashMap<String, String> record = new HashMap<>();
                record.put("classroomId", classroomId);
                record.put("name", classroomName);
                record.put("firstName", firstName);
                record.put("lastName", lastName);
                record.put("text", text);
                record.put("synchStatus", synchStatus);
                record.put("constructedResponseAnswerId", constructedResponseAnswerId);
                record.put("dateCompleted", dateCompleted);
                String status = String.valueOf(writeStatus);
                record.put("status", status);
                // The score key is written only when a scored review exists, which is what
                // createClassListView checks for status 2.
                if (score != null) {
                    record.put("score", score);
                }
                // Several rows for one classroom (several answers or teachers) overwrite each
                // other, so the last row wins.
                classroomMap.put(classroomId, record);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Compares the editor with the last loaded answer; write_edit must already exist. When no
     * non-empty answer was loaded, mPrevString is null and any editor content, even empty, counts
     * as changed.
     */
    public boolean isResponseChanged() {
        String curString = write_edit.getText().toString();
        if (curString == null && mPrevString == null) {
            return false;
        }
        if (curString == null || mPrevString == null) {
            return true;
        }
        return !curString.equals(mPrevString);
    }

    public void reset() {
        Log.d(TAG, "reset");
        // Saves before the ids are cleared, because storeDB writes nothing once any of them is
        // null.
        storeDB();
        mArticleId = null;
        mPromptId = null;
        mClassroomId = null;
    }
}
