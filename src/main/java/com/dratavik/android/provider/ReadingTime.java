/*
 * Collects one reading session, made of the student, the article and the start and end times,
 * along with a fixed platform string, an empty timeline and a default visible size of 400 by 600.
 */
package com.dratavik.android.provider;

public class ReadingTime {
    class User{
        int id;
    }
    class Article {
        String id;
    }
    class Timeline {

    }
    class VSize {
        int width = 400;
        int height = 600;
    }

    String platform = "Android";
    User user;
    Article article;
    String session_started;
    String session_ended;
    Timeline[] timeline;
    VSize visible_screen_size;
    public ReadingTime (String student_id, String header_id, String date_started, String date_ended) {
        user = new User(); article = new Article();
        // Integer.parseInt throws NumberFormatException for a null or non-numeric student_id, so
        // construction fails for such ids.
        user.id = Integer.parseInt(student_id);
        article.id = header_id;
        session_started = date_started;
        session_ended = date_ended;
        timeline = new Timeline[0];
        visible_screen_size = new VSize();
    }
}
