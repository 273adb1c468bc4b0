/*
 * Splash screen that holds app start until there is enough free internal storage and the database
 * is ready, then routes to the main screen, onboarding or a deep-linked screen. onCreate checks
 * free space. When the stored database version differs from DratavikQueries.DATABASE_VERSION, it
 * resets account state and starts MyService. onResume then either starts the app directly or
 * leaves it to mMessageReceiver, which waits for a "db_state" broadcast carrying 0. startApp reads
 * a link from the intent data or a "url" extra and hands it to processUri, which maps the path to
 * a SQL query and polls the content provider on a background thread before opening ArticleActivity
 * or AssignmentActivity.
 */
package com.dratavik.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.security.ProviderInstaller;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.assignment.AssignmentActivity;
import com.dratavik.android.db.DratavikQueries;
import com.dratavik.android.service.MyService;
import com.dratavik.android.sync.ArticleHeaderSync;
import com.dratavik.android.sync.UserSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class LogoActivity extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener {

    private static final String TAG = LogoActivity.class.getSimpleName();
    private boolean animationStarted = false;
    /**
     * Indeterminate bar shown while the database is rebuilt or a deep link is resolved; it is
     * hidden again before startApp routes on.
     */
    private SmoothProgressBar mProgress;
    /**
     * Minimum free bytes in the data directory for startup: 209715200 = 200 × 1024 × 1024, i.e.
     * 200 MiB. Below it onCreate shows a blocking dialog and onResume does not start the app.
     */
    public static final long MINIMUM_FREE_SPACE = 209715200L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // AppTheme. The two layout flags are separate bits, so adding them equals OR-ing them;
        // content is laid out behind the status and navigation bars.
        setTheme(R.style.AppTheme);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION + View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        Log.d(TAG, "===== onCreate");
        // Below API 21 the Play services security provider is updated asynchronously, and the
        // outcome arrives in onProviderInstalled or onProviderInstallFailed.
        if(Build.VERSION.SDK_INT < 21)
            ProviderInstaller.installIfNeededAsync(this, this);

        mProgress = (SmoothProgressBar) findViewById(R.id.logo_progress);

        // Stores the shorter screen side in pixels, as returned by getSize.
        AccountUtils.setScreenSize(getApplicationContext(),getSize());
        AccountUtils.setIsLowSpecs(this,true);

        // Checked before any database work. If space is short, the only button of the
        // non-cancelable dialog finishes the activity, and the return below skips starting
        // MyService.
        if(calculateAvailableSize() < MINIMUM_FREE_SPACE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppTheme_Light_Dialog);
            builder.setTitle(R.string.no_enough_space_title);
            builder.setMessage(R.string.no_enough_space_details);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.no_enough_space_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.show();
            return;
        }

        // A stored version that differs from the current one wipes user and index state, resets
        // the app and starts MyService. The progress bar then runs until mMessageReceiver gets
        // state 0, because onResume will not start the app while the versions differ.
        if (AccountUtils.getDBVersion(this) != DratavikQueries.DATABASE_VERSION) {
            AccountUtils.resetUser(this);
            AccountUtils.setCleanState(this,true);
            AccountUtils.setDBIndex(this, false);
            AccountUtils.setDBIndexOffset(getApplicationContext(),0);
            MyApp.resetApp();
            startService(new Intent(this, MyService.class));
            mProgress.setVisibility(View.VISIBLE);
            mProgress.progressiveStart();
        }
        else {
            // The version matches but indexing is not marked done, so the service is started
            // without the progress bar, and onResume starts the app without waiting for it.
            if (!AccountUtils.getDBIndex(this)) {
                startService(new Intent(this, MyService.class));
            }
        }
    }

    @Override
    protected void onResume() {
            super.onResume();
            // Registered on every resume and removed in onPause, so the receiver only listens
            // while this activity is in front and misses broadcasts sent while it is paused.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("db_state"));

        // A database already at version 61 starts the app right away, unless free space is short
        // (the dialog is then the only way out). Otherwise the receiver starts it once the service
        // reports state 0.
        if (AccountUtils.getDBVersion(this) == DratavikQueries.DATABASE_VERSION && calculateAvailableSize() >= MINIMUM_FREE_SPACE) {
            mProgress.setVisibility(View.INVISIBLE);
            startApp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Acts only when the "db_state" extra is 0. A missing extra reads as -1, and any other state
     * is ignored, which leaves the progress bar running.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra("db_state", -1);
            final LogoActivity activity = LogoActivity.this;

            if (state == 0) {
                Log.d(TAG, "DB init completed");
                // Hiding the bar and routing are posted to the UI thread, which owns the views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.INVISIBLE);
                        activity.startApp();
                    }
                });
            }
        }
    };

    /**
     * Meant to set a custom Base Context for this Activity
     * */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The animation runs on focus gain, and super is only called in that same case.
        if (hasFocus && !animationStarted) {
            animate();
            super.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Animation timings in milliseconds, used by animate().
     */
    public static final int ANIM_ITEM_DURATION = 1000;
    public static final int ITEM_DELAY = 300;
    public static final int STARTUP_DELAY = 300;


    /**
     * Timeline: the logo rises by 156 dp, converted to pixels, from 300 ms to 1300 ms on a
     * decelerating curve. The text's fade to full opacity is set to begin after 300 + 1000 + 300 =
     * 1600 ms and to last 1000 ms.
     */
    private void animate() {
        ImageView logoImage = (ImageView) findViewById(R.id.img_logo);
        TextView logoText = (TextView) findViewById(R.id.news_nonfiction);
        int offset = STARTUP_DELAY;
        ViewCompat.animate(logoImage)
                .translationY(-UIUtils.convertDpToPx(this, 156))
                .setStartDelay(offset)
                .setDuration(ANIM_ITEM_DURATION).setInterpolator(
                new DecelerateInterpolator(1.2f)).start();

        offset += ANIM_ITEM_DURATION;
        offset += ITEM_DELAY;

        ViewCompat.animate(logoText)
                .setStartDelay(offset)
                .alpha(1)
                .setDuration(ANIM_ITEM_DURATION);

    }

    /**
     * Called from onResume when the database is current and from mMessageReceiver after state 0,
     * so it can run more than once; a handled deep link clears the intent so it is not processed
     * again.
     */
    public void startApp() {

        Uri uri = null;
        // Intent data wins; only when it is absent is a "url" string extra parsed as the link.
        if (getIntent().getData() == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null ) {
                String uriString = extras.getString("url");
                if (uriString != null) {
                    uri = Uri.parse(uriString);
                    Log.i("Logo deeplink", uri.toString());
                }
            }
        } else {
             uri = getIntent().getData();
        }

        if (uri != null) {
            TrackingManager.trackEvent("start_from_deeplink");
            mProgress.setVisibility(View.VISIBLE);
            mProgress.progressiveStart();
            // True means processUri has taken over navigation, either directly or through its
            // background thread. Replacing the intent with an empty one makes later startApp calls
            // skip the link. On false the bar is stopped and normal routing follows.
            if (processUri(uri)) {
                setIntent(new Intent());
                return;
            } else {
                mProgress.progressiveStop();
            }
        }

        // getInitState picks the main screen for an initialized account and onboarding otherwise.
        // NEW_TASK with CLEAR_TASK empties the task, so back does not return to this splash.
        if (AccountUtils.getInitState(this)) {
            TrackingManager.trackEvent("start");
            MyApp.triggerRefresh(getApplicationContext());
            Intent intent = new Intent(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            TrackingManager.trackEvent("init");
            MyApp.triggerRefresh(getApplicationContext());
            Intent intent = new Intent(this,OnboardingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

    }

    /**
     * Returns the shorter display side in pixels whatever isLarge reports; for example, 1080 ×
     * 1920 gives 1080.
     */
    public int getSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return isLarge() ? Math.min(point.x, point.y) : Math.min(point.x,point.y);
    }

    /**
     * True when the screen size bucket in the configuration is large or xlarge.
     */
    public boolean isLarge() {
        Configuration config = getResources().getConfiguration();
        return  ( ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) );
    }

    /**
     * Needs at least two path segments. "clever" links are forwarded to a login web view. Other
     * links are resolved through a local query whose result picks the target screen. Any other
     * first segment, or a last segment that is not a number where one is required, returns false
     * so startApp routes normally.
     */
    private boolean processUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int segmentsCount = segments.size();
        if (segmentsCount < 2)
            return false;
        if (segments.get(0).equals("clever")) {
            TrackingManager.trackEvent("start_from_clever_link");

            String codeInfo = "";
            if (segments.size() > 1) {
                codeInfo = segments.get(1);
            }

            // The code and scope query parameters are copied onto an https URL whose path is
            // clever plus the second segment, and that URL is opened in CleverLoginActivity.
            String codeString = uri.getQueryParameter("code");
            String scopeString = uri.getQueryParameter("scope");
            final Uri.Builder uriBuilder = new Uri.Builder()
                        .scheme("https")
                        .authority("learning.example")
                    .appendPath("clever");
            if (codeInfo != null && !codeInfo.isEmpty()) {
                uriBuilder.appendPath(codeInfo);
            }
            uriBuilder.appendQueryParameter("code", codeString)
                        .appendQueryParameter("scope", scopeString);
            String webviewUrl = uriBuilder.build().toString();
            Intent intent = new Intent(this, CleverLoginActivity.class);
            intent.putExtra ("webview_url",webviewUrl);
            startActivity(intent);
            return true;
        }
        int deeplinkidInt = 0;
        String deeplinkString = "";
        // Only an https link with exactly two segments starting with articles is looked up by
        // slug; every other form needs a numeric last segment. For example, the path articles/42
        // over https searches slug "42", the same path under another scheme searches articleId 42,
        // and classrooms/abc returns false.
        if (segmentsCount == 2 && segments.get(0).equals("articles") && uri.getScheme().equals("https") ) {
            deeplinkString = segments.get(1);
        } else {
            String deeplinkId = segments.get(segmentsCount-1);
            try {
                deeplinkidInt = Integer.valueOf(deeplinkId);
            } catch (NumberFormatException e) {
                Log.d(TAG, uri.toString());
                return false;
            }
        }

        String selection = "";
        String[] selectionArgs;
        UserSync sync = new UserSync(getApplicationContext());
        sync.sync();

        if (segments.get(0).equals("articles")) {
            if (deeplinkString.isEmpty()) {
                // The scalar subquery finds another header sharing this header's storyId, exposed
                // as spanishArticleHeaderId and later passed on as alterArticleHeaderId.
                selection = "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, *, c.name AS categoryName FROM ArticleHeaders AS ah"
                        + " JOIN (SELECT * FROM articles WHERE articleId = ?) AS ar"
                        + " ON ah.articleHeaderId = ar.articleHeaderId"
                        + " JOIN Categories c"
                        + " ON c.categoryId = ah.categoryId";
                selectionArgs = new String[]{String.valueOf(deeplinkidInt)};
            }
            else {

                // A slug lookup keeps only articles at the grade level that matchingGradeLevel
                // returns for the user's soft grade and the header's available levels. The slug is
                // bound twice, once for each of its placeholders.
                selection = "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, *, c.name AS categoryName"
                        + " FROM (SELECT * FROM ArticleHeaders where slug = ?) AS ah" +
                        " JOIN Articles AS ar ON ah.articleHeaderId = ar.articleHeaderId" +
                        " JOIN Categories c ON c.categoryId = ah.categoryId" +
                        " AND gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE slug = ?)))";
                selectionArgs = new String[]{deeplinkString, AccountUtils.getSoftGrade(this), deeplinkString};

            }
        }


        else if (segments.get(0).equals("classrooms")) {
            // Classrooms and ReadingClubs are merged so one id can name either. The name column is
            // renamed classname, which the polling thread reads.
            selection = "SELECT * FROM (SELECT classroomId, name as classname FROM Classrooms UNION SELECT classroomId, name FROM ReadingClubs) WHERE classroomId = ?";
            selectionArgs = new String[]{String.valueOf(deeplinkidInt)};
        }
        else if (segments.get(0).equals("articleHeaderId")) {
            selection = "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, *, c.name AS categoryName FROM ArticleHeaders AS ah"
                    + " JOIN (SELECT * FROM articles WHERE articleHeaderId = ?) AS ar"
                    + " ON ah.articleHeaderId = ar.articleHeaderId"
                    + " JOIN Categories c"
                    + " ON c.categoryId = ah.categoryId"
                    + " AND gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ?)))";
            selectionArgs = new String[]{String.valueOf(deeplinkidInt), AccountUtils.getSoftGrade(this), String.valueOf(deeplinkidInt)};
            HashSet<String> articleHeaderIds = new HashSet<>();
            articleHeaderIds.add(String.valueOf(deeplinkidInt));

            // The header id is also passed to ArticleHeaderSync.fetch before polling starts.
            ArticleHeaderSync headerSync = new ArticleHeaderSync(this);
            headerSync.fetch(articleHeaderIds);
        }
        else if (segments.get(0).equals("assignmentId")) {
            // Resolves an assignment to its classroom or reading club, so a hit opens
            // AssignmentActivity for that classroom.
            selection = "SELECT cl.* FROM (SELECT classroomId, name as classname FROM Classrooms UNION SELECT classroomId, name FROM ReadingClubs) as cl" +
                    " JOIN (SELECT * FROM Assignments WHERE assignmentId = ?) AS ass" +
                    " ON cl.classroomId = ass.classroomId";
            selectionArgs = new String[]{String.valueOf(deeplinkidInt)};
        }
        else {
            return false;
        }
        // Final copies let the anonymous Runnable capture the chosen query.
        final String finalSelection = selection;
        final String[] finalSelectionArgs = selectionArgs;
        final List<String> pathSegments = segments;

        // check dabase deeplink processing
        new Thread(new Runnable() {

            // Default target; every path that reaches the thread matches one of the branches
            // below, which replace it before launch.
            Intent intent = new Intent(LogoActivity.this, MainActivity.class);

            @Override
            public void run() {
                boolean foundDeeplinkItem = false;
                // Up to five attempts, sleeping 5 s after each null or empty result, so a link
                // that never resolves falls back after about 25 s.
                for (int i = 0; i < 5; i++) {
                    Log.d(TAG, "try deeplink " + i);
                    try {
                        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                        Cursor c = getContentResolver().query(uri, null, finalSelection, finalSelectionArgs, null);
                        if (c == null || c.getCount() < 1) {
                            if (c != null) {
                                c.close();
                            }
                            Thread.sleep(5000);
                        } else {
                            if (pathSegments.get(0).equals("articles") || pathSegments.get(0).equals("articleHeaderId")) {
                                intent = new Intent(LogoActivity.this, ArticleActivity.class);
                                intent.putExtra("notification", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                String articleHeaderId = c.getString(c.getColumnIndex("articleHeaderId"));
                                String language = c.getString(c.getColumnIndex("language"));
                                String lexileLevel = c.getString(c.getColumnIndex("lexileLevel"));
                                String gradeLevel = c.getString(c.getColumnIndex("gradeLevel"));
                                // grade_lexile is "1", then the grade padded to two digits, then
                                // the lexile level. Grade "5" with lexile "800" gives "105800",
                                // grade "12" gives "112800", and a null or empty grade gives
                                // "100800".
                                String grade_lexile = "100" + lexileLevel;
                                if (gradeLevel != null && !gradeLevel.isEmpty()) {
                                    if (gradeLevel.length() == 1) {
                                        grade_lexile = "10" + gradeLevel + lexileLevel;
                                    } else {
                                        grade_lexile = "1" + gradeLevel + lexileLevel;
                                    }
                                }


                                String title = c.getString(c.getColumnIndex("title"));
                                String imageUrl = c.getString(c.getColumnIndex("image"));
                                String category = c.getString(c.getColumnIndex("categoryName"));
                                String catColor = c.getString(c.getColumnIndex("hexColor"));
                                String imageCaption = c.getString(c.getColumnIndex("imageCaption"));
                                String likeId = c.getString(c.getColumnIndex("likeId"));
                                String likes = c.getString(c.getColumnIndex("likes"));
                                String alterArticleHeaderId = c.getString(c.getColumnIndex("spanishArticleHeaderId"));
                                intent.putExtra("articleHeaderId", articleHeaderId);
                                intent.putExtra("language", language);
                                intent.putExtra("grade_lexile", grade_lexile);
                                intent.putExtra("title", title);
                                intent.putExtra("imageUrl", imageUrl);
                                intent.putExtra("category", category);
                                intent.putExtra("catColor", catColor);
                                intent.putExtra("imageCaption", imageCaption);
                                intent.putExtra("likeId", likeId);
                                intent.putExtra("likes", likes);
                                // The alternate header extra is added only when the subquery found
                                // one.
                                if (alterArticleHeaderId != null && !alterArticleHeaderId.isEmpty()) {
                                    intent.putExtra("alterArticleHeaderId", alterArticleHeaderId);
                                }
                            } else if (pathSegments.get(0).equals("classrooms") || pathSegments.get(0).equals("assignmentId")) {
                                intent = new Intent(LogoActivity.this, AssignmentActivity.class);
                                intent.putExtra("notification", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                String classroomId = c.getString(c.getColumnIndex("classroomId"));
                                String classroomName = c.getString(c.getColumnIndex("classname"));
                                intent.putExtra("classroom", classroomId);
                                intent.putExtra("classroomName", classroomName);
                            }
                            foundDeeplinkItem = true;
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Both outcomes are tracked. A miss falls back to the same main-or-onboarding
                // choice as startApp, without its refresh call.
                if (foundDeeplinkItem) {
                    TrackingManager.trackEvent("notification_prequalification_yes_hit");
                    LogoActivity.this.startActivity(intent);
                } else {
                    TrackingManager.trackEvent("notification_prequalification_no_hit");
                    if (AccountUtils.getInitState(LogoActivity.this)) {
                        TrackingManager.trackEvent("start");

                        final Intent intent2 = new Intent(LogoActivity.this, MainActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent2);
                    } else {
                        TrackingManager.trackEvent("init");

                        final Intent intent2 = new Intent(LogoActivity.this, OnboardingActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent2);
                    }
                }
            }
        }).start();
        return true;
    }


    /**
     * Measures free bytes in Environment.getDataDirectory(). If StatFs rejects the path, the
     * result stays 0, which onCreate treats as too little space.
     */
    private static long calculateAvailableSize() {
        long sdCardSize = 0;
        File file = Environment.getDataDirectory();
        try {
            StatFs stats = new StatFs(file.getAbsolutePath());
            // Before API 18 only int block values are available. Casting to long before
            // multiplying keeps a product such as 4096 × 1,000,000 = 4,096,000,000 from
            // overflowing int.
            if(Build.VERSION.SDK_INT < 18) {
                int blockSize = stats.getBlockSize();
                int availableBlocks = stats.getAvailableBlocks();
                sdCardSize = (long) blockSize * availableBlocks;
            } else {
                sdCardSize = stats.getAvailableBytes();
            }
        } catch (IllegalArgumentException ex) {}

        Log.d(TAG,"available space " + sdCardSize);
        return sdCardSize;
    }


    /**
     * Request code compared in onActivityResult.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    /**
     * Set when an activity launched with ERROR_DIALOG_REQUEST_CODE returns.
     */
    private boolean mRetryProviderInstall;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            mRetryProviderInstall = true;
        }
    }

    /**
     * A failed provider update only shows a toast, and startup carries on.
     */
    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        Toast.makeText(this, "Google Play services is not available", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderInstalled() {
    }
}
