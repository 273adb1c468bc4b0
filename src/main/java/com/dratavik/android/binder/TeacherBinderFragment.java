/*
 * Shows a teacher's classes from a content provider in a recycler view under a header card, and
 * lets the teacher create a class. A CursorLoader with id 0 queries the classes URI, and
 * onLoadFinished hands the wrapped cursor to ContentAdapter. ContentAdapter picks a header,
 * group-start or item layout for each position and binds it from the shared cursor. The add-class
 * menu item opens a dialog whose input is checked against the loaded rows, serialized to JSON and
 * sent through CreateClassSync while a progress dialog shows. A local broadcast receiver,
 * registered only between onResume and onPause, reloads the list or closes the progress dialog
 * according to the msg_state extra.
 */
package com.dratavik.android.binder;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.activity.WebviewActivityPlus;
import com.dratavik.android.adapter.CursorRecyclerAdapter;
import com.dratavik.android.assignment.AssignmentActivity;
import com.dratavik.android.provider.MyCursorWrapper;
import com.dratavik.android.sync.CreateClassSync;
import com.dratavik.android.sync.UserSync;
import com.dratavik.android.ui.AttractionsRecyclerView;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;

import java.util.HashMap;

/**
 * Teacher's binder: lists the user's classes in a recycler view and lets them create new ones.
 */
public class TeacherBinderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = TeacherBinderFragment.class.getSimpleName();

    private TextView tv_empty;
    /**
     * Built in onActivityCreated, once the fragment view exists; the header card and its button
     * show it when the device is offline.
     */
    Snackbar mSnackbarOffline;

    /**
     * Created in onCreateView and fed by onLoadFinished; isExistingClassroom also reads its cursor
     * to detect duplicate classes.
     */
    private ContentAdapter mAdapter;

    /**
     * Columns requested by the loader; the adapter looks up its other columns by name on the same
     * cursor.
     */
    private static final String[] PROJECTION = new String[]{
            BaseColumns._ID,
            "name",
            "grade"
    };

    /**
     * Empty, so findColumns resolves no column indexes for this adapter and has nothing to throw
     * on.
     */
    private static final String[] FROM_COLUMNS = new String[]{};
    private static final int[] TO_FIELDS = new int[]{};

    /**
     * Created in onCreate and shown after a create request; it is dismissed when the receiver gets
     * state 5 or 6.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Holder for the header row, replaced each time onCreateViewHolder inflates a header.
     */
    private BinderCustomViewHolder mHeaderView;

    /**
     * Palette loaded in onCreate; configureItemView indexes it by the initial of the class name.
     */
    int mColors[];

    public TeacherBinderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "===== onCreate");

        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the add-class item appears.
        this.setHasOptionsMenu(true);

        mColors = getResources().getIntArray(R.array.category_colors);

        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so sync and create-class results broadcast while
        // the fragment is paused are not seen.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("msg_state"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.progress_menu, menu);
        // Reuses the progress menu's join item as the add-class action; onOptionsItemSelected
        // matches the same id.
        menu.findItem(R.id.action_join).setTitle(R.string.add_a_class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_join) {
            FragmentActivity activity = getActivity();
            // Creating a class needs a signed-in user with a stored user name; otherwise a sign-in
            // prompt is shown instead.
            if (AccountUtils.getSignInState(activity) && AccountUtils.getUserName(activity)!=null) {
                // role 3: parent, role 2: educator
                if (AccountUtils.getUserRole(activity) == AccountUtils.ROLE_PARENT) {
                    ShowDialog.showInfoDialog(activity, "", getString(R.string.parent_create_class));
                } else if (AccountUtils.getUserRole(getContext())==AccountUtils.ROLE_TEACHER && !AccountUtils.getEmailVerified(getContext())) {
                    ShowDialog.showInfoDialog(activity, "", getString(R.string.verify_email, AccountUtils.getUserEmail(getContext())));
                } else {
                    // Reached by any signed-in user who is not a parent and is not an unverified
                    // teacher.
                    showAddClassDialog();
                }
            } else {
                ShowDialog.showSignInDialog(getActivity(), getString(R.string.no_signin_create));
            }

            // The action is consumed in every branch, so the activity does not handle it as well.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is non-null here because onCreateView has already returned the layout.
        mSnackbarOffline = Snackbar.make(this.getView(), R.string.review_offline, Snackbar.LENGTH_LONG);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LoaderManager lm = getLoaderManager();
        // Id 0 is the only loader; restartLoader reuses it, so reloads land in the same callbacks.
        lm.initLoader(0, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // All class rows come from this provider path, with no selection or sort order.
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getClasses");
        return new CursorLoader(getActivity(), uri, PROJECTION, null, null, null);
    }

    public void restartLoader(Bundle args){
        // Called with null args by the receiver; onCreateLoader ignores args, so each reload runs
        // the same query.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter and isExistingClassroom read the wrapped cursor; data itself is used only
        // for the row count below.
        Cursor result = new MyCursorWrapper(data, 0);
        mAdapter.swapCursor(result);

        // Ends any pull-to-refresh spinner once fresh rows arrive.
        swipeContainer.setRefreshing(false);

        // An unverified email overrides the empty message whether or not rows were loaded, and the
        // return skips the emptiness check below.
        if (!AccountUtils.getEmailVerified(getContext())) {
            // The empty view is looked up through the activity's view tree, so it must be present
            // in the attached layout.
            View emptyView = getActivity().findViewById(android.R.id.empty);

            TextView tv_empty = (TextView) emptyView.findViewById(R.id.empty_message);
            Button btn_signin = (AppCompatButton) emptyView.findViewById(R.id.btn_sign_in);
            tv_empty.setText(R.string.verify_email_binder);
            btn_signin.setVisibility(View.GONE);

            return;
        }

        if (data != null && data.getCount() >= 1) {
            // yay cursor is not empty
        } else {
            // Signed-out users keep the layout's default empty text and sign-in button.
            if (!AccountUtils.getSignInState(getContext())) {
                return;
            }

            View emptyView = getActivity().findViewById(android.R.id.empty);

            TextView tv_empty = (TextView) emptyView.findViewById(R.id.empty_message);
            Button btn_signin = (AppCompatButton) emptyView.findViewById(R.id.btn_sign_in);
            // A signed-in teacher with no classes gets this text, and the sign-in button is
            // hidden.
            tv_empty.setText(R.string.teacher_no_data_yet);
            btn_signin.setVisibility(View.GONE);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "===== onLoaderReset");
        // Drops the adapter's cursor once the loader's data is no longer valid.
        mAdapter.changeCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_recycleview2, container, false);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline pulls do nothing except stop the spinner.
                if (NetUtil.isOnline(getContext())) {
                    UserSync userSync = new UserSync(getContext());
                    // The list is not reloaded here; it reloads when the receiver gets state 0 or
                    // 3.
                    userSync.sync();

                    // The spinner stops right away instead of waiting for the sync to finish.
                    swipeContainer.setRefreshing(false);

                } else {
                    swipeContainer.setRefreshing(false);
                }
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

        AttractionsRecyclerView recyclerView = (AttractionsRecyclerView) view.findViewById(R.id.recyclerView);
        // Starts with no cursor; onLoadFinished later supplies one through swapCursor.
        mAdapter = new ContentAdapter(null, FROM_COLUMNS, TO_FIELDS);
        recyclerView.setAdapter( mAdapter );
        recyclerView.setHasFixedSize(true);

        View emptyView = view.findViewById(android.R.id.empty);
        // Hands the recycler view the same empty view whose text onLoadFinished changes.
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    /**
     * Returns true when a loaded row has the same name and grade, compared ignoring case. A
     * missing or empty cursor gives false. It walks the adapter's cursor from the first row, so
     * the cursor's position changes as a side effect. Example: the row ('Math', '3') and the input
     * ('math', '3') match, and the loop stops there.
     */
    private boolean isExistingClassroom(String className, String grade){
        boolean isExist = false;

        Cursor cursor = mAdapter.getCursor();
        if (cursor == null || cursor.getCount() < 1)
            return isExist;

        // iterate over the cursor
        cursor.moveToFirst();
        String cursorClassroom;
        String cursorClassroomGrade;
        boolean found = false;

        do {
            cursorClassroom = cursor.getString(cursor.getColumnIndex("name"));
            cursorClassroomGrade = cursor.getString(cursor.getColumnIndex("grade"));

            // Rows with a null name or a null grade never match.
            if(null!=cursorClassroom && null!=cursorClassroomGrade && cursorClassroom.equalsIgnoreCase(className) && cursorClassroomGrade.equalsIgnoreCase(grade)){
                // A match means it's an existing classroom
                found = true;
                break;
            }
        } while(cursor.moveToNext());

        if(found){
            isExist = true;
            Log.d(TAG, "Already in this class" + className);
        }
        return isExist;
    }

    /**
     * Request body for a new class; the OK handler writes its fields to JSON through MyApp.gson.
     */
    class NewClass {
        String name;
        String grade;
        boolean is_all_ages;
        boolean is_elementary;
    }

    /**
     * Builds and shows the create-class dialog; it is also reopened after a duplicate class or a
     * failed create. The OK button stays disabled until the name is at least three characters
     * long.
     */
    private void showAddClassDialog() {
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.create_class_dialog, null);
        // The dialog is forced to 90% of the visible window width, for example 972 px for a 1080
        // px frame.
        dialoglayout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));

        final EditText etName = (EditText) dialoglayout.findViewById(R.id.etName);
        final CheckBox cbElementary = (CheckBox) dialoglayout.findViewById(R.id.cbElementary);
        final Spinner spGrade = (Spinner) dialoglayout.findViewById(R.id.spGrade);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Light_Dialog);
        builder.setTitle(R.string.create_a_class);

        builder.setView(dialoglayout);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String name = etName.getText().toString();
                // String.valueOf turns a missing selection into the text "null", which then fails
                // the grade check below.
                String grade = String.valueOf(spGrade.getSelectedItem());

                // Only spinner entries containing "grade" in any case go on; any other entry
                // closes the dialog without creating anything.
                if(null==name || null==grade || !grade.toLowerCase().contains("grade")){
                    return;
                }

                boolean isElementary = cbElementary.isChecked();

                // Drops the first six characters, so "Grade 4" becomes "4", the form that
                // configureItemView shows after "Grade ".
                grade = grade.substring(6);
                Log.d(TAG, "grade:"+grade);

                // The OK click has already closed the dialog, so a duplicate reopens an empty
                // dialog after the error toast.
                if(isExistingClassroom(name, grade)){
                    onCreateExistingClassroom();
                    return;
                } else {

                    NewClass nc = new NewClass();
                    nc.grade = grade;
                    // Both flags take the value of the single checkbox.
                    nc.is_all_ages=isElementary;
                    nc.is_elementary=isElementary;
                    nc.name=name;

                    String payload = MyApp.gson.toJson(nc);

                    CreateClassSync createClassSync = new CreateClassSync(getContext());
                    // The result arrives later as a msg_state broadcast: 5 dismisses the progress
                    // dialog, and 6 also shows an error and reopens this dialog.
                    createClassSync.sync(payload);
                    progressDialog.show();
                }

            }
        });

        final AlertDialog dialog = builder.create();
        // The enabled state follows the name length: more than two characters, such as "Art",
        // enables OK and colors it; two or fewer disable it and grey it.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 2){
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.primary_button));
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // AlertDialog returns its buttons from getButton only after show, so OK is disabled here
        // rather than before.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
    }

    /**
     * For a duplicate name and grade, the user is told and can enter another class.
     */
    private void onCreateExistingClassroom(){
        showErrorToastWithText(getString(R.string.dialog_create_class_existing_error_code));
        showAddClassDialog();
    }

    /**
     * Long toast used for both the duplicate and the failed-create errors.
     */
    private void showErrorToastWithText(CharSequence text){
        Context context = getContext();
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Interface for receiving notification
     * when the number of items in the adapter is changed. Useful if client wants to manage views
     * based on number of items (f.e. show an empty view when number of items is zero)
     */
    public interface Callback {
        void onLoadFinished(int itemCount);
    }

    /**
     * Binds cursor rows to one of three holder types chosen by position. Position 0 is the header
     * card. A row whose isReadingClub is set while the previous row's is null starts a group, and
     * every other row is a plain item. getItemViewType and isNewGroup move the shared cursor, and
     * configureItemView reads whichever row it is handed.
     */
    public class ContentAdapter extends CursorRecyclerAdapter<BinderCustomViewHolder>  {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_GROUP_START = 1;
        private static final int VIEW_TYPE_GROUP_CONTENT = 2;

        /**
         * Column indexes that findColumns resolves from mOriginalFrom; null while there is no
         * cursor.
         */
        private int[] mFrom;
        private int[] mTo;
        private String[] mOriginalFrom;

        public ContentAdapter(Cursor cursor, String[] from, int[] to) {
            super(cursor);
            mTo = to;
            mOriginalFrom = from;
            findColumns(cursor, from);
        }

        @Override
        public BinderCustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int viewTypeInternal = VIEW_TYPE_HEADER;
            // The view type comes from getItemViewType for the same position, so the layout chosen
            // here does not depend on where the cursor was last moved.

            if (viewType == VIEW_TYPE_HEADER) {
                viewTypeInternal = VIEW_TYPE_HEADER;
            } else if (viewType == VIEW_TYPE_GROUP_START) {
                viewTypeInternal = VIEW_TYPE_GROUP_START;
            } else {
                viewTypeInternal = VIEW_TYPE_GROUP_CONTENT;
            }

            if (viewTypeInternal == VIEW_TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.teacher_binder_header, parent, false);
                // Kept on the fragment; a later header inflation replaces it.
                mHeaderView = new VHHeader(v);

                // This card and the go button below behave the same apart from the tracked action
                // name. When offline they show the snackbar, parents get an info dialog, and
                // everyone else opens the web view activity on the binder page.
                v.findViewById(R.id.card1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> eventProperties = new HashMap<String, String>();
                        eventProperties.put("action", "click_card1");
                        TrackingManager.trackEvent("binder_stats_click_teacher", eventProperties);
                        if (!NetUtil.isOnline(getContext())) {
                            mSnackbarOffline.show();
                        } else {
                            if (AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_PARENT) {
                                ShowDialog.showInfoDialog(getActivity(), "", getString(R.string.parent_access_binder));
                            } else {
                                // The page address is passed in the webview_url extra.
                                Intent binderIntent = new Intent(getContext(), WebviewActivityPlus.class);
                                binderIntent.putExtra("webview_url", "https://edu-portal.example/pro-binder/assignments");
                                startActivity(binderIntent);
                            }
                        }
                    }
                });

                Button btn_binder = (Button) v.findViewById(R.id.btn_go_binder);
                btn_binder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> eventProperties = new HashMap<String, String>();
                        eventProperties.put("action", "botton_go");
                        TrackingManager.trackEvent("binder_stats_click_teacher", eventProperties);
                        if (!NetUtil.isOnline(getContext())) {
                            mSnackbarOffline.show();
                        } else {
                            if (AccountUtils.getUserRole(getContext()) == AccountUtils.ROLE_PARENT) {
                                ShowDialog.showInfoDialog(getActivity(), "", getString(R.string.parent_access_binder));
                            } else {
                                Intent binderIntent = new Intent(getContext(), WebviewActivityPlus.class);
                                binderIntent.putExtra("webview_url", "https://edu-portal.example/pro-binder/assignments");
                                startActivity(binderIntent);
                            }
                        }
                    }
                });

                // just track clicks
                View classroom_header = v.findViewById(R.id.classroom_header);
                classroom_header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> eventProperties = new HashMap<String, String>();
                        eventProperties.put("action", "click_header");
                        TrackingManager.trackEvent("binder_stats_click_teacher", eventProperties);
                    }
                });

                return mHeaderView;
            } else if (viewTypeInternal == VIEW_TYPE_GROUP_START) {
                // Group headers use their own layout; the empty listener makes the header text
                // clickable with no action.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.classroom_header, parent, false);

                View classroom_header = v.findViewById(R.id.classroom_header);
                classroom_header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                return new VHSection(v);
            } else if (viewTypeInternal == VIEW_TYPE_GROUP_CONTENT) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.classroom_item, parent, false);
                return new VHItem(v);
            }

            // Every viewType maps to one of the three cases above, so this return is not reached.
            return null;
        }

        @Override
        public void onBindViewHolder(BinderCustomViewHolder holder, Cursor cursor) {

            // All three types go through configureItemView, which checks whether the layout has a
            // header text view.
            int viewType = holder.getItemViewType();
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    configureItemView(holder, cursor);
                    break;
                case VIEW_TYPE_GROUP_START:
                    configureItemView(holder, cursor);
                    break;
                case VIEW_TYPE_GROUP_CONTENT:
                    configureItemView(holder, cursor);
                    break;
                default:
                    Log.i("Header onBindViewHolder", "None");
                    break;
            }

        }

        @Override
        public int getItemViewType(int position) {
            // todo maybe return some more typed group header.
            if (isPositionHeader(position)) {
                return VIEW_TYPE_HEADER;
            } else {
                // Rows after the header are checked against the cursor row at the same position.
                Cursor cursor = getCursor();
                // Moves the shared cursor as a side effect.
                cursor.moveToPosition(position);
                if (isNewGroup(cursor, position)) {
                    return VIEW_TYPE_GROUP_START;
                } else {
                    return VIEW_TYPE_GROUP_CONTENT;
                }
            }
        }

        @Override
        public int getItemCount() {
            // mAdapter is this adapter, so its own cursor is counted; with no cursor the list is
            // empty.
            if (mAdapter.getCursor() == null) {
                return 0;
            }

            return mAdapter.getCursor().getCount();
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        private boolean isPositionFooter(int position) {
            return position == getItemCount() - 1;
        }

        /**
         * True when the current row's isReadingClub is non-null and the previous row's is null.
         * Example: the values null, null, "1" at positions 0 to 2 give true at position 2. The
         * cursor is moved back to position before returning; a null current value returns early
         * without moving it.
         */
        private boolean isNewGroup(Cursor c, int position) {
            int indColumn = c.getColumnIndex("isReadingClub");
            String lastString = c.getString(indColumn);
            if (lastString == null) {
                return false;
            }

            // a new group starts where the previous row has no reading-club value
            c.moveToPosition(position - 1);
            String previousString = c.getString(indColumn);
            c.moveToPosition(position);
            return previousString == null;
        }

        /** Header **/
        class VHHeader extends BinderCustomViewHolder {
            public VHHeader(View itemView) {
                super(itemView);

            }
        }

        /** Section **/
        class VHSection extends BinderCustomViewHolder {
            public VHSection(View itemView) {
                super(itemView);
            }
        }

        /** Main group content **/
        class VHItem extends BinderCustomViewHolder {

            public VHItem(View itemView) {
                super(itemView);
            }

        }

        /**
         * Fills a row from the cursor with the name, "Grade " plus the grade, and the name's
         * initial in a tinted circle. It tags the view with the classroom id, name and access code
         * for mOnClickListener. When the layout has a header text view, that view reads classes or
         * clubs depending on isReadingClub.
         */
        private void configureItemView(BinderCustomViewHolder holder, Cursor cursor) {
            TextView classroomNameView;
            TextView classroomExtraView;
            TextView classroomIconView;
            TextView classroomAssignView;

            View itemView = holder.itemView;

            TextView classHeader = (TextView) itemView.findViewById(R.id.classroom_header);

            String name = cursor.getString(cursor.getColumnIndex("name"));

            if (classHeader != null) {

                String isReadingClub = cursor.getString(cursor.getColumnIndex("isReadingClub"));
                // Null or "0" means a regular class; any other value means a club.
                if (isReadingClub == null || isReadingClub.equalsIgnoreCase("0")) {
                    classHeader.setText(R.string.binder_classes);
                } else {
                    classHeader.setText(R.string.binder_clubs);
                }
            }

            classroomNameView = (TextView) itemView.findViewById(R.id.classroom_name);
            classroomExtraView = (TextView) itemView.findViewById(R.id.classroom_extra);
            classroomIconView = (TextView) itemView.findViewById(R.id.classroom_icon);
            classroomAssignView = (TextView) itemView.findViewById(R.id.classroom_assign);

            GradientDrawable dIcon = (GradientDrawable) classroomIconView.getBackground();

            classroomNameView.setText(name);
            classroomExtraView.setText("Grade " + cursor.getString(cursor.getColumnIndex("grade")));
            String initial = UIUtils.initial(name);
            classroomIconView.setText(initial);

            String classCode = cursor.getString(cursor.getColumnIndex("accessCode"));

            cursor.getString(cursor.getColumnIndex("num"));

            classroomAssignView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
            classroomAssignView.setBackground(null);

            // generate color per classroom name
            int color_number = 0;
            // An empty or missing name keeps color 0.
            char start_char = initial.isEmpty() ? ' ' : initial.charAt(0);
            // Initials strictly between 'A' and 'Z' map to their offset from 'A', modulo the
            // palette size. For example 'C' gives 2, or 2 % 2 = 0 with a two-color palette. Any
            // other initial keeps color 0.
            if (start_char > 'A' && start_char < 'Z') {
                color_number = start_char - 'A';
                color_number = color_number % mColors.length;
            }
            // Background tint lists need Lollipop, so older versions put the palette color on the
            // initial's text instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                classroomIconView.setBackgroundTintList(ColorStateList.valueOf(mColors[color_number]));
            } else {
                classroomIconView.setTextColor(mColors[color_number]);
            }

            // The assign label is styled above but hidden.
            classroomAssignView.setVisibility(View.INVISIBLE);

            String classroomId = cursor.getString(cursor.getColumnIndex("classroomId"));
            // Tags carry the row's data to the single shared listener, because the cursor will
            // have moved on by the time of the click.
            itemView.setTag(R.id.tag_classroomId, classroomId);
            itemView.setTag(R.id.tag_classroomName, name);
            if (null!=classCode && !classCode.isEmpty()) {
                itemView.setTag(R.id.tag_classroomCode, classCode);
            } else {
                // An empty string stands for no code, and the listener treats it as absent.
                itemView.setTag(R.id.tag_classroomCode, "");
            }

            itemView.setOnClickListener(mOnClickListener);
        }

        /**
         * Shared by all rows; opens AssignmentActivity for the tapped class using the tags set in
         * configureItemView. Taps on rows without a classroom id are tracked but open nothing.
         */
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingManager.trackPageView("Assignments Viewed");
                TrackingManager.trackEvent("assignments_viewed_teacher");
                String classroomId = (String) v.getTag(R.id.tag_classroomId);
                String classCode = (String) v.getTag(R.id.tag_classroomCode);
                // Log.i throws when the message is null, so the value is logged as a string.
                Log.i("CLASSROOMID", String.valueOf(classroomId));

                if(null!=classroomId && !classroomId.isEmpty()) {

                    Context context = v.getContext();
                    Intent assignmentsIntent = new Intent(context, AssignmentActivity.class);
                    assignmentsIntent.putExtra("classroom", classroomId);
                    if (null!=classCode && !classCode.isEmpty()) {
                        assignmentsIntent.putExtra("classcode", classCode);
                    }

                    String classroomName = (String) v.getTag(R.id.tag_classroomName);
                    if(null==classroomName || classroomName.isEmpty()){
                        // Falls back to the generic assignments title when the row has no name.
                        classroomName = context.getString(R.string.title_assignement);
                    }
                    assignmentsIntent.putExtra("classroomName", classroomName);
                    context.startActivity(assignmentsIntent);

                }
            }
        };

        /**
         * Resolves each name in from to a column index, reusing the array when the length matches;
         * getColumnIndexOrThrow throws if a name is missing. A null cursor clears mFrom.
         */
        private void findColumns(Cursor c, String[] from) {
            if (c != null) {
                int i, count = from.length;
                if (mFrom == null || mFrom.length != count) {
                    mFrom = new int[count];
                }
                for (i = 0; i < count; i++) {
                    mFrom[i] = c.getColumnIndexOrThrow(from[i]);
                }

            } else {
                mFrom = null;
            }
        }

        /**
         * Column indexes are refreshed before the base class swaps cursors, so they match the
         * incoming cursor.
         */
        @Override
        public Cursor swapCursor(Cursor cursor) {
            if (cursor != null) {
                findColumns(cursor, mOriginalFrom);
            }
            return super.swapCursor(cursor);
        }

    }

    /**
     * Reacts to msg_state broadcasts: 0 and 3 reload the class list, 5 ends a create request, and
     * 6 ends it with an error. Other values, including the -1 default, are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int messageState = intent.getIntExtra("msg_state", -1);
            switch (messageState) {
                case 0:
                case 3:
                    Log.d(TAG, "onReceive MSG_USER_SYNC_COMPLETED");
                    restartLoader(null);
                    break;
                case 5:
                    onResponse();
                    break;
                case 6:
                    onErrorResponse();
                    break;
            }
        }
    };

    /**
     * State 5 only closes the progress dialog.
     */
    public void onResponse(){
        progressDialog.dismiss();
    }

    /**
     * State 6 closes the progress dialog, shows an error toast and reopens an empty create dialog.
     */
    public void onErrorResponse(){
        progressDialog.dismiss();
        showErrorToastWithText(getString(R.string.dialog_create_class_error_code));
        showAddClassDialog();
    }
}
