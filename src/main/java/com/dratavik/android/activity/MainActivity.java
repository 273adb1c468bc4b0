/*
 * Runs the app's main screen: a ViewPager with an article feed page and, for roles that have one,
 * a binder page, plus a left settings drawer and a right drawer that lists either sections or
 * grade, standard and language filters. Choices made in the right drawer are held in
 * sectionString, filterString, the grade and standard sets and languageCode, summed up in an
 * indefinite snackbar, and passed as a Bundle to the feed fragment's restartLoader. The feed then
 * calls back through onLoadFinished with a result count, and that count rewrites the snackbar.
 * Receivers and the preference listener are registered in onResume and removed in onPause.
 * Sign-out clears user data after a delay and restarts the task at the onboarding screen.
 */
package com.dratavik.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.binder.StudentBinderFragment;
import com.dratavik.android.binder.TeacherBinderFragment;
import com.dratavik.android.db.DratavikDB;
import com.dratavik.android.onlinesearch.SearchActivity;
import com.dratavik.android.provider.AnchorStandards;
import com.dratavik.android.provider.Sections;
import com.dratavik.android.receiver.NetworkChangeReceiver;
import com.dratavik.android.searchfeed.SearchFeedFragment;
import com.dratavik.android.ui.FixAppBarLayoutBehavior;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.AppUtils;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The activity serves as its own drawer listener, feed callback and shared preference listener.
 * The drawer listener is set once in onCreate. The preference listener is only registered between
 * onResume and onPause.
 */
public class MainActivity extends AppCompatActivity
        implements DrawerLayout.DrawerListener,
                    SearchFeedFragment.Callback,
                    SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MainActivity";
    private DrawerLayout mDrawerLayout;
    Adapter mAdapter;
    ViewPager viewPager;
    NavigationView navigationView;
    NavigationView navigationViewRight;
    FloatingActionButton fab;
    Snackbar mSnackbar;
    boolean isProgressTabLoaded;
    TabLayout mTabs;
    Sections mSection;
    AnchorStandards mStandards;
    /**
     * Holds the name of the chosen section, or is empty when none is chosen. A non-empty value
     * keeps the snackbar shown on the feed page and starts its text.
     */
    String sectionString = "";
    /**
     * Holds the readable summary built by applyFilter, such as "Grade 9, Reading Standard 2". An
     * empty value means no grade or standard filter is applied.
     */
    String filterString = "";
    /**
     * Holds the language sent with every section and filter Bundle. The radio buttons only ever
     * set "en" or "es", and the value is also pushed to MyApp.
     */
    String languageCode = "en";
    /**
     * Working copy of the grades ticked in the open filter drawer. populateFilters rebuilds it
     * from gradeSetStored and applyFilter copies it back, so edits that are never applied are
     * dropped the next time the drawer opens.
     */
    HashSet<Integer> gradeSetCurrent;
    /**
     * Grades of the last applied filter; the drawer restores its ticks from this set.
     */
    HashSet<Integer> gradeSetStored;
    /**
     * Working copy of the ticked standard numbers, paired with standardSetStored in the same way
     * as the grade sets.
     */
    HashSet<Integer> standardSetCurrent;
    HashSet<Integer> standardSetStored;
    /**
     * Counts taps on the left drawer header; the fourth tap flips MyApp.isDemo and sets the count
     * back to zero. The count lives on the activity, so taps spread across several drawer openings
     * add up.
     */
    int clickCount = 0;

    /**
     * A new client is built and connected in each onStart. logout only calls Google sign-out when
     * this client reports that it is connected.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * One dialog serves both the article sync wait in onLoadFinished and logout. The user can't
     * cancel it, so only code dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Pager adapter backed by two parallel lists: index i of the fragment list and index i of the
     * title list must always describe the same page. addFragment is the only way to grow them.
     * Once the adapter is attached to the pager, callers must call notifyDataSetChanged after
     * adding a page.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        Context mContext;

        public Adapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Inflates a new tab view with no parent on every call, so every caller gets its own view.
         * The layout must contain a TextView with id textview; updateStudentBinderBadge also looks
         * for a red_dot view in it.
         */
        public View getTabItemView(int position) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.tab_layout_item, null);
            TextView textView = (TextView) view.findViewById(R.id.textview);
            textView.setText(mFragmentTitleList.get(position));
            return view;
        }
    }


    /**
     * Connectivity receiver that runs the base receiver's handling first. Then, when the device is
     * offline and the feed page is showing, it resets the feed fragment. The fragment is found by
     * the tag FragmentPagerAdapter gives to page 0 of main_viewpager, so the lookup returns null
     * until that page has been created.
     */
    private NetworkChangeReceiver mNetworkReceiver = new NetworkChangeReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            if (!NetUtil.isOnline(MainActivity.this)) {

                SearchFeedFragment fragment = (SearchFeedFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + 0);

                if (null != fragment && viewPager.getCurrentItem() == 0) {
                    fragment.reset();
                }
            }
        }
    };

    /**
     * Handles two preference keys. "elementory" swaps the toolbar icon in the same way as
     * onCreate, and "imcomplete_assignment" refreshes the binder tab badge for students. Keys are
     * matched exactly as spelled here, so they must match the keys the writers store. Changes made
     * while the activity is paused never reach this method; onResume refreshes the badge instead.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "PreferenceChanged " + key);
        if (key.equals("elementory")) {
            if (AccountUtils.getUserElementary(this)) {
                Log.d(TAG, "elementory");
                getSupportActionBar().setTitle("");
                getSupportActionBar().setIcon(R.drawable.elementary_logo);
            } else {
                getSupportActionBar().setTitle("");
                getSupportActionBar().setIcon(R.drawable.logo4);
            }
        }

        if (key.equals("imcomplete_assignment")) {
            // Student Binder, incomplete assignment
            if (AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) {
                updateStudentBinderBadge();
            }
        }
    }

    /**
     * Builds the toolbar, pager, tabs and drawers, then sets up the settings menu, search button,
     * filter snackbar, progress dialog and rating dialog. setupViewPager must run before
     * mTabs.setupWithViewPager, because the tabs are created from the adapter's pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "===== onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title text and its font style are set here, but the blank title set below replaces
        // the text.
        toolbar.setTitle("READWELL");
        toolbar.setTitleTextAppearance(this, R.style.TextViewCustomFont);
        setSupportActionBar(toolbar);

        // The icon depends on the elementary flag, and the title is cleared so that only the icon
        // shows.
        if (AccountUtils.getUserElementary(this)) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setIcon(R.drawable.elementary_logo);
        } else {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setIcon(R.drawable.logo4);
        }

        // Tapping the toolbar scrolls the feed to its top, but only while the feed is the current
        // page.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFeedFragment fragment = (SearchFeedFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + 0);
                if (null != fragment && viewPager.getCurrentItem() == 0) {
                    fragment.scrollTop();
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        setupViewPager(viewPager, this);

        // Attaches a custom scroll behavior to the app bar. The cast only works if the app bar's
        // layout params come from a CoordinatorLayout parent.
        CoordinatorLayout.LayoutParams mLayoutParams = (CoordinatorLayout.LayoutParams)
                ((AppBarLayout) findViewById(R.id.appbar)).getLayoutParams();
        mLayoutParams.setBehavior(new FixAppBarLayoutBehavior());

        mTabs = (TabLayout) findViewById(R.id.tabs);

        mTabs.setupWithViewPager(viewPager);

        // setupWithViewPager creates one tab per adapter page. Each tab without a custom view gets
        // the adapter's tab view, which is where the badge code later finds the red dot.
        for (int i = 0; i < mTabs.getTabCount(); i++) {
            TabLayout.Tab tab = mTabs.getTabAt(i);
            if (tab.getCustomView() == null) {
                tab.setCustomView(mAdapter.getTabItemView(i));
            }
        }


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationViewRight = (NavigationView) findViewById(R.id.nav_view_right);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The right drawer is locked closed so it can't be swiped open. It only opens from the
        // section and filter menu items, and onDrawerOpened unlocks it while it is open.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.nav_view_right));
        mDrawerLayout.setDrawerListener(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The up arrow is replaced by a menu icon. Its taps arrive as android.R.id.home in
            // onOptionsItemSelected, which opens the left drawer.
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        isProgressTabLoaded = false;

        languageCode = "en";

        // Listener for the settings drawer menu. Each item that needs the network shows the
        // offline dialog instead of opening its screen when there is no connection. Returning
        // false leaves the tapped item unselected, and the drawer closes after every tap,
        // including unknown ids.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {

                        // Counted as a settings page view on every tap, before the item is known.
                        TrackingManager.trackPageView("settings");

                        switch (item.getItemId()) {
                            case R.id.register:
                                TrackingManager.trackEvent("register_from_setting");
                                if (!NetUtil.isOnline(MainActivity.this))
                                    ShowDialog.showOfflineDialog(MainActivity.this);
                                else {
                                    Intent signupIntent = new Intent(MainActivity.this, SignupActivity.class);
                                    startActivity(signupIntent);
                                }
                                break;

                            case R.id.signin:
                                TrackingManager.trackEvent("signin_from_setting");
                                if (!NetUtil.isOnline(MainActivity.this))
                                    ShowDialog.showOfflineDialog(MainActivity.this);
                                else {
                                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(loginIntent);
                                }
                                break;

                            case R.id.signout:
                                TrackingManager.trackEvent("sign_out");
                                showSignoutDialog();
                                break;

                            case R.id.support:
                                TrackingManager.trackEvent("setting_support");
                                if (!NetUtil.isOnline(MainActivity.this))
                                    ShowDialog.showOfflineDialog(MainActivity.this);
                                else {
                                    Intent supportIntent = new Intent(MainActivity.this, WebviewActivityPlus.class);
                                    supportIntent.putExtra("webview_url", "http://support.readwell.example/?app_platform=ios");
                                    startActivity(supportIntent);
                                }
                                break;

                            case R.id.feedback:
                                TrackingManager.trackEvent("setting_feedback");
                                // The subject combines the device model, the OS release and the
                                // app version name, so replies carry the device details.
                                String subject = "App feedback (" + Build.MODEL + " " + Build.VERSION.RELEASE + " V"
                                        + AppUtils.getAppVersionName(MainActivity.this) + ")";
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:"));

                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"community@readwell.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                                // The mail intent starts only if some app can handle mailto.
                                // Otherwise the tap does nothing beyond tracking and closing the
                                // drawer.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                                break;

                            case R.id.account:
                                TrackingManager.trackEvent("setting_account");
                                if (!NetUtil.isOnline(MainActivity.this))
                                    ShowDialog.showOfflineDialog(MainActivity.this);
                                else {
                                    Intent launchIntent = new Intent(MainActivity.this, WebviewActivityPlus.class);
                                    launchIntent.putExtra("webview_url", "https://readwell.example/apps/ios/settings/");
                                    startActivity(launchIntent);
                                }
                                break;

                            case R.id.privacy:
                                TrackingManager.trackEvent("setting_privacy");
                                if (!NetUtil.isOnline(MainActivity.this))
                                    ShowDialog.showOfflineDialog(MainActivity.this);
                                else {
                                    Intent privacyIntent = new Intent(MainActivity.this, WebviewActivityPlus.class);
                                    privacyIntent.putExtra("webview_url", "https://readwell.example//apps/ios/privacy-policy/");
                                    startActivity(privacyIntent);
                                }
                                break;


                            case R.id.terms:
                                TrackingManager.trackEvent("setting_terms");
                                if (!NetUtil.isOnline(MainActivity.this))
                                    ShowDialog.showOfflineDialog(MainActivity.this);
                                else {
                                    Intent termsIntent = new Intent(MainActivity.this, WebviewActivityPlus.class);
                                    termsIntent.putExtra("webview_url", "https://readwell.example/apps/ios/terms-of-use/");
                                    startActivity(termsIntent);
                                }
                                break;

                            default:
                                break;
                        }
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        return false;
                    }
                }
        );

        // The search button opens article search only from the feed page. The page listener hides
        // it on the binder page.
        fab = (FloatingActionButton) findViewById(R.id.article_search_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingManager.trackPageView("search_viewed");
                TrackingManager.trackEvent("search_viewed");
                if (viewPager.getCurrentItem() == 0) {
                    Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                    searchIntent.putExtra("search_type", "articles");
                    startActivity(searchIntent);
                }
            }
        });

        // All four sets start empty on each onCreate. The stored and current pairs only diverge
        // while the filter drawer is being edited.
        gradeSetCurrent = new HashSet<>();
        gradeSetStored = new HashSet<>();
        standardSetCurrent = new HashSet<>();
        standardSetStored = new HashSet<>();

        // initialize a snackbar
        mSnackbar = Snackbar.make(findViewById(R.id.main_content), "Sections", Snackbar.LENGTH_INDEFINITE);
        // The Clear action drops the section and every filter, in both the stored and the current
        // grade and standard sets. It then reloads the feed with a null Bundle. languageCode is
        // kept as it is.
        mSnackbar.setAction(getString(R.string.action_clear), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingManager.trackEvent("feeds_section_clear");
                mSnackbar.dismiss();

                SearchFeedFragment feedFragment = (SearchFeedFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + 0);

                sectionString = "";
                MyApp.setSection(sectionString);
                filterString = "";
                gradeSetStored.clear();
                gradeSetCurrent.clear();
                standardSetStored.clear();
                standardSetCurrent.clear();
                feedFragment.restartLoader(null);
            }
        });

        // init Crashlytics User
        if (AccountUtils.getSignInState(this)) {
            // Crash reports get the user id and name only when the user is signed in, both values
            // are present and the build isn't a dev build.
            String userId = AccountUtils.getUserId(this);
            String userName = AccountUtils.getUserName(this);
            if (userId != null && userName != null)
                if (!MyApp.isDev) {
                    Crashlytics.setUserIdentifier(userId);
                    Crashlytics.setUserName(userName);
                }
        }
        // logout request progress dialog
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        // Indeterminate and not cancelable, so it stays up until onLoadFinished or logout
        // dismisses it.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        TrackingManager.trackPageView("MainScreen");

        // Called on every onCreate, so it also runs when the activity is recreated.
        showRatingDialog();

        clickCount = 0;
    }

    /**
     * Wraps the base context with ViewPump, so views inflated by this activity pass through
     * ViewPump's inflation interceptors.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Google API client, used for signing out
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Built on the application context with default sign-in plus the email scope, and
        // connected asynchronously. logout checks isConnected before it signs out.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Back closes an open drawer first, checking the left one before the right. With no drawer
     * open it moves one page left without animation, and it only finishes the activity from the
     * feed page at position 0.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else {
            if (viewPager.getCurrentItem() != 0)
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, false);
            else
                finish();
        }
    }

    /**
     * Creates the adapter, adds the feed page and at most one binder page chosen by role, attaches
     * the page listener, and only then sets the adapter. Both binder fragments use the same tab_3
     * title, and onPageSelected relies on that title to tell the binder apart from the feed.
     */
    private void setupViewPager(ViewPager viewPager, Context context) {
        mAdapter = new Adapter(getSupportFragmentManager(), context);
        mAdapter.addFragment(new SearchFeedFragment(), getString(R.string.tab_1));

        // The feed is always position 0. Roles 1 and 4 get the student binder and roles 2 and 3
        // the teacher binder; any other role gets no second tab until onResume or msg_state 3.
        switch (AccountUtils.getUserRole(this)) {
            case AccountUtils.ROLE_STUDENT:
            case AccountUtils.ROLE_GUEST:
                mAdapter.addFragment(new StudentBinderFragment(), getString(R.string.tab_3));
                break;

            case AccountUtils.ROLE_TEACHER:
            case AccountUtils.ROLE_PARENT:
                mAdapter.addFragment(new TeacherBinderFragment(), getString(R.string.tab_3));
                break;
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages are identified by title, not by position. On the feed page the search
                // button comes back, and the snackbar reappears if a section or filter is active.
                // Moving to the binder page hides both.
                if (mAdapter.getPageTitle(position).equals(getString(R.string.tab_1))) {
                    TrackingManager.trackPageView("Articles");
                    fab.show();
                    if (!mSnackbar.isShown() && (!sectionString.isEmpty() || !filterString.isEmpty()))
                        mSnackbar.show();
                } else if (mAdapter.getPageTitle(position).equals(getString(R.string.tab_3))) {
                    TrackingManager.trackPageView("Binder");
                    // For a student, the binder page is looked up by the FragmentPagerAdapter tag
                    // for position 1 and cast to StudentBinderFragment. Guests get the same
                    // fragment but don't get this call.
                    if (AccountUtils.getUserRole(MainActivity.this) == AccountUtils.ROLE_STUDENT) {
                        StudentBinderFragment studentBinderFragment = (StudentBinderFragment) getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + 1);
                        studentBinderFragment.freshRing();
                    }
                    fab.hide();
                    if (mSnackbar.isShown())
                        mSnackbar.dismiss();
                }

                // Every page change is also logged with its position; for example, selecting the
                // binder logs the action tab_1.
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("action", "tab_" + position);
                TrackingManager.trackEvent("main_screen", data);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.setAdapter(mAdapter);
    }

    /**
     * Handles both drawers. For the right drawer it reads the tag set in onOptionsItemSelected, 1
     * for sections and 0 for filters, and fills the drawer to match. For the left drawer it fills
     * the header and shows the menu items that fit the sign-in state.
     */
    @Override
    public void onDrawerOpened(View view) {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            // Unlocked while open so the user can swipe it shut; onDrawerClosed locks it again.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, findViewById(R.id.nav_view_right));
            // The tag is unboxed to int, so onOptionsItemSelected must have set it before the
            // right drawer opens.
            if (((int) mDrawerLayout.getTag(R.id.action_section) == 1)) {
                TrackingManager.trackPageView("section");
                TrackingManager.trackEvent("feeds_open_section");
                // Sections are loaded on first use and kept only when the map has both a subject
                // list and a category list. Otherwise mSection is set back to null so a later
                // opening tries again, and the open drawer is left unfilled.
                if (mSection == null) {
                    mSection = Sections.getInstance(this);
                    HashMap<String, ArrayList<Bundle>> hashMap = mSection.getMap();
                    if (hashMap.get("subject") == null || hashMap.get("category") == null) {
                        mSection = null;
                        return;
                    }
                }
                // The apply and clear buttons are hidden for sections, because tapping a section
                // applies it at once.
                View filterBtnLayout = navigationViewRight.findViewById(R.id.filter_buttons);
                filterBtnLayout.setVisibility(View.GONE);
                populateSections();
            } else if ((int) mDrawerLayout.getTag(R.id.action_section) == 0) {
                TrackingManager.trackPageView("filter");
                TrackingManager.trackEvent("feeds_open_filter");
                // Standards are kept only when the list is non-empty. An empty list gets the same
                // retry on the next opening and leaves the drawer unfilled.
                if (mStandards == null) {
                    mStandards = AnchorStandards.getInstance(this);
                    if (mStandards.getList().isEmpty()) {
                        mStandards = null;
                        return;
                    }
                }
                View filterBtnLayout = navigationViewRight.findViewById(R.id.filter_buttons);
                filterBtnLayout.setVisibility(View.VISIBLE);
                populateFilters();
            }
            // Each opening scrolls the drawer list back to the top, whichever content was drawn.
            ScrollView scrollView = (ScrollView) navigationViewRight.findViewById(R.id.nav_view_right_scroll);
            scrollView.scrollTo(0, 0);

        } else {
            View headerLayout = navigationView.getHeaderView(0);
            TextView userName = (TextView) headerLayout.findViewById(R.id.user_name);
            final TextView userProfileImg = (TextView) headerLayout.findViewById(R.id.profile_image);
            final TextView userEmail = (TextView) headerLayout.findViewById(R.id.user_email);

            // A new listener replaces the old one on each opening. The count is kept in
            // clickCount, so taps across openings still add up to the fourth.
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickCount++;
                    if (clickCount == 4) {
                        MyApp.isDemo = !MyApp.isDemo;
                        clickCount = 0;
                    }
                }
            });

            String name_str = AccountUtils.getUserName(MainActivity.this);


            // With a non-empty name, its first character stands in for the profile picture, and
            // the email line falls back to the guest text when no email is stored. With no name,
            // the guest label is shown, the email line is blanked, and the profile letter keeps
            // whatever it showed before.
            if (name_str != null && !name_str.isEmpty()) {
                userName.setText(name_str);
                userProfileImg.setText(name_str.substring(0, 1));
                userEmail.setText(AccountUtils.getUserEmail(this) == null ?
                        getString(R.string.profile_guest_email) : AccountUtils.getUserEmail(this));
            } else {
                userName.setText(getString(R.string.profile_guest));
                userEmail.setText("");
            }

            // The user counts as signed out when the sign-in flag is off or no name is stored. In
            // that case sign-in and register are shown, sign-out is hidden, and account and
            // support are disabled.
            if (!AccountUtils.getSignInState(this) || AccountUtils.getUserName(MainActivity.this) == null) {
                navigationView.getMenu().findItem(R.id.signout).setVisible(false);
                navigationView.getMenu().findItem(R.id.signin).setVisible(true);
                navigationView.getMenu().findItem(R.id.register).setVisible(true);
                navigationView.getMenu().findItem(R.id.account).setEnabled(false);
                navigationView.getMenu().findItem(R.id.support).setEnabled(false);

            } else {
                navigationView.getMenu().findItem(R.id.signout).setVisible(true);
                navigationView.getMenu().findItem(R.id.signin).setVisible(false);
                navigationView.getMenu().findItem(R.id.register).setVisible(false);
                navigationView.getMenu().findItem(R.id.account).setCheckable(true);
                navigationView.getMenu().findItem(R.id.account).setEnabled(true);
                navigationView.getMenu().findItem(R.id.support).setEnabled(true);
            }
        }
    }

    /**
     * A closed drawer whose left edge is past 0 is taken to be the right drawer. It is locked
     * closed again and its generated rows are removed, so the next opening redraws sections or
     * filters from scratch. The left drawer is left unchanged.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        if (drawerView.getLeft() > 0) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.nav_view_right));
            LinearLayout sectionLayout = (LinearLayout) navigationViewRight.findViewById(R.id.section_layout);
            if (sectionLayout.getChildCount() != 0)
                sectionLayout.removeAllViewsInLayout();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Feed callback after each load. It keeps the progress dialog and the keep-screen-on flag
     * while an article sync is running and the first sync hasn't finished. It lazily loads
     * sections and standards with the same checks as onDrawerOpened, and rewrites the snackbar
     * text if the snackbar is showing.
     */
    @Override
    public void onLoadFinished(int totalCount) {

        Log.d(TAG, "onLoadFinished");

        Log.d(TAG, "isSyncArticlesInProgress " + MyApp.isSyncArticlesInProgress);

        // The dialog is dismissed, and the screen may turn off again, when no sync is in progress
        // or the initial sync flag is set.
        if (!MyApp.isSyncArticlesInProgress || AccountUtils.getInitSynced(this)) {
            progressDialog.dismiss();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            progressDialog.show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (mSection == null) {
            mSection = Sections.getInstance(this);
            HashMap<String, ArrayList<Bundle>> hashMap = mSection.getMap();
            if (hashMap.get("subject") == null || hashMap.get("category") == null)
                mSection = null;
        }

        if (mStandards == null) {
            mStandards = AnchorStandards.getInstance(this);
            if (mStandards.getList().isEmpty())
                mStandards = null;
        }

        if (mSnackbar.isShown()) {
            String str = "";
            // A count of 0 or 1 uses the singular string. Larger counts are grouped with US
            // separators, so 1234 becomes "1,234 " followed by the plural string and a space.
            if (totalCount <= 1)
                str = totalCount + " " + getString(R.string.artcile_found_for) + " ";
            else {
                String formatted = NumberFormat.getNumberInstance(Locale.US).format(totalCount);
                str = formatted + " " + getString(R.string.artciles_found_for) + " ";
            }

            // The section name comes right after the count, and the filter follows after ", " when
            // both are set; with only a filter, it comes right after the count. Only a section
            // changes the snackbar color.
            if (!sectionString.isEmpty()) {
                str += sectionString;
                setSnackbarBackgroundColor(sectionString);
            }

            if (!filterString.isEmpty()) {
                if (sectionString.isEmpty())
                    str += filterString;
                else
                    str = str + ", " + filterString;
            }

            mSnackbar.setText(str);
        }
    }

    /**
     * Colors the snackbar with the color of the category whose name matches sectStr, ignoring
     * case. Only the category list is searched, so a section from another list, or sections that
     * never loaded, gives the default oil background with primary action text. Starting from an
     * empty Bundle lets isEmpty stand for "no match".
     */
    private void setSnackbarBackgroundColor(String sectStr) {
        if (mSection == null) {
            mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.oil));
            mSnackbar.setActionTextColor(ContextCompat.getColor(MainActivity.this, R.color.primary));
            return;
        }
        ArrayList<Bundle> categories = mSection.getMap().get("category");
        Bundle selected = new Bundle();
        for (Bundle category: categories) {
            if (category.getString("name").equalsIgnoreCase(sectStr)) {
                selected = category;
                break;
            }
        }

        if (!selected.isEmpty()) {
            String colorStr = selected.getString("color");
            // The stored color must be a string that Color.parseColor accepts, such as #RRGGBB, or
            // the call throws IllegalArgumentException.
            int color = Color.parseColor(colorStr);
            mSnackbar.getView().setBackgroundColor(color);
            mSnackbar.setActionTextColor(Color.WHITE);
        } else {
            mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.oil));
            mSnackbar.setActionTextColor(ContextCompat.getColor(MainActivity.this, R.color.primary));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Home opens the settings drawer. The section and filter items write 1 or 0 into the drawer's
     * action_section tag before opening the right drawer; this is how onDrawerOpened tells them
     * apart, so the tag must be set before openDrawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.action_section:
                mDrawerLayout.setTag(R.id.action_section, 1);
                mDrawerLayout.openDrawer(GravityCompat.END);
                break;
            case R.id.action_filter:
                mDrawerLayout.setTag(R.id.action_section, 0);
                mDrawerLayout.openDrawer(GravityCompat.END);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sets the keep-screen-on flag on every resume. Only onLoadFinished and logout clear it.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "===== onResume");
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Shows the snackbar again on return to the feed page while a section or filter is still
        // active.
        if (viewPager.getCurrentItem() == 0 && !mSnackbar.isShown() && (!sectionString.isEmpty() || !filterString.isEmpty()))
            mSnackbar.show();

        // Each registration here is undone in onPause, so preference changes and broadcasts are
        // only handled while the activity is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Sync state messages arrive through LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("msg_state"));
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNetworkReceiver, filter);

        // A single tab means the role had no binder when the activity was created, for example
        // before sign-in. The binder tab is added here once a role 1 to 4 is known.
        if (mAdapter.getCount() == 1) {
            switch (AccountUtils.getUserRole(MainActivity.this)) {
                case AccountUtils.ROLE_STUDENT:
                case AccountUtils.ROLE_GUEST:
                    mAdapter.addFragment(new StudentBinderFragment(), getString(R.string.tab_3));
                    break;

                case AccountUtils.ROLE_TEACHER:
                case AccountUtils.ROLE_PARENT:
                    mAdapter.addFragment(new TeacherBinderFragment(), getString(R.string.tab_3));
                    break;
            }

            // Called even when the role added no page, in which case only the feed page remains.
            mAdapter.notifyDataSetChanged();
        }

        // update tabs for incomplete assignment warning
        if (mAdapter.getCount() == 2 && AccountUtils.getUserRole(MainActivity.this) == AccountUtils.ROLE_STUDENT) {
            // A student with both pages gets the badge refreshed here, which covers changes to the
            // incomplete count made while the activity was paused.
            updateStudentBinderBadge();
        }
    }

    /**
     * Undoes each registration from onResume. unregisterReceiver throws if the receiver isn't
     * registered, so these two methods must stay paired.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "===== onPause");
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mNetworkReceiver);
    }

    /**
     * Sends pending tracking events before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrackingManager.flush();
    }

    /**
     * Toggles the tapped grade in the working set; the view's tag must be a numeric string. Grades
     * 9 and 11 move together with the grade after them: tapping 9 when it is absent adds 9 and 10,
     * and tapping it again removes both. Nothing reaches the feed until applyFilter runs.
     */
    public void onGradeLevelCheck(View view) {

        int grade = Integer.valueOf((String) view.getTag());
        if (gradeSetCurrent.contains(grade)) {
            gradeSetCurrent.remove(grade);
            if (grade == 9 || grade == 11) gradeSetCurrent.remove(grade+1);
        } else {
            gradeSetCurrent.add(grade);
            if (grade == 9 || grade == 11) gradeSetCurrent.add(grade+1);
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", "grade_" + grade);
        TrackingManager.trackEvent("feeds_select_grade", data);
    }

    /**
     * Sets languageCode from the checked radio button and hands it to MyApp at once, unlike grades
     * and standards, which wait for apply. An unchecked click or an unknown id leaves the code
     * unchanged, but the code is still logged and pushed.
     */
    public void onRadioButtonClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.radio_english:
                if (checked)
                    languageCode = "en";
                break;
            case R.id.radio_spanish:
                if (checked)
                    languageCode = "es";
                break;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", languageCode);
        TrackingManager.trackEvent("feeds_select_language", data);
        MyApp.setLanguage(languageCode);
    }

    /**
     * Clears the working and stored grade and standard sets and the filter summary, then redraws
     * the drawer so every box is unticked. The feed isn't reloaded until the user applies, and the
     * language choice is kept.
     */
    public void onFilterClear(View view) {
        filterString = "";
        gradeSetCurrent.clear();
        gradeSetStored.clear();
        standardSetCurrent.clear();
        standardSetStored.clear();
        populateFilters();
    }

    /**
     * The drawer is closed first, then the filter is applied to the feed.
     */
    public void onFilterApply(View view) {
        mDrawerLayout.closeDrawer(GravityCompat.END);
        applyFilter();
    }

    /**
     * Makes the working sets the stored ones, builds the summary text and a Bundle for the feed,
     * and restarts the feed loader. With no grade and no standard, the Bundle holds only
     * resetFilter and language, and the snackbar is either dismissed or falls back to the section
     * name.
     */
    public void applyFilter() {

        SearchFeedFragment feedFragment = (SearchFeedFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + 0);

        Bundle filterBundle = new Bundle();

        // Copies are stored, so later edits in the drawer don't change what was applied.
        gradeSetStored = (HashSet<Integer>) gradeSetCurrent.clone();
        standardSetStored = (HashSet<Integer>) standardSetCurrent.clone();

        filterString = "";

        if (standardSetCurrent.isEmpty() && gradeSetCurrent.isEmpty()) {
            filterBundle.putBoolean("resetFilter", true);
            filterBundle.putString("language", languageCode);
            if (mSnackbar.isShown()) {
                if(sectionString.isEmpty())
                    mSnackbar.dismiss();
                else
                    mSnackbar.setText(sectionString);
            }
        } else {
            if (!gradeSetCurrent.isEmpty()) {
                // The sorted grades become strings by splitting the Arrays.toString output on
                // brackets. For example, {12, 9, 10} sorts to [9, 10, 12], whose text splits into
                // "" and "9, 10, 12", and the second part then splits into "9", "10" and "12".
                Integer[] gradeArray = gradeSetCurrent.toArray(new Integer[0]);
                Arrays.sort(gradeArray);
                String[] gradeStrArray = Arrays.toString(gradeArray).split("[\\[\\]]")[1].split(", ");
                filterBundle.putStringArray("gradeLevels", gradeStrArray);
                String gradeStr = Arrays.toString(gradeStrArray).replace("[", "").replace("]", "");
                // One grade gives "Grade 9". With several, the final ", " becomes " & ", so 9, 10
                // and 12 give "Grades 9, 10 & 12".
                if (gradeStrArray.length == 1) {
                    filterString += "Grade " + gradeStr;
                } else {
                    String lastStrign = gradeStrArray[gradeStrArray.length-1];
                    filterString += "Grades " + gradeStr.replace(", " + lastStrign, " & " + lastStrign);
                }
            } else {
                // Whenever any filter is set, both the gradeLevels and standards keys are present;
                // an unused one holds an empty array.
                filterBundle.putStringArray("gradeLevels", new String[]{});
            }

            // Standards follow the same steps and are joined to the grades with ", ". For example,
            // grades 9 and 10 with standards 2 and 7 give "Grades 9 & 10, Reading Standards 2 &
            // 7".
            if (!standardSetCurrent.isEmpty()) {
                Integer[] standardArray = standardSetCurrent.toArray(new Integer[0]);
                Arrays.sort(standardArray);
                String[] standardStrArray = Arrays.toString(standardArray).split("[\\[\\]]")[1].split(", ");
                filterBundle.putStringArray("standards", standardStrArray);
                if (!filterString.isEmpty()) {
                    filterString = filterString + ", ";
                }
                String standardStr = Arrays.toString(standardStrArray).replace("[", "").replace("]", "");
                if (standardStrArray.length == 1) {
                    filterString = filterString + "Reading Standard " + standardStr;
                } else {
                    String lastStrign = standardStrArray[standardStrArray.length-1];
                    standardStr = standardStr.replace(", " + lastStrign, " & " + lastStrign);
                    filterString = filterString + "Reading Standards " + standardStr;
                }
            } else {
                filterBundle.putStringArray("standards", new String[]{});
            }

            filterBundle.putString("language", languageCode);

            // Section and filter are joined with " - " here; when the load finishes,
            // onLoadFinished rewrites the text to the count followed by both, joined with ", ".
            if (sectionString.isEmpty()) {
                mSnackbar.setText(filterString);
            } else {
                mSnackbar.setText(sectionString + " - " + filterString);
            }

            mSnackbar.show();
        }
        // The feed fragment found by its pager tag must exist at this point; the same Bundle
        // carries the grades, standards and language.
        feedFragment.restartLoader(filterBundle);
    }

    // Begin Logout Dialog
    private void showSignoutDialog() {

        // Asks for confirmation. Cancel only closes the dialog, and confirm starts logout with a
        // 5000 ms delay.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
        builder.setMessage(R.string.dialog_signout);
        builder.setNegativeButton(R.string.dialog_signout_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.dialog_signout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout(5000);
            }
        });

        builder.show();
    }

    // Begin Sign Out
    private void logout(int timeout) {

        // Shows the progress dialog, unregisters the push token and clears cookies at once. After
        // timeout milliseconds it wipes the user's tables and state and moves to onboarding. The
        // dialog can't be cancelled, so it stays up for the whole delay.
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.dialog_signing_out));

        MyApp.unregisterFCMToken();
        NetUtil.clearCookies(getApplicationContext());
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        // cleanup DB
                        DratavikDB.cleanUserTables(MainActivity.this);

                        // reset the user
                        AccountUtils.resetUser(MainActivity.this);
                        // Indicate the app Just cleaned
                        AccountUtils.setCleanState(MainActivity.this, true);

                        // reset filter states
                        sectionString = "";
                        // Resets the app-wide section and both sync flags, along with this
                        // activity's section, filter and grade and standard sets.
                        MyApp.setSection(sectionString);
                        MyApp.isSyncArticlesInProgress = false;
                        MyApp.isSyncUserInProgress = false;

                        filterString = "";
                        gradeSetStored.clear();
                        gradeSetCurrent.clear();
                        standardSetStored.clear();
                        standardSetCurrent.clear();

                        // reset language
                        languageCode = "en";
                        // The language goes back to English in both the field and MyApp.
                        MyApp.setLanguage(languageCode);

                        // reset submission flag
                        MyApp.resetWriteSubmitted();
                        MyApp.resetPwSubmitted();

                        // Signing out of Google if it's signed in
                        if (mGoogleApiClient.isConnected()) {
                            // When the client is connected, the screen change waits for the Google
                            // sign-out result. Both branches then dismiss the dialog, clear
                            // keep-screen-on and start onboarding with NEW_TASK and CLEAR_TASK,
                            // which removes the old back stack, before this activity finishes.
                            Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                                    .setResultCallback(
                                            new ResultCallback<Status>() {
                                                @Override
                                                public void onResult(Status status) {
                                                    progressDialog.dismiss();
                                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                    Intent loginIntent = new Intent(MainActivity.this, OnboardingActivity.class);
                                                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(loginIntent);
                                                    finish();
                                                }
                                            });
                        } else {
                            progressDialog.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            Intent loginIntent = new Intent(MainActivity.this, OnboardingActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                            finish();
                        }
                    }
                }, timeout);

    }

    /**
     * Rebuilds the right drawer as a header followed by one titled group per section list. keys
     * and titles are parallel arrays, so index i of one must match index i of the other, and their
     * order sets the drawer order. Missing lists are skipped, and so is the personalized list when
     * the user is signed out.
     */
    private void populateSections() {

        LinearLayout sectionLayout = (LinearLayout) navigationViewRight.findViewById(R.id.section_layout);
        if (sectionLayout.getChildCount() != 0)
            sectionLayout.removeAllViewsInLayout();

        LinearLayout sectionTitleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_header, null);
        sectionLayout.addView(sectionTitleLayout);

        HashMap<String, ArrayList<Bundle>> hashMap = mSection.getMap();

        String[] keys = {"category", "featuredNews", "subject", "featuredLibs", "personalized"};
        String[] titles = {"NEWS", "FEATURED NEWS ARTICLES", "LIBRARY", "FEATURED LIBRARY ARTICLES", "PERSONALIZED"};
        for (int i = 0; i < keys.length; i ++) {
            // Skip personalized item for non logined user
            if (!AccountUtils.getSignInState(this) && keys[i].equals("personalized"))
                continue;
            ArrayList<Bundle> sectionList = hashMap.get(keys[i]);
            if (sectionList != null) {

                LinearLayout subtitleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_subtitle, null);
                TextView sectionSubtitle = (TextView) subtitleLayout.findViewById(R.id.section_subtitle);
                sectionSubtitle.setText(titles[i]);
                subtitleLayout.setBackgroundResource(R.color.iron);
                sectionLayout.addView(subtitleLayout);

                for (Bundle listItem : sectionList) {
                    LinearLayout sectionItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_item, null);
                    final TextView sectionName = (TextView) sectionItemLayout.findViewById(R.id.section_id);
                    ImageView colorHead = (ImageView) sectionItemLayout.findViewById(R.id.color_head);
                    ImageView sectionImg = (ImageView) sectionItemLayout.findViewById(R.id.section_img);
                    String name = listItem.getString("name");
                    sectionName.setText(name);
                    // Rows whose name contains the current section are drawn bold in primary_dark.
                    // Because the test is containment rather than equality, a short section name
                    // can highlight several rows.
                    if (sectionString != null && !sectionString.isEmpty() && name.contains(sectionString)) {
                        sectionName.setTypeface(sectionName.getTypeface(), Typeface.BOLD);
                        sectionName.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.primary_dark));
                    } else {
                        sectionName.setTypeface(sectionName.getTypeface(), Typeface.NORMAL);
                        sectionName.setTextColor(Color.BLACK);
                    }
                    // Each row's color bar comes from the bundle's color string, which must parse
                    // with Color.parseColor.
                    colorHead.setBackgroundColor(Color.parseColor(listItem.getString("color")));

                    if (keys[i].equals("personalized")) {
                        sectionImg.setImageResource(R.drawable.ic_bookmark_border);
                    }

                    // The row's tag is the section's own Bundle from the map. The click handler
                    // writes the language into that same Bundle before passing it to the feed.
                    sectionItemLayout.setTag(listItem);
                    sectionItemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // close the section drawer
                            mDrawerLayout.closeDrawer(GravityCompat.END);

                            SearchFeedFragment feedFragment = (SearchFeedFragment) getSupportFragmentManager()
                                    .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + 0);
                            Bundle sectionBundle = (Bundle) view.getTag();
                            sectionBundle.putString("language", languageCode);
                            sectionString = sectionBundle.getString("name");
                            MyApp.setSection(sectionString);
                            // The snackbar shows the section alone, or "section - filter" when a
                            // filter is active. filterString stays set, but the Bundle sent to the
                            // loader carries only the section data and the language.
                            if (filterString.isEmpty()) {
                                mSnackbar.setText(sectionString);
                            } else {
                                mSnackbar.setText(sectionString + " - " + filterString);
                            }

                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("action", sectionString);
                            TrackingManager.trackEvent("feeds_select_section", data);

                            mSnackbar.show();
                            feedFragment.restartLoader(sectionBundle);
                        }
                    });
                    sectionLayout.addView(sectionItemLayout);
                }
            }
        }
    }

    /**
     * Redraws the right drawer as filter controls: a header, grade checkboxes, one checkbox per
     * standard and the language radios. It first resets the working sets from the stored ones, so
     * the boxes show the last applied filter and any ticks that were never applied are dropped.
     */
    private void populateFilters() {
        LinearLayout filterLayout = (LinearLayout) navigationViewRight.findViewById(R.id.section_layout);
        if (filterLayout.getChildCount() != 0)
            filterLayout.removeAllViewsInLayout();

        LinearLayout filterTitleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_header, null);
        ImageView filterIcon = (ImageView) filterTitleLayout.findViewById(R.id.section_header);
        filterIcon.setImageResource(R.drawable.ic_action_filter_w);
        TextView filterTitle = (TextView) filterTitleLayout.findViewById(R.id.section_title);
        filterTitle.setText(getString(R.string.filter));
        filterLayout.addView(filterTitleLayout);

        LinearLayout gradeAndLang = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_select, null);
        filterLayout.addView(gradeAndLang);

        gradeSetCurrent = (HashSet<Integer>) gradeSetStored.clone();
        standardSetCurrent = (HashSet<Integer>) standardSetStored.clone();

        LinearLayout gradeLayout = (LinearLayout) gradeAndLang.findViewById(R.id.grade_checkbox_line1);
        // Grade boxes are matched by their numeric string tag. Only ticks are set, which is enough
        // because the rows are freshly inflated each time.
        for (int i = 0; i < gradeLayout.getChildCount(); i ++) {
            String gradeStr = (String) gradeLayout.getChildAt(i).getTag();
            if (gradeStr != null && gradeSetCurrent != null)
            if (gradeSetCurrent.contains(Integer.valueOf(gradeStr)))
                ((CheckBox)gradeLayout.getChildAt(i)).setChecked(true);
        }
        LinearLayout gradeLayout2 = (LinearLayout) gradeAndLang.findViewById(R.id.grade_checkbox_line2);
        for (int i = 0; i < gradeLayout2.getChildCount(); i ++) {
            String gradeStr = (String) gradeLayout2.getChildAt(i).getTag();
            if (gradeStr != null && gradeSetCurrent != null)
            if (gradeSetCurrent.contains(Integer.valueOf(gradeStr)))
                ((CheckBox)gradeLayout2.getChildAt(i)).setChecked(true);
        }

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // LayoutParams margins are in pixels, so 16 is not scaled by screen density.
        linearParams.setMargins(16, 16, 16, 16);
        // Unlike onDrawerOpened, this fetches standards without checking the list, so an empty
        // list simply draws no standard rows.
        if (mStandards == null)
            mStandards = AnchorStandards.getInstance(this);
        ArrayList standardList = mStandards.getList();
        for (int i = 0; i < standardList.size(); i ++) {
            CheckBox standardItem = (CheckBox) getLayoutInflater().inflate(R.layout.filter_standard_item, null);
            String standardStr = ((Bundle) standardList.get(i)).getString("number");
            standardItem.setText(standardStr + ": " + ((Bundle) standardList.get(i)).getString("title"));
            standardItem.setTag(standardStr);
            // The box is ticked before its listener is attached, so restoring the saved state
            // doesn't toggle the set.
            if (standardSetCurrent != null)
            if (standardSetCurrent.contains(Integer.valueOf(standardStr)))
                standardItem.setChecked(true);
            standardItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener toggles membership instead of reading isChecked. The two stay
                    // in step because the set and the boxes start from the same state.
                    int standard = Integer.valueOf((String)buttonView.getTag());
                    if (standardSetCurrent.contains(standard))
                        standardSetCurrent.remove(standard);
                    else
                        standardSetCurrent.add(standard);

                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("action", "standard_" + standard);
                    TrackingManager.trackEvent("feeds_select_standard", data);
                }
            });
            filterLayout.addView(standardItem, linearParams);
        }

        LinearLayout languageLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_language, null);
        // Only "en" and "es" are handled; any other code leaves both radios as the layout defines
        // them.
        if (languageCode.equals("en")) {
            RadioButton englishButton = (RadioButton) languageLayout.findViewById(R.id.radio_english);
            englishButton.setChecked(true);
            RadioButton spanishButton = (RadioButton) languageLayout.findViewById(R.id.radio_spanish);
            spanishButton.setChecked(false);
        } else if (languageCode.equals("es")) {
            RadioButton englishButton = (RadioButton) languageLayout.findViewById(R.id.radio_english);
            englishButton.setChecked(false);
            RadioButton spanishButton = (RadioButton) languageLayout.findViewById(R.id.radio_spanish);
            spanishButton.setChecked(true);
        }
        filterLayout.addView(languageLayout);
    }

    /**
     * Replaces every tab's custom view with a fresh one from the adapter, after removing the old
     * view from its parent. On the tab at index 1, the red dot shows when the stored
     * incomplete-assignment count is non-zero: a count of 0 hides it and 3 shows it. That tab's
     * new view is then marked activated.
     */
    private void updateStudentBinderBadge() {

        int totalIncompleteAssignment = AccountUtils.getIncompleteAssignment(this);

        for (int i = 0; i < mTabs.getTabCount(); i++) {
            TabLayout.Tab tab = mTabs.getTabAt(i);
            if (tab != null) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    ViewParent parent = customView.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(customView);
                    }
                }
                View tabItemView = mAdapter.getTabItemView(i);
                if (i == 1) {
                    View redDot = tabItemView.findViewById(R.id.red_dot);
                    redDot.setVisibility(totalIncompleteAssignment == 0 ?  View.GONE: View.VISIBLE);
                }
                tab.setCustomView(tabItemView);
                if (i == 1) {
                    mTabs.getTabAt(1).getCustomView().setActivated(true);
                }
            }
        }
    }
    /**
     * Local receiver for msg_state broadcasts; the code is read as an int, with -1 when absent.
     * Codes 10 and 11 show a login-problem toast and sign out, but only when the user is signed
     * in. Code 3 adds the binder page only while the pager has a single page, the same way
     * onResume does. Code 1 only refreshes the adapter, and other values are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int message = intent.getIntExtra("msg_state", -1);
            if (message == 10 && AccountUtils.getSignInState(MainActivity.this)) {
                Toast.makeText(getBaseContext(),"There was a problem logging in.  Please try again.",Toast.LENGTH_LONG).show();
                logout(5000);
            } else if (message == 11 && AccountUtils.getSignInState(MainActivity.this)) {
                Toast.makeText(getBaseContext(),"We couldn\u2019t log you in to Readwell because somebody was already logged in. We\u2019ve logged them out, but go back to the Clever web page and click the Readwell button.",Toast.LENGTH_LONG).show();
                logout(5000);
            } else if (message == 3 && mAdapter.getCount() == 1) {
                int userRole = AccountUtils.getUserRole(MainActivity.this);
                Log.d(TAG, "role " + userRole);
                switch (userRole) {
                    case AccountUtils.ROLE_STUDENT:
                    case AccountUtils.ROLE_GUEST:
                        mAdapter.addFragment(new StudentBinderFragment(), getString(R.string.tab_3));
                        break;

                    case AccountUtils.ROLE_TEACHER:
                    case AccountUtils.ROLE_PARENT:
                        mAdapter.addFragment(new TeacherBinderFragment(), getString(R.string.tab_3));
                        break;
                    default:
                        break;
                }
                mAdapter.notifyDataSetChanged();

            } else if (message == 1) {
                Log.e(TAG, "MSG_SYNC_DESTROYED");

                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Builds the rating dialog with a session count of 10, a threshold of 3, the app's title and
     * the primary bar color. The threshold-failed listener dismisses the dialog and opens the same
     * feedback email draft as the settings drawer's feedback item, again only when a mail app can
     * handle it.
     */
    private void showRatingDialog() {

        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .session(10)
                .threshold(3)
                .title(getString(R.string.fan_dratavik))
                .ratingBarColor(R.color.primary)
                .onThresholdFailed(new RatingDialog.Builder.RatingThresholdFailedListener() {
                    @Override
                    public void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        ratingDialog.dismiss();

                        String subject = "App feedback (" + Build.MODEL + " " + Build.VERSION.RELEASE + " V"
                                + AppUtils.getAppVersionName(MainActivity.this) + ")";
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));

                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"community@readwell.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                })
                .build();

        ratingDialog.show();

    }
}
