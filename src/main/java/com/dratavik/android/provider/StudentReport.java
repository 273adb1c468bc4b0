/*
 * Gson target for a student report: scope names the student, and data holds rows of lexile level,
 * quiz score, quiz count and student id. Missing numeric keys read as 0, and data stays null when
 * its key is absent.
 */
package com.dratavik.android.provider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentReport {


    public class Scope {

        @SerializedName("student_id")
        @Expose
        public int studentId;

    }

    public class Datum {

        @SerializedName("lexile_level")
        @Expose
        public float lexileLevel;
        @SerializedName("quiz_score")
        @Expose
        public float quizScore;
        @SerializedName("quizzes")
        @Expose
        public int quizzes;
        @SerializedName("student_id")
        @Expose
        public int studentId;

    }

    @SerializedName("scope")
    @Expose
    public Scope scope;
    @SerializedName("data")
    @Expose
    public List<Datum> data = null;

}
