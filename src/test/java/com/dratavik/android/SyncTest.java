/*
 * Runs the app's sync jobs against AppRunner's server and checks the results as database rows read
 * through the app's content provider. The helpers turn query results into "col=value|col=value"
 * strings, count a table's rows and collect msg_state broadcasts. Server-side changes are made
 * over HTTP with sessions from AppRunner.serverSession, followed by AppRunner.signIn or a new
 * launch via startLogo. Every LogoActivity started is kept in mLogos and destroyed in tearDown,
 * after each test. The tests cover the launch catalog, student and teacher refreshes, a stale
 * session, article download, reading time, a parent account and quiz deletion.
 */
package com.dratavik.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.dratavik.android.activity.LogoActivity;
import com.dratavik.android.sync.ArticleHeaderSync;
import com.dratavik.android.util.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sync jobs against the replacement server: launch refresh, account refreshes, session loss,
 * article download and reading time.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Context mContext;
    /**
     * Controllers of every LogoActivity started in the current test, destroyed in order by
     * tearDown.
     */
    private final List<ActivityController<LogoActivity>> mLogos = new ArrayList<>();

    @Before
    public void setUp() {
        AppRunner.server();
        AppRunner.forgetCachedPreferences();
        AppRunner.setFreeSpace(1L << 30);
        mContext = AppRunner.app();
    }

    /**
     * The launcher screen hands over to the next screen in a cleared task, so the system ends it;
     * end it here too, or its receiver would start the app again in a later test of this class.
     */
    @After
    public void tearDown() {
        for (ActivityController<LogoActivity> logo : mLogos) {
            logo.pause().stop().destroy();
        }
    }

    private void startLogo() {
        mLogos.add(Robolectric.buildActivity(LogoActivity.class).setup());
    }

    /** The rows of a query through the app's provider, each row as "col=value|col=value". */
    static List<String> rows(String sql, String... args) {
        // The getList URI runs the given SQL with args as bind values.
        Cursor c = AppRunner.app().getContentResolver().query(
                Uri.parse("content://com.dratavik.android.dbprovider/getList"), null, sql, args, null);
        List<String> out = new ArrayList<>();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined with "|", and a null value appears as "null" because
                    // StringBuilder appends a null String that way. For example, quiz 1130 with no
                    // completion date gives "quizId=1130|dateCompleted=null".
                    sb.append(i == 0 ? "" : "|").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                out.add(sb.toString());
            } while (c.moveToNext());
        }
        // A null cursor or an empty result gives an empty list, so callers that call get(0) throw
        // on no rows.
        if (c != null) {
            c.close();
        }
        return out;
    }

    static int count(String table) {
        // The one row reads "n=<count>", so substring(2) drops "n=": for example "n=3" gives 3.
        // The table name is concatenated into the SQL as given.
        return Integer.parseInt(rows("SELECT COUNT(*) AS n FROM " + table).get(0).substring(2));
    }

    /** Collects the msg_state extras of the app's local broadcasts with this action. */
    static List<Integer> states(String action) {
        // The list is returned live and fills as broadcasts arrive, so states must be called
        // before the work it watches. A missing extra is recorded as -1.
        final List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppRunner.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("msg_state", -1));
            }
        }, new IntentFilter(action));
        return states;
    }

    @Test
    public void launchRefreshStoresTheCatalog() {
        startLogo();
        // Waits for the whole catalog from one launch: 3 categories, 3 subjects, 1 reading club, 2
        // content rules and 2 featured sets.
        assertTrue(AppRunner.idleUntil(() -> count("Categories") == 3 && count("Subjects") == 3
                && count("ReadingClubs") == 1 && count("ContentRules") == 2 && count("FeaturedContentSets") == 2, 10000));
        assertEquals("categoryId=2|name=Kids|slug=kids", rows("SELECT categoryId, name, slug FROM Categories WHERE displayOrder = 2").get(0));
        assertEquals("name=Technology", rows("SELECT name FROM Subjects WHERE subjectId = 2").get(0));
        assertEquals("classroomId=300|name=Story Club|badgeId=1", rows("SELECT classroomId, name, badgeId FROM ReadingClubs").get(0));
        assertEquals("tagId=7|title=Green Ideas", rows("SELECT tagId, title FROM ContentRules WHERE type = 'TextSet'").get(0));
        assertEquals("type=library|searchQuery=required_tag=green-ideas",
                rows("SELECT type, searchQuery FROM FeaturedContentSets WHERE slug = 'green-ideas'").get(0));
    }

    @Test
    public void studentRefreshFillsTheAccountAndASecondOneUpdatesRows() throws IOException {
        // Work the student did on another device: a quiz in progress, an article read, a like, a power word.
        String other = AppRunner.serverSession("student1", "student-pass");
        AppRunner.http("POST", "/v1/studentquiz", other, "{\"quiz_id\":1130,\"date_started\":\"2024-09-20T10:00:00Z\","
                + "\"answers\":[{\"quiz_question_id\":11301,\"value\":113011,\"date_answered\":\"2024-09-20T10:01:00Z\"}]}");
        AppRunner.http("POST", "/v1/studentarticle", other, "{\"article_id\":101}");
        AppRunner.http("POST", "/v1/articlelike", other, "{\"article_id\":120}");
        String activities = AppRunner.http("GET", "/v1/student-vocabulary-activity", other, null);
        // (?s) lets ".*?" cross line breaks; the regex skips lazily to the first "id": and keeps
        // its digits. For example, [{"id":42,...}] gives "42". If no "id": appears, replaceAll
        // returns the text unchanged.
        String activityId = activities.replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
        AppRunner.http("POST", "/v1/student-vocabulary-answer", other, "{\"answer_choice_id\":\"30010\",\"activity_id\":\"" + activityId + "\"}");

        AppRunner.signIn("student1", "student-pass");
        assertTrue(AppRunner.idleUntil(() -> count("StudentQuizAnswers") == 1 && count("StudentArticles") == 1
                && count("Assignments") == 2 && count("ConstructedResponseAnswerReview") == 1 && count("Annotations") == 1
                && count("StudentVocabularyAnswers") == 1 && count("ConstructedResponsePrompt") == 2
                && AccountUtils.getStudentReport(mContext) != null, 15000));
        assertEquals("studentProfileId=501|firstName=Sam", rows("SELECT studentProfileId, firstName FROM Users WHERE userId = 1").get(0));
        assertEquals("studentProfileId=501|softGradeLevel=5", rows("SELECT studentProfileId, softGradeLevel FROM StudentProfiles").get(0));
        assertEquals("classroomId=300|accessCode=READ5A", rows("SELECT classroomId, accessCode FROM Classrooms").get(0));
        // The like posted for article 120 is stored as its article header, 12.
        assertEquals("[12]", AccountUtils.getLikeArticleHeaderSet(mContext).toString());
        // The quiz was only started on the other device, so dateCompleted is still null.
        assertEquals("quizId=1130|dateCompleted=null", rows("SELECT quizId, dateCompleted FROM StudentQuizzes").get(0));
        assertEquals("articleId=101|isCorrect=1", rows("SELECT articleId, isCorrect FROM StudentVocabularyActivities "
                + "JOIN StudentVocabularyAnswers USING (studentVocabularyActivityId)").get(0));
        assertEquals("annotationId=490", rows("SELECT annotationId FROM Annotations").get(0));
        assertEquals("constructedResponseAnswerId=470|score=3", rows("SELECT a.constructedResponseAnswerId, score "
                + "FROM ConstructedResponseAnswer a JOIN ConstructedResponseAnswerReview USING (constructedResponseAnswerId)").get(0));
        // Saved so the second refresh can be shown to change the view date.
        String viewed = rows("SELECT dateLastViewed FROM StudentArticles").get(0);

        // Meanwhile the teacher edits an assignment and the student finishes the quiz and rereads on the other device.
        String teacher = AppRunner.serverSession("teacher1", "teacher-pass");
        AppRunner.http("POST", "/v1/article-header-classroom/", teacher, "{\"classroom\":{\"id\":300},\"header\":{\"id\":10},"
                + "\"date_assigned\":\"2024-09-03T13:00:00Z\",\"date_hidden\":null,\"instructions\":\"Quiz by Friday.\"}");
        AppRunner.http("POST", "/v1/studentquiz", other, "{\"quiz_id\":1130,\"dateCompleted\":\"2024-09-21T10:05:00Z\","
                + "\"answers\":[{\"quiz_question_id\":11301,\"value\":113010,\"date_answered\":\"2024-09-21T10:01:00Z\"},"
                + "{\"quiz_question_id\":11302,\"value\":113020,\"date_answered\":\"2024-09-21T10:02:00Z\"}]}");
        AppRunner.http("POST", "/v1/studentarticle", other, "{\"article_id\":101}");

        // The next start refreshes the account.
        AccountUtils.setInitState(mContext, true);
        startLogo();
        // Waits for all three server changes: the completed quiz, the new instructions and a
        // changed view date.
        assertTrue(AppRunner.idleUntil(() -> rows("SELECT dateCompleted FROM StudentQuizzes WHERE dateCompleted IS NOT NULL").size() == 1
                && rows("SELECT * FROM Assignments WHERE instructions = 'Quiz by Friday.'").size() == 1
                && !rows("SELECT dateLastViewed FROM StudentArticles").get(0).equals(viewed), 15000));
        // The counts match the first refresh, so the second refresh updated existing rows. For
        // example, question 11301's answer went from 113011 to 113010.
        assertEquals(1, count("Classrooms"));
        assertEquals(2, count("Assignments"));
        assertEquals(1, count("StudentQuizzes"));
        assertEquals(1, count("StudentArticles"));
        assertEquals("answerValue=113010", rows("SELECT answerValue FROM StudentQuizAnswers WHERE quizQuestionId = 11301").get(0));
    }

    @Test
    public void aStudentRefreshWithNothingNewStillSaysTheSyncIsDone() {
        AppRunner.http("POST", "/v1/studentarticle", AppRunner.serverSession("student1", "student-pass"), "{\"article_id\":101}");
        AppRunner.signIn("student1", "student-pass");
        assertTrue(AppRunner.idleUntil(() -> count("StudentArticles") == 1, 15000));

        // the next start finds the article stored and nothing new on the server
        List<Integer> states = states("msg_state");
        AccountUtils.setInitState(mContext, true);
        startLogo();
        // State 3 must be broadcast even though the refresh finds nothing new to store.
        assertTrue(AppRunner.idleUntil(() -> states.contains(3), 15000));
    }

    @Test
    public void teacherRefreshSetsTheRoleAndBringsClassroomsAndPrompts() {
        List<Integer> states = states("msg_state");
        AppRunner.signIn("teacher1", "teacher-pass");
        // A teacher refresh brings both classrooms, 300 and 301, both prompts, 450 and 451, both
        // teacher links and one answer review.
        assertTrue(AppRunner.idleUntil(() -> count("Classrooms") == 2 && count("ConstructedResponsePrompt") == 2
                && count("ClassroomsTeachers") == 2 && count("ConstructedResponseAnswerReview") == 1, 15000));
        assertEquals(2, AccountUtils.getUserRole(mContext));
        assertEquals("601", AccountUtils.getProfileId(mContext));
        // The same state 3 as a student refresh is broadcast when the teacher refresh is done.
        assertTrue(states.contains(3));
        assertEquals("[classroomId=300|accessCode=READ5A, classroomId=301|accessCode=SCI6B]",
                rows("SELECT classroomId, accessCode FROM Classrooms ORDER BY classroomId").toString());
        assertEquals("[constructedResponsePromptId=450|teacherId=601, constructedResponsePromptId=451|teacherId=601]",
                rows("SELECT constructedResponsePromptId, teacherId FROM ConstructedResponsePrompt ORDER BY 1").toString());
    }

    @Test
    public void aStaleSessionMakesTheAppSignOut() {
        // A signed-in, initialised app at database version 61 whose cookie the server no longer
        // accepts.
        AccountUtils.setCookie(mContext, "sessionid=expired");
        AccountUtils.setSignInState(mContext, true);
        AccountUtils.setInitState(mContext, true);
        AccountUtils.setDBVersion(mContext, 61);
        List<Integer> states = states("msg_state");
        startLogo();
        AppRunner.awaitStarted(5000);
        // State 10 is broadcast on the refused session, followed by the sign-in problem toast and
        // a cleared cookie.
        assertTrue(AppRunner.idleUntil(() -> states.contains(10), 10000));
        assertEquals("There was a problem logging in.  Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(AccountUtils.getCookie(mContext));
    }

    @Test
    public void articleDownloadStoresHeadersArticlesQuizzesPowerWordsAndTextures() {
        // Downloads header 10 in "en" through sync, then headers 12 and 13 through fetch.
        new ArticleHeaderSync(mContext).sync("10", "en", false);
        new ArticleHeaderSync(mContext).fetch(new HashSet<>(Arrays.asList("12", "13")));
        // Counted by id: a feed opened by an earlier test of this class may still be storing headers.
        String articles = "SELECT articleId FROM Articles WHERE articleHeaderId IN (10, 12, 13)";
        // Question ids of the quizzes on those articles, plus those whose quizId is itself one of
        // the article ids.
        String questions = "SELECT quizQuestionId FROM QuizQuestions WHERE quizId IN (SELECT quizId FROM Quizzes WHERE articleId IN ("
                + articles + ")) OR quizId IN (" + articles + ")";
        // Header 10 has three articles, for grades 3, 5 and 8, so headers 12 and 13 bring the
        // other 4 of the 7. Each article needs a quiz and style textures, and the questions and
        // choices total 22 and 68.
        assertTrue(AppRunner.idleUntil(() -> rows(articles).size() == 7 && rows("SELECT * FROM Quizzes WHERE articleId IN (" + articles + ")").size() == 7
                && rows(questions).size() == 22 && rows("SELECT * FROM QuizQuestionChoices WHERE quizQuestionId IN (" + questions + ")").size() == 68
                && rows("SELECT * FROM ArticleWords WHERE articleId IN (101, 120)").size() == 4
                && rows("SELECT DISTINCT articleId FROM ArticleStyleTextures WHERE articleId IN (" + articles + ")").size() == 7, 15000));
        assertEquals("[gradeLevel=3, gradeLevel=5, gradeLevel=8]",
                rows("SELECT gradeLevel FROM Articles WHERE articleHeaderId = 10 ORDER BY articleId").toString());
        assertEquals("[questionType=vocabulary_association|word=harvest, questionType=vocabulary_example|word=harvest]",
                rows("SELECT questionType, word FROM QuizQuestions JOIN ArticleWords USING (articleWordId) "
                        + "WHERE articleWordId = 2001 ORDER BY quizQuestionId").toString());
        assertEquals("availableGradeLevels=3,5,8|spanishArticleHeaderId=11",
                rows("SELECT availableGradeLevels, spanishArticleHeaderId FROM ArticleHeaders WHERE articleHeaderId = 10").get(0));
        assertEquals("[choices=4]", rows("SELECT COUNT(*) AS choices FROM QuizQuestionChoices WHERE quizQuestionId = 11001").toString());
        // Ranges are stored as start,length-looking pairs joined by "|", for example 0,145 then
        // 146,162, exactly as this row must read.
        assertEquals("kind=p|ranges=0,145|146,162|309,173", rows("SELECT kind, ranges FROM ArticleStyleTextures WHERE articleId = 101").get(0));
    }

    @Test
    public void readingTimeOfThreeSecondsIsPostedAndTwoSecondsIsNot() throws IOException {
        AppRunner.signIn("student1", "student-pass");
        // 2.999 seconds of reading for article 102 is not stored, while exactly 3.000 seconds for
        // article 101 is, so only one ReadingTime row appears, with readingTime 3.
        MyApp.addReadingTime(mContext, "102", "2024-09-20T10:00:00.000Z", "2024-09-20T10:00:02.999Z");
        MyApp.addReadingTime(mContext, "101", "2024-09-20T10:00:00.000Z", "2024-09-20T10:00:03.000Z");
        assertTrue(AppRunner.idleUntil(() -> count("ReadingTime") == 1, 10000));
        assertEquals("articleId=101|readingTime=3", rows("SELECT * FROM ReadingTime").get(0));
        // The server reports 3.0 for article 101 under student 501, which shows the stored row was
        // posted.
        assertEquals("200 {\"scope\":{\"student_id\":501},\"data\":[{\"article_id\":101,\"reading_time\":3.0}]}",
                AppRunner.http("GET", "/v2/reporting/?dimensions=article_id&measures=reading_time", AccountUtils.getCookie(mContext), null));
    }

    @Test
    public void aParentWithoutClassroomsGetsRoleThreeAndTheOldClassroomsAreCleared() {
        // Puts classroom 999 in place before sign-in so the test can show that it is removed. The
        // cursor from insertUpdate is closed at once.
        mContext.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate"), null,
                "INSERT INTO Classrooms (classroomId, name) VALUES (?, ?)", new String[]{"999", "Old class"}, null).close();
        AppRunner.signIn("parent1", "parent-pass");
        // A parent without classrooms gets role detail 5 and role 3, and every classroom row is
        // cleared, 999 included.
        assertTrue(AppRunner.idleUntil(() -> AccountUtils.getUserRoleDetail(mContext) == 5, 10000));
        assertEquals(3, AccountUtils.getUserRole(mContext));
        assertEquals(0, count("Classrooms"));
    }

    @Test
    public void anArchivedQuizIsDeletedByItsQuizIdOnly() {
        for (String quiz : new String[]{"1130", "1131"}) {
            // The first argument is "7" + quiz, for example "71130", and the second is the quiz id
            // itself; one row is inserted for each quiz.
            mContext.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/studentQuizInsert"), null, null,
                    new String[]{"7" + quiz, quiz, "", "", "501", "0"}, null).close();
        }
        // Deleting with "1130" leaves only quiz 1131, so the delete matched the quiz id and not
        // the "71130" value in the first argument.
        mContext.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/studentQuizDelete"), null, null,
                new String[]{"1130"}, null).close();
        assertEquals("[quizId=1131]", rows("SELECT quizId FROM StudentQuizzes").toString());
    }
}
