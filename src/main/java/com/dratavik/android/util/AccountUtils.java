/*
 * Keeps the signed-in user's account, licence, sync and display settings as typed key-value pairs
 * in the one SharedPreferences instance returned by MyApp.getSharedPreferences(), which every
 * method here reads or writes. Most settings have a key constant plus a static getter and setter.
 * Getters return a fixed default when the key is absent. Setters commit with apply(), which
 * updates the in-memory values at once and writes to disk in the background. resetUser clears the
 * per-user keys in one pass but leaves the database, screen and device-spec keys in place. The
 * class keeps no state of its own beyond constants, so its methods can be called in any order.
 */
package com.dratavik.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratavik.android.MyApp;

import java.util.HashSet;
import java.util.Set;

/**
 * Each key is only ever written here with one value type. SharedPreferences throws
 * ClassCastException when a key is read with a getter of a different type, so a new accessor for
 * an existing key must keep that key's type.
 */
public class AccountUtils {
    /**
     * Tag for Log calls; setCookie is the only method in this class that logs.
     */
    private static final String TAG = AccountUtils.class.getSimpleName();
    /**
     * These four keys are private, so the cookie, init, synced and sign-in entries are reached
     * only through the accessors below and resetUser.
     */
    private static final String PREF_COOKIE = "cookie";
    private static final String PREF_APP_INIT = "init";
    private static final String PREF_APP_INIT_SYNCED = "init_synced";
    private static final String PREF_APP_SIGNIN = "signin";
    /**
     * The key strings below are the names under which values are stored. Changing one makes its
     * getter return the default on every existing install, because the old entry is no longer
     * looked up.
     */
    public static final String PREF_APP_NEW_COOKIE = "new_cookie";
    public static final String PREF_APP_USER_NAME = "user_name";
    public static final String PREF_APP_USER_EMAIL = "user_email";
    public static final String PREF_APP_USER_ID = "user_id";
    /**
     * The stored name is spelled "elementory" and must stay that way, or values already saved
     * under it stop being found.
     */
    public static final String PREF_APP_USER_ELEMENTARY = "elementory";
    public static final String PREF_APP_PROFILE_ID = "profile_id";
    public static final String PREF_APP_SOFTGRADE = "softgrade";
    public static final String PREF_APP_OFFLINE_QUIZ = "quiz_offline";
    public static final String PREF_APP_OFFLINE_WRITE = "write_offline";
    public static final String PREF_APP_OFFLINE_ANNOTATION = "annotation_offline";
    public static final String PREF_APP_IS_STUDENT = "is_student";
    public static final String PREF_APP_QUIZ_TIP = "quiz_tip";
    public static final String PREF_APP_USER_ROLE = "role";
    public static final String PREF_APP_USER_ROLE_DETAIL = "role_detail";
    public static final String PREF_APP_USER_PRO_LICENSE = "pro_license";
    public static final String PREF_APP_USER_POWERWORDS_LICENSE = "powerwords_license";
    public static final String PREF_APP_LATEST_PUBLISH_DATE = "latest_publish_date";
    public static final String PREF_APP_SYNC_DATE = "sync_date";
    public static final String PREF_APP_SYNC_QUIZ_DATE = "sync_quiz_date";
    public static final String PREF_APP_SYNC_VOCABULARY_DATE = "sync_vocabulary_date";
    public static final String PREF_APP_SYNC_ASSIGNMENT_DATE = "sync_assignment_date";
    public static final String PREF_APP_SYNC_PROMPT_DATE = "sync_prompt_date";
    public static final String PREF_APP_SYNC_PROMPT_ANSWER_DATE = "sync_prompt_answer_date";
    public static final String PREF_APP_SYNC_ANNOTATION_DATE = "sync_annotation_date";
    /**
     * Read with a default of 1 in getDBVersion, unlike most int keys here, which default to 0.
     */
    public static final String PREF_APP_DB_VERSION = "db_version";
    public static final String PREF_APP_EMAIL_VERIFIED = "email_verified";
    public static final String PREF_APP_DB_INDEX = "db_index";
    public static final String PREF_APP_DB_INDEX_OFFSET = "db_index_offset";
    public static final String PREF_APP_DB_TOCLEAN = "db_toclean";
    public static final String PREF_APP_SCREEN_SIZE = "screen_size";
    public static final String PREF_APP_LOW_SPECS = "low_specs";
    public static final String PREF_FONT_SIZE = "font_size";
    public static final String PREF_APP_FEED_STORE = "feed_store";
    public static final String PREF_HIDE_ARTICLEHEADERS = "hide_articleHeaders";
    public static final String PREF_LIKE_ARTICLEHEADERS = "like_articleHeaders";
    public static final String PREF_APP_DEVICE_TOKEN = "device_token";
    public static final String PREF_STUDENT_REPORT = "student_report";
    public static final String PREF_APP_AUTH_TOKEN = "auth_token";
    public static final String PREF_APP_AUTO_SAVED_HINT = "auto_saved";
    public static final String PREF_APP_DOWNLOAD_ALLWORK = "download_allwork";
    /**
     * The stored name is spelled "imcomplete_assignment"; it must be kept as written for values
     * already saved to be read back.
     */
    public static final String PREF_APP_INCOMPLETE_ASSIGNMENT = "imcomplete_assignment";

    /**
     * Role codes are stored as plain ints under PREF_APP_USER_ROLE. getUserRole's default of 0
     * equals ROLE_UNKNOWN, so a role that was never set, or was cleared by resetUser, reads as
     * unknown.
     */
    public static final int ROLE_UNKNOWN = 0;
    public static final int ROLE_STUDENT = 1;
    public static final int ROLE_TEACHER = 2;
    public static final int ROLE_PARENT = 3;
    public static final int ROLE_GUEST = 4;

    /**
     * Its value 5 continues the numbering after ROLE_GUEST, so it differs from every role code.
     * getUserRoleDetail returns 0 when nothing is stored, not this value.
     */
    public static final int ROLE_DETAIL_NOCLASSROOM = 5;

    /**
     * Returns null when no cookie has been stored, including after resetUser removes it, so
     * callers must handle null.
     */
    public static String getCookie(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_COOKIE, null);
    }

    /**
     * Always returns true. apply() reports no result, so true does not mean the disk write
     * succeeded. Passing null for value makes putString act as a remove, so getCookie returns null
     * again.
     */
    public static boolean setCookie(Context context, String value) {
        // Logs a fixed message only; the cookie value itself is not written to the log.
        Log.d(TAG, "Set cookie");
        SharedPreferences editor = MyApp.getSharedPreferences();
        // apply() updates the in-memory map before it returns, so a getCookie call made right
        // after sees the new value even though the disk write finishes later.
        editor.edit().putString(PREF_COOKIE, value).apply();
        editor.edit().apply();
        return true;
    }

    /**
     * Reads false both when the flag was never set and after resetUser removes it.
     */
    public static boolean getIsNewCookie(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_NEW_COOKIE, false);
    }

    public static void setIsNewCookie(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_NEW_COOKIE, value).apply();
        editor.edit().apply();
    }

    /**
     * The init and init-synced flags are separate keys. resetUser removes both, so each reads
     * false again afterwards.
     */
    public static boolean getInitState(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_INIT, false);
    }

    public static void setInitState(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_INIT, value).apply();
        editor.edit().apply();
    }

    public static boolean getInitSynced(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_INIT_SYNCED, false);
    }

    public static void setInitSynced(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_INIT_SYNCED, value).apply();
        editor.edit().apply();
    }

    /**
     * Unlike the init flags, this key is not removed by resetUser, so a true value set here stays
     * set across a reset.
     */
    public static boolean getCleanState(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_DB_TOCLEAN, false);
    }

    public static void setCleanState(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_DB_TOCLEAN, value).apply();
        editor.edit().apply();
    }

    /**
     * False by default and after resetUser. This flag is stored apart from the cookie, so the two
     * can disagree if only one of them is updated.
     */
    public static boolean getSignInState(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_SIGNIN, false);
    }

    public static void setSignInState(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_SIGNIN, value).apply();
        editor.edit().apply();
    }

    /**
     * As with every string setter here, passing null removes the entry, and getUserName then
     * returns null as if the name had never been set.
     */
    public static void setUserName(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_USER_NAME, value).apply();
        editor.edit().apply();
    }

    public static String getUserName(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_USER_NAME, null);
    }

    public static void setUserEmail(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_USER_EMAIL, value).apply();
        editor.edit().apply();
    }

    public static String getUserEmail(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_USER_EMAIL, null);
    }

    /**
     * The id is stored as a String, so callers holding a numeric id convert it first. getUserId
     * returns null, not 0, when the id is absent.
     */
    public static void setUserId(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_USER_ID, value).apply();
        editor.edit().apply();
    }

    public static String getUserId(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_USER_ID, null);
    }

    /**
     * Stored under the "elementory" key and removed by resetUser; the getter reads false when
     * absent.
     */
    public static void setUserElementary(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_USER_ELEMENTARY, value).apply();
        editor.edit().apply();
    }

    public static boolean getUserElementary(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_USER_ELEMENTARY, false);
    }

    public static void setProfileId(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_PROFILE_ID, value).apply();
        editor.edit().apply();
    }

    public static String getProfileId(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_PROFILE_ID, null);
    }

    /**
     * Stored as a String. resetUser also writes it as a String, through String.valueOf, so any
     * reader must use getString and parse the value itself.
     */
    public static void setSoftGrade(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SOFTGRADE, value).apply();
        editor.edit().apply();
    }

    /**
     * Returns null only if the key was never written. After resetUser it returns the text form of
     * Constants.DEFAULT_GRADE_LEVEL rather than null.
     */
    public static String getSoftGrade(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SOFTGRADE, null);
    }

    /**
     * The quiz, writing and annotation offline flags are three independent keys. Each defaults to
     * false and each is removed by resetUser.
     */
    public static void setOfflineQuiz(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_OFFLINE_QUIZ, value).apply();
        editor.edit().apply();
    }

    public static boolean getOfflineQuiz(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_OFFLINE_QUIZ, false);
    }

    public static void setOfflineWrite(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_OFFLINE_WRITE, value).apply();
        editor.edit().apply();
    }

    public static boolean getOfflineWrite(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_OFFLINE_WRITE, false);
    }

    public static void setOfflineAnnotation(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_OFFLINE_ANNOTATION, value).apply();
        editor.edit().apply();
    }

    public static boolean getOfflineAnnotation(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_OFFLINE_ANNOTATION, false);
    }

    /**
     * False until set. resetUser removes it, so the flag starts over at false after a reset.
     */
    public static void setQuizTipped(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_QUIZ_TIP, value).apply();
        editor.edit().apply();
    }

    public static boolean getQuizTipped(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_QUIZ_TIP, false);
    }

    /**
     * Accepts any int without checking it against the ROLE_ constants, and getUserRole returns
     * whatever int was stored.
     */
    public static void setUserRole(Context context, int value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putInt(PREF_APP_USER_ROLE, value).apply();
        editor.edit().apply();
    }

    public static int getUserRole(Context context) {
        return MyApp.getSharedPreferences().getInt(PREF_APP_USER_ROLE, 0);
    }

    public static void setUserRoleDetail(Context context, int value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putInt(PREF_APP_USER_ROLE_DETAIL, value).apply();
        editor.edit().apply();
    }

    public static int getUserRoleDetail(Context context) {
        return MyApp.getSharedPreferences().getInt(PREF_APP_USER_ROLE_DETAIL, 0);
    }

    /**
     * Takes no Context, unlike most setters here. Both licence flags default to false, and
     * resetUser removes both.
     */
    public static void setProLicense(boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_USER_PRO_LICENSE, value).apply();
        editor.edit().apply();
    }

    public static boolean getProLicense() {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_USER_PRO_LICENSE, false);
    }

    public static void setPowerwordsLicense(boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_USER_POWERWORDS_LICENSE, value).apply();
        editor.edit().apply();
    }

    public static boolean getPowerwordsLicense() {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_USER_POWERWORDS_LICENSE, false);
    }

    /**
     * Stored as an opaque string that this class never parses; the getter returns null until a
     * value is set.
     */
    public static void setLatestPublishDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_LATEST_PUBLISH_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getLatestPublishDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_LATEST_PUBLISH_DATE, null);
    }

    /**
     * Sync dates are kept as strings that this class neither parses nor compares. Each sync getter
     * returns null until its own setter has been called, and again after resetUser.
     */
    public static void setSyncDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SYNC_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getSyncDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SYNC_DATE, null);
    }

    public static void setSyncQuizDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SYNC_QUIZ_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getSyncQuizDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SYNC_QUIZ_DATE, null);
    }

    public static void setSyncVocabularyDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SYNC_VOCABULARY_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getSyncVocabularyDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SYNC_VOCABULARY_DATE, null);
    }

    public static void setSyncAssignmentDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SYNC_ASSIGNMENT_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getSyncAssignmentDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SYNC_ASSIGNMENT_DATE, null);
    }

    public static void setSyncPromptDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SYNC_PROMPT_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getSyncPromptDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SYNC_PROMPT_DATE, null);
    }

    /**
     * Uses a Pref prefix unlike the sibling sync setters, but it stores to
     * PREF_APP_SYNC_PROMPT_ANSWER_DATE in the same way, and resetUser removes that key with the
     * other sync dates.
     */
    public static void setPrefAppSyncPromptAnswerDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SYNC_PROMPT_ANSWER_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getPrefAppSyncPromptAnswerDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SYNC_PROMPT_ANSWER_DATE, null);
    }

    public static void setSyncAnnotationDate(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_SYNC_ANNOTATION_DATE, value).apply();
        editor.edit().apply();
    }

    public static String getSyncAnnotationDate(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_SYNC_ANNOTATION_DATE, null);
    }

    /**
     * Defaults to 1, not 0, so a store with no version recorded reads as version 1. resetUser
     * leaves this key alone, so the value survives a reset.
     */
    public static int getDBVersion(Context context) {
        return MyApp.getSharedPreferences().getInt(PREF_APP_DB_VERSION, 1);
    }

    public static void setDBVersion(Context context, int value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putInt(PREF_APP_DB_VERSION, value).apply();
        editor.edit().apply();
    }

    /**
     * Reads false when absent. resetUser removes it together with the other account keys.
     */
    public static boolean getEmailVerified(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_EMAIL_VERIFIED, false);
    }

    public static void setEmailVerified(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_EMAIL_VERIFIED, value).apply();
        editor.edit().apply();
    }

    /**
     * This index key is a boolean flag, while the offset beside it is an int. They default to
     * false and 0, and resetUser keeps both.
     */
    public static boolean getDBIndex(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_DB_INDEX, false);
    }

    public static void setDBIndex(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_DB_INDEX, value).apply();
        editor.edit().apply();
    }

    public static int getDBIndexOffset(Context context) {
        return MyApp.getSharedPreferences().getInt(PREF_APP_DB_INDEX_OFFSET, 0);
    }

    public static void setDBIndexOffset(Context context, int value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putInt(PREF_APP_DB_INDEX_OFFSET, value).apply();
        editor.edit().apply();
    }

    /**
     * Defaults to 1 when unset. resetUser does not remove it, so the value outlives the signed-in
     * user.
     */
    public static int getScreenSize(Context context) {
        return MyApp.getSharedPreferences().getInt(PREF_APP_SCREEN_SIZE, 1);
    }

    public static void setScreenSize(Context context, int value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putInt(PREF_APP_SCREEN_SIZE, value).apply();
        editor.edit().apply();
    }

    /**
     * Like the screen size, this flag is not cleared by resetUser and defaults to false.
     */
    public static boolean getIsLowSpecs(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_LOW_SPECS, false);
    }

    public static void setIsLowSpecs(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_LOW_SPECS, value).apply();
        editor.edit().apply();
    }

    /**
     * Defaults to 0. Unlike the screen size, it is removed by resetUser, so the font size returns
     * to 0 after a reset.
     */
    public static int getFontSize(Context context) {
        return MyApp.getSharedPreferences().getInt(PREF_FONT_SIZE, 0);
    }

    public static void setFontSize(Context context, int value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putInt(PREF_FONT_SIZE, value).apply();
        editor.edit().apply();
    }

    /**
     * Holds a single string; the getter returns null when nothing is stored or after resetUser.
     */
    public static String getFeedStore(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_FEED_STORE, null);
    }

    public static void setFeedStore(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_FEED_STORE, value).apply();
        editor.edit().apply();
    }

    /**
     * Returns a fresh empty HashSet when the key is absent. When the key is present, the returned
     * set belongs to SharedPreferences and must not be modified in place. To change it, copy it
     * into a new set, edit the copy, and pass that copy to setHiddenArticleHeaderSet.
     */
    public static Set<String> getHiddenArticleHeaderSet(Context context) {
        return MyApp.getSharedPreferences().getStringSet(PREF_HIDE_ARTICLEHEADERS, new HashSet<String>());
    }

    public static void setHiddenArticleHeaderSet(Context context, Set<String> set) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putStringSet(PREF_HIDE_ARTICLEHEADERS, set).apply();
        editor.edit().apply();
    }

    /**
     * Follows the same rule as the hidden set: the stored set must not be changed in place, so
     * edit a copy and pass it to setLikeArticleHeaderSet.
     */
    public static Set<String> getLikeArticleHeaderSet(Context context) {
        return MyApp.getSharedPreferences().getStringSet(PREF_LIKE_ARTICLEHEADERS, new HashSet<String>());
    }

    public static void setLikeArticleHeaderSet(Context context, Set<String> set) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putStringSet(PREF_LIKE_ARTICLEHEADERS, set).apply();
        editor.edit().apply();
    }

    public static void setDeviceToken(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_DEVICE_TOKEN, value).apply();
        editor.edit().apply();
    }

    public static String getDeviceToken(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_DEVICE_TOKEN, null);
    }

    /**
     * The whole report is kept as one string under a single key; the getter returns null when
     * absent.
     */
    public static void setStudentReport(Context context, String str) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_STUDENT_REPORT, str).apply();
        editor.edit().apply();
    }

    public static String getStudentReport(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_STUDENT_REPORT, null);
    }


    /**
     * Passing null removes the token. resetUser also removes it, so getAuthToken returns null
     * after a reset.
     */
    public static void setAuthToken(Context context, String value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putString(PREF_APP_AUTH_TOKEN, value).apply();
        editor.edit().apply();
    }

    public static String getAuthToken(Context context) {
        return MyApp.getSharedPreferences().getString(PREF_APP_AUTH_TOKEN, null);
    }

    /**
     * Defaults to false and is removed by resetUser.
     */
    public static boolean getAutoSaveHintPreference(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_AUTO_SAVED_HINT, false);
    }

    public static void setAutoSaveHintPreference(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_AUTO_SAVED_HINT, value).apply();
        editor.edit().apply();
    }

    /**
     * Defaults to false; resetUser removes the key along with the other per-user flags.
     */
    public static boolean getDownloadAllwork(Context context) {
        return MyApp.getSharedPreferences().getBoolean(PREF_APP_DOWNLOAD_ALLWORK, false);
    }

    public static void setDownloadAllwork(Context context, boolean value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putBoolean(PREF_APP_DOWNLOAD_ALLWORK, value).apply();
        editor.edit().apply();
    }

    /**
     * Stored as an int. It defaults to 0 when absent, including after resetUser.
     */
    public static int getIncompleteAssignment(Context context) {
        return MyApp.getSharedPreferences().getInt(PREF_APP_INCOMPLETE_ASSIGNMENT, 0);
    }

    public static void setIncompleteAssignment(Context context, int value) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().putInt(PREF_APP_INCOMPLETE_ASSIGNMENT, value).apply();
        editor.edit().apply();
    }

    /**
     * Each key is cleared with its own edit and apply. The changes therefore become visible in
     * memory one at a time, in this order, and a reader on another thread may see some keys
     * cleared and others not yet. The database version, index, index offset, clean flag, screen
     * size and low-specs keys are not touched here, so they outlive the user.
     */
    public static void resetUser(Context context) {
        SharedPreferences editor = MyApp.getSharedPreferences();
        editor.edit().remove(PREF_APP_INIT).apply();
        editor.edit().remove(PREF_APP_INIT_SYNCED).apply();
        editor.edit().remove(PREF_APP_SIGNIN).apply();
        editor.edit().remove(PREF_COOKIE).apply();
        // Font size is cleared here, though the screen size and low-specs keys are kept.
        editor.edit().remove(PREF_FONT_SIZE).apply();
        editor.edit().remove(PREF_APP_NEW_COOKIE).apply();
        editor.edit().remove(PREF_APP_USER_NAME).apply();
        editor.edit().remove(PREF_APP_USER_EMAIL).apply();
        editor.edit().remove(PREF_APP_USER_ID).apply();
        editor.edit().remove(PREF_APP_PROFILE_ID).apply();
        // Softgrade is set to the default grade rather than removed, so getSoftGrade returns that
        // value in text form, not null, after a reset.
        editor.edit().putString(PREF_APP_SOFTGRADE, String.valueOf(Constants.DEFAULT_GRADE_LEVEL)).apply();
        editor.edit().remove(PREF_APP_USER_ROLE).apply();
        editor.edit().remove(PREF_APP_USER_ROLE_DETAIL).apply();
        editor.edit().remove(PREF_APP_USER_ELEMENTARY).apply();
        editor.edit().remove(PREF_APP_USER_PRO_LICENSE).apply();
        editor.edit().remove(PREF_APP_USER_POWERWORDS_LICENSE).apply();
        editor.edit().remove(PREF_APP_EMAIL_VERIFIED).apply();
        editor.edit().remove(PREF_APP_OFFLINE_QUIZ).apply();
        editor.edit().remove(PREF_APP_OFFLINE_WRITE).apply();
        editor.edit().remove(PREF_APP_OFFLINE_ANNOTATION).apply();
        editor.edit().remove(PREF_APP_QUIZ_TIP).apply();
        editor.edit().remove(PREF_APP_LATEST_PUBLISH_DATE).apply();
        editor.edit().remove(PREF_APP_SYNC_DATE).apply();
        editor.edit().remove(PREF_APP_SYNC_QUIZ_DATE).apply();
        editor.edit().remove(PREF_APP_SYNC_VOCABULARY_DATE).apply();
        editor.edit().remove(PREF_APP_SYNC_ASSIGNMENT_DATE).apply();
        editor.edit().remove(PREF_APP_SYNC_PROMPT_DATE).apply();
        editor.edit().remove(PREF_APP_SYNC_PROMPT_ANSWER_DATE).apply();
        editor.edit().remove(PREF_APP_SYNC_ANNOTATION_DATE).apply();
        editor.edit().remove(PREF_APP_DEVICE_TOKEN).apply();
        editor.edit().remove(PREF_APP_AUTH_TOKEN).apply();
        editor.edit().remove(PREF_APP_AUTO_SAVED_HINT).apply();
        editor.edit().remove(PREF_APP_INCOMPLETE_ASSIGNMENT).apply();
        editor.edit().remove(PREF_APP_FEED_STORE).apply();
        editor.edit().remove(PREF_APP_DOWNLOAD_ALLWORK).apply();
        editor.edit().remove(PREF_HIDE_ARTICLEHEADERS).apply();
        editor.edit().remove(PREF_LIKE_ARTICLEHEADERS).apply();
        editor.edit().remove(PREF_STUDENT_REPORT).apply();
        editor.edit().apply();
    }

}
