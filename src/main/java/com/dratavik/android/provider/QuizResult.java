/*
 * Holds one quiz attempt, made of its quiz id, start and completion dates and a fixed-length array
 * of answers, and flattens it into values for storage. getInsertArgs gives six positional values
 * for the attempt itself. getAnswersInsertArgs gives one separator-joined string per answer.
 */
package com.dratavik.android.provider;

import java.util.ArrayList;

public class QuizResult {
    public class Answer {
        public int quiz_question_id;
        public int value;
        public String date_answered;

        Answer () {

        }
    }

    public Answer[] answers;
    public int quiz_id;
    public String date_started;
    public String dateCompleted;

    /**
     * Every slot is filled, so answers[i] can be assigned field by field right after construction.
     * A length of 0 gives an empty array, which makes getAnswersInsertArgs return an empty array.
     * A negative length throws NegativeArraySizeException.
     */
    public QuizResult (int length) {
        answers = new Answer[length];
        for (int i =0; i<length;i++) {
            answers[i] = new Answer();
        }
    }

    public static String strSeparator = "__,__";

    /**
     * quiz_id fills both slot 0 and slot 1, and the two dates are passed through unconverted.
     */
    public String[] getInsertArgs (String student_id, String strDate) {
        String []as = new String[6];

        as[0] = String.valueOf(quiz_id);
        as[1] = String.valueOf(quiz_id);
        as[2]=date_started;
        as[3]=dateCompleted;
        as[4]=student_id;
        as[5]=strDate;

        return as;
    }

    public String[] getAnswersInsertArgs (String status, String student_id) {
        ArrayList<String> items = new ArrayList<>();

        for (Answer x : answers) {
            // Concatenating a null literal writes the text "null", so fields one and five are that
            // text. Example: status "done", question 7, value 2, student "12", date d gives
            // "null__,__done__,__7__,__2__,__null__,__12__,__d".
            String val = null + strSeparator + status
                    + strSeparator + String.valueOf(x.quiz_question_id)
                    + strSeparator + String.valueOf(x.value)
                    + strSeparator + null
                    + strSeparator + student_id
                    + strSeparator + x.date_answered;
            items.add(val);
        }
        return items.toArray(new String[0]);
    }
}
