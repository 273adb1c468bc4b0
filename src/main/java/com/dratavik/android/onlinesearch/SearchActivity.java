/*
 * Runs a two-tab search screen: tab 0 lists articles, tab 1 lists textsets, and a right-hand
 * drawer offers sections (news, library, featured, saved) plus grade, reading-standard and
 * language filters. The keyword in mKeyword and the request parameters in mSectionFilterBundle are
 * shared state that every entry point edits. Typing is debounced through a Timer into
 * doIncrementalSearch, while submitting, section taps and filter changes go through doSearch,
 * which picks the right fragment call. The fragments report back through onLoadFinished and
 * onTextsetLoadFinished, which build the snackbar summaries from mKeyword, mSectionString and
 * mFilterString. Fragments are found by the "android:switcher:<pager id>:<position>" tags that
 * FragmentPagerAdapter assigns, so searches only work once the pager has created both pages.
 */
package com.dratavik.android.onlinesearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.provider.AnchorStandards;
import com.dratavik.android.provider.Sections;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives result counts from both tab fragments through their Callback interfaces, and listens to
 * the drawer so it can rebuild the drawer contents each time it opens.
 */
public class SearchActivity extends AppCompatActivity implements SearchArticleFragment.Callback, SearchTextsetFragment.Callback,
        DrawerLayout.DrawerListener {

    /**
     * Tag for logging.
     */
    private static final String TAG = "SearchActivity";

    /**
     * Summary bar for the article tab; its Clear action wipes all search state through
     * cleanResults. It is shown only while tab 0 is selected.
     */
    Snackbar mSnackbar;
    /**
     * Summary bar for the textset tab, shown only while tab 1 is selected; onLoadFinished and
     * onTextsetLoadFinished each dismiss the other tab's bar when they show their own.
     */
    Snackbar mTextsetSnackbar;

    /**
     * Parameters for the article fragment's bundle search: "needle" (keyword), "categories",
     * "story_types", "subjects", "required_tag", "object_ids", "grade_levels", "reading_skills",
     * "facets" and "languages". isSectionFilter decides from these keys whether a bundle search is
     * needed at all.
     */
    Bundle mSectionFilterBundle = new Bundle();
    /**
     * Section data loaded lazily in onResume or onDrawerOpened; it is set back to null whenever
     * the "subject" or "category" list is missing, so null means retry later.
     */
    Sections mSection;
    AnchorStandards mStandards;

    /**
     * Current search text; the empty string means no keyword, and most branches test isEmpty()
     * rather than null.
     */
    String mKeyword = "";
    /**
     * Display name of the selected drawer section, or empty when none is selected. It drives row
     * highlighting, the snackbar text and the snackbar colour.
     */
    String mSectionString = "";
    /**
     * Readable summary of the grade, standard and language filters built by applyFilter, for
     * example "Grades 9, 10 & 12, Reading Standards 1 & 7, Spanish".
     */
    String mFilterString = "";

    Adapter mAdapter;
    ViewPager viewPager;
    SearchView searchView;

    /**
     * Current sets are edited by the checkbox handlers and copied into the stored sets by
     * applyFilter. populateFilters restores current from stored clones when the panel is rebuilt.
     * All four are created by resetParam and stay non-null afterwards.
     */
    HashSet<Integer> gradeSetCurrent;
    HashSet<Integer> gradeSetStored;
    HashSet<Integer> standardSetCurrent;
    HashSet<Integer> standardSetStored;
    /**
     * Either "en" or "es"; any other value leaves both language radio buttons unchecked in
     * populateFilters.
     */
    String languageCode = "en";

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationViewRight;
    /**
     * Filter action item. It is null until onCreateOptionsMenu runs, so every use checks for null,
     * and it is hidden while the textset tab is selected.
     */
    private MenuItem menuFilter;
    /**
     * Besides clearing, its tag records which drawer panel is showing ("sections" or "filters").
     * populateSections and populateFilters set it, and onDrawerOpened reads it to rebuild the same
     * panel.
     */
    private Button btnFilterClear;

    /**
     * Debounce timer for typing. A cancelled java.util.Timer cannot schedule again, so
     * doIncrementalSearch replaces it with a fresh instance each time.
     */
    private Timer timer = new Timer();
    private final long INPUT_DELAY = 500; // between keystrokes, in milliseconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_page);
        // Looked up before anything else because populateSections and populateFilters write its
        // tag, and onResume may call populateSections.
        btnFilterClear = (Button) findViewById(R.id.filter_clear);

        Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Must run before any code touches the grade and standard sets, which stay null until
        // resetParam creates them.
        resetParam();

        // The is_tablet integer resource switches on the Up arrow and a logo; the logo depends on
        // the user's elementary setting.
        if (this.getResources().getInteger(R.integer.is_tablet) == 1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (AccountUtils.getUserElementary(this)) {
                getSupportActionBar().setIcon(R.drawable.elementary_logo);
            } else {
                getSupportActionBar().setIcon(R.drawable.logo4);
            }
        }

        // From KitKat the translucent status flag is cleared; from Lollipop the window also draws
        // the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.search_viewpager);
        // The adapter must be attached before setupWithViewPager, so the tabs can take their
        // titles from getPageTitle.
        setupViewPager(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Open the textset tab unless articles were requested
        String searchType = getIntent().getStringExtra("search_type");
        // A missing extra or "articles" opens tab 0; any other value, for example "textsets",
        // opens tab 1.
        if (!(searchType == null) && !searchType.equals("articles")) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }

        // DrawerLayout
        navigationViewRight = (NavigationView) findViewById(R.id.nav_view_right);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // Locked closed so a swipe cannot open the drawer; onOptionsItemSelected opens it
        // programmatically, and onDrawerOpened unlocks it so it can be swiped shut.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.nav_view_right));
        mDrawerLayout.setDrawerListener(this);

        // LENGTH_INDEFINITE keeps the summary on screen until it is dismissed; the "Search" text
        // is replaced by onLoadFinished before the bar is first shown.
        mSnackbar = Snackbar.make(findViewById(R.id.main_content), "Search", Snackbar.LENGTH_INDEFINITE);
        mSnackbar.setAction(getString(R.string.action_clear), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanResults();
            }
        });

        mTextsetSnackbar = Snackbar.make(findViewById(R.id.main_content), "Search", Snackbar.LENGTH_INDEFINITE);
        mTextsetSnackbar.setAction(getString(R.string.action_clear), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanResults();
            }
        });

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "===== onResume");
        super.onResume();
        if (!NetUtil.isOnline(this)) {
            ShowDialog.showOfflineDialog(this);
        }

        // Restores the article summary after returning to the screen: tab 0 selected, the bar not
        // already visible, and either a keyword or any bundle entry present.
        if (viewPager.getCurrentItem() == 0 && !mSnackbar.isShown() && (!mKeyword.isEmpty() || !mSectionFilterBundle.isEmpty())) {
            mSnackbar.show();
        }

        // The textset summary depends on the keyword alone, because textset searches take no
        // section or filter parameters.
        if (viewPager.getCurrentItem() == 1 && !mTextsetSnackbar.isShown() && !mKeyword.isEmpty()) {
            mTextsetSnackbar.show();
        }


        // Initialize Sections
        if (mSection == null) {
            // If either required list is missing, mSection goes back to null and onResume returns
            // early, which also skips the saved-articles refresh below until data is available.
            mSection = Sections.getInstance(this);
            HashMap<String, ArrayList<Bundle>> sectionMap = mSection.getMap();

            if (sectionMap.get("subject") == null || sectionMap.get("category") == null) {
                mSection = null;
                return;
            } else {
                populateSections();
            }
        }

        // refresh the saved articles filter
        if (!(mSectionFilterBundle == null) && mSectionFilterBundle.containsKey("object_ids")) {
            Set<String> articleHeaderIds = AccountUtils.getLikeArticleHeaderSet(this);
            if (!articleHeaderIds.isEmpty()) {
                mSectionFilterBundle.putStringArrayList("object_ids", new ArrayList(articleHeaderIds));
                doSearch();
            } else {
                mSectionString = "";
                if (!mKeyword.isEmpty()) {
                    mSectionFilterBundle.clear();
                    doSearch();
                } else {
                    cleanResults();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending keystroke search from firing while paused; doIncrementalSearch creates a
        // new Timer, so typing after resume still works.
        timer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case R.id.action_section:
                // The filter drawer only applies to articles, so the item is consumed and ignored
                // on the textset tab. Otherwise the keyboard is hidden before the drawer opens.
                if (viewPager.getCurrentItem() != 0) {
                    return true;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                TrackingManager.trackEvent("search_article_filter");
                mDrawerLayout.openDrawer(GravityCompat.END);
                return true;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up simply closes this screen.
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the article fragment with its result count. It builds a message of the form count,
     * label, quoted keyword, section and filter summary. Example: count 1234, keyword moon,
     * section Science, filters "Grade 5" give "1,234 <label> "moon", Science, Grade 5".
     */
    @Override
    public void onLoadFinished(int count) {
        Log.d(TAG, "onLoadFinished" + count);
        // No results and no keyword hides the bar. A keyword search with zero results still shows
        // "0 <label> ..." so the user can clear it.
        if (count < 1 && mKeyword.isEmpty()) {
            mSnackbar.dismiss();
        } else {
            if (viewPager.getCurrentItem() == 0 && menuFilter != null && !menuFilter.isVisible()) {
                menuFilter.setVisible(true);
            }

            String message;
            // Exactly one result uses the singular label; every other count, zero included, uses
            // the plural label with US digit grouping.
            if (count == 1) {
                message = count + " " + getString(R.string.artcile_found_for) + " ";
            } else {
                message = NumberFormat.getNumberInstance(Locale.US).format(count) + " " + getString(R.string.artciles_found_for) + " ";
            }
            if (!mKeyword.isEmpty()) {
                message += "\"" + mKeyword + "\"";
                HashMap<String, String> props = new HashMap<>();
                props.put("keyword", mKeyword);
                TrackingManager.trackEvent("search_article", props);
            }


            // Joins section and filter summaries with ", " when both exist, otherwise uses
            // whichever is non-empty.
            String filterString = "";
            if (!mSectionString.isEmpty() && !mFilterString.isEmpty()) {
                filterString = mSectionString + ", " + mFilterString;
            } else if (!mSectionString.isEmpty()) {
                filterString = mSectionString;
            } else if (!mFilterString.isEmpty()) {
                filterString = mFilterString;
            }

            // With a keyword, the filters follow the quoted keyword after ", "; without one, they
            // follow the label directly.
            if (!filterString.isEmpty()) {
                if (!mKeyword.isEmpty()) {
                    message = message + ", " + filterString;
                } else {
                    message += filterString;
                }
            }
            setSnackbarBackgroundColor(mSectionString);
            mSnackbar.setText(message);
            // The text is updated even off tab 0, so onPageSelected can later show an up-to-date
            // bar.
            if (viewPager.getCurrentItem() == 0) {
                mSnackbar.show();
                mTextsetSnackbar.dismiss();
            }
        }
    }

    @Override
    public void onTextsetLoadFinished(int count) {
        Log.d(TAG, "onTextsetLoadFinished: " + count);
        // "()" is treated like no keyword and hides the bar. Otherwise the message always quotes
        // mKeyword, even when it is empty and the count is positive.
        if ((count < 1 && mKeyword.isEmpty()) || mKeyword.equals("()")) {
            mTextsetSnackbar.dismiss();
        } else {
            String message;
            if (count == 1) {
                message = count + " " + getString(R.string.textset_found_for) + " ";
            } else {
                message = NumberFormat.getNumberInstance(Locale.US).format(count) + " " + getString(R.string.textsets_found_for) + " ";
            }
            message += "\"" + mKeyword + "\"";
            mTextsetSnackbar.setText(message);
            if (viewPager.getCurrentItem() == 1) {
                mTextsetSnackbar.show();
                mSnackbar.dismiss();
            }
        }
    }

    // Drawer
    @Override
    public void onDrawerOpened(View drawerView) {
        // Unlocking lets the user swipe the drawer closed again; the lock set in onCreate only
        // blocks opening by swipe.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, findViewById(R.id.nav_view_right));
        // Same lazy load as onResume; if the section lists are still missing, the drawer keeps
        // whatever it showed before.
        if (mSection == null) {
            mSection = Sections.getInstance(this);
            HashMap<String, ArrayList<Bundle>> sectionMap = mSection.getMap();

            if (sectionMap.get("subject") == null || sectionMap.get("category") == null) {
                mSection = null;
                return;
            }
        }
        String currentView = "sections";
        if (btnFilterClear != null) {
            currentView = (String) btnFilterClear.getTag();
        }
        // Rebuilds the panel that was last on screen, so checkbox and highlight states reflect the
        // current fields; a null tag means the sections panel.
        if (currentView == null || currentView.equals("sections")) {
            populateSections();
        } else {
            populateFilters();
        }
        ScrollView sV = (ScrollView) navigationViewRight.findViewById(R.id.nav_view_right_scroll);
        // Each opening starts at the top of the drawer's scroll view.
        sV.scrollTo(0, 0);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "searchView.onQueryTextSubmit");
                // A blank submit clears the keyword and returns false so SearchView handles it. A
                // real submit cancels any pending debounced search so it cannot run after this
                // immediate one.
                if (query == null || query.trim().isEmpty()) {
                    mKeyword = "";
                    return false;
                } else {
                    timer.cancel();
                    mKeyword = query;
                    doSearch();
                    // Clearing focus hides the keyboard once results are requested.
                    searchView.clearFocus();
                    return true;
                }
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.d(TAG, "searchView.onQueryTextChange");
                // The trimmed text is stored before the empty check, so mKeyword can still contain
                // quotes that the debounced needle below has replaced with spaces.
                mKeyword = query.trim();
                // Emptying the field cancels pending searches. Article results fall back to a
                // filters-only search when the bundle holds a narrowing key, with "needle" removed
                // first, and are cleared otherwise. Textsets are always cleared because they need
                // a keyword.
                if (query == null || query.isEmpty()) {
                    timer.cancel();
                    SearchArticleFragment fragSearchArticle = (SearchArticleFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 0);
                    mKeyword = "";
                    if (!mSectionFilterBundle.isEmpty()) {
                        if (isSectionFilter()) {
                            mSectionFilterBundle.remove("needle");
                            fragSearchArticle.doSearch(mSectionFilterBundle);
                        } else {
                            fragSearchArticle.clear();
                            mSnackbar.dismiss();
                        }
                    } else {
                        fragSearchArticle.clear();
                        mSnackbar.dismiss();
                    }

                    SearchTextsetFragment fragSearchTextset = (SearchTextsetFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 1);
                    fragSearchTextset.clear();
                    mTextsetSnackbar.dismiss();

                } else {
                    // Quote characters become spaces before the debounced search; for example
                    // `moon's` becomes `moon s`.
                    final String input = query.trim().replaceAll("\"", " ").replaceAll("'", " ");
                    doIncrementalSearch(input);
                }
                // Returning false leaves SearchView's default handling, such as suggestions, in
                // place.
                return false;
            }

        };
        // Get the SearchView and set the searchable configuration
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setId(R.id.tag_searchview);
        menuFilter = menu.findItem(R.id.action_section);
        // The menu can be created while tab 1 is already selected, for example when opened from a
        // search_type extra, so the filter item is hidden here as well as in onPageSelected.
        if (viewPager.getCurrentItem() == 1) {
            menuFilter.setVisible(false);
        }

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(queryTextListener);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // cursor will stay inside search bar if user returns to app
        searchView.setIconified(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set up the ViewPager's adapter and page change listener
     * @param viewPager Tab View Pager
     */
    private void setupViewPager(ViewPager viewPager) {
        // The order of addFragment calls fixes the positions: the article fragment is 0 and the
        // textset fragment is 1. Every findFragmentByTag lookup in this class depends on that
        // order.
        mAdapter = new Adapter(getSupportFragmentManager());
        mAdapter.addFragment(new SearchArticleFragment(), getString(R.string.tab_1));
        mAdapter.addFragment(new SearchTextsetFragment(), getString(R.string.tab_2));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages are matched by title, not position. On the article tab the bar reappears
                // only when there is a keyword, unlike onResume, which also accepts filters alone.
                if (mAdapter.getPageTitle(position).equals(getString(R.string.tab_1))) {
                    if (mSnackbar != null && !mSnackbar.isShown() && !mKeyword.isEmpty()) {
                        mSnackbar.show();
                    }
                    if (mTextsetSnackbar != null && mTextsetSnackbar.isShown()) {
                        mTextsetSnackbar.dismiss();
                    }
                    if (menuFilter != null && !menuFilter.isVisible()) {
                        menuFilter.setVisible(true);
                    }
                } else if (mAdapter.getPageTitle(position).equals(getString(R.string.tab_2))) {
                    if (mTextsetSnackbar != null && !mTextsetSnackbar.isShown() && !mKeyword.isEmpty()) {
                        mTextsetSnackbar.show();
                    }
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }
                    if (menuFilter != null && menuFilter.isVisible()) {
                        menuFilter.setVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The listener is registered before the adapter is set.
        viewPager.setAdapter(mAdapter);
    }

    /**
     * Keeps fragment instances and titles in two parallel lists indexed by page position.
     * FragmentPagerAdapter only asks getItem for a position when no fragment with that page's tag
     * exists yet.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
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
    }

    private void doIncrementalSearch(final String input) {
        // Every keystroke restarts the 500 ms window. Typing m, mo and moo with less than 500 ms
        // between keys runs only one search, for "moo".
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the fragment and view work
                // is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SearchArticleFragment fragSearchArticle = (SearchArticleFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 0);
                        SearchTextsetFragment fragSearchTextset = (SearchTextsetFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 1);

                        // The needle goes into the bundle even without a section filter, so the
                        // article fragment always gets a bundle search here. Unlike doSearch, this
                        // path does not check connectivity.
                        mSectionFilterBundle.putString("needle", input);

                        fragSearchArticle.clear();
                        fragSearchTextset.clear();
                        fragSearchArticle.doSearch(mSectionFilterBundle);
                        fragSearchTextset.doSearch(input);
                    }
                });
            }
        }, INPUT_DELAY);
    }

    private void populateSections() {
        LinearLayout linearSectionLayout = (LinearLayout) navigationViewRight.findViewById(R.id.section_layout);

        // The drawer body is rebuilt from scratch each time, so row styles always match
        // mSectionString.
        if (linearSectionLayout.getChildCount() != 0) {
            linearSectionLayout.removeAllViewsInLayout();
        }

        // Set Header
        LinearLayout sectionHeaderLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_header, null);
        ImageView imgSectionHeader = (ImageView) sectionHeaderLayout.findViewById(R.id.section_header);
        TextView txtSectionTitle = (TextView) sectionHeaderLayout.findViewById(R.id.section_title);
        ImageView imgFilterHeader = (ImageView) sectionHeaderLayout.findViewById(R.id.filter_header);
        TextView txtFilterTitle = (TextView) sectionHeaderLayout.findViewById(R.id.filter_title);
        imgSectionHeader.setVisibility(View.VISIBLE);
        txtSectionTitle.setTextColor(Color.WHITE);
        imgFilterHeader.setImageAlpha(128);
        txtFilterTitle.setAlpha((float) 0.5);
        // Records the sections panel as current; onDrawerOpened and onClear read this tag.
        btnFilterClear.setTag("sections");

        // Tapping the header switches the drawer to the filter panel.
        sectionHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateFilters();
            }
        });
        linearSectionLayout.addView(sectionHeaderLayout);

        // Set Body
        HashMap<String, ArrayList<Bundle>> sectionMap = mSection.getMap();

        // sectionName and sectionSubtitle are parallel arrays: index i of one labels index i of
        // the other, and the order sets the order of groups in the drawer.
        String[] sectionName = {"category", "featuredNews", "subject", "featuredLibs", "personalized"}; //retrieve each category list from sectionMap in that order
        String[] sectionSubtitle = {"NEWS", "FEATURED NEWS ARTICLES", "LIBRARY", "FEATURED LIBRARY ARTICLES", "PERSONALIZED"};
        for (int i = 0; i < sectionName.length; i++) {
            //add personalized section when the user is signed in
            if (AccountUtils.getSignInState(this) || !sectionName[i].equals("personalized")) {
                ArrayList<Bundle> arrayList = sectionMap.get(sectionName[i]);
                if (arrayList != null) {
                    LinearLayout sectionSubtitleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_subtitle, null);
                    TextView tvSectionSubtitle = (TextView) sectionSubtitleLayout.findViewById(R.id.section_subtitle);
                    tvSectionSubtitle.setText(sectionSubtitle[i]);

                    sectionSubtitleLayout.setBackgroundResource(R.color.iron);
                    linearSectionLayout.addView(sectionSubtitleLayout);

                    for (final Bundle section : arrayList) {
                        LinearLayout sectionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_item, null);
                        TextView sectionId = (TextView) sectionLayout.findViewById(R.id.section_id);
                        ImageView colorHead = (ImageView) sectionLayout.findViewById(R.id.color_head);
                        ImageView imgSection = (ImageView) sectionLayout.findViewById(R.id.section_img);
                        TextView sectionCheck = (TextView) sectionLayout.findViewById(R.id.section_check);
                        sectionCheck.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));

                        String name = section.getString("name");
                        sectionId.setText(name);

                        // The match uses contains, so any row whose name includes the selected
                        // section name is marked as selected.
                        if (mSectionString != null && !mSectionString.isEmpty() && name.contains(mSectionString)) {
                            sectionId.setTypeface(sectionId.getTypeface(), Typeface.BOLD);
                            sectionId.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
                            sectionCheck.setVisibility(View.VISIBLE);
                        } else {
                            sectionId.setTypeface(sectionId.getTypeface(), Typeface.NORMAL);
                            sectionId.setTextColor(Color.BLACK);
                            sectionCheck.setVisibility(View.INVISIBLE);
                        }
                        colorHead.setBackgroundColor(Color.parseColor(section.getString("color")));

                        if (sectionName[i].equals("personalized")) {
                            imgSection.setImageResource(R.drawable.ic_bookmark_border);
                        }

                        // The row's tag carries its section bundle for the click handler below.
                        sectionLayout.setTag(section);
                        sectionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancels a pending keystroke search so it cannot overwrite this
                                // section search. Only section keys are removed; grade, standard,
                                // language and needle entries stay and combine with the new
                                // section.
                                timer.cancel();
                                mSectionFilterBundle.remove("categories");
                                mSectionFilterBundle.remove("story_types");
                                mSectionFilterBundle.remove("subjects");
                                mSectionFilterBundle.remove("required_tag");
                                mSectionFilterBundle.remove("object_ids");
                                boolean signInFailed = false;

                                Bundle section = (Bundle) view.getTag();
                                LinearLayout linearSectionLayout = (LinearLayout) view.getParent();
                                // Resets every row in the drawer list. Header and subtitle rows
                                // lack these views, which is why each lookup is checked for null.
                                for (int i = 0; i < linearSectionLayout.getChildCount(); i++) {
                                    LinearLayout sectionItem = (LinearLayout) linearSectionLayout.getChildAt(i);
                                    TextView sectionId = (TextView) sectionItem.findViewById(R.id.section_id);
                                    if (sectionId != null) {
                                        sectionId.setTypeface(null, Typeface.NORMAL);
                                        sectionId.setTextColor(Color.BLACK);
                                    }
                                    TextView sectionCheck = (TextView) sectionItem.findViewById(R.id.section_check);
                                    if (sectionCheck != null) {
                                        sectionCheck.setVisibility(View.INVISIBLE);
                                    }
                                }

                                // Tapping the already selected section again, compared ignoring
                                // case, deselects it and searches without any section key.
                                String oldSection = mSectionString;
                                mSectionString = section.getString("name");
                                if (!oldSection.isEmpty() && mSectionString.equalsIgnoreCase(oldSection)) {
                                    mSectionString = "";
                                    doSearch();
                                    return;
                                }
                                TextView sectionId = (TextView) view.findViewById(R.id.section_id);
                                sectionId.setTypeface(null, Typeface.BOLD);
                                sectionId.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.primary));
                                TextView sectionCheck = (TextView) view.findViewById(R.id.section_check);
                                sectionCheck.setVisibility(View.VISIBLE);

                                // category sets "categories" to the lower-cased slug and limits
                                // story types; subject sets "subjects"; featuredLibs strips the
                                // "required_tag=" prefix from searchQuery, so "required_tag=x"
                                // gives "x"; personalized sends saved article IDs. Any other type
                                // adds no key.
                                String sectionType = section.getString("type");
                                String slug = "";
                                if (section.containsKey("slug")) {
                                    slug = section.getString("slug");
                                    if (slug != null)
                                        slug = slug.toLowerCase();
                                }
                                //pass the slug value for section
                                if (sectionType.equalsIgnoreCase("category")) {
                                    mSectionFilterBundle.putString("categories", slug);
                                    mSectionFilterBundle.putString("story_types", "news,editorial");
                                } else if (sectionType.equalsIgnoreCase("subject")) {
                                    mSectionFilterBundle.putString("subjects", slug);
                                } else if (sectionType.equalsIgnoreCase("featuredLibs")) {
                                    String requiredTag = section.getString("searchQuery").replace("required_tag=", "");
                                    mSectionFilterBundle.putString("required_tag", requiredTag);
                                } else if (sectionType.equalsIgnoreCase("personalized")) {
                                    Set<String> articleHeaderIds = AccountUtils.getLikeArticleHeaderSet(SearchActivity.this);
                                    mSectionFilterBundle.putStringArrayList("object_ids", new ArrayList(articleHeaderIds));
                                    // With nothing saved, the section and the whole bundle,
                                    // filters included, are dropped, a dialog explains why, and
                                    // the flag below skips the search.
                                    if (articleHeaderIds.isEmpty()) {
                                        mSectionString = "";
                                        mSectionFilterBundle.clear();
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this, R.style.AppTheme_Light_Dialog);
                                        dialog.setTitle(R.string.no_saved_articles);
                                        dialog.setMessage(R.string.no_saved_articles_body);
                                        dialog.setCancelable(true);
                                        dialog.setPositiveButton(R.string.dialog_ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        //do nothing;
                                                    }
                                                });
                                        dialog.show();
                                        signInFailed = true;
                                    }
                                }

                                if (signInFailed == false)
                                    doSearch();
                            }
                        });

                        linearSectionLayout.addView(sectionLayout);
                    }
                }
            }
        }
    }

    private void populateFilters() {
        LinearLayout linearSectionLayout = (LinearLayout) navigationViewRight.findViewById(R.id.section_layout);

        if (linearSectionLayout.getChildCount() != 0) {
            linearSectionLayout.removeAllViewsInLayout();
        }

        // Set Header
        LinearLayout sectionHeaderLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.section_header, null);
        ImageView imgSectionHeader = (ImageView) sectionHeaderLayout.findViewById(R.id.section_header);
        TextView txtSectionTitle = (TextView) sectionHeaderLayout.findViewById(R.id.section_title);
        ImageView imgFilterHeader = (ImageView) sectionHeaderLayout.findViewById(R.id.filter_header);
        TextView txtFilterTitle = (TextView) sectionHeaderLayout.findViewById(R.id.filter_title);
        imgFilterHeader.setVisibility(View.VISIBLE);
        txtFilterTitle.setTextColor(Color.WHITE);
        imgSectionHeader.setImageAlpha(128);
        txtSectionTitle.setAlpha((float) 0.5);
        // Records the filter panel as current; the header tap returns to sections.
        btnFilterClear.setTag("filters");

        sectionHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateSections();
            }
        });
        linearSectionLayout.addView(sectionHeaderLayout);

        LinearLayout sectionFilterLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_select, null);
        linearSectionLayout.addView(sectionFilterLayout);

        // Set up Checkbox
        gradeSetCurrent = (HashSet<Integer>) gradeSetStored.clone();
        standardSetCurrent = (HashSet<Integer>) standardSetStored.clone();

        // Grade checkboxes come from the layout, with the grade number as their string tag; only
        // their checked state is set here.
        LinearLayout gradeLayout1 = (LinearLayout) sectionFilterLayout.findViewById(R.id.grade_checkbox_line1);
        for (int i = 0; i < gradeLayout1.getChildCount(); i++) {
            String tag = (String) gradeLayout1.getChildAt(i).getTag();
            if (tag != null && gradeSetCurrent != null && gradeSetCurrent.contains(Integer.valueOf(tag))) {
                ((CheckBox) gradeLayout1.getChildAt(i)).setChecked(true);
            }
        }

        LinearLayout gradeLayout2 = (LinearLayout) sectionFilterLayout.findViewById(R.id.grade_checkbox_line2);
        for (int i = 0; i < gradeLayout2.getChildCount(); i++) {
            String tag = (String) gradeLayout2.getChildAt(i).getTag();
            if (tag != null && gradeSetCurrent != null && gradeSetCurrent.contains(Integer.valueOf(tag))) {
                ((CheckBox) gradeLayout2.getChildAt(i)).setChecked(true);
            }
        }
        // Grade checkboxes are set

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in pixels, not dp.
        lp.setMargins(16, 16, 16, 16);

        if (mStandards == null) {
            mStandards = AnchorStandards.getInstance(SearchActivity.this);
        }
        ArrayList<Bundle> standards = mStandards.getList();
        for (int i = 0; i < standards.size(); i++) {
            CheckBox cBox = (CheckBox) getLayoutInflater().inflate(R.layout.filter_standard_item, null);
            String number = standards.get(i).getString("number");
            String title = standards.get(i).getString("title");

            cBox.setText(number + ": " + title);
            cBox.setTag(number);
            // The checked state is set before the listener is attached, so restoring it does not
            // trigger applyFilter. The standard number must parse as an integer.
            if (standardSetCurrent != null && standardSetCurrent.contains(Integer.valueOf(number))) {
                cBox.setChecked(true);
            }
            cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The set is toggled by membership rather than by isChecked, so the set and
                    // the checkbox stay paired as long as they start in agreement.
                    int standard = Integer.valueOf((String) buttonView.getTag());
                    if (standardSetCurrent.contains(standard)) {
                        standardSetCurrent.remove(standard);
                    } else {
                        standardSetCurrent.add(standard);
                    }
                    // Filters apply on every change; the Apply button only closes the drawer.
                    applyFilter();

                    // tracking
                    HashMap<String, String> props = new HashMap<String, String>();
                    props.put("action", "standard_" + standard);
                    TrackingManager.trackEvent("feeds_select_standard", props);
                }
            });

            linearSectionLayout.addView(cBox, lp);
        }

        LinearLayout filterLanguageLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_language, null);
        if (languageCode.equals("en")) {
            ((RadioButton) filterLanguageLayout.findViewById(R.id.radio_english)).setChecked(true);
            ((RadioButton) filterLanguageLayout.findViewById(R.id.radio_spanish)).setChecked(false);
        } else if (languageCode.equals("es")) {
            ((RadioButton) filterLanguageLayout.findViewById(R.id.radio_english)).setChecked(false);
            ((RadioButton) filterLanguageLayout.findViewById(R.id.radio_spanish)).setChecked(true);
        }
        linearSectionLayout.addView(filterLanguageLayout);
    }

    public void onGradeLevelCheck(View view) {
        // grades 9 and 11 also toggle the following grade
        int grade = Integer.valueOf((String) view.getTag());

        // Example: checking 9 on an empty set gives {9, 10}; unchecking 9 then removes both.
        // Unchecking 10 on its own removes only 10.
        if (gradeSetCurrent.contains(grade)) {
            gradeSetCurrent.remove(grade);
            if (grade == 9 || grade == 11) {
                gradeSetCurrent.remove(grade + 1);
            }
        } else {
            gradeSetCurrent.add(grade);
            if (grade == 9 || grade == 11) {
                gradeSetCurrent.add(grade + 1);
            }
        }
        applyFilter();

        // tracking
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("action", "grade_" + grade);
        TrackingManager.trackEvent("feeds_select_grade", props);
    }

    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_english:
                // The search is re-run even when the event reports an unchecked button;
                // languageCode changes only for the checked one.
                if (checked)
                    languageCode = "en";
                break;
            case R.id.radio_spanish:
                if (checked)
                    languageCode = "es";
                break;
        }
        applyFilter();

        // tracking
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("action", languageCode);
        TrackingManager.trackEvent("feeds_select_language", props);
    }

    public void onClear(View view) {
        // Resets grades, standards, language and the selected section, but keeps the keyword, so
        // doSearch then runs a plain keyword search or clears the results.
        mFilterString = "";
        gradeSetCurrent.clear();
        gradeSetStored.clear();
        standardSetCurrent.clear();
        standardSetStored.clear();
        languageCode = "en";

        mSectionString = "";
        mSectionFilterBundle.clear();

        // The clicked view's tag, set by populateSections or populateFilters, picks which panel to
        // rebuild; any tag other than "sections" rebuilds the filters.
        String currentView = (String) view.getTag();
        if (currentView == null || !currentView.equals("sections")) {
            populateFilters();
        } else {
            populateSections();
        }

        //apply filter
        doSearch();
    }

    public void onApply(View view) {
        // Only closes the drawer; every filter change has already been applied.
        mDrawerLayout.closeDrawer(GravityCompat.END);
    }

    public void applyFilter() {

        SearchArticleFragment fragFeed = (SearchArticleFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":0");
        Bundle bundle = new Bundle();
        // Stores the current choices so the next populateFilters restores them.
        gradeSetStored = (HashSet<Integer>) gradeSetCurrent.clone();
        standardSetStored = (HashSet<Integer>) standardSetCurrent.clone();

        mFilterString = "";
        // With no grades or standards, only language can narrow the search: "es" adds the
        // languages key and "Spanish" as the summary, "en" removes it. A visible article bar falls
        // back to the section name, or is dismissed when no section is selected.
        if (standardSetCurrent.isEmpty() && gradeSetCurrent.isEmpty()) {
            bundle.putBoolean("resetFilter", true);
            bundle.putString("language", languageCode);

            // For search article
            if (mSnackbar.isShown()) {
                if (mSectionString.isEmpty()) {
                    mSnackbar.dismiss();
                } else {
                    mSnackbar.setText(mSectionString);
                }
            }
            mSectionFilterBundle.remove("grade_levels");
            mSectionFilterBundle.remove("reading_skills");
            mSectionFilterBundle.remove("facets");
            if (languageCode.equals("es")) {
                mSectionFilterBundle.putString("languages", languageCode);
                mFilterString += "Spanish";
                doSearch();
            } else {
                mSectionFilterBundle.remove("languages");
                doSearch();
            }

        } else {
            // Any grade or standard selection sets facets to the string "false".
            mSectionFilterBundle.putString("facets", String.valueOf(false));
            if (gradeSetCurrent.isEmpty()) {
                bundle.putStringArray("gradeLevels", new String[]{});
                mSectionFilterBundle.remove("grade_levels");
            } else {
                // Example: grades {12, 9, 10} sort to [9, 10, 12]. Arrays.toString gives "[9, 10,
                // 12]", and splitting on brackets yields "9, 10, 12", so grade_levels becomes "9,
                // 10, 12" and the summary "Grades 9, 10 & 12". A single grade 5 gives "Grade 5".
                Integer[] grades = gradeSetCurrent.toArray(new Integer[0]);
                Arrays.sort(grades);
                String gradeLevels = Arrays.toString(grades);
                String[] levels = gradeLevels.split("[\\[\\]]")[1].split(", ");
                bundle.putStringArray("gradeLevels", levels);

                String list = Arrays.toString(levels).replace("[", "").replace("]", "");
                mSectionFilterBundle.putString("grade_levels", list);
                if (levels.length == 1) {
                    mFilterString = "Grade" + " " + list;
                } else {
                    String lastGrade = levels[levels.length - 1];
                    list = list.replace(", " + lastGrade, " & " + lastGrade);
                    mFilterString = "Grades" + " " + list;
                }
            }

            if (standardSetCurrent.isEmpty()) {
                bundle.putStringArray("standards", new String[]{});
                mSectionFilterBundle.remove("reading_skills");

            } else {
                Integer[] standards = standardSetCurrent.toArray(new Integer[0]);
                Arrays.sort(standards);
                String readingStandards = Arrays.toString(standards);
                // Standards follow the same path. For {7, 1}, reading_skills becomes "cc1,cc7" and
                // the summary adds "Reading Standards 1 & 7", after ", " when grades came first.
                String[] standardLevels = readingStandards.split("[\\[\\]]")[1].split(", ");
                bundle.putStringArray("standards", standardLevels);
                if (!mFilterString.isEmpty()) {
                    mFilterString += ", ";
                }

                String facets = "";
                for (Integer stdNum : standards) {
                    facets += "cc" + stdNum + ",";
                }
                // Drops the trailing comma left by the loop; the set is non-empty in this branch,
                // so facets always has one.
                if (!facets.isEmpty())
                    facets = facets.substring(0, facets.length() - 1);
                mSectionFilterBundle.putString("reading_skills", facets);

                String list = Arrays.toString(standardLevels).replace("[", "").replace("]", "");
                if (standardLevels.length == 1) {
                    mFilterString = mFilterString + "Reading Standard" + " " + list;
                } else {
                    String lastStandard = standardLevels[standardLevels.length - 1];
                    list = list.replace(", " + lastStandard, " & " + lastStandard);
                    mFilterString = mFilterString + "Reading Standards" + " " + list;
                }
            }

            bundle.putString("language", languageCode);
            // In this branch at least one grade or standard is selected, so mFilterString is
            // non-empty and the ", Spanish" separator is always needed.
            if (languageCode.equals("es")) {
                mSectionFilterBundle.putString("languages", languageCode);
                mFilterString += ", Spanish";
            } else {
                mSectionFilterBundle.remove("languages");
            }

            //apply filter
            doSearch();
        }
    }

    private void setSnackbarBackgroundColor(String sectionName) {
        // Without section data, the bar uses the default oil background and primary-coloured
        // action text.
        if (mSection == null || mSection.getMap() == null || mSection.getMap().isEmpty()) {
            mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.oil));
            mSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.primary));
        } else {
            // Only the "category" list is searched, ignoring case. A selected news category gives
            // the bar that category's colour with white action text; no match, including subject
            // or library sections, falls back to the defaults.
            ArrayList<Bundle> arrayList = mSection.getMap().get("category");
            Bundle categoryBundle = new Bundle();
            for (Bundle section : arrayList) {
                String name = section.getString("name");
                if (name.equalsIgnoreCase(sectionName)) {
                    categoryBundle = section;
                    break;
                }
            }

            if (!categoryBundle.isEmpty()) {
                int color = Color.parseColor(categoryBundle.getString("color"));
                mSnackbar.getView().setBackgroundColor(color);
                mSnackbar.setActionTextColor(Color.WHITE);
            } else {
                mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.oil));
                mSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.primary));
            }
        }
    }

    private void doSearch() {
        // Offline, only the dialog is shown; the fragments and stored state are left untouched.
        if (!NetUtil.isOnline(this)) {
            ShowDialog.showOfflineDialog(SearchActivity.this);
        } else {
            SearchArticleFragment fragSearchArticle = (SearchArticleFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 0);
            SearchTextsetFragment fragSearchTextset = (SearchTextsetFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 1);

            fragSearchArticle.clear();
            fragSearchTextset.clear();

            // Search articles
            if (!mKeyword.isEmpty() && isSectionFilter()) {
                mSectionFilterBundle.putString("needle", mKeyword);
                fragSearchArticle.doSearch(mSectionFilterBundle);
            } else if (isSectionFilter()) {
                fragSearchArticle.doSearch(mSectionFilterBundle);
            } else if (!mKeyword.isEmpty()) {
                fragSearchArticle.doSearch(mKeyword);
            } else {
                fragSearchArticle.clear();
                mSnackbar.dismiss();
            }

            // Search textsets
            if (mKeyword.isEmpty()) {
                fragSearchTextset.clear();
                mTextsetSnackbar.dismiss();
            } else {
                fragSearchTextset.doSearch(mKeyword);
            }
        }
    }

    private void cleanResults() {
        SearchArticleFragment fragSearchArticle = (SearchArticleFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 0);
        // Resets every piece of query state to its starting value, then clears both fragments and
        // both bars.
        mKeyword = "";
        mSectionString = "";
        mSectionFilterBundle.clear();
        mFilterString = "";
        gradeSetStored.clear();
        gradeSetCurrent.clear();
        standardSetStored.clear();
        standardSetCurrent.clear();
        languageCode = "en";

        Bundle bundle = new Bundle();
        bundle.putString("articleHeaderId", "()");
        fragSearchArticle.clear();

        SearchTextsetFragment fragSearchTextset = (SearchTextsetFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 1);
        bundle = new Bundle();
        bundle.putString("keyword", "()");
        fragSearchTextset.clear();

        mSnackbar.dismiss();
        mTextsetSnackbar.dismiss();
        // Re-opens the empty search field and gives it focus. setQuery with submit false does not
        // fire onQueryTextSubmit.
        searchView.setIconified(false);
        searchView.setQuery("", false);
        searchView.requestFocus();
    }

    /**
     * True when any key that narrows the article search is present. "needle", "story_types" and
     * "facets" on their own do not count, so a bundle holding only those gives false.
     */
    private boolean isSectionFilter() {
        return mSectionFilterBundle.containsKey("categories") || mSectionFilterBundle.containsKey("subjects")
                || mSectionFilterBundle.containsKey("required_tag") || mSectionFilterBundle.containsKey("object_ids")
                || mSectionFilterBundle.containsKey("grade_levels") || mSectionFilterBundle.containsKey("reading_skills")
                || mSectionFilterBundle.containsKey("languages");
    }

    /**
     * Called once from onCreate, before any grade or standard set is read; it creates the four
     * sets that other methods clone and clear without null checks.
     */
    private void resetParam() {
        mKeyword = "";
        mSectionFilterBundle.clear();
        languageCode = "en";
        gradeSetCurrent = new HashSet<Integer>();
        gradeSetStored = new HashSet<Integer>();
        standardSetCurrent = new HashSet<Integer>();
        standardSetStored = new HashSet<Integer>();
    }

}
