/*
 * Shows a student's binder screen: a list of the student's classes from a content provider, topped
 * by three stat widgets and ending with an independent-work card. onViewCreated starts loader 0,
 * and onLoadFinished hands the cursor to ContentAdapter, which picks a row layout from the row's
 * position and its isReadingClub value. The stat widgets are reached through the shared
 * mHeaderView field, which holds either the adapter's first row or the empty view. freshRing reads
 * a comma-separated report on a worker thread and posts to messageHandler, which calls updateViews
 * on those widgets. The join menu action opens a code dialog; a code not already in the cursor
 * starts JoinClassSync, whose callbacks close the progress dialog and, on error, reopen the
 * dialog.
 */
package com.dratavik.android.binder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavik.android.R;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.adapter.CursorRecyclerAdapter;
import com.dratavik.android.assignment.AssignmentActivity;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.sync.JoinClassSync;
import com.dratavik.android.sync.StudentClassroomSync;
import com.dratavik.android.sync.UserSync;
import com.dratavik.android.ui.AttractionsRecyclerView;
import com.dratavik.android.ui.BinderRingView;
import com.dratavik.android.ui.BinderView;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;

/**
 * The sync started from the join dialog gets this fragment as its callback, so onResponse and
 * onErrorResponse at the bottom run when that request ends.
 */
public class StudentBinderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, JoinClassSync.Callback, StudentClassroomSync.Callback {
    private static final String TAG = "StudentBinderFragment";
    private SwipeRefreshLayout swipeContainer;
    private TextView tv_empty;
    private ContentAdapter mAdapter;
    private BinderCustomViewHolder mHeaderView;
    /**
     * Palette indexed by a classroom's initial in configureItemView. It is filled in onCreate,
     * which runs before onCreateView builds the adapter, so rows never bind before it is set.
     */
    int[] mColors;

    /**
     * Created once in onCreate and reused for every join attempt: shown after a join request is
     * sent, dismissed by either sync callback.
     */
    private ProgressDialog progressDialog;

    private static final String[] PROJECTION =
            new String[]{
                    "_id",
                    "name",
                    "grade",
            };
    /**
     * Both arrays are empty, so findColumns resolves no indexes; rows are bound by column name in
     * configureItemView instead.
     */
    private static final String[] FROM_COLUMNS = {};
    private static final int[] TO_FIELDS = {};

    public interface Callback {
        void onLoadFinished(int id);
    }

    /**
     * Written by the freshRing worker thread and read on messageHandler's thread. It holds the
     * three stat strings and the ring angle under the keys updateViews reads. A null report leaves
     * the previous bundle in place, so the next message repaints the old values.
     */
    private Bundle ringBundle;

    /**
     * Turns on this fragment's menu callbacks, loads the palette and prepares the join spinner.
     * Everything here must exist before onCreateView and the join dialog use it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "===== onCreate");
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        mColors = getResources().getIntArray(R.array.category_colors);

        // Indeterminate mode shows a spinner with no progress value, since the join request
        // reports no progress.
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * The join item is hidden when no user id is stored; the other items from progress_menu stay
     * visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.progress_menu, menu);
        if(AccountUtils.getUserId(getContext()) == null) {
            MenuItem download = menu.findItem(R.id.action_join);
            download.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The event is consumed whether the dialog or the sign-in prompt is shown; any other item
        // goes to the superclass.
        if (id == R.id.action_join) {
            TrackingManager.trackPageView("join_class");
            TrackingManager.trackEvent("join_class");

            FragmentActivity activity = getActivity();

            // Sign-in state alone is not enough: a stored user name is also required. Without one
            // the user gets the sign-in dialog with the no_signin_join text.
            if (AccountUtils.getSignInState(activity) && AccountUtils.getUserName(activity) != null) {
                // call server api to join class
                showJoinDialog();
            } else {
                ShowDialog.showSignInDialog(activity, getString(R.string.no_signin_join));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loader id 0 is the one restartLoader reuses, so a restart replaces this loader rather
        // than adding a second one. After a configuration change, initLoader reconnects to the
        // existing loader and delivers its last cursor again.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Ignores id and args and builds the same getClasses query each time, with no selection or
     * sort order, so rows come back in the provider's order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getClasses");

        return new CursorLoader(getActivity(), uri, PROJECTION, null, null, null);
    }

    /**
     * The bundle is passed as loader args, but onCreateLoader ignores args, so the only effect is
     * a fresh query on loader 0.
     */
    public void restartLoader(Bundle savedInstanceState) {
        getLoaderManager().restartLoader(0, savedInstanceState, this);
    }

    /**
     * Feeds the new cursor to the adapter and stops the refresh spinner. Then it either sets up
     * the empty view for a signed-in user or, for a non-empty list that is on screen, refreshes
     * the stats.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        Log.d(TAG, "onLoadFinished");
        final MyCursorWrapper wrapper = new MyCursorWrapper(cursor, 0);
        // ContentAdapter.swapCursor re-resolves its column indexes for a non-null cursor before
        // handing it to the base adapter.
        mAdapter.swapCursor(wrapper);
        // When the system finishes fetching the data, turn off the refresh
        // indicator
        swipeContainer.setRefreshing(false);

        // A signed-out user with no rows keeps the sign-in layout untouched; nothing else here
        // applies to them.
        if (cursor == null || cursor.getCount() < 1) {
            if (!AccountUtils.getSignInState(getContext())) {
                return;
            }

            // The empty view is looked up through the activity, not this fragment's view. Wrapping
            // it as mHeaderView lets updateViews write the stats into the empty view's widgets,
            // and it must be set before freshRing posts its message.
            View emptyView = getActivity().findViewById(android.R.id.empty);
            mHeaderView = new VHHeader(emptyView);

            freshRing();

            Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getAssignments");
            Cursor cur = getActivity().getContentResolver().query(uri, null, null, new String[]{"0"}, null);
            if (cur != null && cur.getCount() > 0) {
                int count = cur.getCount();
            }
            // The assignments cursor is closed whether or not it has rows; a null result from the
            // resolver is skipped.
            if (cur != null)
                cur.close();

            final TextView tv_assign = (TextView) emptyView.findViewById(R.id.classroom_assign);
            // INVISIBLE hides the badge but keeps its layout space, so the card's layout does not
            // shift.
            if (tv_assign != null)
                tv_assign.setVisibility(View.INVISIBLE);

            // Same behaviour as the footer's card2 listener: offline shows the offline dialog,
            // otherwise AssignmentActivity opens with classroom "0" and the independent_work
            // title.
            View independentView = emptyView.findViewById(R.id.independent_work);
            if (independentView != null) {
                independentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackingManager.trackPageView("Independent Work");

                        TrackingManager.trackEvent("independent_work_viewed");

                        if (!NetUtil.isOnline(getActivity())) {
                            ShowDialog.showOfflineDialog(getActivity());
                            return;
                        }
                        Context con = view.getContext();

                        Intent intent = new Intent(con, AssignmentActivity.class);
                        intent.putExtra("classroom", "0");
                        intent.putExtra("classroomName", con.getString(R.string.independent_work));
                        con.startActivity(intent);
                    }
                });
            }
        } else {
            // With rows present, the stats are refreshed only while the fragment is marked visible
            // to the user; getUserVisibleHint is true unless a pager has set it false.
            boolean visiable = getUserVisibleHint();
            Log.d(TAG, "binder visiable " + visiable);
            if (visiable) {
                freshRing();
            }
        }
    }

    /**
     * On a worker thread, splits the stored report into three fields: level average, quiz average
     * and quizzes taken. It stores them with the ring angle in ringBundle and then posts message 0
     * so the views are changed on messageHandler's thread. Example: report "820,75,12" gives
     * quizAverage "75" and angle 0.75 × 360 = 270. The message is sent even when the report is
     * null.
     */
    public void freshRing() {
        Log.d(TAG, "freshRing...");
        new Thread() {
            @Override
            public void run() {

                  String report = AccountUtils.getStudentReport(getContext());
                  if (report != null) {
                      String[] info = report.split(",");

                      ringBundle = new Bundle();
                      ringBundle.putString("lexileLevelAverage", info[0]);
                      ringBundle.putString("quizAverage", info[1]);
                      ringBundle.putString("quizzesTaken", info[2]);

                      // The second field is a percentage mapped to a sweep angle: 50 gives 180
                      // degrees, 100 a full 360.
                      float angle = Float.parseFloat(info[1])/100f * 360f;

                      ringBundle.putFloat("angle", angle);
                  }

                  messageHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * The loader's cursor is going away, so the adapter gets a null cursor instead of keeping rows
     * it can no longer read; getItemCount then returns 0.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "===== onLoaderReset");
        mAdapter.changeCursor(null);
    }

    /**
     * Picks the layout from sign-in state: signed-in users get the stat widgets, preset by
     * showDefaultBinderElementsForView; others get the layout with the sign-in button. Both
     * layouts are expected to hold swipeContainer, recyclerView and android.R.id.empty;
     * btn_sign_in is optional, as its null check shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view;

        if (AccountUtils.getSignInState(getActivity())) {
            view = inflater.inflate(R.layout.student_binder_recyclerview, container, false);
            showDefaultBinderElementsForView(view);
        } else {
            view = inflater.inflate(R.layout.fragment_recycleview2, container, false);
        }

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Offline, the spinner is stopped at once with no sync. Online, UserSync.sync runs and
            // the spinner is turned off right after sync() returns. onLoadFinished also turns it
            // off when a new cursor arrives.
            @Override
            public void onRefresh() {
                if (!NetUtil.isOnline(getContext())) {
                    swipeContainer.setRefreshing(false);
                    return;
                }

                UserSync usersync = new UserSync(getContext());
                usersync.sync();

                swipeContainer.setRefreshing(false);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.war,
                R.color.science,
                R.color.kids,
                R.color.money,
                R.color.law,
                R.color.health,
                R.color.arts,
                R.color.sports,
                R.color.opinion);

        // for signin situation
        if (!AccountUtils.getSignInState(getContext())) {
            // A signed-out user has no account data to sync, so the pull gesture is turned off
            // entirely.
            swipeContainer.setEnabled(false);
        }

        final AttractionsRecyclerView recyclerView = (AttractionsRecyclerView) view.findViewById(R.id.recyclerView);

        // Signin button
        final AppCompatButton buttonSignin = (AppCompatButton) view.findViewById(R.id.btn_sign_in);
        if (buttonSignin != null) {
            buttonSignin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackingManager.trackEvent("signin_from_binder");
                    // NEW_TASK with CLEAR_TASK makes onboarding the only activity in a fresh task,
                    // so Back cannot return to this screen.
                    Intent firstTimeWelcome = new Intent(getActivity(), OnboardingActivity.class);
                    firstTimeWelcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    firstTimeWelcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(firstTimeWelcome);
                }
            });
        }

        // The adapter starts with no cursor, so findColumns sets mFrom to null and the list is
        // empty until onLoadFinished swaps a cursor in. onCreateView runs before onViewCreated
        // starts the loader, so mAdapter exists before onLoadFinished uses it.
        mAdapter = new ContentAdapter(null, FROM_COLUMNS, TO_FIELDS);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and updateViews
     * runs there. The message's what value is ignored; any message repaints from ringBundle.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ringBundle != null)
                updateViews(ringBundle);
        }
    };

    private Bundle loadData() {
        String lexileLevelAverage = "0";
        String quizzesTaken = "0";
        int quizAverage = 0;
        float angle = 0.0f;

        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizAnswerValueUpdate");
        Cursor cur = getContext().getContentResolver().query(uri, null, null, null, null);
        cur.close();

        uri = Uri.parse("content://com.dratavik.android.dbprovider/getQuizNumbers");
        Log.d(TAG, uri.toString());
        cur = getContext().getContentResolver().query(uri, null, null, null, null);

        if (cur != null && cur.getCount() >= 1) {
            try {
                do {
                    lexileLevelAverage = cur.getString(cur.getColumnIndex("averageLexileLevel"));
                    if (lexileLevelAverage == null || lexileLevelAverage.isEmpty())
                        lexileLevelAverage = "0";
                    quizzesTaken = cur.getString(cur.getColumnIndex("numberOfQuizzesTaken"));

                    float correctScore = 0;
                    String str = cur.getString(cur.getColumnIndex("correctScore"));
                    if (str != null)
                        correctScore = Integer.valueOf(str);

                    float numOfQuestions = 0.0f;
                    str = cur.getString(cur.getColumnIndex("numberOfQuizQuestions"));
                    if (str != null)
                        numOfQuestions = Integer.valueOf(str);

                    quizAverage = 0;
                    if (numOfQuestions > 0.0f)
                        quizAverage = Math.round(correctScore/100.0f);

                }while (cur.moveToNext());
            } finally {
                cur.close();
            }
        } else if (cur != null)
            cur.close();

        String quizAverageStr = String.valueOf(quizAverage);
        angle = quizAverage/100f * 360f;

        Bundle bundle = new Bundle();
        bundle.putString("lexileLevelAverage", lexileLevelAverage);
        bundle.putString("quizzesTaken", quizzesTaken);
        bundle.putString("quizAverage", quizAverageStr);
        bundle.putFloat("angle", angle);

        Log.d(TAG, "ring : " + lexileLevelAverage + ", " + quizzesTaken + ", " + angle);

        return bundle;
    }

    /**
     * Writes one bundle into the widgets inside mHeaderView and does nothing while there is no
     * header yet. Each widget is looked up by id and skipped if absent. The average widget gets
     * the ring angle and keeps its ring; the level and count widgets show only their number.
     */
    private void updateViews(Bundle bundle) {
        String lexileLevelAverage = bundle.getString("lexileLevelAverage");
        String quizzesTaken = bundle.getString("quizzesTaken");
        String quizAverage = bundle.getString("quizAverage");
        float angle = bundle.getFloat("angle");

        if (mHeaderView == null || mHeaderView.itemView == null) {
            return;
        }
        View lexilelevelview = mHeaderView.itemView.findViewById(R.id.quiz_lexilelevel_view);
        View quizaverageview = mHeaderView.itemView.findViewById(R.id.quiz_average_view);
        View quizcountview = mHeaderView.itemView.findViewById(R.id.quiz_count_view);

        // The sweep angle goes on the ringview nested in the average widget, while the number
        // label is set on the widget itself further down.
        if (quizaverageview != null) {
            BinderRingView binderRingView = (BinderRingView)quizaverageview.findViewById(R.id.ringview);
            binderRingView.setSweepAngle(angle);
        }

        if (lexilelevelview != null) {
           BinderView binderView = (BinderView) lexilelevelview;
            binderView.setHasRing(false);
            binderView.setNumberLabelText(lexileLevelAverage);
        }

        if (quizaverageview != null) {
            BinderView binderView = (BinderView) quizaverageview;
            binderView.setHasRing(true);
            binderView.setNumberLabelText(quizAverage);
        }

        if (quizcountview != null) {
            BinderView binderView = (BinderView) quizcountview;
            binderView.setHasRing(false);
            binderView.setNumberLabelText(quizzesTaken);
        }
    }

    /**
     * Sets the three widget captions and hides the ring and percentage label on the level and
     * count widgets, leaving the average widget's ring visible. The view must contain all three
     * widgets and their children, because the lookups are not null-checked. It is used by
     * onCreateView for the signed-in layout and by the adapter whenever it builds a header row.
     */
    private void showDefaultBinderElementsForView(View view) {
        BinderView b = (BinderView) view.findViewById(R.id.quiz_lexilelevel_view);
        b.setRingLabelText(getContext().getString(R.string.binder_lexile_label));
        TextView tView = (TextView) b.findViewById(R.id.bindergraphic_percentage_label);
        BinderRingView rView = (BinderRingView) b.findViewById(R.id.ringview);
        rView.setVisibility(View.INVISIBLE);
        tView.setVisibility(View.INVISIBLE);

        b = (BinderView) view.findViewById(R.id.quiz_average_view);
        b.setRingLabelText(getContext().getString(R.string.binder_average_label));

        b = (BinderView) view.findViewById(R.id.quiz_count_view);
        b.setRingLabelText(getContext().getString(R.string.binder_taken_label));
        tView = (TextView) b.findViewById(R.id.bindergraphic_percentage_label);
        rView = (BinderRingView) b.findViewById(R.id.ringview);
        rView.setVisibility(View.INVISIBLE);
        tView.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps cursor positions to six row layouts. One row is a combined header and footer; with more
     * rows, the first is the header and the last a footer. The rows in between are a group start
     * where isReadingClub turns non-zero, otherwise plain content. Example: three rows with
     * isReadingClub 0, 1, 1 give header, group start, footer.
     */
    public class ContentAdapter extends CursorRecyclerAdapter<BinderCustomViewHolder> {
        private int[] mFrom;
        private int[] mTo;
        private String[] mOriginalFrom;

        /**
         * With a null cursor, findColumns leaves mFrom null; indexes are resolved later in
         * swapCursor.
         */
        public ContentAdapter(Cursor c, String[] from, int[] to) {
            super(c);
            mTo = to;
            mOriginalFrom = from;
            findColumns(c, from);
        }

        /**
         * getItemViewType returns these values and onCreateViewHolder dispatches on them, so each
         * must stay distinct. Any value not matched there falls into the footer branch.
         */
        private static final int VIEW_TYPE_HEADER_FOOTER = 4;
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_FOOTER = 3;
        private static final int VIEW_TYPE_GROUP_START = 1;
        private static final int VIEW_TYPE_GROUP_START_FOOTER = 5;
        private static final int VIEW_TYPE_GROUP_CONTENT = 2;

        /**
         * Inflates the layout for each row type and wires its clicks. Both header variants also
         * point mHeaderView at the new row, so later freshRing updates land in the list header.
         * The header-footer variant wraps the whole combined view, with its header part found by
         * header_classroom.
         */
        @Override
        public BinderCustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == VIEW_TYPE_HEADER_FOOTER) {
                final View headerFooterView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.student_binder_header_footer, parent, false);
                final View mheaderView = headerFooterView.findViewById(R.id.header_classroom);
                configureHeader(mheaderView);
                configureFooter(headerFooterView);
                mHeaderView = new VHHeader(headerFooterView);
                showDefaultBinderElementsForView(mHeaderView.itemView);
                return new VHSection(headerFooterView);
            } else if(viewType == VIEW_TYPE_HEADER) {
                final View headerView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.student_binder_header, parent, false);
                configureHeader(headerView);
                mHeaderView = new VHHeader(headerView);
                showDefaultBinderElementsForView(mHeaderView.itemView);
                // mHeaderView and the returned holder are separate objects wrapping the same
                // itemView, so stats written through either reach the same widgets.
                return new VHHeader(headerView);
            } else if(viewType == VIEW_TYPE_GROUP_START) {
                final View groupRangeView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.classroom_header, parent, false);
                View h = groupRangeView.findViewById(R.id.classroom_header);
                h.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                return new VHSection(groupRangeView);
            } else if(viewType == VIEW_TYPE_GROUP_CONTENT) {
                final View itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.classroom_item, parent, false);
                return new VHItem(itemView);
           } else if(viewType == VIEW_TYPE_GROUP_START_FOOTER) {
               final View groupRangeView = LayoutInflater
                       .from(parent.getContext())
                       .inflate(R.layout.classroom_header_footer, parent, false);
               configureFooter(groupRangeView);
               View h = groupRangeView.findViewById(R.id.classroom_header);
               h.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                   }
               });
               return new VHSection(groupRangeView);
           } else {
                final View footerView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.student_binder_footer, parent, false);
                configureFooter(footerView);
                return new VHSection(footerView);
            }
        }

        /**
         * Both card1 and classroom_header must exist in the view, or the listener calls fail. The
         * defaults are reapplied to the current mHeaderView, which at this point still holds the
         * previous header or the empty view, because onCreateViewHolder replaces it only after
         * this call.
         */
        private void configureHeader(View headerFooterView) {
            View view = headerFooterView.findViewById(R.id.card1);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingManager.trackEvent("binder_stats_click");
                }
            });
            View h = headerFooterView.findViewById(R.id.classroom_header);
            h.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingManager.trackEvent("binder_stats_click");
                }
            });
            if (mHeaderView != null && mHeaderView.itemView != null)
                showDefaultBinderElementsForView(mHeaderView.itemView);
        }

        /**
         * card2 must exist in the view; it opens independent work exactly as the empty-state card
         * does, including the offline check.
         */
        private void configureFooter(View headerFooterView) {
            View h = headerFooterView.findViewById(R.id.header_independent);
            h.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            View item2 = headerFooterView.findViewById(R.id.card2);
            item2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingManager.trackPageView("Independent Work");

                    TrackingManager.trackEvent("independent_work_viewed");

                    if (!NetUtil.isOnline(getActivity())) {
                        ShowDialog.showOfflineDialog(getActivity());

                        return;
                    }

                    Context con = v.getContext();

                    Intent intent = new Intent(con, AssignmentActivity.class);
                    intent.putExtra("classroom", "0");
                    intent.putExtra("classroomName", con.getString(R.string.independent_work));
                    con.startActivity(intent);
                }
            });
        }

        /**
         * Every known row type binds the same way; the switch only makes unknown types show up in
         * the log.
         */
        @Override
        public void onBindViewHolder(final BinderCustomViewHolder viewHolder, final Cursor cursor) {
            switch (viewHolder.getItemViewType()) {
                case VIEW_TYPE_HEADER:
                    configureItemView(viewHolder, cursor);
                    break;
                case VIEW_TYPE_GROUP_START:
                    configureItemView(viewHolder, cursor);
                    break;
               case VIEW_TYPE_GROUP_CONTENT:
                    configureItemView(viewHolder, cursor);
                    break;
                case VIEW_TYPE_FOOTER:
                    configureItemView(viewHolder, cursor);
                    break;
                case VIEW_TYPE_HEADER_FOOTER:
                    configureItemView(viewHolder, cursor);
                    break;
                case VIEW_TYPE_GROUP_START_FOOTER:
                    configureItemView(viewHolder, cursor);
                    break;
                default:
                    Log.i("Header onBindViewHolder", "None");
            }
        }

        /**
         * The checks run in order. Header-footer comes before header, so a single row gets the
         * combined layout. The footer check comes before the group check, so the last row is a
         * footer or a group-start footer, never a plain group start. Position 0 is always caught
         * by one of the first two checks, so isNewGroup only sees positions of 1 or more.
         */
        @Override
        public int getItemViewType(int position) {
            if (isPositionHeaderFooter(position))
                return VIEW_TYPE_HEADER_FOOTER;

            if (isPositionHeader(position))
                return VIEW_TYPE_HEADER;

            if (isPositionFooter(position)) {
                Cursor cursor = getCursor();
                // The adapter's cursor is moved here, so anything reading it afterwards must
                // position it again.
                cursor.moveToPosition(position);
                if (isNewGroup(cursor, position))
                    return VIEW_TYPE_GROUP_START_FOOTER;
                else
                    return VIEW_TYPE_FOOTER;
            }

            final Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            if (isNewGroup(cursor, position)) {
                return VIEW_TYPE_GROUP_START;
            } else {
                return VIEW_TYPE_GROUP_CONTENT;
            }
        }

        /**
         * A missing cursor counts as zero rows, so the header and footer predicates are false for
         * every position.
         */
        @Override
        public int getItemCount() {
            if (mAdapter.getCursor() == null)
                return 0;
            else
                return mAdapter.getCursor().getCount();
        }

        /**
         * Fills a classroom row from the cursor at its current position and stores the row's id
         * and name as view tags for the click listener. The header text, name, grade, initial
         * icon, icon color and assignment badge are all set here. Text views other than
         * classroom_header are not null-checked, so every row layout must contain them.
         */
        private void configureItemView(BinderCustomViewHolder viewHolder, final Cursor cursor) {
            final View view = viewHolder.itemView;

            TextView theClassroomHeader = (TextView) view.findViewById(R.id.classroom_header);

            String classroomName = cursor.getString(
                    cursor.getColumnIndex("name"));
            // Only layouts that carry classroom_header show a section title: clubs when
            // isReadingClub is anything but null or "0", classes otherwise.
            if (theClassroomHeader != null) {
                String isClub = cursor.getString(
                        cursor.getColumnIndex("isReadingClub"));
                if (isClub != null && !isClub.equalsIgnoreCase("0")) {
                    theClassroomHeader.setText(R.string.binder_clubs);
                } else {
                    theClassroomHeader.setText(R.string.binder_classes);
                }
            }

            TextView theClassroomName = (TextView) view.findViewById(R.id.classroom_name);
            TextView theClassroomExtra = (TextView) view.findViewById(R.id.classroom_extra);
            TextView theClassroomIcon = (TextView) view.findViewById(R.id.classroom_icon);
            TextView theAssign = (TextView) view.findViewById(R.id.classroom_assign);
            TextView theAssign100 = (TextView) view.findViewById(R.id.classroom_assign100);

            theClassroomName.setText(classroomName);
            theClassroomExtra.setText("Grade " +
                    cursor.getString(cursor.getColumnIndex("grade")));

            // An empty or missing name leaves the icon blank and uses color 0.
            String nn = UIUtils.initial(classroomName);
            theClassroomIcon.setText(nn);

            // Characters within the range checked map to a palette slot by their offset from 'A',
            // wrapping with modulo. For example, 'M' is offset 12 and gives index 3 with a 9-color
            // palette; every other character keeps index 0.
            int index = 0;
            char tmp = nn.isEmpty() ? ' ' : nn.charAt(0);
            if(tmp > 'A' && tmp < 'Z') {
                index = ((tmp - 'A')) % mColors.length;
            }

            // From API 21 the icon's background is tinted. Older versions color the icon text
            // instead and paint both badge texts red.
            if(Build.VERSION.SDK_INT >= 21)
                theClassroomIcon.setBackgroundTintList(ColorStateList.valueOf(mColors[index]));
            else {
                theClassroomIcon.setTextColor(mColors[index]);
                theAssign.setTextColor(Color.RED);
                theAssign100.setTextColor(Color.RED);
            }

            // Counts of 100 or more use the wider classroom_assign100 badge and hide the normal
            // one. For example, "120" shows assign100, while "7" shows classroom_assign. With no
            // count the normal badge is made invisible.
            String num = cursor.getString(
                    cursor.getColumnIndex("num"));
            if (num != null) {
                int tmpNum = Integer.valueOf(num);
                if(tmpNum >= 100) {
                    theAssign.setVisibility(View.GONE);
                    theAssign100.setText(num);
                    theAssign100.setVisibility(View.VISIBLE);
                } else {
                    theAssign100.setVisibility(View.GONE);
                    theAssign.setText(num);
                    theAssign.setVisibility(View.VISIBLE);
                }
            } else {
                theAssign.setVisibility(View.INVISIBLE);
            }

            // The values are stored on the view so the listener reads this row's data at click
            // time, since the shared cursor will have moved on by then.
            view.setTag(R.id.tag_classroomId,
                        cursor.getString(cursor.getColumnIndex("classroomId")));
            view.setTag(R.id.tag_classroomName, classroomName);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    TrackingManager.trackPageView("Assignments Viewed");
                    TrackingManager.trackEvent("assignments_viewed");

                    // A row without a classroom id ignores the click; a missing name falls back to
                    // the title_assignement string.
                    String classroomId = (String) view.getTag(R.id.tag_classroomId);
                    if (classroomId == null || classroomId.isEmpty()) {
                        return;
                    }

                    Context con = view.getContext();
                    Intent intent = new Intent(con, AssignmentActivity.class);
                    intent.putExtra("classroom", classroomId);
                    String classroomName = (String) view.getTag(R.id.tag_classroomName);
                    if (classroomName == null || classroomName.isEmpty()) {
                        classroomName = con.getString(R.string.title_assignement);
                    }
                    intent.putExtra("classroomName", classroomName);
                    con.startActivity(intent);
                }
            });
        }

        /**
         * The holder subclasses add nothing to the base holder; they only give each row kind its
         * own type.
         */
        class VHItem extends BinderCustomViewHolder {
            public VHItem(View itemView) {
                super(itemView);
            }
        }

        class VHSection extends BinderCustomViewHolder {
            public VHSection(final View itemView) {
                super(itemView);
            }
        }

        class VHHeader extends BinderCustomViewHolder {

            public VHHeader(final View itemView) {
                super(itemView);
            }
        }

        /**
         * Looks up column indexes
         */
        private void findColumns(Cursor c, String[] from) {
            // getColumnIndexOrThrow throws for any listed column the cursor lacks. The int array
            // is reused when its length already matches, and with the empty FROM_COLUMNS the loop
            // does nothing.
            if (c != null) {
                int count = from.length;
                if (mFrom == null || mFrom.length != count) {
                    mFrom = new int[count];
                }
                for (int i = 0; i < count; i++) {
                    mFrom[i] = c.getColumnIndexOrThrow(from[i]);
                }
            } else {
                mFrom = null;
            }
        }

        /**
         * A null cursor skips the lookup, leaving mFrom from the previous cursor, and is still
         * passed to the base adapter.
         */
        @Override
        public Cursor swapCursor(Cursor cursor) {
            if (cursor != null) {
                findColumns(cursor, mOriginalFrom);
            }
            return super.swapCursor(cursor);
        }

        /**
         * With one row, position 0 satisfies both this and isPositionFooter, which is why
         * getItemViewType tests this one first.
         */
        private boolean isPositionHeaderFooter(int position) {
            return getItemCount() == 1 && position == 0;
        }

        private boolean isPositionHeader(int position) {
            return getItemCount() > 1 && position == 0;
        }

        private boolean isPositionFooter(int position) {
            return position == getItemCount() - 1;
        }

        /**
         * Returns true only when this row's isReadingClub is neither null nor "0" and the previous
         * row's is null or "0". Example: values 0, 1, 1 return true at position 1 and false at
         * position 2. The caller must already have moved the cursor to position.
         */
        private boolean isNewGroup(Cursor cursor, int position) {
            int index = cursor.getColumnIndex("isReadingClub");
            String str = cursor.getString(index);
            if (str == null || str.equals("0")) {

            } else {

                // The cursor is moved back to position after peeking, so the caller still reads
                // this row afterwards.
                cursor.moveToPosition(position-1);
                String preStr = cursor.getString(index);
                cursor.moveToPosition(position);

                if (preStr == null || preStr.equals("0")) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Wraps the empty view in onLoadFinished so updateViews can treat it like a list header.
     */
    class VHHeader extends BinderCustomViewHolder {
        public VHHeader(View itemView) {
            super(itemView);
        }
    }

    /**
     * Scans every row of the adapter's cursor for an accessCode equal to the typed code, ignoring
     * case, so "ab12cd" matches a stored "AB12CD". A missing or empty cursor gives false. The scan
     * leaves the cursor past its last row, which getItemViewType repositions before its next read.
     */
    private boolean isExistingClassroom(String accessCode) {
        Cursor cursor = mAdapter.getCursor();
        if (cursor == null || cursor.getCount() < 1)
            return false;

        String my_accessCode = null;
        cursor.moveToFirst();
        do {
            String str = cursor.getString(cursor.getColumnIndex("accessCode"));
            if (str != null && str.equalsIgnoreCase(accessCode)) {
                my_accessCode = str;
            }
        } while (cursor.moveToNext());

        if(my_accessCode != null) {
            Log.i("Already in this class", my_accessCode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new dialog with a fresh text field each time it is shown, so a reopened dialog
     * starts empty. OK stays disabled until more than five characters are typed. On OK a code
     * already in the list gives an error and a new dialog; any other code starts JoinClassSync and
     * shows the spinner. Cancel only closes the dialog.
     */
    private void showJoinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Light_Dialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.join_dialog, null);
        builder.setView(view);

        final EditText classCodeEdit = (EditText) view.findViewById(R.id.join_class);

        builder.setTitle(R.string.dialog_join_class_title);

        builder.setMessage(R.string.dialog_join_class_msg);

        builder.setPositiveButton(R.string.dialog_join_class_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden using swipeContainer's window token, which belongs to
                // this fragment's window rather than the dialog's.
                inputManager.hideSoftInputFromWindow(swipeContainer.getWindowToken(), 0);

                String ccode = classCodeEdit.getText().toString();

                Log.d(TAG, ccode);

                if(isExistingClassroom(ccode)) {
                    onJoiningExistingClassroom();
                } else {
                    new JoinClassSync(getContext(), StudentBinderFragment.this).sync(ccode);
                    // The spinner is shown after the request is started, and onResponse or
                    // onErrorResponse dismisses it.
                    progressDialog.show();
                }
            }
        })
                .setNegativeButton("Cancel", null);

        // The dialog is created before the watcher so the watcher can reach its positive button.
        final AlertDialog dialog = builder.create();

        classCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // More than 5 means six or more characters: "ABCDE" keeps OK disabled, while
                // "ABCDE1" enables it.
                if (editable.length() > 5) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // getButton returns null until the dialog is shown, so the initial disable has to come
        // after show().
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The toast explains the rejection, and a new dialog lets the user enter a different code.
     */
    private void onJoiningExistingClassroom() {
        CharSequence msg = getString(R.string.dialog_join_class_existing_error_code);
        showErrorToastWithText(msg);
        showJoinDialog();
    }

    private void showErrorToastWithText(CharSequence msg) {
        Context context = getContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    @Override
    public void onResponse() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the spinner, shows the join error toast and opens a fresh join dialog so the user can
     * try another code.
     */
    @Override
    public void onErrorResponse() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        CharSequence msg = getString(R.string.dialog_join_class_error_code);
        showErrorToastWithText(msg);

        showJoinDialog();
    }
}
