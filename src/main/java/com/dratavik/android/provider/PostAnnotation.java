/*
 * Builds the body for posting a user annotation. The constructor turns flat ids and the offset and
 * length of the span into nested user, article and texture objects. The category starts as "user"
 * and the texture kind is fixed.
 */
package com.dratavik.android.provider;

public class PostAnnotation {

    User user;
    Article article;
    String category = "user";
    String text;
    String pen_name;
    Texture texture;

    /**
     * The constructor does not set these fields, so they stay null until a caller assigns them.
     */
    public String id;
    public String in_response_to_id;
    public String date_created;
    public String date_modified;

    public PostAnnotation(String userId, String text, String name, String articleId, int offset, int length) {
        this.user = new User(userId);
        this.text = text;
        this.pen_name = name;
        this.article = new Article(articleId);
        this.texture = new Texture(offset, length);
    }

    class User {
        String id;
        User(String id) {
            this.id = id;
        }
    }

    class Article {
        String id;
        Article(String id) {
            this.id = id;
        }
    }

    class Texture {
        String kind = "dratavik.annotation";
        int offset;
        int length;
        /**
         * The offset and length locate the annotated span, the same pair that Conversation uses.
         */
        Texture(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
}
