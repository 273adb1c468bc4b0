/*
 * Models a student's quiz attempt, nested through quiz, article and header. Its methods flatten it
 * into values for local inserts and updates of the attempt and of its answers. Dates go through
 * DateFormatter.convertStringToUTC, and the attempt id and quiz.id act as the keys repeated across
 * outputs. The score fields are not read by any method here.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;

public class StudentQuiz {

    /**
     * Answer values are kept as strings and copied as text into the answer strings.
     */
    public class Answer {
        public String quiz_question_id;
        public String value;
        public String date_answered;

    }
    class User {
        public String first_name;
        public String last_name;
        public String id;
    }
    class Student {
        public User user;
        public String id;
        public String soft_grade_level;
    }
    class Header {
        public String id;
        public String slug;
        public String language;
    }
    class Article {
        public String id;
        public Header header;
        public String grade_level;
        public String lexile_level;
        public String title;
    }
    class Quiz {


        public Article article;
        public String id;
    }

    public boolean archived;
    public String date_completed;
    public String date_started;
    public String date_modified;
    public String score;
    public String score_on_anchor_1;
    public String score_on_anchor_2;
    public String score_on_anchor_3;
    public String score_on_anchor_4;
    public String score_on_anchor_5;
    public String score_on_anchor_6;
    public String score_on_anchor_7;
    public String score_on_anchor_8;
    public String score_on_anchor_9;
    public String feedback_id;
    public String id;

    public Student student;
    public String student_id;
    public String student_grade;


    public Quiz quiz;
    public String quiz_id;
    public String article_id;
    public String words_earned;

    /**
     * Both answer builders iterate this directly, so it must be non-null first. An empty array
     * yields an empty result.
     */
    public Answer[] answers;

    /**
     * Public, static and non-final, so reassigning it changes every later string built by any
     * instance.
     */
    public static String strSeparator = "__,__";

    public StudentQuiz(){}

    @Override
    public String toString() {
        return "";
    }

    /**
     * The parameters shadow the fields of the same names, so this.student_id and this.feedback_id
     * are not used. Example: id "44", quiz "8", student "12", feedback "3" give "44__,__8__,__<utc
     * start>__,__<utc end>__,__12__,__3".
     */
    public String getInsertArgs (String student_id, String feedback_id) {
        StringBuilder insertArgs = new StringBuilder();
        insertArgs.append(id)
                  .append(strSeparator)  .append(quiz.id)
                  .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_started))
                  .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_completed))
                  .append(strSeparator)  .append(student_id)
                  .append(strSeparator)  .append(feedback_id);

        return insertArgs.toString();

    }

    /**
     * Gives seven values in this order: id, quiz.id, start, completion, feedback, quiz.id again
     * and student. Here feedback comes before student, unlike the insert, so the caller's
     * placeholders must follow this order.
     */
    public String[] getUpdateArgs (String student_id, String feedback_id) {

        return  new String [] {
                this.id,
                quiz.id,
                DateFormatter.convertStringToUTC(this.date_started),
                DateFormatter.convertStringToUTC(this.date_completed),
                feedback_id,
                quiz.id,
                student_id
        };

    }

    /**
     * Holds the same seven values in the same order as getUpdateArgs, joined by strSeparator. A
     * null that the array form keeps as null becomes the text "null" here.
     */
    public String getUpdateArgsString (String student_id, String feedback_id) {
        StringBuilder updateArgs = new StringBuilder();
        updateArgs.append(id)
                .append(strSeparator)  .append(quiz.id)
                .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_started))
                .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_completed))
                .append(strSeparator)  .append(feedback_id)
                .append(strSeparator)  .append(quiz.id)
                .append(strSeparator)  .append(student_id);

        return updateArgs.toString();

    }

    /**
     * The attempt id fills the first two fields, then come question id, value, two literal "0"
     * fields and the answer date in UTC. Example: id "44", question "3", value "1" give
     * "44__,__44__,__3__,__1__,__0__,__0__,__<utc date>".
     */
    public String[] getAnswersInsertArgs (String student_id) {

        ArrayList<String> items = new ArrayList<>();
        for (Answer x : answers) {
            String val = id
                    + strSeparator + id
                    + strSeparator + x.quiz_question_id
                    + strSeparator + x.value
                    + strSeparator + "0"
                    + strSeparator + "0"
                    + strSeparator + DateFormatter.convertStringToUTC(x.date_answered);
            items.add(val);
        }

        return items.toArray(new String[0]);

    }

    /**
     * Same as the insert form but without the leading duplicate attempt id.
     */
    public String[] getAnswersUpdateArgs () {

        ArrayList<String> items = new ArrayList<>();
        for (Answer x : answers) {
            // The values the update sets, in its order; the caller appends the local row id
            // (mStudentQuizAnswerId) that picks the answer row.
            String val = this.id
                    + strSeparator + x.quiz_question_id
                    + strSeparator + x.value
                    + strSeparator + "0"
                    + strSeparator + "0"
                    + strSeparator + DateFormatter.convertStringToUTC(x.date_answered);
            items.add(val);
        }

        return items.toArray(new String[0]);

    }

    /**
     * Throws NullPointerException when quiz is null, unlike getArticleHeaderId.
     */
    public String getQuizId () {
        return quiz.id;
    }

    public String getArticleHeaderId () {
        // Checks each level in turn, so a partly filled quiz returns null instead of throwing.
        if ((quiz == null) || (quiz.article == null) || (quiz.article.header == null)) {
            return null;
        }
        return quiz.article.header.id;
    }
}
