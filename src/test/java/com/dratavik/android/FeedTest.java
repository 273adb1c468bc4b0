/*
 * Drives the main feed (MainActivity's first tab) under Robolectric against AppRunner's
 * replacement server, checking cards, paging, the offline fallback, pull to refresh, the toolbar
 * tap, and the section and filter drawers. Each test runs setUp first and then startMain, which
 * launches from LogoActivity and blocks until the catalog rows and the first page of 10 are in.
 * The helpers wait by polling: waitFor steps the main looper's clock 50 ms on each poll, and
 * drawUntil also draws the window. Views are found by their visible text, as a user sees them. The
 * helpers are static and package-visible, and SearchTest reuses them.
 */
package com.dratavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.activity.LogoActivity;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main feed (MainActivity's first tab) against the replacement server, whose 22 headers make
 * three pages of 10, newest first: 12, 10, 11, 13, 14 … 19 | 20 … 29 | 30, 31.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Titles that the assertions compare card_title text against: FIRST must sit at position 0 of
     * page one, and PAGE2_FIRST at position 10 once page two is appended.
     */
    private static final String FIRST = "Middle Schoolers Program a Recycling Robot"; // header 12
    private static final String PAGE2_FIRST = "A Robot That Listens to Kids Read";   // header 20

    private Context mContext;

    @Before
    public void setUp() {
        // The preference cache is dropped before anything else, so the AccountUtils writes below
        // go to this test's application rather than the one before. Database version 61 is the
        // same value AppRunner.signIn stores, and all of this happens before any activity is
        // built.
        AppRunner.forgetCachedPreferences();
        AppRunner.server();
        AppRunner.setFreeSpace(1L << 30);
        mContext = AppRunner.app();
        AccountUtils.setDBVersion(mContext, 61);
        AccountUtils.setInitState(mContext, true);
    }

    /** Starts the app from its launcher screen and waits for the feed's first page. */
    static MainActivity startMain() {
        // The controller is not kept. awaitStarted returns null if nothing is started within 5000
        // ms, and the cast assumes the start screen forwards to MainActivity.
        Robolectric.buildActivity(LogoActivity.class).setup();
        MainActivity main = (MainActivity) AppRunner.awaitStarted(5000);
        // the launch also stores the catalog (categories, featured sets) that sections come from
        waitFor(() -> rows("getCategories") == 3 && rows("getFeaturedContent") == 2
                && feed(main).getAdapter().getItemCount() == 10 && !swipe(main).isRefreshing());
        // waitFor's result is ignored above, so these two assertions are what fail the test when
        // the 20-second wait runs out.
        assertEquals(10, feed(main).getAdapter().getItemCount());
        assertFalse(swipe(main).isRefreshing());
        return main;
    }

    /**
     * Counts the rows the app's content provider returns for a path. A null cursor counts as 0, so
     * polling before the data exists does not throw, and try-with-resources skips closing a null
     * cursor.
     */
    static int rows(String path) {
        try (Cursor c = AppRunner.app().getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/" + path), null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so position 0
     * is the feed tab. findFragmentByTag gives null until that page is added, which is why callers
     * come after startMain.
     */
    static RecyclerView feed(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":0")
                .getView().findViewById(R.id.recyclerView);
    }

    /**
     * Relies on the RecyclerView's direct parent being the SwipeRefreshLayout; any other parent
     * makes the cast throw.
     */
    static SwipeRefreshLayout swipe(MainActivity main) {
        return (SwipeRefreshLayout) feed(main).getParent();
    }

    /** Idles the main looper with its clock running (layout, animations) until the condition holds. */
    static boolean waitFor(java.util.function.BooleanSupplier done) {
        // Each poll of idleUntil also idles the looper and runs started services, then sleeps 20
        // ms of wall time. Here every poll also advances the looper clock by 50 ms, so delayed
        // posts run too: a post delayed 300 ms runs by about the sixth poll. The 20000 ms limit is
        // wall time.
        return AppRunner.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        }, 20000);
    }

    /** Like waitFor, drawing the screen each frame: a drawer slides only as it is drawn. */
    static boolean drawUntil(Activity activity, java.util.function.BooleanSupplier done) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, and createBitmap throws on a width or height of
        // 0, so the window must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        return waitFor(() -> {
            root.draw(canvas);
            return done.getAsBoolean();
        });
    }

    static String titleAt(RecyclerView list, int position) {
        // scrollToPosition only requests a layout; the holder exists once the looper has run that
        // layout, hence the wait before reading it.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.card_title)).getText().toString();
    }

    /** The item count that the adapter has told its list of, as a RecyclerView follows it. */
    static int[] toldCount(RecyclerView.Adapter<?> adapter) {
        // Starts from the current count and then follows notifications only. For example, 10
        // followed by notifyItemRangeInserted(10, 10) gives 20, and a later onChanged re-reads the
        // adapter. Item-changed and item-moved notifications leave the count as it is. A mismatch
        // with getItemCount shows that the adapter changed its data without telling the list.
        int[] told = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });
        return told;
    }

    /** Scrolls to the end of the list, as a fling does, and waits for the next page. */
    static void scrollToEnd(RecyclerView list, int expectedCount) {
        // Jumping to the last position is what triggers the next-page request: for example, 10
        // rows lead to 20, and 20 lead to 22. The final wait lets the layout pass finish, so
        // findViewHolderForAdapterPosition sees the new rows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == expectedCount));
        waitFor(() -> !list.isLayoutRequested());
    }

    /** The device loses its network, and the system says so. */
    static void goOffline() {
        // A null active network is how the shadow reports no connection. The broadcast makes the
        // app's connectivity receivers re-read it, and the one-poll waitFor delivers the
        // broadcast.
        ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppRunner.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
    }

    @Test
    public void firstPageShowsCardsAndACardOpensTheArticle() {
        MainActivity main = startMain();
        RecyclerView list = feed(main);
        // startMain has already laid out the first page, so position 0 has a holder without any
        // scrolling.
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(FIRST, ((TextView) card.findViewById(R.id.card_title)).getText().toString());
        assertEquals("SCIENCE", ((TextView) card.findViewById(R.id.card_category)).getText().toString());
        assertNotNull(((ImageView) card.findViewById(R.id.card_image)).getDrawable());

        // header 10 has a Spanish translation (11)
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The started intent is read directly instead of through AppRunner.openNextStarted, so
        // ArticleActivity is never created and only the extras the card put in are checked.
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("10", intent.getStringExtra("articleHeaderId"));
        assertEquals("11", intent.getStringExtra("alterArticleHeaderId"));
        assertEquals("en", intent.getStringExtra("language"));
        assertEquals("Rooftop Farm Turns Empty Space Into Fresh Food", intent.getStringExtra("title"));
        assertEquals("Science", intent.getStringExtra("category"));
        assertEquals("#2E7D32", intent.getStringExtra("catColor"));
        assertTrue(intent.getStringExtra("imageUrl").startsWith("https://feed.example/v1/image/10?image_size="));
        assertEquals("Tomato plants grow in boxes on top of an apartment building.", intent.getStringExtra("imageCaption"));
        assertEquals("2024-09-02T14:00:00Z", intent.getStringExtra("published_date"));
        assertEquals(1, intent.getIntExtra("position", -1));
    }

    @Test
    public void scrollingLoadsTheNextPagesAndGoingOfflineCutsBackToTheCachedPage() {
        MainActivity main = startMain();
        RecyclerView list = feed(main);
        // Registered before scrolling, so the appended pages two and three are counted as they are
        // inserted.
        int[] told = toldCount(list.getAdapter());
        scrollToEnd(list, 20);
        assertEquals(20, told[0]);
        assertEquals(PAGE2_FIRST, titleAt(list, 10));
        scrollToEnd(list, 22);

        goOffline();
        // Going offline cuts the 22 rows back to the 10 cached ones; told dropping to 10 as well
        // shows that the list was notified of the cut.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(10, told[0]);
        assertEquals(FIRST, titleAt(list, 0));

        // the next start, still offline: the cached first page shows without the network
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> feed(again).findViewHolderForAdapterPosition(0) != null);
        assertEquals(10, feed(again).getAdapter().getItemCount());
        assertEquals(FIRST, titleAt(feed(again), 0));
    }

    @Test
    public void pullToRefreshReloadsPageOneAndPagingStartsOverFromPageTwo() {
        MainActivity main = startMain();
        RecyclerView list = feed(main);
        scrollToEnd(list, 20);

        SwipeRefreshLayout swipe = swipe(main);
        // Scrolls back to the top first, because a SwipeRefreshLayout intercepts the drag only
        // while its child cannot scroll further up.
        titleAt(list, 0);
        pullDown(swipe);
        // After the refresh only page one (10 rows) remains. The next scrollToEnd expecting 20,
        // with PAGE2_FIRST at position 10, shows that paging restarted at page two.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 10 && !swipe.isRefreshing()));
        scrollToEnd(list, 20);
        assertEquals(PAGE2_FIRST, titleAt(list, 10));
    }

    @Test
    public void toolbarTapScrollsTheFeedToTheTop() {
        MainActivity main = startMain();
        RecyclerView list = feed(main);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(9);
        // Position 9 is the last row of the first page, so the first visible row moves past 0 once
        // the layout runs.
        assertTrue(waitFor(() -> lm.findFirstVisibleItemPosition() > 0));

        main.findViewById(R.id.toolbar).performClick();
        assertTrue(waitFor(() -> lm.findFirstVisibleItemPosition() == 0));
    }

    @Test
    public void sectionReloadsTheFeedWithItsCountAndClearRestoresIt() {
        MainActivity main = startMain();
        List<String> rows = openRightDrawer(main, R.id.action_section);
        assertTrue(rows.containsAll(Arrays.asList("NEWS", "Science", "Kids", "Arts", "FEATURED NEWS ARTICLES", "Top Stories",
                "LIBRARY", "Environment", "Technology", "History", "FEATURED LIBRARY ARTICLES", "Green Ideas")));
        // Signed out, the drawer has no personalized group; signedInSectionsAddTheSavedArticles
        // checks the opposite case.
        assertFalse(rows.contains("PERSONALIZED"));

        // Science news: headers 10, 11, 16, 18, 21, 24, 26, 29 (12 is not news)
        click(main, "Science");
        assertTrue(waitFor(() -> screen(main).contains("8 articles found for Science")));
        assertEquals(8, feed(main).getAdapter().getItemCount());
        assertEquals("Rooftop Farm Turns Empty Space Into Fresh Food", titleAt(feed(main), 0));

        // The Clear row is found by the app's own string resource rather than a literal, so the
        // label follows the resources.
        click(main, main.getString(R.string.action_clear));
        assertTrue(waitFor(() -> feed(main).getAdapter().getItemCount() == 10));
        assertEquals(FIRST, titleAt(feed(main), 0));
        assertFalse(screen(main).contains("8 articles found for Science"));
    }

    @Test
    public void subjectAndFeaturedSetSectionsNarrowByTheirSlugAndTag() {
        MainActivity main = startMain();
        openRightDrawer(main, R.id.action_section);
        click(main, "Environment");   // subject 1: headers 10, 11, 14, 18, 22, 26, 29, 31
        assertTrue(waitFor(() -> screen(main).contains("8 articles found for Environment")));
        openRightDrawer(main, R.id.action_section);
        click(main, "Green Ideas");   // tag green-ideas: headers 10, 11, 12
        assertTrue(waitFor(() -> screen(main).contains("3 articles found for Green Ideas")));
        assertEquals(3, feed(main).getAdapter().getItemCount());
    }

    @Test
    public void signedInSectionsAddTheSavedArticles() {
        // Signs in within this test's application before the launch, so startMain starts with a
        // stored profile.
        AppRunner.signIn("student1", "student-pass");
        MainActivity main = startMain();
        List<String> rows = openRightDrawer(main, R.id.action_section);
        assertTrue(rows.containsAll(Arrays.asList("PERSONALIZED", "Saved By You")));
    }

    @Test
    public void filtersReloadTheFeedAndNameThemselvesInTheSnackbar() {
        MainActivity main = startMain();
        // grade 5: headers 10, 13, 22, 29
        applyFilters(main, "5");
        assertTrue(waitFor(() -> screen(main).contains("4 articles found for Grade 5")));
        // 9 also picks 10 and 11 also picks 12: headers 16, 18, 19, 21, 28, 30
        applyFilters(main, "5", "9-10", "11-12");
        assertTrue(waitFor(() -> screen(main).contains("6 articles found for Grades 9, 10, 11 & 12")));
        // standard 2: headers 10, 12, 15, 24, 29
        applyFilters(main, "9-10", "11-12", "2:");
        assertTrue(waitFor(() -> screen(main).contains("5 articles found for Reading Standard 2")));
        // Spanish, grade 4: header 11
        applyFilters(main, "2:", "4", "Español");
        assertTrue(waitFor(() -> screen(main).contains("1 article found for Grade 4")));
        assertEquals(1, feed(main).getAdapter().getItemCount());

        applyFilters(main, "4", "English");
        assertTrue(waitFor(() -> feed(main).getAdapter().getItemCount() == 10));
        assertEquals(FIRST, titleAt(feed(main), 0));
        assertFalse(screen(main).contains("1 article found for Grade 4"));
    }

    static List<String> screen(Activity main) {
        // Texts of every visible TextView in the window, snackbar included, in layout order.
        return AppRunner.visibleTexts(main.getWindow().getDecorView());
    }

    /** Opens the right drawer from the menu, again if the catalog was still loading, and lists its rows. */
    static List<String> openRightDrawer(Activity main, int menuItem) {
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        ViewGroup rows = main.findViewById(R.id.section_layout);
        // Tries up to five times: open from the menu and draw until open. An empty section_layout
        // means the rows were not built yet, so the drawer is closed fully before the next try.
        // After five empty tries, the returned list is empty.
        for (int i = 0; i < 5; i++) {
            shadowOf(main).clickMenuItem(menuItem);
            drawUntil(main, () -> drawer.isDrawerOpen(GravityCompat.END));
            if (rows.getChildCount() > 0) break;
            drawer.closeDrawer(GravityCompat.END);
            drawUntil(main, () -> !drawer.isDrawerVisible(GravityCompat.END));
        }
        return AppRunner.visibleTexts(rows);
    }

    /** In the filter drawer, taps the boxes with these labels, then Apply. */
    static void applyFilters(MainActivity main, String... labels) {
        // The filter drawer is opened by the same helper; its returned section rows are not needed
        // here.
        openRightDrawer(main, R.id.action_filter);
        for (String label : labels) {
            click(main, label);
        }
        click(main, "Apply");
        // Waits until the drawer has slid shut, so the next step does not tap inside a closing
        // drawer.
        drawUntil(main, () -> !((DrawerLayout) main.findViewById(R.id.drawer)).isDrawerVisible(GravityCompat.END));
    }

    /** Taps the visible view whose text is the label; a label "N:" names the standard N. */
    static void click(Activity main, String label) {
        // The search is depth-first from the decor view, and the first match in child order wins.
        // The label is passed as the assertion message, so a failure names what was not found.
        View v = find(main.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
        // A single poll runs whatever the click posted to the main looper.
        waitFor(() -> true);
    }

    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            // With label "2:", any text beginning "2: " matches, so a standard can be named by its
            // number alone.
            if (t.equals(label) || (label.endsWith(":") && t.startsWith(label + " "))) {
                // a label inside a row or header: the tap lands on the part that listens
                while (!(v instanceof CompoundButton) && !v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        // An invisible view was already rejected at the top, so its whole subtree is skipped.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * A finger drags the list down from its top edge and lets go; the spinner then settles in an
     * animation that ends as the screen draws (Robolectric does not draw), and calls the listener.
     */
    static void pullDown(SwipeRefreshLayout swipe) {
        // One finger goes down at y 5 and moves in 25 px steps to y 600, with event times t + y,
        // then lifts at t + 700. That drag is long enough for the layout to report refreshing. The
        // listener is then called through reflection, in place of the settling animation's
        // callback.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 600; y += 25) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(swipe.isRefreshing());
        AppRunner.pullToRefresh(swipe);
    }
}
