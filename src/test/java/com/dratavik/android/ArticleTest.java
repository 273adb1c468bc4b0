/*
 * Checks reading an article reached as a user reaches it: start on a fresh install, sign in
 * through the app's screens or skip sign-in, wait for the feed card, tap it, and wait for the body
 * text. The tests then work the reading controls: levels, language, font size, power words, the
 * banner photo, and the overlay signed-out readers see on older articles. The helpers below the
 * divider are shared with ArticleActionsTest. They move time by hand, idling the main looper,
 * drawing frames for animations and polling with timeouts. They read and change the app's database
 * through its content provider, passing raw SQL.
 */
package com.dratavik.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavik.android.activity.LogoActivity;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.activity.PhotoActivity;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.util.AccountUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article screen opened from the feed: reading, levels, language, font size, power words, photo, signed-out limit. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Header 10 is the English garden article and 11 its Spanish pair; the language test moves
     * between them.
     */
    static final String GARDEN = "Rooftop Farm Turns Empty Space Into Fresh Food";   // header 10 (en), 11 is its es pair
    static final String QUILT = "Stitching a Town's History, One Square at a Time";   // header 13
    /**
     * This sentence appears only in the grade-5 version of the garden body, so its presence shows
     * which level is displayed.
     */
    static final String GRADE5_GARDEN = "About forty volunteers take turns caring for the plants.";

    @Before
    public void setUp() {
        // Starts the server first: besides pointing the app at it, server() drops content
        // providers left behind by the test before.
        AppRunner.server();
        AppRunner.forgetCachedPreferences();
    }

    @Test
    public void readShowsTheArticleAtTheReadersGrade() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);

        assertEquals("SCIENCE", text(a, R.id.article_category));
        assertEquals(GARDEN, text(a, R.id.article_title));
        assertEquals("By Stub Staff", text(a, R.id.article_author));
        assertEquals("09/02/2024", text(a, R.id.article_date));
        // student1 reads at grade 5: of the grades 3, 5 and 8 the body is the grade-5 text, in its three paragraphs
        String body = text(a, R.id.article_body_text);
        assertTrue(body.contains(GRADE5_GARDEN));
        // Splitting the trimmed body on newlines counts its paragraphs, which must be 3.
        assertEquals(3, body.trim().split("\n").length);
        // This sentence opens the lowest level's text, so its absence shows that only one level is
        // rendered.
        assertFalse(body.contains("There is a garden on top of a tall building"));
        assertEquals("Sample text written for the stub server.", text(a, R.id.article_copyright));
        assertEquals(View.GONE, a.findViewById(R.id.article_progress).getVisibility());
        // the banner image cannot be fetched here, so the placeholder shows
        ImageView banner = a.findViewById(R.id.image);
        // The wait's result is not asserted; if no drawable arrives, the next line fails.
        AppRunner.idleUntil(() -> banner.getDrawable() != null, 5000);
        assertEquals(R.drawable.placeholder_articles, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aHeaderNotYetStoredIsFetchedAndShownWhenItArrives() {
        Activity main = signIn("student1", "student-pass");
        // The card can show before its article rows are stored, so the test waits for them; only
        // then can the deletes leave header 13 missing for the screen to fetch.
        waitForCard(main, QUILT);
        AppRunner.idleUntil(() -> count("SELECT articleId FROM Articles WHERE articleHeaderId = ?", "13") > 0, 10000);
        sql("DELETE FROM Articles WHERE articleHeaderId = ?", "13");
        sql("DELETE FROM ArticleHeaders WHERE articleHeaderId = ?", "13");

        // With the header gone from the database, the article screen must fetch it from the server
        // before it can show anything.
        assertEquals(0, count("SELECT articleHeaderId FROM ArticleHeaders WHERE articleHeaderId = ?", "13"));

        ArticleActivity a = clickCard(main, QUILT);
        assertTrue(AppRunner.idleUntil(() -> text(a, R.id.article_body_text).length() > 0, 10000));
        assertEquals(View.GONE, a.findViewById(R.id.article_progress).getVisibility());
        assertTrue(text(a, R.id.article_body_text).startsWith("Long ago, a woman in a small river town"));
        // After opening, header 13 is stored again exactly once: the fetched header was written
        // back.
        assertEquals(1, count("SELECT articleHeaderId FROM ArticleHeaders WHERE articleHeaderId = ?", "13"));
    }

    @Test
    public void levelSpinnerSwitchesTextTitleAndAuthor() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        Spinner spinner = a.findViewById(R.id.lexile_spinner);
        // highest level first; the reader's level is selected
        assertEquals(3, spinner.getCount());
        assertEquals("Max", spinner.getItemAtPosition(0));
        assertEquals("520L", spinner.getItemAtPosition(2));
        // Position 1 is the reader's grade-5 level, the middle of three.
        assertEquals(1, spinner.getSelectedItemPosition());

        // Changing the selection swaps the text with an animation, so animate advances the clock
        // until the lowest level's opening shows; its title differs and its author does not.
        spinner.setSelection(2);
        animate(a, () -> text(a, R.id.article_body_text).startsWith("There is a garden on top of a tall building"));
        assertEquals("A Garden on the Roof", text(a, R.id.article_title));
        assertEquals("By Stub Staff", text(a, R.id.article_author));
        assertEquals(2, spinner.getSelectedItemPosition());

        spinner.setSelection(0);
        // The top level's body opens differently and carries the garden title again.
        animate(a, () -> text(a, R.id.article_body_text).startsWith("For years the flat roof"));
        assertEquals(GARDEN, text(a, R.id.article_title));
    }

    @Test
    public void languageControlOpensTheOtherLanguageAtTheSameLevelRank() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        // The floating button opens the menu that holds the language control.
        a.findViewById(R.id.fab).performClick();
        View language = a.findViewById(R.id.nav_language);
        assertEquals(View.VISIBLE, language.getVisibility());
        // The label names the language the control switches to: ES while reading English, EN while
        // reading Spanish.
        assertEquals("ES", text(a, R.id.text_language));
        assertEquals(View.GONE, a.findViewById(R.id.nv_assign).getVisibility());   // assigning is for teachers

        // the English levels are 8, 5, 3 and the reader is on the second; Spanish has 7, 4: the second is grade 4
        language.performClick();
        animate(a, () -> text(a, R.id.article_body_text).startsWith("En la azotea de un edificio alto"));
        assertEquals("Un jardín en la azotea", text(a, R.id.article_title));
        assertEquals("By Equipo Stub", text(a, R.id.article_author));
        assertEquals("EN", text(a, R.id.text_language));
        Spinner spinner = a.findViewById(R.id.lexile_spinner);
        // After the switch the spinner lists the two Spanish levels.
        assertEquals(2, spinner.getCount());
        assertEquals(1, spinner.getSelectedItemPosition());

        // Switching back from Spanish rank 2 opens English rank 2 of 3, the grade-5 text again.
        language.performClick();
        animate(a, () -> text(a, R.id.article_body_text).contains(GRADE5_GARDEN));
        assertEquals("ES", text(a, R.id.text_language));

        // from the third English level, Spanish (two levels) opens at its last
        spinner.setSelection(2);
        animate(a, () -> text(a, R.id.article_body_text).startsWith("There is a garden on top of a tall building"));
        language.performClick();
        animate(a, () -> text(a, R.id.article_body_text).startsWith("En la azotea de un edificio alto"));
        // English rank 3 has no Spanish rank 3, so Spanish opens at its last level, position 1.
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void fontSizeCyclesThroughFourSizes() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        View font = a.findViewById(R.id.article_font_layout);
        List<Integer> sizes = new ArrayList<>();
        // The size before any click is recorded too, so four clicks give five samples and the last
        // must equal the first.
        sizes.add(bodyTextSize(a));
        for (int i = 0; i < 4; i++) {
            font.performClick();
            // A short settle lets the body be re-rendered with the new size before it is read.
            AppRunner.settle(100);
            sizes.add(bodyTextSize(a));
        }
        // After a full cycle the stored font size setting is back to 0.
        assertEquals(0, AccountUtils.getFontSize(a));
        // Sizes are compared in pixels: sp times scaledDensity, rounded. With a scaledDensity of
        // 1.5 the cycle reads 27, 33, 39, 21, then 27 again.
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(Math.round(18 * sp), (int) sizes.get(0));
        assertEquals(Math.round(22 * sp), (int) sizes.get(1));
        assertEquals(Math.round(26 * sp), (int) sizes.get(2));
        assertEquals(Math.round(14 * sp), (int) sizes.get(3));
        assertEquals(sizes.get(0), sizes.get(4));
    }

    @Test
    public void powerWordsStayOffWithoutALicence() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        assertFalse(AccountUtils.getPowerwordsLicense());
        // the words are stored for the article ("harvest", "volunteers"), the licence check alone keeps them off
        AppRunner.idleUntil(() -> count("SELECT word FROM ArticleWords WHERE articleId = ?", "101") > 0, 10000);
        assertEquals(2, count("SELECT word FROM ArticleWords WHERE articleId = ?", "101"));

        TextView body = a.findViewById(R.id.article_body_text);
        Spanned spanned = (Spanned) body.getText();
        // No ForegroundColorSpan on the body means no word is highlighted.
        assertEquals(0, spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class).length);

        a.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.nav_powerwords).getVisibility());

        // a tap on "harvest" opens no definitions panel
        tapText(body, spanned.toString().indexOf("harvest") + 2);
        SlidingUpPanelLayout panel = a.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
        assertFalse(a.findViewById(R.id.powerword_viewpager).isShown());
    }

    @Test
    public void bannerTapOpensThePhotoWithItsCaption() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        a.findViewById(R.id.image).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // take it to build the photo screen.
        Intent intent = shadowOf(AppRunner.app()).peekNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        // Only the start of the URL is checked; the image size value after it is not fixed.
        assertTrue(intent.getStringExtra("imageUrl").startsWith("https://media.example/v1/image/10?image_size="));

        String caption = "Tomato plants grow in boxes on top of an apartment building. Stub Photo Desk";
        ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(AppRunner.app()).getNextStartedActivity()).setup();
        assertEquals(caption, ((TextView) photo.get().findViewById(R.id.tv_caption)).getText().toString());
        // turning the phone keeps the caption
        photo.recreate();
        assertEquals(caption, ((TextView) photo.get().findViewById(R.id.tv_caption)).getText().toString());
    }

    @Test
    public void signedOutReaderReadsTheNewestArticleWholeAndGetsTheSignInOverlayOnAnOlderOne() {
        Activity onboarding = start();
        onboarding.findViewById(R.id.intro_btn_skip).performClick();
        Activity main = AppRunner.awaitStarted(5000);
        // Header 12 is the newest article, which a signed-out reader gets whole: no overlay,
        // floating button shown, no limit text.
        ArticleActivity newest = openFromFeed(main, ArticleActionsTest.ROBOT);
        assertEquals(View.GONE, newest.findViewById(R.id.need_signin_view).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.fab).getVisibility());
        assertFalse(AppRunner.visibleTexts(newest.getWindow().getDecorView()).contains(newest.getString(R.string.only_limit_visible)));

        // The garden article is older, so the sign-in overlay must cover it and the floating
        // button must be gone.
        ArticleActivity a = openFromFeed(main, GARDEN);

        assertEquals(View.VISIBLE, a.findViewById(R.id.need_signin_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab).getVisibility());
        View root = a.getWindow().getDecorView();
        assertTrue(AppRunner.visibleTexts(root).contains(a.getString(R.string.only_limit_visible)));

        // The overlay's sign-in control is found by its string and must start onboarding.
        findByText(root, a.getString(R.string.sign_in_nor_sign_up)).performClick();
        Intent next = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    // ------------------------------------------------------------------ the user's way there

    /** The program's start on a fresh install: the launcher screen copies the database and opens onboarding. */
    static Activity start() {
        // The start screen copies the database onto the data partition, which needs free space
        // registered first.
        AppRunner.setFreeSpace(1L << 30);
        Robolectric.buildActivity(LogoActivity.class).setup();
        // Returns the screen the start screen opens, onboarding on a fresh install.
        return AppRunner.awaitStarted(5000);
    }

    /** Starts the app, then signs in through its sign-in screen; returns the main screen. */
    static Activity signIn(String username, String password) {
        // The start screen must run first so the database exists before AppRunner.signIn opens the
        // login screen directly.
        start();
        return AppRunner.signIn(username, password);
    }

    static ArticleActivity openFromFeed(Activity main, String title) {
        waitForCard(main, title);
        ArticleActivity a = clickCard(main, title);
        assertTrue("article text", AppRunner.idleUntil(() -> text(a, R.id.article_body_text).length() > 0, 10000));
        // The extra half second lets work posted after the body was filled finish before the test
        // acts on the screen.
        AppRunner.settle(500);
        return a;
    }

    static void waitForCard(Activity main, String title) {
        // card is polled because the feed fills asynchronously; a timeout fails with the title in
        // the message.
        assertTrue("feed card " + title, AppRunner.idleUntil(() -> card(main, title) != null, 10000));
    }

    static ArticleActivity clickCard(Activity main, String title) {
        card(main, title).performClick();
        Activity next = AppRunner.awaitStarted(5000);
        // Checked before the cast, so a different screen fails as an assertion and not as a
        // ClassCastException.
        assertTrue(next instanceof ArticleActivity);
        return (ArticleActivity) next;
    }

    /** The feed card showing the title, scrolled into view. */
    static View card(Activity main, String title) {
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        if (rv == null || rv.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only positions near the visible area, so each position is
            // scrolled to and the looper idled for layout before its holder is looked up.
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            if (vh != null && AppRunner.visibleTexts(vh.itemView).contains(title)) {
                return vh.itemView;
            }
        }
        // Returns null when no bound card shows the title, which waitForCard treats as not ready
        // yet.
        return null;
    }

    /**
     * Lets the screen's animations run until the condition holds: the clock moves on and the window
     * is drawn, as frames would (the sliding panel moves only while it is drawn).
     */
    static void animate(Activity a, java.util.function.BooleanSupplier done) {
        View root = a.getWindow().getDecorView();
        // The bitmap is at least 1 by 1 because the window may not have a size yet.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each step advances the main looper's clock by 50 ms and runs the frames due, draws
            // the window for the panel, then lets background threads work for 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
            AppRunner.settle(10);
        }
        // Fails if the condition still does not hold after 10 s of real time.
        assertTrue(done.getAsBoolean());
        // One more simulated second lets any animation still running reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** A single tap on the character at the offset, confirmed after the double-tap timeout. */
    static void tapText(TextView tv, int offset) {
        Layout layout = tv.getLayout();
        assertNotNull(layout);
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset);
        // The y coordinate is the vertical middle of the line holding the offset.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 500 ms of simulated time passes the double-tap timeout, so the gesture is
        // confirmed as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static int bodyTextSize(ArticleActivity a) {
        Spanned s = (Spanned) ((TextView) a.findViewById(R.id.article_body_text)).getText();
        // Reads the size from the first TextAppearanceSpan, in pixels; a body with no such span
        // fails the assertion.
        TextAppearanceSpan[] spans = s.getSpans(0, s.length(), TextAppearanceSpan.class);
        assertTrue(spans.length > 0);
        return spans[0].getTextSize();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View findByText(View v, String text) {
        // Depth-first search that returns the first TextView whose text equals the string, or
        // null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs a statement through the app's provider (its insertUpdate path). */
    static void sql(String statement, String... args) {
        // The provider's insertUpdate path runs the statement passed as the selection; any cursor
        // it returns is closed.
        Cursor c = AppRunner.app().getContentResolver().query(
                Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate"), null, statement, args, null);
        if (c != null) {
            c.close();
        }
    }

    static int count(String query, String... args) {
        Cursor c = AppRunner.app().getContentResolver().query(
                Uri.parse("content://com.dratavik.android.dbprovider/getList"), null, query, args, null);
        try {
            // Returns the number of rows the query matched, or 0 when the provider returns no
            // cursor.
            return c == null ? 0 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
