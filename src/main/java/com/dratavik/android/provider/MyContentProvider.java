/*
 * Serves the app's local SQLite database through a ContentProvider whose single-segment URIs act
 * as named commands rather than resource paths. query maps each URI code to a fixed SQL statement,
 * or runs caller-supplied SQL for the pass-through codes, then positions the cursor and fires
 * change notifications; several of these statements are INSERT, UPDATE or DELETE run through
 * rawQuery. insert and bulkInsert both funnel into doInsert, which picks a statement by which
 * ContentValues key is present and binds that key's value, split on __,__, as positional
 * arguments. bulkInsert wraps many doInsert calls in one transaction, then sends local broadcasts
 * and updates values kept through AccountUtils. Writes touching classrooms, assignments, reading
 * clubs or student articles notify the getClasses URI and schedule a debounced recount of
 * incomplete assignments on a Timer.
 */
package com.dratavik.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dratavik.android.MyApp;
import com.dratavik.android.db.DratavikDB;
import com.dratavik.android.util.AccountUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Dratavik content provider
 *
 * 1. query for front end data to display:
 *      return the one to one relationship, e.g. assignments, or queries that need only data from one table
 * 2. insert and bulk insert
 *      takes in an array of strings that is from the backend data. The array contains all the required field values for insert or update query. We also
 *      use the delimiter value to deal with the case where the one to many relationship has many tables on the '''many''' side
 *      Example: in ArticleHeaderSubject, user input a list like this:  key0__,__key1
 */
public class MyContentProvider extends ContentProvider {
    /**
     * Log tag taken from the simple class name, used by every Log call in this class.
     */
    private static final String TAG = MyContentProvider.class.getSimpleName();
    private static final String PROVIDER_NAME = "com.dratavik.android.dbprovider";

    // this is the name of the key, the content is delimited by __,__
    private static final String INSERT_ARTICLE_HEADERS = "insertArticleHeaders";
    /**
     * Unlike the other keys this value is not split: it is one articleHeaderId bound to the delete
     * of that header's subject links, and tableName stays null for it.
     */
    private static final String DELETE_SUBJECTS = "deleteSubjects";
    /**
     * Value holds articleHeaderId and subjectId joined by __,__, matching the two placeholders of
     * the ArticleHeaderSubjects insert.
     */
    private static final String INSERT_SUBJECTS = "insertSubjects";
    /**
     * Value carries the ten Articles columns in order, articleId first; that first field also
     * becomes the last segment of the URI doInsert returns.
     */
    private static final String INSERT_ARTICLES = "insertArticles";
    /**
     * Value holds quizId and articleId, in that order.
     */
    private static final String INSERT_QUIZZES = "insertQuizzes";
    /**
     * Value holds the seven QuizQuestions columns; INSERT_ARTICLE_WORD_QUESTIONS writes the same
     * table with one extra column.
     */
    private static final String INSERT_QUIZ_QUESTIONS = "insertQuizQuestions";
    private static final String INSERT_ARTICLE_WORD_QUESTIONS = "insertArticleWordQuestions";
    /**
     * The public keys below are built by callers outside this class; each value must list its
     * fields in the column order of the matching statement in doInsert.
     */
    public static final String INSERT_QUIZ_QUESTION_CHOICES = "insertQuizQuestionChoices";
    public static final String INSERT_VOCABULARY_ACTIVITIES = "insertVocabularyActivities";
    public static final String INSERT_VOCABULARY_ANSWERS = "insertVocabularyAnswers";
    /**
     * Key for ArticleWords rows: five fields, articleWordId first and articleId last.
     */
    public static final String ARTICLE_WORDS_WRITE_QUERY = "articleWordsWriteQuery";

    /**
     * Text set keys; each value is one __,__ joined record for its table.
     */
    public static final String INSERT_TEXTSET ="insertTextSet";
    public static final String INSERT_TEXTSET_ARTICLEHEADER = "insertTextSetsArticleHeader";
    public static final String INSERT_TEXTSET_TAG = "insertTextSetTag";
    public static final String INSERT_CONTENT_RULE = "insertContentRule";
    /**
     * Value holds articleId and readingTime; the ReadingTime statement replaces any conflicting
     * row.
     */
    public static final String INSET_READING_TIME = "insertReadingTime";
    /**
     * Each INSERT_TEXTURE record adds a row; a DELETE_TEXTURE value is the articleId whose texture
     * rows are all removed.
     */
    public static final String INSERT_TEXTURE = "insertTexture";
    public static final String DELETE_TEXTURE = "deleteTexture";
    /**
     * Value holds the twelve Annotations fields, annotationId first and synchStatus last.
     */
    public static final String INSERT_ANNOTATION = "insertAnnotation";

    /**
     * Column name read from the cursor that bulkInsert builds when collecting hidden article
     * headers; it must match the selected column.
     */
    public static final String ARTICLE_HEADER_ID = "articleHeaderId";

    // for Reading like click statement
    public static final String LIKE_ARTICLE_HEADER_QUERY = "articleLikeUpdate";
    /**
     * Matched in doInsert; the same literal strings are tested again after execSQL, so these
     * writes also refresh getClasses observers.
     */
    public static final String STUDENT_ARTICLE_UPDATE = "studentArticleUpdate";
    public static final String STUDENT_ARTICLE_INSERT = "studentArticleInsert";

    /**
     * URI codes: each int is registered with a path in the static block and switched on in query
     * or bulkInsert; the values must stay distinct, since duplicate case labels would not compile.
     */
    private static final int getMaxDatePublished = 1;
    private static final int getArticleHeaders = 2;
    /**
     * Used only by bulkInsert; after its transaction it also notifies getArticleHeaders and
     * broadcasts a sync state.
     */
    private static final int insertHeadersAndArticles = 5;
    private static final int getArticle = 6;

    // 7, 8 for 1 to 1 relation, but distinguish from insert clauses, put here
    // for user data
    private static final int userInsert = 7;
    /**
     * Write codes served by query: the statement runs through rawQuery with selectionArgs as its
     * values.
     */
    private static final int userUpdate = 8;

    // for classroom data
    private static final int classroomInsert = 9;
    private static final int classroomUpdate = 10;

    // for assignment
    private static final int assignmentInsert = 11;
    private static final int assignmentUpdate = 12;

    // inputing student quiz result
    private static final int studentQuizInsert = 13;
    private static final int studentQuizUpdate = 14;

    // inputing student quiz article detail result
    private static final int studentArticleInsert = 15;
    private static final int studentArticleUpdate = 16;

    // definitions for insert of student quiz answers
    private static final int studentQuizAnswerInsert = 17;
    private static final int studentQuizAnswerUpdate = 18;
    private static final int studentQuizAnswerValueUpdate = 19;

    // fetch the class list
    private static final int getClasses = 20;
    /**
     * Answers in two modes chosen from selectionArgs: one classroom's assignments or the student's
     * recent reads.
     */
    private static final int getAssignments = 21;

    /**
     * Reporting codes; their statements take no placeholders.
     */
    private static final int getQuizStats = 22;
    private static final int getSummary = 23;
    private static final int getTextSetDatePublished = 24;

    /**
     * Selects rows still waiting to be sent, identified by a non-zero synchStatus.
     */
    private static final int studentQuizzesToBeSynchedSelect = 25;
    private static final int studentQuizDelete = 26;
    private static final int readingClubWrite = 27;
    private static final int getCategories = 28;
    private static final int getFeaturedContent = 29;
    private static final int featuredContentSetUpdate = 30;
    private static final int featuredContentSetInsert = 31;
    private static final int getAnchorStandards = 32;
    private static final int getQuizNumbers = 33;
    /**
     * Pass-through code: the caller's selection is executed as-is; used internally by bulkInsert
     * and postNotification.
     */
    private static final int getList = 34;
    private static final int categoryInsert = 35;
    private static final int subjectInsert =36;
    private static final int getSubjects = 37;
    /**
     * insertUpdate also executes the caller's SQL unchanged, through query rather than doInsert.
     */
    private static final int insertUpdate = 38;
    /**
     * Bulk codes that only bulkInsert handles; query throws for them.
     */
    private static final int bulkInsertUpdate = 39;
    private static final int studentWritesToBeSynchedSelect = 40;
    private static final int getTextset = 41;
    private static final int getTextsetDetail = 42;
    /**
     * Assignment detail lookups for one article, each with its own argument layout described at
     * its case.
     */
    private static final int getAssignmentDataQuiz = 43;
    private static final int getAssignmentDataArticleRead = 44;
    private static final int getAssignmentDataWrite = 45;
    private static final int getAssignmentDataAnnotation = 46;
    /**
     * insertTexture and deleteTexture are registered nowhere, so no URI resolves to them; textures
     * are written through the doInsert keys instead.
     */
    private static final int insertTexture = 47;
    private static final int deleteTexture = 48;
    private static final int insertCurrentHeader = 49;
    private static final int insertAnnotation = 50;
    private static final int bulkInsertAnnotation = 51;
    private static final int getArticleInstructions = 52;
    private static final int hasArticleInstructions = 53;
    /**
     * These two codes additionally recompute the hidden article header set after their batch
     * commits.
     */
    private static final int bulkInsertUpdateAssignment = 54;
    private static final int bulkInsertUpdateClassroom = 55;

    public static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each addURI ties a path name to its code; the getList, getClasses and getArticleHeaders
        // URIs built later in this class depend on these exact spellings.
        mUriMatcher.addURI(PROVIDER_NAME, "getMaxDatePublished", getMaxDatePublished);
        mUriMatcher.addURI(PROVIDER_NAME, "getArticleHeaders", getArticleHeaders);
        // do insertion:
        mUriMatcher.addURI(PROVIDER_NAME, "insertHeadersAndArticles", insertHeadersAndArticles);
        // Bulk path whose commit is followed by a msg_state 15 broadcast.
        mUriMatcher.addURI(PROVIDER_NAME, "insertCurrentHeader", insertCurrentHeader);
        // this is the get value, not a bulk insert
        mUriMatcher.addURI(PROVIDER_NAME, "getArticle", getArticle);

        // one to one relationship table without fk constraints updates
        mUriMatcher.addURI(PROVIDER_NAME, "userInsert", userInsert);
        // Insert and update pairs share a table; the caller picks one, as neither statement falls
        // back to the other.
        mUriMatcher.addURI(PROVIDER_NAME, "userUpdate", userUpdate);

        // classrooms update
        mUriMatcher.addURI(PROVIDER_NAME, "classroomInsert", classroomInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "classroomUpdate", classroomUpdate);

        // assignment update
        mUriMatcher.addURI(PROVIDER_NAME, "assignmentInsert", assignmentInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "assignmentUpdate", assignmentUpdate);

        // student quiz update
        mUriMatcher.addURI(PROVIDER_NAME, "studentQuizInsert", studentQuizInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "studentQuizUpdate", studentQuizUpdate);

        // student quiz article detail update
        mUriMatcher.addURI(PROVIDER_NAME, "studentArticleInsert", studentArticleInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "studentArticleUpdate", studentArticleUpdate);

        // definition for student quiz answers operations
        mUriMatcher.addURI(PROVIDER_NAME, "studentQuizAnswerInsert", studentQuizAnswerInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "studentQuizAnswerUpdate", studentQuizAnswerUpdate);
        // update correct values after insertion
        mUriMatcher.addURI(PROVIDER_NAME, "studentQuizAnswerValueUpdate", studentQuizAnswerValueUpdate);

        // Read-only codes for list screens and statistics.
        mUriMatcher.addURI(PROVIDER_NAME, "getClasses", getClasses);
        mUriMatcher.addURI(PROVIDER_NAME, "getAssignments", getAssignments);
        mUriMatcher.addURI(PROVIDER_NAME, "getQuizStats", getQuizStats);
        mUriMatcher.addURI(PROVIDER_NAME, "getSummary", getSummary);
        mUriMatcher.addURI(PROVIDER_NAME, "getTextSetDatePublished", getTextSetDatePublished);

        // Sync selections for quizzes and written answers that have not been uploaded.
        mUriMatcher.addURI(PROVIDER_NAME, "studentQuizzesToBeSynchedSelect", studentQuizzesToBeSynchedSelect);
        mUriMatcher.addURI(PROVIDER_NAME, "studentWritesToBeSynchedSelect", studentWritesToBeSynchedSelect);

        // A delete served through query; see its case for the single argument.
        mUriMatcher.addURI(PROVIDER_NAME, "studentQuizDelete", studentQuizDelete);
        mUriMatcher.addURI(PROVIDER_NAME, "readingClubWrite", readingClubWrite);
        mUriMatcher.addURI(PROVIDER_NAME, "getCategories", getCategories);
        mUriMatcher.addURI(PROVIDER_NAME, "getFeaturedContent", getFeaturedContent);
        mUriMatcher.addURI(PROVIDER_NAME, "featuredContentSetUpdate", featuredContentSetUpdate);
        mUriMatcher.addURI(PROVIDER_NAME, "featuredContentSetInsert", featuredContentSetInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "getAnchorStandards", getAnchorStandards);
        mUriMatcher.addURI(PROVIDER_NAME, "getQuizNumbers", getQuizNumbers);
        mUriMatcher.addURI(PROVIDER_NAME, "getList", getList);
        mUriMatcher.addURI(PROVIDER_NAME, "categoryInsert", categoryInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "subjectInsert", MyContentProvider.subjectInsert);
        mUriMatcher.addURI(PROVIDER_NAME, "getSubjects", MyContentProvider.getSubjects);
        mUriMatcher.addURI(PROVIDER_NAME, "insertUpdate", insertUpdate);
        // Generic bulk path: any doInsert key may appear in its records.
        mUriMatcher.addURI(PROVIDER_NAME, "bulkInsertUpdate", bulkInsertUpdate);
        mUriMatcher.addURI(PROVIDER_NAME, "bulkInsertAnnotation",  bulkInsertAnnotation);
        // Bulk paths for assignments and classrooms; after commit they refresh the hidden article
        // header set.
        mUriMatcher.addURI(PROVIDER_NAME, "bulkInsertUpdateAssignment", bulkInsertUpdateAssignment);
        mUriMatcher.addURI(PROVIDER_NAME, "bulkInsertUpdateClassroom", bulkInsertUpdateClassroom);
        // basic get for text sets
        mUriMatcher.addURI(PROVIDER_NAME, "getTextset", getTextset);
        // get all the info associated with a text set
        mUriMatcher.addURI(PROVIDER_NAME, "getTextsetDetail", getTextsetDetail);

        // get number correct in quiz and completion date
        mUriMatcher.addURI(PROVIDER_NAME,"getAssignmentDataQuiz", getAssignmentDataQuiz);
        // get the article completion for reading
        mUriMatcher.addURI(PROVIDER_NAME,"getAssignmentDataArticleRead", getAssignmentDataArticleRead);
        // get the student write
        mUriMatcher.addURI(PROVIDER_NAME,"getAssignmentDataWrite", getAssignmentDataWrite);
        // get the annotatons
        mUriMatcher.addURI(PROVIDER_NAME,"getAssignmentDataAnnotation", getAssignmentDataAnnotation);

        // Instruction lookups for one article header, optionally limited to a classroom.
        mUriMatcher.addURI(PROVIDER_NAME, "getArticleInstructions", getArticleInstructions);
        mUriMatcher.addURI(PROVIDER_NAME, "hasArticleInstructions", hasArticleInstructions);

    };

    /**
     * Created in onCreate; query asks it for a readable database and insert and bulkInsert for a
     * writable one.
     */
    private DratavikDB mOpenHelper;
    /**
     * Replaced on each postNotification call, so at most one recount task is pending at a time.
     */
    private Timer timer = new Timer();
    /**
     * Delay in milliseconds before the debounced recount runs.
     */
    private final long POST_DELAY = 300;

    /**
     * The framework creates the provider; setup happens in onCreate, not here.
     */
    public MyContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // The native library is loaded before DratavikDB is built, because the org.sqlite.database
        // classes used for every statement here call into it.
        System.loadLibrary("sqlite_android");
        // load the database helper for content provider
        mOpenHelper = new DratavikDB(getContext());
        // Returning true reports a successful start to the framework.
        return true;
    }
    /**
     * Dispatches on the URI code, not on the caller's SQL: most cases overwrite selection with a
     * fixed statement and bind selectionArgs to its placeholders in order, while
     * getArticleHeaders, insertUpdate, getTextset, getTextsetDetail and getList execute whatever
     * SQL the caller passed. projection and sortOrder are never read. Write statements also run
     * through rawQuery, so their cursor carries no rows.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Implement this to handle query requests from clients.

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Every matched case assigns it and an unmatched URI throws, so it is set by the time the
        // switch ends.
        Cursor cursor = null;

        // Logs each requested URI at debug level.
        Log.d(TAG, uri + "");
        switch(mUriMatcher.match(uri)){
            // Latest publish date among headers flagged progressivelyDownloaded = 1; MAX yields
            // one row, holding NULL when no header qualifies.
            case getMaxDatePublished:
                selection = "SELECT MAX(datePublished) AS latestDatePublished FROM ArticleHeaders WHERE progressivelyDownloaded = 1";
                cursor = db.rawQuery(selection, null);
                break;
            // Pass-through group: selection must be a complete SQL statement and selectionArgs its
            // bound values.
            case getArticleHeaders:
            case insertUpdate:
            case getTextset:
            case getTextsetDetail:
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Two arguments: the first feeds matchingGradeLevel to produce myGrade, the second is
            // the articleHeaderId. The result has one row per combination of question choice and
            // student answer, carries the Spanish and English sibling header ids found through
            // storyId, and is empty for a header with NULL datePublished.
            case getArticle:
                // query all the detail
                selection = "SELECT aha.*, answerValue, " +
                        "(SELECT matchingGradeLevel(?, aha.availableGradeLevels)) as myGrade FROM " +
                        "(SELECT ah.*, " +
                        "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND language = 'es') AS spanishArticleHeaderId, " +
                        "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND language = 'en') AS englishArticleHeaderId, " +
                        "aa.*, aq.quizId, aq.articleId as quizArticleId, aqq.*, aqqc.quizQuestionChoiceId, " +
                        "aqqc.quizQuestionChoiceText, aqqc.displayOrder AS quizQuestionChoiceDisplayOrder, " +
                        "c.name AS categoryName, c.slug AS categorySlug, c.hexColor AS categoryHexColor, c.alternateHexColor, c.displayOrder AS categoryDisplayOrder, " +
                        "sq.mStudentQuizId, sq.studentQuizId, sq.quizId AS completedQuizId, " +
                        "sq.dateStarted as studentQuizDateStarted, sq.dateCompleted as studentQuizDateCompleted, " +
                        "sq.studentProfileId as studentQuizStudentProfileId, sq.synchStatus as studentQuizSynchStatus " +
                        "FROM ArticleHeaders ah " +
                        "JOIN Categories c ON c.categoryId = ah.categoryId " +
                        "JOIN Articles aa ON ah.articleHeaderId = aa.articleHeaderId " +
                        "LEFT JOIN Quizzes aq ON aq.articleId = aa.articleId " +
                        "LEFT JOIN QuizQuestions aqq ON aqq.quizId = aq.QuizId " +
                        "LEFT JOIN QuizQuestionChoices aqqc ON aqqc.quizQuestionId = aqq.quizQuestionId " +
                        "LEFT JOIN StudentQuizzes sq ON sq.quizId = aq.quizId " +
                        "WHERE ah.articleHeaderId = ? AND ah.datePublished IS NOT NULL) aha " +
                        "LEFT JOIN StudentQuizAnswers sqa ON aha.quizQuestionId = sqa.quizQuestionId ORDER BY displayOrder";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // userInsert binds eleven values in column order; userUpdate below binds ten SET
            // values followed by userId.
            case userInsert:
                // insert the user
                selection= "INSERT INTO Users" +
                        " (userId, externalId,  email, firstName, lastName, username, sessionId," +
                        " hasAnyRoleDefined, emailVerified, studentProfileId, teacherProfileId)" +
                        " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            case userUpdate:
                selection= "UPDATE Users " +
                        "SET externalId = ?, email = ?, firstName = ?, lastName = ?," +
                        " username = ?, sessionId = ?, hasAnyRoleDefined = ?, emailVerified = ?," +
                        " studentProfileId = ?, teacherProfileId = ?" +
                        " WHERE userId = ?";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Eight values in column order, classroomId first; a plain INSERT, so it does not
            // overwrite an existing row.
            case classroomInsert:
                selection = "INSERT INTO Classrooms(" +
                        "classroomId, googleClassroomId, grade, name, accessCode, userId, isElementary, dateArchived) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // Nine arguments: the eight column values, then classroomId again so the subquery
            // carries the stored row's mClassroomId into the replacement; for a classroom not yet
            // stored the subquery yields NULL.
            case classroomUpdate:
                selection = "INSERT OR REPLACE INTO Classrooms(" +
                        "googleClassroomId, grade, name, accessCode, userId, isElementary, dateArchived," +
                        "classroomId, mClassroomId) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, (SELECT mClassroomId FROM Classrooms WHERE classroomId = ?))";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // assignmentInsert binds ten values; assignmentUpdate below binds nine SET values and
            // then the assignmentId that selects the row.
            case assignmentInsert:
                selection = "INSERT INTO Assignments(" +
                        "assignmentId, userId, articleHeaderId, classroomId, assignedBy, " +
                        "instructions, dateAssigned, dateHidden, dateModified, synchStatus) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            case assignmentUpdate:
                selection = "UPDATE Assignments SET " +
                        "userId = ?, articleHeaderId = ?, classroomId = ?, assignedBy = ?, " +
                        "instructions = ?, dateAssigned = ?, dateHidden = ?, dateModified = ?, synchStatus = ? " +
                        "WHERE assignmentId = ?";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Six values in column order, studentQuizId first.
            case studentQuizInsert:
                selection = "INSERT INTO StudentQuizzes(" +
                        "studentQuizId, quizId, dateStarted, dateCompleted, studentProfileId, synchStatus) " +
                        "VALUES(?, ?, ?, ?, ?, ?)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Seven arguments: five new values, then quizId and studentProfileId for the WHERE;
            // studentProfileId itself is not changed.
            case studentQuizUpdate:
                selection = "UPDATE StudentQuizzes SET studentQuizId = ?, quizId = ?, " +
                        "dateStarted = ?, dateCompleted = ?, synchStatus = ? " +
                        "WHERE quizId = ? AND studentProfileId = ?";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            case studentQuizAnswerInsert:
                // receive 7 values, refers to the values in table
                selection = "INSERT INTO StudentQuizAnswers(" +
                        "mStudentQuizId, studentQuizId, quizQuestionId, answerValue, " +
                        "correctAnswerValue, state, dateAnswered) VALUES(?, ?, ?, ?, ?, ?, ?)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Seven arguments: the six new values, then the local mStudentQuizAnswerId of the row
            // to change.
            case studentQuizAnswerUpdate:
                selection = "UPDATE StudentQuizAnswers SET " +
                        "studentQuizId = ?, quizQuestionId = ?, answerValue = ?, " +
                        "correctAnswerValue = ?, state = ?, dateAnswered = ? " +
                        "WHERE mStudentQuizAnswerId = ?";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // No placeholders: recomputes correctAnswerValue for every StudentQuizAnswers row from
            // its question's correctAnswerId, and rows whose question is not stored get NULL; any
            // selectionArgs passed would have nothing to bind to.
            case studentQuizAnswerValueUpdate:
                selection = "UPDATE StudentQuizAnswers SET " +
                        "correctAnswerValue = (SELECT correctAnswerId FROM QuizQuestions " +
                        "WHERE QuizQuestions.quizQuestionId = StudentQuizAnswers.quizQuestionId);";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // num counts assigned, unhidden assignments whose header has no StudentArticles row,
            // and total counts assigned, unhidden assignments with a non-null, nonzero
            // articleHeaderId; a classroom with no such rows gets NULL, not 0. Example: three
            // visible assignments, one already opened, give num 2 and total 3. Archived classrooms
            // are excluded and reading clubs (1) sort after other classrooms (0), then by name.
            case getClasses:
                // classrooms with their count of unread and total assignments
                selection = "SELECT c.*, num, total, " +
                        "(SELECT CASE WHEN" +
                        " (SELECT rc.classroomId FROM ReadingClubs rc WHERE rc.classroomId = c.classroomId) IS NOT NULL THEN 1" +
                        " ELSE 0 END) AS isReadingClub" +
                        " FROM Classrooms c " +
                        "LEFT JOIN" +
                        " (SELECT a.classroomId cid," +
                        " COUNT(*) num FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL" +
                        " AND a.articleHeaderId NOT IN " +
                        "(SELECT sa.articleHeaderId FROM StudentArticles sa LEFT JOIN Articles a ON sa.articleId = a.articleId)" +
                        " GROUP by a.classroomId) ON c.classroomId = cid" +
                        " LEFT JOIN " +
                        "(SELECT a.classroomId clid, " +
                        "COUNT(*) total FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL " +
                        "AND a.articleHeaderId " +
                        "GROUP BY a.classroomId) ON c.classroomId = clid " +
                        "WHERE c.dateArchived IS NULL ORDER BY isReadingClub, name";
                // The statement has no placeholders, so selectionArgs are not bound.
                cursor = db.rawQuery(selection, null);
                break;
            // selectionArgs must be non-null; a one-element array, or a second element of "0",
            // selects the recent-reads list, and because && short-circuits a one-element array
            // never reads index 1.
            case getAssignments:
                // Classroom mode takes two arguments: the input to matchingGradeLevel, then the
                // classroomId.
                if (selectionArgs.length != 1 && !selectionArgs[1].equals("0")) {
                    // view one classroom, nested with list of assignments
                    selection = "SELECT *, " +
                            "(SELECT CASE WHEN (SELECT articleWordId FROM ArticleWords aw WHERE " +
                            "_a.articleId = aw.articleId) " +
                            "IS NOT NULL THEN 1 " +
                            "ELSE 0 " +
                            "END) AS articleHasArticleWords " +
                            "FROM (SELECT cr.*, asi.*, ah.*, a.*, studentArticleId, studentQuizId, " +
                            "sq.dateCompleted AS studentQuizDateCompleted, aq.quizId, aq.articleId AS quizArticleId, " +
                            "c.name AS categoryName, c.slug AS categorySlug, c.hexColor AS categoryHexColor, c.alternateHexColor, c.displayOrder AS categoryDisplayOrder " +
                            "FROM Classrooms cr " +
                            "LEFT JOIN Assignments asi ON asi.classRoomId = cr.classRoomId " +
                            "LEFT JOIN ArticleHeaders ah ON ah.articleHeaderId = asi.articleHeaderId " +
                            "JOIN Articles a ON a.articleHeaderId = ah.articleHeaderId AND a.gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ah.articleHeaderId))) " +
                            "JOIN Categories c ON c.categoryId = ah.categoryId " +
                            "LEFT JOIN (SELECT articleHeaderId, studentArticleId FROM StudentArticles) sa ON a.articleHeaderId = sa.articleHeaderId " +
                            "LEFT JOIN Quizzes aq ON aq.articleId = a.articleId " +
                            "LEFT JOIN StudentQuizzes sq ON sq.quizId = aq.quizId " +
                            "WHERE cr.classroomId = ? AND asi.dateAssigned IS NOT NULL AND dateHidden IS NULL " +
                            "AND cr.dateArchived IS NULL) _a GROUP BY articleHeaderId ORDER BY dateAssigned DESC";
                    // Joins each assignment to the article at the grade matchingGradeLevel
                    // returns, collapses to one row per articleHeaderId with GROUP BY, sorts
                    // newest dateAssigned first, and sets articleHasArticleWords to 1 when any
                    // ArticleWords row exists for that article.
                    cursor = db.rawQuery(selection, selectionArgs);
                } else {
                    // Recent-reads mode: keeps, for each header, the StudentArticles row with the
                    // latest dateLastViewed, drops headers that have any hidden assignment, and
                    // adds header, article and category columns. Two views of one header with the
                    // same latest date would both survive the join.
                    selection = "SELECT *, " +
                            "c.name AS categoryName, c.slug AS categorySlug, c.hexColor AS categoryHexColor, c.alternateHexColor, c.displayOrder AS categoryDisplayOrder, " +
                            "(SELECT CASE WHEN (SELECT articleWordId FROM ArticleWords aw WHERE " +
                            "aa.articleId = aw.articleId) " +
                            "IS NOT NULL THEN 1 " +
                            "ELSE 0 " +
                            "END) AS articleHasArticleWords " +
                            "FROM (SELECT sa.articleHeaderId, sa.articleId, sa.dateLastViewed " +
                            "FROM StudentArticles sa INNER JOIN (SELECT articleHeaderId, MAX(dateLastViewed) AS " +
                            "maxDateLastViewed FROM StudentArticles GROUP BY articleHeaderId) groupedStudentArticles " +
                            "ON sa.articleHeaderId = groupedStudentArticles.articleHeaderId " +
                            "AND sa.dateLastViewed = groupedStudentArticles.maxDateLastViewed " +
                            "WHERE sa.articleHeaderId NOT IN (SELECT a.articleHeaderId FROM Assignments a WHERE " +
                            "a.dateHidden IS NOT NULL) " +
                            "ORDER BY sa.dateLastViewed DESC) as sa2 " +
                            " JOIN ArticleHeaders a ON sa2.articleHeaderId = a.articleHeaderId " +
                            "JOIN Articles aa ON sa2.articleId = aa.articleId " +
                            "JOIN Categories c ON a.categoryId = c.categoryId";
                    // This statement has no placeholders, so no arguments are bound.
                    cursor = db.rawQuery(selection, null);
                }
                break;

            // For each month string in 'YYYY-MM' form, divides the answers equal to their correct
            // value by that month's total answers and rounds to two places: 7 correct of 10 gives
            // 0.7. A month with no correct answers produces no row.
            case getQuizStats:
                // getting the totals per month
                selection = "SELECT count(*) as correct, total, ROUND(CAST(COUNT(*) AS REAL)/total, 2) AS percent,\n" +
                        "strftime('%Y-%m', dateAnswered) as mon\n" +
                        "FROM StudentQuizAnswers as s1\n" +
                        "CROSS JOIN\n" +
                        "(select count(*) as total,strftime('%Y-%m', dateAnswered) as mon2 \n" +
                        "FROM StudentQuizAnswers group by mon2) as s2\n" +
                        "WHERE answerValue = correctAnswerValue and mon = mon2\n" +
                        "GROUP BY mon";
                cursor = db.rawQuery(selection, null);
                break;
            // Same ratio over all answers but scaled by 100 and rounded to a whole number: 7 of 10
            // gives 70. With no correct answers the single row has correct 0 and NULL total and
            // percent.
            case getSummary:
                // getting the totals so far
                selection = "SELECT count(*) as correct, total, ROUND(CAST(COUNT(*) AS REAL)*100/total, 0) AS percent \n" +
                        "FROM StudentQuizAnswers as s1\n" +
                        "CROSS JOIN\n" +
                        "(select count(*) as total FROM StudentQuizAnswers) as s2\n" +
                        "WHERE answerValue = correctAnswerValue";
                cursor = db.rawQuery(selection, null);
                break;

            // Latest creation date among text sets; one row, NULL when the table is empty.
            case getTextSetDatePublished:
                selection = "SELECT MAX(dateCreated) AS dateCreated FROM TextSets";
                cursor = db.rawQuery(selection, null);
                break;

            // Each unsynced quiz (synchStatus non-zero) joined with its answers, plus count, the
            // number of such joined rows for that quizId; a quiz without answers still yields one
            // row and a count of 1.
            case studentQuizzesToBeSynchedSelect:
                selection = "SELECT sq2.*, cnt.totalQuestions count FROM " +
                        "(SELECT * FROM StudentQuizzes sq LEFT JOIN StudentQuizAnswers sqa " +
                        "ON sqa.studentQuizId = sq.studentQuizId WHERE sq.synchStatus != 0) sq2 " +
                        "LEFT JOIN " +
                        "(SELECT count(*) totalQuestions, quizId FROM StudentQuizzes sq " +
                        "LEFT JOIN StudentQuizAnswers sqa  ON sqa.studentQuizId = sq.studentQuizId " +
                        "WHERE sq.synchStatus != 0 GROUP BY quizId) cnt " +
                        "ON sq2.quizId = cnt.quizId";
                cursor = db.rawQuery(selection, null);
                break;

            // Written answers with non-zero synchStatus, i.e. not yet uploaded.
            case studentWritesToBeSynchedSelect:
                selection = "SELECT * FROM ConstructedResponseAnswer WHERE synchStatus != 0";
                cursor = db.rawQuery(selection, null);
                break;

            // One argument, quizId; removes every StudentQuizzes row for that quiz.
            case studentQuizDelete:
                selection = "DELETE FROM StudentQuizzes WHERE quizId = ?";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Five arguments: classroomId, name, description, badgeId, then classroomId again so
            // the replacement keeps the stored readingClubId, or NULL when the classroom has no
            // club yet.
            case readingClubWrite:
                selection = "INSERT OR REPLACE INTO readingClubs(" +
                        "classroomId, name, description, badgeId, readingClubId) " +
                        "VALUES (?, ?, ?, ?, (SELECT readingClubId FROM ReadingClubs WHERE classroomId = ?))";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Categories in displayOrder; no arguments.
            case getCategories:
                selection = "SELECT * FROM Categories ORDER BY displayOrder";
                cursor = db.rawQuery(selection, null);
                break;
            case getFeaturedContent:
                selection = "SELECT * FROM FeaturedContentSets ORDER BY displayOrder";
                cursor = db.rawQuery(selection, null);
                break;

            // Anchor standards in standardNumber order; no arguments.
            case getAnchorStandards:
                selection = "SELECT * FROM CCAnchorStandards ORDER BY standardNumber";
                cursor = db.rawQuery(selection, null);
                break;

            // One row: numberOfQuizzesTaken counts article rows joined to a student quiz and
            // averageLexileLevel averages their lexileLevel. correctScore averages per-quiz
            // percentages times 100 in integer math: quizzes at 3/4 and 1/2 give 7500 and 5000, so
            // 12500/2 = 6250.
            case getQuizNumbers:
                selection = "SELECT COUNT(*) AS numberOfQuizzesTaken, round(SUM(a.lexileLevel) * 1.0 / COUNT(*), 0) AS averageLexileLevel, " +
                        "(SELECT SUM(correct*10000/total)/SUM(cnt) FROM (SELECT SUM(CASE WHEN answerValue = correctAnswerValue THEN 1 ELSE 0 END) AS correct, " +
                        "COUNT(*) AS total, 1 AS cnt FROM StudentQuizAnswers GROUP BY studentQuizId)) AS correctScore, " +
                        "(SELECT COUNT (*) FROM StudentQuizzes sq " +
                        "LEFT JOIN QuizQuestions qq ON sq.quizId = qq.quizId) AS numberOfQuizQuestions " +
                        "FROM Articles a LEFT JOIN Quizzes q ON q.articleID = a.articleId " +
                        "LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId WHERE sq.quizId = q.quizId";
                // The statement has no placeholders, so any passed arguments have nothing to bind
                // to.
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // Runs the caller's SQL; postNotification and bulkInsert build their own statements on
            // this path.
            case getList:
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Eight values, categoryId first, replacing any conflicting row; the doInsert key of
            // the same name runs the same statement.
            case categoryInsert:
                selection = "INSERT OR REPLACE INTO Categories(" +
                        "categoryId, displayOrder, hexColor, alternateHexColor, name, slug, dateCreated, dateModified) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // Six values, subjectId first, replacing any conflicting row.
            case subjectInsert:
                selection = "INSERT OR REPLACE INTO Subjects (" +
                        "subjectId, displayOrder, name, slug, dateCreated, dateModified) " +
                        "VALUES(?, ?, ?, ?, ?, ?)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // Subjects in displayOrder; no arguments.
            case getSubjects:
                selection = "SELECT * FROM Subjects ORDER BY displayOrder";
                cursor = db.rawQuery(selection, null);
                break;
            // All three placeholders are the same articleId, so the caller passes it three times.
            // numberCorrect counts answers equal to their correct value, dateQuizCompleted is the
            // first completion date found, and quizQuestionCount counts joined question rows,
            // which is 1 for an article without a quiz because the LEFT JOIN keeps the article
            // row.
            case getAssignmentDataQuiz:
                selection = "SELECT " +
                        "(SELECT COUNT(*) AS correctNumber FROM Articles a LEFT JOIN Quizzes q ON q.articleId = a.articleId " +
                        "LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId " +
                        "JOIN StudentQuizAnswers sqa ON sqa.studentQuizId = sq.studentQuizId WHERE a.articleId = ? " +
                        "AND sqa.correctAnswerValue = sqa.answerValue) AS numberCorrect, " +
                        "(SELECT sq.dateCompleted FROM Articles a LEFT JOIN Quizzes q ON q.articleId = a.articleId " +
                        "LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId WHERE a.articleId = ?) AS dateQuizCompleted, " +
                        "(SELECT COUNT(*) AS correctNumber FROM Articles a LEFT JOIN Quizzes q ON q.articleId = a.articleId " +
                        "LEFT JOIN QuizQuestions qq ON qq.quizId = q.quizId WHERE a.articleId = ?) AS quizQuestionCount";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // One argument, articleHeaderId: reading times for each article the student opened
            // under that header, with its lexile and grade level, highest lexile first; reading
            // times with no matching student article are dropped by the WHERE.
            case getAssignmentDataArticleRead:
                selection = "SELECT * FROM ReadingTime rt LEFT JOIN (SELECT sa.*, a.lexileLevel, a.gradeLevel FROM StudentArticles sa " +
                        " LEFT JOIN Articles a on a.articleId = sa.articleId WHERE sa.articleHeaderId = ?) aa " +
                        "WHERE rt.articleId = aa.articleId ORDER BY aa.lexileLevel DESC";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // Two arguments, articleId then classroomId; keeps answers from that classroom and the
            // row with no answer at all, where the LEFT JOIN leaves classroomId NULL.
            case getAssignmentDataWrite:
                selection = "SELECT a.articleId, a.lexileLevel, cra.constructedResponseAnswerId, cra.dateCompleted AS writeDateCompleted, " +
                        "cra.synchStatus AS writeSynchStatus, crar.score AS writeScore, cra.classroomId FROM Articles a " +
                        "LEFT JOIN ConstructedResponseAnswer cra on cra.articleId = a.articleId " +
                        "LEFT JOIN ConstructedResponseAnswerReview crar ON crar.constructedResponseAnswerId = cra.constructedResponseAnswerId " +
                        "WHERE a.articleId = ? AND (cra.classroomId = ? OR cra.classroomId IS NULL)";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // Two arguments, articleId then userId; counts annotations that are not archived.
            case getAssignmentDataAnnotation:
                selection = "SELECT COUNT(mAnnotationId) AS numAnnotations FROM Annotations WHERE articleId = ? AND userId = ? AND dateArchived IS NULL";
                cursor = db.rawQuery(selection, selectionArgs);
                break;
            // Rows come per assignment and classroom teacher, newest dateAssigned first, limited
            // to unhidden assignments with instructions.
            case getArticleInstructions:
                // A single argument is the articleHeaderId across every classroom; otherwise the
                // caller passes classroomId, then articleHeaderId.
                if (selectionArgs.length == 1) {
                    selection = "SELECT asi.articleHeaderId AS articleHeaderId, asi.instructions AS instructions, " +
                            "asi.classroomId AS classroomId, c.name AS classroomName, " +
                            "ct.firstName AS firstName, ct.lastName AS lastName," +
                            "ct.teacherId AS teacherId, asi.dateAssigned AS dateAssigned, asi.dateHidden AS dateHidden FROM Assignments asi " +
                            "LEFT JOIN ArticleHeaders ah ON ah.articleHeaderId = asi.articleHeaderId " +
                            "LEFT JOIN Classrooms c ON c.classroomId = asi.classroomId " +
                            "LEFT JOIN ClassroomsTeachers ct ON ct.classroomId = asi.classroomId " +
                            "WHERE asi.dateHidden IS NULL and asi.articleHeaderId = ? and asi.instructions IS NOT NULL " +
                            "ORDER BY asi.dateAssigned DESC";

                    cursor = db.rawQuery(selection, selectionArgs);
                } else {
                    // classroomId + articleHeaderId
                    selection = "SELECT asi.articleHeaderId AS articleHeaderId, asi.instructions AS instructions, " +
                            "asi.classroomId AS classroomId, c.name AS classroomName, " +
                            "ct.firstName AS firstName, ct.lastName AS lastName," +
                            "ct.teacherId AS teacherId, asi.dateAssigned AS dateAssigned, asi.dateHidden AS dateHidden FROM Assignments asi " +
                            "LEFT JOIN ArticleHeaders ah ON ah.articleHeaderId = asi.articleHeaderId " +
                            "LEFT JOIN Classrooms c ON c.classroomId = asi.classroomId " +
                            "LEFT JOIN ClassroomsTeachers ct ON ct.classroomId = asi.classroomId " +
                            "WHERE asi.dateHidden IS NULL AND asi.classroomId = ? AND asi.articleHeaderId = ? AND asi.instructions IS NOT NULL " +
                            "ORDER BY dateAssigned DESC";
                    cursor = db.rawQuery(selection, selectionArgs);
                }
                break;
            // One argument, articleHeaderId: hasInstructions is 1 when any assignment for it has
            // non-empty instructions, otherwise 0.
            case hasArticleInstructions:
                selection = "SELECT CASE WHEN (SELECT instructions FROM Assignments WHERE Assignments.articleHeaderId = ? AND " +
                        "instructions IS NOT NULL AND instructions != '') IS NOT NULL THEN 1 " +
                        "ELSE 0 " +
                        "END AS hasInstructions";
                cursor = db.rawQuery(selection, selectionArgs);
                break;

            // Unregistered paths throw rather than returning null.
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // Non-empty cursors are handed back already on their first row, so callers read them with
        // do/while or a direct getter, as bulkInsert and postNotification do; getCount makes the
        // cursor execute its statement, which for the INSERT, UPDATE and DELETE cases is what
        // applies the write.
        if (cursor != null && cursor.getCount() >0) {
            cursor.moveToFirst();
        }


        // Make sure that potential listeners are getting notified
        // getArticleHeaders is for the database operation sync in articleDbService
        if (mUriMatcher.match(uri) == getArticleHeaders || mUriMatcher.match(uri) == getArticle ||
                mUriMatcher.match(uri) == getClasses
        ) {
            // Lets observers of this same URI be told when it changes. The block after this then
            // notifies getClasses for reading club, assignment, student article and classroom
            // writes, and for any statement whose final SQL text contains StudentProfiles,
            // including pass-through SQL.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        // here we send to assignment view to notify the update from reading club and assignment
        if (mUriMatcher.match(uri) == readingClubWrite ||
                mUriMatcher.match(uri) == assignmentInsert || mUriMatcher.match(uri) == assignmentUpdate ||
                mUriMatcher.match(uri) == studentArticleInsert || mUriMatcher.match(uri) == studentArticleUpdate ||
                mUriMatcher.match(uri) == classroomInsert || mUriMatcher.match(uri) == classroomUpdate ||
                // used by insert review as a special case
                selection.contains("StudentProfiles")
        ) {
            // the assignment view is always observing getClasses
            notifyChange(Uri.parse("content://" + PROVIDER_NAME + "/getClasses"));
        }

        // The cursor is returned open; the caller owns it and must close it, as the internal
        // callers do.
        return cursor;
    }

    /**
     * Returns an empty string for every URI, so no MIME type is reported.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        return "";
    }

    // the uri is only used to build the returned uri;
    // the key of the content values selects the table and columns
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Single inserts run outside any transaction; a null result means no supported key was
        // present and nothing was executed.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        return doInsert(uri, values, db);
    }

    /**
     * Picks the statement from the first key in the chain that the ContentValues contains, so when
     * several keys are present the earlier branch wins. Every value for that statement comes from
     * one string joined with __,__ and binds in placeholder order. The database is passed in so
     * bulkInsert can run many calls inside its own transaction.
     */
    private Uri doInsert(@NonNull Uri uri, ContentValues values, SQLiteDatabase db) {
        // Stays null on the unsupported-key path, which bulkInsert treats as a failure.
        Uri returnUri = null;
        // the statement to execute
        String sql = null;
        // Default of no arguments, replaced by the DELETE_SUBJECTS value or by the split key
        // value.
        String[] copyRight = new String[0];
        // key of the content values holding the delimited column values
        String tableName = null;

        // all in one bulk insert function

        if (values.containsKey(INSERT_ARTICLE_HEADERS)) {
            // Twenty-two fields in the column order listed, articleHeaderId first.
            tableName = INSERT_ARTICLE_HEADERS;
            sql = "INSERT OR REPLACE INTO ArticleHeaders" + " (articleHeaderId, language, likeId," +
                    " likes, image, imageCaption, imageCredit, slug," +
                    " hasQuiz, copyright, isElementary, datePublished," +
                    " dateModified, categoryId, availableGradeLevels," +
                    " anchorStandardsCovered, storyId, storyType," +
                    " progressivelyDownloaded, isActive, englishArticleHeaderId, spanishArticleHeaderId)" +
                    " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey(DELETE_SUBJECTS)) {
            // tableName stays null here, so the split below is skipped and the whole value binds
            // as the single articleHeaderId.
            sql = "DELETE FROM ArticleHeaderSubjects WHERE articleHeaderId = ?";
            copyRight = new String[]{values.getAsString(DELETE_SUBJECTS)};
        } else if (values.containsKey(INSERT_SUBJECTS)) {
            // Two fields: articleHeaderId, then subjectId.
            tableName = INSERT_SUBJECTS;
            sql = "INSERT OR REPLACE INTO " +
                    "ArticleHeaderSubjects (" +
                    "articleHeaderId, subjectId" +
                    ") " +
                    "VALUES(?, ?)";

        } else if (values.containsKey(INSERT_ARTICLES)) {
            // articleHeader and article have 1 to many relationships ( fake 1 to 1 design)
            tableName = INSERT_ARTICLES;
            // Ten fields, articleId first.
            sql = "INSERT OR REPLACE INTO " +
                    "Articles (" +
                    "articleId, articleHeaderId, gradeLevel, lexileLevel, absoluteUrl, " +
                    "authorDisplayName, text, title, isOriginal, constructedResponseDefaultPromptId) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        } else if (values.containsKey(INSERT_QUIZZES)) {
            // quiz and article has 1 to many fake 1 to 1
            tableName = INSERT_QUIZZES;
            // Two fields, quizId then articleId.
            sql = "INSERT OR REPLACE INTO " +
                    "Quizzes (" +
                    "quizId, articleId" +
                    ") " +
                    "VALUES(?, ?)";
        } else if (values.containsKey(INSERT_QUIZ_QUESTIONS)) {
            // quiz and questions have 1 to many fake 1 to 1
            tableName = INSERT_QUIZ_QUESTIONS;
            // Seven fields, quizQuestionId first.
            sql = "INSERT OR REPLACE INTO " +
                    "QuizQuestions (" +
                    "quizQuestionId, quizId, ccAnchorStandard, displayOrder, correctAnswerId, questionText, " +
                    "questionType) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey(INSERT_ARTICLE_WORD_QUESTIONS)) {
            // Same QuizQuestions table with articleWordId added before questionType, so eight
            // fields.
            tableName = INSERT_ARTICLE_WORD_QUESTIONS;
            sql = "INSERT OR REPLACE INTO " +
                    "QuizQuestions (" +
                    "quizQuestionId, quizId, ccAnchorStandard, displayOrder, correctAnswerId, " +
                    "questionText, articleWordId, questionType) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey(ARTICLE_WORDS_WRITE_QUERY)) {
            // Five fields, articleWordId first.
            tableName = ARTICLE_WORDS_WRITE_QUERY;
            sql = "INSERT OR REPLACE INTO " +
                    "ArticleWords(" +
                    "articleWordId, word, headword, definition, articleId) " +
                    "VALUES(?, ?, ?, ?, ?)";
        } else if (values.containsKey(INSERT_VOCABULARY_ACTIVITIES)) {
            tableName = INSERT_VOCABULARY_ACTIVITIES;
            // note that studentId is not equal to localId, this is just an id to issue a student vocabulary activity
            sql = "INSERT OR REPLACE INTO " +
                    "StudentVocabularyActivities(" +
                    "studentVocabularyActivityId, " +
                    "studentId, " +
                    "articleId, " +
                    "dateStarted, " +
                    "dateCompleted, " +
                    "dateArchived, " +
                    "dateCreated, " +
                    "dateModified" +
                    ") " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey(INSERT_VOCABULARY_ANSWERS)) {
            // Eight fields, studentVocabularyAnswerId first.
            tableName = INSERT_VOCABULARY_ANSWERS;
            sql = "INSERT OR REPLACE INTO " +
                    "StudentVocabularyAnswers(" +
                    "studentVocabularyAnswerId, " +
                    "studentVocabularyActivityId, " +
                    "quizQuestionId, " +
                    "answerChoiceId, " +
                    "dateAnswered, " +
                    "isCorrect, " +
                    "dateCreated, " +
                    "dateModified" +
                    ") " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

        } else if (values.containsKey(INSERT_QUIZ_QUESTION_CHOICES)) {
            // Four fields, quizQuestionChoiceId first.
            tableName = INSERT_QUIZ_QUESTION_CHOICES;
            sql = "INSERT OR REPLACE INTO " +
                    "QuizQuestionChoices (" +
                    "quizQuestionChoiceId, quizQuestionId, quizQuestionChoiceText, " +
                    "displayOrder) " +
                    "VALUES(?, ?, ?, ?)";

        } else if (values.containsKey(STUDENT_ARTICLE_UPDATE)) {
            // Eight arguments: the seven new values, then articleId again for the WHERE; every row
            // with that articleId is updated.
            tableName = STUDENT_ARTICLE_UPDATE;
            sql = "UPDATE StudentArticles SET" +
                    " studentArticleId = ?, articleId = ?, articleHeaderId = ?, " +
                    "studentProfileId = ?, dateFirstViewed = ?, dateLastViewed = ?, synchStatus = ? " +
                    "WHERE articleId = ?";
        } else if (values.containsKey(STUDENT_ARTICLE_INSERT)) {
            // Seven fields, studentArticleId first; a plain INSERT, unlike the replace statements
            // above.
            tableName = STUDENT_ARTICLE_INSERT;
            sql = "INSERT INTO StudentArticles(" +
                    "studentArticleId, articleId, articleHeaderId, studentProfileId, dateFirstViewed, " +
                    "dateLastViewed, synchStatus) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey(LIKE_ARTICLE_HEADER_QUERY)) {
            // Two fields: the new likeId, then the articleHeaderId to update.
            tableName = LIKE_ARTICLE_HEADER_QUERY;
            sql = "UPDATE ArticleHeaders SET likeId = ? WHERE articleHeaderId = ?";
        } else if (values.containsKey("categoryInsert")) {
            // From here many keys are literal strings equal to query path names, but these
            // statements run through execSQL inside doInsert.
            tableName = "categoryInsert";
            sql = "INSERT OR REPLACE INTO " +
                    "Categories(" +
                    "categoryId, displayOrder, hexColor, alternateHexColor, name, slug, dateCreated, dateModified" +
                    ") " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("subjectInsert")) {
            tableName = "subjectInsert";
            sql = "INSERT OR REPLACE INTO " +
                    "Subjects (" +
                    "subjectId, displayOrder, name, slug, dateCreated, dateModified" +
                    ") " +
                    "VALUES(?, ?, ?, ?, ?, ?)";
        } else if(values.containsKey("assignmentInsert")) {
            // Ten fields like the query case; the update below takes nine SET values, then
            // assignmentId.
            tableName = "assignmentInsert";
            sql = "INSERT INTO Assignments(" +
                    "assignmentId, userId, articleHeaderId, classroomId, assignedBy, " +
                    "instructions, dateAssigned, dateHidden, dateModified, synchStatus) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("assignmentUpdate")) {
            tableName = "assignmentUpdate";
            sql = "UPDATE Assignments SET " +
                    "userId = ?, articleHeaderId = ?, classroomId = ?, assignedBy = ?, " +
                    "instructions = ?, dateAssigned = ?, dateHidden = ?, dateModified = ?, synchStatus = ? " +
                    "WHERE assignmentId = ?";
        } else if (values.containsKey("promptInsert")) {
            // Eight fields; promptUpdate below takes seven SET values, then
            // constructedResponsePromptId.
            tableName = "promptInsert";
            sql = "INSERT INTO ConstructedResponsePrompt(" +
                    "constructedResponsePromptId, text, ccAnchorStandard, language, teacherId, dateCreated, " +
                    "dateModified, synchStatus) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("promptUpdate")) {
            tableName = "promptUpdate";
            sql = "UPDATE ConstructedResponsePrompt SET " +
                    "text = ?, ccAnchorStandard = ?, language = ?, teacherId = ?, dateCreated = ?, " +
                    "dateModified = ?, synchStatus = ? WHERE constructedResponsePromptId = ?";
        } else if (values.containsKey("promptArticleInsert")) {
            // promptArticleInsert and promptArticleUpdate run the same replace statement with four
            // fields.
            tableName = "promptArticleInsert";
            sql = "INSERT OR REPLACE INTO " +
                    "ConstructedResponsePromptArticles(constructedResponsePromptArticleId, constructedResponsePromptId, articleId, dateCreated) " +
                    "VALUES(?, ?, ?, ?)";
        } else if (values.containsKey("promptArticleUpdate")) {
            tableName = "promptArticleUpdate";
            sql = "INSERT OR REPLACE INTO " +
                    "ConstructedResponsePromptArticles" +
                    "(constructedResponsePromptArticleId, " +
                    "constructedResponsePromptId, " +
                    "articleId, " +
                    "dateCreated) " +
                    "VALUES(?, ?, ?, ?)";

        } else if (values.containsKey("promptAnswerInsert")) {
            // Twelve arguments: ten column values, then articleId and classroomId to pick the
            // newest stored answer's mConstructedResponseAnswerId, so a resubmission for that
            // article and classroom keeps the local id; with no earlier answer it is NULL.
            tableName = "promptAnswerInsert";
            sql = "INSERT OR REPLACE INTO ConstructedResponseAnswer(" +
                    "constructedResponseAnswerId, constructedResponsePromptId, text, dateCreated, dateModified," +
                    " dateCompleted, articleId, classroomId, studentId, synchStatus, " +
                    " mConstructedResponseAnswerId) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "(SELECT mConstructedResponseAnswerId FROM ConstructedResponseAnswer " +
                    "WHERE articleId = ? AND classroomId = ? " +
                    "ORDER BY constructedResponseAnswerId DESC LIMIT 1))";
        } else if (values.containsKey("promptAnswerUpdate")) {
            // Ten arguments: nine SET values, then constructedResponseAnswerId.
            tableName = "promptAnswerUpdate";
            sql = "UPDATE ConstructedResponseAnswer SET " +
                    "constructedResponsePromptId = ?, text = ?, dateCreated = ?, dateModified = ?, " +
                    "dateCompleted = ?, articleId = ?, classroomId = ?, studentId = ?, " +
                    "synchStatus = ? WHERE constructedResponseAnswerId = ?";
        } else if (values.containsKey("promptReviewInsert")) {
            // Thirteen fields, constructedResponseAnswerReviewId first.
            tableName = "promptReviewInsert";
            sql = "INSERT INTO ConstructedResponseAnswerReview(" +
                    "constructedResponseAnswerReviewId, text, interpretationsScore, examplesScore, supportingScore, " +
                    "score, dateShared, dateRevisionRequested, dateCreated, dateModified, " +
                    "constructedResponseAnswerId, teacherId, synchStatus) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("promptReviewUpdate")) {
            // Thirteen arguments: twelve SET values, then the constructedResponseAnswerId whose
            // review is changed, not the review's own id.
            tableName= "promptReviewUpdate";
            sql = "UPDATE ConstructedResponseAnswerReview SET " +
                    "constructedResponseAnswerReviewId = ?, text = ?, interpretationsScore = ?," +
                    " examplesScore = ?, supportingScore = ?, score = ?," +
                    " dateShared = ?, dateRevisionRequested = ?, dateCreated = ?, " +
                    "dateModified = ?, teacherId = ?, synchStatus = ? " +
                    "WHERE constructedResponseAnswerId = ?";
        } else if (values.containsKey("classroomInsert")) {
            // Same eight-field insert as the classroomInsert query case.
            tableName= "classroomInsert";
            sql = "INSERT INTO Classrooms(" +
                    "classroomId, googleClassroomId, grade, name, accessCode, userId, isElementary, dateArchived) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("classroomUpdate")) {
            // Nine arguments, with classroomId both as a value and again at the end for the
            // mClassroomId lookup.
            tableName = "classroomUpdate";
            sql = "INSERT OR REPLACE INTO Classrooms(" +
                    "googleClassroomId, grade, name, accessCode, userId, isElementary, dateArchived, " +
                    "classroomId, mClassroomId) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, (SELECT mClassroomId FROM Classrooms WHERE classroomId = ?))";
        } else if (values.containsKey("classroomTeacherInsert")){
            // Six fields; classroomTeacherUpdate takes six new values, then the old teacherId and
            // classroomId.
            tableName = "classroomTeacherInsert";
            sql = "INSERT INTO ClassroomsTeachers(teacherId, userId, classroomId, firstName, lastName, displayName) " +
                    "VALUES(?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("classroomTeacherUpdate")){
            tableName = "classroomTeacherUpdate";
            sql = "UPDATE ClassroomsTeachers " +
                    "SET teacherId = ?, userId = ?, classroomId = ?, firstName = ?, lastName = ?, displayName = ? " +
                    "WHERE teacherId = ? AND classroomId = ?";
        }  else if (values.containsKey("readingClubWrite")){
            // Five arguments, classroomId repeated last, as in the query case.
            tableName = "readingClubWrite";
            sql = "INSERT OR REPLACE INTO readingClubs(" +
                    "classroomId, name, description, badgeId, readingClubId) " +
                    "VALUES (?, ?, ?, ?, (SELECT readingClubId FROM ReadingClubs WHERE classroomId = ?))";
        } else if (values.containsKey("featuredContentSetInsert")){
            // Nine fields, featuredContentSetId first.
            tableName = "featuredContentSetInsert";
            sql = "INSERT OR REPLACE INTO FeaturedContentSets(" +
                    "featuredContentSetId, type, name, slug, displayOrder, searchQuery, dateModified," +
                    " isNew, isActive) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("studentQuizInsert")) {
            // Six fields; studentQuizUpdate takes five values, then quizId and studentProfileId.
            tableName = "studentQuizInsert";
            sql = "INSERT INTO StudentQuizzes(" +
                    "studentQuizId, quizId, dateStarted, dateCompleted, studentProfileId, synchStatus) " +
                    "VALUES(?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("studentQuizUpdate")) {
            tableName = "studentQuizUpdate";
            sql = "UPDATE StudentQuizzes SET studentQuizId = ?, quizId = ?, " +
                    "dateStarted = ?, dateCompleted = ?, synchStatus = ? " +
                    "WHERE quizId = ? AND studentProfileId = ?";
        } else if (values.containsKey("studentQuizAnswerInsert")) {
            // Seven fields for studentQuizAnswerInsert; the update below takes six values, then
            // mStudentQuizAnswerId.
            tableName = "studentQuizAnswerInsert";
            // receive 7 values, refers to the values in table
            sql = "INSERT INTO StudentQuizAnswers(" +
                    "mStudentQuizId, studentQuizId, quizQuestionId, answerValue, " +
                    "correctAnswerValue, state, dateAnswered) VALUES(?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("studentQuizAnswerUpdate")) {
            tableName = "studentQuizAnswerUpdate";
            sql = "UPDATE StudentQuizAnswers SET " +
                    "studentQuizId = ?, quizQuestionId = ?, answerValue = ?, " +
                    "correctAnswerValue = ?, state = ?, dateAnswered = ? " +
                    "WHERE mStudentQuizAnswerId = ?";
        } else if (values.containsKey(INSERT_TEXTSET_ARTICLEHEADER)) {
            // Four fields, textSetArticleHeaderId first.
            tableName = INSERT_TEXTSET_ARTICLEHEADER;
            sql = "INSERT OR REPLACE INTO " +
                    "TextSetsArticleHeaders (" +
                    "textSetArticleHeaderId, textSetId, articleHeaderId, dateCreated" +
                    ")" +
                    " VALUES (?, ?, ?, ?)";

        } else if (values.containsKey(INSERT_TEXTSET)) {
            // Fifteen fields in the column order listed, textSetId first.
            tableName = INSERT_TEXTSET;
            sql = "INSERT OR REPLACE INTO " +
                    "TextSets (" +
                    "textSetId, slug, title, description, isFeatured, " +
                    "isPrivate, copiedFromId, userId, heroImageArticleHeaderId, likes, " +
                    "likeId, progressivelyDownloaded, dateCreated, dateModified, dateArchived) " +
                    // 15
                    "VALUES (?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?)";

        } else if (values.containsKey(INSERT_TEXTSET_TAG)) {
            // n to n relationship
            tableName = INSERT_TEXTSET_TAG;
            // reuse the existing textSetTagsId so the same pair is replaced instead of duplicated
            sql = "INSERT OR REPLACE INTO " +
                    "TextSetTags (" +
                    "textSetTagsId, textSetId, tagId" +
                    ") " +
                    "VALUES ((SELECT textSetTagsId FROM TextSetTags WHERE TextSetId = ? and tagId = ?), ?, ?)";

        } else if (values.containsKey(INSERT_CONTENT_RULE)) {
            // Five fields; a plain INSERT, so these rows are only ever added by this key.
            tableName = INSERT_CONTENT_RULE;
            sql = "INSERT INTO " +
                    "ContentRules (" +
                    "tagId, slug, title, type, displayOrder" +
                    ")VALUES (?, ?, ?, ?, ?)";

            // single id, overwrite
        } else if (values.containsKey(INSET_READING_TIME)) {
            // Two fields, articleId then readingTime.
            tableName = INSET_READING_TIME;
            sql = "INSERT OR REPLACE INTO " +
                    "ReadingTime (" +
                    "articleId, readingTime" +
                    ")VALUES (?, ?)";

            // multi record insert, no composite key
        } else if (values.containsKey(INSERT_TEXTURE)) {
            // Six fields; each record adds a row, and the DELETE_TEXTURE key clears all rows for
            // one article.
            tableName = INSERT_TEXTURE;
            sql = "INSERT INTO " +
                    "ArticleStyleTextures (" +
                    "kind, articleId, src, alt, href, ranges" +
                    ")VALUES (?, ?, ?, ?, ?, ?)";

        } else if (values.containsKey(DELETE_TEXTURE)) {
            // delete all textures of the article
            tableName = DELETE_TEXTURE;
            // The value, split, is expected to be the single articleId.
            sql = "DELETE FROM ArticleStyleTextures WHERE articleId = ?";

        } else if (values.containsKey(INSERT_ANNOTATION)) {
            // render incoming value and query to store annotation
            tableName = INSERT_ANNOTATION;
            // Twelve fields, annotationId first and synchStatus last.
            sql = "INSERT INTO Annotations (annotationId, articleId, userId, offset, " +
                    "length, penName, text, inResponseToId, dateCreated, dateModified, dateArchived, synchStatus) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (values.containsKey("licenseInsert")){
            // Eight fields, licenseId first.
            tableName = "licenseInsert";
            sql = "INSERT OR REPLACE INTO Licenses(" +
                    "licenseId, product, isSubscription, isTrial, dateStarts, dateEnds, " +
                    "isExpired, isActive) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
            // Logs and returns null without executing anything; bulkInsert turns this into an
            // exception that rolls back its whole batch.
            Log.e(TAG, "======== something wrong!!! only limit of insert cmd supported");
            return returnUri;
        }


        // Example: "12__,____,__en" splits into "12", "" and "en", and the empty middle field
        // becomes NULL below. String.split drops trailing empty fields, so "12__,__en__,__" yields
        // only two values and the last column cannot be left empty this way.
        if (tableName != null) {
            //Each record in a bulk insert is contained in the values string delimited by __,__
            copyRight = values.getAsString(tableName).split("__,__");
        }

        // empty shall be null
        for (int index = 0; index < copyRight.length; index++) {
            // Avoid blank string, replace by null
            if (copyRight[index].isEmpty()) {
                // Empty fields bind as SQL NULL instead of an empty string.
                copyRight[index] = null;
            }
        }

        //rawQuery is for select, execSQL is for insert,delete,update
        db.execSQL(sql,copyRight);

        // During bulkInsert this runs once per record while the transaction is still open;
        // postNotification collapses those repeated calls into one recount.
        if (values.containsKey("readingClubWrite") || values.containsKey("assignmentInsert")
                                                 || values.containsKey("assignmentUpdate")
                                                 || values.containsKey("studentArticleInsert")
                                                 || values.containsKey("studentArticleUpdate")
                                                 || values.containsKey("classroomInsert")
                                                 || values.containsKey("classroomUpdate")) {
            notifyChange(Uri.parse("content://" + PROVIDER_NAME + "/getClasses"));
            postNotification();
        }

        // Assignment changes also refresh observers of the header list.
        if (values.containsKey("assignmentInsert") || values.containsKey("assignmentUpdate")) {
            notifyChange(Uri.parse("content://" + PROVIDER_NAME + "/getArticleHeaders"));
        }

        // Result is the request URI plus the first bound value, e.g. .../bulkInsertUpdate/12 for a
        // record starting with 12; for DELETE_SUBJECTS that value is the articleHeaderId.
        returnUri = Uri.withAppendedPath(uri, copyRight[0]);

        return returnUri;
    }

    /**
     * Performs nothing and reports 0 rows; deletions go through the doInsert delete keys or the
     * studentQuizDelete query.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        return 0;
    }

    /**
     * Performs nothing and reports 0 rows; updates go through doInsert keys or the query write
     * cases.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Only the listed bulk codes write; any other URI returns 0 without touching the database.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Counts applied records; an exception leaves the method before this is returned.
        int rowId = 0;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Each branch below tests the code again, so one batch can trigger at most the broadcasts
        // meant for its own code.
        switch(mUriMatcher.match(uri)) {

            // All eight codes share one path: each ContentValues goes through doInsert on the same
            // database inside one transaction, and the case has no break, so it falls into
            // default.
            case insertHeadersAndArticles:
            case insertCurrentHeader:
            case studentArticleInsert:
            case studentArticleUpdate:
            case bulkInsertAnnotation:
            case bulkInsertUpdate:
            case bulkInsertUpdateAssignment:
            case bulkInsertUpdateClassroom:
                // do it in a transaction
                try {
                    // If any record fails, setTransactionSuccessful is never reached and
                    // endTransaction rolls back every record of the batch.
                    db.beginTransaction();
                    Uri returnUri = null;
                    // Records run in array order; an empty array commits nothing and returns 0.
                    for (ContentValues value : values) {
                        returnUri = doInsert(uri, value, db);
                        // null means no supported key was found; the exception aborts and rolls
                        // back the batch.
                        if (null == returnUri) {
                            throw new SQLException("Error in bulk insert");
                        } else {
                            rowId++;
                        }
                    }
                        // tells the data is ok to commit
                        db.setTransactionSuccessful();

                    }

                finally {
                    // endTransaction commits if setTransactionSuccessful was called, otherwise rolls back
                     db.endTransaction();
                }

                // update the viewer to be refreshed with the new data
                if (mUriMatcher.match(uri) == insertHeadersAndArticles) {
                    // notify getArticleHeaders for the update
                    notifyChange(Uri.parse("content://" + PROVIDER_NAME + "/getArticleHeaders"));
                    // These follow-up steps run only after a successful commit, since an exception
                    // leaves the method first; here header observers are notified and a local
                    // "msg_sync" broadcast carries msg_state 21.
                    Intent intent = new Intent("msg_sync");
                    intent.putExtra("msg_state", 21);
                    LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
                }

            // After insertCurrentHeader, broadcasts "msg_sync" with msg_state 15.
            if (mUriMatcher.match(uri) == insertCurrentHeader) {
                Intent intent = new Intent("msg_sync");
                intent.putExtra("msg_state", 15);
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            }

            // After bulkInsertAnnotation, broadcasts "msg_sync" with msg_state 16.
            if (mUriMatcher.match(uri) == bulkInsertAnnotation) {
                Intent intent = new Intent("msg_sync");
                intent.putExtra("msg_state", 16);
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            }

            // This broadcast uses the action "msg_state", not "msg_sync", with value 3, so only
            // receivers registered for that action get it.
            if (mUriMatcher.match(uri) == studentArticleInsert || mUriMatcher.match(uri) == studentArticleUpdate) {
                    Intent intent = new Intent("msg_state");
                    intent.putExtra("msg_state", 3);
                    LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
                    // Clears the app-wide sync-in-progress flag and records the first full sync
                    // once.
                    MyApp.isSyncUserInProgress = false;
                    if (!AccountUtils.getInitSynced(getContext())) {
                        AccountUtils.setInitSynced(getContext(), true);
                    }
            }

            // Hidden headers are those with a hidden assignment in a stored classroom and no
            // assignment with dateAssigned anywhere; the stored set is rewritten only when it
            // differs, then msg_state 17 is broadcast.
            if (mUriMatcher.match(uri) == bulkInsertUpdateAssignment || mUriMatcher.match(uri) == bulkInsertUpdateClassroom) {

                // check if the hidden array is different and log
                Cursor mCursor = query(Uri.parse("content://" + PROVIDER_NAME + "/getList"),
                        null,
                        "SELECT articleHeaderId " +
                                "FROM Assignments a " +
                                "JOIN Classrooms c ON a.classroomId = c.classroomId " +
                                "WHERE a.dateHidden IS NOT NULL \n" +
                                "AND a.articleHeaderId NOT IN (SELECT articleHeaderId FROM Assignments WHERE dateAssigned IS NOT NULL)",
                        null, null);
                // Built fresh each time so headers no longer hidden drop out of the stored set.
                Set<String> newHiddenArticleHeaderSet = new HashSet<String>();
                if (mCursor != null && mCursor.getCount() > 0) {
                    do {
                        // Ids are read as ints and kept as decimal strings, so they compare with
                        // the stored set as strings.
                        String articleHeaderId = String.valueOf(mCursor.getInt(mCursor.getColumnIndex(ARTICLE_HEADER_ID)));
                        newHiddenArticleHeaderSet.add(articleHeaderId);

                    } while (mCursor.moveToNext());
                }
                // Closed here because query leaves the cursor's ownership with the caller.
                mCursor.close();

                // Set.equals compares membership only, so ordering differences never cause a
                // rewrite.
                Set<String> oldHiddenArticleHeaderSet = AccountUtils.getHiddenArticleHeaderSet(getContext());
                if (!newHiddenArticleHeaderSet.equals(oldHiddenArticleHeaderSet)) {
                    Log.d(TAG, "update hidden articles");
                    AccountUtils.setHiddenArticleHeaderSet(getContext(), newHiddenArticleHeaderSet);
                }

                Intent intent = new Intent("msg_sync");
                intent.putExtra("msg_state", 17);
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);

            }

            // Reached by every code, including after the bulk path falls through.
            default:
                break;
        }

        // Number of records applied in the committed batch, or 0 for unhandled URIs.
        return rowId;
    }


    /**
     * This is a operation to notify incomplete assignments for bubble display
     */
    private void postNotification() {
        // here make sure it is not the case that constant insertion causes a lot of update for counting incomplete assignment
        // basically it will cancel timer if it is still running and set a new one to wait
        timer.cancel();
        // A cancelled Timer cannot schedule again, so a fresh one replaces it each time. Example:
        // calls at 0, 100 and 250 ms leave only the last task, which runs about 550 ms after the
        // first call.
        timer = new Timer();
        // The task runs on the timer's background thread, not on the caller's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Goes through the getList pass-through so the SQL below is executed unchanged.
                Uri uri = Uri.parse("content://" + PROVIDER_NAME + "/getList");
                // Sums num, the assigned, visible assignments not yet opened, over non-archived
                // classrooms that are not reading clubs, using the same counting as getClasses;
                // SUM is NULL when no classroom has any.
                Cursor cursor = MyContentProvider.this.query(uri, null,"SELECT sum(num) FROM (SELECT num, (SELECT CASE WHEN (SELECT rc.classroomId FROM ReadingClubs rc WHERE rc.classroomId = c.classroomId) IS NOT NULL THEN 1 ELSE 0 END) AS isReadingClub FROM Classrooms c LEFT JOIN (SELECT a.classroomId cid, COUNT(*) num FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL AND a.articleHeaderId NOT IN (SELECT sa.articleHeaderId FROM StudentArticles sa LEFT JOIN Articles a ON sa.articleId = a.articleId) GROUP by a.classroomId) ON c.classroomId = cid LEFT JOIN (SELECT a.classroomId clid FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL AND a.articleHeaderId GROUP BY a.classroomId) ON c.classroomId = clid WHERE c.dateArchived IS NULL AND isReadingClub==0);", null, null);

                // One aggregate row, already positioned by query, so column 0 is read directly.
                if (cursor != null && cursor.getCount() > 0) {
                    int incompleteAssignment = cursor.getInt(0);
                    AccountUtils.setIncompleteAssignment(getContext(), incompleteAssignment);
                }
                // Closes the cursor this task owns once the count is stored.
                cursor.close();
            }
        }, POST_DELAY);
    }
    /**
     * Notifies every observer of the URI through the app's content resolver.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
