/*
 * Robolectric tests that drive MainActivity and the sign-in screens against the server from
 * AppRunner.server(). They check what signing out, a rejected or replaced session, the drawer's
 * web and feedback items, and the rating dialog leave behind. Each test starts from the reset in
 * setUp. Helpers write a session straight into AccountUtils, fetch a session cookie over HTTP, and
 * register a mail handler. Sign-out tests wait with awaitAfterDelays for the next started screen,
 * then check preferences, cookies and database tables.
 */
package com.dratavik.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.dratavik.android.activity.CleverLoginActivity;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.activity.WebviewActivityPlus;
import com.dratavik.android.binder.StudentBinderFragment;
import com.dratavik.android.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign out, forced sign-out and the drawer's account, web and feedback items, and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Every test relies on this reset: cached preferences and local broadcasts from an earlier
        // test would otherwise leak in. 1L << 30 is 1,073,741,824 bytes of reported free space.
        AppRunner.server();
        AppRunner.forgetCachedPreferences();
        AppRunner.forgetLocalBroadcasts();
        AppRunner.startFirebase();
        AppRunner.setFreeSpace(1L << 30);
        mContext = AppRunner.app();
    }

    private int count(String sql) {
        // Runs raw SQL through getList and returns only the row count, which the tests use to see
        // whether a table was emptied.
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/getList"),
                null, sql, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Lets time pass (the sign-out finishes after 5 s) until the app opens its next screen. */
    private static Activity awaitAfterDelays() {
        // Each round advances the main looper's clock by 100 ms, so 300 rounds allow 30 s of
        // delays (enough for the 5 s and 6 s waits) before giving up with null.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity next = AppRunner.openNextStarted();
            if (next != null) return next;
            AppRunner.settle(20);
        }
        return null;
    }

    /** A device on which this session (cookie) of this user is stored, as a sign-in left it. */
    private void storeSession(String cookie, String userId) {
        // Writing the state directly skips the server, so MainActivity starts as signed in even
        // with a cookie the server rejects.
        AccountUtils.setInitState(mContext, true);
        AccountUtils.setSignInState(mContext, true);
        AccountUtils.setCookie(mContext, cookie);
        AccountUtils.setUserId(mContext, userId);
        AccountUtils.setUserRole(mContext, 1);
    }

    /** The Clever site's part: the page's session cookie (Set-Cookie). */
    private static String cleverCookie(String pathAndQuery) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.server().baseUrl() + pathAndQuery).openConnection();
        String cookie = c.getHeaderField("Set-Cookie");
        c.disconnect();
        return cookie;
    }

    /** A mail app on the device, for mailto: links. */
    private void installMailApp() {
        // Until this runs, nothing resolves ACTION_SENDTO with a mailto: URI, which the feedback
        // test checks first.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
    }

    private static String feedbackSubject() {
        // Built from the Build values Robolectric reports, so the expected subject matches the
        // device model and release under test.
        return "App feedback (" + Build.MODEL + " " + Build.VERSION.RELEASE + " V1.0)";
    }

    @Test
    public void signOutFromTheDrawer() {
        final List<Throwable> thrown = new ArrayList<>();
        // Exceptions on any thread are collected instead of being lost, so failing background work
        // during sign-out shows up as a non-empty list. The finally block restores the previous
        // handler for the tests that follow.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            MainActivity main = (MainActivity) AppRunner.signIn("student1", "student-pass");
            // Waiting for one stored classroom makes the later zero count prove that sign-out
            // deleted it, not that it was never synced.
            assertTrue(AppRunner.idleUntil(() -> count("SELECT * FROM Classrooms") == 1, 10000));
            // A WebView cookie is set so that hasCookies being false afterwards shows that every
            // WebView cookie was removed.
            CookieManager.getInstance().setCookie("https://learning.example/clever/x", "sessionid=web");

            SignInTest.clickDrawerItem(main, R.id.signout);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(awaitAfterDelays() instanceof OnboardingActivity);
            assertTrue(main.isFinishing());
            assertNull(AccountUtils.getCookie(mContext));
            assertFalse(CookieManager.getInstance().hasCookies());
            assertFalse(AccountUtils.getSignInState(mContext));
            assertEquals(0, AccountUtils.getUserRole(mContext));
            assertEquals(0, count("SELECT * FROM Users"));
            assertEquals(0, count("SELECT * FROM Classrooms"));
            // the push token is dropped on a thread through Firebase, and Google sign-out runs
            // without Play services: neither throws
            AppRunner.settle(1000);
            assertEquals(new ArrayList<Throwable>(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSignsOutOnRefresh() {
        storeSession("sessionid=expired", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fragment index 1 is taken to be the student binder; the cast fails if that order
        // changes.
        StudentBinderFragment binder = (StudentBinderFragment) main.getSupportFragmentManager().getFragments().get(1);
        // the binder's pull-down runs UserSync, which hears is_authenticated false and sends msg_state 10
        AppRunner.pullToRefresh((SwipeRefreshLayout) binder.getView().findViewById(R.id.swipeContainer));
        assertTrue(awaitAfterDelays() instanceof OnboardingActivity);
        assertEquals("There was a problem logging in.  Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountUtils.getSignInState(mContext));
    }

    @Test
    public void aCleverSignInOverAnotherAccountSignsBothOut() throws IOException {
        // A real session of user "1" from the server, so the later sign-in as someone else is seen
        // as a different user id.
        storeSession(AppRunner.serverSession("student1", "student-pass"), "1");
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
        String page = "https://learning.example/clever/district7?code=teacher&scope=read";
        CleverLoginActivity clever = Robolectric.buildActivity(CleverLoginActivity.class,
                new Intent(mContext, CleverLoginActivity.class).putExtra("webview_url", page)).setup().get();
        WebView web = clever.findViewById(R.id.webview);
        // The cookie is stored for the page URL so that onPageFinished can read it from
        // CookieManager, as it would after a real page load.
        CookieManager.getInstance().setCookie(page, cleverCookie("/clever/district7?code=teacher&scope=read"));
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        // Robolectric does not clear the task itself, so the earlier main screen is torn down by
        // hand.
        before.pause().stop().destroy(); // the new main screen clears the task

        AppRunner.openNextStarted();
        // UserSync sees another user id than the stored one and sends msg_state 11 after 6 s
        assertTrue(awaitAfterDelays() instanceof OnboardingActivity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We couldn\u2019t log you in"));
        assertFalse(AccountUtils.getSignInState(mContext));
        assertNull(AccountUtils.getCookie(mContext));
    }

    @Test
    public void drawerWebItemsOpenTheirPagesOnline() {
        MainActivity main = (MainActivity) AppRunner.signIn("student1", "student-pass");
        int[] items = {R.id.account, R.id.support, R.id.privacy, R.id.terms};
        // Items and URLs are paired by index, and each URL must match the extra exactly.
        String[] urls = {"https://readwell.example/apps/ios/settings/", "http://support.readwell.example/?app_platform=ios",
                "https://readwell.example//apps/ios/privacy-policy/", "https://readwell.example/apps/ios/terms-of-use/"};
        for (int i = 0; i < items.length; i++) {
            SignInTest.clickDrawerItem(main, items[i]);
            Intent page = shadowOf(AppRunner.app()).getNextStartedActivity();
            assertEquals(WebviewActivityPlus.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("webview_url"));
        }

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app counts as offline, so the account item opens no page and
        // shows the no-connection dialog instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        SignInTest.clickDrawerItem(main, R.id.account);
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
        assertTrue(AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(mContext.getString(R.string.no_connection_title)));
    }

    @Test
    public void feedbackOpensAMailDraftOnlyWithAMailApp() {
        // Only the init state is set, so the main screen opens signed out and feedback is still
        // reachable.
        AccountUtils.setInitState(mContext, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignInTest.clickDrawerItem(main, R.id.feedback);
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());

        installMailApp();
        SignInTest.clickDrawerItem(main, R.id.feedback);
        Intent mail = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"community@readwell.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(feedbackSubject(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void ratingDialogComesOnTheTenthSessionAndALowRatingOpensFeedback() {
        installMailApp();
        for (int session = 1; session <= 10; session++) {
            // Resetting makes getLatestDialog return only a dialog shown in this session; each
            // setup of MainActivity counts as one session.
            ShadowDialog.reset();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (session < 10) {
                assertFalse(dialog instanceof RatingDialog);
                main.pause().stop().destroy();
            } else {
                assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
                assertTrue(AppRunner.visibleTexts(dialog.getWindow().getDecorView())
                        .contains(mContext.getString(R.string.fan_dratavik)));
                ((RatingDialog) dialog).getRatingBarView().setRating(2);
                assertFalse(dialog.isShowing());
                assertEquals(feedbackSubject(),
                        shadowOf(AppRunner.app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
            }
        }
    }
}
