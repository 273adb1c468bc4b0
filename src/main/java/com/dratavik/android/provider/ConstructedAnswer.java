/*
 * Flattens a student's written answer, and the teacher review attached to it, into single strings
 * whose fields are joined by the "__,__" separator. These strings are used as arguments for
 * inserting or updating answer rows and review rows. Insert strings put the row id first. Update
 * strings end with the answer id as the WHERE value. Every date passes through
 * DateFormatter.convertStringToUTC. The review builders return null when there is no review.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class ConstructedAnswer {
    @SuppressWarnings("unused")
    private static final String TAG = "ConstructedAnswer";

    public String id;
    public Article article;
    public Classroom classroom;
    public String date_completed;
    public Student student;
    public AnswerPrompt prompt;
    public String text;
    public Review review;

    /**
     * Fields are joined with this token, so a value that itself contains it would shift every
     * later field when the string is split apart again.
     */
    public static String strSeparator = "__,__";

    /**
     * Produces ten fields: the prompt id, the text, the given timestamp twice, the completion
     * date, the article, classroom and student ids, sync status "0", and finally the answer id for
     * the WHERE clause. A null prompt, article, classroom or student throws NullPointerException.
     */
    public String getUpdateArgs(String strTimeStamp) {
        StringBuilder ret = new StringBuilder();

        ret.append(prompt.id).append(strSeparator);
        ret.append(getText(text)).append(strSeparator);

        // The same converted timestamp fills two consecutive fields.
        ret.append(DateFormatter.convertStringToUTC(strTimeStamp)).append(strSeparator);
        ret.append(DateFormatter.convertStringToUTC(strTimeStamp)).append(strSeparator);
        ret.append(DateFormatter.convertStringToUTC(date_completed)).append(strSeparator);

        ret.append(article.id).append(strSeparator);
        ret.append(classroom.id).append(strSeparator);
        ret.append(student.id).append(strSeparator);


        ret.append("0").append(strSeparator); // synch status
        ret.append(id); // WHERE clause

        return ret.toString();
    }

    /**
     * Produces the same ten values as the update form, except that the answer id comes first and
     * the string ends with sync status "0" instead of a WHERE value.
     */
    public String getInsertArgs(String strTimeStamp) {
        StringBuilder ret = new StringBuilder();

        ret.append(id).append(strSeparator);
        ret.append(prompt.id).append(strSeparator);

        ret.append(getText(text)).append(strSeparator);

        ret.append(DateFormatter.convertStringToUTC(strTimeStamp)).append(strSeparator);
        ret.append(DateFormatter.convertStringToUTC(strTimeStamp)).append(strSeparator);
        ret.append(DateFormatter.convertStringToUTC(date_completed)).append(strSeparator);

        ret.append(article.id).append(strSeparator);
        ret.append(classroom.id).append(strSeparator);
        ret.append(student.id).append(strSeparator);


        ret.append("0"); // synch status

        return ret.toString();
    }

    /**
     * Returns null when there is no review. Otherwise it produces thirteen fields: the review id
     * and text, three empty placeholders, the score, four converted dates, the teacher id, sync
     * status "0" and the answer id last for the WHERE clause.
     */
    public String getReviewUpdateArgs(String strTimeStamp) {

        if (review != null) {
            StringBuilder ret = new StringBuilder();

            ret.append(review.id).append(strSeparator);
            ret.append(getText(review.text)).append(strSeparator);

            // These three empty fields keep each later field at its fixed position, so the score
            // is always the sixth field.
            ret.append("").append(strSeparator);
            ret.append("").append(strSeparator);
            ret.append("").append(strSeparator);
            // A null score becomes an empty field rather than the literal text "null" that
            // StringBuilder would append.
            ret.append(review.score == null ? "" : review.score).append(strSeparator);

            ret.append(DateFormatter.convertStringToUTC(review.date_shared)).append(strSeparator);
            ret.append(DateFormatter.convertStringToUTC(review.date_revision_requested)).append(strSeparator);
            ret.append(DateFormatter.convertStringToUTC(strTimeStamp)).append(strSeparator);
            ret.append(DateFormatter.convertStringToUTC(review.date_modified)).append(strSeparator);

            ret.append(getTeacherId()).append(strSeparator);

            ret.append("0").append(strSeparator); // synch status
            ret.append(id); // WHERE clause


            return ret.toString();
        }
        else {
            return null; // do nothing
        }

    }

    /**
     * Also produces thirteen fields, but here the answer id comes before the teacher id, and the
     * string ends with sync status "0" instead of a WHERE value.
     */
    public String getReviewInsertArgs(String strTimeStamp) {
        if (review != null) {
            StringBuilder ret = new StringBuilder();


            ret.append(review.id).append(strSeparator);
            ret.append(getText(review.text)).append(strSeparator);

            ret.append("").append(strSeparator);
            ret.append("").append(strSeparator);
            ret.append("").append(strSeparator);
            ret.append(review.score == null ? "" : review.score).append(strSeparator);

            ret.append(DateFormatter.convertStringToUTC(review.date_shared)).append(strSeparator);
            ret.append(DateFormatter.convertStringToUTC(review.date_revision_requested)).append(strSeparator);
            ret.append(DateFormatter.convertStringToUTC(strTimeStamp)).append(strSeparator);
            ret.append(DateFormatter.convertStringToUTC(review.date_modified)).append(strSeparator);

            ret.append(id).append(strSeparator);
            ret.append(getTeacherId()).append(strSeparator);

            ret.append("0"); // synch status


            return ret.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Gives an empty string when either the review or its teacher is missing, so the field count
     * stays the same.
     */
    private String getTeacherId() {
        String teacherId = "";
        if (this.review != null && this.review.teacher != null) {
            teacherId = this.review.teacher.id;
        }
        return teacherId;
    }

    /**
     * Null or empty text becomes a single space, so "" yields " ". Any other text is returned
     * unchanged.
     */
    private String getText(String txt) {
        if(txt == null || txt.isEmpty()) {
            return " ";
        } else {
            return txt;
        }
    }

    class Student {
        String id;
        User user;
    }

    class AnswerPrompt {
        String id;
        String text;
    }

    public class Review {
        String id;
        String text;
        Teacher teacher;
        String date_shared;
        String date_modified;
        String score;
        String date_revision_requested;

        Review() {}
    }

    class Teacher {
        String id;
        User user;
    }

    class User {
        String id;
        String first_name;
        String last_name;
        String username;
    }

    class Classroom {
        String id;
    }

    class Article {
        String id;
        Header header;
        String title;
        String lexile_level;
        String grade_level;
    }

    class Header {
        String id;
        String slug;
    }
}
