/*
 * Checks that a quiz attempt, a written answer and an annotation saved while the device is offline
 * reach the server once connectivity returns. The helpers write rows through the app's content
 * provider with synchStatus "1" and raise the matching AccountUtils offline flag, imitating the
 * screens that normally store them. The test signs in, goes offline, stores all three items and
 * then goes online again. It then waits for the local rows to show they were sent, checks the
 * server's copies, checks that the flags are cleared, and checks that the quiz answers were
 * re-linked.
 */
package com.dratavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dratavik.android.provider.QuizResult;
import com.dratavik.android.provider.StudentQuiz;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

import static com.dratavik.android.AppRunner.http;
import static com.dratavik.android.SyncTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Work stored while offline goes up when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTest {

    private static final String URI = "content://com.dratavik.android.dbprovider/";
    private Context mContext;

    @Before
    public void setUp() {
        // Touching the server first makes sure it is running before the app reaches it, and
        // forgetting cached preferences keeps this run's sign-in and offline flags separate from
        // earlier tests.
        AppRunner.server();
        AppRunner.forgetCachedPreferences();
        mContext = AppRunner.app();
    }

    /** The system's connectivity change: the new network state, then the broadcast. */
    private void network(boolean online) {
        // Offline here is a network info in the DISCONNECTED state, not a null one, so the app has
        // to read the state rather than only test for a missing network.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The shadowed state changes nothing alone; receivers react only to this
        // CONNECTIVITY_ACTION broadcast, so the state has to be set first.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.settle(200);
    }

    /** A quiz submitted offline, stored as the article screen stores it. */
    private void storeQuiz(ContentResolver resolver) {
        // Two answer slots, filled in below for questions 11201 and 11202 of quiz 1120.
        QuizResult result = new QuizResult(2);
        result.quiz_id = 1120;
        result.date_started = DateFormatter.getTimestamp();
        result.dateCompleted = DateFormatter.getTimestamp();
        result.answers[0].quiz_question_id = 11201;
        result.answers[0].value = 112011;
        result.answers[0].date_answered = DateFormatter.getTimestamp();
        result.answers[1].quiz_question_id = 11202;
        result.answers[1].value = 112021;
        result.answers[1].date_answered = DateFormatter.getTimestamp();
        // The provider takes the quiz row as selection arguments of the studentQuizInsert query.
        // args[1] is the quiz id that the answers are stored under until the upload assigns the
        // server's attempt id.
        String[] args = result.getInsertArgs("501", "1");
        resolver.query(Uri.parse(URI + "studentQuizInsert"), null, null, args, null).close();
        // Each answer comes as one joined string. Splitting it on StudentQuiz.strSeparator gives
        // the argument array for one studentQuizAnswerInsert query.
        for (String item : result.getAnswersInsertArgs(args[1], "1")) {
            resolver.query(Uri.parse(URI + "studentQuizAnswerInsert"), null, null, item.split(StudentQuiz.strSeparator), null).close();
        }
        // Without this flag the stored rows would sit unsent, since the test later expects the
        // upload to clear it.
        AccountUtils.setOfflineQuiz(mContext, true);
    }

    /** A written answer submitted offline, stored as the article screen stores it. */
    private void storeWriting(ContentResolver resolver) {
        String now = DateFormatter.getTimestamp0();
        // The 12 arguments fill the ten columns and then the subselect. The answer id is null, the
        // prompt is 450, three timestamps follow, the article is 101, the classroom 300, the
        // student 501 and synchStatus is "1". The final "101" and "300" let the subselect copy
        // mConstructedResponseAnswerId from the newest row for that article and classroom.
        resolver.query(Uri.parse(URI + "insertUpdate"), null, "INSERT OR REPLACE INTO ConstructedResponseAnswer (constructedResponseAnswerId, "
                        + "constructedResponsePromptId, text, dateCreated, dateModified, dateCompleted, articleId, classroomId, studentId, "
                        + "synchStatus,  mConstructedResponseAnswerId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT mConstructedResponseAnswerId "
                        + "FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC LIMIT 1))",
                new String[]{null, "450", "Tomatoes, because they grow fast.", now, now, now, "101", "300", "501", "1", "101", "300"}, null).close();
        AccountUtils.setOfflineWrite(mContext, true);
    }

    /** An annotation saved offline, stored as the annotation screen stores it. */
    private void storeAnnotation(ContentResolver resolver) {
        String now = DateFormatter.getTimestamp0();
        // The 13 arguments fill article 101, user 1, offset 41, length 20, pen "blue", the text,
        // two timestamps and synchStatus "1". The last four repeat article, user, offset and
        // length, so an unsent annotation already at that span (annotationId IS NULL) keeps its
        // mAnnotationId.
        resolver.query(Uri.parse(URI + "insertUpdate"), null, "INSERT OR REPLACE INTO Annotations (articleId, userId, offset, length, "
                        + "penName, text, dateCreated, dateModified, synchStatus, mAnnotationId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT "
                        + "mAnnotationId FROM Annotations WHERE articleId = ? AND userId = ? AND offset = ? AND length = ? AND annotationId IS NULL))",
                new String[]{"101", "1", "41", "20", "blue", "Ask about the bees.", now, now, "1", "101", "1", "41", "20"}, null).close();
        AccountUtils.setOfflineAnnotation(mContext, true);
    }

    @Test
    public void quizWritingAndAnnotationStoredOfflineGoUpWhenTheNetworkReturns() throws IOException {
        AppRunner.signIn("student1", "student-pass");
        // The session cookie is read while still online; the later direct server reads use it.
        String cookie = AccountUtils.getCookie(mContext);
        network(false);
        ContentResolver resolver = mContext.getContentResolver();
        storeQuiz(resolver);
        storeWriting(resolver);
        storeAnnotation(resolver);

        // Going online must start the upload of everything stored; no other call in the test sends
        // it.
        network(true);
        // Sent rows show synchStatus 0, and the annotation gains a server annotationId. The poll
        // waits up to 15000 for all three before checking the server.
        assertTrue(AppRunner.idleUntil(() -> rows("SELECT * FROM StudentQuizzes WHERE synchStatus = 0 AND quizId = 1120").size() == 1
                && rows("SELECT * FROM ConstructedResponseAnswer WHERE synchStatus = 0 AND articleId = 101").size() == 1
                && rows("SELECT * FROM Annotations WHERE annotationId IS NOT NULL AND articleId = 101 AND offset = 41").size() == 1, 15000));
        // The server lists the attempt only if the upload posted it for student 501.
        assertTrue(http("GET", "/v1/student/501/quiz", cookie, null).contains("\"quiz_id\":\"1120\""));
        assertTrue(http("GET", "/v1/constructedresponseanswer", cookie, null).contains("Tomatoes, because they grow fast."));
        assertTrue(http("GET", "/v1/annotation?article_id=101", cookie, null).contains("Ask about the bees."));
        // After a successful upload, all three offline flags must be false.
        assertFalse(AccountUtils.getOfflineQuiz(mContext) || AccountUtils.getOfflineWrite(mContext) || AccountUtils.getOfflineAnnotation(mContext));
        // The answers move from the quiz id they were stored under to the server's id of the attempt.
        assertEquals(rows("SELECT studentQuizId FROM StudentQuizzes WHERE quizId = 1120").toString(),
                rows("SELECT DISTINCT studentQuizId FROM StudentQuizAnswers WHERE quizQuestionId IN (11201, 11202)").toString());
    }
}
