/*
 * Models a student's view record for one article and turns it into one separator-joined string for
 * a local insert or update. Both builders pass the two view dates through
 * DateFormatter.convertStringToUTC. They use the caller's student id and time, not the object's
 * student and reading_time fields. article must be set before any builder or getter is called, or
 * it throws NullPointerException.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class StudentArticle {
    public String id;
    class Article {
        public String id;
        public String header_id;
    }
    class Student {
        public String id;
    }
    public Article article;
    public Student student;

    public String date_first_viewed;
    public String date_last_viewed;
    public String reading_time;

    /**
     * Public, static and non-final, so assigning it changes every string built afterwards by any
     * instance.
     */
    public static String strSeparator = "__,__";

    public StudentArticle(){}

    @Override
    public String toString() {
        // Returns empty text, so logging an instance shows nothing of its fields.
        return "";
    }

    /**
     * Example: id "5", article id "9", header "3", student "12", time "40" give
     * "5__,__9__,__3__,__12__,__<utc first>__,__<utc last>__,__40". StringBuilder writes a null
     * field as the text "null".
     */
    public String getInsertArgs (String student_id, String time) {
        StringBuilder insertArgs = new StringBuilder();
        insertArgs.append(id)
                  .append(strSeparator)  .append(article.id)
                  .append(strSeparator)  .append(article.header_id)
                  .append(strSeparator)  .append(student_id)
                  .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_first_viewed))
                  .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_last_viewed))
                  .append(strSeparator)  .append(time);

        return insertArgs.toString();

    }

    /**
     * Same fields as the insert, then article.id again last, where the update condition takes it.
     */
    public String getUpdatArgs (String student_id, String time) {
        StringBuilder updateArgs = new StringBuilder();
        updateArgs.append(id)
                  .append(strSeparator)  .append(article.id)
                  .append(strSeparator)  .append(article.header_id)
                  .append(strSeparator)  .append(student_id)
                  .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_first_viewed))
                  .append(strSeparator)  .append(DateFormatter.convertStringToUTC(date_last_viewed))
                  .append(strSeparator)  .append(time)
                  .append(strSeparator)  .append(article.id);

        return updateArgs.toString();

    }

    /**
     * Throws NullPointerException when article is null, and so does getArticleHeaderId.
     */
    public String getArticleId () {
        return  article.id;
    }

    public String getArticleHeaderId () {
        return article.header_id;
    }
}
