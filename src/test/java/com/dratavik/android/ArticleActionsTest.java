/*
 * Exercises the article screen's controls against the replacement server. Each test reaches an
 * article the way a user does, through ArticleTest's helpers: start on a fresh install, sign in or
 * skip, then tap the feed card. It then acts on a control and checks the screen, the row the app
 * stored and, where a change must reach the server, the server's own copy of the header. The
 * helpers at the end read the newest dialog's texts, read one column of header 10 through the
 * app's content provider, and fetch a header using the app's session headers.
 */
package com.dratavik.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.assignment.TeacherClassroomActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.dratavik.android.ArticleTest.GARDEN;
import static com.dratavik.android.ArticleTest.animate;
import static com.dratavik.android.ArticleTest.findByText;
import static com.dratavik.android.ArticleTest.openFromFeed;
import static com.dratavik.android.ArticleTest.signIn;
import static com.dratavik.android.ArticleTest.start;
import static com.dratavik.android.ArticleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the article screen's controls do: save, share, recommended articles, instructions, assign. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActionsTest {

    /**
     * Header 12's title: it is the first recommended card for the garden article, and its
     * assignment has no instructions.
     */
    static final String ROBOT = "Middle Schoolers Program a Recycling Robot";   // header 12

    @Before
    public void setUp() {
        // server() also resets the property the app's request queue reads and drops providers left
        // without a context by the test before, so it runs before anything touches the app.
        AppRunner.server();
        // Drops MyApp's cached preferences so this test's new application reads its own.
        AppRunner.forgetCachedPreferences();
    }

    @Test
    public void saveAndUnsaveChangeTheButtonAndTheServerHoldsIt() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        ImageView icon = a.findViewById(R.id.article_like_button);
        assertEquals("Save", text(a, R.id.article_like));
        assertEquals(0, serverHeader("10").getAsJsonObject("like").get("count").getAsInt());

        // The tap must change the label and icon at once and leave the control unclickable until
        // the request completes.
        a.findViewById(R.id.article_like_layout).performClick();
        assertEquals("Saved", text(a, R.id.article_like));
        assertEquals(R.drawable.ic_bookmark, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertFalse(a.findViewById(R.id.article_like_layout).isClickable());

        // Both conditions are needed: the control clickable again means the request finished, and
        // the stored likes column at "1" means the app wrote the result.
        assertTrue(AppRunner.idleUntil(() -> a.findViewById(R.id.article_like_layout).isClickable()
                && "1".equals(stored("likes")), 10000));
        JsonObject like = serverHeader("10").getAsJsonObject("like");
        assertEquals(1, like.get("count").getAsInt());
        // The like id the server created must be the one the app stored as likeId.
        assertEquals(like.get("id").getAsString(), stored("likeId"));
        assertEquals("Saved", text(a, R.id.article_like));

        // This time the label itself is tapped rather than its layout, so a tap on either must
        // toggle the save.
        a.findViewById(R.id.article_like).performClick();
        assertEquals("Save", text(a, R.id.article_like));
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(icon.getBackground()).getCreatedFromResId());
        // Same wait as for saving, now for the stored count to drop back to "0" before the server
        // is checked.
        assertTrue(AppRunner.idleUntil(() -> a.findViewById(R.id.article_like_layout).isClickable()
                && "0".equals(stored("likes")), 10000));
        assertEquals(0, serverHeader("10").getAsJsonObject("like").get("count").getAsInt());
    }

    @Test
    public void saveSignedOutAsksToSignInAndOfflineSaysNoConnection() {
        // Skipping onboarding leaves the app signed out; awaitStarted then picks up the main
        // screen the skip opens.
        start().findViewById(R.id.intro_btn_skip).performClick();
        ArticleActivity a = openFromFeed(AppRunner.awaitStarted(5000), GARDEN);

        a.findViewById(R.id.article_like_layout).performClick();
        // With a network but no session, the tap must raise the sign-in dialog.
        assertTrue(dialogTexts().contains(a.getString(R.string.no_signin_like)));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the same tap must show the
        // no-connection dialog instead; the label still reads Save because neither tap saved.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.article_like_layout).performClick();
        assertTrue(dialogTexts().contains(a.getString(R.string.no_connection_title)));
        assertEquals("Save", text(a, R.id.article_like));
    }

    @Test
    public void shareOpensAChooserWithTheArticleText() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        // The share control is found by its visible text, not by an id.
        findByText(a.getWindow().getDecorView(), "Share").performClick();

        // getNextStartedActivity takes the started intent off the queue without opening it; the
        // app's ACTION_SEND intent sits inside the chooser as EXTRA_INTENT.
        Intent chooser = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share article", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Check out this article", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected text joins the title and the article's web link, whose grade parameter is 5
        // for student1.
        assertEquals("I found this article: " + GARDEN + " - https://www.news-site.example/article/10/rooftop-garden-feeds-neighbors/?grade=5",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recommendedArticlesShowAsACarouselAndACardOpensIt() {
        ArticleActivity a = openFromFeed(signIn("student1", "student-pass"), GARDEN);
        View container = a.findViewById(R.id.more_fragment_container);
        assertNotNull(container);
        ViewPager pager = container.findViewById(R.id.sample_viewpager);
        // The first card can be read only after the pager has an adapter with all three
        // recommendations and has laid out at least one child, so the wait covers all three
        // conditions.
        assertTrue(AppRunner.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3
                && pager.getChildCount() > 0, 10000));
        // the server recommends the newest other English articles of the same category first
        View card = pager.getChildAt(0);
        assertEquals(ROBOT, ((TextView) card.findViewById(R.id.card_title)).getText().toString());

        // The tapped card must open a new article screen for header 12; its body loads
        // asynchronously, hence the second wait.
        card.performClick();
        Activity next = AppRunner.awaitStarted(5000);
        assertEquals("12", next.getIntent().getStringExtra("articleHeaderId"));
        assertTrue(AppRunner.idleUntil(() -> text(next, R.id.article_body_text).length() > 0, 10000));
        assertTrue(text(next, R.id.article_body_text).startsWith("A group of fourth graders built a robot"));
    }

    @Test
    public void assignmentInstructionsShowFromTheMenu() {
        Activity main = signIn("student1", "student-pass");
        ArticleActivity a = openFromFeed(main, GARDEN);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // For student1 the garden article carries assignment instructions, so the entry must be
        // visible.
        assertTrue(menu.findItem(R.id.instructions_button).isVisible());

        // performIdentifierAction runs the menu item's handler as a tap would; the panel then
        // slides up only while frames are drawn, which animate supplies.
        menu.performIdentifierAction(R.id.instructions_button, 0);
        SlidingUpPanelLayout panel = a.findViewById(R.id.sliding_layout);
        animate(a, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        View pager = a.findViewById(R.id.instructions_viewpager);
        // Both the instruction text and the label shown with it must be on the panel's pages.
        assertTrue(AppRunner.visibleTexts(pager).contains("Read the rooftop garden story, then take the quiz."));
        assertTrue(AppRunner.visibleTexts(pager).contains("Morning Readers"));

        // assignment 401 (header 12) has no instructions: no menu entry
        ArticleActivity other = openFromFeed(main, ROBOT);
        assertFalse(((Toolbar) other.findViewById(R.id.toolbar)).getMenu().findItem(R.id.instructions_button).isVisible());
    }

    @Test
    public void teacherAssignOpensTheClassroomScreenForTheArticle() {
        ArticleActivity a = openFromFeed(signIn("teacher1", "teacher-pass"), GARDEN);
        // The floating button opens the action menu, where assign must be visible for a teacher.
        a.findViewById(R.id.fab).performClick();
        View assign = a.findViewById(R.id.nv_assign);
        assertEquals(View.VISIBLE, assign.getVisibility());

        assign.performClick();
        // The intent is only inspected, not opened: it must target the classroom screen and carry
        // header id 10.
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(TeacherClassroomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("10", intent.getStringExtra("articleHeaderId"));
    }

    // ------------------------------------------------------------------

    static java.util.List<String> dialogTexts() {
        // getLatestDialog gives the most recently created dialog; asserting it still shows rules
        // out reading one already dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return AppRunner.visibleTexts(d.getWindow().getDecorView());
    }

    /** A column of header 10 as the app stored it. */
    static String stored(String column) {
        // The provider's getList path takes raw SQL in the selection argument; the header id is
        // fixed to 10. The result is null when the cursor is null or has no row.
        Cursor c = AppRunner.app().getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/getList"),
                null, "SELECT " + column + " FROM ArticleHeaders WHERE articleHeaderId = ?", new String[]{"10"}, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The header as the server now has it, asked with the app's session. */
    static JsonObject serverHeader(String id) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(AppRunner.server().baseUrl() + "/v1/articleheader/" + id).openConnection();
            // MyApp.getHeader supplies the app's current session headers, so the server answers as
            // it would for the signed-in app. A response of 400 or above makes getInputStream
            // throw, which surfaces as IllegalStateException.
            for (Map.Entry<String, String> h : MyApp.getHeader().entrySet()) {
                con.setRequestProperty(h.getKey(), h.getValue());
            }
            try (InputStreamReader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
                // The whole reply is parsed as one JSON object; the save test reads like.count and
                // like.id from it.
                return new JsonParser().parse(in).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
