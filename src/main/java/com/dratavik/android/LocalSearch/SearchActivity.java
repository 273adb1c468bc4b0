/*
 * Runs a two-tab search screen: tab 0 searches articles through SearchFragment and tab 1 searches
 * text sets through TextsetSearchFragment, and one toolbar SearchView drives both. Typing more
 * than two characters schedules a search 300 ms later, restarted on each keystroke, while
 * submitting cancels that wait and searches at once; both paths then call applyFilter. A
 * right-hand drawer holds grade and standard checkboxes: edits go into the "current" sets,
 * applyFilter copies them into the "stored" sets, and populateFilters restores the stored sets
 * whenever the drawer opens. The fragments report counts back through the two Callback methods,
 * which fill one indefinite snackbar per tab. Fragments are found by the "android:switcher:<pager
 * id>:<position>" tag that FragmentPagerAdapter gives them, so positions 0 and 1 must stay
 * articles and text sets.
 */
package com.dratavik.android.LocalSearch;

import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.provider.AnchorStandards;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.TrackingManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends AppCompatActivity
        implements SearchFragment.Callback, TextsetSearchFragment.Callback,
        DrawerLayout.DrawerListener {

    private static final String TAG = SearchActivity.class.getSimpleName();
    ViewPager viewPager;
    AnchorStandards mStandards;
    Adapter mAdapter;
    SearchView searchView;
    Snackbar mSnackbar;
    Snackbar mTextsetSnackbar;
    /**
     * Selections made in the open drawer; populateFilters replaces this with a clone of
     * gradeSetStored, so boxes ticked but never applied are dropped when the drawer reopens.
     */
    HashSet<Integer> gradeSetCurrent;
    /**
     * Last grade set committed by applyFilter, and the state the drawer restores from.
     */
    HashSet<Integer> gradeSetStored;
    HashSet<Integer> standardSetCurrent;
    HashSet<Integer> standardSetStored;
    /**
     * Readable summary built by applyFilter, such as "Grades 9 & 10, Reading Standard 2", appended
     * to the article snackbar text; empty means no filter is shown.
     */
    String filterString = "";
    /**
     * Last query text. An empty value means no active search, and every snackbar-show path checks
     * for that.
     */
    String mKeyword = "";
    private DrawerLayout mDrawerLayout;
    /**
     * Replaced in doIncrementalSearch because a cancelled java.util.Timer can't schedule further
     * tasks.
     */
    private Timer timer = new Timer();
    /**
     * Delay in milliseconds, as Timer.schedule expects.
     */
    private final long INPUT_DELAY = 300;
    private NavigationView navigationViewRight;
    private MenuItem menuFilter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_page);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        // The is_tablet integer resource equal to 1 turns on the up button and a logo chosen by
        // the user's account type.
        if(getResources().getInteger(R.integer.is_tablet) == 1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Set the logo icon as per the logged in user
            if(AccountUtils.getUserElementary(this)){
                getSupportActionBar().setIcon(R.drawable.elementary_logo);
            }else{
                getSupportActionBar().setIcon(R.drawable.logo4);
            }
        }
        // Let the window draw the status bar background itself
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        viewPager = (ViewPager) findViewById(R.id.search_viewpager);
        // The adapter must be set before setupWithViewPager so the tabs can take their titles from
        // it.
        setupViewPager(viewPager);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        // The launching intent must carry a "search_type" extra: "articles" opens tab 0 and any
        // other value opens tab 1.
        if (getIntent().getStringExtra("search_type").equals("articles")) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }

        navigationViewRight = (NavigationView) findViewById(R.id.nav_view_right);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The filter drawer is locked closed so it can't be swiped open; it opens only from the
        // filter menu item, and onDrawerOpened unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.nav_view_right));
        mDrawerLayout.setDrawerListener(this);

        // All four sets exist from here on; the drawer, filter and clear handlers use them without
        // null checks.
        gradeSetCurrent = new HashSet<Integer>();
        gradeSetStored = new HashSet<Integer>();
        standardSetCurrent = new HashSet<Integer>();
        standardSetStored = new HashSet<Integer>();

        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed; its placeholder text is
        // replaced in onLoadFinished.
        mSnackbar = Snackbar.make(findViewById(R.id.main_content), "Search", Snackbar.LENGTH_INDEFINITE);
        // Clear resets the keyword, the filter summary and all four sets, reloads both fragments
        // with the "()" marker, then reopens the SearchView with an empty query.
        mSnackbar.setAction(getString(R.string.action_clear), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+0);
            mKeyword = "";
            filterString = "";
            gradeSetStored.clear();
            gradeSetCurrent.clear();
            standardSetStored.clear();
            standardSetCurrent.clear();
            Bundle bundle = new Bundle();
            // onTextsetLoadFinished treats a keyword of "()" as a cleared search and dismisses
            // instead of showing a count.
            bundle.putString("articleHeaderId", "()");
            // restart loader to reload and discard
            searchFragment.restartLoader(bundle);

            // Fill Textsets
            TextsetSearchFragment textsetFragment = (TextsetSearchFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+1);
            Bundle textBundle = new Bundle();
            textBundle.putString("keyword", "()");
            textsetFragment.restartLoader(textBundle);

            searchView.setIconified(false);
            searchView.setQuery("", false);
            searchView.requestFocus();
            }
        });


        // Its Clear action is the same as the article snackbar's, so clearing from either tab
        // resets both fragments.
        mTextsetSnackbar = Snackbar.make(findViewById(R.id.main_content), "Search", Snackbar.LENGTH_INDEFINITE);
        mTextsetSnackbar.setAction(getString(R.string.action_clear), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+0);
                mKeyword = "";
                filterString = "";
                gradeSetStored.clear();
                gradeSetCurrent.clear();
                standardSetStored.clear();
                standardSetCurrent.clear();
                Bundle bundle = new Bundle();
                bundle.putString("articleHeaderId", "()");
                // restart loader to reload and discard
                searchFragment.restartLoader(bundle);

                // Fill Textsets
                TextsetSearchFragment textsetFragment = (TextsetSearchFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+1);
                Bundle textBundle = new Bundle();
                textBundle.putString("keyword", "()");
                textsetFragment.restartLoader(textBundle);

                searchView.setIconified(false);
                searchView.setQuery("", false);
                searchView.requestFocus();
            }
        });


        /**
         * Only pull Standards from DB once and recycle it.
         */
        if(mStandards == null){
            // An instance is kept only if its list is non-empty; leaving it null makes
            // onDrawerOpened retry the load instead of building filters.
            mStandards = AnchorStandards.getInstance(SearchActivity.this);
            if(mStandards.getList().isEmpty()){
                mStandards = null;
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "===== onResume");
        super.onResume();
        // Shows the snackbar for the visible tab when a search is active and it isn't already
        // showing.
        if (viewPager.getCurrentItem() == 0 && !mSnackbar.isShown() && !mKeyword.isEmpty()) { mSnackbar.show(); }
        if (viewPager.getCurrentItem() == 1 && !mTextsetSnackbar.isShown() && !mKeyword.isEmpty()) { mTextsetSnackbar.show(); }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home or up button closes the screen.
                finish();
                return true;

            case R.id.action_filter:
                // The filter acts only on the article tab: it hides the keyboard, records the
                // event and opens the drawer. On the text set tab it returns true and does
                // nothing.
                if (viewPager.getCurrentItem() == 0){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                    TrackingManager.trackEvent("search_article_filter");
                    mDrawerLayout.openDrawer(Gravity.END);
                    // break falls through to super.onOptionsItemSelected, whose result is returned
                    // after the drawer opens.
                    break;
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(int cursorCount, String keyword) {
        Log.d(TAG, "onLoadFinished" + cursorCount);

        // With no results and no keyword, the article snackbar is hidden; otherwise a count
        // message is built even for zero results.
        if (cursorCount < 1 && keyword.isEmpty()) {
            mSnackbar.dismiss();
        } else {
            if (viewPager.getCurrentItem() == 0 && menuFilter != null && !menuFilter.isVisible()) {
               menuFilter.setVisible(true);
            }
            String msg = "";
            if (cursorCount == 1) {
                msg = msg + cursorCount + " " + getString(R.string.artcile_found_for) + " ";
            } else {
                // US grouping is fixed: 1234 results give "1,234 " plus the plural string, then
                // "\"kw\"", then ", Grades 9 & 10" when a filter is set.
                msg = msg + NumberFormat.getNumberInstance(Locale.US).format(cursorCount) + " " + getString(R.string.artciles_found_for) + " ";
            }
            msg = msg + "\"" + mKeyword + "\"";

            HashMap<String, String> trackParam = new HashMap<String, String>();
            trackParam.put("keyword", keyword);
            TrackingManager.trackEvent("search_article", trackParam);

            if (!filterString.isEmpty()) {
                msg = msg + ", " + filterString;
            }
            mSnackbar.setText(msg);

            // Text is always updated, but it is shown only while tab 0 is visible; onPageSelected
            // and onResume show it later.
            if (viewPager.getCurrentItem() == 0) {
                mSnackbar.show();
                mTextsetSnackbar.dismiss();
            }
        }
    }
    @Override
    public void onTextsetLoadFinished(int cursorCount, String keyword) {

        Log.d(TAG, "onTextsetLoadFinished: " + cursorCount);

        // && binds tighter than ||, so this reads (no results and empty keyword) or keyword "()";
        // either case dismisses mSnackbar.
        if (cursorCount < 1 && keyword.isEmpty() || keyword.equals("()")) {
            mSnackbar.dismiss();
        } else {
            String msg = "";
            if (cursorCount == 1) {
                msg = msg + cursorCount + " " + getString(R.string.textset_found_for) + " ";
            } else {
               msg = msg + NumberFormat.getNumberInstance(Locale.US).format(cursorCount) + " " + getString(R.string.textsets_found_for) + " ";
            }
            msg = msg + "\"" + mKeyword + "\"";
            mTextsetSnackbar.setText(msg);

            // Shown only while tab 1 is visible, hiding the article snackbar at the same time.
            if (viewPager.getCurrentItem() == 1) {
                mTextsetSnackbar.show();
                mSnackbar.dismiss();
            }
        }
    }
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // LOCK_MODE_UNDEFINED drops the closed lock set in onCreate so the open drawer can be
        // swiped shut.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, findViewById(R.id.nav_view_right));

        // When standards weren't loaded, this open only retries the load; the filters are built on
        // a later open, once mStandards is non-null.
        if(mStandards == null){
            mStandards = AnchorStandards.getInstance(this);
            if(mStandards.getList().isEmpty()){
                mStandards = null;
            }
        }else {
            // Shows the buttons, rebuilds the checkboxes from stored state and scrolls back to the
            // top each time.
            navigationViewRight.findViewById(R.id.filter_buttons).setVisibility(View.VISIBLE);
            populateFilters();
            ScrollView scrollView = (ScrollView)navigationViewRight.findViewById(R.id.nav_view_right_scroll);
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Rebuilds the drawer's filter section from scratch: a header, the grade checkbox layout, then
     * one checkbox per anchor standard. It relies on mStandards being non-null.
     */
    private void populateFilters() {

        LinearLayout view = (LinearLayout) navigationViewRight.findViewById(R.id.section_layout);

        // Old views are removed first so repeated opens don't stack duplicate sections.
        if(view.getChildCount() != 0) {
            view.removeAllViewsInLayout();
        }

        LinearLayout vSection = (LinearLayout) getLayoutInflater().inflate(R.layout.section_header, null);
        ((ImageView) vSection.findViewById(R.id.section_header)).setImageResource(R.drawable.ic_action_filter_w);
        ((TextView) vSection.findViewById(R.id.section_title)).setText(getString(R.string.filter));
        view.addView(vSection);

        LinearLayout filterSection = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_select, null);
        view.addView(filterSection);



        // Restore previous selections
        gradeSetCurrent = (HashSet<Integer>) gradeSetStored.clone();
        standardSetCurrent = (HashSet<Integer>) standardSetStored.clone();

        LinearLayout line = (LinearLayout) filterSection.findViewById(R.id.grade_checkbox_line1);
        // Grade checkbox tags are grade numbers as strings; any found in the restored set is
        // ticked. These boxes get no listener here; onGradeLevelCheck toggles grades by the same
        // tags.
        for (int i = 0; i < line.getChildCount(); i++){
            String tag = (String) line.getChildAt(i).getTag();
            if(tag != null && gradeSetCurrent != null && gradeSetCurrent.contains(Integer.valueOf(tag))){
                CheckBox cb = (CheckBox)line.getChildAt(i);
                cb.setChecked(true);
            }
        }

        line = (LinearLayout)filterSection.findViewById(R.id.grade_checkbox_line2);
        for (int i = 0; i < line.getChildCount(); i++){
            String tag = (String)line.getChildAt(i).getTag();
            if(tag != null && gradeSetCurrent != null && gradeSetCurrent.contains(Integer.valueOf(tag))){
                CheckBox cb = (CheckBox)line.getChildAt(i);
                cb.setChecked(true);
            }
        }

        // setMargins takes pixels, so 16 is not density-scaled.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(16, 16, 16, 16);
        ArrayList<Bundle> list = mStandards.getList();
        for (int i = 0; i < list.size(); i++) {
            CheckBox cb = (CheckBox)getLayoutInflater().inflate(R.layout.filter_standard_item, null);
            // Each standard bundle gives a numeric "number", used as the tag and parsed back with
            // Integer.valueOf, and a "title"; the label reads "number: title".
            String num = list.get(i).getString("number");
            cb.setText(num + ": " +  list.get(i).getString("title"));
            cb.setTag(num);
            // Restored boxes are ticked before the listener is attached, so restoring doesn't
            // toggle the set.
            if(standardSetCurrent != null && standardSetCurrent.contains(Integer.valueOf(num))){
                cb.setChecked(true);
            }
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String tag = (String)buttonView.getTag();
                    int number = Integer.valueOf(tag);
                    // Toggles by set membership, not by isChecked, so box and set stay in step
                    // only because they start in agreement after the restore above.
                    if(standardSetCurrent.contains(number)){
                        standardSetCurrent.remove(number);
                    }else{
                        standardSetCurrent.add(number);
                    }

                    // Track Event
                    HashMap<String, String> trackParam = new HashMap<String, String>();
                    trackParam.put("action", "standard_" + number);
                    TrackingManager.trackEvent("search_article", trackParam);
                }
            });

            view.addView(cb, params);
        }

    }

    /**
     * Toggles a grade by the clicked view's tag. Grades 9 and 11 carry the next grade with them:
     * ticking "9" adds {9, 10}, which applyFilter renders as "Grades 9 & 10", and unticking
     * removes both.
     */
    public void onGradeLevelCheck(View view) {
        String tag = (String)view.getTag();
        int grade = Integer.valueOf(tag);
        if(gradeSetCurrent.contains(grade)){
            gradeSetCurrent.remove(grade);
            if(grade == 9 || grade == 11){ gradeSetCurrent.remove(grade + 1); }
        } else{
            gradeSetCurrent.add(grade);
            if(grade == 9 || grade == 11){ gradeSetCurrent.add(grade + 1); }
        }
        // Track Event
        HashMap<String, String> trackParam = new HashMap<String, String>();
        trackParam.put("action", "grade_" + grade);
        TrackingManager.trackEvent("search_article", trackParam);
    }

    /**
     * Clears both current and stored state and redraws unticked boxes; the fragment keeps its old
     * filter until apply is pressed.
     */
    public void onFilterClear(View view) {
        // Track Event
        HashMap<String, String> trackParam = new HashMap<>();
        trackParam.put("action", "clear");
        TrackingManager.trackEvent("search_article", trackParam);

        filterString = "";
        gradeSetCurrent.clear();
        gradeSetStored.clear();
        standardSetCurrent.clear();
        standardSetStored.clear();
        populateFilters();
    }

    /**
     * Always closes the drawer. With no keyword nothing is committed, so the next open restores
     * the previous stored sets.
     */
    public void onFilterApply(View view) {
        mDrawerLayout.closeDrawer(Gravity.END);
        // Only apply when there is a keyword to search for.
        if (mKeyword == null || mKeyword.isEmpty()) { return; }
            applyFilter();
    }

    /**
     * Commits the current selections and restarts the article loader with them, building
     * filterString along the way.
     */
    public void applyFilter () {
        Bundle bundle = new Bundle();
        // Note directly retreive SearchFragment it's not good idea.
        SearchFragment fragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+0);

        // Clones, so later drawer edits to the current sets don't change the committed copy.
        gradeSetStored = (HashSet<Integer>) gradeSetCurrent.clone();
        standardSetStored = (HashSet<Integer>) standardSetCurrent.clone();

        filterString = "";
        // With nothing selected the loader gets only a "resetFilter" flag, and the snackbar is not
        // re-shown here.
        if (standardSetCurrent.isEmpty() && gradeSetCurrent.isEmpty()) {
            bundle.putBoolean("resetFilter", true);
            fragment.restartLoader(bundle);
        }else {
            if (!gradeSetCurrent.isEmpty()) {
                // The sorted set {9, 3, 5} prints as "[3, 5, 9]"; splitting on brackets gives {"",
                // "3, 5, 9"}, and element 1 split on ", " gives {"3","5","9"}.
                Integer[] array = gradeSetCurrent.toArray(new Integer[0]);
                Arrays.sort(array);
                String str = Arrays.toString(array);
                String[] gradeArray = str.split("[\\[\\]]")[1].split(", ");
                bundle.putStringArray("gradeLevels", gradeArray);

                //Build filter string
                str = Arrays.toString(gradeArray).replace("[", "").replace("]", "");
                // One grade gives "Grade 3"; several join the last with "&", so {"3","5","9"}
                // becomes "Grades 3, 5 & 9".
                if (gradeArray.length == 1) {
                    filterString = "Grade " + str;
                } else {
                    String last = gradeArray[gradeArray.length - 1];
                    str = str.replace(", " + last, " & " + last);
                    filterString = "Grades " + str;
                }
            } else {
                // An empty array is still stored so the bundle always holds both keys.
                bundle.putStringArray("gradeLevels", new String[0]);
            }

            if (!standardSetCurrent.isEmpty()) {
                Integer[] array = standardSetCurrent.toArray(new Integer[0]);
                Arrays.sort(array);
                String str = Arrays.toString(array);
                String[] standardArray = str.split("[\\[\\]]")[1].split(", ");
                bundle.putStringArray("standards", standardArray);

                // Build filter string
                if (!filterString.isEmpty()) {
                    filterString += ", ";
                }
                str = Arrays.toString(standardArray).replace("[", "").replace("]", "");
                if (standardArray.length == 1) {
                    filterString += "Reading Standard " + str;
                } else {
                    String last = standardArray[standardArray.length - 1];
                    str = str.replace(", " + last, " & " + last);
                    filterString += "Reading Standards " + str;
                }
            } else {
                bundle.putStringArray("standards", new String[0]);
            }

            fragment.restartLoader(bundle);

            mSnackbar.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);
        // Associate searchable configuration with the SearchView
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // searchView and menuFilter are set only here; other handlers use searchView directly and
        // check menuFilter for null.
        searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setId(R.id.tag_searchview);
        menuFilter = menu.findItem(R.id.action_filter);
        // The filter item is hidden when the screen opens on the text set tab; onPageSelected
        // toggles it afterwards.
        if (viewPager.getCurrentItem() == 1 ) { menuFilter.setVisible(false); }
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "searchView.onQueryTextSubmit");
                // A blank query clears the keyword and returns false so the SearchView performs
                // its default action.
                if (query == null || query.trim().isEmpty()) {
                    mKeyword = "";
                    return false;
                } else {
                    //Clear timer so it doesn't execute toward end of timeout period
                    timer.cancel();
                    mKeyword = query;

                    // Note directly retreive SearchFragment it's not good idea.
                    SearchFragment f1 = (SearchFragment) getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+0);
                    TextsetSearchFragment f2 = (TextsetSearchFragment) getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + 1);

                    // Quotes are swapped for spaces in the text sent to the fragments, while
                    // mKeyword keeps the raw query for display.
                    f1.doSearch(query.trim().replaceAll("\"", " ").replaceAll("'", " "));
                    f2.doSearch(query.trim().replaceAll("\"", " ").replaceAll("'", " "));
                    // Runs after doSearch so the article loader restarts with the committed
                    // filters.
                    applyFilter();
                    searchView.clearFocus();
                    return true;
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only more than two trimmed characters search: "ab" is ignored and "abc"
                // schedules one.
                if (newText != null && newText.trim().length() > 2) {
                    mKeyword = newText.trim();
                    doIncrementalSearch(newText.trim().replaceAll("\"", " ").replaceAll("'", " "));
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the SearchView is expanded and focused.
        searchView.setIconified(false);
        searchView.requestFocus();
        return super.onPrepareOptionsMenu(menu);
    }

    private void setupViewPager(ViewPager viewPager) {
        mAdapter = new Adapter(getSupportFragmentManager());
        mAdapter.addFragment(new SearchFragment(), getString(R.string.tab_1));
        mAdapter.addFragment(new TextsetSearchFragment(), getString(R.string.tab_2));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tabs are matched by title string, not position, so the tab_1 and tab_2 strings
                // must differ.
                if (mAdapter.getPageTitle(position).equals(getString(R.string.tab_1))) {
                    if(!mKeyword.isEmpty()) {
                        searchView.setQuery(mKeyword, false);
                    }
                    // The keyword and snackbars follow the tab, and the filter item shows only on
                    // the article tab.
                    if (mSnackbar != null && !mSnackbar.isShown() && !mKeyword.isEmpty()) { mSnackbar.show();}
                    if (mTextsetSnackbar != null && mTextsetSnackbar.isShown()) { mTextsetSnackbar.dismiss(); }
                    if (menuFilter != null && !menuFilter.isVisible()) { menuFilter.setVisible(true); }

                } else if (mAdapter.getPageTitle(position).equals(getString(R.string.tab_2))) {
                    if (!mKeyword.isEmpty()) {
                        searchView.setQuery(mKeyword, false);
                    }
                    if (mTextsetSnackbar != null && !mTextsetSnackbar.isShown() && !mKeyword.isEmpty()) { mTextsetSnackbar.show(); }
                    if (mSnackbar != null && mSnackbar.isShown()) { mSnackbar.dismiss(); }
                    if (menuFilter != null && menuFilter.isVisible()) { menuFilter.setVisible(false); }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is added before the adapter is set.
        viewPager.setAdapter(mAdapter);
    }

    /**
     * Holds fragments and titles in parallel lists in addFragment order, so a position is the
     * insertion index. FragmentPagerAdapter tags each fragment with that index, which is what the
     * tag lookups in this class rely on.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same instance each time; the pager calls this only when no fragment with
            // that position's tag exists yet.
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

    /**
     * Debounces typing: each call cancels the pending task and schedules a new one, so typing
     * "abc" then "abcd" quickly runs only the "abcd" search, 300 ms after the last keystroke.
     */
    private void doIncrementalSearch(final String input) {
        timer.cancel();
        timer = new Timer();

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the fragment calls are moved
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SearchFragment f1 = (SearchFragment) getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+0);
                        TextsetSearchFragment f2 = (TextsetSearchFragment) getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:"+R.id.search_viewpager+":"+1);
                        f1.doSearch(input);
                        f2.doSearch(input);
                        applyFilter();
                    }
                });
            }
        };

        timer.schedule(task, INPUT_DELAY);
    }
}
