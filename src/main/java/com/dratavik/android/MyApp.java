/*
 * Application subclass that holds process-wide state in static fields and sets up shared services
 * when the process starts. onCreate stores the application context, builds the device info string
 * used in request headers, creates the background thread pool, installs the default font, sends
 * the user role to tracking and starts text-to-speech. Most static helpers read that stored
 * context, so they must run after onCreate. In-memory sets and maps cache which articles have
 * vocabulary work submitted, which are stored offline and which prompts are pending; they are
 * filled from the local content provider or by callers and cleared by the reset methods.
 * Reading-time records queue in a list and are uploaded one sync call each when the device is
 * online.
 */
package com.dratavik.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.dratavik.android.provider.ReadingTime;
import com.dratavik.android.sync.ArticleCategorySync;
import com.dratavik.android.sync.ArticleSubjectSync;
import com.dratavik.android.sync.ClubSync;
import com.dratavik.android.sync.ContentRuleSync;
import com.dratavik.android.sync.DeviceSync;
import com.dratavik.android.sync.FeaturedContentSync;
import com.dratavik.android.sync.ReadingSync;
import com.dratavik.android.sync.UserSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.AppUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as its own TextToSpeech init listener, so onInit runs once the engine created in
 * onCreate is ready.
 */
public class MyApp extends Application implements TextToSpeech.OnInitListener {

    private static final String TAG = MyApp.class.getSimpleName();

    /**
     * Created in onCreate and stopped and shut down in onTerminate; other classes may read it
     * directly.
     */
    public static TextToSpeech mTts;

    /**
     * Current language and section live in memory only; resetApp restores these defaults.
     */
    private static String mLanguage = "en";
    private static String mSection = "";

    /**
     * Created lazily by getSharedPreferences from the stored application context.
     */
    private static SharedPreferences mSharedPreferences;

    /**
     * Keys marked by callers through addWriteSubmitted; nothing here persists them, so they last
     * only while the process lives.
     */
    private static HashSet<String> mWriteSubmitted = new HashSet<>();
    /**
     * Article ids with completed vocabulary activities, loaded from the provider at startup and
     * extended by addPwSubmitted.
     */
    private static HashSet<String> mPwSubmitted = new HashSet<>();
    /**
     * Offline article ids, loaded from ArticleHeaders the first time any lookup finds the set
     * empty.
     */
    private static HashSet<String> mOfflineIdSet = new HashSet<>();
    /**
     * Pending offline prompt values by key; updateOfflinePrompt drops keys that appear in a
     * completed set.
     */
    private static HashMap<String, String> mOfflinePrompt = new HashMap<>();
    /**
     * Reading sessions waiting for upload; uploadReadingTime empties it.
     */
    private static ArrayList<ReadingTime> mReadingTimes = new ArrayList<>();

    /**
     * Built in onCreate from model, OS release and app version; getHeader embeds it in the
     * User-Agent header.
     */
    public static String mDeviceInfo;
    /**
     * Set at the start of onCreate; static helpers that use it fail on a null context if they run
     * before then.
     */
    private static Context mContext;
    /**
     * When true, Crashlytics setup in onCreate and logging in logError are both skipped.
     */
    public static boolean isDev = false;
    public static boolean isDemo = false;
    /**
     * Both flags are reset to false at startup and by resetApp, so no sync is treated as running
     * after a restart or an app reset.
     */
    public static boolean isSyncArticlesInProgress = false;
    public static boolean isSyncUserInProgress = false;

    /**
     * One player at a time: playSound releases the previous instance before creating the next, and
     * onTerminate releases the last one.
     */
    public static MediaPlayer mMediaPlayer;

    /**
     * Shared Gson instance used to serialise reading-time records to JSON.
     */
    public static final Gson gson = new Gson();

    // Sets the amount of time an idle thread waits before terminating
    private static final int KEEP_ALIVE = 1;

    // Determine the number of available CPU cores
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Example: 4 cores give 5 core threads, and the maximum below allows 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

    private static final int MAXIMUM_POOL_SIZE = (CPU_COUNT * 2) + 1;

    /**
     * Created in onCreate, which itself uses it to load submitted vocabulary ids off the main
     * thread.
     */
    public static ExecutorService mExecutorService;

    /**
     * Supplies the pool's threads, each with a name built from a fixed prefix and a handler that
     * drops uncaught exceptions.
     */
    private static class BackgroundThreadFactory implements ThreadFactory {
        /**
         * Name suffix; it stays 1 within this class, so each pool thread is named CustomThread1.
         */
        private static int sTag = 1;

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);

            thread.setName("CustomThread" + sTag);
            thread.setPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // A uncaught exception handler is set up so that if an exception is thrown in the
            // background thread, our app won't crash
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                // Empty body: the exception is discarded without logging, and only the failing
                // thread ends.
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                }
            });

            return thread;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because getSharedPreferences and the static helpers all read mContext.
        mContext = getApplicationContext();

        // Example result: Model/X; OS/Y; App/Z, where Z is the version name.
        mDeviceInfo = "Model/" + android.os.Build.MODEL
                + "; OS/" + android.os.Build.VERSION.RELEASE
                + "; App/" + AppUtils.getAppVersionName(this);

        if (!isDev) {
            // Set up Crashlytics
            Fabric.with(this, new Crashlytics());
        }

        // Instantiates the queue of Runnables as a LinkedBlockingQueue
        LinkedBlockingQueue<Runnable> decodeWorkQueue = new LinkedBlockingQueue<Runnable>();

        // Instantiates a new thread pool executor
        mExecutorService = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE,
                TimeUnit.SECONDS,
                decodeWorkQueue,
                new BackgroundThreadFactory());

        // Demo mode always starts off in a new process.
        isDemo = false;

        // Installs an inflation interceptor so views use NotoSerif-Regular.ttf by default, while a
        // fontPath attribute on a view selects a different font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("NotoSerif-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Tracking is initialised before the user params below are passed to it.
        TrackingManager.init(this);

        // Maps the stored role to a user_type label; any role outside the four known constants
        // becomes none.
        HashMap<String, String> params = new HashMap<>();
        switch (AccountUtils.getUserRole(this)) {
            case AccountUtils.ROLE_STUDENT:
                params.put("user_type", "student");
                break;
            case AccountUtils.ROLE_TEACHER:
                params.put("user_type", "teacher");
                break;
            case AccountUtils.ROLE_PARENT:
                params.put("user_type", "parent");
                break;
            case AccountUtils.ROLE_GUEST:
                params.put("user_type", "guest");
                break;
            default:
                params.put("user_type", "none");
                break;
        }
        TrackingManager.setUserParams(params);

        // Passing this as the listener makes onInit run later, when the engine has finished
        // starting.
        mTts = new TextToSpeech(this, this);

        // The provider query runs on the pool so startup does not wait on the database;
        // getPwSubmitted may return false until it completes.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                queryPwSubmitted();
            }
        });


        // Explicitly cleared at startup, matching what resetApp does.
        isSyncArticlesInProgress = false;
        isSyncUserInProgress = false;
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, never on production devices, so on
        // real devices this release code does not run here.
        super.onTerminate();
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(base);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; it needs mContext, so it
     * only works after onCreate.
     */
    public static synchronized SharedPreferences getSharedPreferences() {
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        return mSharedPreferences;
    }

    /**
     * Adding an existing key has no effect; getWriteSubmitted reports the key until it is removed
     * or reset.
     */
    public static void addWriteSubmitted(String key) {
        mWriteSubmitted.add(key);
    }

    public static void removeWriteSubmitted(String key) {
        mWriteSubmitted.remove(key);
    }

    public static boolean getWriteSubmitted(String key) {
        return mWriteSubmitted.contains(key);
    }

    public static void resetWriteSubmitted() {
        mWriteSubmitted.clear();
    }

    public static void resetPwSubmitted() {
        mPwSubmitted.clear();
    }

    public static void addOfflinePrompt(String key, String value) {
        mOfflinePrompt.put(key, value);
    }

    public static String getOfflinePrompt(String key) {
        return mOfflinePrompt.get(key);
    }

    /**
     * Removes each pending prompt whose key appears in completedSet; removing through the iterator
     * avoids a ConcurrentModificationException. Example: prompts {a, b} with completed {b, c}
     * leaves {a}.
     */
    public static void updateOfflinePrompt(HashSet<String> completedSet) {
        for (Iterator<String> iter = mOfflinePrompt.keySet().iterator(); iter.hasNext(); ) {
            if (completedSet.contains(iter.next())) {
                iter.remove();
            }
        }
    }

    public static void addPwSubmitted(String key) {
        mPwSubmitted.add(key);
    }

    public static boolean getPwSubmitted(String key) {
        return mPwSubmitted.contains(key);
    }

    /**
     * Only adds: ids from earlier calls stay until resetPwSubmitted or resetApp. The raw SELECT is
     * passed in the selection slot to the getList path of the app's provider.
     */
    public static void queryPwSubmitted() {
        Cursor cursor;
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Rows whose dateCompleted is set count as submitted; repeated article ids collapse into
        // one set entry.
        String sqlQuery = "SELECT articleId FROM StudentVocabularyActivities WHERE dateCompleted NOT NULL";

        cursor = contentResolver.query(uri, null, sqlQuery, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Reads the row under the cursor before advancing, and stops when moveToNext reports
            // no more rows.
            do {
                String articleId = cursor.getString(cursor.getColumnIndex("articleId"));
                mPwSubmitted.add(articleId);
            } while(cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * True when the article has at least one completed answer and at least one open answer in the
     * classroom, which the SQL names hasRequestedRevision. Example: one completed and one open
     * answer give 1, so true; only completed answers give 0.
     */
    public static boolean isResponseAnswerHasRevision(Context context, String articleId, String classroomId) {
        Cursor cursor;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Each id pair is bound twice, once per COUNT subquery, in the order of the ? markers.
        String[] param = {articleId, classroomId, articleId, classroomId};
        String sqlQuery = "SELECT CASE WHEN" +
                " (SELECT COUNT(*) FROM ConstructedResponseAnswer" +
                " WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NOT NULL) > 0" +
                " AND " +
                "(SELECT COUNT(*) FROM ConstructedResponseAnswer" +
                " WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NULL) > 0" +
                " THEN 1 ELSE 0 END AS hasRequestedRevision";

        cursor = contentResolver.query(uri, null, sqlQuery, param, null);
        if (cursor != null && cursor.getCount() > 0) {
            do {
                String hasRevision = cursor.getString(cursor.getColumnIndex("hasRequestedRevision"));
                // The CASE yields 1 or 0; the first 1 returns at once.
                if (hasRevision.equalsIgnoreCase("1")) {
                    return true;
                }
            } while(cursor.moveToNext());
        }

        cursor.close();

        return false;
    }

    /**
     * Counterpart of the revision check: true only when completed answers exist and no open answer
     * does. Example: two completed and zero open give 1; one completed and one open give 0.
     */
    public static boolean isResponseSubmitted(Context context, String articleId, String classroomId) {
        Cursor cursor;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        String[] param = {articleId, classroomId, articleId, classroomId};
        String sqlQuery = "SELECT CASE WHEN" +
                " (SELECT COUNT(*) FROM ConstructedResponseAnswer" +
                " WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NOT NULL) > 0" +
                " AND " +
                "(SELECT COUNT(*) FROM ConstructedResponseAnswer" +
                " WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NULL) <= 0" +
                " THEN 1 ELSE 0 END AS hasSubmitted";

        cursor = contentResolver.query(uri, null, sqlQuery, param, null);
        if (cursor != null && cursor.getCount() > 0) {
            do {
                String hasSubmitted = cursor.getString(cursor.getColumnIndex("hasSubmitted"));
                if (hasSubmitted.equalsIgnoreCase("1")) {
                    return true;
                }
            } while(cursor.moveToNext());
        }

        cursor.close();

        return false;
    }

    /**
     * Example: a 2-second session returns early, while a 5-second session by a student is queued
     * and, if the device is online, the whole queue is uploaded.
     */
    public static void addReadingTime(Context context, String articleId, String start, String end) {
        if (start == null || end == null) {
            return;
        }

        Log.d(TAG, "===== reading " + articleId + ": " + start + "-" + end + ": " + DateFormatter.getTimeDuration(start, end));

        if (DateFormatter.getTimeDuration(start, end) < 3000) {
            // Minimum duration to count is 3 seconds
            return;
        }

        // Only students (1) and teachers (2) report reading time
        if (AccountUtils.getUserRole(context) == AccountUtils.ROLE_STUDENT || AccountUtils.getUserRole(context) == AccountUtils.ROLE_TEACHER) {
            String userId = AccountUtils.getUserId(context);
            ReadingTime readingTime = new ReadingTime(userId, articleId, start, end);
            mReadingTimes.add(readingTime);

            // Offline, the record stays queued in memory, and a later online call uploads it along
            // with the rest.
            if (NetUtil.isOnline(context)) {
                uploadReadingTime(context);
            }
        }
    }

    /**
     * Serialises each queued record to JSON, hands it to a new ReadingSync, and removes it from
     * the queue once sync returns.
     */
    public static void uploadReadingTime(Context context) {
        if (mReadingTimes.isEmpty()) {
            return;
        }

        for (Iterator<ReadingTime> iter = mReadingTimes.iterator(); iter.hasNext(); ) {
            ReadingTime readingTime = iter.next();
            final String data = gson.toJson(readingTime);
            Log.d(TAG, data);
            new ReadingSync(context).sync(data);
            iter.remove();
        }
    }

    /**
     * Built fresh on each call; the Cookie header is added only for a non-empty stored cookie, so
     * without one a request carries only the content type and user agent.
     */
    public static HashMap<String, String> getHeader() {
        HashMap<String, String> headers = new HashMap<>();
        String cookie = AccountUtils.getCookie(mContext);
        if (cookie != null && !cookie.isEmpty()) {
            headers.put("Cookie", cookie);
        }

        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("User-Agent", "AndroidDratavik (" + mDeviceInfo + ")");

        return headers;
    }

    /**
     * Stores the token first, then passes it to DeviceSync.registerDevice together with the
     * current cookie.
     */
    public static void setFCMToken(String token) {
        Log.d(TAG, "setFCMToken()");
        AccountUtils.setDeviceToken(mContext, token);
        new DeviceSync(mContext, AccountUtils.getCookie(mContext)).registerDevice(token);
    }

    /**
     * Runs on a new thread because it polls until a token is available, then stores and registers
     * it through setFCMToken.
     */
    public static void registerFCMToken() {
        Log.d(TAG, "registerFCMToken()");

        (new Thread() {
            @Override
            public void run() {
                String token = FirebaseInstanceId.getInstance().getToken();
                Log.d(TAG, "registerFCMToken()::: " + token);

                // Retries with no delay until the token is non-null.
                while (token == null) {
                    token = FirebaseInstanceId.getInstance().getToken();
                }

                setFCMToken(token);
            }
        }).start();
    }

    /**
     * Clears the stored token at once on the caller's thread. The Firebase instance id is then
     * deleted on a new thread, because that call blocks on the network and may throw IOException.
     */
    public static void unregisterFCMToken() {
        Log.d(TAG, "unregisterFCMToken()");
        AccountUtils.setDeviceToken(mContext, null);

        (new Thread() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the caches and flags to their startup values. mOfflineIdSet and isDemo are not
     * touched here, so offline ids survive a reset.
     */
    public static void resetApp() {
        mLanguage = "en";
        mSection = "";
        mWriteSubmitted.clear();
        mPwSubmitted.clear();
        mOfflinePrompt.clear();
        mReadingTimes.clear();

        isSyncArticlesInProgress = false;
        isSyncUserInProgress = false;
    }

    /**
     * User data syncs only when signed in; the five global syncs run in every case, started one
     * after another.
     */
    public static void triggerRefresh(Context context) {
        if (AccountUtils.getSignInState(context)) {
            // Update account data
            new UserSync(context).sync();
        }

        // Update global data in all situations
        new ArticleCategorySync(context).sync();
        new ArticleSubjectSync(context).sync();
        new ClubSync(context).sync();
        new ContentRuleSync(context).sync();
        new FeaturedContentSync(context).sync();
    }

    public static void resetOfflinePrompt() {
        mOfflinePrompt.clear();
    }

    public static void setLanguage(String language) {
        mLanguage = language;
    }

    public static String getLanguage() {
        return mLanguage;
    }

    public static void setSection(String section) {
        mSection = section;
    }

    public static String getSection() {
        return mSection;
    }

    /**
     * On an empty set, stored ids are loaded from the provider before the new id is added, so the
     * new id joins them and does not replace them.
     */
    public static void addOfflineId(Context context, String articleId) {
        if (mOfflineIdSet.isEmpty()) {
            // Empty, let's prepare the set
            queryOfflineIds(context);
        }

        mOfflineIdSet.add(articleId);
    }

    /**
     * Same lazy loading as the single-id overload, then every id in resultSet is added.
     */
    public static void addOfflineId(Context context, HashSet<String> resultSet) {
        if (mOfflineIdSet.isEmpty()) {
            // Empty, let's prepare the set
            queryOfflineIds(context);
        }

        mOfflineIdSet.addAll(resultSet);
    }

    /**
     * While the set is empty each lookup queries the provider again, so with no stored articles
     * every call hits the database.
     */
    public static boolean isOfflineId(Context context, String articleId) {
        if (mOfflineIdSet.isEmpty()) {
            // Empty, let's prepare the set
            queryOfflineIds(context);
        }

        return mOfflineIdSet.contains(articleId);
    }

    /**
     * articleHeaderId is read as an int and stored as its decimal string, so the value 42 matches
     * a caller's "42".
     */
    private static void queryOfflineIds(Context context) {
        Cursor cursor;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        String sqlQuery = "SELECT articleHeaderId FROM ArticleHeaders";

        cursor = contentResolver.query(uri, null, sqlQuery, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            do {
                mOfflineIdSet.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("articleHeaderId"))));
            } while(cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Sets US English once the engine is ready; in both the success and failure cases it only logs
     * the outcome.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            int result = mTts.setLanguage(Locale.US);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "tts: This Language is not supported");
            } else {
                Log.d(TAG, "tts: onInit success");
            }
        } else {
            Log.e(TAG, "tts: Initilization Failed!");
        }
    }

    /**
     * Skipped when isDev, matching onCreate, which starts Fabric only when isDev is false.
     */
    public static void logError(String msg) {
        if (!isDev) {
            Crashlytics.log(msg);
        }
    }

    /**
     * 0 plays the wrong-answer sound, 1 the correct-answer sound and any other value the tada
     * sound; the previous player is reset and released first, so only one exists at a time.
     */
    public static void playSound(int soundType) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }

        if (soundType == 0) {
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.wrong_answer);
        } else if (soundType == 1) {
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.correct_answer);
        } else {
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.tada);
        }

        mMediaPlayer.start();
    }

    /**
     * Vibrates for duration milliseconds: API 26 and later use a one-shot effect at default
     * amplitude, older versions the millisecond overload. Lint's permission check is suppressed,
     * so the VIBRATE permission must be declared in the app manifest.
     */
    @SuppressLint("MissingPermission")
    public static void shakeIt(int duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            // Deprecated since v26
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
        }

    }
}
