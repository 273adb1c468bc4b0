/*
 * Flattens a teacher's writing prompt into separator-joined strings for inserting or updating its
 * row. It also produces one string for each link between the prompt and an article. Text that is
 * empty becomes a space, and a missing anchor standard becomes an empty field.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class Prompt {

    @SuppressWarnings("unused")
    private static final String TAG = "Prompt";

    public String id;
    public String text;
    public String cc_anchor_standard;
    public String language;
    public Teacher teacher;
    public String[] articles;
    public ArticlePrompt[] articleprompts;
    public String teacher_id;
    public String date_modified;

    public static String strSeparator = "__,__";

    /**
     * Produces eight fields: the text, the anchor standard, the language, the teacher id, the
     * timestamp, the converted modification date, sync status "0", and this prompt's id last.
     */
    public String getUpdateArgs(String strTimeStamp) {
        StringBuilder sb = new StringBuilder();

        sb.append(getText()).append(strSeparator);
        sb.append(getCc_anchor_standard()).append(strSeparator);
        sb.append(this.language).append(strSeparator);
        sb.append(this.teacher_id).append(strSeparator);

        // The timestamp is appended as given, without UTC conversion. date_modified is converted
        // on the next line.
        sb.append(strTimeStamp).append(strSeparator);

        sb.append(DateFormatter.convertStringToUTC(this.date_modified)).append(strSeparator);
        sb.append("0").append(strSeparator);
        sb.append(this.id); // this only matters for updates

        return sb.toString();
    }

    /**
     * Produces the same values with the id moved to the front, ending with sync status "0".
     */
    public String getInsertArgs(String strTimeStamp) {
        StringBuilder sb = new StringBuilder();

        sb.append(this.id).append(strSeparator);

        sb.append(getText()).append(strSeparator);
        sb.append(getCc_anchor_standard()).append(strSeparator);
        sb.append(this.language).append(strSeparator);
        sb.append(this.teacher_id).append(strSeparator);

        sb.append(strTimeStamp).append(strSeparator);

        sb.append(DateFormatter.convertStringToUTC(this.date_modified)).append(strSeparator);
        sb.append("0");

        return sb.toString();
    }

    /**
     * Returns one string for each element of articleprompts: the link id, this prompt's id rather
     * than the element's prompt_id, the article id, and the converted creation date. An empty
     * array gives an empty result, and a null array throws NullPointerException.
     */
    public String[] getArticleUpdateArgs(String mStrTimeStamp) {
        final int length = this.articleprompts.length;
        String[] ret = new String[length];

        StringBuilder sb;

        for (int i=0; i<length; i++) {
            sb = new StringBuilder();
            sb.append(this.articleprompts[i].id).append(strSeparator);
            sb.append(this.id).append(strSeparator);
            sb.append(this.articleprompts[i].article_id).append(strSeparator);
            sb.append(DateFormatter.convertStringToUTC(this.articleprompts[i].date_created));

            ret[i] = sb.toString();
        }

        return ret;
    }

    /**
     * Null or empty gives "", so the field is blank instead of the text "null". getText differs
     * here and uses a single space.
     */
    private String getCc_anchor_standard() {
        if (this.cc_anchor_standard == null || this.cc_anchor_standard.isEmpty()) {
            return "";
        } else {
            return this.cc_anchor_standard;
        }
    }

    private String getText() {
        if(this.text == null || this.text.isEmpty()) {
            return " ";
        } else {
            return this.text;
        }
    }

    class Teacher {
        String id;
        User user;
    }

    class User {
        String id;
        String first_name;
        String last_name;
    }

    class ArticlePrompt {
        String id;
        String date_created;
        String article_id;
        String prompt_id;
    }
}
