/*
 * Fetches the signed-in user's record from the server and spreads it into local account settings,
 * analytics user parameters, the local database and a chain of other sync classes. sync drives the
 * full flow: its Volley listener stores name, email, id and role, uploads offline quiz answers and
 * written prompts, starts per-feature syncs, then hands database writes to MyApp.mExecutorService.
 * sync_me is a lighter check that only reports, through a local "msg_state" broadcast, whether the
 * account is authenticated and has a role defined. Each checkAndUpload method reads rows waiting
 * to be sent, groups them in a map, hands each entry to another sync class and then clears its
 * offline flag in AccountUtils.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.db.DratavikQueries;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.PostAnnotation;
import com.dratavik.android.provider.QuizResult;
import com.dratavik.android.provider.User;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.TrackingManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only a Context; everything it changes lives outside the instance, in AccountUtils, MyApp
 * statics, TrackingManager, the content provider and local broadcasts.
 */
public class UserSync {
    private static final String TAG = "UserSync";
    /**
     * Used for AccountUtils settings, content provider queries, local broadcasts and toasts, and
     * passed on to every sync class this class creates.
     */
    private final Context mContext;

    public UserSync(Context context) {
        mContext = context;
    }

    /**
     * Queues one request for the current user's record and returns at once; all storing and
     * follow-up syncs happen later in the listeners.
     */
    public void sync() {
        String syncUrl = "https://api.reader.example/v1/user/me/";
        Log.d(TAG, syncUrl);

        // Requests from sync and sync_me share this queue from MySingleton.
        RequestQueue requestQueue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<User> userRequest = new GsonRequest<>(syncUrl, User.class, MyApp.getHeader(),
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(final User user) {
                        // A null body or is_authenticated false skips everything below and goes to
                        // the else branch, which tracks "session_invalid" and broadcasts state 10.
                        if (user != null && user.is_authenticated) {
                            // Name and email are written only when non-empty, so a blank field
                            // from the server leaves the stored value in place.
                            if (user.name != null && !user.name.isEmpty()) {
                                AccountUtils.setUserName(mContext, user.name);
                            }

                            // When email is missing or empty, a username containing "@" is stored
                            // as the email instead; any other username leaves the stored email
                            // unchanged.
                            if (user.email != null && !user.email.isEmpty()) {
                                AccountUtils.setUserEmail(mContext, user.email);
                            }
                            else if (user.username != null && !user.username.isEmpty()
                                    && user.username.contains("@")) {
                                AccountUtils.setUserEmail(mContext, user.username);
                            }

                            // Role setup, ArticleLikeSync and ClassroomSync need an id; without
                            // one they are skipped, the profile steps below still run, and the
                            // background task returns before writing to the database.
                            if (user.id != null && !user.id.isEmpty()) {
                                String prevUserId = AccountUtils.getUserId(mContext);
                                // A null stored id, as on a first sync, passes through and is
                                // saved below; a stored id that differs from the server's stops
                                // the whole listener at the return below, after scheduling state
                                // 11.
                                if (prevUserId != null && !prevUserId.equals(user.id)) { //different user
                                    Log.d(TAG, "==== different userId");
                                    Runnable delayedST = new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent("msg_state");
                                            intent.putExtra("msg_state", 11);
                                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                        }
                                    };
                                    // new Handler() binds to the looper of the thread running this
                                    // listener; the broadcast goes out 6000 ms later and nothing
                                    // from this response is saved.
                                    Handler handlerST = new Handler();
                                    handlerST.postDelayed(delayedST, 6000);
                                    // Returning here also skips the profile uploads, PromptSync,
                                    // ConstructedAnswerSync and the background database writes.
                                    return;
                                }

                                AccountUtils.setUserId(mContext, user.id);
                                // The flag is true only while the role is stored and
                                // ArticleLikeSync and ClassroomSync are started; it is set false
                                // at the end of this block, and the teacher profile branch below
                                // also sets it false.
                                MyApp.isSyncUserInProgress = true;

                                // The role comes from the teacher field: null gives the student
                                // role, otherwise isParent chooses parent or teacher. Each case
                                // also sends a user_type of learner, student, parent or teacher to
                                // TrackingManager.
                                if (user.teacher == null) {
                                    AccountUtils.setUserRole(mContext, AccountUtils.ROLE_STUDENT);
                                    // Only ever sets the elementary flag true; a user who is not
                                    // elementary keeps whatever value was stored before.
                                    if (user.student != null && user.isElementary()) {
                                        AccountUtils.setUserElementary(mContext, true);
                                    }

                                    HashMap<String, String> userParams = new HashMap<String, String>();
                                    if(user.isLearner()) {
                                        userParams.put("user_type", "learner");
                                    }
                                    else {
                                        userParams.put("user_type", "student");
                                    }
                                    TrackingManager.setUserParams(userParams);

                                } else {
                                    HashMap<String, String> userParams = new HashMap<String, String>();
                                    if(user.isParent()) {
                                        AccountUtils.setUserRole(mContext, AccountUtils.ROLE_PARENT);

                                        userParams.put("user_type", "parent");
                                        TrackingManager.setUserParams(userParams);
                                    }
                                    else {
                                        AccountUtils.setUserRole(mContext, AccountUtils.ROLE_TEACHER);

                                        userParams.put("user_type", "teacher");
                                        TrackingManager.setUserParams(userParams);

                                        // Email verification is recorded only for the teacher role
                                        // and only as true.
                                        if (user.isVerified()) {
                                            AccountUtils.setEmailVerified(mContext, true);
                                        }
                                    }
                                }

                                new ArticleLikeSync(mContext).sync();

                                new ClassroomSync(mContext).sync();

                                MyApp.isSyncUserInProgress = false;

                            } //user.id

                            // The student profile steps run whenever getStudentProfileId gives a
                            // non-empty id, even when user.id was empty above. Offline quiz
                            // answers and written prompts are handed to their uploads before the
                            // student syncs are started.
                            final String profileId = user.getStudentProfileId();
                            if (profileId != null && !profileId.isEmpty()) {
                                AccountUtils.setProfileId(mContext, profileId);

                                AccountUtils.setSoftGrade(mContext, user.getSoftGrade());

                                checkAndUpload(profileId);

                                checkAndUploadPrompts();

                                // Reading time is uploaded only when the stored database version
                                // equals DratavikQueries.DATABASE_VERSION; any other stored
                                // version skips it, and the same test guards the second
                                // ReportingSync call below.
                                if(AccountUtils.getDBVersion(mContext) == DratavikQueries.DATABASE_VERSION) {
                                    MyApp.uploadReadingTime(mContext);
                                }

                                // For a student ReportingSync is started twice: once here with no
                                // arguments and once below with arguments when the version check
                                // passes.
                                new ReportingSync(mContext).sync();

                                new AnnotationSync(mContext).sync();

                                new StudentQuizSync(mContext).sync(profileId);

                                new StudentArticleSync(mContext).sync(profileId);

                                new StudentVocabularySync(mContext).sync();

                                if(AccountUtils.getDBVersion(mContext) == DratavikQueries.DATABASE_VERSION) {
                                    new ReportingSync(mContext).sync(null, "article_id", "reading_time");
                                }
                            }

                            // A teacher profile id also writes ProfileId; when both profile ids
                            // are present this runs second, so the teacher id is the one left
                            // stored. Broadcast state 3 follows.
                            final String teacherProfileId = user.getTeacherProfileId();
                            if (teacherProfileId != null && !teacherProfileId.isEmpty()) {
                                AccountUtils.setProfileId(mContext, teacherProfileId);

                                Intent intent = new Intent("msg_state");
                                intent.putExtra("msg_state", 3);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                MyApp.isSyncUserInProgress = false;
                            } //teacherProfileId

                            // These two syncs run for every authenticated response that got past
                            // the user id check, with or without a profile.
                            new PromptSync(mContext).sync();

                            new ConstructedAnswerSync(mContext).sync();

                            // The database work runs on MyApp.mExecutorService instead of the
                            // listener's thread; it captures the final user object, so it works on
                            // the same response.
                            MyApp.mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // collect the user ids already stored locally
                                    Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                    // The getList path takes raw SQL in the selection argument;
                                    // here it returns the userId of locally stored users,
                                    // collected into cIds.
                                    Cursor cursor = mContext.getContentResolver().query(uri, null, "SELECT userId FROM Users", null, null);
                                    Set<Integer> cIds = new HashSet<Integer>();
                                    if (cursor != null && cursor.getCount() > 0) {
                                        do {
                                            cIds.add(cursor.getInt(cursor.getColumnIndex("userId")));
                                        } while (cursor.moveToNext());
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                    // set user data
                                    if (user.id == null || user.id.isEmpty()) return;
                                    // user.id must parse as an int, or Integer.valueOf throws
                                    // NumberFormatException on this thread; an id of "42" is
                                    // looked up as 42 among the stored ints. A known id is
                                    // updated, an unknown one inserted.
                                    if (cIds.contains(Integer.valueOf(user.id))) {
                                        Uri uriaccount = Uri.parse("content://com.dratavik.android.dbprovider/userUpdate");
                                        // userUpdate takes its values only from the selection
                                        // arguments, built by getUpdatArgs.
                                        String[] argumentsaccount = user.getUpdatArgs();
                                        Cursor cursoraccount = mContext.getContentResolver().query(uriaccount, null, null, argumentsaccount, null);
                                        cursoraccount.close();

                                        // A StudentProfiles row is written only when teacher is
                                        // null: from getStudentProfileUpdateArgs when student is
                                        // present, from the empty variant when it is absent. A
                                        // teacher user gets no StudentProfiles write. The argument
                                        // array must follow the placeholder order, which ends with
                                        // userId for the WHERE clause.
                                        if (user.teacher == null && user.student != null) {
                                            Uri uriap = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                            String[] argumentsap = user.getStudentProfileUpdateArgs();
                                            Cursor cursorap = mContext.getContentResolver().query(uriap, null, "UPDATE StudentProfiles SET studentProfileId = ?, softGradeLevel = ?, isRestricted = ?, isElementary = ?, learnerSignup = ? WHERE userId = ?", argumentsap, null);
                                            cursorap.close();
                                        } else if (user.teacher == null && user.student == null) {
                                            Uri uriap = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                            String[] argumentsap = user.getEmptyStudentProfileUpdateArgs();
                                            Cursor cursorap = mContext.getContentResolver().query(uriap, null, "UPDATE StudentProfiles SET studentProfileId = ?, softGradeLevel = ?, isRestricted = ?, isElementary = ?, learnerSignup = ? WHERE userId = ?", argumentsap, null);
                                            cursorap.close();
                                        }
                                    } else {
                                        cIds.add(Integer.valueOf(user.id)); //add it to list
                                        Uri uriaccount = Uri.parse("content://com.dratavik.android.dbprovider/userInsert");
                                        String[] argumentsaccount = user.getInsertArgs();
                                        Cursor cursoraccount = mContext.getContentResolver().query(uriaccount, null, null, argumentsaccount, null);
                                        cursoraccount.close();

                                        // The insert's placeholder order differs from the update:
                                        // studentProfileId, userId, then softGradeLevel,
                                        // isRestricted, isElementary and learnerSignup, so the
                                        // insert argument builders must follow this order.
                                        if (user.teacher == null && user.student != null) {
                                            Uri uriap = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                            String[] argumentsap = user.getStudentProfileInsertArgs();
                                            Cursor cursorap = mContext.getContentResolver().query(uriap, null, "INSERT INTO StudentProfiles (studentProfileId, userId, softGradeLevel, isRestricted, isElementary, learnerSignup) VALUES(?, ?, ?, ?, ?, ?)", argumentsap, null);
                                            cursorap.close();
                                        } else if (user.teacher == null && user.student == null) {
                                            Uri uriap = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                            String[] argumentsap = user.getEmptyStudentProfileInsertArgs();
                                            Cursor cursorap = mContext.getContentResolver().query(uriap, null, "INSERT INTO StudentProfiles (studentProfileId, userId, softGradeLevel, isRestricted, isElementary, learnerSignup) VALUES(?, ?, ?, ?, ?, ?)", argumentsap, null);
                                            cursorap.close();
                                        }
                                    }

                                    // A non-empty license list is bulk-inserted through
                                    // bulkInsertUpdate, skipped if getCVArray_License returns
                                    // null; a null or empty list deletes every row in Licenses, so
                                    // the table follows the server.
                                    if(user.licenses != null && !user.licenses.isEmpty()) {
                                        Uri uriLicense = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                        ContentValues cvs[] = user.getCVArray_License();
                                        if(cvs != null) mContext.getContentResolver().bulkInsert(uriLicense, cvs);
                                    }
                                    else {
                                        Uri uriLicense = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                        Cursor cursorLicense = mContext.getContentResolver().query(uriLicense, null, "DELETE FROM Licenses", null, null);
                                        cursorLicense.close();
                                    }

                                    // The pro and power_words flags are then recomputed from the
                                    // same list, whether or not it was empty.
                                    refreshLicenses(user.licenses);

                                    // AuthTokenSync starts last, after the user and license rows
                                    // are written, still on the executor thread.
                                    AuthTokenSync sync = new AuthTokenSync(mContext);
                                    sync.sync(user.id);
                                }
                            });
                        } else {
                            Log.e(TAG, "is_authenticated false");
                            TrackingManager.trackEvent("session_invalid");
                            Intent intent = new Intent("msg_state");
                            intent.putExtra("msg_state", 10);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only logs and shows a toast; unlike sync_me, no "msg_state"
                // broadcast is sent, so receivers waiting on a state get none.
                Log.e(TAG, error.toString());
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });

        // Volley's DefaultRetryPolicy here sets a 30000 ms timeout and one retry; with a backoff
        // multiplier of 1 the retry's timeout grows by 30000 ms to 60000 ms.
        userRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        requestQueue.add(userRequest);
    }

    /**
     * Both flags start false and are set true only by a matching license whose start and end dates
     * pass DateFormatter.isBetweenDates, so a null list, an empty list or only out-of-range
     * licenses clear both. Products compare case-insensitively, so "PRO" counts as pro; other
     * products are ignored. Each license needs a non-null product or the comparison throws.
     */
    private void refreshLicenses(List<User.License_> licenseList) {
        boolean has_pro_license = false;
        boolean has_powerwords_license = false;
        if(licenseList != null && !licenseList.isEmpty()) { //has license
            for (User.License_ license : licenseList) {
                if (license.product.equalsIgnoreCase("pro")) {
                    if(DateFormatter.isBetweenDates(license.dateStarts, license.dateEnds)) {
                        has_pro_license = true;
                    }
                }
                else if(license.product.equalsIgnoreCase("power_words")) {
                    if(DateFormatter.isBetweenDates(license.dateStarts, license.dateEnds)) {
                        has_powerwords_license = true;
                    }
                }
            }
        }

        AccountUtils.setProLicense(has_pro_license);
        AccountUtils.setPowerwordsLicense(has_powerwords_license);
    }

    /**
     * Calls the same endpoint as sync but stores nothing; it broadcasts state 18 when the
     * authenticated user has any role defined, 19 when not, and 10 when the user is not
     * authenticated or the request fails.
     */
    public void sync_me() {
        String syncUrl = "https://api.reader.example/v1/user/me/";
        Log.d(TAG, syncUrl);

        RequestQueue requestQueue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<User> userRequest = new GsonRequest<>(syncUrl, User.class, MyApp.getHeader(),
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(final User user) {
                        if (user != null && user.is_authenticated) {
                            if (user.has_any_role_defined) {
                                Intent intent = new Intent("msg_state");
                                intent.putExtra("msg_state", 18);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                            else {
                                Intent intent = new Intent("msg_state");
                                intent.putExtra("msg_state", 19);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        } else {
                            Log.e(TAG, "is_authenticated false");
                            TrackingManager.trackEvent("session_invalid");
                            Intent intent = new Intent("msg_state");
                            intent.putExtra("msg_state", 10);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // Unlike sync, a failed request here also broadcasts state 10 before the toast.
                Intent intent = new Intent("msg_state");
                intent.putExtra("msg_state", 10);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });

        // Same retry policy as sync: 30000 ms timeout and one retry.
        userRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        requestQueue.add(userRequest);
    }

    /**
     * Rows for the given profile carry a quizId, that quiz's answer count, its dates and one
     * answer each. A null or empty result only clears the offline quiz flag. Every quiz becomes
     * one QuizResult, serialized with MyApp.gson and sent through its own QuizResultSync.
     */
    public void checkAndUpload(String profileId) {
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizzesToBeSynchedSelect");
        String[] arguments = new String[] {profileId};
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, arguments, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            AccountUtils.setOfflineQuiz(mContext, false);
            return;
        }

        Map<String, QuizResult> results = new HashMap<>();
        // Holds the next answer slot per quizId; the first row of a quiz fills slot 0 and stores 1
        // here.
        Map<String, Integer> indexes = new HashMap<>(); //index for each quiz id

        try {
            do {
                String myQuizId = cursor.getString(cursor.getColumnIndex("quizId"));

                if (!results.containsKey(myQuizId)) {
                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                    QuizResult item = new QuizResult(count);
                    // quizId, answerValue and quizQuestionId are read as strings and must parse as
                    // ints, or Integer.valueOf throws; the finally block still closes the cursor.
                    item.quiz_id = Integer.valueOf(myQuizId);
                    item.date_started = cursor.getString(cursor.getColumnIndex("dateStarted"));
                    item.dateCompleted = cursor.getString(cursor.getColumnIndex("dateCompleted"));

                    item.answers[0].value = Integer.valueOf(cursor.getString(cursor.getColumnIndex("answerValue")));
                    item.answers[0].date_answered = cursor.getString(cursor.getColumnIndex("dateAnswered"));
                    item.answers[0].quiz_question_id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("quizQuestionId")));
                    results.put(myQuizId, item);
                    indexes.put(myQuizId, 1);
                }
                else {
                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                    QuizResult item = results.get(myQuizId);
                    // The slot is the running row number modulo that row's count: with count 3 and
                    // four rows for one quiz, the rows land in slots 0, 1, 2 and then 3 % 3 = 0,
                    // so the fourth overwrites the first. count must be non-zero here or the
                    // modulo throws.
                    int indexOfmyQuizId = indexes.get(myQuizId);
                    item.answers[indexOfmyQuizId % count].value = Integer.valueOf(cursor.getString(cursor.getColumnIndex("answerValue")));
                    item.answers[indexOfmyQuizId % count].date_answered = cursor.getString(cursor.getColumnIndex("dateAnswered"));
                    item.answers[indexOfmyQuizId % count].quiz_question_id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("quizQuestionId")));
                    results.put(myQuizId, item);
                    indexes.put(myQuizId, indexOfmyQuizId + 1);
                }
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        // Upload order follows HashMap iteration, not cursor order.
        for (String quizId : results.keySet()) {
            Log.d(TAG, "offline quiz to sync");
            QuizResult value = results.get(quizId);
            String jsonString = MyApp.gson.toJson(value);
            new QuizResultSync(mContext).sync(jsonString);
        }

        // The flag is cleared once every QuizResultSync call has been started, without waiting for
        // their results.
        AccountUtils.setOfflineQuiz(mContext, false);
    }

    /**
     * Reads every annotation with synchStatus 1, builds a PostAnnotation per row and posts each
     * through AnnotationSync.post with its annotationId, then clears the offline annotation flag;
     * a null or empty result only clears the flag.
     */
    public void checkAndUploadAnnotations() {
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        Cursor cursor = mContext.getContentResolver().
                query(uri, null, "SELECT * FROM Annotations WHERE synchStatus = 1", null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            AccountUtils.setOfflineAnnotation(mContext, false);
            return;
        }

        Map<String, PostAnnotation> annots = new HashMap<>();

        try {
            do {
                // Rows are keyed by mAnnotationId, so two rows with the same value leave only the
                // later one; the id sent with the post comes from the separate annotationId
                // column.
                String id = cursor.getString(cursor.getColumnIndex("mAnnotationId"));

                String userId = cursor.getString(cursor.getColumnIndex("userId"));
                String text = cursor.getString(cursor.getColumnIndex("text"));
                String penName = cursor.getString(cursor.getColumnIndex("penName"));
                String articleId = cursor.getString(cursor.getColumnIndex("articleId"));
                int offset = cursor.getInt(cursor.getColumnIndex("offset"));
                int length = cursor.getInt(cursor.getColumnIndex("length"));

                PostAnnotation annot = new PostAnnotation(userId, text, penName, articleId, offset, length);
                String date_created = cursor.getString(cursor.getColumnIndex("dateCreated"));
                String date_modified = cursor.getString(cursor.getColumnIndex("dateModified"));
                annot.date_created = date_created;
                annot.date_modified = date_modified;

                annot.id = cursor.getString(cursor.getColumnIndex("annotationId"));
                annots.put(id, annot);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        // Post order follows HashMap iteration, and the flag below is cleared once all posts are
        // started.
        for (PostAnnotation annotation : annots.values()) {
            Log.d(TAG, "offline annotations to sync");
            String jsonPayload = MyApp.gson.toJson(annotation);
            new AnnotationSync(mContext).post(jsonPayload, annotation.id);
        }

        AccountUtils.setOfflineAnnotation(mContext, false);
    }

    /**
     * Reads every written prompt answer waiting to be sent, builds one map per row as the JSON
     * body and hands it to PromptSync.sync with its id and completion date; a null or empty result
     * only clears the offline write flag.
     */
    public void checkAndUploadPrompts() {
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/studentWritesToBeSynchedSelect");
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            AccountUtils.setOfflineWrite(mContext, false);
            return;
        }

        Map<String, Object> results = new HashMap<>();
        try {
            do {
                String id = cursor.getString(cursor.getColumnIndex("constructedResponseAnswerId"));
                String promptId = cursor.getString(cursor.getColumnIndex("constructedResponsePromptId"));
                String answer = cursor.getString(cursor.getColumnIndex("text"));
                String date_modified = cursor.getString(cursor.getColumnIndex("dateModified"));
                String date_completed = cursor.getString(cursor.getColumnIndex("dateCompleted"));
                String articleId = cursor.getString(cursor.getColumnIndex("articleId"));
                String classroomId = cursor.getString(cursor.getColumnIndex("classroomId"));
                String studentId = cursor.getString(cursor.getColumnIndex("studentId")); //no need for uploading
                HashMap<String, Object> item = new HashMap<>();
                item.put("date_modified", date_modified);
                item.put("classroom_id", classroomId);
                item.put("prompt_id", promptId);
                item.put("article_id", articleId);
                item.put("text", answer);
                // A non-empty stored dateCompleted only decides whether the key is present; the
                // value sent is DateFormatter.getTimestamp0(), not the stored date.
                if(date_completed != null && !date_completed.isEmpty()) {
                    item.put("date_completed", DateFormatter.getTimestamp0());
                }
                // id is added only when non-empty, so a row without one reaches PromptSync.sync
                // below with a null id.
                if(id != null && !id.isEmpty()) {
                    item.put("id", id);
                }
                // Entries are keyed by classroomId joined to articleId. A later row with the same
                // pair replaces the earlier one, so only the last row per classroom and article is
                // uploaded. A separator keeps pairs such as "1","23" and "12","3" apart.
                results.put(classroomId + "|" + articleId, item);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        for (String key : results.keySet()) {
            Log.d(TAG, "offline prompts to sync");
            // The cast holds because every value put in results is the HashMap built for a row
            // above.
            HashMap<String, Object> value = (HashMap<String, Object>) results.get(key);
            String id = null;
            String date_completed = null;
            if(value.containsKey("id")) {
                id = (String)value.get("id");
            }
            if(value.containsKey("date_completed")) {
                date_completed = (String)value.get("date_completed");
            }
            // The JSON body still contains id and date_completed when present, besides their being
            // passed separately.
            String jsonString = MyApp.gson.toJson(value);
            Log.d(TAG, "offline prompts " + jsonString);
            new PromptSync(mContext).sync(jsonString, id, date_completed);
        }

        // As in the other uploads, the flag is cleared once the PromptSync calls are started, not
        // when they finish.
        AccountUtils.setOfflineWrite(mContext, false);
    }
}
