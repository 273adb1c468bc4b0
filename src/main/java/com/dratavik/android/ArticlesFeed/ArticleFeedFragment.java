/*
 * Builds and shows a feed of article cards from a local content provider, and rebuilds one raw SQL
 * query each time the loader is created. Filter state (category, subject, featured ids, grade
 * levels, standards, language, personalized) lives in fields. Each restartLoader bundle therefore
 * overrides only the parts it carries, and the rest persists from earlier loads; a null bundle
 * clears every filter. onCreateLoader picks one query shape by a fixed priority, wraps it and
 * hands it to a CursorLoader. onLoadFinished swaps the result into the adapter, stores the newest
 * publish date and reports the row count to the host activity through Callback.
 */
package com.dratavik.android.ArticlesFeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.android.R;
import com.dratavik.android.db.DratavikQueries;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.AppUtils;
import com.dratavik.android.util.Constants;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.NetUtil;

/**
 * Host activities must implement Callback. Every initLoader and restartLoader call uses loader id
 * 0, so each restart replaces the single feed query.
 */
public class ArticleFeedFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = ArticleFeedFragment.class.getSimpleName();

    private ArticleFeedAdapter mAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Except groupByClause, these clause fields hold SQL fragments that are either empty or start
     * with a space and AND, so they can be appended after studentClause in any combination; their
     * values survive between loads.
     */
    String categoryClause = "";
    String subjectClause = "";
    /**
     * Stays English until a bundle supplies a language; only the bundle value "en" keeps English,
     * and any other string selects Spanish.
     */
    String languageClause = " AND ah.language = 'en' ";
    String groupByClause = " GROUP BY ah.articleHeaderId ";
    String featuredClause = "";
    boolean isPersonalized = false;
    String gradeLevelsClause = "";
    /**
     * Holds the grade used by the last grade-filter query, so later bundles without gradeLevels
     * keep querying that grade.
     */
    String selectGradeLevel = "";
    /**
     * Reader grade passed as the first query argument; it is seeded from the soft-grade preference
     * in onViewCreated and updated by onSharedPreferenceChanged.
     */
    String mGradeLevel = String.valueOf(Constants.DEFAULT_GRADE_LEVEL);
    String anchorStandardsString = "";
    /**
     * Columns requested from the provider for each row.
     */
    private static final String[] PROJECTION =
            {
                    "_id",
                    "image",
                    "title",
                    "categoryName",
                    "datePublished",
                    "categoryHexColor",
                    "articleHeaderId"
            };
    /**
     * Column names handed to the adapter together with the empty TO_FIELDS array.
     */
    private static final String[] FROM_COLUMNS =
            {
                    "image",
                    "title",
                    "categoryName",
                    "datePublished",
                    "categoryHexColor",
                    "articleHeaderId",
                    "spanishArticleHeaderId",
                    "language",
                    "subjectName",
                    "lexileLevel",
                    "imageCaption",
                    "likeId",
                    "likes",
                    "imageCredit",
                    "gradeLevel",
            };

    private static final int[] TO_FIELDS =
            {
            };

    /**
     * Host activity, set in onAttach; it is told the row count after every load.
     */
    Callback mCallback;

    public interface Callback {
        void onLoadFinished(int count);
    }

    /**
     * Only two keys trigger a reload: "softgrade", when it holds a non-empty grade different from
     * mGradeLevel, and "elementory", on any change. Each restart passes a null bundle, which takes
     * the no-filter branch of onCreateLoader and clears all active filters.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "PreferenceChanged " + key);

        if (key.equals("softgrade")) {
            String level = AccountUtils.getSoftGrade(getContext());
            // Skipping an equal value avoids a reload when the preference is rewritten with the
            // same grade.
            if (level != null && !level.isEmpty() && !level.equals(mGradeLevel)) {
                mGradeLevel = level;
                getLoaderManager().restartLoader(0, null, this);
            }
        }

        if (key.equals("elementory"))
            getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Casts the host to Callback up front, so a host without it fails at attach time rather than
     * when the first load finishes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "===== onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The listener is registered only between onResume and onPause, so preference changes made
     * while the fragment is paused do not trigger a reload.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "===== onResume");
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.articles_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        //SwipeRefreshLayout
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetUtil.isOnline(getContext())) {
                    swipeContainer.setRefreshing(false); // stop the spinning sign
                } else {
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.war, R.color.science, R.color.kids, R.color.money, R.color.law, R.color.health, R.color.arts, R.color.sports, R.color.opinion);


        // RV
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Starts with a null cursor; rows arrive through swapCursor in onLoadFinished.
        mAdapter = new ArticleFeedAdapter(R.layout.list_item_card_big, null, FROM_COLUMNS, TO_FIELDS);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        // num_panes is a resource integer, so the column count follows the device configuration. A
        // value of 1 gives a list, 2 or 3 gives a grid with that many columns, and any other value
        // sets no layout manager in this method.
        int numPanes = getResources().getInteger(R.integer.num_panes);
        if (numPanes == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if (numPanes == 2 || numPanes == 3) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numPanes));
        }

        return view;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mGradeLevel must be set before initLoader because onCreateLoader reads it. An empty or
        // missing soft grade falls back to Constants.DEFAULT_GRADE_LEVEL.
        String level = AccountUtils.getSoftGrade(getContext());
        if (level != null && !level.isEmpty()) {
            mGradeLevel = level;
        } else {
            mGradeLevel = String.valueOf(Constants.DEFAULT_GRADE_LEVEL);
        }

        // initLoader reuses an existing loader with id 0 and redelivers its cursor, so a recreated
        // view shows the earlier results without a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Entry point for filter changes. The bundle keys read are resetFilter, language, gradeLevels,
     * standards, type and the id that goes with the type. A non-null bundle must include language,
     * because that value is compared without a null check.
     */
    public void restartLoader(Bundle bundle) {
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // selection ends up as a complete SQL statement rather than a WHERE fragment.
        String selection = "";
        String level = mGradeLevel;
        // The second argument feeds the trailing LIMIT ?; Integer.MAX_VALUE (2147483647) lets
        // every matching row through.
        String maxAssignmentTime = String.valueOf(Integer.MAX_VALUE);

        String selectionArgs[] = {level, maxAssignmentTime};

        AccountUtils.getSoftGrade(getContext());
        boolean isElementory = AccountUtils.getUserElementary(getContext());
        // isStudent is only consulted in the null-bundle branch.
        boolean isStudent = AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_STUDENT;

        // Both variants left-join Assignments and keep rows whose assignment is not hidden and
        // whose header has a publish date; elementary users also get only rows with
        // ah.isElementary = 1. The string opens the WHERE, so every clause appended later must
        // start with AND.
        String studentClause = isElementory ? " LEFT JOIN Assignments asi ON asi.articleHeaderId = ah.articleHeaderId " +
                "WHERE ah.isElementary = 1 AND (asi.dateHidden IS NULL OR (dateAssigned IS NULL AND dateHidden IS NULL)) " +
                "AND ah.datePublished IS NOT NULL"
                : " LEFT JOIN Assignments asi ON asi.articleHeaderId = ah.articleHeaderId " +
                "WHERE (asi.dateHidden IS NULL OR (dateAssigned IS NULL AND dateHidden IS NULL)) " +
                "AND ah.datePublished IS NOT NULL";

        if (bundle != null) {
            // resetFilter clears the grade and standards filters before this bundle's own lists
            // are applied. Category, subject, featured and personalized state are left to the type
            // key.
            boolean resetFilter = bundle.getBoolean("resetFilter");
            if (resetFilter) {
                gradeLevelsClause = "";
                selectGradeLevel = "";
                anchorStandardsString = "";
            }

            if (bundle.getString("language").equals("en")) {
                languageClause = " AND ah.language = 'en' ";
            } else {
                languageClause = " AND ah.language = 'es' ";
            }

            String[] gradeLevels = bundle.getStringArray("gradeLevels");
            // A null array keeps the previous grade filter, while an empty array removes it and
            // goes back to mGradeLevel.
            if (gradeLevels != null) {
                if (gradeLevels.length == 0) {
                    gradeLevelsClause = "";
                    selectGradeLevel = "";
                    level = mGradeLevel;
                } else {
                    // Example: {"5","8"} gives  AND (availableGradeLevels LIKE('%' || '5' || '%')
                    // OR availableGradeLevels LIKE('%' || '8' || '%')). When the first entry is
                    // "2", its pattern has no leading '%', so LIKE('2' || '%') matches only values
                    // that start with 2.
                    if (gradeLevels[0].equals("2"))
                        gradeLevelsClause = " AND (availableGradeLevels LIKE(";
                    else
                        gradeLevelsClause = " AND (availableGradeLevels LIKE('%' || ";
                    gradeLevelsClause += sqlLiteral(gradeLevels[0]);
                    if (gradeLevels.length > 1) {
                        for (int i = 1; i < gradeLevels.length; i++) {
                            gradeLevelsClause += " || '%') OR availableGradeLevels LIKE('%' || ";
                            gradeLevelsClause += sqlLiteral(gradeLevels[i]);
                        }
                    }
                    gradeLevelsClause += " || '%'))";

                    int length = gradeLevels.length;
                    // The last selected grade becomes the query grade, e.g. "8" for {"5","8"}.
                    level = gradeLevels[length - 1];
                }
            } else if (gradeLevelsClause != null && !gradeLevelsClause.isEmpty() && !selectGradeLevel.isEmpty()) {
                level = selectGradeLevel;
            }

            String[] standards = bundle.getStringArray("standards");
            // Built like the grade clause, but every pattern is a substring match; a null array
            // keeps the previous standards filter.
            if (standards != null) {
                if (standards.length == 0) {
                    anchorStandardsString = "";
                } else {
                    anchorStandardsString = " AND (anchorStandardsCovered LIKE('%' || ";
                    anchorStandardsString += sqlLiteral(standards[0]);
                    if (standards.length > 1) {
                        for (int i = 1; i < standards.length; i++) {
                            anchorStandardsString += " || '%') OR anchorStandardsCovered LIKE('%' || ";
                            anchorStandardsString += sqlLiteral(standards[i]);
                        }
                    }
                    anchorStandardsString += " || '%'))";
                }
            }

            String type = bundle.getString("type");
            // A type replaces all four section selections at once; a null type keeps whichever
            // section was already active.
            if (type != null) {
                categoryClause = "";
                subjectClause = "";
                featuredClause = "";
                isPersonalized = false;
                if (type.equals("category")) {
                    String categoryId = bundle.getString("categoryId");
                    // Without a categoryId this clause only requires a category, and it starts
                    // with AND like the other clauses appended after the studentClause.
                    categoryClause = categoryId != null ? " AND ah.categoryId = " + sqlLiteral(categoryId) :
                            " AND ah.categoryId IS NOT NULL";

                } else if (type.equals("featuredNews") || type.equals("featuredLibs")) {
                    // articleHeaderIds is a comma-separated list that sqlLiteralList quotes item
                    // by item, so "12, 34" becomes IN ('12', '34').
                    featuredClause = "  AND ah.articleHeaderId IN (" + sqlLiteralList(bundle.getString("articleHeaderIds")) + ") ";
                } else if (type.equals("subject")) {
                    String subjectId = bundle.getString("subjectId");
                    subjectClause = " AND ah.articleHeaderId IN (SELECT articleHeaderId FROM ArticleHeaderSubjects WHERE subjectId = " + sqlLiteral(subjectId) + ")";
                } else if (type.equals("personalized")) {
                    isPersonalized = true;
                }
            }

            // Branch order sets the priority: featured, then subject, personalized, no filters,
            // grade levels, standards, and last category. The featured and subject queries never
            // include categoryClause.
            if (!featuredClause.isEmpty()) {
                Log.d(TAG, "featuredClause");

                // For Spanish, match articles by the story of the given article headers
                if (languageClause.equals(" AND ah.language = 'es' ") && featuredClause.contains("AND ah.articleHeaderId IN")) {
                    featuredClause = featuredClause.replace("AND ah.articleHeaderId IN", "AND ah.storyId IN (SELECT storyId from ArticleHeaders WHERE articleHeaderId IN");
                    featuredClause = featuredClause + ")";
                }

                // The spanishArticleHeaderId subquery picks another header with the same storyId.
                // The Articles join keeps the article whose gradeLevel equals what
                // matchingGradeLevel returns for the requested grade and the header's available
                // grades.
                selection =
                        "SELECT ah.*, " +
                                "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId)" +
                                " AS spanishArticleHeaderId, " +
                                "a.*, " +
                                "c.name AS categoryName, " +
                                "c.slug AS categorySlug, " +
                                "c.hexColor AS categoryHexColor, " +
                                "c.alternateHexColor, c.displayOrder AS categoryDisplayOrder, " +
                                "(SELECT subjectId FROM ArticleHeaderSubjects WHERE articleHeaderId = ah.articleHeaderId LIMIT 1) AS subjectIdForJoin, " +
                                "s.name AS subjectName " +
                                "FROM ArticleHeaders ah JOIN Articles a on a.articleHeaderId = ah.articleHeaderId " +
                                "AND a.gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ah.articleHeaderId))) " +
                                "JOIN Categories c ON c.categoryId = ah.categoryId " +
                                "LEFT JOIN Subjects s ON s.subjectId = subjectIdForJoin" +
                                studentClause + featuredClause +
                                gradeLevelsClause + anchorStandardsString +
                                languageClause + groupByClause +
                                " ORDER BY ah.datePublished DESC";
                // This query has no LIMIT, so only the grade argument is passed.
                selectionArgs = new String[]{level};

            } else if (!subjectClause.isEmpty()) {
                Log.d(TAG, "subjectClause");
                selection =
                        "SELECT ah.*, " +
                                "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId)" +
                                " AS spanishArticleHeaderId, " +
                                "a.*, " +
                                "c.name AS categoryName, " +
                                "c.slug AS categorySlug, " +
                                "c.hexColor AS categoryHexColor, " +
                                "c.alternateHexColor, c.displayOrder AS categoryDisplayOrder, " +
                                "(SELECT subjectId FROM ArticleHeaderSubjects WHERE articleHeaderId = ah.articleHeaderId LIMIT 1) AS subjectIdForJoin, " +
                                "s.name AS subjectName " +
                                "FROM ArticleHeaders ah JOIN Articles a on a.articleHeaderId = ah.articleHeaderId " +
                                "AND a.gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ah.articleHeaderId))) " +
                                "JOIN Categories c ON c.categoryId = ah.categoryId " +
                                "LEFT JOIN Subjects s ON s.subjectId = subjectIdForJoin" +
                                studentClause + subjectClause +
                                gradeLevelsClause + anchorStandardsString +
                                languageClause + groupByClause +
                                " ORDER BY ah.datePublished DESC LIMIT ?";
                // Keeps the default two arguments: the grade and the MAX_VALUE limit.
                selectionArgs[0] = level;
            } else if (isPersonalized) {
                Log.d(TAG, "isPersonalized");

                // liked article headers
                selection = DratavikQueries.articleHeadersYouHaveLikedSelectQuery +
                        languageClause +
                        " ORDER BY ah.datePublished DESC";
                selectionArgs = new String[]{level};

            } else if (gradeLevelsClause.isEmpty()
                    && anchorStandardsString.isEmpty()
                    && categoryClause.isEmpty()) {
                Log.d(TAG, "all empty");
                // Weekdays allow storyType 0 and 1, and days that AppUtils.isWeekend accepts also
                // allow 2 and 3. The literal AND joins this condition to studentClause, which
                // already opened the WHERE.
                selection = DratavikQueries.articleHeadersBaseSelectQueryForCurrentUser() +
                        studentClause + " AND " +
                        (AppUtils.isWeekend() ? " (ah.storyType = 0 OR ah.storyType = 1 OR ah.storyType = 2 OR ah.storyType = 3)" : " (ah.storyType = 0 OR ah.storyType = 1)") +
                        languageClause +
                        " ORDER BY ah.datePublished DESC" +
                        " LIMIT ?";

            } else if (!gradeLevelsClause.isEmpty()) {
                Log.d(TAG, "gradeLevelsClause");

                // user selects a different gradelevel filter
                selection =
                        "SELECT ah.*, " +
                                "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId)" +
                                " AS spanishArticleHeaderId, " +
                                "a.*, " +
                                "c.name AS categoryName, " +
                                "c.slug AS categorySlug, " +
                                "c.hexColor AS categoryHexColor, " +
                                "c.alternateHexColor, c.displayOrder AS categoryDisplayOrder, " +
                                "(SELECT subjectId FROM ArticleHeaderSubjects WHERE articleHeaderId = ah.articleHeaderId LIMIT 1) AS subjectIdForJoin, " +
                                "s.name AS subjectName " +
                                "FROM ArticleHeaders ah JOIN Articles a on a.articleHeaderId = ah.articleHeaderId " +
                                "AND a.gradeLevel = ? " +
                                "JOIN Categories c ON c.categoryId = ah.categoryId " +
                                "LEFT JOIN Subjects s ON s.subjectId = subjectIdForJoin" +
                                studentClause + categoryClause +
                                gradeLevelsClause + anchorStandardsString +
                                languageClause + groupByClause +
                                " ORDER BY ah.datePublished DESC" +
                                " LIMIT ?";
                selectionArgs[0] = level;
                // Stored so later bundles without gradeLevels reuse this grade.
                selectGradeLevel = level;
            } else if (!anchorStandardsString.isEmpty()) {
                Log.d(TAG, "anchorStandardsString");

                selection = DratavikQueries.articleHeadersBaseSelectQueryForCurrentUser() +
                        studentClause + categoryClause +
                        gradeLevelsClause + anchorStandardsString +
                        languageClause + groupByClause +
                        " ORDER BY ah.datePublished DESC" +
                        " LIMIT ?";
                selectionArgs[0] = level;
            } else if (!categoryClause.isEmpty()) {
                Log.d(TAG, "else");
                selection = DratavikQueries.articleHeadersBaseSelectQueryForCurrentUser() +
                        studentClause + categoryClause + languageClause +
                        groupByClause +
                        " ORDER BY ah.datePublished DESC" +
                        " LIMIT ?";
                selectionArgs[0] = level;
            } else {
                Log.e(TAG, "something wrong!!!!");
            }

        } else {
            // initial state, no section or filter
            Log.d(TAG, "no section/filter");
            // A null bundle wipes every filter field, so the next bundle starts from an empty
            // filter state.
            categoryClause = "";
            featuredClause = "";
            subjectClause = "";
            gradeLevelsClause = "";
            selectGradeLevel = "";
            anchorStandardsString = "";
            isPersonalized = false;

            // Students keep the assignment join and its conditions. Any other role replaces
            // studentClause with a bare WHERE, so no Assignments join, elementary condition or
            // publish-date condition applies.
            studentClause = isStudent ? studentClause + " AND " : " WHERE ";
            selection = DratavikQueries.articleHeadersBaseSelectQueryForCurrentUser() +
                    studentClause +
                    (AppUtils.isWeekend() ? " (ah.storyType = 0 OR ah.storyType = 1 OR ah.storyType = 2 OR ah.storyType = 3)" : " (ah.storyType = 0 OR ah.storyType = 1)") +
                    languageClause +
                    " ORDER BY ah.datePublished DESC" +
                    " LIMIT ?";
        }

        if (languageClause.equals(" AND ah.language = 'es' ")) {
            // With Spanish selected, every occurrence of this exact text in the assembled query is
            // switched to look up the English sibling story; text that does not match is left
            // unchanged.
            selection = selection.replace("WHERE storyId = ah.storyId AND language = 'es'", "WHERE storyId = ah.storyId AND language = 'en'");
        }

        // The outer query drops rows that are identical in every column and lists articleId first;
        // the trailing semicolon ends the statement.
        selection = "SELECT DISTINCT articleId, org.* FROM (" + selection + ") org;";

        Log.d(TAG, selection + selectionArgs[0]);
        Uri ArticleQueryUri = Uri.parse("content://com.dratavik.android.dbprovider/getArticleHeaders");
        // Each new query returns the list to the top before its results arrive.
        recyclerView.scrollToPosition(0);
        return new CursorLoader(getActivity(), ArticleQueryUri, PROJECTION, selection, selectionArgs, "datePublished desc");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Log.d(TAG, "===== onLoadFinished");
        // count stays 0 for a null cursor.
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }

        if (count != 0) {
            // The adapter moves this cursor while binding, and the loader hands the same cursor
            // over again when the view is recreated, so it is moved to the first row before reading.
            cursor.moveToFirst();
            String date = cursor.getString(cursor.getColumnIndex("datePublished"));
            // Rows are sorted newest first, so the first row's date is the latest publish date.
            AccountUtils.setLatestPublishDate(getContext(), DateFormatter.getMMDDYYDate(date));
        }
        swipeContainer.setRefreshing(false);
        // The adapter receives the wrapper, not the loader's raw cursor.
        MyCursorWrapper nc = new MyCursorWrapper(cursor, 0);
        mAdapter.swapCursor(nc);
        // Also called for empty results, so the host sees a count of 0.
        mCallback.onLoadFinished(count);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        Log.d(TAG, "===== onLoaderReset");
        // Releases the adapter's cursor so that no row is read from a cursor the loader no longer
        // provides.
        mAdapter.changeCursor(null);
    }

    public void scrollTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Turns a value into a quoted SQL string literal with its single quotes doubled, e.g. it's
     * becomes 'it''s'; null becomes the keyword NULL.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Splits on commas, trims each part, skips blank parts and quotes the rest, so " 12, ,34"
     * gives '12', '34'. A null input returns NULL, and input with no non-blank item returns an
     * empty string.
     */
    private static String sqlLiteralList(String commaSeparated) {
        if (commaSeparated == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : commaSeparated.split(",")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(DatabaseUtils.sqlEscapeString(item));
        }
        return sb.toString();
    }
}
