/*
 * Runs online search, opened from the main feed, against the replacement server, reusing
 * FeedTest's launch, waiting and tapping helpers. setUp repeats FeedTest's preparation, because
 * openSearch goes through FeedTest.startMain. results reads one page of the search ViewPager: page
 * 0 holds articles and page 1 holds text sets. The tests type into the SearchView, wait out the
 * debounce, and check result counts and snackbar texts as sections and filters narrow the results
 * or an empty query clears them.
 */
package com.dratavik.android;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.onlinesearch.SearchActivity;
import com.dratavik.android.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dratavik.android.FeedTest.click;
import static com.dratavik.android.FeedTest.drawUntil;
import static com.dratavik.android.FeedTest.openRightDrawer;
import static com.dratavik.android.FeedTest.screen;
import static com.dratavik.android.FeedTest.toldCount;
import static com.dratavik.android.FeedTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Online search, opened from the main feed's search button: "people" is in the texts of headers 10
 * (Science, grades 3/5/8), 13 (Arts, 5/8) and 25 (Kids, 3), and in text set 50's description.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        // Same order and values as FeedTest.setUp, which FeedTest.startMain depends on.
        AppRunner.forgetCachedPreferences();
        AppRunner.server();
        AppRunner.setFreeSpace(1L << 30);
        AccountUtils.setDBVersion(AppRunner.app(), 61);
        AccountUtils.setInitState(AppRunner.app(), true);
    }

    /** From the main feed, the search button opens the search screen. */
    static SearchActivity openSearch() {
        MainActivity main = FeedTest.startMain();
        main.findViewById(R.id.article_search_fab).performClick();
        SearchActivity search = (SearchActivity) AppRunner.awaitStarted(5000);
        // The search view appears only after the activity's layout has run on the looper; type
        // needs it.
        waitFor(() -> search.findViewById(R.id.tag_searchview) != null);
        return search;
    }

    static RecyclerView results(AppCompatActivity search, int page) {
        // Uses the same FragmentPagerAdapter tag form as FeedTest.feed, this time with the search
        // pager's id and the page number.
        return search.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_viewpager + ":" + page)
                .getView().findViewById(R.id.search_recyclerView);
    }

    static void type(Activity search, String query) {
        ((SearchView) search.findViewById(R.id.tag_searchview)).setQuery(query, false);
    }

    @Test
    public void typingAWordFindsArticlesAndTextSetsAndSectionsAndFiltersNarrowThem() {
        SearchActivity search = openSearch();
        // Registered before typing, so the inserts of the first results are counted.
        int[] told = toldCount(results(search, 0).getAdapter());
        // Two queries with no idling between them: only the last one, "people", should reach the
        // server.
        type(search, "peo");
        type(search, "people");
        // debounced: nothing is asked until the typing has paused
        assertEquals(0, results(search, 0).getAdapter().getItemCount());
        assertTrue(waitFor(() -> screen(search).contains("3 articles found for \"people\"")));
        assertEquals(3, results(search, 0).getAdapter().getItemCount());
        // Matches the adapter's own count, so the list was notified of all three rows.
        assertEquals(3, told[0]);
        assertTrue(waitFor(() -> results(search, 1).getAdapter().getItemCount() == 1));  // the text sets are a request of their own
        ((ViewPager) search.findViewById(R.id.search_viewpager)).setCurrentItem(1);
        assertTrue(waitFor(() -> screen(search).contains("1 text set found for \"people\"")));
        ((ViewPager) search.findViewById(R.id.search_viewpager)).setCurrentItem(0);

        openRightDrawer(search, R.id.action_section);
        // The search screen's section drawer narrows the results to Science. Of headers 10, 13 and
        // 25, only 10 is Science, which gives 1.
        click(search, "Science");
        assertTrue(waitFor(() -> screen(search).contains("1 article found for \"people\", Science")));
        assertEquals(1, results(search, 0).getAdapter().getItemCount());

        click(search, "Science");  // a second tap drops the section
        click(search, "FILTER");
        // Grade 3 without a section picks headers 10 and 25, which gives 2.
        click(search, "3");
        assertTrue(waitFor(() -> screen(search).contains("2 articles found for \"people\", Grade 3")));
        assertEquals(2, results(search, 0).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyQueryShowsNothingAndNoError() {
        SearchActivity search = openSearch();
        type(search, "people");
        assertTrue(waitFor(() -> results(search, 0).getAdapter().getItemCount() == 3 && results(search, 1).getAdapter().getItemCount() == 1));

        type(search, "");
        // settle polls for 1000 ms of wall time. The checks that follow require both pages to be
        // empty and no toast or dialog to have appeared.
        AppRunner.settle(1000);
        assertEquals(0, results(search, 0).getAdapter().getItemCount());
        assertEquals(0, results(search, 1).getAdapter().getItemCount());
        assertFalse(screen(search).contains("3 articles found for \"people\""));
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
