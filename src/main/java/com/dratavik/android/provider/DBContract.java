/*
 * Constants for the app's content provider: its authority, its base URI, SQL table names, the
 * column names of article header rows, and an "entries" URI with its cursor MIME types. Nothing
 * here runs logic. The class only gathers strings and URIs so that callers can share them.
 */
package com.dratavik.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class DBContract {
    // The authority is the symbolic name for your entire content provider, made public so that
    // other applications can refer to it when they try to access it.
    public static final String CONTENT_AUTHORITY = "com.dratavik.android.dbprovider";

    // The base content URI is built from the CONTENT_AUTHORITY
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private static final String PATH_ENTRIES = "entries";

    /**
     * Holds the same string as CONTENT_AUTHORITY. Changing one without the other would make the
     * two constants name different authorities.
     */
    public static final String PROVIDER_NAME = "com.dratavik.android.dbprovider";

    // table names
    public static final String QUIZZES = "Quizzes";
    /**
     * Each value here is a literal table name used to build SQL, so renaming a constant's value
     * renames the table that callers address.
     */
    public static final String QUIZQUESTIONS = "QuizQuestions";
    public static final String QUIZQUESTIONCHOICES = "QuizQuestionChoices";
    public static final String CATEGORIES = "Categories";
    public static final String ARTICLES = "Articles";
    public static final String ARTICLEHEADERS = "ArticleHeaders";
    public static final String FEATUREDCONTENTSETS = "FeaturedContentSets";
    public static final String USERS = "Users";
    public static final String CLASSROOMS = "Classrooms";
    public static final String TEACHERPROFILES = "TeacherProfiles";
    public static final String CLASSROOMSTEACHERS = "ClassroomsTeachers";
    public static final String STUDENTPROFILES = "StudentProfiles";
    public static final String ASSIGNMENTS = "Assignments";
    public static final String STUDENTQUIZANSWERS = "StudentQuizAnswers";
    public static final String STUDENTQUIZZES = "StudentQuizzes";
    public static final String STUDENTARTICLES = "StudentArticles";
    /**
     * The five names after articlesFTS follow the naming SQLite's full-text search modules use for
     * the shadow tables they create behind a virtual table called articlesFTS.
     */
    public static final String ARTICLESFTS = "articlesFTS";
    public static final String ARTICLESFTS_SEGDIR = "articlesFTS_segdir";
    public static final String ARTICLESFTS_SEGMENTS = "articlesFTS_segments";
    public static final String ARTICLESFTS_STAT = "articlesFTS_stat";
    public static final String ARTICLESFTS_CONTENT = "articlesFTS_content";
    public static final String ARTICLESFTS_DOCSIZE = "articlesFTS_docsize";

    public static final String CCANCHORSTANDARDS = "CCAnchorStandards";

    public static final String CONSTRUCTEDRESPONSEPROMPT = "ConstructedResponsePrompt";
    public static final String CONSTRUCTEDRESPONSEANSWER = "ConstructedResponseAnswer";
    public static final String CONSTRUCTEDRESPONSEANSWERREVIEW = "ConstructedResponseAnswerReview";


    /**
     * Column names for article header rows. Implementing BaseColumns also brings in the standard
     * _ID and _COUNT column names.
     */
    public static class Header implements BaseColumns {

        /* Inner class that defines the table contents */

        public static final String HEADER_ID = "articleHeaderId";
        public static final String ALTER_HEADER_ID = "spanishArticleHeaderId";
        public static final String CAT_COLOR = "categoryHexColor";
        public static final String CAT_NAME = "categoryName";
        public static final String LANGUAGE = "language";
        public static final String GRADE_LEVEL = "gradeLevel";
        public static final String DATE = "datePublished";
        public static final String TITLE = "title";
        public static final String SUBJECT = "subjectName";
        public static final String IMAGE = "image";
        public static final String IMAGE_CREDIT = "imageCredit";
        public static final String IMAGE_CAPTION = "imageCaption";
        public static final String LIKE_ID = "likeId";
        public static final String LIKES = "likes";

        public static final String LEXILE_LEVEL = "lexileLevel";
    }


    /**
     * Describes the "entries" table and how it is reached through the provider URI.
     */
    public static class Entry implements BaseColumns {


        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        // MIME types used for getting a set of entries or a single entry
        // from content provider
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dratavik.entries";
        /**
         * Builds vnd.android.cursor.item/vnd.dratavik.entry for a single row. CONTENT_TYPE above
         * uses the vnd.android.cursor.dir prefix for a set of rows.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dratavik.entry";
        /* Inner class that defines the table contents */
        public static final String TABLE_NAME = "entry";
        /**
         * Column names for the table named by TABLE_NAME.
         */
        public static final String COLUMN_NAME_ENTRY_ID = "entry_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_LINK = "link";
        public static final String COLUMN_NAME_PUBLISHED = "published";
    }


}
