/*
 * Holds the SQL text that the app runs against its local SQLite database, mostly as string
 * constants, plus a few static methods that build text-set queries. Constants are full statements
 * or fragments; fragments start with a space, WHERE, AND or IN so callers can join them onto a
 * base select before ORDER BY or LIMIT. Every ? is a positional parameter that the caller binds in
 * the order it appears in the text. Several selects call matchingGradeLevel, and the search query
 * calls okapi_bm25f; neither is a built-in SQLite function, so they must be registered on the
 * connection before those statements run. Many upserts use INSERT OR REPLACE with a subselect that
 * fetches the existing local key, so a rewrite replaces the old row instead of adding a second
 * one.
 */
package com.dratavik.android.db;

/**
 * Defines constants that specify query expressions used to query a database.
 */
public final class DratavikQueries {

    // The name of the database.
    public static final String DATABASE_NAME = "dratavik.sqlite";

    // The version number of the database
    public static final int DATABASE_VERSION = 61;



    //article headers base query that selects all article headers from database with their extra data
    public static final String articleHeadersBaseSelectQuery =
            "SELECT ah.*, " +
                    // Getting the Spanish article if it exists
                    "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, " +
                    "a.*, " +
                    "c.name AS categoryName, " +
                    "c.slug AS categorySlug, " +
                    "c.hexColor AS categoryHexColor, " +
                    "c.alternateHexColor, " +
                    "c.displayOrder AS categoryDisplayOrder, " +
                    // Getting the first subject we have in our subjects list
                    "(SELECT subjectId FROM ArticleHeaderSubjects WHERE articleHeaderId = ah.articleHeaderId LIMIT 1) AS subjectIdForJoin, " +
                    "s.name AS subjectName " +
                    "FROM ArticleHeaders ah " +
                    // An inner join on articles excludes article headers that do not have articles downloaded
                    "JOIN Articles a on a.articleHeaderId = ah.articleHeaderId AND a.gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ah.articleHeaderId))) " +
                    "JOIN Categories c ON c.categoryId = ah.categoryId " +
                    "LEFT JOIN Subjects s ON s.subjectId = subjectIdForJoin";

    /**
     * Returns the same header, article and category columns as articleHeadersBaseSelectQuery, but
     * without subject columns or the Subjects join, and it binds the grade level directly as its
     * only ?. spanishArticleHeaderId is whichever other header shares the storyId; it is NULL when
     * there is none, and SQLite uses the first row found when there are several.
     */
    public static final String articleHeadersBaseSelectQueryForGradeLevelFilter =
            "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, " +
                    "ah.*, a.*, " +
                    "c.name AS categoryName, " +
                    "c.slug AS categorySlug, " +
                    "c.hexColor AS categoryHexColor, " +
                    "c.alternateHexColor, " +
                    "c.displayOrder AS categoryDisplayOrder " +
                    "FROM ArticleHeaders ah " +
                    // An inner join on articles excludes article headers that do not have articles downloaded
                    "JOIN Articles a on a.articleHeaderId = ah.articleHeaderId AND gradeLevel = ? " +
                    "JOIN Categories c ON c.categoryId = ah.categoryId";

    /**
     * Matches articleHeadersBaseSelectQuery except that a.gradeLevel = ? takes the bound grade
     * level as is, with no matchingGradeLevel step. The subject subquery uses LIMIT 1 without
     * ORDER BY, so the query does not fix which subject is picked. The LEFT JOIN keeps headers
     * without any subject and gives them a NULL subjectName.
     */
    public static final String articleHeadersBaseSelectQueryStringGradeLevel =
            "SELECT ah.*, " +
                    "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, " +
                    "a.*, " +
                    "c.name AS categoryName, " +
                    "c.slug AS categorySlug, " +
                    "c.hexColor AS categoryHexColor, " +
                    "c.alternateHexColor, " +
                    "c.displayOrder AS categoryDisplayOrder, " +
                    // getting the first subject we have in our subjects list
                    "(SELECT subjectId FROM ArticleHeaderSubjects WHERE articleHeaderId = ah.articleHeaderId LIMIT 1) AS subjectIdForJoin, " +
                    "s.name AS subjectName " +
                    "FROM ArticleHeaders ah " +
                    // an inner join on articles excludes article headers that do not have articles downloaded
                    "JOIN Articles a on a.articleHeaderId = ah.articleHeaderId AND a.gradeLevel = ? " +
                    "JOIN Categories c ON c.categoryId = ah.categoryId " +
                    "LEFT JOIN Subjects s ON s.subjectId = subjectIdForJoin";

    /**
     * Returns one row for each combination of article, quiz question, choice and student quiz
     * under one published header, so the caller must fold the rows back into a tree. For example,
     * two grade-level articles, each with a quiz of 3 questions with 4 choices and no student
     * quiz, give 2×3×4 = 24 rows. It binds one ?, the header id. The Spanish and English ids are
     * looked up by language and can be the header's own id.
     */
    public static final String fullTreeArticleHeaderSelectQuery =
            "SELECT ah.*, " +
                    "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND language = 'es') AS spanishArticleHeaderId, " +
                    "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND language = 'en') AS englishArticleHeaderId, " +
                    "aa.*, " +
                    "aq.quizId, " +
                    "aq.articleId as quizArticleId, " +
                    "aqq.*, " +
                    "aqqc.quizQuestionChoiceId, " +
                    "aqqc.quizQuestionChoiceText, " +
                    // Alias assigned to avoid ambiguity
                    "aqqc.displayOrder AS quizQuestionChoiceDisplayOrder, " +
                    "c.name AS categoryName, " +
                    "c.slug AS categorySlug, " +
                    "c.hexColor AS categoryHexColor, " +
                    "c.alternateHexColor, " +
                    "c.displayOrder AS categoryDisplayOrder, " +
                    "sq.mStudentQuizId, " +
                    "sq.studentQuizId, " +
                    "sq.quizId AS completedQuizId, " +
                    "sq.dateStarted as studentQuizDateStarted, " +
                    "sq.dateCompleted as studentQuizDateCompleted, " +
                    "sq.studentProfileId as studentQuizStudentProfileId, " +
                    "sq.synchStatus as studentQuizSynchStatus " +
                    "FROM ArticleHeaders ah " +
                    // an inner join on articles excludes article headers that do not have articles downloaded
                    "JOIN Categories c ON c.categoryId = ah.categoryId " +
                    "JOIN Articles aa ON ah.articleHeaderId = aa.articleHeaderId " +
                    "LEFT JOIN Quizzes aq ON aq.articleId = aa.articleId " +
                    "LEFT JOIN QuizQuestions aqq ON aqq.quizId = aq.QuizId " +
                    "LEFT JOIN QuizQuestionChoices aqqc ON aqqc.quizQuestionId = aqq.quizQuestionId " +
                    "LEFT JOIN StudentQuizzes sq ON sq.quizId = aq.quizId " +
                    "WHERE ah.articleHeaderId = ? AND ah.datePublished IS NOT NULL";

    /**
     * Ends with IN, so the caller must append a parenthesised id list such as "(1, 2, 3)". Unlike
     * the single-header query it has no datePublished filter and no Spanish or English id columns.
     * It also left joins constructed response answers, which multiplies the rows again: every
     * answer row of an article repeats each question and choice row. The answer text column is
     * aliased constuctedResponseAnswerText, and readers must use that exact name.
     */
    public static final String fullTreeMultipleArticleHeaderSelectQuery =
            "SELECT ah.*, " +
                    "aa.*, " +
                    "aq.quizId, " +
                    "aq.articleId as quizArticleId, " +
                    "aqq.*, " +
                    "aqqc.quizQuestionChoiceId, " +
                    "aqqc.quizQuestionChoiceText, " +
                    // Alias assigned to avoid ambiguity
                    "aqqc.displayOrder AS quizQuestionChoiceDisplayOrder, " +
                    "c.name AS categoryName, " +
                    "c.slug AS categorySlug, " +
                    "c.hexColor AS categoryHexColor, " +
                    "c.alternateHexColor, " +
                    "c.displayOrder AS categoryDisplayOrder, " +
                    "sq.mStudentQuizId, " +
                    "sq.studentQuizId, " +
                    "sq.quizId AS completedQuizId, " +
                    "sq.dateStarted as studentQuizDateStarted, " +
                    "sq.dateCompleted as studentQuizDateCompleted, " +
                    "sq.studentProfileId as studentQuizStudentProfileId, " +
                    "sq.synchStatus as studentQuizSynchStatus, " +
                    "cra.mConstructedResponseAnswerId, " +
                    "cra.constructedResponseAnswerId, " +
                    "cra.constructedResponsePromptId, " +
                    "cra.text AS constuctedResponseAnswerText, " +
                    "cra.dateCreated AS constructedResponseAnswerDateCreated, " +
                    "cra.dateModified AS constructedResponseAnswerDateModified, " +
                    "cra.dateCompleted AS constructedResponseAnswerDateCompleted, " +
                    "cra.articleId AS constructedResponseAnswerArticleId, " +
                    "cra.classroomId, " +
                    "cra.studentId, " +
                    "cra.synchStatus AS constructedResponseAnswerSynchStatus " +
                    "FROM ArticleHeaders ah " +
                    // an inner join on articles excludes article headers that do not have articles downloaded
                    "JOIN Categories c ON c.categoryId = ah.categoryId " +
                    "JOIN Articles aa ON ah.articleHeaderId = aa.articleHeaderId " +
                    "LEFT JOIN Quizzes aq ON aq.articleId = aa.articleId " +
                    "LEFT JOIN QuizQuestions aqq ON aqq.quizId = aq.QuizId " +
                    "LEFT JOIN QuizQuestionChoices aqqc ON aqqc.quizQuestionId = aqq.quizQuestionId " +
                    "LEFT JOIN StudentQuizzes sq ON sq.quizId = aq.quizId " +
                    "LEFT JOIN ConstructedResponseAnswer cra ON cra.articleId = aa.articleId " +
                    "WHERE ah.articleHeaderId IN ";

    /**
     * Binds the grade level first, for the outer myGrade column, then the header id. The inner
     * select is the full-tree header query; the outer select adds answerValue by joining
     * StudentQuizAnswers on quizQuestionId alone, so each stored answer to a question across
     * student quizzes adds a row. myGrade is the level that matchingGradeLevel picks for the bound
     * grade and this header's availableGradeLevels. The query does not filter on it, so rows for
     * every grade-level article come back.
     */
    public static final String fullTreeArticleHeaderQuizSelectQuery =
            "SELECT aha.*, answerValue, (SELECT matchingGradeLevel(?, aha.availableGradeLevels)) as myGrade FROM (SELECT ah.*, " +
                    "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND language = 'es') AS spanishArticleHeaderId, " +
                    "(SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND language = 'en') AS englishArticleHeaderId, " +
                    "aa.*, " +
                    "aq.quizId, " +
                    "aq.articleId as quizArticleId, " +
                    "aqq.*, " +
                    "aqqc.quizQuestionChoiceId, " +
                    "aqqc.quizQuestionChoiceText, " +
                    // Alias assigned to avoid ambiguity
                    "aqqc.displayOrder AS quizQuestionChoiceDisplayOrder, " +
                    "c.name AS categoryName, " +
                    "c.slug AS categorySlug, " +
                    "c.hexColor AS categoryHexColor, " +
                    "c.alternateHexColor, " +
                    "c.displayOrder AS categoryDisplayOrder, " +
                    "sq.mStudentQuizId, " +
                    "sq.studentQuizId, " +
                    "sq.quizId AS completedQuizId, " +
                    "sq.dateStarted as studentQuizDateStarted, " +
                    "sq.dateCompleted as studentQuizDateCompleted, " +
                    "sq.studentProfileId as studentQuizStudentProfileId, " +
                    "sq.synchStatus as studentQuizSynchStatus " +
                    "FROM ArticleHeaders ah " +
                    // an inner join on articles excludes article headers that do not have articles downloaded
                    "JOIN Categories c ON c.categoryId = ah.categoryId " +
                    "JOIN Articles aa ON ah.articleHeaderId = aa.articleHeaderId " +
                    "LEFT JOIN Quizzes aq ON aq.articleId = aa.articleId " +
                    "LEFT JOIN QuizQuestions aqq ON aqq.quizId = aq.QuizId " +
                    "LEFT JOIN QuizQuestionChoices aqqc ON aqqc.quizQuestionId = aqq.quizQuestionId " +
                    "LEFT JOIN StudentQuizzes sq ON sq.quizId = aq.quizId " +
                    "WHERE ah.articleHeaderId = ? AND ah.datePublished IS NOT NULL) aha " +
                    "LEFT JOIN StudentQuizAnswers sqa ON aha.quizQuestionId = sqa.quizQuestionId " +
                    "ORDER BY displayOrder";

    /**
     * Takes no parameters and has no WHERE clause, so it returns every prompt joined to each of
     * its article links. Each link is then expanded over the classrooms of the prompt's teacher. A
     * teacher in three classrooms gives three rows per link, and a teacher with no
     * ClassroomsTeachers row gives one row with a NULL articleClassroomId. The link id column is
     * aliased prompArticleId.
     */
    public static final String fullTreeConstructedResponsePromptSelectQuery =
            "SELECT p.*, a.constructedResponsePromptArticleId AS prompArticleId," +
                    " a.constructedResponsePromptId AS promptId, " +
                    "a.articleId AS promptArticleArticleId, " +
                    "a.dateCreated AS promptArticleDateCreated, " +
                    "c.classroomId AS articleClassroomId " +
                    "FROM ConstructedResponsePrompt p " +
                    "JOIN ConstructedResponsePromptArticles a " +
                    "ON a.constructedResponsePromptId = p.constructedResponsePromptId  " +
                    "LEFT JOIN ClassroomsTeachers ct ON p.teacherId = ct.teacherId " +
                    "LEFT JOIN Classrooms c ON ct.classroomId = c.classroomId";

    /**
     * Binds three values in order: the header id (which limits the articles subquery), the grade
     * level, and the header id again (to read availableGradeLevels). The grade-level test is in
     * the ON clause of the Categories join, so only the article at the level that
     * matchingGradeLevel picks survives. Because it uses SELECT *, columns such as articleHeaderId
     * appear more than once in the result.
     */
    public static final String articleHeaderQuery =
            "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, " +
                    "*, c.name AS categoryName " +
                    "FROM ArticleHeaders AS ah " +
                    "JOIN (SELECT * FROM articles WHERE articleHeaderId = ?) AS ar ON ah.articleHeaderId = ar.articleHeaderId " +
                    "JOIN Categories c ON c.categoryId = ah.categoryId AND gradeLevel = " +
                    "(SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ?)))";

    /**
     * Binds the slug, the grade level and the slug again. If several headers share a slug, the
     * scalar subquery reads availableGradeLevels from the first one SQLite finds, while the outer
     * query keeps every header with that slug.
     */
    public static final String articleSlugQuery =
            "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, " +
                    "*, c.name AS categoryName " +
                    "FROM (SELECT * FROM ArticleHeaders where slug = ?) AS ah " +
                    "JOIN Articles AS ar ON ah.articleHeaderId = ar.articleHeaderId " +
                    "JOIN Categories c ON c.categoryId = ah.categoryId AND gradeLevel = " +
                    "(SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE slug = ?)))";

    /**
     * A condition on storyType values 2 and 3. Like the next two fragments it has no leading WHERE
     * or AND, so the caller supplies the connecting keyword.
     */
    public static final String articleHeadersFeedLibrariesOnlyClause = " (ah.storyType = 2 OR ah.storyType = 3)";
    /**
     * Keeps storyType values 0 and 1.
     */
    public static final String articleHeadersFeedArticlesOnlyClause = " (ah.storyType = 0 OR ah.storyType = 1)";
    /**
     * Covers the union of the two fragments above, storyType 0 through 3; any other value is still
     * excluded.
     */
    public static final String articleHeadersFeedArticlesAndLibrariesClause = " (ah.storyType = 0 OR ah.storyType = 1 OR ah.storyType = 2 OR ah.storyType = 3)";
    /**
     * Appended to a base select that has no WHERE yet; binds the header id.
     */
    public static final String articleHeadersSelectByArticleHeaderIdQuery = " WHERE ah.articleHeaderId = ?";
    /**
     * Binds the row count. A negative value means no limit in SQLite.
     */
    public static final String articleHeadersSelectLimitClause = " LIMIT ?";
    /**
     * Newest published first. SQLite sorts NULL as the smallest value, so headers with no
     * datePublished come last under DESC.
     */
    public static final String articleHeadersSelectOrderByClause = " ORDER BY ah.datePublished DESC";
    /**
     * Joins Assignments and opens the WHERE clause, so any further filter appended after it must
     * begin with AND. Headers with no assignment pass, because the LEFT JOIN leaves asi.dateHidden
     * NULL. A header assigned several times yields one row per assignment. Unpublished headers are
     * dropped.
     */
    public static final String articleHeadersSelectForFeedWithStudentUserClause = " LEFT JOIN Assignments asi ON asi.articleHeaderId = ah.articleHeaderId WHERE (asi.dateHidden IS NULL OR (dateAssigned IS NULL AND dateHidden IS NULL)) AND ah.datePublished IS NOT NULL";
    /**
     * The same as the student clause, but it also keeps only headers with isElementary = 1.
     */
    public static final String articleHeadersSelectForFeedWithElementaryStudentUserClause = " LEFT JOIN Assignments asi ON asi.articleHeaderId = ah.articleHeaderId WHERE ah.isElementary = 1 AND (asi.dateHidden IS NULL OR (dateAssigned IS NULL AND dateHidden IS NULL)) AND ah.datePublished IS NOT NULL";

    /**
     * Built once when the class loads, from the base select, so it still has the base query's
     * single ?, the grade level. likeId != 0 also drops rows whose likeId is NULL, because that
     * comparison is not true.
     */
    public static final String articleHeadersYouHaveLikedSelectQuery = articleHeadersBaseSelectQueryForCurrentUser() + " WHERE ah.likeId != 0";

    // region ArticleHeaders
    public static final String articleHeaderInsertQuery = "INSERT OR REPLACE INTO ArticleHeaders (articleHeaderId, language, likeId, likes, image, imageCaption, imageCredit, slug, hasQuiz, copyright, isElementary, datePublished, dateModified, categoryId, availableGradeLevels, anchorStandardsCovered, storyId, storyType, progressivelyDownloaded, isActive, englishArticleHeaderId, spanishArticleHeaderId) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Returns articleHeadersBaseSelectQuery unchanged; callers bind its one ?, the grade level
     * passed to matchingGradeLevel.
     */
    public static String articleHeadersBaseSelectQueryForCurrentUser() {
        return articleHeadersBaseSelectQuery;
    }
    public static String articleHeadersBaseSelectQueryForCurrentUser2() {
        Boolean shouldUserGradeLevelForArticleHeaders = false;
        if (shouldUserGradeLevelForArticleHeaders) {
            return articleHeadersBaseSelectQueryStringGradeLevel;
        } else {
            return articleHeadersBaseSelectQuery;
        }
    }
    /**
     * Binds one article id. Because the article is chosen by id, there is no grade-level matching.
     * SELECT * repeats columns such as articleHeaderId.
     */
    public static final String articleQuery = "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, *, c.name AS categoryName FROM ArticleHeaders AS ah JOIN (SELECT * FROM articles WHERE articleId = ?) AS ar ON ah.articleHeaderId = ar.articleHeaderId JOIN Categories c ON c.categoryId = ah.categoryId";

    /**
     * Binds the like count, likeId and header id, in that order, so both values change in one
     * statement.
     */
    public static final String articleHeaderUpdateLikeCountQuery = "UPDATE ArticleHeaders SET likes = ?, likeId = ? WHERE articleHeaderId = ?";
    /**
     * Binds likeId then the header id and leaves the likes count as it is.
     */
    public static final String articleHeaderUpdateLikeIdQuery = "UPDATE ArticleHeaders SET likeId = ? WHERE articleHeaderId = ?";
    // endregion ArticleHeaders

    // region ArticleHeaderSubjects
    public static final String articleHeaderSubjectInsertQuery = "INSERT OR REPLACE INTO ArticleHeaderSubjects (articleHeaderId, subjectId) VALUES(?, ?)";
    // endregion ArticleHeaderSubjects

    // region Articles
    public static final String articleInsertQuery = "INSERT OR REPLACE INTO Articles (articleId, articleHeaderId, gradeLevel, lexileLevel, absoluteUrl, authorDisplayName, text, title, isOriginal, constructedResponseDefaultPromptId) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Yields no row when the article id is not stored.
     */
    public static final String articleHeaderSelectByArticleIdQuery = "SELECT articleHeaderId FROM Articles WHERE articleId = ?";
    /**
     * For each header, keeps the StudentArticles rows whose dateLastViewed equals that header's
     * latest view; ties give several rows. It then drops headers that have a hidden assignment and
     * headers that have a row in ArticleHeaders. Newest first, no parameters.
     */
    public static final String allCompletedWorkIdsQuery = "SELECT sa.articleHeaderId FROM StudentArticles sa INNER JOIN (SELECT articleHeaderId, MAX(dateLastViewed) AS maxDateLastViewed FROM StudentArticles GROUP BY articleHeaderId) groupedStudentArticles ON sa.articleHeaderId = groupedStudentArticles.articleHeaderId AND sa.dateLastViewed = groupedStudentArticles.maxDateLastViewed WHERE sa.articleHeaderId NOT IN (SELECT a.articleHeaderId FROM Assignments a WHERE a.dateHidden IS NOT NULL) AND sa.articleHeaderId NOT IN (SELECT articleHeaderId FROM ArticleHeaders) ORDER BY sa.dateLastViewed DESC";
    /**
     * The inner sa2 picks the same latest-viewed StudentArticles rows but without the
     * ArticleHeaders exclusion, and it keeps the articleId that was actually viewed. That row is
     * then joined to its header, that exact article and the category. articleHasArticleWords is 1
     * when the scalar subquery finds an ArticleWords row for the article, otherwise 0. Takes no
     * parameters.
     */
    public static final String allCompletedWorkQuery =
            "SELECT *, " +
                    "c.name AS categoryName, " +
                    "c.slug AS categorySlug, " +
                    "c.hexColor AS categoryHexColor, " +
                    "c.alternateHexColor, " +
                    "c.displayOrder AS categoryDisplayOrder, " +
                    // if any articleWordId exists with our articleId, set articleHasArticleWords to 1
                    "(SELECT CASE WHEN " +
                    "(SELECT articleWordId FROM ArticleWords aw WHERE aa.articleId = aw.articleId) " +
                    "IS NOT NULL THEN 1 ELSE 0 END) AS articleHasArticleWords " +
                    "FROM (SELECT sa.articleHeaderId, sa.articleId, sa.dateLastViewed FROM StudentArticles sa INNER JOIN (SELECT articleHeaderId, MAX(dateLastViewed) AS maxDateLastViewed FROM StudentArticles GROUP BY articleHeaderId) groupedStudentArticles ON sa.articleHeaderId = groupedStudentArticles.articleHeaderId AND sa.dateLastViewed = groupedStudentArticles.maxDateLastViewed WHERE sa.articleHeaderId NOT IN (SELECT a.articleHeaderId FROM Assignments a WHERE a.dateHidden IS NOT NULL) ORDER BY sa.dateLastViewed DESC) as sa2 " +
                    " JOIN " +
                    "ArticleHeaders a ON sa2.articleHeaderId = a.articleHeaderId " +
                    "JOIN Articles aa ON sa2.articleId = aa.articleId " +
                    "JOIN Categories c ON a.categoryId = c.categoryId";
    /**
     * An empty string, so appending it leaves the query unchanged and every language passes.
     */
    public static final String allLanguageClause = "";
    /**
     * Starts with AND, so it must follow a query that already has a WHERE clause.
     */
    public static final String englishLanguageClause = " AND ah.language = 'en' ";
    /**
     * Same placement rule as the English clause; keeps Spanish headers.
     */
    public static final String spanishLanguageClause = " AND ah.language = 'es' ";
    // endregion Articles

    // region Annotations
    public static final String annotationInsertQuery = "INSERT INTO Annotations (annotationId, articleId, userId, offset, length, penName, text, inResponseToId, dateCreated, dateModified, dateArchived, synchStatus) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    // reuses the local row of an annotation not yet known to the server
    public static final String annotationInsertUpdateQueury = "INSERT OR REPLACE INTO Annotations (articleId, userId, offset, length, penName, text, dateCreated, dateModified, synchStatus, mAnnotationId) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, " +
            "(SELECT mAnnotationId FROM Annotations WHERE articleId = ? AND userId = ? AND offset = ? AND length = ? AND annotationId IS NULL))";
    // reuses the local row of an annotation with the given server id
    public static final String annotationInsertUpdateQueury2 = "INSERT OR REPLACE INTO Annotations (articleId, userId, offset, length, penName, text, dateCreated, dateModified, synchStatus, mAnnotationId) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, " +
            "(SELECT mAnnotationId FROM Annotations WHERE annotationId = ? AND articleId = ? AND userId = ? AND offset = ? AND length = ?))";
    /**
     * Binds twelve column values, then the local key mAnnotationId that picks the row. This lets a
     * row created offline receive its server annotationId.
     */
    public static final String annotationUpdateByLocalIdQuery = "UPDATE Annotations SET annotationId = ?, articleId = ?, userId = ?, offset = ?, length = ?, penName = ?, text = ?, inResponseToId = ?, dateCreated = ?, dateModified = ?, dateArchived = ?, synchStatus = ? WHERE mAnnotationId = ?";
    /**
     * Same twelve values, but the row is matched on the server annotationId given as the
     * thirteenth binding, while the first binding can set a new annotationId.
     */
    public static final String annotationUpdateByServerIdQuery = "UPDATE Annotations SET annotationId = ?, articleId = ?, userId = ?, offset = ?, length = ?, penName = ?, text = ?, inResponseToId = ?, dateCreated = ?, dateModified = ?, dateArchived = ?, synchStatus = ? WHERE annotationId = ?";
    /**
     * Deletes by local key, so it also removes rows that never got a server id.
     */
    public static final String annotationDeleteQuery = "DELETE FROM Annotations WHERE mAnnotationId = ?";
    /**
     * Returns rows with a non-zero synchStatus; rows where synchStatus is NULL are not returned.
     */
    public static final String annotationsToBeSynchedSelectQuery = "SELECT * FROM Annotations WHERE synchStatus != 0";
    /**
     * Binds the header id, then the user id, and counts unarchived annotations per article of that
     * header. Articles with no matching annotation produce no row, not a count of 0.
     */
    public static final String annotationsDataForAssignmentQuery = "SELECT COUNT(mAnnotationId) AS numAnnotations, articleId FROM Annotations " +
            "WHERE articleId IN (SELECT articleId FROM Articles WHERE articleHeaderId = ?) " +
            "AND userId = ? AND dateArchived IS NULL " +
            "GROUP BY articleId";
    /**
     * Binds the article id twice: once for the outer filter and once for the recursive seed. The
     * CTE starts from the article's unarchived top-level annotations and repeatedly adds
     * unarchived replies whose text is neither NULL nor the literal string 'null'. Annotations
     * with a NULL annotationId never match the IN test. Author names come from ClassroomsTeachers,
     * grouped to one row per userId, and from Users; either can be NULL. Rows are sorted by
     * offset, longer spans first at the same offset, then by dateModified.
     */
    public static final String annotationsSelectByArticleIdQuery = "SELECT * FROM Annotations a " +
            "LEFT JOIN (select userId as otherId, firstName AS otherFirst, lastName AS otherLast, displayName AS otherDisplayName from ClassroomsTeachers group by userId) as ct ON a.userId = ct.otherId " +
            "LEFT JOIN (SELECT userId as myId, firstName AS myFirst, lastName AS myLast FROM Users) as u ON a.userId=u.myId " +
            "WHERE articleId = ? AND a.annotationId IN " +
            // recursive walk from the top-level annotations of the article through their replies
            "(WITH cte (mAnnotationId, articleId, annotationId, inResponseToId) AS " +
            "(SELECT mAnnotationId, articleId, annotationId, inResponseToId FROM Annotations where articleId = ? AND dateArchived IS NULL AND inResponseToId IS NULL " +
            "UNION ALL " +
            "SELECT A.mAnnotationId, A.articleId, A.annotationId, A.inResponseToId FROM cte INNER JOIN Annotations as A ON cte.annotationId=A.inResponseToId AND A.dateArchived IS NULL AND A.text IS NOT NULL AND A.text <>'null') " +
            "SELECT annotationId FROM cte) " +
            "ORDER BY offset, length DESC, dateModified";
    // endregion Annotations

    //region Categories
    public static final String categoryInsertQuery = "INSERT OR REPLACE INTO Categories(categoryId, displayOrder, hexColor, alternateHexColor, name, slug, dateCreated, dateModified) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    //endregion Categories

    // region ConstructedResponseAnswer
    public static final String constructedResponseAnswerDelete = "DELETE FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ?";
    /**
     * Binds ten values, then the articleId and classroomId used by the subselect. The subselect
     * reuses the local key of the row with the highest server id for that article and classroom,
     * so saving again replaces that row. In SQLite's DESC order, rows with a NULL server id come
     * after rows that have one. When no row matches, NULL is bound to the local key.
     */
    public static final String constructedResponseAnswerInsertQuery = "INSERT OR REPLACE INTO ConstructedResponseAnswer (constructedResponseAnswerId, constructedResponsePromptId, text, dateCreated, dateModified, dateCompleted, articleId, classroomId, studentId, synchStatus,  mConstructedResponseAnswerId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT mConstructedResponseAnswerId FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC LIMIT 1))";
    /**
     * Binds nine values, then the server answer id that picks the row.
     */
    public static final String constructedResponseAnswerUpdateQuery = "UPDATE ConstructedResponseAnswer SET constructedResponsePromptId = ?, text = ?, dateCreated = ?, dateModified = ?, dateCompleted = ?, articleId = ?, classroomId = ?, studentId = ?, synchStatus = ? WHERE constructedResponseAnswerId = ?";
    /**
     * Binds article, student and classroom; the highest server id comes first and NULL ids come
     * last.
     */
    public static final String constructedResponseAnswerSelectByArticleClassroomQuery = "SELECT * FROM ConstructedResponseAnswer WHERE articleId = ? AND studentId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC";
    /**
     * Binds article then student; returns answers from every classroom.
     */
    public static final String constructedResponseAnswerSelectByArticleQuery = "SELECT * FROM ConstructedResponseAnswer WHERE articleId = ? AND studentId = ?";
    /**
     * Binds article, student and classroom. Each answer row carries the review text as
     * teacherText, plus score and dateShared, and then the teacher names; a classroom with two
     * teachers gives two rows per answer.
     */
    public static final String constructedResponseAnswerReplySelectByArticleClassroomQuery = "SELECT w.*, lastName, firstName " +
            "FROM (SELECT a.*, r.text teacherText, score, dateShared FROM " +
            "(SELECT * FROM ConstructedResponseAnswer WHERE articleId = ? AND studentId = ? AND classroomId = ?) AS a " +
            "LEFT JOIN ConstructedResponseAnswerReview AS r WHERE a.constructedResponseAnswerId = r.constructedResponseAnswerId) AS w " +
            "LEFT JOIN " +
            "ClassroomsTeachers AS c WHERE w.classroomId = c.classroomId";
    /**
     * Binds article then prompt id, and returns answers from every student and classroom.
     */
    public static final String constructedResponseAnswerSelectByPromptIdQuery = "SELECT * FROM ConstructedResponseAnswer WHERE articleId = ? AND constructedResponsePromptId = ?";
    public static final String constructedResponseAnswerSelectByArticlePromptIdQuery = "(SELECT * FROM ConstructedResponseAnswer WHERE articleId = ? AND studentId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC) AND constructedResponsePromptId = ?";
    /**
     * Binds the server answer id, then the prompt id.
     */
    public static final String constructedResponseAnswerSelectQuery = "SELECT * FROM ConstructedResponseAnswer WHERE constructedResponseAnswerId = ? AND constructedResponsePromptId = ?";

    /**
     * Binds article then classroom. WHERE uses the submitDate alias (dateCompleted), so only
     * completed answers appear, and each answer appears once per review row.
     */
    public static final String getConstructedReviseQuery = "SELECT ans.constructedResponsePromptId, ans.text submit, ans.dateCompleted submitDate, rev.text reply, rev.dateShared replyDate, rev.score FROM ConstructedResponseAnswer ans " +
            "LEFT JOIN ConstructedResponseAnswerReview rev ON ans.constructedResponseAnswerId = rev.constructedResponseAnswerId " +
            "WHERE articleId = ? AND classroomId = ? AND submitDate IS NOT NULL";

    /**
     * Takes no parameters and groups every stored answer by its 'YYYY-MM' month. The cross join
     * with per-month totals gives each month's correct count, total and a two-decimal fraction.
     * For example, 6 matching answers out of 8 gives ROUND(6.0/8, 2) = 0.75. A month with no
     * correct answer produces no row, and a dateAnswered that strftime cannot read groups under a
     * NULL month.
     */
    public static final String getQuizStats = "SELECT count(*) as correct, total, ROUND(CAST(COUNT(*) AS REAL)/total, 2) AS percent,\n" +
            "strftime('%Y-%m', dateAnswered) as mon\n" +
            "FROM StudentQuizAnswers as s1\n" +
            "CROSS JOIN\n" +
            "(select count(*) as total,strftime('%Y-%m', dateAnswered) as mon2 \n" +
            "FROM StudentQuizAnswers group by mon2) as s2\n" +
            "WHERE answerValue = correctAnswerValue and mon = mon2\n" +
            "GROUP BY mon";

    /**
     * A single overall row where percent is out of 100 and rounded to a whole number: 6 correct of
     * 8 gives 75.0. If no answer matches, correct is 0, and total and percent come back NULL
     * because the aggregate sees no rows.
     */
    public static final String getSummary = "SELECT count(*) as correct, total, ROUND(CAST(COUNT(*) AS REAL)*100/total, 0) AS percent \n" +
            "FROM StudentQuizAnswers as s1\n" +
            "CROSS JOIN\n" +
            "(select count(*) as total FROM StudentQuizAnswers) as s2\n" +
            "WHERE answerValue = correctAnswerValue";

    /**
     * Selects answers with a non-zero synchStatus.
     */
    public static final String constructedResponseAnswersToBeSynchedSelectQuery = "SELECT * FROM ConstructedResponseAnswer WHERE synchStatus != 0";
    // endregion ConstructedResponseAnswer

    // region ConstructedResponseAnswerReview
    public static final String constructedResponseAnswerReviewInsertQuery = "INSERT INTO ConstructedResponseAnswerReview (constructedResponseAnswerReviewId, text, interpretationsScore, examplesScore, supportingScore, score, dateShared, dateRevisionRequested, dateCreated, dateModified, constructedResponseAnswerId, teacherId, synchStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Matches on the answer id, not the review id, so every review of that answer is overwritten.
     * Binds twelve values, then the answer id.
     */
    public static final String constructedResponseAnswerReviewUpdateQuery = "UPDATE ConstructedResponseAnswerReview SET constructedResponseAnswerReviewId = ?, text = ?, interpretationsScore = ?, examplesScore = ?, supportingScore = ?, score = ?, dateShared = ?, dateRevisionRequested = ?, dateCreated = ?, dateModified = ?, teacherId = ?, synchStatus = ? WHERE constructedResponseAnswerId = ?";
    /**
     * Binds the server review id, then the answer id.
     */
    public static final String constructedResponseAnswerReviewSelectQuery = "SELECT * FROM ConstructedResponseAnswerReview WHERE constructedResponseAnswerReviewId = ? AND constructedResponseAnswerId = ?";
    /**
     * Returns every review of one answer.
     */
    public static final String constructedResponseAnswerReviewSelectByAnswerQuery = "SELECT * FROM ConstructedResponseAnswerReview WHERE constructedResponseAnswerId = ?";
    // endregion ConstructedResponseAnswerReview

    // region ConstructedResponseAnswerWithReview
    public static final String constructedResponseAnswerWithReviewBaseSelectQuery = "SELECT cra.*," +
            " crar.mConstructedResponseAnswerReviewId," +
            " crar.constructedResponseAnswerReviewId," +
            " crar.text AS reviewText," +
            " crar.interpretationsScore," +
            " crar.examplesScore," +
            " crar.supportingScore," +
            " crar.score," +
            " crar.dateShared," +
            " crar.dateRevisionRequested," +
            " crar.dateCreated AS reviewDateCreated," +
            " crar.dateModified AS reviewDateModified," +
            " crar.constructedResponseAnswerId AS reviewConstructedResponseAnswerId," +
            " crar.teacherId," +
            " crar.synchStatus AS reviewSynchStatus" +
            " FROM ConstructedResponseAnswer cra LEFT JOIN ConstructedResponseAnswerReview crar ON crar.constructedResponseAnswerId = cra.constructedResponseAnswerId" +
            " WHERE articleId = ? AND studentId = ?";
    /**
     * Oldest modification first; appended last so it follows any extra filter.
     */
    public static final String constructedResponseAnswerWithReviewOrderByQuery = " ORDER BY cra.dateModified ASC";
    /**
     * Binds article then student.
     */
    public static final String constructedResponseAnswerWithReviewSelectQuery = constructedResponseAnswerWithReviewBaseSelectQuery + constructedResponseAnswerWithReviewOrderByQuery;
    /**
     * The base ends in an open WHERE, so the classroom filter is joined with AND before ORDER BY.
     * Binds article, student, classroom.
     */
    public static final String constructedResponseAnswerWithReviewByClassroomSelectQuery = constructedResponseAnswerWithReviewBaseSelectQuery + " AND cra.classroomId = ?" + constructedResponseAnswerWithReviewOrderByQuery;
    // endregion ConstructedResponseAnswerWithReview

    // region ConstructedResponsePrompt and ConstructedResponsePromptArticles
    public static final String constructedResponsePromptInsertQuery = "INSERT INTO ConstructedResponsePrompt (constructedResponsePromptId, text, ccAnchorStandard, language, teacherId, dateCreated, dateModified, synchStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Binds seven values, then the server prompt id again, so the subselect can carry the existing
     * local key over to the replacement row. ccAnchorStandard is not in the column list, so after
     * a replace it holds the column's default rather than the old value.
     */
    public static final String constructedResponsePromptWriteQuery = "INSERT OR REPLACE INTO ConstructedResponsePrompt (constructedResponsePromptId, text, teacherId, language, dateCreated, dateModified, synchStatus, mConstructedResponsePromptId) VALUES (?, ?, ?, ?, ?, ?, ?, (SELECT mConstructedResponsePromptId FROM ConstructedResponsePrompt WHERE constructedResponsePromptId = ?))";
    /**
     * Binds seven values, then the server prompt id that picks the row.
     */
    public static final String constructedResponsePromptUpdateQuery = "UPDATE ConstructedResponsePrompt SET text = ?, ccAnchorStandard = ?, language = ?, teacherId = ?, dateCreated = ?, dateModified = ?, synchStatus = ? WHERE constructedResponsePromptId = ?";
    /**
     * Binds one server prompt id.
     */
    public static final String constructedResponsePromptSelectQuery = "SELECT * FROM ConstructedResponsePrompt WHERE constructedResponsePromptId = ?";
    /**
     * Returns prompts that have a local key and a non-zero synchStatus.
     */
    public static final String constructedResponsePromptsToBeSynchedSelectQuery = "SELECT * FROM ConstructedResponsePrompt WHERE mConstructedResponsePromptId IS NOT NULL AND synchStatus != 0";
    /**
     * Deletes by local key.
     */
    public static final String constructedResponsePromptDeleteQuery = "DELETE FROM ConstructedResponsePrompt WHERE mConstructedResponsePromptId = ?";

    /**
     * Binds one article id. The filter sits in the ON clause of an inner join, so it acts as a
     * WHERE filter; the links are renamed with the same aliases as the full-tree prompt query.
     */
    public static final String constructedResponsePromptSelectByArticleQuery =
            "SELECT p.*, " +
                    "a.constructedResponsePromptArticleId AS prompArticleId," +
                    " a.constructedResponsePromptId AS promptId," +
                    " a.articleId AS promptArticleArticleId," +
                    " a.dateCreated AS promptArticleDateCreated" +
                    " FROM ConstructedResponsePrompt p JOIN ConstructedResponsePromptArticles a" +
                    " ON a.constructedResponsePromptId = p.constructedResponsePromptId" +
                    " AND promptArticleArticleId = ?";

    /**
     * Binds article id then classroom id. The classroom comes from the prompt's teacher, and
     * because WHERE tests articleClassroomId, prompts whose teacher has no classroom drop out even
     * though the joins are LEFT.
     */
    public static final String constructedResponsePromptSelectByArticleAndClassQuery =
            "SELECT p.*, " +
                    "a.constructedResponsePromptArticleId AS prompArticleId," +
                    " a.constructedResponsePromptId AS promptId," +
                    " a.articleId AS promptArticleArticleId," +
                    " a.dateCreated AS promptArticleDateCreated," +
                    " c.classroomId AS articleClassroomId" +
                    " FROM ConstructedResponsePrompt p JOIN ConstructedResponsePromptArticles a" +
                    " ON a.constructedResponsePromptId = p.constructedResponsePromptId " +
                    " LEFT JOIN ClassroomsTeachers ct ON p.teacherId = ct.teacherId" +
                    " LEFT JOIN Classrooms c ON ct.classroomId = c.classroomId" +
                    " WHERE promptArticleArticleId = ? AND articleClassroomId = ?";

    /**
     * Writes the link with its server id.
     */
    public static final String constructedResponsePromptArticleWriteQuery = "INSERT OR REPLACE INTO ConstructedResponsePromptArticles (constructedResponsePromptArticleId, constructedResponsePromptId, articleId, dateCreated) VALUES(?, ?, ?, ?)";
    /**
     * Leaves constructedResponsePromptArticleId out, so the database supplies that column's value.
     */
    public static final String constructedResponsePromptArticleWriteQuery2 = "INSERT OR REPLACE INTO ConstructedResponsePromptArticles (constructedResponsePromptId, articleId, dateCreated) VALUES(?, ?, ?)";
    // endregion ConstructedResponsePrompt and ConstructedResponsePromptArticles

    // region ArticleWords
    public static final String articleWordsWriteQuery = "INSERT OR REPLACE INTO ArticleWords(articleWordId, word, headword, definition, articleId) VALUES(?, ?, ?, ?, ?)";
    /**
     * IN (?) takes exactly one bound value. A comma-joined list bound here is compared as a single
     * string, not as several ids.
     */
    public static final String articleWordsSelectQuery = "SELECT * FROM ArticleWords WHERE articleId IN (?)";
    // endregion

    // region Assignments
    public static final String assignmentsWriteQuery = "INSERT OR REPLACE INTO Assignments " +
            "(assignmentId, classroomIds, title, articleHeaderIds, instructions, gradeLevelLock, dateAssigned, dateArchived)" +
            " VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Returns the classroom of one assignment.
     */
    public static final String classroomIdByAssignmentIdSelectQuery = "SELECT classroomId FROM Assignments WHERE assignmentId = ?";
    /**
     * Binds the student profile; keeps only assignments that are assigned and not hidden.
     */
    public static final String assignmentsStudentSelectQuery = "SELECT * FROM Assignments WHERE studentProfileId = ? AND dateAssigned IS NOT NULL AND dateHidden IS NULL";

    /**
     * Binds the teacher user id. AND binds tighter than OR, so the filter reads (userId matches
     * AND assigned AND not hidden) OR (unassigned AND not hidden AND classroom not archived). Rows
     * that match the second group come back whatever their userId. Rows are sorted by dateAssigned
     * ascending, with NULL dates first.
     */
    public static final String assignmentsByTeacherClassroom = "SELECT " +
            "asi.*, " +
            "ah.*, " +
            "cr.*, " +
            "c.name AS categoryName, " +
            "c.slug AS categorySlug, " +
            "c.hexColor AS categoryHexColor, " +
            "c.alternateHexColor, " +
            "c.displayOrder AS categoryDisplayOrder " +
            "FROM Classrooms cr " +
            "LEFT JOIN Assignments asi ON asi.classRoomId = cr.classRoomId " +
            "LEFT JOIN ArticleHeaders ah " +
            "ON ah.articleHeaderId = asi.articleHeaderId " +
            "LEFT JOIN Categories c ON c.categoryId = ah.categoryId " +
            "WHERE cr.userId = ? " +
            "AND dateAssigned IS NOT NULL AND dateHidden IS NULL " +
            "OR (dateAssigned IS NULL AND dateHidden IS NULL) " +
            "AND cr.dateArchived IS NULL " +
            "ORDER BY asi.dateAssigned ASC";
    /**
     * Binds the grade level for matchingGradeLevel, then the student user id. Every LEFT JOIN
     * keeps unarchived classrooms with no assignments as a row of NULL assignment columns.
     * isReadingClub is 1 when a ReadingClubs row has the same classroom id. Newest assignment
     * first, with NULL dateAssigned last under DESC.
     */
    public static final String assignmentsByStudentClassroom = "SELECT " +
            "cr.*, " +
            "asi.*, " +
            "ah.*, " +
            "a.*, " +
            "aq.quizId, " +
            "aq.articleId as quizArticleId, " +
            "c.name AS categoryName, " +
            "c.slug AS categorySlug, " +
            "c.hexColor AS categoryHexColor, " +
            "c.alternateHexColor, " +
            "c.displayOrder AS categoryDisplayOrder, " +
            "(SELECT CASE WHEN (SELECT rc.classroomId FROM ReadingClubs rc WHERE rc.classroomId = cr.classroomId) IS NOT NULL THEN 1 ELSE 0 END) AS isReadingClub " +
            "FROM Classrooms cr " +
            "LEFT JOIN Assignments asi ON asi.classRoomId = cr.classRoomId " +
            "LEFT JOIN ArticleHeaders ah " +
            "ON ah.articleHeaderId = asi.articleHeaderId " +
            "LEFT JOIN " +
            "Articles a ON a.articleHeaderId = ah.articleHeaderId " +
            "AND a.gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ah.articleHeaderId))) " +
            "LEFT JOIN Categories c ON c.categoryId = ah.categoryId " +
            "LEFT JOIN " +
            "Quizzes aq ON aq.articleId = a.articleId " +
            "WHERE cr.userId = ? " +
            "AND cr.dateArchived IS NULL " +
            "ORDER BY asi.dateAssigned DESC";
    /**
     * Binds the grade level, then the classroom id. The inner JOIN on Articles drops assignments
     * whose header has no article at the matched level. The outer GROUP BY articleHeaderId
     * collapses the fan-out from StudentArticles and quizzes into one row per header, and SQLite
     * fills the other columns from one row of the group. articleHasArticleWords is 1 when any word
     * row exists for the article.
     */
    public static final String assignmentsClassroomSelectQuery = "SELECT *, " +
            "(SELECT CASE WHEN " +
            "(SELECT articleWordId FROM ArticleWords aw WHERE _a.articleId = aw.articleId) " +
            "IS NOT NULL THEN 1 ELSE 0 END) AS articleHasArticleWords " +
            "FROM (SELECT " +
            "cr.*, " +
            "asi.*, " +
            "ah.*, " +
            "a.*, " +
            "studentArticleId, " +
            "studentQuizId, " +
            "sq.dateCompleted AS studentQuizDateCompleted, " +
            "aq.quizId, " +
            "aq.articleId AS quizArticleId, " +
            "c.name AS categoryName, " +
            "c.slug AS categorySlug, " +
            "c.hexColor AS categoryHexColor, " +
            "c.alternateHexColor, " +
            "c.displayOrder AS categoryDisplayOrder " +
            "FROM Classrooms cr " +
            "LEFT JOIN Assignments asi ON asi.classRoomId = cr.classRoomId " +
            "LEFT JOIN ArticleHeaders ah " +
            "ON ah.articleHeaderId = asi.articleHeaderId " +
            "JOIN " +
            "Articles a ON a.articleHeaderId = ah.articleHeaderId " +
            "AND a.gradeLevel = (SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ah.articleHeaderId))) " +
            "JOIN Categories c ON c.categoryId = ah.categoryId " +
            "LEFT JOIN " +
            "(SELECT articleHeaderId, studentArticleId FROM StudentArticles) " +
            "sa ON a.articleHeaderId = sa.articleHeaderId " +
            "LEFT JOIN " +
            "Quizzes aq ON aq.articleId = a.articleId " +
            "LEFT JOIN " +
            "StudentQuizzes sq ON sq.quizId = aq.quizId " +
            "WHERE cr.classroomId = ? " +
            "AND asi.dateAssigned IS NOT NULL AND dateHidden IS NULL " +
            "AND cr.dateArchived IS NULL) _a " +
            "GROUP BY articleHeaderId " +
            "ORDER BY dateAssigned DESC";
    /**
     * Binds the teacher user id. The classroom id is aliased classroomClassroomId so it does not
     * clash with the classroom column in a.*; classrooms with no assignment still appear once.
     */
    public static final String assignmentsByClassroomForAssignmentCreation = "SELECT c.mClassroomId, c.classroomId as classroomClassroomId, c.grade, c.name, c.accessCode, c.userId, c.isElementary, a.* FROM Classrooms c " +
            "LEFT JOIN Assignments a ON a.classRoomId = c.classRoomId " +
            "WHERE c.userId = ? " +
            "AND c.dateArchived IS NULL";
    /**
     * Binds the earliest dateAssigned to count. classroomIds is a comma-separated list, and the
     * four LIKE patterns match the id as the whole value, the first, a middle or the last item.
     * For "12,34,56", 12 matches "12,%", 34 matches "%,34,%" and 56 matches "%,56", while 4
     * matches none because the commas anchor it. Keeps only assignments with no view record, one
     * row per assignment.
     */
    public static final String newAssignmentCountSelectQuery = "SELECT a.*, savr.* FROM Assignments a " +
            "LEFT JOIN StudentAssignmentViewRecords savr " +
            "ON savr.assignmentId = a.assignmentId " +
            "JOIN Classrooms c " +
            "ON (a.classroomIds LIKE c.classroomId " +
            "OR a.classroomIds LIKE c.classroomId || ',%' " +
            "OR a.classroomIds LIKE '%,' || c.classroomId || ',%' " +
            "OR a.classroomIds LIKE '%,' || c.classroomId) " +
            "WHERE a.dateAssigned >= ? " +
            "AND a.dateArchived IS NULL " +
            "AND c.dateARCHIVED IS NULL " +
            "AND savr.mStudentAssignmentViewRecordId IS NULL " +
            "GROUP BY a.assignmentId";
    /**
     * Classroom names from Classrooms and ReadingClubs are merged by UNION, which also removes
     * exact duplicates; the column takes the first select's name, classname. Binds the assignment
     * id and returns only classroomId and classname.
     */
    public static final String assignmentQuery = "SELECT cl.* FROM " +
            "(SELECT classroomId, name as classname FROM Classrooms UNION SELECT classroomId, name FROM ReadingClubs) as cl " +
            "JOIN " +
            "(SELECT * FROM Assignments WHERE assignmentId = ?) AS ass ON cl.classroomId = ass.classroomId";
    /**
     * Uses the same merged name list, filtered by a bound classroom id.
     */
    public static final String classroomQuery = "SELECT * FROM (SELECT classroomId, name as classname FROM Classrooms UNION SELECT classroomId, name FROM ReadingClubs) WHERE classroomId = ?";
    /**
     * Binds the assignment id then the user id; returns at most one row.
     */
    public static final String assignmentsSelectQuery = "SELECT a.* " +
            "FROM Assignments a " +
            "WHERE a.assignmentId = ? " +
            "AND a.userId = ? " +
            "LIMIT 1";
    /**
     * Returns assignments with a non-zero synchStatus.
     */
    public static final String assignmentsSelectForSynchQuery = "SELECT * FROM Assignments WHERE synchStatus != 0";
    /**
     * Ten values, in column order.
     */
    public static final String assignmentsInsertQuery = "INSERT INTO Assignments (assignmentId, userId, articleHeaderId, classroomId, assignedBy, instructions, dateAssigned, dateHidden, dateModified, synchStatus) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Nine values, then the assignment id.
     */
    public static final String assignmentsUpdateQuery = "UPDATE Assignments SET userId = ?, articleHeaderId = ?, classroomId = ?, assignedBy = ?, instructions = ?, dateAssigned = ?, dateHidden = ?, dateModified = ?, synchStatus = ? WHERE assignmentId = ?";
    /**
     * Binds the same article id three times. numberCorrect counts answers equal to
     * correctAnswerValue, joined through the server studentQuizId. dateQuizCompleted is the first
     * row found. quizQuestionCount counts the rows of a LEFT JOIN chain, so a quiz with 5
     * questions gives 5, and an article with no quiz still gives one joined row and a count of 1.
     */
    public static final String assignmentsDataQuiz = "SELECT " +
            "(SELECT COUNT(*) AS correctNumber FROM Articles a LEFT JOIN Quizzes q ON q.articleId = a.articleId LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId JOIN StudentQuizAnswers sqa ON sqa.studentQuizId = sq.studentQuizId WHERE a.articleId = ? AND sqa.correctAnswerValue = sqa.answerValue) " +
            "AS numberCorrect, " +
            "(SELECT sq.dateCompleted FROM Articles a LEFT JOIN Quizzes q ON q.articleId = a.articleId LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId WHERE a.articleId = ?) " +
            "AS dateQuizCompleted, " +
            "(SELECT COUNT(*) AS correctNumber FROM Articles a LEFT JOIN Quizzes q ON q.articleId = a.articleId LEFT JOIN QuizQuestions qq ON qq.quizId = q.quizId WHERE a.articleId = ?) " +
            "AS quizQuestionCount";
    /**
     * Binds the header id. Answers are joined on the local mStudentQuizId, and the inner join on
     * answers drops articles with none. Rows are ordered by highest lexile first.
     */
    public static final String quizDataForAsssignmentQuery = "SELECT a.articleId, a.lexileLevel, sq.mStudentQuizId, sq.synchStatus, sqa.answerValue, sqa.correctAnswerValue FROM Articles a LEFT JOIN Quizzes q ON q.articleId = a.articleId LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId JOIN StudentQuizAnswers sqa ON sqa.mStudentQuizId = sq.mStudentQuizId WHERE a.articleHeaderId = ? ORDER BY a.lexileLevel DESC";
    /**
     * Binds article then classroom. The OR cra.classroomId IS NULL branch keeps the article row
     * when it has no answer at all, with NULL answer columns.
     */
    public static final String assignmentsDataWrite =
            "SELECT a.articleId, a.lexileLevel, cra.constructedResponseAnswerId, " +
                    "cra.dateCompleted AS writeDateCompleted, " +
                    "cra.synchStatus AS writeSynchStatus, " +
                    "crar.score AS writeScore, " +
                    "cra.classroomId " +
                    "FROM Articles a LEFT JOIN ConstructedResponseAnswer cra on cra.articleId = a.articleId " +
                    "LEFT JOIN " +
                    "ConstructedResponseAnswerReview crar ON crar.constructedResponseAnswerId = cra.constructedResponseAnswerId " +
                    "WHERE a.articleId = ? AND (cra.classroomId = ? OR cra.classroomId IS NULL)";

    /**
     * Binds the header id. WHERE rt.articleId = aa.articleId keeps only reading times whose
     * article was viewed for that header, ordered by highest lexile first.
     */
    public static final String assignmentsDataArticleRead = "SELECT * FROM ReadingTime rt LEFT JOIN (SELECT sa.*, a.lexileLevel, a.gradeLevel FROM StudentArticles sa " +
            " LEFT JOIN Articles a on a.articleId = sa.articleId WHERE sa.articleHeaderId = ?) aa " +
            "WHERE rt.articleId = aa.articleId ORDER BY aa.lexileLevel DESC";
    /**
     * Binds article then user and counts unarchived annotations; it returns 0 when there are none.
     */
    public static final String assignmentsDataAnnotation = "SELECT " +
            "COUNT(mAnnotationId) AS numAnnotations " +
            "FROM Annotations " +
            "WHERE articleId = ? AND userId = ? AND dateArchived IS NULL";
    /**
     * Takes no parameters. It matches each quiz-bearing article's header inside the
     * comma-separated articleHeaderIds with the same four LIKE patterns used for classroomIds. It
     * keeps only articles whose grade equals what matchingGradeLevel picks for the lock. Oldest
     * assignment first.
     */
    public static final String gradeLevelLocksSelectQuery =
            "SELECT " +
                    "a.articleHeaderId, " +
                    "a.articleId, " +
                    "q.quizId, " +
                    "assi.gradeLevelLock, " +
                    "sq.mStudentQuizId, " +
                    "sq.dateCompleted AS dateQuizCompleted " +
                    "FROM Articles a " +
                    "JOIN " +
                    "Quizzes q on q.articleId = a.articleId " +
                    "LEFT JOIN " +
                    "Assignments assi " +
                    "ON (assi.articleHeaderIds LIKE a.articleHeaderId" +
                    " OR assi.articleHeaderIds LIKE a.articleHeaderId || ',%'" +
                    " OR assi.articleHeaderIds LIKE '%,' || a.articleHeaderId || ',%'" +
                    " OR assi.articleHeaderIds LIKE '%,' || a.articleHeaderId)" +
                    " LEFT JOIN " +
                    "StudentQuizzes sq ON sq.quizId = q.quizId " +
                    "WHERE assi.gradeLevelLock IS NOT NULL " +
                    "AND a.gradeLevel = (SELECT matchingGradeLevel(assi.gradeLevelLock, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = a.articleHeaderId))) " +
                    "ORDER BY assi.dateAssigned ASC";
    /**
     * Binds the header id. It returns visible assignments that have instructions, one row per
     * teacher of the assignment's classroom, newest first.
     */
    public static final String articleInstructionsByArticleHeader = "SELECT asi.articleHeaderId AS articleHeaderId, asi.instructions AS instructions, asi.classroomId AS classroomId, " +
            "c.name AS classroomName, ct.firstName AS firstName, ct.lastName AS lastName, ct.teacherId AS teacherId, " +
            "asi.dateAssigned AS dateAssigned, asi.dateHidden AS dateHidden " +
            "FROM Assignments asi " +
            "LEFT JOIN ArticleHeaders ah ON ah.articleHeaderId = asi.articleHeaderId " +
            "LEFT JOIN Classrooms c ON c.classroomId = asi.classroomId " +
            "LEFT JOIN ClassroomsTeachers ct ON ct.classroomId = asi.classroomId " +
            "WHERE asi.dateHidden IS NULL AND asi.articleHeaderId = ? AND asi.instructions IS NOT NULL " +
            "ORDER BY asi.dateAssigned DESC";
    /**
     * Binds the classroom id, then the header id; otherwise the same as the by-header instructions
     * query.
     */
    public static final String articleInstructionsByClassroomId = "SELECT asi.articleHeaderId AS articleHeaderId, asi.instructions AS instructions, asi.classroomId AS classroomId, " +
            "c.name AS classroomName, ct.firstName AS firstName, ct.lastName AS lastName, ct.teacherId AS teacherId, " +
            "asi.dateAssigned AS dateAssigned, asi.dateHidden AS dateHidden " +
            "FROM Assignments asi " +
            "LEFT JOIN ArticleHeaders ah ON ah.articleHeaderId = asi.articleHeaderId " +
            "LEFT JOIN Classrooms c ON c.classroomId = asi.classroomId " +
            "LEFT JOIN ClassroomsTeachers ct ON ct.classroomId = asi.classroomId " +
            "WHERE asi.dateHidden IS NULL AND asi.classroomId = ? AND asi.articleHeaderId = ? AND asi.instructions IS NOT NULL " +
            "ORDER BY dateAssigned DESC";
    // endregion

    // region Classrooms
    public static final String classroomsInsertQuery = "INSERT INTO Classrooms (classroomId, googleClassroomId, grade, name, accessCode, userId, isElementary, dateArchived) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Excludes archived classrooms.
     */
    public static final String classroomsSelectQuery = "SELECT * FROM Classrooms WHERE classroomId = ? AND dateArchived IS NULL";
    /**
     * Returns the classroom even if it is archived.
     */
    public static final String classroomsIncludingArchivedSelectQuery = "SELECT * FROM Classrooms WHERE classroomId = ?";
    /**
     * Returns a user's unarchived classrooms.
     */
    public static final String classroomsSelectByUserQuery = "SELECT * FROM Classrooms WHERE userId = ? AND dateArchived IS NULL";
    /**
     * num counts visible, assigned assignments whose header has no StudentArticles row. total
     * counts visible, assigned assignments whose articleHeaderId is non-zero and non-null. Both
     * are NULL, not 0, for classrooms with no such rows. Regular classrooms (isReadingClub 0) sort
     * before reading clubs, then by name.
     */
    public static final String classroomSelectQuery = "SELECT c.*, num, total, (SELECT CASE WHEN (SELECT rc.classroomId FROM ReadingClubs rc WHERE rc.classroomId = c.classroomId) IS NOT NULL THEN 1 ELSE 0 END) AS isReadingClub FROM Classrooms c " +
            "LEFT JOIN (SELECT a.classroomId cid, COUNT(*) num FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL AND a.articleHeaderId NOT IN (SELECT sa.articleHeaderId FROM StudentArticles sa LEFT JOIN Articles a ON sa.articleId = a.articleId) GROUP by a.classroomId) ON c.classroomId = cid " +
            "LEFT JOIN (SELECT a.classroomId clid, COUNT(*) total FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL AND a.articleHeaderId GROUP BY a.classroomId) ON c.classroomId = clid WHERE c.dateArchived IS NULL ORDER BY isReadingClub, name";
    // total of unread assignments over the classrooms that are not reading clubs
    public static final String incompleteAssignmentQuery = "SELECT sum(num) FROM (SELECT num, (SELECT CASE WHEN (SELECT rc.classroomId FROM ReadingClubs rc WHERE rc.classroomId = c.classroomId) IS NOT NULL THEN 1 ELSE 0 END) AS isReadingClub FROM Classrooms c " +
            "LEFT JOIN (SELECT a.classroomId cid, COUNT(*) num FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL AND a.articleHeaderId NOT IN (SELECT sa.articleHeaderId FROM StudentArticles sa LEFT JOIN Articles a ON sa.articleId = a.articleId) GROUP by a.classroomId) ON c.classroomId = cid " +
            "LEFT JOIN (SELECT a.classroomId clid FROM Assignments a WHERE a.dateHidden IS NULL AND a.dateAssigned IS NOT NULL AND a.articleHeaderId GROUP BY a.classroomId) ON c.classroomId = clid WHERE c.dateArchived IS NULL AND isReadingClub==0);";
    /**
     * Binds eight values, then the classroomId again, so the replacement row keeps the existing
     * local mClassroomId.
     */
    public static final String classroomsUpdateQuery = "INSERT OR REPLACE INTO Classrooms (googleClassroomId, grade, name, accessCode, userId, isElementary, dateArchived, classroomId, mClassroomId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, (SELECT mClassroomId FROM Classrooms WHERE classroomId = ?))";
    /**
     * Returns unarchived classrooms of every user.
     */
    public static final String activeClassroomsSelectQuery = "SELECT * FROM Classrooms WHERE dateArchived IS NULL";
    /**
     * Binds a user id and includes archived classrooms.
     */
    public static final String allClassroomsIncludingArchivedSelectByUserQuery = "SELECT * FROM Classrooms WHERE userId = ?";
    /**
     * Binds the user id. It returns one row per classroom teacher, and a classroom with no teacher
     * appears once with NULL names.
     */
    public static final String getClassroomsTeachersSelectQuery = "SELECT c.*, firstName, lastName FROM (SELECT * FROM Classrooms WHERE userId = ? AND dateArchived IS NULL) c LEFT JOIN ClassroomsTeachers ct ON c.classroomId = ct.classroomId ORDER BY classroomId";
    // endregion Classrooms

    // region Classrooms Teachers
    public static final String classroomsTeachersSelectQuery = "SELECT * FROM ClassroomsTeachers WHERE teacherId = ? AND classroomId = ?";
    /**
     * Returns every row, with no filter.
     */
    public static final String allClassroomTeachersSelecQuery = "SELECT * FROM ClassroomsTeachers";
    /**
     * Binds one classroom id.
     */
    public static final String classroomsTeachersSelectForClassroomQuery = "SELECT * FROM ClassroomsTeachers WHERE classroomId = ?";
    /**
     * Six values, in column order.
     */
    public static final String classroomsTeachersInsertQuery = "INSERT INTO ClassroomsTeachers (teacherId, userId, classroomId, firstName, lastName, displayName) VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * Binds six new values, then the old teacherId and classroomId that pick the row, so the row
     * can be moved to new keys.
     */
    public static final String classroomsTeachersUpdateQuery = "UPDATE ClassroomsTeachers SET teacherId = ?, userId = ?, classroomId = ?, firstName = ?, lastName = ?, displayName = ? WHERE teacherId = ? AND classroomId = ?";
    // endregion Classrooms Teachers

    // region Constructed Response Answers
    public static final String constructedResponseAnswerHasRevision =
            "SELECT CASE WHEN (SELECT COUNT(*) FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NOT NULL) > 0 AND " +
                    "(SELECT COUNT(*) FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NULL) > 0 THEN 1 ELSE 0 END AS hasRequestedRevision";
    /**
     * Binds article, classroom, article, classroom. The result is 1 when at least one completed
     * answer exists and none are incomplete: 2 completed and 0 open gives 1, while 2 completed and
     * 1 open gives 0.
     */
    public static final String constructedResponseSubmitted =
            "SELECT CASE WHEN (SELECT COUNT(*) FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NOT NULL) > 0 AND " +
                    "(SELECT COUNT(*) FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? AND dateCompleted IS NULL) <= 0 THEN 1 ELSE 0 END AS hasSubmitted";
    /**
     * Deletes by local key.
     */
    public static final String constructedResponseAnswerDeleteQuery = "DELETE FROM ConstructedResponseAnswer WHERE mConstructedResponseAnswerId = ?";

    // endregion Constructed Response Answers

    // region Content Rules
    public static final String contentRuleWriteQuery = "INSERT INTO ContentRules (tagId, slug, title, type, displayOrder) VALUES (?, ?, ?, ?, ?)";
    /**
     * Binds the rule type; rows come back in displayOrder.
     */
    public static final String contentRulesSelectQuery = "SELECT * FROM ContentRules WHERE type = ? ORDER BY displayOrder";
    /**
     * Deletes every content rule.
     */
    public static final String contentRulesDeleteAllQuery = "DELETE FROM ContentRules";
    // endregion ContentRules

    // region FeaturedContentSets
    public static final String featuredContentSetSelectQuery = "SELECT * FROM FeaturedContentSets WHERE isActive = 1 ORDER BY displayOrder";
    /**
     * Nine values, in column order.
     */
    public static final String featuredContentSetInsertQuery = "INSERT OR REPLACE INTO FeaturedContentSets(featuredContentSetId, type, name, slug, displayOrder, searchQuery, dateModified, isNew, isActive) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Eight values, then the set id.
     */
    public static final String featuredContentSetUpdateQuery = "UPDATE FeaturedContentSets SET type = ?, name = ?, slug = ?, displayOrder = ?, searchQuery = ?, dateModified = ?, isNew = ?, isActive = ? WHERE featuredContentSetId = ?";
    /**
     * Binds one featured content set id.
     */
    public static final String featuredContentSetSelectById = "SELECT * FROM FeaturedContentSets WHERE featuredContentSetId = ?";
    // endregion FeaturedContentSets

    // region Licenses
    public static final String licenseWriteQuery = "INSERT OR REPLACE INTO Licenses(licenseId, product, isSubscription, isTrial, dateStarts, dateEnds, isExpired, isActive) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Returns every license row.
     */
    public static final String licenseSelectQuery = "SELECT * FROM Licenses";
    // endregion Licenses

    // region Quizzes
    public static final String quizInsertQuery = "INSERT OR REPLACE INTO Quizzes (quizId, articleId) VALUES(?, ?)";
    /**
     * Binds the quiz id. It returns one row per choice; a question with no choices appears once
     * with NULL choice columns, and the choice order is aliased to avoid clashing with the
     * question's displayOrder.
     */
    public static final String quizByQuizIdSelectQuery = "SELECT q.*, qq.*, qqc.quizQuestionChoiceId, qqc.quizQuestionChoiceText, qqc.displayOrder AS quizQuestionChoiceDisplayOrder FROM Quizzes q LEFT JOIN QuizQuestions qq ON qq.quizId = q.quizId LEFT JOIN QuizQuestionChoices qqc ON qqc.quizQuestionId = qq.quizQuestionId WHERE q.quizId = ?";
    // endregion Quizzes

    // region QuizQuestionChoices
    public static final String quizQuestionChoiceUpdateQuery = "UPDATE QuizQuestionChoices SET quizQuestionChoiceId = ?, quizQuestionId = ?, quizQuestionChoiceText = ?, displayOrder = ? WHERE quizQuestionChoiceId = ?";
    /**
     * Keyed by the server choice id, so rewriting a choice replaces it.
     */
    public static final String quizQuestionChoiceInsertQuery = "INSERT OR REPLACE INTO QuizQuestionChoices (quizQuestionChoiceId, quizQuestionId, quizQuestionChoiceText, displayOrder) VALUES(?, ?, ?, ?)";
    // endregion QuizQuestionChoices

    // region QuizQuestions
    public static final String quizQuestionInsertQuery = "INSERT OR REPLACE INTO QuizQuestions (quizQuestionId, quizId, ccAnchorStandard, displayOrder, correctAnswerId, questionText, questionType) VALUES(?, ?, ?, ?, ?, ?, ?)";
    /**
     * The same as the question insert plus articleWordId, eight bindings.
     */
    public static final String insertArticleWordQuestions = "INSERT OR REPLACE INTO QuizQuestions (quizQuestionId, quizId, ccAnchorStandard, displayOrder, correctAnswerId, questionText, articleWordId, questionType) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    // endregion QuizQuestions

    // region Quiz Summary Stats
    public static final String averageLexileLevelQuery = "SELECT COUNT(*) AS numberOfQuizzesTaken, " +
            "round(SUM(a.lexileLevel) * 1.0 / COUNT(*), 0) " +
            "AS averageLexileLevel " +
            "FROM Articles a " +
            "LEFT JOIN " +
            "Quizzes q ON q.articleID = a.articleId " +
            "LEFT JOIN " +
            "StudentQuizzes sq ON sq.quizId = q.quizId " +
            "WHERE sq.quizId = q.quizId " +
            "AND sq.studentProfileId = ?";
    /**
     * Takes no parameters. WHERE sq.quizId = q.quizId drops rows where the LEFT JOINs found
     * nothing, so only taken quizzes count. correctScore works per student quiz in integer
     * arithmetic: 7 of 9 gives 70000/9 = 7777, and 3 of 4 gives 7500. These are averaged with
     * integer division, (7777+7500)/2 = 7638, meaning hundredths of a percent.
     * numberOfQuizQuestions counts student quiz rows times questions, and a quiz with no stored
     * questions still counts 1.
     */
    public static final String quizNumbersQuery = "SELECT COUNT(*) AS numberOfQuizzesTaken, " +
            "round(SUM(a.lexileLevel) * 1.0 / COUNT(*), 0) " +
            "AS averageLexileLevel, " +
            "(SELECT SUM(correct*10000/total)/SUM(cnt) FROM (SELECT SUM(CASE WHEN answerValue = correctAnswerValue THEN 1 ELSE 0 END) AS correct, COUNT(*) AS total, 1 AS cnt FROM StudentQuizAnswers GROUP BY studentQuizId)) " +
            "AS correctScore, " +
            "(SELECT COUNT (*) FROM StudentQuizzes sq LEFT JOIN QuizQuestions qq ON sq.quizId = qq.quizId) " +
            "AS numberOfQuizQuestions " +
            "FROM Articles a " +
            "LEFT JOIN " +
            "Quizzes q ON q.articleID = a.articleId " +
            "LEFT JOIN " +
            "StudentQuizzes sq ON sq.quizId = q.quizId " +
            "WHERE sq.quizId = q.quizId";
    /**
     * The same per-quiz integer average on its own. With no answers, SUM returns NULL and so does
     * the whole result.
     */
    public static final String quizScoreTotal = "SELECT SUM(correct*10000/total)/SUM(cnt) FROM (SELECT SUM(CASE WHEN answerValue = correctAnswerValue THEN 1 ELSE 0 END) AS correct, COUNT(*) AS total, 1 AS cnt FROM StudentQuizAnswers GROUP BY studentQuizId)";
    // endregion Quiz Summary Stats

    // region ReadingClubs
    public static final String readingClubsSelectQuery = "SELECT rc.*, (SELECT CASE WHEN (SELECT classroomId FROM Classrooms WHERE classroomId = rc.classroomId) IS NOT NULL THEN 1 ELSE 0 END) AS userIsMember FROM ReadingClubs rc ORDER BY rc.name ASC";
    /**
     * Binds classroomId, name, description, badgeId, then classroomId again, so the club keeps its
     * readingClubId when replaced.
     */
    public static final String readingClubWriteQuery = "INSERT OR REPLACE INTO readingClubs (classroomId, name, description, badgeId, readingClubId) VALUES (?, ?, ?, ?, (SELECT readingClubId FROM ReadingClubs WHERE classroomId = ?))";
    /**
     * Deletes every reading club row.
     */
    public static final String readingClubsDeleteAllQuery = "DELETE FROM ReadingClubs";
    // endregion ReadingClubs

    // region ReadingTime
    public static final String readingTimeInsertQuery = "INSERT OR REPLACE INTO ReadingTime (articleId, readingTime) VALUES (?, ?)";
    // endregion ReadingTime

    // region sqlite-fts4
    public static final String insertFTS = "INSERT INTO articlesFTS (docid, title, text) SELECT a.articleId as id, a.title as ttl, a.text as txt FROM Articles AS a";
    /**
     * Rewrites every article into the index, using docid = articleId so later rewrites replace the
     * same entry.
     */
    public static final String updateFTS = "INSERT OR REPLACE INTO articlesFTS (docid, title, text) SELECT a.articleId as id, a.title as ttl, a.text as txt FROM Articles AS a";
    /**
     * Binds the page size for LIMIT, then the OFFSET: 100 and 200 index rows 201 to 300 of the
     * scan. There is no ORDER BY, so the query does not fix which articles fall in each page.
     */
    public static final String smallBatchUpdateFTS = "INSERT OR REPLACE INTO articlesFTS (docid, title, text) SELECT a.articleId as id, a.title as ttl, a.text as txt FROM Articles AS a  LIMIT ? OFFSET ?";
    /**
     * Binds the FTS4 MATCH expression. matchinfo with format 'pcxnal' feeds okapi_bm25f, and the
     * 200 best docids are returned by descending rankValue.
     */
    public static final String searchWithTermsOkapi = "SELECT docid, okapi_bm25f(matchinfo(articlesFTS, 'pcxnal'), 0, 10, 1, 0, 0) AS rankValue FROM articlesFTS WHERE articlesFTS MATCH ? ORDER BY rankValue DESC LIMIT 200";

    // endregion sqlite-fts4

    // region StudentArticles
    public static final String studentArticleSelectForArticleHeaderQuery = "SELECT sa.*, a.lexileLevel FROM StudentArticles sa " +
            " LEFT JOIN Articles a on a.articleId = sa.articleId WHERE sa.articleHeaderId = ?";
    /**
     * Seven values, in column order.
     */
    public static final String studentArticleInsertQuery = "INSERT INTO StudentArticles (studentArticleId, articleId, articleHeaderId, studentProfileId, dateFirstViewed, dateLastViewed, synchStatus) VALUES(?, ?, ?, ?, ?, ?, ?)";
    /**
     * Binds the profile, then the article.
     */
    public static final String studentArticleSelectQuery = "SELECT * FROM StudentArticles WHERE studentProfileId = ? AND articleId = ?";
    /**
     * Binds the profile and returns its rows with a non-zero synchStatus.
     */
    public static final String studentArticlesSelectForSynchQuery = "SELECT * FROM StudentArticles WHERE studentProfileId = ? AND synchStatus != 0";
    /**
     * Matches on articleId alone, so rows for every profile with that article are updated. Binds
     * seven values, then the article id.
     */
    public static final String studentArticleUpdateQuery = "UPDATE StudentArticles SET studentArticleId = ?, articleId = ?, articleHeaderId = ?, studentProfileId = ?, dateFirstViewed = ?, dateLastViewed = ?, synchStatus = ? WHERE articleId = ?";

    // endregion StudentArticles

    // region StudentAssignmentViewRecords

    public static final String studentAssignmentViewRecordInsertQuery = "INSERT INTO StudentAssignmentViewRecords (studentAssignmentViewRecordId, assignmentId, synchStatus) VALUES(?, ?, ?)";
    /**
     * Binds three values, then the local key.
     */
    public static final String studentAssignmentViewRecordUpdateQuery = "UPDATE StudentAssignmentViewRecords SET studentAssignmentViewRecordId = ?, assignmentId = ?, synchStatus = ? WHERE mStudentAssignmentViewRecordId = ?";
    /**
     * Returns view records with a non-zero synchStatus.
     */
    public static final String studentAssignmentViewRecordsToBeSynchedSelectQuery = "SELECT * FROM StudentAssignmentViewRecords WHERE synchStatus != 0";
    // endregion StudentAssignmentViewRecords

    // region StudentProfiles
    public static final String studentProfilesInsertQuery = "INSERT INTO StudentProfiles (studentProfileId, userId, softGradeLevel, isRestricted, isElementary, learnerSignup) VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * Matched by userId; binds five values, then the userId.
     */
    public static final String studentProfilesUpdateQuery = "UPDATE StudentProfiles SET studentProfileId = ?, softGradeLevel = ?, isRestricted = ?, isElementary = ?, learnerSignup = ? WHERE userId = ?";
    // endregion StudentProfiles

    // region StudentQuizAnswers
    public static final String studentQuizAnswerInsertQuery = "INSERT INTO StudentQuizAnswers(mStudentQuizId, studentQuizId, quizQuestionId, answerValue, correctAnswerValue, state, dateAnswered) VALUES(?, ?, ?, ?, ?, ?, ?)";
    /**
     * Matched by local key; binds six values, then mStudentQuizAnswerId.
     */
    public static final String studentQuizAnswerUpdateQuery = "UPDATE StudentQuizAnswers SET studentQuizId = ?, quizQuestionId = ?, answerValue = ?, correctAnswerValue = ?, state = ?, dateAnswered = ? WHERE mStudentQuizAnswerId = ?";
    /**
     * Binds the question id, then the server student quiz id.
     */
    public static final String studentQuizAnswerByQuizQuestionIdSelectQuery = "SELECT * FROM StudentQuizAnswers WHERE quizQuestionId = ? AND studentQuizId = ?";
    /**
     * Removes every answer of one server student quiz.
     */
    public static final String studentQuizAnswerDeleteQuery = "DELETE FROM StudentQuizAnswers WHERE studentQuizId = ?";
    /**
     * Returns answers with a non-zero synchStatus.
     */
    public static final String studentQuizAnswerForSynch = "SELECT * FROM StudentQuizAnswers WHERE synchStatus != 0";
    /**
     * Takes no parameters and rewrites correctAnswerValue for every stored answer from
     * QuizQuestions.correctAnswerId. Answers whose question is not stored get NULL.
     */
    public static final String studentQuizAnswerValueUpdateQuery = "UPDATE StudentQuizAnswers SET correctAnswerValue = (SELECT correctAnswerId FROM QuizQuestions WHERE QuizQuestions.quizQuestionId = StudentQuizAnswers.quizQuestionId);";
    // endregion StudentQuizAnswers

    // region StudentQuizzes
    public static final String studentQuizInsertQuery = "INSERT INTO StudentQuizzes(studentQuizId, quizId, dateStarted, dateCompleted, studentProfileId, synchStatus) VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * Matched by quizId and profile; binds five values, then quizId and profileId.
     */
    public static final String studentQuizUpdateQuery = "UPDATE StudentQuizzes SET studentQuizId = ?, quizId = ?, dateStarted = ?, dateCompleted = ?, synchStatus = ? WHERE quizId = ? AND studentProfileId = ?";
    /**
     * Deletes the quiz's rows for every profile.
     */
    public static final String studentQuizDeleteQuery = "DELETE FROM StudentQuizzes WHERE quizId = ?";
    /**
     * Binds the quiz, then the profile. It returns one row per answer joined on the local key, and
     * a quiz with no answers appears once.
     */
    public static final String studentQuizByQuizIdSelectBaseQuery = "SELECT * FROM StudentQuizzes sq LEFT JOIN StudentQuizAnswers sqa ON sqa.mStudentQuizId = sq.mStudentQuizId WHERE sq.QuizId = ? AND sq.studentProfileId = ?";
    /**
     * Binds the quiz, the profile, then the server student quiz id.
     */
    public static final String studentQuizByStudentQuizIdSelectQuery = "SELECT * FROM StudentQuizzes sq LEFT JOIN StudentQuizAnswers sqa ON sqa.mStudentQuizId = sq.mStudentQuizId WHERE sq.QuizId = ? AND sq.studentProfileId = ? AND sq.studentQuizId = ?";
    /**
     * Binds the profile; returns only rows whose synchStatus is exactly 0.
     */
    public static final String studentQuizzesSelectQuery = "SELECT * FROM StudentQuizzes sq LEFT JOIN StudentQuizAnswers sqa ON sqa.mStudentQuizId = sq.mStudentQuizId WHERE sq.synchStatus = 0 AND sq.studentProfileId = ?";
    /**
     * Joins answers on the server studentQuizId. count is the number of joined rows per quizId
     * across every non-zero-status student quiz of that quiz, so a student quiz with no answers
     * still adds 1.
     */
    public static final String studentQuizzesToBeSynchedSelectQuery = "SELECT sq2.*, cnt.totalQuestions count FROM (SELECT * FROM StudentQuizzes sq LEFT JOIN StudentQuizAnswers sqa ON sqa.studentQuizId = sq.studentQuizId WHERE sq.synchStatus != 0) sq2 LEFT JOIN (SELECT count(*) totalQuestions, quizId FROM StudentQuizzes sq LEFT JOIN StudentQuizAnswers sqa ON sqa.studentQuizId = sq.studentQuizId WHERE sq.synchStatus != 0 GROUP BY quizId) cnt ON sq2.quizId = cnt.quizId";
    // endregion StudentQuizzes

    // region StudentVocabularyActivities
    public static final String studentVocabularyActivitiesWriteQuery =
            "INSERT OR REPLACE INTO StudentVocabularyActivities(studentVocabularyActivityId, studentId, articleId, dateStarted, dateCompleted, dateArchived, dateCreated, dateModified) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    // endregion StudentVocabularyActivities

    // region StudentVocabularyAnswers
    public static final String studentVocabularyAnswersWriteQuery = "INSERT OR REPLACE INTO StudentVocabularyAnswers(studentVocabularyAnswerId, studentVocabularyActivityId, quizQuestionId, answerChoiceId, dateAnswered, isCorrect, dateCreated, dateModified) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    // endregion StudentVocabularyAnswers

    // region Subjects
    public static final String subjectInsertQuery = "INSERT OR REPLACE INTO Subjects (subjectId, displayOrder, name, slug, dateCreated, dateModified) VALUES(?, ?, ?, ?, ?, ?)";
    // endregion Subjects

    // region TextSets
    public static final String textSetWriteQuery = "INSERT OR REPLACE INTO TextSets " +
            "(textSetId, slug, title, description, isFeatured, isPrivate, copiedFromId, userId, heroImageArticleHeaderId, likes, likeId, progressivelyDownloaded, dateCreated, dateModified, dateArchived) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * __RULE__ must be replaced before running; callers replace it with an AND condition or with
     * nothing. LIMIT ?, ? is SQLite's offset-then-count form, so binding 20 and 10 returns the
     * 21st to 30th public, unarchived set by newest dateModified. articleHeaderIds is a
     * comma-joined list, or NULL for a set with no headers.
     */
    public static final String textSetsSelectBaseQuery = "SELECT " +
            "ts.*, " +
            "(SELECT GROUP_CONCAT(articleHeaderId) " +
            "FROM " +
            "(SELECT articleHeaderId FROM TextSetsArticleHeaders tsa WHERE tsa.textSetId = ts.textSetId ORDER BY tsa.articleHeaderId DESC))" +
            " AS articleHeaderIds " +
            "FROM TextSets ts " +
            "WHERE ts.dateArchived IS NULL " +
            "AND ts.isPrivate = 0 " +
            "__RULE__ " +
            "ORDER BY ts.dateModified DESC " +
            "LIMIT ?, ?";

    /**
     * replaceAll reads contentRule as a regex replacement, so $ and backslash in it are special.
     * An empty rule removes the placeholder and leaves every public set. Callers still bind the
     * offset and count.
     */
    public static String textSetsSelectQueryForRule(String contentRule) { return textSetsSelectBaseQuery.replaceAll("__RULE__", contentRule); }
    public static String textSetSelectQueryForTextSetId(String textSetId) {
        // The id goes through idLiteral into the SQL text; the offset and count are still bound.
        return textSetsSelectBaseQuery.replace("__RULE__", "AND ts.textSetId = (" + idLiteral(textSetId) + ")");
    }
    /**
     * Turns an id into SQL literal text. Example: " 0042 " becomes 42, "-7" stays -7, and "a'b"
     * becomes 'a''b'.
     */
    private static String idLiteral(String value) {
        if (value == null) {
            // Gives SQL NULL; ts.textSetId = (NULL) is never true, so no rows return.
            return "NULL";
        }
        try {
            // Trims, then writes the canonical long form. A value beyond the long range throws and
            // falls through to the quoted form.
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            // Doubles each single quote so the value stays one string literal: it's becomes
            // 'it''s'.
            return "'" + value.replace("'", "''") + "'";
        }
    }
    /**
     * A null searchTerm throws from toLowerCase, which also uses the default locale. % and _ in
     * the term are not escaped and still act as LIKE wildcards.
     */
    public static String textSetSearchQueryForSearchTerm(String searchTerm) {
        // single quotes are doubled so the term stays inside the SQL string literal
        String escapedTerm = searchTerm.toLowerCase().replace("'", "''");
        // Matches the term anywhere in the title or description. SQLite's LIKE ignores ASCII case,
        // so "Bob's" becomes '%bob''s%' and matches "BOB'S trip".
        return textSetsSelectBaseQuery.replace("__RULE__", "AND (ts.title LIKE '%" + escapedTerm + "%' OR ts.description LIKE '%" + escapedTerm + "%')");
    }
    // endregion TextSets

    // region TextSetsArticleHeaders
    public static final String textSetArticleHeadersWriteQuery = "INSERT OR REPLACE INTO TextSetsArticleHeaders (textSetArticleHeaderId, textSetId, articleHeaderId, dateCreated) VALUES (?, ?, ?, ?)";
    /**
     * Removes every header link of one set.
     */
    public static final String textSetArticleHeadersDeleteAllQuery = "DELETE FROM TextSetsArticleHeaders WHERE textSetId = ?";
    // endregion

    // region TextSetTags
    public static final String textSetTagWriteQuery = "INSERT OR REPLACE INTO TextSetTags (textSetTagsId, textSetId, tagId) VALUES ((SELECT textSetTagsId FROM TextSetTags WHERE TextSetId = ? and tagId = ?), ?, ?)";
    /**
     * Removes every tag link of one set.
     */
    public static final String textSetTagsDeleteAllQuery = "DELETE FROM TextSetTags WHERE textSetId = ?";
    // endregion

    // region ArticleStyleTextures
    public static final String textureInsertQuery = "INSERT INTO ArticleStyleTextures (kind, articleId, src, alt, href, ranges) VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * Removes every texture row of one article.
     */
    public static final String textureDeleteQuery = "DELETE FROM ArticleStyleTextures WHERE articleId = ?";
    // endregion ArticleStyleTextures

    // region ArticleStyleTextureRanges
    public static final String articleStyleTextureInsertQuery = "INSERT INTO ArticleStyleTextures (kind, ranges, articleId, src, alt, href) VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * The same delete as textureDeleteQuery, on the same table.
     */
    public static final String articleStyleTextureDeleteQuery = "DELETE FROM ArticleStyleTextures WHERE articleId = ?";
    // endregion ArticleStyleTextureRanges

    // region Users
    public static final String userInsertQuery = "INSERT INTO Users (userId, externalId,  email, firstName, lastName, username, sessionId, hasAnyRoleDefined, emailVerified, studentProfileId, teacherProfileId) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Binds ten values, then the userId.
     */
    public static final String userUpdateQuery = "UPDATE Users SET externalId = ?, email = ?, firstName = ?, lastName = ?, username = ?, sessionId = ?, hasAnyRoleDefined = ?, emailVerified = ?, studentProfileId = ?, teacherProfileId = ? WHERE userId = ?";
    /**
     * Binds the token, then the userId.
     */
    public static final String userUpdateZendesk = "UPDATE Users SET zendeskAuthToken = ? WHERE userId = ?";

    /**
     * gradeLevels joins the grade of every row in Classrooms, not just the user's, and is NULL
     * when the table is empty. The profile joins are LEFT, so users without a student or teacher
     * profile still appear.
     */
    public static final String userSelectBaseQuery = "SELECT " +
            "u.mUserId, u.userId, u.externalId, u.studentProfileId, u.teacherProfileId, u.email, u.firstName, u.lastName, u.username, u.sessionId, u.hasAnyRoleDefined, u.emailVerified, u.zendeskAuthToken, " +
            "s.mStudentProfileId, s.softGradeLevel, s.isElementary, s.isRestricted, " +
            "t.mTeacherProfileId, t.teacherProfileId, t.role, t.validationState, t.dateTrialStarts, t.dateTrialEnds, t.dateSubscriptionStarts, t.dateSubscriptionEnds, " +
            "(SELECT GROUP_CONCAT(c.grade) FROM Classrooms c) as gradeLevels " +
            "FROM " +
            "Users u " +
            "LEFT JOIN " +
            "StudentProfiles s " +
            "ON s.userId = u.userId " +
            "LEFT JOIN " +
            "TeacherProfiles t " +
            "ON t.userId = u.userId";
    /**
     * Appends a userId filter and returns at most one row.
     */
    public static final String userSelectQuery = userSelectBaseQuery + " WHERE u.userId = ? LIMIT 1";
    /**
     * Looks the user up by sessionId and returns at most one row.
     */
    public static final String userSelectBySessionIdQuery = userSelectBaseQuery + " WHERE u.sessionId = ? LIMIT 1";
    // endregion Users

    // region Varia
    public static final String getClassroomsTeachersArticleIdSelectQuery =
            "SELECT * FROM " +
                    "(SELECT c.*, firstName, lastName FROM (SELECT * FROM Classrooms WHERE userId = ? " +
                    "AND dateArchived IS NULL) c " +
                    "LEFT JOIN ClassroomsTeachers ct ON c.classroomId = ct.classroomId ORDER BY classroomId) " +
                    "cl " +
                    "JOIN " +
                    "(SELECT * FROM ConstructedResponseAnswer WHERE articleId = ?) cra " +
                    "ON cl.classroomId = cra.classroomId " +
                    "LEFT JOIN (SELECT constructedResponseAnswerId, score from ConstructedResponseAnswerReview WHERE score IS NOT NULL) AS crar ON cra.constructedResponseAnswerId = crar.constructedResponseAnswerId";
    /**
     * Binds the header id, then the classroom id; the inner join keeps only articles that have
     * answers. hasRequestedRevision is 1 when a review has dateRevisionRequested, and 0 otherwise,
     * including when there is no review. Rows sort by highest lexile first, then earliest
     * completion, with NULL dates first.
     */
    public static final String writeDataForAssignmentQuery =
            "SELECT a.articleId, a.lexileLevel, cra.constructedResponseAnswerId, " +
                    "cra.dateCompleted AS writeDateCompleted, " +
                    "cra.synchStatus AS writeSynchStatus, " +
                    "crar.score AS writeScore, " +
                    "cra.classroomId, crar.dateRevisionRequested IS NOT NULL AS hasRequestedRevision " +
                    "FROM Articles a JOIN ConstructedResponseAnswer cra on cra.articleId = a.articleId " +
                    "LEFT JOIN " +
                    "ConstructedResponseAnswerReview crar ON crar.constructedResponseAnswerId = cra.constructedResponseAnswerId " +
                    "WHERE a.articleHeaderId = ? AND (cra.classroomId = ? OR cra.classroomId IS NULL) " +
                    "ORDER BY a.lexileLevel DESC, writeDateCompleted ASC";
    /**
     * Takes no parameters. The header set is every header with an article that has a
     * StudentArticles row or a StudentQuizzes row, minus headers that have any assigned
     * assignment. GROUP BY then keeps one row per header, with the other columns taken from one
     * row of its group, newest header id first.
     */
    public static final String independentWorkArticleQuery = "SELECT * FROM (SELECT " +
            "ah.*, " +
            "aa.*, " +
            "aq.quizId, " +
            "aq.articleId as quizArticleId, " +
            "aqq.*, " +
            "aqqc.quizQuestionChoiceId, " +
            "aqqc.quizQuestionChoiceText, " +
            // Alias assigned to avoid ambiguity
            "aqqc.displayOrder AS quizQuestionChoiceDisplayOrder, " +
            "c.name AS categoryName, " +
            "c.slug AS categorySlug, " +
            "c.hexColor AS categoryHexColor, " +
            "c.alternateHexColor, " +
            "c.displayOrder AS categoryDisplayOrder, " +
            "sq.mStudentQuizId, " +
            "sq.studentQuizId, " +
            "sq.quizId AS completedQuizId, " +
            "sq.dateStarted as studentQuizDateStarted, " +
            "sq.dateCompleted as studentQuizDateCompleted, " +
            "sq.studentProfileId as studentQuizStudentProfileId, " +
            "sq.synchStatus as studentQuizSynchStatus, " +
            // ConstructedResponseAnswer
            "cra.mConstructedResponseAnswerId, " +
            "cra.constructedResponseAnswerId, " +
            "cra.constructedResponsePromptId, " +
            "cra.text AS constuctedResponseAnswerText, " +
            "cra.dateCreated AS constructedResponseAnswerDateCreated, " +
            "cra.dateModified AS constructedResponseAnswerDateModified, " +
            "cra.dateCompleted AS constructedResponseAnswerDateCompleted, " +
            "cra.articleId AS constructedResponseAnswerArticleId, " +
            "cra.classroomId, " +
            "cra.studentId, " +
            "cra.synchStatus AS constructedResponseAnswerSynchStatus " +
            "FROM ArticleHeaders ah " +
            // An inner join on articles excludes article headers that do not have articles downloaded
            "JOIN Categories c ON c.categoryId = ah.categoryId " +
            "JOIN Articles aa ON ah.articleHeaderId = aa.articleHeaderId " +
            "LEFT JOIN Quizzes aq ON aq.articleId = aa.articleId " +
            "LEFT JOIN QuizQuestions aqq ON aqq.quizId = aq.QuizId " +
            "LEFT JOIN QuizQuestionChoices aqqc ON aqqc.quizQuestionId = aqq.quizQuestionId " +
            "LEFT JOIN StudentQuizzes sq ON sq.quizId = aq.quizId " +
            "LEFT JOIN ConstructedResponseAnswer cra ON cra.articleId = aa.articleId " +
            "WHERE ah.articleHeaderId IN (SELECT articleHeaderId FROM ArticleHeaders WHERE articleHeaderId IN (SELECT * FROM (SELECT DISTINCT(a2.articleHeaderId) as independentArticleHeaderId FROM Articles a2 WHERE a2.articleId IN (SELECT a.articleId FROM Articles a " +
            "LEFT JOIN " +
            "StudentArticles sa ON sa.articleId = a.articleId " +
            "LEFT JOIN Quizzes q ON q.articleID = a.articleId " +
            "LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId " +
            "WHERE sq.quizId = q.quizId OR sa.articleId = a.articleId)) " +
            "WHERE NOT independentArticleHeaderId IN (SELECT DISTINCT(articleHeaderId) FROM Assignments as2 WHERE as2.dateAssigned IS NOT NULL)))" +
            " ) GROUP BY articleHeaderId ORDER BY articleHeaderId DESC, " +
            "studentQuizDateCompleted " +
            "DESC";

    /**
     * Uses the same header set as independentWorkArticleQuery but without grouping, so every
     * article, question, choice, student quiz and answer combination is returned.
     */
    public static final String independentWorkFullTreeArticleQuery = "SELECT ah.*, " +
            "aa.*, " +
            "aq.quizId, " +
            "aq.articleId as quizArticleId, " +
            "aqq.*, " +
            "aqqc.quizQuestionChoiceId, " +
            "aqqc.quizQuestionChoiceText, " +
            // Alias assigned to avoid ambiguity
            "aqqc.displayOrder AS quizQuestionChoiceDisplayOrder, " +
            "c.name AS categoryName, " +
            "c.slug AS categorySlug, " +
            "c.hexColor AS categoryHexColor, " +
            "c.alternateHexColor, " +
            "c.displayOrder AS categoryDisplayOrder, " +
            "sq.mStudentQuizId, " +
            "sq.studentQuizId, " +
            "sq.quizId AS completedQuizId, " +
            "sq.dateStarted as studentQuizDateStarted, " +
            "sq.dateCompleted as studentQuizDateCompleted, " +
            "sq.studentProfileId as studentQuizStudentProfileId, " +
            "sq.synchStatus as studentQuizSynchStatus, " +
            // ConstructedResponseAnswer
            "cra.mConstructedResponseAnswerId, " +
            "cra.constructedResponseAnswerId, " +
            "cra.constructedResponsePromptId, " +
            "cra.text AS constuctedResponseAnswerText, " +
            "cra.dateCreated AS constructedResponseAnswerDateCreated, " +
            "cra.dateModified AS constructedResponseAnswerDateModified, " +
            "cra.dateCompleted AS constructedResponseAnswerDateCompleted, " +
            "cra.articleId AS constructedResponseAnswerArticleId, " +
            "cra.classroomId, " +
            "cra.studentId, " +
            "cra.synchStatus AS constructedResponseAnswerSynchStatus " +
            "FROM ArticleHeaders ah " +
            // An inner join on articles excludes article headers that do not have articles downloaded
            "JOIN Categories c ON c.categoryId = ah.categoryId " +
            "JOIN Articles aa ON ah.articleHeaderId = aa.articleHeaderId " +
            "LEFT JOIN Quizzes aq ON aq.articleId = aa.articleId " +
            "LEFT JOIN QuizQuestions aqq ON aqq.quizId = aq.QuizId " +
            "LEFT JOIN QuizQuestionChoices aqqc ON aqqc.quizQuestionId = aqq.quizQuestionId " +
            "LEFT JOIN StudentQuizzes sq ON sq.quizId = aq.quizId " +
            "LEFT JOIN ConstructedResponseAnswer cra ON cra.articleId = aa.articleId " +
            "WHERE ah.articleHeaderId IN (SELECT articleHeaderId FROM ArticleHeaders WHERE articleHeaderId IN (SELECT * FROM (SELECT DISTINCT(a2.articleHeaderId) as independentArticleHeaderId FROM Articles a2 WHERE a2.articleId IN (SELECT a.articleId FROM Articles a " +
            "LEFT JOIN " +
            "StudentArticles sa ON sa.articleId = a.articleId " +
            "LEFT JOIN Quizzes q ON q.articleID = a.articleId " +
            "LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId " +
            "WHERE sq.quizId = q.quizId OR sa.articleId = a.articleId)) " +
            "WHERE NOT independentArticleHeaderId IN (SELECT DISTINCT(articleHeaderId) FROM Assignments as2 WHERE as2.dateAssigned IS NOT NULL))) ";

    /**
     * Binds the header id; the result is 1 when the scalar subquery finds an assignment with
     * non-empty instructions.
     */
    public static final String articleHasInstructions = "SELECT CASE WHEN " +
            "(SELECT instructions FROM Assignments WHERE Assignments.articleHeaderId = ? AND instructions IS NOT NULL AND instructions != '') " +
            "IS NOT NULL THEN 1 ELSE 0 END AS hasInstructions";
    /**
     * Counts only quiz activity, not StudentArticles. It excludes headers that appear in any
     * assignment, assigned or not, whereas the independent-work queries exclude only assigned
     * ones.
     */
    public static final String independentlyInteractedWithArticlesQuery = "SELECT * FROM ArticleHeaders WHERE articleHeaderId IN (SELECT * FROM (SELECT DISTINCT(a2.articleHeaderId) as independentArticleHeaderId FROM Articles a2 WHERE a2.articleId IN (SELECT a.articleId FROM Articles a " +
            "LEFT JOIN Quizzes q ON q.articleID = a.articleId " +
            "LEFT JOIN StudentQuizzes sq ON sq.quizId = q.quizId " +
            "WHERE sq.quizId = q.quizId)) " +
            "WHERE NOT independentArticleHeaderId IN (SELECT DISTINCT(articleHeaderId) FROM Assignments))";
    // endregion Varia
}
