/*
 * Runs the local article search screen. When the index is ready, doSearch, called directly or
 * through the debounced doIncrementalSearch, gets ranked ids from the full-text table and restarts
 * loader 0 with them in a Bundle. onCreateLoader combines that id list with grade and standards
 * filters, which it keeps in fields between loads, into one SQL statement for a CursorLoader.
 * onLoadFinished hides the progress bar, reports the hit count and keyword to the host's Callback,
 * and hands the cursor to SearchAdapter. The host must implement Callback, and onCreateView must
 * run before any load, because loads use the list and progress views.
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
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dratavik.android.R;
import com.dratavik.android.db.DratavikDB;
import com.dratavik.android.db.DratavikQueries;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.ui.AttractionsRecyclerView;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.Constants;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SearchFragment.class.getSimpleName();

    AttractionsRecyclerView recyclerView;
    private ProgressBar mProgress;

    SearchView searchView;

    private SearchAdapter mAdapter;
    private MenuItem menuFilter;

    Callback mCallback;

    String groupByClause = " GROUP BY ah.articleHeaderId ";
    /**
     * Filter state kept between loads: the grade LIKE clause, the grade used by the last
     * grade-filtered query, the current id list in SQL form, and the standards LIKE clause. Each
     * bundle may change some of them and leave the rest as they were.
     */
    String gradeLevelsClause = "";
    String selectGradeLevel = "";
    String articleHeaderId = "";
    /**
     * Grade used when a bundle brings an empty grade list; onCreateLoader refreshes it from the
     * account each time.
     */
    String mGradeLevel = String.valueOf(Constants.DEFAULT_GRADE_LEVEL);
    String anchorStandardsString = "";

    /**
     * Last text passed to doSearch and echoed to the Callback; it is cleared when an empty,
     * non-keyword search resets the filters.
     */
    String keyword = "";
    private int fileterIconWidth = 0;
    private int searchViewWidth = 0;

    public interface Callback {

        void onLoadFinished(int cnt, String querryText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement OnHeadlineSelectedListener");
        }
    }

    public SearchFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.search_recycler_view, container, false);

        recyclerView = (AttractionsRecyclerView) v.findViewById(R.id.search_recyclerView);

        mProgress = (ProgressBar) v.findViewById(R.id.search_progress_bar);
        mProgress.setVisibility(View.GONE);

        mAdapter = new SearchAdapter(null);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        View emptyViewContainer = v.findViewById(android.R.id.empty);
        recyclerView.setEmptyView(emptyViewContainer);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return v ;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = new Bundle();
        // "()" is the sentinel for no keyword: it gives an empty IN list and, in onCreateLoader,
        // clears the keyword and all filters.
        bundle.putString("articleHeaderId", "()");
        getLoaderManager().initLoader(0, bundle, this);
    }

    /**
     * Reruns the query with new keys (resetFilter, gradeLevels, standards, articleHeaderId,
     * keywordSearch); keys left out keep their stored values.
     */
    public void restartLoader(Bundle b) {
        getLoaderManager().restartLoader(0, b, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        String selection = "" ;

        String grade = AccountUtils.getSoftGrade(getContext());
        // Any grade that is null or empty resets mGradeLevel to the default.
        if (grade != null && !grade.isEmpty()) {
            mGradeLevel = grade;
        } else {
            mGradeLevel = String.valueOf(Constants.DEFAULT_GRADE_LEVEL);
        }
        // Bind values for the two ? placeholders of the grade- and standards-filtered queries: the
        // grade, then Integer.MAX_VALUE as the limit, so LIMIT does not cut results.
        String limit = String.valueOf(Integer.MAX_VALUE);
        String[] arg = new String[] {grade, limit};

        if (bundle != null) {

            // A reset only empties the stored clauses; filter arrays in the same bundle are
            // applied right after.
            boolean resetFilter = bundle.getBoolean("resetFilter");

            if (resetFilter) {

                Log.d(TAG, "resetFilter");
                gradeLevelsClause = "";
                selectGradeLevel = "";
                anchorStandardsString = "";
            }

            String[] gradeLevels = bundle.getStringArray("gradeLevels");
            if (gradeLevels != null) {

                // An empty array removes the grade filter and falls back to mGradeLevel as the
                // bind grade.
                if (gradeLevels.length == 0){

                    gradeLevelsClause = "";
                    selectGradeLevel = "";
                    grade = mGradeLevel;
                }else {
                    // Builds one LIKE test per level, joined with OR. Example: {"3", "5"} gives "
                    // AND (availableGradeLevels LIKE('%3%') OR availableGradeLevels LIKE('%5%'))"
                    // and grade "5". A first level of "2" drops the leading %, so {"2"} gives
                    // LIKE('2%').
                    if (gradeLevels[0].equals("2")){
                        gradeLevelsClause = " AND (availableGradeLevels LIKE('";

                    }else{
                        gradeLevelsClause = " AND (availableGradeLevels LIKE('%";

                    }
                    gradeLevelsClause += gradeLevels[0];
                    if (gradeLevels.length > 1) {
                        for (int i = 1; i < gradeLevels.length; i++) {
                            gradeLevelsClause += "%') OR availableGradeLevels LIKE('%";
                            gradeLevelsClause += gradeLevels[i];
                        }
                    }
                    gradeLevelsClause += "%'))";
                    int len = gradeLevels.length;
                    // The last selected level becomes the grade whose Articles rows are joined.
                    grade = gradeLevels[len-1];
                }
            } else if (gradeLevelsClause != null && !gradeLevelsClause.isEmpty() && !selectGradeLevel.isEmpty()){

                // This bundle has no grade array but a grade filter is active, so the grade stored
                // by the previous grade-filtered load is used again.
                grade = selectGradeLevel;
            }

            String [] standards = bundle.getStringArray("standards");
            // Same OR-of-LIKE construction over anchorStandardsCovered, always with % on both
            // sides; an empty array removes the standards filter.
            if (standards != null) {

                if (standards.length == 0){

                    anchorStandardsString = "";
                }else {
                    anchorStandardsString = " AND (anchorStandardsCovered LIKE('%";
                    anchorStandardsString += standards[0];
                    if (standards.length > 1) {
                        for (int i = 1; i < standards.length; i++) {
                            anchorStandardsString += "%') OR anchorStandardsCovered LIKE('%";
                            anchorStandardsString += standards[i];
                        }
                    }
                    anchorStandardsString += "%'))";
                }
            }

            String newArticleHeaderId = bundle.getString("articleHeaderId");
            // A missing or empty id string keeps the previous list, so a filter-only restart
            // re-filters the last search results.
            if (newArticleHeaderId != null && !newArticleHeaderId.isEmpty()) {

                articleHeaderId = newArticleHeaderId;
                // Starting a fresh, empty search drops every stored filter, overriding the grade
                // and standards just read from this bundle; a keyword search without hits keeps
                // them.
                if (newArticleHeaderId.equals("()") && !bundle.getBoolean("keywordSearch")) {
                    keyword = "";
                    gradeLevelsClause = "";
                    selectGradeLevel = "";
                    anchorStandardsString = "";
                }
            }

            // The grade filter wins over the standards filter in choosing the inner query, but
            // both clauses are still appended to the outer WHERE below.
            if (!gradeLevelsClause.isEmpty()) {

                Log.d(TAG, "gradeLevelsClause");
                selection = "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, ah.*, a.*, c.name AS categoryName, c.slug AS categorySlug, c.hexColor AS categoryHexColor, c.alternateHexColor, c.displayOrder AS categoryDisplayOrder " +

                    "FROM ArticleHeaders ah " +
                    "JOIN Articles a on a.articleHeaderId = ah.articleHeaderId AND gradeLevel = ? " +


                    "JOIN Categories c ON c.categoryId = ah.categoryId " +

                    "LIMIT ?";

                arg[0] = grade;
                // Remembered so later loads without a gradeLevels key query the same grade.
                selectGradeLevel = grade;

            } else if (!anchorStandardsString.isEmpty()) {

                Log.d(TAG, "anchorStandardsString");
                // Without a grade filter, the SQL function matchingGradeLevel picks each article's
                // grade row from the bound grade and the article's available levels. The article's
                // first subject is joined for its name.
                selection = "SELECT ah.*, (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, a.*, c.name AS categoryName, c.slug AS categorySlug, c.hexColor AS categoryHexColor, c.alternateHexColor, c.displayOrder AS categoryDisplayOrder, (SELECT subjectId FROM ArticleHeaderSubjects WHERE articleHeaderId = ah.articleHeaderId LIMIT 1) AS subjectIdForJoin, s.name AS subjectName " +

                    "FROM ArticleHeaders ah " +
                    "JOIN Articles a on a.articleHeaderId = ah.articleHeaderId AND a.gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ah.articleHeaderId))) " +

                    "JOIN Categories c ON c.categoryId = ah.categoryId " +
                    "LEFT JOIN Subjects s ON s.subjectId = subjectIdForJoin " +

                    "LIMIT ?";

                arg[0] = grade;

            } else{

                Log.d(TAG, "articleHeaderId");
                // With neither filter, the current user's base article query is used, keeping rows
                // whose assignment has no hidden date and whose header has a publish date.
                selection = DratavikQueries.articleHeadersBaseSelectQueryForCurrentUser() +

                    " LEFT JOIN Assignments asi ON asi.articleHeaderId = ah.articleHeaderId " +
                    "WHERE (asi.dateHidden IS NULL OR (dateAssigned IS NULL AND dateHidden IS NULL)) AND ah.datePublished IS NOT NULL " +
                    "LIMIT ?";
            }

        }

        // The outer query keeps only rows whose articleId is in the stored id list and applies the
        // filter clauses, so the inner query must expose availableGradeLevels and
        // anchorStandardsCovered. With "()" as the list no row matches. Results are grouped to one
        // row per articleHeaderId, newest first.
        selection = "SELECT * FROM (" + selection + ") WHERE articleId IN " + articleHeaderId + gradeLevelsClause + anchorStandardsString + " GROUP BY articleHeaderId ORDER BY datePublished DESC";

        Log.d(TAG, selection + " - " + arg[0]);

        recyclerView.scrollToPosition(0);

        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");

        // The whole statement travels in the selection argument, with arg as its bind values;
        // projection and sort order stay null because the SQL already sets both.
        CursorLoader cursorLoader = new CursorLoader(
            getActivity(),
            uri,
            null,
            selection,
            arg,
            null
        );

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (mProgress.isShown())
            mProgress.setVisibility(View.GONE);

        int cnt = 0;
        if (data != null)
            cnt = data.getCount();
        // The count comes from the raw cursor, before it is wrapped.
        mCallback.onLoadFinished(cnt, keyword);
        MyCursorWrapper nc = new MyCursorWrapper(data, 0);
        mAdapter.swapCursor(nc);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Debounce timer for doIncrementalSearch; a cancelled Timer cannot be scheduled again, so each
     * call replaces it.
     */
    private Timer timer = new Timer();
    private final long INPUT_DELAY = 300;
    public void doSearch(final String input) {

        keyword = input;

        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(true);

        // Until the search index is available, the search restarts with the "()" sentinel and no
        // keywordSearch flag. onCreateLoader then clears the keyword just set and every filter,
        // and the list comes back empty.
        if (!AccountUtils.getDBIndex(getContext())){

            Bundle bundle = new Bundle();
            bundle.putString("articleHeaderId", "()");
            getLoaderManager().restartLoader(0, bundle, this);

        } else{
            DratavikDB mHelper = new DratavikDB(getActivity().getApplicationContext());
            SQLiteDatabase db = mHelper.getReadableDatabase();
            // Full-text search over articles, ranked by BM25
            String dratavik_search_ranked_articleId = "SELECT docid, okapi_bm25f(matchinfo(articlesFTS, 'pcxnal'), 0, 10, 1, 0, 0) AS rankValue FROM articlesFTS WHERE articlesFTS MATCH ? ORDER BY rankValue DESC LIMIT 200";

            // Only the 200 best-ranked docids are kept. The loader's final order is by
            // datePublished, so the rank decides which articles appear, not their order.
            Cursor cursor = db.rawQuery(dratavik_search_ranked_articleId, new String[]{keyword});

            ArrayList<String> al = new ArrayList<>();
            Bundle bundle = new Bundle();
            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                do {

                    al.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
            db.close();

            // ArrayList.toString gives "[1, 2]", which turns into the SQL list "(1, 2)"; no hits
            // give "()", an empty list that, from here, clears no filter.
            String idStr = al.toString().replace("[", "(").replace("]", ")");
            bundle.putString("articleHeaderId", idStr);
            bundle.putBoolean("keywordSearch", true);

            getLoaderManager().restartLoader(0, bundle, this);
        }
    }

    private void doIncrementalSearch(final String input){

        // Each call cancels the pending search and waits INPUT_DELAY (300 ms) again, so only the
        // last input in a burst of typing is searched.
        timer.cancel();
        timer = new Timer();
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread; doSearch touches views and
                    // the LoaderManager, so it is posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doSearch(input);
                        }
                    });
                }
            },
            INPUT_DELAY
        );
    }

}
