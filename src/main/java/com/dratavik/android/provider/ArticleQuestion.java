/*
 * Describes a question on an article, shaped for Gson: each field is bound to its JSON key by
 * SerializedName, and Expose marks it for inclusion when Gson is set to require that annotation.
 * Nested classes hold the answer, linked article, article word and choices.
 */
package com.dratavik.android.provider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticleQuestion {

    @SerializedName("answer")
    @Expose
    public Answer answer;
    @SerializedName("display_order")
    @Expose
    public Integer displayOrder;
    /**
     * Declared as a List of Object, so Gson fills it with generic values such as maps, strings or
     * numbers rather than typed objects.
     */
    @SerializedName("skills")
    @Expose
    public List<Object> skills = null;
    @SerializedName("choices")
    @Expose
    public List<Choice> choices = null;
    @SerializedName("article")
    @Expose
    public Article article;
    @SerializedName("article_word")
    @Expose
    public ArticleWord articleWord;
    @SerializedName("text")
    @Expose
    public String text;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("id")
    @Expose
    public Integer id;

    public class Answer {

        @SerializedName("id")
        @Expose
        public String id;

    }

    public class Article {

        @SerializedName("id")
        @Expose
        public Integer id;

    }

    /**
     * Inside this class, ArticleWord names this nested type, not the package's top-level
     * ArticleWord.
     */
    public class ArticleWord {

        @SerializedName("definition")
        @Expose
        public String definition;
        @SerializedName("grade_level")
        @Expose
        public Integer gradeLevel;
        @SerializedName("headword")
        @Expose
        public String headword;
        @SerializedName("id")
        @Expose
        public Integer id;
        @SerializedName("word")
        @Expose
        public String word;

    }

    public class Choice {

        @SerializedName("display_order")
        @Expose
        public Integer displayOrder;
        @SerializedName("text")
        @Expose
        public String text;
        @SerializedName("id")
        @Expose
        public Integer id;

    }

}
