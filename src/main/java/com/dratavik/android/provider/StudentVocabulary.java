/*
 * Gson target for one vocabulary attempt. It holds the article and student it belongs to, its
 * timestamps and its answers. Each answer names its question and chosen answer choice by id and
 * carries a correctness flag. Ids and flags are boxed Integer and Boolean, so a missing key leaves
 * null, not 0 or false.
 */
package com.dratavik.android.provider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentVocabulary {

    public class Student {
        @SerializedName("id")
        @Expose
        public Integer id;
    }

    public class Question {
        @SerializedName("id")
        @Expose
        public Integer id;
    }

    public class AnswerChoice {
        @SerializedName("id")
        @Expose
        public Integer id;
    }
    public class Answer {

        /**
         * Unboxing isCorrect or any Integer id here throws NullPointerException when the key was
         * absent.
         */
        @SerializedName("is_correct")
        @Expose
        public Boolean isCorrect;
        @SerializedName("question")
        @Expose
        public Question question;
        @SerializedName("answer_choice")
        @Expose
        public AnswerChoice answerChoice;
        @SerializedName("id")
        @Expose
        public Integer id;
        @SerializedName("date_created")
        @Expose
        public String dateCreated;
        @SerializedName("date_modified")
        @Expose
        public String dateModified;
        @SerializedName("date_answered")
        @Expose
        public String dateAnswered;

    }

    public class Article {
        @SerializedName("id")
        @Expose
        public Integer id;
    }

    @SerializedName("article")
    @Expose
    public Article article;
    @SerializedName("student")
    @Expose
    public Student student;
    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("date_created")
    @Expose
    public String dateCreated;
    @SerializedName("date_modified")
    @Expose
    public String dateModified;
    @SerializedName("date_started")
    @Expose
    public String dateStarted;
    @SerializedName("date_completed")
    @Expose
    public String dateCompleted;
    /**
     * Typed as the root Object, since no nested type here takes that name. Gson sets it to a
     * String for a JSON string and to null for JSON null.
     */
    @SerializedName("date_archived")
    @Expose
    public Object dateArchived;
    /**
     * Stays null when the reply has no "answers" key.
     */
    @SerializedName("answers")
    @Expose
    public List<Answer> answers = null;

}
