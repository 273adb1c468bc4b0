/*
 * Drives the article screen through Robolectric as a user would: sign in, start from the launcher,
 * tap a feed card, open the quiz, tap choices and press Submit in the snackbar. Its checks cover
 * the score dialog and review colours, a quiz already finished on the server, and an offline
 * submit that is stored and sent later. The static helpers (waitFor, openArticle, setOnline,
 * server, rows, tap, press, viewWithText) are shared with WriteAnnotateTest, and openArticle
 * leaves the opened screen's controller in sArticle for those tests.
 */
package com.dratavik.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavik.android.activity.LogoActivity;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.util.AccountUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article screen's quiz: take it, submit it, review it; already completed elsewhere; offline. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    @Before
    public void setUp() {
        AppRunner.server();
    }

    // ------------------------------------------------------------------ shared with WriteAnnotateTest

    /** The article screen openArticle opened, for the system's part (pause, stop) when the user leaves. */
    static ActivityController<ArticleActivity> sArticle;

    /** Idles the main looper with its clock running (layout, animations, delayed posts) until done. */
    static boolean waitFor(java.util.function.BooleanSupplier done) {
        // Each poll first advances the main looper's clock by 50 ms so posted and delayed work
        // runs. It gives up after 10000 and returns false, so callers that ignore the result just
        // let the UI settle.
        return AppRunner.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        }, 10000);
    }

    /** Signs in, starts the app from its launcher and taps the feed card with this title. */
    static ArticleActivity openArticle(String user, String password, String cardTitle) {
        return openArticle(user, password, cardTitle, () -> { });
    }

    /**
     * The same, running beforeLaunch (for example work done on the website) between signing in on a new
     * install and starting the app again.
     */
    static ArticleActivity openArticle(String user, String password, String cardTitle, Runnable beforeLaunch) {
        // beforeLaunch runs after sign-in but before the launcher activity starts, so its server
        // changes are already there at the app's first sync.
        AppRunner.startAndSignIn(user, password);
        beforeLaunch.run();
        Robolectric.buildActivity(LogoActivity.class).setup();
        // The launcher activity is expected to start MainActivity, which is awaited for up to
        // 5000.
        MainActivity main = (MainActivity) AppRunner.awaitStarted(5000);
        // "android:switcher:<pager id>:0" is the tag a fragment pager adapter gives its first
        // page, which holds the feed list.
        RecyclerView feed = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":0").getView().findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0));
        View card = null;
        // A RecyclerView binds only the rows on screen, so each position is scrolled to and waited
        // for before its card title is read. The loop stops at the first card whose title matches.
        for (int i = 0; card == null && i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            final int position = i;
            waitFor(() -> feed.findViewHolderForAdapterPosition(position) != null);
            View v = feed.findViewHolderForAdapterPosition(i).itemView;
            if (cardTitle.equals(((TextView) v.findViewById(R.id.card_title)).getText().toString())) card = v;
        }
        assertNotNull(cardTitle, card);
        card.performClick();
        // A one-slot array lets the lambda store the intent it polls for.
        final Intent[] started = new Intent[1];
        assertTrue(AppRunner.idleUntil(() -> (started[0] = shadowOf(AppRunner.app()).getNextStartedActivity()) != null, 5000));
        assertEquals(ArticleActivity.class.getName(), started[0].getComponent().getClassName());
        // The recorder is taken before the article screen is built, so it catches the msg_sync
        // states sent by that screen's own sync.
        List<Integer> synced = SyncTest.states("msg_sync");
        sArticle = Robolectric.buildActivity(ArticleActivity.class, started[0]).setup();
        ArticleActivity article = sArticle.get();
        // the text shows, and the screen's own sync of the article has answered (msg_state 15): it reloads the article and its quiz
        assertTrue(waitFor(() -> article.findViewById(R.id.article_body_text).getVisibility() == View.VISIBLE
                && ((TextView) article.findViewById(R.id.article_body_text)).length() > 0 && synced.contains(15)));
        return article;
    }

    /**
     * Online installs a connected Wi-Fi network info. Offline sets none at all, unlike
     * OfflineUploadTest, which sets a disconnected one. The broadcast then tells receivers, and
     * waitFor lets them run.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        AppRunner.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
    }

    /** Calls the replacement server with the signed-in user's session, as the app does. */
    static String server(String method, String path, String body) {
        try {
            // Uses the same request headers as the app (MyApp.getHeader), so the call is made as
            // the signed-in user.
            HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.server().baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            for (Map.Entry<String, String> h : MyApp.getHeader().entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws from getInputStream on an error status, so codes of 400 and
            // above are read from the error stream.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            // The result is the status code, a space, then the body, for example "201 {...}".
            // Callers test its prefix or search the text.
            return c.getResponseCode() + " " + buf.toString("UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of a read-only query through the app's provider (getList). */
    static List<String> rows(Context ctx, String sql, String... args) {
        List<String> out = new ArrayList<>();
        // The query goes to the provider's getList path, which runs the SQL as given. A null
        // cursor or one with no rows gives an empty list.
        try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/getList"), null, sql, args, null)) {
            if (c != null && c.getCount() > 0) {
                do {
                    StringBuilder sb = new StringBuilder();
                    // Each row becomes its column strings joined with "|".
                    for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
                    out.add(sb.toString());
                } while (c.moveToNext());
            }
        }
        return out;
    }

    /** Taps a view as a finger does: the nearest clickable view under it handles the tap. */
    static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        waitFor(() -> true);
    }

    /** The dialog on screen, if any. */
    static Dialog latestAlert() {
        // The last dialog created is returned only while it is still showing, so one that has been
        // dismissed counts as none.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE…) of an alert dialog of either kind. */
    static void press(Dialog d, int which) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        // Lets the click's effects, such as dismissal or follow-up work, run before returning.
        waitFor(() -> true);
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The visible view under root whose text is exactly text (a snackbar action, a button). */
    static View viewWithText(View root, String text) {
        // An invisible view hides its whole subtree, so snackbar actions or buttons that are not
        // on screen are not found.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The match is exact and whole-text. The search is depth-first in child order, and the
        // first match wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ quiz helpers

    static ViewPager quizPager(ArticleActivity a) {
        return a.findViewById(R.id.quiz_viewpager);
    }

    /** The page of the quiz pager for question q, as it is on screen now. */
    static View quizPage(ArticleActivity a, int q) {
        ViewPager pager = quizPager(a);
        // Setting the current item makes the pager create the page and lay it out before it is
        // read.
        pager.setCurrentItem(q);
        waitFor(() -> true);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // For a position that is already created, instantiateItem returns the existing fragment,
        // so this is the page that is on screen.
        return ((Fragment) adapter.instantiateItem(pager, q)).getView();
    }

    /** Taps choice row `choice` (0-based) of question q. */
    static void answer(ArticleActivity a, int q, int choice) {
        ViewGroup layout = quizPage(a, q).findViewById(R.id.quiz_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Choice rows are recognised by an Integer tag equal to their 0-based index, not by
            // their order among the children.
            if (Integer.valueOf(choice).equals(layout.getChildAt(i).getTag())) {
                layout.getChildAt(i).performClick();
                waitFor(() -> true);
                return;
            }
        }
        // Fails fast if the page offers no row tagged with that index.
        throw new AssertionError("no choice " + choice + " on question " + q);
    }

    /**
     * Text of the view with this id inside the custom view of quiz tab `tab`.
     */
    static String tabText(ArticleActivity a, int tab, int id) {
        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        return ((TextView) tabs.getTabAt(tab).getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Reads back the colour last set on the tab's choice background, which the review marks green
     * or red.
     */
    static int tabColor(ArticleActivity a, int tab) {
        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        GradientDrawable d = (GradientDrawable) tabs.getTabAt(tab).getCustomView().findViewById(R.id.tab_choice).getBackground();
        return shadowOf(d).getLastSetColor();
    }

    /** Opens the quiz, answers every question with the given choices and taps Submit. */
    static void takeQuizAndSubmit(ArticleActivity a, int... choices) {
        a.findViewById(R.id.ic_quiz).performClick();
        waitFor(() -> true);
        // There must be exactly one choice per question in the pager.
        assertEquals(choices.length, quizPager(a).getAdapter().getCount());
        for (int q = 0; q < choices.length; q++) answer(a, q, choices[q]);
        // Submit is found by its text anywhere in the window, because it is a snackbar action
        // rather than a view with a fixed id.
        View submit = viewWithText(a.getWindow().getDecorView(), a.getString(R.string.submit));
        assertNotNull("the snackbar offers Submit", submit);
        submit.performClick();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void takeAllQuestionsSubmitShowsScoreAndReviewMarksAnswers() {
        ArticleActivity a = openArticle("student1", "student-pass", "Rooftop Farm Turns Empty Space Into Fresh Food");
        // header 10 at grade 5 = article 101, quiz 1101: correct choices are 0, 1, 2
        takeQuizAndSubmit(a, 0, 0, 2);

        // Choices 0, 0, 2 against correct 0, 1, 2 give 2 of 3 correct, so the dialog must read
        // review_result with 2 and 3.
        assertTrue(waitFor(() -> latestAlert() != null && message(latestAlert()).equals(a.getString(R.string.review_result, 2, 3))));
        String quizzes = server("GET", "/v1/student/501/quiz", null);
        // Either a string or a numeric quiz_id is accepted, and the score 2/3 = 66.7 is expected
        // rounded to "67".
        assertTrue(quizzes, quizzes.contains("\"quiz_id\":\"1101\"") || quizzes.contains("\"quiz_id\":1101"));
        assertTrue(quizzes, quizzes.contains("\"score\":\"67\""));

        // Confirming the result dialog switches the quiz into review.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> true);
        int green = ContextCompat.getColor(a, R.color.choice_green);
        int red = ContextCompat.getColor(a, R.color.choice_red);
        // Each tab shows the chosen letter: index 0 is A and index 2 is C. Question 2 is red
        // because A was chosen where 1 was right.
        assertEquals("A", tabText(a, 0, R.id.tab_choice));
        assertEquals(green, tabColor(a, 0));
        assertEquals("A", tabText(a, 1, R.id.tab_choice));
        assertEquals(red, tabColor(a, 1));
        assertEquals("C", tabText(a, 2, R.id.tab_choice));
        assertEquals(green, tabColor(a, 2));
        List<String> page2 = AppRunner.visibleTexts(quizPage(a, 1));
        // On the wrong question the "you chose" line must come before the "correct answer" line.
        assertTrue(page2.toString(), page2.indexOf(a.getString(R.string.you_chose)) < page2.indexOf(a.getString(R.string.correct_answer)));
        assertTrue(page2.contains(a.getString(R.string.you_chose)));
    }

    @Test
    public void quizCompletedElsewhereShowsAlreadyCompleted() {
        ArticleActivity a = openArticle("student1", "student-pass", "Middle Schoolers Program a Recycling Robot");
        // header 12 at grade 5 = article 120, quiz 1120; the student finishes it on another device first
        String other = server("POST", "/v1/studentquiz", "{\"quiz_id\":1120,\"date_completed\":\"2024-09-20T10:00:00Z\","
                + "\"answers\":[{\"quiz_question_id\":11201,\"value\":112011},{\"quiz_question_id\":11202,\"value\":112020}]}");
        // Any 2xx status such as 200 or 201 starts with "20", showing that the server took the
        // attempt.
        assertTrue(other, other.startsWith("20"));

        // The app submits for a quiz the server already holds, so it must report that the quiz was
        // already completed instead of a score.
        takeQuizAndSubmit(a, 1, 0);
        assertTrue(waitFor(() -> latestAlert() != null && message(latestAlert()).equals(a.getString(R.string.quiz_already_completed))));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> true);
        // Dismissing that dialog hides the sliding quiz panel.
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, ((SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout)).getPanelState());
    }

    @Test
    public void offlineSubmitIsStoredAndSentWhenBackOnline() {
        ArticleActivity a = openArticle("student1", "student-pass", "Stitching a Town's History, One Square at a Time");
        // Going offline after the article has loaded means the quiz is already on screen when the
        // submit fails to reach the server.
        setOnline(false);
        // header 13 at grade 5 = article 130, quiz 1130
        takeQuizAndSubmit(a, 0, 1);

        // Offline, the dialog gives review_offline_result and no score.
        assertTrue(waitFor(() -> latestAlert() != null && message(latestAlert()).equals(a.getString(R.string.review_offline_result))));
        assertTrue(AccountUtils.getOfflineQuiz(a));
        // The attempt is stored locally with synchStatus 1, that is, still waiting to be sent.
        assertEquals(1, rows(a, "SELECT quizId FROM StudentQuizzes WHERE quizId = 1130 AND synchStatus = 1").size());
        // The server must not yet list quiz 1130.
        assertFalse(server("GET", "/v1/student/501/quiz", null).contains("1130"));

        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // The network return alone must trigger the upload. The poll then waits until the server
        // lists 1130.
        setOnline(true);
        assertTrue(waitFor(() -> server("GET", "/v1/student/501/quiz", null).contains("1130")));
    }
}
