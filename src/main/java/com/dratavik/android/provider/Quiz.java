/*
 * Loads one quiz from cursor rows into static maps keyed by question id and choice id. Each
 * question gets a display order, numbered by the row in which it first appears. Answers and
 * correct answers are then tracked by display order, and the answers are serialized to JSON. All
 * state is static, so every instance shares it. setQuiz must run first, because it clears the
 * previous quiz. The getters and setAnswer come next. setSubmitState is called last and returns
 * the JSON.
 */
package com.dratavik.android.provider;

import android.database.Cursor;

import com.google.gson.Gson;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Quiz {

    private static final String TAG = "Quiz";

    /**
     * setQuiz sets mDateStarted and setSubmitState sets mDateCompleted. Both are copied into the
     * JSON.
     */
    static String mDateStarted;
    static String mDateCompleted;
    public static int submitState;

    public static final int QUIZ_SUBMIT_NO = 0;
    public static final int QUIZ_SUBMIT_YES = 1;
    /**
     * fillAnswers yields NO when no stored answer exists, LOCAL when the answered question's sync
     * status is "1", and YES otherwise.
     */
    public static final int QUIZ_SUBMIT_LOCAL = 2;

    /**
     * display_order is the 0-based position of the row in which the question first appears. For
     * choice questions, correct_answer holds a choice id.
     */
    class Quiz_Questions {
        public String studentQuizSynchStatus;
        public int id;
        public String text;
        public String type;
        public int display_order;
        public String student_answer;
        public int correct_answer;
        public int cc_anchor_standard;
        Quiz_Question_Choices[] quiz_question_choices;
    }
    class Quiz_Question_Choices{
        public int id;
        public String text;
        public int display_order;

        public Quiz_Question_Choices() {}
    }


    public static String mQuizId;
    /**
     * Maps a question id to the choice ids of its rows, in cursor order. Rows without a choice add
     * "0", and a choice repeated across rows is added again.
     */
    static HashMap<String, ArrayList<String>> qclistMap = new HashMap<>();
    static HashMap<String, Quiz_Questions> questionMap = new HashMap<String, Quiz_Questions>();
    static HashMap<String, Quiz_Question_Choices> choiceMap = new HashMap<String, Quiz_Question_Choices>();
    /**
     * Both maps are keyed by display order. For multiple_choice and select_sentence questions the
     * value is the chosen choice's display order. For other types it is the raw answer value or
     * the correct answer id.
     */
    static HashMap<Integer, Integer> answerMap = new  HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> correctMap = new  HashMap<Integer, Integer>();
    /**
     * Filled only by setAnswer. getAnswersJson reads it as each answer's date_answered.
     */
    static HashMap<Integer, String> timestampMap = new  HashMap<Integer, String>();


    /**
     * Walks every cursor row and keeps those whose quizId equals the given id. It skips rows with
     * no question id and rows of type select_paragraph, vocabulary_association or
     * vocabulary_example. It returns the number of distinct questions kept.
     */
    public int setQuiz(Cursor cursor, String quizId) {
        mDateStarted = DateFormatter.getTimestamp();
        String quizIdColumn = "quizId";
        String quizQuestionId;
        String quizQuestionChoiceId;
        String questionType;
        ArrayList<String> qclist;
        Quiz_Questions question;
        Quiz_Question_Choices choice;
        int numQuestions = 0;

        // clean sets mQuizId to null, so the id must be assigned after this call, not before.
        clean();
        mQuizId = quizId;

        int quizIdColum = cursor.getColumnIndex(quizIdColumn);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {

            if (cursor.getString(quizIdColum).equals(quizId) ) {
                // found the quiz
                quizQuestionId = cursor.getString(cursor.getColumnIndex("quizQuestionId"));
                quizQuestionChoiceId = cursor.getString(cursor.getColumnIndex("quizQuestionChoiceId"));

                if (quizQuestionId == null) {
                    cursor.moveToNext();
                    continue;
                }

                // A row without a choice stands for the question stem. Its "0" never enters
                // choiceMap.
                if (quizQuestionChoiceId == null) {
                    quizQuestionChoiceId = "0";//stem question
                }

                questionType = cursor.getString(cursor.getColumnIndex("questionType"));

                if (questionType.equals("select_paragraph") || questionType.equals("vocabulary_association") || questionType.equals("vocabulary_example")) {
                    cursor.moveToNext();
                    continue;
                }

                if (!qclistMap.containsKey(quizQuestionId)) {
                    qclist = new ArrayList<String>();
                    qclist.add(quizQuestionChoiceId);

                    qclistMap.put(quizQuestionId, qclist);
                } else {
                    qclist = qclistMap.get(quizQuestionId);
                    qclist.add(quizQuestionChoiceId);//add to exist qclist
                }

                // Only the first row of a question creates its entry, numbered by the count so
                // far. For question ids in rows 57, 12, 57, question 57 gets 0 and question 12
                // gets 1. Later rows only replace the answer and sync status, and only when
                // answerValue is not null.
                if (!questionMap.containsKey(quizQuestionId)) {
                    //add a new questionMap record
                    question = new Quiz_Questions();
                    // Integer.valueOf throws NumberFormatException if an id or the correct answer
                    // is not numeric.
                    question.id = Integer.valueOf(quizQuestionId);
                    question.display_order = numQuestions;
                    question.correct_answer = Integer.valueOf(cursor.getString(cursor.getColumnIndex("correctAnswerId")));
                    question.student_answer = cursor.getString(cursor.getColumnIndex("answerValue"));
                    question.studentQuizSynchStatus = cursor.getString(cursor.getColumnIndex("studentQuizSynchStatus"));
                    question.text = cursor.getString(cursor.getColumnIndex("questionText"));
                    question.type = cursor.getString(cursor.getColumnIndex("questionType"));
                    questionMap.put(quizQuestionId, question);
                    numQuestions++;
                } else if (cursor.getString(cursor.getColumnIndex("answerValue")) != null) {
                    question = questionMap.get(quizQuestionId);
                    question.student_answer = cursor.getString(cursor.getColumnIndex("answerValue"));
                    question.studentQuizSynchStatus = cursor.getString(cursor.getColumnIndex("studentQuizSynchStatus"));
                    questionMap.put(quizQuestionId, question);
                }

                // Each choice id is stored once, from the first row that carries it.
                if (!quizQuestionChoiceId.equals("0") && !choiceMap.containsKey(quizQuestionChoiceId)) {
                    //add a new choiceMap record
                    choice = new Quiz_Question_Choices();
                    choice.id = Integer.valueOf(quizQuestionChoiceId);
                    choice.text = cursor.getString(cursor.getColumnIndex("quizQuestionChoiceText"));
                    choice.display_order = Integer.valueOf(cursor.getString(cursor.getColumnIndex("quizQuestionChoiceDisplayOrder")));
                    choiceMap.put(quizQuestionChoiceId, choice);
                }


            }
            cursor.moveToNext();
        }

        submitState = fillAnswers();
        return questionMap.size();

    }

    /**
     * answerType is not reset between questions. Once an answered question sets it, it stays set,
     * so the returned value comes from the last answered question visited, in HashMap order.
     */
    private int fillAnswers(){
        ArrayList<String> qclist;
        Quiz_Questions question;
        Quiz_Question_Choices choice;
        int answerType = QUIZ_SUBMIT_NO;
        for (Iterator<String> i = questionMap.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            question = questionMap.get(key);
            if(question.student_answer != null) {
                if(question.studentQuizSynchStatus.equals("1")) {
                    answerType = QUIZ_SUBMIT_LOCAL;
                }
                else {
                    answerType = QUIZ_SUBMIT_YES;
                }
            }
            // Choice answers are turned into display orders. An answer "305" that matches choice
            // id 305 with display_order 2 stores 2.
            if (question.type.equals("multiple_choice") || question.type.equals("select_sentence")) {
                qclist = qclistMap.get(key);
                for(Iterator<String> j = qclist.iterator(); j.hasNext();) {
                    key = j.next();
                    choice = choiceMap.get(key);
                    // skip choices missing from choiceMap
                    if(choice == null){
                        continue;
                    }
                    if(answerType != QUIZ_SUBMIT_NO) {
                        if(question.student_answer != null && choice.id == Integer.valueOf(question.student_answer)){
                            answerMap.put(question.display_order,  choice.display_order);
                        }
                    }
                    if(choice.id == question.correct_answer) {
                        correctMap.put(question.display_order, choice.display_order);
                    }
                }
            }
            else {
                 if(answerType != QUIZ_SUBMIT_NO && question.student_answer != null) {
                    answerMap.put(question.display_order, Integer.valueOf(question.student_answer));
                }
                correctMap.put(question.display_order, question.correct_answer);
            }
        }
        return answerType;
    }

    /**
     * Overwrites every answer with the correct one and sets the state to YES. Timestamps are left
     * unchanged.
     */
    public int fillCorrectAnswers(){
        ArrayList<String> qclist;
        Quiz_Questions question;
        Quiz_Question_Choices choice;
        submitState = QUIZ_SUBMIT_YES;
        for (Iterator<String> i = questionMap.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            question = questionMap.get(key);
            if (question.type.equals("multiple_choice") || question.type.equals("select_sentence")) {
                qclist = qclistMap.get(key);
                for(Iterator<String> j = qclist.iterator(); j.hasNext();) {
                    key = j.next();
                    choice = choiceMap.get(key);
                    // skip choices missing from choiceMap
                    if(choice == null){
                        continue;
                    }
                    if(choice.id == question.correct_answer) {
                        correctMap.put(question.display_order, choice.display_order);
                        answerMap.put(question.display_order, choice.display_order);
                    }
                }
            }
            else {
                correctMap.put(question.display_order, question.correct_answer);
                answerMap.put(question.display_order, question.correct_answer);
            }

        }
        return submitState;
    }

    /**
     * Finds the question by display order with a linear scan, and returns "" when none matches.
     */
    public String getQuestion(int questionIndex) {
        Quiz_Questions question;
        String return_question="";
        for (Iterator<String> i = questionMap.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            question = questionMap.get(key);
            if (question.display_order == questionIndex) {
                return_question = question.text;
                break;
            }
        }
        return return_question;
    }

    public String getQuestionType(int questionIndex) {
        Quiz_Questions question;
        String return_question_type="";
        for (Iterator<String> i = questionMap.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            question = questionMap.get(key);
            if (question.display_order == questionIndex) {
                return_question_type = question.type;
                break;
            }
        }
        return return_question_type;
    }

    /**
     * The display order must be present in correctMap. Otherwise unboxing the null result throws
     * NullPointerException.
     */
    public int getCorrectAns (int displayOrder) {
        return correctMap.get(displayOrder);
    }

    /**
     * Returns five slots indexed by choice display order. Slots without a choice stay null, and a
     * display order of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    public String[] getChoices (int questionIndex) {
        String[] return_choices= new String[5];
        Quiz_Questions question;
        for (Iterator<String> i = questionMap.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            question = questionMap.get(key);
            if(question.display_order == questionIndex) {
                ArrayList<String> qclist = qclistMap.get(key);
                for(Iterator<String> j = qclist.iterator(); j.hasNext();) {
                    key = j.next();
                    Quiz_Question_Choices choice = choiceMap.get(key);
                    // skip choices missing from choiceMap
                    if(choice == null){
                        continue;
                    }
                    return_choices[choice.display_order] = choice.text;
                }
            }
        }

        return return_choices;
    }

    /**
     * Expects correctMap to hold every key from 0 to size - 1. A missing key makes the unboxing
     * throw NullPointerException.
     */
    public int[] getCorrectAnsIndex() {
        int[] correctAnsIndex = new int[correctMap.size()];
        for (int i= 0; i < correctMap.size(); i++) {
            correctAnsIndex[i] = correctMap.get(i);
        }
        return correctAnsIndex;
    }

    /**
     * Forgets the whole quiz, then resets its answers through cleanAnswer.
     */
    public void clean(){
        this.mQuizId = null;
        qclistMap.clear();
        questionMap.clear();
        choiceMap.clear();
        correctMap.clear();

        cleanAnswer();
    }

    /**
     * Clears only the answers, the timestamps and the submit state. The loaded questions and
     * choices are kept.
     */
    public void cleanAnswer() {
        answerMap.clear();
        timestampMap.clear();
        submitState = QUIZ_SUBMIT_NO;
    }

    /**
     * For choice questions, choiceIndex is the choice's display order, not its id. getAnswersJson
     * maps it back to the id.
     */
    public void setAnswer(int displayOrder, int choiceIndex) {
        answerMap.put(displayOrder, choiceIndex);
        timestampMap.put(displayOrder, DateFormatter.getTimestamp());
    }

    public int getAnswer(int displayOrder) {
        // -1 marks a question that has no recorded answer.
        int return_int = -1;
        if (answerMap.containsKey(displayOrder)) {
            return_int = answerMap.get(displayOrder);
        }
        return return_int;
    }

    /**
     * For example, 5 correct entries and 3 recorded answers give 2.
     */
    public int getNeedAnswered() {
        return (correctMap.size() - answerMap.size());
    }

    /**
     * For example, answers {0:2, 1:1} against correct answers {0:2, 1:3} count 1.
     */
    public int getNumCorrect(){
        int numCorrect = 0;

        // Looks at every recorded answer key and compares it with the correct answer.
        for (Integer i : answerMap.keySet()){
            Integer answer = answerMap.get(i);
            if (answer == null ? correctMap.get(i) == null : answer.equals(correctMap.get(i)))
                numCorrect++;
        }

        return numCorrect;
    }

    public int getTotalQuestions() {
        return questionMap.size();
    }

    /**
     * Stamps the completion time and stores the new state, then returns the answers as JSON.
     */
    public String setSubmitState(int submitIn) {
        mDateCompleted = DateFormatter.getTimestamp();
        this.submitState = submitIn;
        return getAnswersJson();
    }

    public int getSubmitState() {
        return this.submitState;
    }

    /**
     * Fills answers.answers by display order. For choice questions it writes the id of the choice
     * whose display order equals the recorded answer, and leaves the slot untouched when nothing
     * matches. Other questions copy the recorded value, which may be null. mQuizId must be
     * numeric.
     */
    private String getAnswersJson() {
        QuizResult answers = new QuizResult(getTotalQuestions());

        answers.date_started = mDateStarted;
        answers.dateCompleted = mDateCompleted;
        answers.quiz_id = Integer.valueOf(mQuizId);

        // loop through the questionMap
        // determine which of the possible answers has the displayOrder matching the recorded answer

        ArrayList<String> qclist;
        Quiz_Questions question;
        Quiz_Question_Choices choice;
        for (Iterator<String> i = questionMap.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            question = questionMap.get(key);

            if (question.type.equals("multiple_choice") || question.type.equals("select_sentence")) {
                qclist = qclistMap.get(key);
                for(Iterator<String> j = qclist.iterator(); j.hasNext();) {
                    key = j.next();
                    choice = choiceMap.get(key);
                    // skip choices missing from choiceMap
                    if(choice == null){
                        continue;
                    }
                    if(answerMap!=null&&answerMap.get(question.display_order)!=null&&
                            choice.display_order == answerMap.get(question.display_order)) {
                        answers.answers[question.display_order].value = choice.id;
                        answers.answers[question.display_order].quiz_question_id = question.id;
                        answers.answers[question.display_order].date_answered = timestampMap.get(question.display_order);
                        // Stops at the first matching choice, so a choice id repeated in qclist is
                        // written only once.
                        break;
                    }
                }
            }
            else {
                answers.answers[question.display_order].value = answerMap.get(question.display_order);
                answers.answers[question.display_order].quiz_question_id = question.id;
                answers.answers[question.display_order].date_answered = timestampMap.get(question.display_order);
            }
        }

        // Gson serializes the fields of QuizResult by their names, which sets the JSON keys.
        Gson gson = new Gson();

        return gson.toJson(answers);
    }
}
