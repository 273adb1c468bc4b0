/*
 * Checks how the app starts through LogoActivity: a fresh install copies the bundled database
 * (version 61) and opens onboarding, low storage stops at a dialog, a second start goes straight
 * to the main screen, and links open only their own screen. Each test starts from setUp's cleared
 * preferences and broadcasts and its 1 GiB of free space. Tests that need an installed app call
 * AppRunner.install() first. followLink and assertNoFurtherScreen consume started-activity intents
 * from the application's shadow, so each checks that exactly the expected screen followed.
 */
package com.dratavik.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.dratavik.android.activity.CleverLoginActivity;
import com.dratavik.android.activity.LogoActivity;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.binder.StudentBinderFragment;
import com.dratavik.android.searchfeed.SearchFeedFragment;
import com.dratavik.android.service.MyService;
import com.dratavik.android.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Program start: the launcher screen, the bundled database, onboarding and the second start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application context, taken anew for each test.
     */
    private Context mContext;

    @Before
    public void setUp() {
        AppRunner.server();
        AppRunner.forgetCachedPreferences();
        AppRunner.forgetLocalBroadcasts();
        AppRunner.setFreeSpace(1L << 30);
        mContext = AppRunner.app();
    }

    @Test
    public void freshInstallCopiesTheDatabaseAndOpensOnboarding() {
        // Holds the db_state extra of each local "db_state" broadcast, or -1 when the extra is
        // missing. The receiver is registered before the launch so early broadcasts are caught.
        final List<Integer> dbStates = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dbStates.add(intent.getIntExtra("db_state", -1));
            }
        }, new IntentFilter("db_state"));

        Robolectric.buildActivity(LogoActivity.class).setup();
        // peekNextStartedService leaves the intent queued; the launch must have started MyService.
        Intent service = shadowOf(AppRunner.app()).peekNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());

        Activity next = AppRunner.awaitStarted(5000);
        assertEquals(OnboardingActivity.class, next.getClass());
        // The database version in preferences and the copied file's own version must both be 61.
        assertEquals(61, AccountUtils.getDBVersion(mContext));
        // The init state stays false on a fresh install; skipping onboarding sets it, as another
        // test shows.
        assertFalse(AccountUtils.getInitState(mContext));
        // Only checks that state 0 was broadcast at least once.
        assertTrue(dbStates.contains(0));
        File db = mContext.getDatabasePath("dratavik.sqlite");
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(61, copy.getVersion());
        } finally {
            copy.close();
        }
    }

    /** Lets the app settle and checks that it started no further screen. */
    static void assertNoFurtherScreen() {
        // After settle(3000), getNextStartedActivity removes one queued intent. The assertion
        // fails if any screen start is still queued once the caller has taken its own.
        AppRunner.settle(3000);
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
    }

    /** Launches the start screen with a link. */
    static Intent followLink(String link) {
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // A one-element array lets the lambda store the intent it takes off the queue, since a
        // lambda cannot assign a local variable.
        final Intent[] next = new Intent[1];
        // The link is the failure message, which tells which link timed out.
        assertTrue(link, AppRunner.idleUntil(() -> (next[0] = shadowOf(AppRunner.app()).getNextStartedActivity()) != null, 30000));
        assertNoFurtherScreen();
        // Ends the logo screen, which a cleared task would end, only after the checks.
        logo.pause().stop().destroy();
        return next[0];
    }

    @Test
    public void lowStorageShowsTheNoSpaceDialogAndOkFinishes() {
        AppRunner.install();
        // 100L << 20 is 104,857,600 bytes (100 MiB), too little for the launcher.
        AppRunner.setFreeSpace(100L << 20);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppRunner.visibleTexts(dialog.getWindow().getDecorView())
                .contains(mContext.getString(R.string.no_enough_space_title)));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logo.isFinishing());
        // With too little space no service is started, and OK only finishes the screen.
        assertNull(shadowOf(AppRunner.app()).peekNextStartedService());
        assertNoFurtherScreen();
    }

    @Test
    public void onboardingShowsThreeSlidesAndSkipMakesAGuest() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        List<String> texts = AppRunner.visibleTexts(onboarding.getWindow().getDecorView());
        assertTrue(texts.contains(mContext.getString(R.string.tour_a_title)));

        onboarding.findViewById(R.id.intro_btn_skip).performClick();
        // Skip sets role 4 and the init state synchronously, before the main screen is awaited.
        assertEquals(4, AccountUtils.getUserRole(mContext));
        assertTrue(AccountUtils.getInitState(mContext));

        MainActivity main = (MainActivity) AppRunner.awaitStarted(5000);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The guest main screen has two tabs: the search feed at fragment 0 and a student binder
        // at fragment 1.
        assertEquals(2, tabs.getTabCount());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof SearchFeedFragment);
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof StudentBinderFragment);
    }

    @Test
    public void secondStartOpensTheMainScreenOnce() {
        AppRunner.install();
        // With the init state true and the app installed, the launcher starts MainActivity
        // directly and no service.
        AccountUtils.setInitState(mContext, true);
        Robolectric.buildActivity(LogoActivity.class).setup();
        assertNull(shadowOf(AppRunner.app()).peekNextStartedService());
        Intent next = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNoFurtherScreen();
    }

    @Test
    public void cleverLinkOnAnInstalledAppOpensOnlyTheCleverScreen() {
        AppRunner.install();
        // An installed app opens only CleverLoginActivity for the link, and followLink fails if
        // another screen follows.
        Intent next = followLink("https://readwell.example/clever/district7?code=student&scope=read");
        assertEquals(CleverLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void articleLinksOpenOnlyTheArticleAtTheReadersGrade() {
        AppRunner.startAndSignIn("student1", "student-pass");
        // Both forms of link, by header id and by slug, must resolve to article header 10.
        for (String link : new String[]{"https://readwell.example/articleHeaderId/10", "https://readwell.example/articles/rooftop-garden-feeds-neighbors"}) {
            Intent next = followLink(link);
            assertEquals(link, ArticleActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("10", next.getStringExtra("articleHeaderId"));
            // student1 reads at grade 5: of the grades 3, 5 and 8 the link opens the grade-5 article
            assertEquals("Rooftop Garden Feeds a Neighborhood", next.getStringExtra("title"));
        }
    }
}
