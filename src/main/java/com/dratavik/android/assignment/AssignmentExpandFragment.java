/*
 * Shows a student's assignments, or independent work when the classroom id is "0", as an
 * expandable list in which each group row is an article header and each child row holds that
 * article's scores. Loader -1 loads the group cursor. When the adapter asks for a group's
 * children, getChildrenCursor records header id → position in mGroupMap and starts a loader whose
 * id is that header id, and onLoadFinished uses the map to hand the result back to the adapter.
 * Child rows run several synchronous provider queries while binding: quiz, write, annotation and
 * power-word scores. A local "msg_sync" broadcast, debounced by a Timer, reloads the groups; for
 * independent work, setValue gathers header ids not yet stored in ArticleHeaders and
 * doLazyDownload fetches them a page at a time as rows come into view.
 */
package com.dratavik.android.assignment;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.binder.InstructionsDialogFragment;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.sync.ArticleHeaderSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.Constants;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.ScoreUtil;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One set of loader callbacks serves both kinds of loader: id -1 is the group loader, and any
 * other id is a child loader whose id is an article header id.
 */
public class AssignmentExpandFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = AssignmentExpandFragment.class.getSimpleName();
    /**
     * Both holders are shared fields that get reassigned on every bind, so each one points only at
     * the row bound most recently; read them only inside getGroupView and getChildView.
     */
    GroupViewHolder mGroupHolder;
    ChildViewHolder mChildHolder;
    private MyExpandableListAdapter mAdapter;
    private QueryHandler mQueryHandler;
    /**
     * Tokens that QueryHandler uses to tell a group result from a child result.
     */
    private final static int TOKEN_GROUP = 0;
    private final static int TOKEN_CHILD = 1;
    /**
     * Chooses the assignment set: "0" means independent work; any other value is sent as the
     * classroom argument of the group query. It is set by setValue and read by onCreateLoader and
     * onLoadFinished, so it must be set before loader -1 is created.
     */
    String classroomId;

    /**
     * Header ids still to be fetched for independent work, newest-viewed first. mDownloadOffset is
     * the index of the next id to fetch and only ever grows as pages are taken.
     */
    ArrayList<String> mIdsToDownloaded = new ArrayList<String>();
    int mDownloadOffset = 0;
    /**
     * Screen width in pixels, captured in onCreate and used as the image_size value of image URLs
     * built from a header id.
     */
    private int screenW;


    /**
     * Columns named for the group query. getGroupView also reads category, lexile, grade, image
     * and alternate-language columns, so the provider must return those too or getColumnIndex
     * gives -1 and the read fails.
     */
    private static final String[] GROUP_PROJECTION = new String[]{
            "articleHeaderId",
            "title",
    };

    /**
     * Columns named for child queries. getChildView also reads lexileLevel, gradeLevel,
     * articleHeaderId and dateLastViewed from the child cursor.
     */
    private static final String[] CHILD_PROJECTION = new String[]{
            "readingTime",
            "articleId"
    };

    /**
     * Debounce timer for sync broadcasts. A cancelled Timer cannot schedule again, which is why
     * the receiver replaces it before every schedule.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay, in milliseconds.
     */
    private final long INPUT_DELAY = 2000;

    /**
     * A non -1 id is a child loader: its id, an article header id, is the only selection argument.
     * The -1 id is the group loader, filtered by the user's soft grade and then classroomId. The
     * selection clause is null in both cases; only the arguments vary.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        if (id != -1) {
            Log.d("TAG", "onCreateLoader -1 for loader_id " + id);
            Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getAssignmentDataArticleRead");
            String[] selArgs = {String.valueOf(id)};
            cursorLoader = new CursorLoader(
                    getActivity(),   // Parent activity context
                    uri,        // Table to query
                    CHILD_PROJECTION,     // Projection to return
                    null,            // No selection clause
                    selArgs,            // selection arguments
                    null             // Default sort order
            );
        }else{
            Log.d("TAG", "onCreateLoader for loader_id " + id);
            Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getAssignments");
            // classroomId must already be set by setValue, otherwise a null argument goes into the
            // query.
            String[] selArgs = {AccountUtils.getSoftGrade(getContext()), classroomId};
            Log.d("TAG", "onCreateLoader for loader_id " + selArgs.toString());
            cursorLoader = new CursorLoader(
                    getActivity(), // Parent activity context
                    uri,        // Table to query
                    GROUP_PROJECTION,     // Projection to return
                    null,             // No selection clause
                    selArgs,              // selection arguments
                    null             // Default sort order
            );
        }
        return cursorLoader;
    }

    /**
     * The receiver listens only while the fragment is resumed, paired with the unregister in
     * onPause; the expand button in getGroupView also unregisters it and registers it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("msg_sync"));
    }
    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending debounced reload so it does not fire while paused; the receiver builds
        // a fresh Timer next time a message arrives.
        timer.cancel();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

    }


    /**
     * Debounces sync broadcasts: each matching message cancels the pending reload and schedules a
     * new one INPUT_DELAY later, so a burst causes a single reload. Example: messages at 0 s and
     * 1.5 s leave one reload at 3.5 s. Only msg_state 17 and 21 trigger this; a missing extra
     * reads as -1 and is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int msg_state = intent.getIntExtra("msg_state", -1);
            if(msg_state == 17 || msg_state == 21){
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, so the loader calls are
                        // posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An existing group loader is restarted so a fresh query runs;
                                // initLoader on its own would reuse the loader's existing data
                                // instead of querying again.
                                Loader child_Loader = getLoaderManager().getLoader(-1);
                                if(child_Loader != null && !child_Loader.isReset()) {
                                    getLoaderManager().restartLoader(-1, null, AssignmentExpandFragment.this);
                                }else{
                                    getLoaderManager().initLoader(-1, null, AssignmentExpandFragment.this);
                                }

                            }
                        });
                    }
                }, INPUT_DELAY);
            }

        }
    };
    /**
     * Routes each finished cursor by loader id: child results go to their group's children, and
     * loader -1 sets the group cursor and updates the empty-state label.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        // The result is wrapped before it is given to the adapter, in both branches.
        MyCursorWrapper cursorWrapper = new MyCursorWrapper(data, 0);
        if(id != -1){
            if(!data.isClosed()) {

                try {
                    // The loader id is a header id, and mGroupMap turns it into the group position
                    // recorded by getChildrenCursor. A missing entry unboxes to a
                    // NullPointerException, as does a null mAdapter after onDestroyView; both are
                    // logged and the result is dropped.
                    HashMap<Integer, Integer> mGroupMap = mAdapter.getGroupMap();
                    int groupPos = mGroupMap.get(id);
                    Log.d("TAG", "onLoadFinished() for groupPos " +data.toString());
                    mAdapter.setChildrenCursor(groupPos, cursorWrapper);
                }catch (NullPointerException e){
                    Log.w("OnLOADFINISHED", "Adapter expired, try again on the next query: " + e.getMessage());
                }
            }
        }else{
            // With at least one row the label is made INVISIBLE, so it keeps its space. With no
            // rows it shows one of two messages, chosen by whether this is independent work ("0")
            // or a classroom.
            TextView tvEmpty = (TextView) getActivity().findViewById(R.id.empty);
            if (data != null && data.getCount() >= 1) {
                tvEmpty.setVisibility(View.INVISIBLE);
            } else{
                if(classroomId.equals("0")) {
                    tvEmpty.setText(R.string.binder_empty_independent_work);
                }else{
                    tvEmpty.setText(R.string.binder_empty_assignments);
                }
                tvEmpty.setVisibility(View.VISIBLE);
            }
                // The group cursor is set in both cases, so an empty result also empties the list.
                mAdapter.setGroupCursor(cursorWrapper);
        }

    }

    /**
     * Lets go of cursors the loader is about to close. Child loader ids are passed to
     * setChildrenCursor, with a NullPointerException from a cleared adapter logged and ignored;
     * the group loader clears the group cursor only while the adapter still exists.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if(id != -1) {
            try {
                mAdapter.setChildrenCursor(id, null);
            }catch (NullPointerException e){
                Log.w("onLOADERreset", "Adapter expired, try again on the next query: " + e.getMessage());
            }
        }
        else{
            if(mAdapter != null){
                Log.i("CRASH", "HERE?");
                mAdapter.setGroupCursor(null);
            }
        }
    }


    /**
     * Synchronous query on the calling thread. The selection holds a whole SQL statement whose
     * CASE yields 1 when an Assignments row for this header has non-null, non-empty instructions,
     * and 0 otherwise. The method returns true on the first row reading "1", and false when there
     * are no rows or none reads "1". Unlike getInstructions, it does not filter by classroom or by
     * hidden date.
     */
    public boolean hasArticleInstructions(String articleHeaderId){
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/hasArticleInstructions");
        String[] selArgs = {articleHeaderId};
        Cursor cAssignment = getActivity().getContentResolver().query(uri, null, "SELECT CASE WHEN (SELECT " +
                "instructions FROM Assignments WHERE Assignments." +
                "articleHeaderId = ? AND " +
                "instructions IS NOT NULL AND " +
                "instructions != '') IS NOT NULL " +
                "THEN 1 ELSE 0 END AS hasInstructions", selArgs, null);
        if (cAssignment != null && cAssignment.getCount() > 0) {
            do {
                String hasInstructions = cAssignment.getString(cAssignment.getColumnIndex("hasInstructions"));
                /*if instructions column exists return 1 (true) else return 0 (false) */
                if(hasInstructions.equalsIgnoreCase("1")){
                    cAssignment.close();
                    return true;
                }

            } while (cAssignment.moveToNext());
        }
        cAssignment.close();
        return false;
    }

    /**
     * Loads the visible assignment (dateHidden null) for this header in this classroom, joined
     * with classroom and teacher names. Every row overwrites the same keys, and rows come newest
     * first, so with several rows the map ends up holding the oldest row's values. Returns an
     * empty map when nothing matches; getGroupView relies on that to hide the instructions button.
     */
    private HashMap<String, String> getInstructions(String articleHeaderId, String classroomId){
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getArticleInstructions");
        String[] selArgs = {classroomId, articleHeaderId};
        Cursor cAssignment = getActivity().getContentResolver().query(uri,
                null,
                "SELECT " +
                    "asi.articleHeaderId AS articleHeaderId, " +
                    "asi.instructions AS instructions, " +
                    "asi.classroomId AS classroomId, " +
                    "c.name AS classroomName, " +
                    "ct.firstName AS firstName, " +
                    "ct.lastName AS lastName, " +
                    "ct.teacherId AS teacherId, " +
                    "asi.dateAssigned AS dateAssigned, " +
                    "asi.dateHidden AS dateHidden " +
                    "FROM Assignments asi " +
                    "LEFT JOIN ArticleHeaders ah ON ah.articleHeaderId = asi.articleHeaderId " +
                    "LEFT JOIN Classrooms c ON c.classroomId = asi.classroomId " +
                    "LEFT JOIN ClassroomsTeachers ct ON ct.classroomId = asi.classroomId " +
                    "WHERE asi.dateHidden IS NULL AND asi.classroomId = ? AND asi.articleHeaderId = ? AND asi.instructions IS NOT NULL " +
                    "ORDER BY dateAssigned DESC",
                selArgs, null);
        HashMap<String, String> instructionsInfo = new HashMap<>();
        instructionsInfo.clear();
        if (cAssignment != null && cAssignment.getCount() > 0) {
            do {
                String classroomIdValue = cAssignment.getString(cAssignment.getColumnIndex("classroomId"));
                String classroomName = cAssignment.getString(cAssignment.getColumnIndex("classroomName"));
                String teacherFirstName = cAssignment.getString(cAssignment.getColumnIndex("firstName"));
                String teacherLastName = cAssignment.getString(cAssignment.getColumnIndex("lastName"));
                String teacherIdValue = cAssignment.getString(cAssignment.getColumnIndex("teacherId"));
                String dateAssigned = cAssignment.getString(cAssignment.getColumnIndex("dateAssigned"));
                String assignmentNotes = cAssignment.getString(cAssignment.getColumnIndex("instructions"));
                // These fallbacks keep the click handler's "initial. last name" string buildable:
                // a missing first name becomes "Teacher" and a missing last name becomes "",
                // giving "T. ".
                if(teacherFirstName ==null || teacherFirstName.isEmpty()){
                    teacherFirstName = "Teacher";
                }
                if(teacherLastName == null|| teacherLastName.isEmpty()){
                    teacherLastName = "";
                }

                // Non-empty dates are reformatted through DateFormatter; null or empty becomes an
                // empty string so the dialog shows nothing.
                if(dateAssigned != null && !dateAssigned.isEmpty()){
                    dateAssigned = DateFormatter.getMMDDYYYYDate(dateAssigned);
                }else{
                    dateAssigned = "";
                }
                instructionsInfo.put("classroomId", classroomIdValue);
                instructionsInfo.put("classroomName", classroomName);
                instructionsInfo.put("firstName", teacherFirstName);
                instructionsInfo.put("lastName", teacherLastName);
                instructionsInfo.put("teacherId", teacherIdValue);
                instructionsInfo.put("dateAssigned", dateAssigned);
                instructionsInfo.put("instructions", assignmentNotes);
                Log.i("Map", instructionsInfo.toString());
            } while (cAssignment.moveToNext());
        }
        cAssignment.close();
        return instructionsInfo;
    }


    /**
     * Computes the power-word score for one article: it queries every non-archived vocabulary
     * activity and its answers for all articles under the header, keeps only the rows for
     * articleId, and passes the correct count and question count to ScoreUtil. Returns -1 when
     * there is nothing to score, which the child row shows as "-".
     */
    public int getPwScore(String articleHeaderId, String articleId){
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        String[] selArgs = {articleHeaderId};
        Cursor cpwCursor = getActivity().getContentResolver().query(uri,
                null,
                "SELECT sv.*, " +
                "sva.studentVocabularyAnswerId, " +
                "sva.studentVocabularyActivityId AS answerStudentVocabularyActivityId, " +
                "sva.quizQuestionId, " +
                "sva.answerChoiceId, " +
                "sva.dateAnswered, " +
                "sva.isCorrect, " +
                "sva.dateCreated AS answerDateCreated, " +
                "sva.dateModified AS answerDateModified, " +
                "(SELECT COUNT(quizId) FROM QuizQuestions WHERE quizId = " +
                "(SELECT quizId FROM QuizQuestions " +
                "WHERE quizQuestionId = sva.quizQuestionId)) AS numberOfVocabularyActivityQuestions " +
                "FROM StudentVocabularyActivities sv " +
                "LEFT JOIN StudentVocabularyAnswers sva on sva.studentVocabularyActivityId = sv.studentVocabularyActivityId " +
                "WHERE sv.articleId IN(SELECT articleId FROM Articles WHERE articleHeaderId = ?) AND sv.dateArchived IS NULL",
                selArgs,
                null);
        // -1 means "no rows" and is reset to 0 once rows exist. Either way, a value still at 0 or
        // below after the loop (no matching article, or a zero question count) returns -1.
        int totalVocabQuestions = -1;
        int totalVocabCorrect = 0;
        String vocabActivityId = null;
        if (cpwCursor != null && cpwCursor.getCount() > 0) {
            totalVocabQuestions = 0;
            do {
                String studentArticleId = cpwCursor.getString(cpwCursor.getColumnIndex("articleId"));
                if (studentArticleId != null) {
                    // The match is case-insensitive, and rows for other articles under the same
                    // header are skipped. Each matching row is one answer, so correct answers are
                    // counted row by row while the activity id and question count are overwritten
                    // with each match. Example: 4 matching rows, 3 with isCorrect 1 and a question
                    // count of 5, lead to determineScore(id, 3, 5).
                    if (studentArticleId.equalsIgnoreCase(articleId)) {
                        vocabActivityId = cpwCursor.getString(cpwCursor.getColumnIndex("studentVocabularyActivityId"));
                        totalVocabQuestions = cpwCursor.getInt(cpwCursor.getColumnIndex("numberOfVocabularyActivityQuestions"));
                        if (cpwCursor.getInt(cpwCursor.getColumnIndex("isCorrect")) == 1) {
                            totalVocabCorrect++;
                        }
                    }
                }
            } while (cpwCursor.moveToNext());
        }
        cpwCursor.close();
        if(totalVocabQuestions <= 0){
            return -1;
        }else {
            return ScoreUtil.determineScore(vocabActivityId, totalVocabCorrect, totalVocabQuestions);
        }
    }

    /**
     * Generic reader for one result row: the last row wins for every key. An empty countColumn or
     * idColumn leaves out the "count" or "writeAnswerId" key, so callers pass "" for columns their
     * query lacks. With no rows the Bundle is empty and every getString returns null, which
     * getChildView reads as "not done". The cursor is closed in finally even if a column lookup
     * throws.
     */
    private Bundle getData(String uri, String[] selArgs, String columnName, String dateColumn, String countColumn, String idColumn){
        Bundle bundle = new Bundle();
        Uri urlPath = Uri.parse("content://com.dratavik.android.dbprovider" + uri);
        Cursor c = getContext().getContentResolver().query(urlPath, null, null, selArgs,null);
        try {
            if (c != null && c.getCount() >= 1) {
                do {
                    String value = c.getString(c.getColumnIndex(columnName));
                    String date = c.getString(c.getColumnIndex(dateColumn));
                    if(!countColumn.isEmpty()) {
                        String count = c.getString(c.getColumnIndex(countColumn));
                        bundle.putString("count", count);
                    }
                    bundle.putString("value", value);
                    bundle.putString("dateValue", date);
                    if(!idColumn.isEmpty()) {
                        String answerId = c.getString(c.getColumnIndex(idColumn));
                        bundle.putString("writeAnswerId", answerId);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bundle;
    }

    /**
     * Single-column version of getData: it puts the last row's value under "value" and leaves the
     * Bundle empty when there are no rows.
     */
    private Bundle getAnnotationData(String uri, String[] selArgs, String columnName){
        Bundle bundle = new Bundle();
        Uri urlPath = Uri.parse("content://com.dratavik.android.dbprovider" + uri);
        Cursor c = getContext().getContentResolver().query(urlPath, null, null, selArgs,null);
        try {
            if (c != null && c.getCount() >= 1) {
                do {
                    String value = c.getString(c.getColumnIndex(columnName));
                    bundle.putString("value", value);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bundle;
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached once, because getGroupView and the click handlers build image URLs from it.
		screenW = UIUtils.getScreenWidth();

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout params are not applied and the view is
        // not attached here.
        View root = inflater.inflate(R.layout.assignment_list, null);
        ExpandableListView expandableListView = (ExpandableListView)root.findViewById(R.id.expandable_list);
        expandableListView.setEmptyView(root.findViewById(android.R.id.empty));
        // The adapter starts with no cursor; the group cursor arrives through loader -1 and child
        // cursors through the per-header loaders. The fragment is passed in so the adapter can
        // start child loaders with it as their callbacks.
        mAdapter = new MyExpandableListAdapter(getActivity(),
                R.layout.assignment_expand_group, R.layout.assignment_expand_item,
                new String[]{"title"}, new int[]{R.id.assignment_title},
                new String[]{"articleId"}, new int[]{R.id.work_lexile},
                this, expandableListView);

        expandableListView.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void onStart() {
        // The group loader is started here rather than in onCreateView, so it is restarted each
        // time the fragment becomes visible again.
        super.onStart();
        Log.i("ONSTART", "START");
        // Start or restart the group loader, identified by ID -1
        Loader group_Loader = getLoaderManager().getLoader(-1);
        if(group_Loader != null && !group_Loader.isReset()) {
            getLoaderManager().restartLoader(-1, null, this);
        }else{
            getLoaderManager().initLoader(-1, null, this);
        }

    }


    /**
     * Detaches the group cursor and drops the adapter, but only when the adapter still held a
     * cursor. Child results that arrive later end up in onLoadFinished's NullPointerException
     * handling.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mAdapter.getCursor() != null){
            mAdapter.changeCursor(null);
            mAdapter = null;

        }
    }

    /**
     * Stores the classroom id. For independent work ("0") it also queues header ids that still
     * need to be fetched, then fetches the first page. It uses getContext(), so it must be called
     * while the fragment is attached.
     */
    public void setValue(String cId){
        classroomId = cId;

        if(classroomId != null && classroomId.equals("0")){
            Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
            // For each header it keeps the student's most recently viewed article row. It excludes
            // headers whose assignment has been hidden and headers already present in
            // ArticleHeaders, newest view first, so only headers with no local copy are queued.
            Cursor data = getContext().getContentResolver().query(uri, null,"SELECT sa.articleHeaderId" +
                    " FROM StudentArticles sa " +
                    "INNER JOIN (SELECT articleHeaderId, MAX(dateLastViewed) AS maxDateLastViewed " +
                    "FROM StudentArticles GROUP BY articleHeaderId) groupedStudentArticles " +
                    "ON sa.articleHeaderId = groupedStudentArticles.articleHeaderId " +
                    "AND sa.dateLastViewed = groupedStudentArticles.maxDateLastViewed " +
                    "WHERE sa.articleHeaderId NOT IN (SELECT a.articleHeaderId FROM Assignments a WHERE a.dateHidden IS NOT NULL) " +
                    "AND sa.articleHeaderId NOT IN (SELECT articleHeaderId FROM ArticleHeaders) " +
                    "ORDER BY sa.dateLastViewed DESC", null, null);
            if (data != null && data.getCount() > 0) {
                do {
                    String articleHeaderId = data.getString(data.getColumnIndex("articleHeaderId"));
                    mIdsToDownloaded.add(articleHeaderId);
                } while (data.moveToNext());
            }
            data.close();
            // Paging starts from the beginning: the first page is fetched now, and later pages are
            // fetched when getGroupView reaches them.
            mDownloadOffset = 0;
            if (!mIdsToDownloaded.isEmpty()) {
                doLazyDownload();
            }
        }
    }


    /**
     * Fetches the next page of queued header ids on a background thread, and does nothing when
     * offline. Each call advances mDownloadOffset by the page size, so repeated calls walk through
     * the list until it is used up.
     */
    private void doLazyDownload() {
        if (!NetUtil.isOnline(getContext())) {
            return;
        }

        new Thread() {
            public void run() {
                if (!mIdsToDownloaded.isEmpty() && mDownloadOffset < mIdsToDownloaded.size()) {
                    HashSet mIdsToDownload = new HashSet();
                    // The page is capped at the ids that remain. Example: with numArticlesPerPage
                    // 10, 25 ids and offset 20, size is 5 and the offset ends at 25.
                    int size = Math.min(Constants.numArticlesPerPage, (mIdsToDownloaded.size() - mDownloadOffset));

                    for (int i = 0; i < size; i++) {
                        mIdsToDownload.add(mIdsToDownloaded.get(mDownloadOffset++));
                    }

                    // The HashSet drops repeated ids within a page before the fetch, and an empty
                    // page skips the sync entirely.
                    if (!mIdsToDownload.isEmpty())
                        new ArticleHeaderSync(getContext()).fetch(mIdsToDownload);
                }
                // The flag is set after every run on the thread, even when no ids remained.
                AccountUtils.setDownloadAllwork(getContext(), true);
            }
        }.start();
    }


    /**
     * Tree adapter whose group rows are article headers and whose child rows show that header's
     * scores. Children are not queried here; they are loaded asynchronously through the fragment's
     * loaders and pushed back in with setChildrenCursor.
     */
    public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

        private LayoutInflater inflater;
        private AssignmentExpandFragment mActivity;
        /**
         * Maps header id → group position. It is written in getChildrenCursor and read by
         * onLoadFinished to route each child cursor to the right group.
         */
        protected final HashMap<Integer, Integer> mGroupMap;
        ExpandableListView mExpandListView;
        public MyExpandableListAdapter(Context context, int groupLayout, int childLayout,
                                       String[] groupFrom, int[] groupTo, String[] childrenFrom,
                                       int[] childrenTo, AssignmentExpandFragment activity, ExpandableListView expandableListView) {
            // Passing a null cursor means the list stays empty until loader -1 delivers.
            super(context, null, groupLayout, groupFrom, groupTo, childLayout, childrenFrom,
                    childrenTo);
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mActivity = activity;
            mGroupMap = new HashMap<Integer, Integer>();
            mExpandListView =  expandableListView;
        }

        public HashMap<Integer, Integer> getGroupMap() {
            return mGroupMap;
        }

        /**
         * CursorTreeAdapter calls this when a group's children are needed. It returns null so the
         * group starts with no children, and the child loader later supplies them through
         * onLoadFinished → setChildrenCursor. Restarting an existing loader forces a fresh query
         * on each call.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            int groupPos = groupCursor.getPosition();
            int groupId =groupCursor.getInt(groupCursor.getColumnIndex("articleHeaderId"));
            mGroupMap.put(groupId, groupPos);
            Loader child_Loader = getLoaderManager().getLoader(groupId);
            if(child_Loader != null && !child_Loader.isReset()) {
                mActivity.getLoaderManager().restartLoader(groupId, null, mActivity);
            }else{
                mActivity.getLoaderManager().initLoader(groupId, null, mActivity);
            }
            return null;
        }


        /**
         * Binds one article-header row: image, title, category, assigned date, read state and the
         * instructions button. The row click opens ArticleActivity. For independent work it also
         * triggers the next page fetch.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            // for independent work, fetch the next page of article headers when it comes into view
            if (classroomId != null && classroomId.equals("0")) {
                // This fires at each page boundary that has not been fetched yet. Example: with a
                // page size of 10 and offset 20, showing position 20 fetches the next page; once
                // the offset reaches 30, position 20 no longer triggers a fetch.
                if (groupPosition % Constants.numArticlesPerPage == 0 && groupPosition >= mDownloadOffset) {
                    doLazyDownload();
                }
            }
            View itemView;
                // The holder is created only for a newly inflated row and reused through the view
                // tag afterwards.
                if (convertView == null) {
                    itemView = inflater.inflate(R.layout.assignment_expand_group, parent, false);
                    mGroupHolder = new GroupViewHolder();
                    mGroupHolder.imageView = (ImageView) itemView.findViewById(R.id.assignment_img);
                    mGroupHolder.tv_title = (TextView) itemView.findViewById(R.id.assignment_title);
                    mGroupHolder.red_dot = itemView.findViewById(R.id.assignment_red_dot);
                    mGroupHolder.tv_category = (TextView) itemView.findViewById(R.id.assignment_category);
                    mGroupHolder.tv_offline = (TextView) itemView.findViewById(R.id.card_offline);
                    // Icon font for the offline, feature and instructions labels.
                    mGroupHolder.tv_offline.setTypeface(FontManager.getTypeface(getContext(),
                            "fonts/fontawesome-webfont.ttf"));
                    mGroupHolder.tv_feature = (TextView) itemView.findViewById(R.id.card_feature);
                    mGroupHolder.tv_feature.setTypeface(FontManager.getTypeface(getContext(),
                            "fonts/fontawesome-webfont.ttf"));
                    mGroupHolder.tv_date = (TextView) itemView.findViewById(R.id.assignment_date);
                    mGroupHolder.iv_expand= (ImageView) itemView.findViewById(R.id.expand_btn);
                    mGroupHolder.tv_short_instructions = (TextView) itemView.findViewById(R.id.instructions_text);
                    mGroupHolder.instructions_button = (TextView) itemView.findViewById(R.id.instructions_button);
                    mGroupHolder.instructions_button.setTypeface(FontManager.getTypeface(getActivity(),
                            "fonts/fontawesome-webfont.ttf"));
                    mGroupHolder.instructions_container= (RelativeLayout) itemView.findViewById(R.id.instructions_container);
                    itemView.setTag(mGroupHolder);

                } else {
                    itemView = convertView;
                    mGroupHolder = (GroupViewHolder) convertView.getTag();
                }

            // The listener is rebuilt on every bind, so the isExpanded and groupPosition it
            // captures match this row. Expanding cancels any pending reload and stops listening
            // for sync broadcasts; collapsing starts listening again.
            mGroupHolder.iv_expand.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("CLICK", "GROUP");
                    if(isExpanded){
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("msg_sync"));
                        mExpandListView.collapseGroup(groupPosition);
                    }else{
                        timer.cancel();
                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
                        mExpandListView.expandGroup(groupPosition);
                    }
                }
            });

            if (isExpanded) {
                mGroupHolder.iv_expand.setImageResource(R.drawable.ic_expand_less);

            } else {
                mGroupHolder.iv_expand.setImageResource(R.drawable.ic_expand_more);

            }

            // getGroup moves the group cursor to this position, so every read below is for this
            // row.
            Cursor cursor = getGroup(groupPosition);
            final String articleHeaderId = cursor.getString(cursor.getColumnIndex("articleHeaderId"));
            String alterArticleHeaderId = cursor.getString(cursor.getColumnIndex("englishArticleHeaderId"));
            String alterLanguage = cursor.getString(cursor.getColumnIndex("spanishArticleHeaderId"));
            // Picks the alternate-language article and this article's language. Example: header 42
            // with Spanish id 43 gives alter 43 and "en". Header 43 with no Spanish id and English
            // id 42 gives alter 42 and "es". When the only id set equals this header, alter is ""
            // and language stays "en".
            String language = "en";

            //Choose the correct altern articleHeaderId that matches the alterLanguage of the app
            if (alterLanguage != null && !alterLanguage.isEmpty()) {
                if (!articleHeaderId.equals(alterLanguage)) {
                    language = "en";
                    alterArticleHeaderId = alterLanguage;
                } else {
                    alterArticleHeaderId = "";
                }
            } else if (alterArticleHeaderId != null && !alterArticleHeaderId.isEmpty()) {
                //There is an alterate, now check the language this article is in
                if (!articleHeaderId.equals(alterArticleHeaderId)) {
                    language = "es";
                } else {
                    //When the articleHeaderId == alterArticleHeaderId
                    alterArticleHeaderId = "";
                }
            } else {
                //This article doesn't have alternates at all
                alterArticleHeaderId = "";
            }

            int hasPowerWords = cursor.getInt(cursor.getColumnIndex("articleHasArticleWords"));
            // The feature label shows only when the account holds the power-words licence and the
            // header has article words (flag 1).
            if(AccountUtils.getPowerwordsLicense()) {
                if (hasPowerWords == 1) {
                    mGroupHolder.tv_feature.setVisibility(View.VISIBLE);
                } else {
                    mGroupHolder.tv_feature.setVisibility(View.GONE);
                }
            }else{
                mGroupHolder.tv_feature.setVisibility(View.GONE);
            }


            final String lexile = cursor.getString(cursor.getColumnIndex("lexileLevel"));
            String grade = cursor.getString(cursor.getColumnIndex("gradeLevel"));
            // Builds a three-digit grade prefix: "5" → "105", "12" → "112", and null or empty →
            // "100". It is later joined with the lexile level.
            String soft_grade = (grade != null && !grade.isEmpty()) ? ((grade.length() == 1) ? "10" + grade : "1" + grade) : "100";
            final String title = cursor.getString(cursor.getColumnIndex("title"));

            //If instructions are available, show the instructions button and add on click listeners to send data to dialog fragment
            if(hasArticleInstructions(articleHeaderId)){
                mGroupHolder.instructions_button.setVisibility(View.VISIBLE);
                mGroupHolder.instructions_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Instructions are queried again at click time, so the dialog shows the
                    // current data rather than what was there at bind time.
                    HashMap<String, String> instructions = getInstructions(articleHeaderId, classroomId);
                    String assignmentInstructions = instructions.get("instructions");
                    String classroomName = instructions.get("classroomName");
                    String teacherName = instructions.get("firstName");
                    // Teacher name becomes the first initial plus the last name: "Ann" and "Lee"
                    // give "A. Lee", and the fallback gives "T. ".
                    teacherName = teacherName.charAt(0)+". "+instructions.get("lastName");
                    String dateAssigned = instructions.get("dateAssigned");
                        Bundle bundle = new Bundle();
                        bundle.putString("instructions", assignmentInstructions);
                        bundle.putString("classroomName", classroomName);
                        bundle.putString("teacherName", teacherName);
                        bundle.putString("dateAssigned", dateAssigned);
                        bundle.putString("articleTitle", title);
                    FragmentManager fm = getFragmentManager();
                    InstructionsDialogFragment fragment = InstructionsDialogFragment.newInstance(bundle);
                    fragment.show(fm, "Instructions Frag");
                }
            });
            }else{
                mGroupHolder.instructions_button.setVisibility(View.GONE);
            }
            //Hide the instructions button if none are available
            if(getInstructions(articleHeaderId, classroomId).size() == 0){
                mGroupHolder.instructions_button.setVisibility(View.GONE);
            }

            mGroupHolder.tv_title.setText(title);

            final String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
            // A null category colour falls back to a fixed hex colour; Color.parseColor throws
            // IllegalArgumentException on a malformed string.
            final String catColor = (cursor.getString(cursor.getColumnIndex("categoryHexColor")) == null) ? "#2a94d6" : cursor.getString(cursor.getColumnIndex("categoryHexColor"));


            mGroupHolder.tv_category.setText(categoryName);
            mGroupHolder.tv_category.setTextColor(ColorStateList.valueOf(Color.parseColor(catColor)));

            // A null image is replaced by a URL built from the header id and screen width; a value
            // without "https" in it is treated as a path and prefixed with the image host.
            String imgSrc = cursor.getString(cursor.getColumnIndex("image"));
            if (imgSrc == null) {
                imgSrc = "https://images.example/v1/image/" + articleHeaderId + "?image_size=" + screenW;
            } else {
                if (!imgSrc.contains("https"))
                    imgSrc = "https://api.images.example/" + imgSrc;
            }

            // A final copy is kept so the value can go into the click intent.
            final String imageUrl = imgSrc;
            Uri imgUri = Uri.parse(imgSrc);
            GlideApp.with(getActivity())
                    .load(imgUri)
                    .placeholder(R.drawable.placeholder_articles)
                    .error(R.drawable.placeholder_articles)
                    .centerCrop()
                    .into(mGroupHolder.imageView);




            String dateString = "";
            // The index must be above 0, so the column must exist and not be the first one;
            // otherwise the date text is left empty.
            if (cursor.getColumnIndex("dateAssigned") > 0) {
                String date = cursor.getString(cursor.getColumnIndex("dateAssigned"));
                if(date != null && !date.isEmpty()){
                    dateString = getContext().getString(R.string.assigned) + " " + DateFormatter.getMMDDYYYYDate(date);
                }
            }
            mGroupHolder.tv_date.setText(dateString);
            final Context context = itemView.getContext();
            // The intent is built at bind time from this row's values and started from the row
            // click listener below.
            final Intent intent = new Intent(context, ArticleActivity.class);
            intent.putExtra("articleHeaderId", articleHeaderId);
            intent.putExtra("alterArticleHeaderId", alterArticleHeaderId);
            intent.putExtra("language", language);
            intent.putExtra("title", title);
            intent.putExtra("imageUrl", imageUrl);
            intent.putExtra("category", categoryName);
            intent.putExtra("catColor", catColor);
            // Soft grade and lexile are joined, for example "105" + "850" → "105850".
            intent.putExtra("grade_lexile", soft_grade + lexile);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HashMap<String, String> dimensions = new HashMap<String, String>();
                    dimensions.put("article_header_id", articleHeaderId);
                    TrackingManager.trackEvent("article_viewed_from_binder", dimensions);
                    context.startActivity(intent);
                }
            });

            // Check if the article has been read already
            String studentArticleId = null;
            // A row counts as read when the cursor has a non-empty studentArticleId column.
            if (cursor.getColumnIndex("studentArticleId") != -1) {
                studentArticleId = cursor.getString(cursor.getColumnIndex("studentArticleId"));
            }
            if (studentArticleId != null && !studentArticleId.isEmpty()) {
                // Read rows are greyed out, with the red_dot hidden and the expand button shown.
                mGroupHolder.red_dot.setVisibility(View.INVISIBLE);
                mGroupHolder.tv_title.setTextColor(Color.GRAY);
                mGroupHolder.iv_expand.setVisibility(View.VISIBLE);
                mGroupHolder.tv_date.setTextColor(Color.GRAY);
            } else {
                // For students, an unread row in a classroom shows red_dot and hides the expand
                // button, while independent work hides red_dot and shows the button. For other
                // roles, both are hidden.
                if(AccountUtils.getUserRole(getActivity().getBaseContext()) == AccountUtils.ROLE_STUDENT) {
                    if (classroomId.equals("0")) {
                        mGroupHolder.red_dot.setVisibility(View.INVISIBLE);
                        mGroupHolder.iv_expand.setVisibility(View.VISIBLE);
                    }else{
                        mGroupHolder.red_dot.setVisibility(View.VISIBLE);
                        mGroupHolder.iv_expand.setVisibility(View.INVISIBLE);
                    }
                    mGroupHolder.tv_title.setTextColor(Color.BLACK);
                    mGroupHolder.tv_date.setTextColor(Color.BLACK);
                }else{
                    mGroupHolder.red_dot.setVisibility(View.INVISIBLE);
                    mGroupHolder.iv_expand.setVisibility(View.INVISIBLE);
                }
            }
            return itemView;
        }

        /**
         * When the last group is expanded, the list is scrolled toward its end.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            Integer lastClickedGroup = (mExpandListView.getExpandableListAdapter().getGroupCount() - 1);
            if (lastClickedGroup.intValue() == groupPosition) {
                mExpandListView.smoothScrollToPosition(mExpandListView.getBottom());
            }
        }

        /**
         * Binds one child row with the article's lexile, reading time, last-viewed date and quiz,
         * write, annotation and power-word scores. It runs up to four provider queries per bind;
         * both the score area and the whole row open ArticleActivity for the parent header.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Log.i("GetChildVIEW", "CHILD");


            View itemView;
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.assignment_expand_item, parent, false);
                mChildHolder = new ChildViewHolder();
                mChildHolder.tv_lexile = (TextView) itemView.findViewById(R.id.work_lexile);
                mChildHolder.tv_last_viewed = (TextView) itemView.findViewById(R.id.work_last_viewed);
                mChildHolder.ic_quiz = (TextView) itemView.findViewById(R.id.work_quiz);
                mChildHolder.ic_write = (TextView) itemView.findViewById(R.id.work_write);
                mChildHolder.ic_time = (TextView) itemView.findViewById(R.id.work_time);
                mChildHolder.ic_annotation = (TextView) itemView.findViewById(R.id.work_annotation);
                mChildHolder.tv_quiz = (TextView) itemView.findViewById(R.id.tv_work_quiz);
                mChildHolder.tv_write = (TextView) itemView.findViewById(R.id.tv_work_write);
                mChildHolder.tv_time = (TextView) itemView.findViewById(R.id.tv_work_time);
                mChildHolder.tv_annotation = (TextView) itemView.findViewById(R.id.tv_annotations);
                mChildHolder.ic_powerword = (TextView) itemView.findViewById(R.id.work_powerword);
                mChildHolder.tv_work_powerword = (TextView) itemView.findViewById(R.id.tv_work_powerword);
                mChildHolder.layout_scores = itemView.findViewById(R.id.layout_scores);
                mChildHolder.powerword_col = itemView.findViewById(R.id.powerword_col);

                itemView.setTag(mChildHolder);
            } else {
                itemView = convertView;
                mChildHolder = (ChildViewHolder) convertView.getTag();
            }
            // Icon typefaces are set on every bind, not only when the holder is created.
            mChildHolder.ic_quiz.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
            mChildHolder.ic_write.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
            mChildHolder.ic_time.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
            mChildHolder.ic_annotation.setTypeface(FontManager.getTypeface(getActivity(),
                    "fonts/fontawesome-webfont.ttf"));
            mChildHolder.ic_powerword.setTypeface(FontManager.getTypeface(getActivity(),
                    "fonts/fontawesome-webfont.ttf"));
            final Cursor cursor1 = getChild(groupPosition, childPosition);

            String lexile = cursor1.getString(cursor1.getColumnIndex("lexileLevel"));
            String grade = cursor1.getString(cursor1.getColumnIndex("gradeLevel"));
            String soft_grade = (grade != null && !grade.isEmpty()) ? ((grade.length() == 1) ? "10" + grade : "1" + grade) : "100";
            // The grade/lexile string is stored as a tag on both layout_scores and tv_lexile, so
            // each click handler can read it from the clicked view.
            mChildHolder.layout_scores.setTag(soft_grade + lexile);

            final String id = cursor1.getString(cursor1.getColumnIndex("articleHeaderId"));
            final String userId = AccountUtils.getUserId(getContext());
            mChildHolder.tv_lexile.setTag(soft_grade + lexile);
            /**
             * When scores are clicked, track the event and open the article
             */
            mChildHolder.layout_scores.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "tv click");
                    TrackingManager.trackEvent("article_viewed_from_binder");
                    View scores_dialog_view = v.findViewById(R.id.layout_scores);
                    String grade_lexile = (String) scores_dialog_view.getTag();
                    Cursor cursor = getGroup(groupPosition);
                    final String articleHeaderId = cursor.getString(cursor.getColumnIndex("articleHeaderId"));
                    final String title = cursor.getString(cursor.getColumnIndex("title"));
                    final String category = cursor.getString(cursor.getColumnIndex("categoryName"));
                    final String catColor = (cursor.getString(cursor.getColumnIndex("categoryHexColor")) == null) ? "#2a94d6" : cursor.getString(cursor.getColumnIndex("categoryHexColor"));
                    // Unlike the group row, the image URL here is always built from the header id
                    // and screen width; the "image" column is ignored.
                    final String image = "https://images.example/v1/image/" + articleHeaderId + "?image_size=" + screenW;
                    // The article opens only when the header id, category and title are all
                    // non-empty; otherwise the click is just logged.
                    if (image != null && !image.isEmpty() && articleHeaderId != null && !articleHeaderId.isEmpty() && category != null && !category.isEmpty() && title != null && !title.isEmpty()) {
                        String alterArticleHeaderId = cursor.getString(cursor.getColumnIndex("englishArticleHeaderId"));
                        String alterLanguage = cursor.getString(cursor.getColumnIndex("spanishArticleHeaderId"));
                        String language = "en";

                        //Choose the correct altern articleHeaderId that matches the alterLanguage of the app
                        if (alterLanguage != null && !alterLanguage.isEmpty()) {
                            if (!articleHeaderId.equals(alterLanguage)) {
                                language = "en";
                                alterArticleHeaderId = alterLanguage;
                            } else {
                                alterArticleHeaderId = "";
                            }
                        } else if (alterArticleHeaderId != null && !alterArticleHeaderId.isEmpty()) {
                            //There is an alterate, now check the language this article is in
                            if (!articleHeaderId.equals(alterArticleHeaderId)) {
                                language = "es";
                            } else {
                                //When the articleHeaderId == alterArticleHeaderId
                                alterArticleHeaderId = "";
                            }
                        } else {
                            //This article doesn't have alternates at all
                            alterArticleHeaderId = "";
                        }

                        final Context context = v.getContext();
                        final Intent intent = new Intent(context, ArticleActivity.class);
                        intent.putExtra("articleHeaderId", articleHeaderId);
                        intent.putExtra("alterArticleHeaderId", alterArticleHeaderId);
                        intent.putExtra("language", language);
                        intent.putExtra("title", title);
                        intent.putExtra("imageUrl", image);
                        intent.putExtra("category", category);
                        intent.putExtra("catColor", catColor);
                        intent.putExtra("grade_lexile", grade_lexile);
                        context.startActivity(intent);
                    } else {
                        Log.e(TAG, "imageUrl or articleHeaderId not correct");
                    }
                }
            });

            /*
            * Opens the article when the child row is clicked.
            * */

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "click");
                    TrackingManager.trackEvent("article_viewed_from_binder");
                    TextView title = (TextView) v.findViewById(R.id.work_lexile);
                    String grade_lexile = (String) title.getTag();
                    Cursor cursor = getGroup(groupPosition);
                    final String articleHeaderId = cursor.getString(cursor.getColumnIndex("articleHeaderId"));
                    final String title1 = cursor.getString(cursor.getColumnIndex("title"));
                    final String category = cursor.getString(cursor.getColumnIndex("categoryName"));
                    final String catColor = (cursor.getString(cursor.getColumnIndex("categoryHexColor")) == null) ? "#2a94d6" : cursor.getString(cursor.getColumnIndex("categoryHexColor"));
                    final String image = "https://images.example/v1/image/" + articleHeaderId + "?image_size=" + screenW;
                    if (image != null && !image.isEmpty() && articleHeaderId != null && !articleHeaderId.isEmpty() && category != null && !category.isEmpty() && title1 != null && !title1.isEmpty()) {
                        String alterArticleHeaderId = cursor.getString(cursor.getColumnIndex("englishArticleHeaderId"));
                        String alterLanguage = cursor.getString(cursor.getColumnIndex("spanishArticleHeaderId"));
                        String language = "en";

                        //Choose the correct altern articleHeaderId that matches the alterLanguage of the app
                        if (alterLanguage != null && !alterLanguage.isEmpty()) {
                            if (!articleHeaderId.equals(alterLanguage)) {
                                language = "en";
                                alterArticleHeaderId = alterLanguage;
                            } else {
                                alterArticleHeaderId = "";
                            }
                        } else if (alterArticleHeaderId != null && !alterArticleHeaderId.isEmpty()) {
                            //There is an alterate, now check the language this article is in
                            if (!articleHeaderId.equals(alterArticleHeaderId)) {
                                language = "es";
                            } else {
                                //When the articleHeaderId == alterArticleHeaderId
                                alterArticleHeaderId = "";
                            }
                        } else {
                            //This article doesn't have alternates at all
                            alterArticleHeaderId = "";
                        }

                        final Context context = v.getContext();
                        final Intent intent = new Intent(context, ArticleActivity.class);
                        intent.putExtra("articleHeaderId", articleHeaderId);
                        intent.putExtra("alterArticleHeaderId", alterArticleHeaderId);
                        intent.putExtra("language", language);
                        intent.putExtra("title", title1);
                        intent.putExtra("imageUrl", image);
                        intent.putExtra("category", category);
                        intent.putExtra("catColor", catColor);
                        intent.putExtra("grade_lexile", grade_lexile);
                        context.startActivity(intent);
                    } else {
                        Log.e(TAG, "imageUrl or articleHeaderId not correct");
                    }
                }
            });
            //read the minutes
            String readingTime = DateFormatter.getReadingMins(cursor1.getString(cursor1.getColumnIndex("readingTime")));
            // A null dateLastViewed goes straight to DateFormatter with no guard, unlike the group
            // row's date.
            String last_viewed = "Last Viewed on " + DateFormatter.getMMDDYYYYDate(cursor1.getString(cursor1.getColumnIndex("dateLastViewed")));

            final String articleId = cursor1.getString(cursor1.getColumnIndex("articleId"));
            Log.i("articleId", articleId);

            // The same article id fills all three placeholders of the quiz query.
            String [] quiz_selectionArgs = {articleId, articleId, articleId};
            // The quiz query supplies the number correct, the completion date and the question
            // count, with no id column.
            Bundle quizDataBundle= getData("/getAssignmentDataQuiz", quiz_selectionArgs, "numberCorrect", "dateQuizCompleted", "quizQuestionCount", "");
            String [] write_selectionArgs = {articleId, classroomId};
            // The write query supplies the score, completion date and answer id, with no count
            // column.
            Bundle writeDataBundle= getData("/getAssignmentDataWrite", write_selectionArgs, "writeScore", "writeDateCompleted", "", "constructedResponseAnswerId");
            String [] annotation_selectionArgs = {articleId, userId};
            Bundle annotationDataBundle= getAnnotationData("/getAssignmentDataAnnotation", annotation_selectionArgs, "numAnnotations");

            //check for quiz cursor if empty don't add to answer
            String quiz_score_total = "-";
            String quizCount = "";
            // The count is read separately, because the score text uses it even when it is empty.
            if(quizDataBundle.getString("count") != null){
                quizCount = quizDataBundle.getString("count");
                Log.i("quizCount", quizCount);
            }
            // A quiz is scored only when both a score and a completion date exist. Colours: 0–1
            // health, 2 war, 3 and above science. Otherwise the text stays "-" in dark grey.
            if (quizDataBundle.getString("value") != null && quizDataBundle.getString("dateValue") != null) {
                Integer quiz_score = Integer.valueOf(quizDataBundle.getString("value"));
                if(quiz_score <= 1){
                    mChildHolder.tv_quiz.setTextColor(ContextCompat.getColor(getContext(), R.color.health));
                }else if(quiz_score <= 2){
                    mChildHolder.tv_quiz.setTextColor(ContextCompat.getColor(getContext(), R.color.war));
                }else{
                    mChildHolder.tv_quiz.setTextColor(ContextCompat.getColor(getContext(), R.color.science));
                }
                // Example: score 2 and count "5" give "2/5".
                quiz_score_total = quiz_score +"/"+quizCount;

                Log.i("dateAnswered", quizDataBundle.getString("dateValue"));

            }else{
                mChildHolder.tv_quiz.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
            }


            mChildHolder.tv_quiz.setText(quiz_score_total);

            String write_score_total = "-";
            if (writeDataBundle.getString("value") != null && writeDataBundle.getString("dateValue") != null) {
                // The stored write score is shifted up by one for display: a stored 0 shows as
                // "1/3", and a stored 2 as "3/3".
                Integer write_score = Integer.valueOf(writeDataBundle.getString("value")) + 1;
                if(write_score <= 1){
                    mChildHolder.tv_write.setTextColor(ContextCompat.getColor(getContext(), R.color.health));
                }else if(write_score <= 2){
                    mChildHolder.tv_write.setTextColor(ContextCompat.getColor(getContext(), R.color.war));
                }else{
                    mChildHolder.tv_write.setTextColor(ContextCompat.getColor(getContext(), R.color.science));
                }
                write_score_total = write_score +"/3";
                Log.i("dateCompleted", writeDataBundle.getString("dateValue"));
            }else if(writeDataBundle.getString("dateValue") != null && writeDataBundle.getString("value") == null){
                write_score_total = "Submitted";
                mChildHolder.tv_write.setTextColor(ContextCompat.getColor(getContext(), R.color.sports));
            }
            else if(writeDataBundle.getString("dateValue") == null && writeDataBundle.getString("value") == null && writeDataBundle.getString("writeAnswerId") == null){
                write_score_total = "-";
                mChildHolder.tv_write.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
            }
            else{
                // The remaining cases include an answer id with no completion date; they show
                // "Revise" or "Draft" depending on whether MyApp reports a revision for this
                // article and classroom.
                AccountUtils.getProfileId(getContext());
                boolean hasRevision = MyApp.isResponseAnswerHasRevision(getActivity(), articleId, classroomId);
                if(hasRevision){
                    write_score_total = "Revise";
                }else{
                    write_score_total = "Draft";
                }
                mChildHolder.tv_write.setTextColor(ContextCompat.getColor(getContext(), R.color.sports));
            }
            mChildHolder.tv_write.setText(write_score_total);
            //check for annotations cursor if empty don't add to answer
            String annotation_score_total = "-";
            // Annotation counts of 0 or below display "-"; positive counts display the raw value.
            if (annotationDataBundle.getString("value") != null) {
                Integer annotation_score = Integer.valueOf(annotationDataBundle.getString("value"));
                if(annotation_score <= 0){
                    annotation_score_total = "-";
                }else {
                    annotation_score_total = annotationDataBundle.getString("value");
                }
            }
            mChildHolder.tv_annotation.setText(annotation_score_total);

            mChildHolder.tv_time.setText(readingTime);
            mChildHolder.tv_lexile.setText(lexile + "L");
            mChildHolder.tv_last_viewed.setText(last_viewed);
            if(AccountUtils.getPowerwordsLicense()) {
            mChildHolder.powerword_col.setVisibility(View.VISIBLE);
            // The parent header id comes from the child cursor. A result of 1 reads "1 point", 0
            // and above read "n points", and -1 shows "-".
            int totalVocabCorrect = getPwScore(id, articleId);
            if(totalVocabCorrect == 1) {
                mChildHolder.tv_work_powerword.setText(totalVocabCorrect + " point");
            }else if(totalVocabCorrect >= 0) {
                mChildHolder.tv_work_powerword.setText(totalVocabCorrect + " points");
            }else {
                mChildHolder.tv_work_powerword.setText("-");
            }
            }else{
                mChildHolder.powerword_col.setVisibility(View.GONE);
            }
            return itemView;
        }

    }

    /**
     * Caches the group row's views on the row through setTag, so recycled rows skip the
     * findViewById lookups.
     */
    private class GroupViewHolder {
        protected ImageView imageView;
        protected TextView tv_title;
        protected TextView tv_category;
        protected TextView tv_feature;
        protected TextView tv_date;
        protected TextView tv_offline;
        protected View red_dot;
        protected ImageView iv_expand;
        protected TextView instructions_button;
        protected TextView tv_instructions;
        protected TextView tv_short_instructions;
        protected RelativeLayout instructions_container;
        protected Button instructions_more_Button;
        protected Button instructions_less_button;

    }

    /**
     * Caches the child row's views the same way, attached with setTag in getChildView.
     */
    private class ChildViewHolder {
        protected TextView tv_last_viewed;
        protected TextView ic_quiz;
        protected TextView ic_write;
        protected TextView ic_time;
        protected TextView ic_annotation;
        protected TextView tv_quiz;
        protected TextView tv_write;
        protected TextView tv_time;
        protected TextView tv_annotation;
        protected TextView tv_lexile;
        protected TextView ic_powerword;
        protected TextView tv_work_powerword;
        protected View layout_scores;
        protected View powerword_col;
    }

    /**
     * AsyncQueryHandler that routes finished queries to a tree adapter by token: TOKEN_GROUP sets
     * the group cursor and TOKEN_CHILD sets a group's children. Being static, it holds only the
     * adapter, not the fragment.
     */
    private static final class QueryHandler extends AsyncQueryHandler {

        private CursorTreeAdapter mAdapter;

        public QueryHandler(Context context, CursorTreeAdapter adapter) {
            super(context.getContentResolver());
            this.mAdapter = adapter;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The result is wrapped the same way as in onLoadFinished before going to the adapter.
            MyCursorWrapper cursorWrapper = new MyCursorWrapper(cursor, 0);
            switch (token) {
                case TOKEN_GROUP:
                    mAdapter.setGroupCursor(cursorWrapper);
                    break;

                case TOKEN_CHILD:
                    // For child queries the cookie must be the Integer group position; any other
                    // cookie type fails the cast.
                    int groupPosition = (Integer) cookie;
                    mAdapter.setChildrenCursor(groupPosition, cursorWrapper);
                    break;
            }
            Log.i("QUERYCOMPLETE", "COMPLETE");
        }
    }
}
