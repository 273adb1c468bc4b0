/*
 * Drives sign-in, sign-up and the Clever link end to end under Robolectric by tapping real views,
 * then checks what the app kept: AccountUtils values, rows read through the app's content
 * provider, toasts, dialogs and the next started activity. Before each test, setUp touches
 * AppRunner.server(), clears cached preferences and local broadcasts, and sets the free space to 1
 * GiB. Screens hand over through AppRunner.awaitStarted, and each test casts its result to the
 * screen it expects next. The helpers type into fields, open the main screen's drawer by drawing
 * frames until it reports open, find a row by its text, and send raw HTTP to the server at
 * AppRunner.server().baseUrl().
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
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavik.android.activity.CleverLoginActivity;
import com.dratavik.android.activity.LoginActivity;
import com.dratavik.android.activity.LogoActivity;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.activity.SignupActivity;
import com.dratavik.android.binder.StudentBinderFragment;
import com.dratavik.android.binder.TeacherBinderFragment;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, sign up and the Clever link, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The application context from AppRunner.app(), taken anew in each setUp and used for
     * AccountUtils reads and provider queries.
     */
    private Context mContext;

    @Before
    public void setUp() {
        AppRunner.server();
        AppRunner.forgetCachedPreferences();
        AppRunner.forgetLocalBroadcasts();
        // 1L << 30 is 1,073,741,824 bytes (1 GiB). StartTest shows that 100 MiB stops the launcher
        // at the no-space dialog, so the launches here need a larger value.
        AppRunner.setFreeSpace(1L << 30);
        mContext = AppRunner.app();
    }

    /** Starts the app fresh, as the launcher does, and returns the onboarding screen it opens. */
    private static OnboardingActivity startToOnboarding() {
        // setup() runs create, start and resume. The screen that LogoActivity opens is then taken
        // from awaitStarted and cast, so a fresh start that does not end on onboarding fails with
        // a ClassCastException.
        Robolectric.buildActivity(LogoActivity.class).setup();
        return (OnboardingActivity) AppRunner.awaitStarted(10000);
    }

    /**
     * Sets the text directly on the EditText with the given id, with no key events; if the id is
     * not an EditText, the cast throws.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the main screen's left drawer with the toolbar's menu button; it slides in as frames are drawn. */
    static NavigationView openDrawer(MainActivity main) {
        // Clicking android.R.id.home through the activity's shadow is how the toolbar's navigation
        // button is pressed here.
        shadowOf(main).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // The drawer must already be laid out, because createBitmap throws on a zero width or
        // height. Drawing the decor view into this bitmap on each round is what lets the slide
        // animation make progress.
        Bitmap frame = Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888);
        // At most 100 rounds of 20 ms, which is 2 seconds of looper time, and the loop stops as
        // soon as the start drawer is open. If it never opens, the NavigationView is still
        // returned and the caller's later checks fail instead.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(new Canvas(frame));
        }
        return main.findViewById(R.id.nav_view);
    }

    /** Opens the drawer and taps the row of the menu item. */
    static void clickDrawerItem(MainActivity main, int itemId) {
        NavigationView nav = openDrawer(main);
        // The menu item's title is the key because the clickable row is found by its visible text,
        // not by the item id.
        String title = nav.getMenu().findItem(itemId).getTitle().toString();
        ((View) findText(nav, title).getParent()).performClick();
        // Runs what the click queued on the main looper before the caller waits for the next
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * string exactly, or null when none matches. clickDrawerItem calls getParent() on the result,
     * so a missing title ends in a NullPointerException.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sends a request to the replacement server; returns the status and the Set-Cookie header. */
    private static String[] http(String method, String pathAndQuery, String body) throws IOException {
        // pathAndQuery is appended to the base URL as given, so it must start with "/", for
        // example "/v1/login/".
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.server().baseUrl() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        // A null body sends no request body. Otherwise the body is written as UTF-8 and the stream
        // is closed before the response code is read.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Element 0 is the status as text, such as "200". Element 1 is the Set-Cookie header, or
        // null when the reply has none. Asking for the response code is what completes the
        // exchange before disconnect.
        String[] reply = {String.valueOf(c.getResponseCode()), c.getHeaderField("Set-Cookie")};
        c.disconnect();
        return reply;
    }

    /**
     * The getList URI takes the whole SQL in the selection argument. The count is the number of
     * rows for classroom 300, and the cursor is closed before returning.
     */
    private int classroomCount() {
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/getList"),
                null, "SELECT classroomId FROM Classrooms WHERE classroomId = 300", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void studentSignsInFromOnboarding() {
        OnboardingActivity onboarding = startToOnboarding();
        onboarding.findViewById(R.id.intro_btn_signin).performClick();
        LoginActivity login = (LoginActivity) AppRunner.awaitStarted(5000);
        type(login, R.id.login_username, "student1");
        type(login, R.id.login_password, "student-pass");
        login.findViewById(R.id.login_button).performClick();

        MainActivity main = (MainActivity) AppRunner.awaitStarted(10000);
        // The stored profile id must become student1's, 501, before the sign-in state and cookie
        // are checked.
        assertTrue(AppRunner.idleUntil(() -> "501".equals(AccountUtils.getProfileId(mContext)), 15000));
        AppRunner.settle(1500);
        assertTrue(AccountUtils.getSignInState(mContext));
        // Only the cookie's name is fixed; its value comes from the server.
        assertTrue(AccountUtils.getCookie(mContext).startsWith("sessionid="));

        NavigationView nav = openDrawer(main);
        // The drawer header at index 0 shows the signed-in user's name and email, read after
        // openDrawer has brought it on screen.
        assertEquals("Sam Rivera", ((TextView) nav.getHeaderView(0).findViewById(R.id.user_name)).getText().toString());
        assertEquals("student1@school.example",
                ((TextView) nav.getHeaderView(0).findViewById(R.id.user_email)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.signout).isVisible());
        // Fragment 1 is the binder tab; StartTest shows fragment 0 is the search feed. The wait
        // also covers the classroom 300 row, which may be stored only after the main screen is up.
        assertTrue(AppRunner.idleUntil(() -> main.getSupportFragmentManager().getFragments().size() > 1 && classroomCount() == 1, 15000));
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof StudentBinderFragment);
        assertEquals(1, classroomCount());
    }

    @Test
    public void teacherSignsInFromTheDrawer() {
        OnboardingActivity onboarding = startToOnboarding();
        // Skip makes the user a guest (role 4, as StartTest checks), and the guest's drawer is
        // where the sign-in item is tapped.
        onboarding.findViewById(R.id.intro_btn_skip).performClick();
        MainActivity guest = (MainActivity) AppRunner.awaitStarted(5000);
        clickDrawerItem(guest, R.id.signin);
        LoginActivity login = (LoginActivity) AppRunner.awaitStarted(5000);
        type(login, R.id.login_username, "teacher1");
        type(login, R.id.login_password, "teacher-pass");
        login.findViewById(R.id.login_button).performClick();

        MainActivity main = (MainActivity) AppRunner.awaitStarted(10000);
        assertTrue(AppRunner.idleUntil(() -> main.getSupportFragmentManager().getFragments().size() > 1, 15000));
        // teacher1 gets role 2 and a TeacherBinderFragment at index 1, where student1 gets a
        // StudentBinderFragment.
        assertEquals(2, AccountUtils.getUserRole(mContext));
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof TeacherBinderFragment);
    }

    @Test
    public void signInRefusesOfflineEmptyFieldsAndAWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored afterwards. While no network is active, pressing the
        // button must show the no-connection dialog.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(mContext.getString(R.string.no_connection_title)));
        ShadowDialog.getLatestDialog().dismiss();
        // The network is restored before the form checks, so the later steps no longer hit the
        // offline dialog.
        shadowOf(cm).setActiveNetworkInfo(online);

        // empty password: refused on the form, no request (the progress dialog never shows)
        ShadowDialog.reset();
        // Only the username is filled in, which leaves the password empty.
        type(login, R.id.login_username, "student1");
        login.findViewById(R.id.login_button).performClick();
        EditText password = login.findViewById(R.id.login_password);
        assertEquals(mContext.getString(R.string.signin_field_required), password.getError().toString());
        // This holds only because ShadowDialog.reset() cleared the offline dialog; null then means
        // no dialog has been shown since.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // The toast text comes from the server's error reply for a wrong password, and the screen
        // stays open with no cookie and no sign-in.
        assertTrue(AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("Unable to log in with provided credentials.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(AccountUtils.getCookie(mContext));
        assertFalse(AccountUtils.getSignInState(mContext));
        // getNextStartedActivity takes the queued intent off the queue; null means the failed
        // sign-in started no screen.
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
    }

    @Test
    public void newStudentSignsUpFromOnboarding() throws IOException {
        OnboardingActivity onboarding = startToOnboarding();
        onboarding.findViewById(R.id.intro_btn_signup).performClick();
        SignupActivity signup = (SignupActivity) AppRunner.awaitStarted(5000);
        type(signup, R.id.signup_first_name, "Nia");
        type(signup, R.id.signup_last_name, "Okafor");
        type(signup, R.id.signup_email, "nia@school.example");
        type(signup, R.id.signup_username, "nia6");
        type(signup, R.id.signup_password, "nia-pass");
        ((Spinner) signup.findViewById(R.id.signup_grade)).setSelection(4); // grade 6
        // setSelection(4) is the entry for grade 6, which the soft-grade check of "6" below
        // confirms.
        signup.findViewById(R.id.signup_button).performClick();

        AppRunner.awaitStarted(10000);
        assertTrue(AppRunner.idleUntil(() -> AccountUtils.getProfileId(mContext) != null, 15000));
        assertTrue(AccountUtils.getSignInState(mContext));
        assertEquals(1, AccountUtils.getUserRole(mContext));
        assertEquals("Nia Okafor", AccountUtils.getUserName(mContext));
        assertEquals("6", AccountUtils.getSoftGrade(mContext));
        // A 200 from the server's own login endpoint for the new credentials shows that the
        // server, not just the app, holds the account.
        assertEquals("200", http("POST", "/v1/login/", "{\"username\":\"nia6\",\"password\":\"nia-pass\"}")[0]);
    }

    @Test
    public void signUpRefusesATakenUsername() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.signup_first_name, "Sam");
        type(signup, R.id.signup_last_name, "Other");
        type(signup, R.id.signup_email, "sam2@school.example");
        type(signup, R.id.signup_username, "student1");
        type(signup, R.id.signup_password, "pass");
        signup.findViewById(R.id.signup_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("A user with that username already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(signup.isFinishing());
        assertFalse(AccountUtils.getSignInState(mContext));
    }

    @Test
    public void cleverLinkSignsInWithTheSitesCookie() throws IOException {
        // The link's host is readwell.example, and the Clever screen must load the same path and
        // query on learning.example, as the expected page shows.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://readwell.example/clever/district7?code=student&scope=read"));
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class, link).setup();
        CleverLoginActivity clever = (CleverLoginActivity) AppRunner.awaitStarted(10000);
        WebView web = clever.findViewById(R.id.webview);
        String page = "https://learning.example/clever/district7?code=student&scope=read";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // The site's part: the page answers with its session cookie, which the WebView keeps.
        String[] reply = http("GET", "/clever/district7?code=student&scope=read", null);
        assertEquals("200", reply[0]);
        // The page's Set-Cookie header is stored under the page URL, as the WebView would keep it.
        // onPageFinished is then called by hand through the shadow's WebViewClient.
        CookieManager.getInstance().setCookie(page, reply[1]);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);

        // The main screen starts with CLEAR_TASK: the system ends the task's screens, the logo screen among
        // them.
        Intent next = shadowOf(AppRunner.app()).peekNextStartedActivity();
        // peekNextStartedActivity leaves the intent queued for awaitStarted below, which must
        // return the main screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Ends the logo screen by hand, as the system would under CLEAR_TASK.
        logo.pause().stop().destroy();
        assertTrue(AppRunner.awaitStarted(10000) instanceof MainActivity);
        assertTrue(AppRunner.idleUntil(() -> "501".equals(AccountUtils.getProfileId(mContext)), 15000));
        // split(";")[0] keeps only the name=value pair. For example, "sessionid=abc; Path=/" gives
        // "sessionid=abc", which is what the app must have stored.
        assertEquals(reply[1].split(";")[0], AccountUtils.getCookie(mContext));
        assertTrue(AccountUtils.getSignInState(mContext));
    }

    @Test
    public void cleverPageWithoutTheSessionCookieStays() {
        // The webview_url extra opens the Clever screen on a page directly, without a link.
        Intent intent = new Intent(mContext, CleverLoginActivity.class)
                .putExtra("webview_url", "https://learning.example/clever/x?code=nobody&scope=read");
        CleverLoginActivity clever = Robolectric.buildActivity(CleverLoginActivity.class, intent).setup().get();
        WebView web = clever.findViewById(R.id.webview);
        // The page's path gets only a csrftoken cookie and no session cookie.
        CookieManager.getInstance().setCookie("https://learning.example/clever/x", "csrftoken=abc");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://learning.example/clever/x?code=nobody&scope=read");
        // No screen was started, sign-in stays off and the Clever screen stays open.
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
        assertFalse(AccountUtils.getSignInState(mContext));
        assertFalse(clever.isFinishing());
    }
}
