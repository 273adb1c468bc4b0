/*
 * Holds one annotation conversation entry on an article: the text span, given as offset and
 * length, plus the author, text, reply link and dates. The constructor only copies its arguments
 * into the public fields.
 */
package com.dratavik.android.provider;

public class Conversation {

    /**
     * Multiplier of a conversation's offset in its key, offset * INDEX_OFFSET + length.
     */
    public static final int INDEX_OFFSET = 10000;

    /**
     * Together with length, this forms the key described for INDEX_OFFSET. For example, offset 12
     * and length 5 give 12 * 10000 + 5 = 120005.
     */
    public int offset;
    public int length;
    public String articleId;
    public String userId;
    public String penName;
    public String text;
    public String name;
    public String dateCreated;
    public String dateModified;
    public String annotationId;
    public String inResponseToId;

    public Conversation(int offset, int length, String annotationId, String articleId, String userId, String penName, String text, String inResponseToId, String dateCreated, String dateModified, String name) {
        this.offset = offset;
        this.length = length;
        this.annotationId = annotationId;
        this.articleId = articleId;
        this.userId = userId;
        this.penName = penName;
        this.text = text;
        this.inResponseToId = inResponseToId;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.name = name;
    }
}
