/*
 * Runs a multiple-choice vocabulary quiz for one article inside a support-library fragment. It
 * loads the article's questions and choices through a content provider, then loads the student's
 * stored answers for those questions. It then shows either the next unanswered question or a
 * per-word summary once every question has an answer. The query methods rebuild mapQuestion and
 * mapAnswer on each refresh, and the header, question, review and summary builders all read them
 * along with mPwQuestion, mChoiceId and mActivityId. A choice tap arms the shared button to post
 * the answer, and showAnswerView then turns the same view into a review whose Continue button
 * reloads everything and picks the next question or the summary.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.sync.ArticleSync;
import com.dratavik.android.sync.StudentVocabularyAnswerSync;
import com.dratavik.android.ui.ProgressBarView;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.ScoreUtil;
import com.dratavik.android.util.TrackingManager;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PwActivityFragment extends Fragment {
    private static final String TAG = "PwActivityFragment";

    /**
     * Status values kept in mActivityStatue: getActivityId stores NOT_START when no
     * StudentVocabularyActivities row exists for the article and STARTED when one does, and
     * showAnswerView stores REVIEW before it reloads.
     */
    final static int ACTIVTY_NOT_START = 0;
    final static int ACTIVTY_REVIEW = 1;
    final static int ACTIVTY_STARTED = 2;
    final static int ACTIVTY_COMPLETED = 3;
    final static int CONFETTI_SHOW_THRESHOLD = 9;//the good behaviour needs to more than 9 points for gettting a confetti over the head

    /**
     * Shared action button. Each screen builder (Check Answer, Continue, next article) replaces
     * its text, colour, enabled state and click listener, so only the listener set last is active.
     */
    AppCompatButton pw_button;
    /**
     * Root of the inflated layout; every builder finds its child views from here. It stays null
     * until onCreateView runs, which showAnswerView checks before touching it.
     */
    View pwView;
    /**
     * Id of the student's vocabulary activity row for this article, or null when there is none; it
     * is passed to the score helper and sent with each posted answer.
     */
    String mActivityId;
    int mActivityStatue = ACTIVTY_NOT_START;

    public static PwActivityFragment newInstance() {
        return new PwActivityFragment();
    }

    /**
     * Host activity captured in onAttach; it supplies the article id, the article's word list, the
     * progress dialog and the bottom-panel flag, and it must be set before onCreateView asks it
     * for the article id.
     */
    OnPwActivityListener mCallback;

    /**
     * Contract the host activity must fulfil. The ArticleWord entries from getPwList drive the
     * bolding in question text and the rows of the summary through their word and definition
     * fields.
     */
    public interface OnPwActivityListener {
        public String getArticleId();
        public List<ArticleWord> getPwList();
        public void showProgressDialog(boolean state);
        public boolean isBottomPanelOn();
    }

    /**
     * Questions of the current article keyed by quizQuestionId, each holding all of its choices;
     * queryQuestionData clears and refills it on every refresh.
     */
    HashMap<String, PwQuestion> mapQuestion;
    /**
     * Stored answers keyed by quizQuestionId, with the isCorrect column as the value and 1 meaning
     * correct. Its size is the answered count, and its keys exclude questions from random picking.
     */
    HashMap<String, Integer> mapAnswer;

    /**
     * Id of the choice tapped last. It is read when the answer is posted and again when the review
     * colours the chosen choice.
     */
    String mChoiceId;
    /**
     * Question currently on screen, chosen by pickRandomQuestion and kept so the review after the
     * answer shows the same question.
     */
    PwQuestion mPwQuestion;

    /**
     * One selectable answer; its id becomes the view tag and is compared with the question's
     * correctAnswerId during review.
     */
    class PwChoice {
        String quizQuestionChoiceId;
        String quizQuestionChoiceText;
    }
    /**
     * One quiz question assembled from joined rows. totalQuestions counts the rows merged into it,
     * which is one per choice, so a question with four choices ends at 4.
     */
    class PwQuestion {
        String quizQuestionId;
        String correctAnswerId;
        String questionText;
        String questionType;
        String word;
        String articleWordId;
        int totalQuestions;
        List<PwChoice> choices;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The maps are created once here and only cleared and refilled later, so onCreateView and
        // the query methods rely on onCreate having run first.
        mapQuestion = new HashMap<>();
        mapAnswer = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "---------- onCreateView");

        pwView = inflater.inflate(R.layout.pw_activity_fragment, container, false);
        String articleId = mCallback.getArticleId();
        queryQuestionData(articleId);
        int correctCount = 0;
        if (!mapQuestion.isEmpty()) {
            // Turns the key set into an SQL IN list by swapping the brackets of its toString form:
            // keys q1 and q2 print as "[q1, q2]" and become "(q1, q2)", with the ids inserted as
            // they are.
            String pwIds = mapQuestion.keySet().toString().replace("[","(").replace("]",")");
            correctCount = querySutdentVocabularyAnwsers(pwIds);
        }
        // Besides returning the id, this also sets mActivityStatue to STARTED or NOT_START
        // depending on whether an activity row exists.
        mActivityId = getActivityId(articleId);
        pw_button = (AppCompatButton) pwView.findViewById(R.id.pw_button);
        if (mapQuestion != null && !mapQuestion.isEmpty()) {
            int totalCount = mapQuestion.size();
            int answerCount = mapAnswer.size();
            // If every question has an answer, the summary header and per-word list are shown and
            // the article is recorded as submitted; otherwise the next question is shown. Example
            // with 5 questions and 2 answers: the header reads 3/5, the bar fills 2 segments, and
            // one of the 3 unanswered questions is picked.
            if (answerCount >= totalCount) {
                populateSummaryHeader(totalCount, answerCount, correctCount, false);
                populateSummaryView(pwView);
                MyApp.addPwSubmitted(articleId);
            } else {
                populateProgressHeader(totalCount, answerCount+1, correctCount, answerCount, false);
                mPwQuestion = pickRandomQuestion();
                populateQuestionView(pwView);
            }
        }

        return pwView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A failed cast is rethrown with the host's description, so a host that does not
            // implement the listener fails at attach time instead of at the first callback.
            mCallback = (OnPwActivityListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPwActivityListener");
        }
    }

    /**
     * Rebuilds mapQuestion from one joined query that yields one row per choice, folding rows with
     * the same quizQuestionId into a single PwQuestion. It is synchronized on the fragment, like
     * the other query methods.
     */
    private synchronized void queryQuestionData(String articleId) {
        if (mapQuestion != null) {
            mapQuestion.clear();
        }

        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // The whole SELECT is passed as the selection string, with the article id bound to its
        // single placeholder and matched against quizId.
        Cursor cursor = getActivity().getContentResolver().query(uri, null,
                "SELECT qq.*, qqc.quizQUestionChoiceId," +
                        " qqc.quizQuestionChoiceText," +
                        " qqc.displayOrder AS quizQuestionChoiceDisplayOrder," +
                        " aw.word" +
                        " FROM QuizQuestions qq" +
                        " LEFT JOIN QuizQuestionChoices qqc" +
                        " ON qqc.quizQuestionId = qq.quizQuestionId" +
                        " LEFT JOIN ArticleWords aw" +
                        " ON aw.articleWordId = qq.articleWordId" +
                        " WHERE qq.quizId = ?",
                new String[] {
                        articleId
                }, null);

        // A null cursor or an empty result leaves mapQuestion empty, and callers then show nothing
        // in the question area.
        if (null == cursor) {
            return;
        }

        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        String quizQuestionId;
        String correctAnswerId;
        String questionText;
        String quizQuestionChoiceId;
        String quizQuestionChoiceText;
        String questionType;
        String articleWordId;
        String word;

        try {
            // Each pass reads the current row before calling moveToNext, so the loop expects the
            // cursor to already sit on the first row.
            do {
                quizQuestionId = cursor.getString(cursor.getColumnIndex("quizQuestionId"));
                correctAnswerId = cursor.getString(cursor.getColumnIndex("correctAnswerId"));
                questionText = cursor.getString(cursor.getColumnIndex("questionText"));
                quizQuestionChoiceId = cursor.getString(cursor.getColumnIndex("quizQuestionChoiceId"));
                quizQuestionChoiceText = cursor.getString(cursor.getColumnIndex("quizQuestionChoiceText"));
                questionType = cursor.getString(cursor.getColumnIndex("questionType"));
                articleWordId = cursor.getString(cursor.getColumnIndex("articleWordId"));
                word = cursor.getString(cursor.getColumnIndex("word"));

                // Later rows for a known question only add a choice; all question fields come from
                // its first row. Because both joins are LEFT JOINs, a question with no choices
                // still yields one row, and its choice has a null id and text.
                if (mapQuestion.containsKey(quizQuestionId)) {
                    PwQuestion pw = mapQuestion.get(quizQuestionId);
                    pw.totalQuestions++;
                    PwChoice choice = new PwChoice();
                    choice.quizQuestionChoiceId = quizQuestionChoiceId;
                    choice.quizQuestionChoiceText = quizQuestionChoiceText;
                    pw.choices.add(choice);
                } else {
                    PwQuestion pw = new PwQuestion();
                    pw.quizQuestionId = quizQuestionId;
                    pw.correctAnswerId = correctAnswerId;
                    pw.questionText = questionText;
                    pw.questionType = questionType;
                    pw.articleWordId = articleWordId;
                    pw.word = word;
                    pw.totalQuestions = 1;
                    PwChoice choice = new PwChoice();
                    choice.quizQuestionChoiceId = quizQuestionChoiceId;
                    choice.quizQuestionChoiceText = quizQuestionChoiceText;
                    pw.choices = new ArrayList<>();
                    pw.choices.add(choice);
                    mapQuestion.put(quizQuestionId, pw);
                }

            } while (cursor.moveToNext());
        } finally {
            // Closing in finally releases the cursor even if a column lookup throws inside the
            // loop.
            cursor.close();
        }
    }

    /**
     * Rebuilds mapAnswer for the given IN list and returns how many rows have isCorrect equal to
     * 1. Example: rows (q1,1), (q2,0) and (q3,1) fill three entries and return 2. A null or empty
     * result returns 0 and leaves mapAnswer cleared.
     */
    private synchronized int querySutdentVocabularyAnwsers(String pwIds) {
        int correctCount = 0;
        if (mapAnswer != null) {
            mapAnswer.clear();
        }

        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // The IN list is concatenated into the SQL text and no arguments are bound, so pwIds must
        // already be a parenthesised list such as the one built from the key set.
        String sql = "SELECT quizQuestionId, isCorrect" +
                " FROM StudentVocabularyAnswers" +
                " WHERE quizQuestionId IN " + pwIds;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, sql, null, null);

        if (null == cursor) {
            return 0;
        }

        if (cursor.getCount() <= 0) {
            cursor.close();
            return 0;
        }

        String quizQuestionId;
        int isCorrect;

        try {
            do {
                quizQuestionId = cursor.getString(cursor.getColumnIndex("quizQuestionId"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("isCorrect"));
                // A repeated quizQuestionId overwrites its map entry but still adds to
                // correctCount, so the count follows rows while the map size follows distinct
                // questions.
                mapAnswer.put(quizQuestionId, isCorrect);
                if (isCorrect == 1) {
                    correctCount++;
                }
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        return correctCount;
    }

    /**
     * Looks up the student's activity row for the article and returns studentVocabularyActivityId
     * from the first row, setting mActivityStatue as a side effect of both outcomes.
     */
    private synchronized String getActivityId(String articleId) {
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        Cursor cursor = getActivity().getContentResolver().query(uri, null,
                "SELECT * FROM StudentVocabularyActivities" +
                        " WHERE articleId = ?",
                new String[] {
                        articleId
                }, null);

        if (null == cursor) {
            mActivityStatue = ACTIVTY_NOT_START;
            return null;
        }

        if (cursor.getCount() <= 0) {
            cursor.close();
            mActivityStatue = ACTIVTY_NOT_START;
            return null;
        }

        // Any row marks the activity as started; only the row under the cursor is read, so extra
        // rows are ignored.
        mActivityStatue = ACTIVTY_STARTED;
        String activityId = cursor.getString(cursor.getColumnIndex("studentVocabularyActivityId"));

        cursor.close();

        return activityId;

    }

    /**
     * Only usable after onCreateView has assigned pw_button. Hiding uses GONE, so the button also
     * gives up its layout space.
     */
    public void showButton(boolean isShow){
        if (isShow){
            pw_button.setVisibility(View.VISIBLE);
        }else{
            pw_button.setVisibility(View.GONE);
        }
    }

    /**
     * Picks evenly among unanswered questions by drawing a rank and walking the keys that are not
     * in mapAnswer. Example: with 5 questions where two are answered, a rank of 1 returns the
     * second remaining key in map iteration order. Callers invoke it only when answers are fewer
     * than questions, because Random.nextInt needs a bound above zero; null comes back only if the
     * walk ends before reaching the rank.
     */
    private PwQuestion pickRandomQuestion() {
        // randomly select answer id
        int availableQuestionNum = mapQuestion.size() - mapAnswer.size();
        Random rand = new Random();
        int randomRank = rand.nextInt(availableQuestionNum);
        int index = 0;

        for (String key : mapQuestion.keySet()) {
            if (mapAnswer.keySet().contains(key)) {
                continue;
            }

            if (index++ == randomRank) {
                return mapQuestion.get(key);
            }
        }

        return null;
    }

    public void showAnswerView() {
        // Sets the review state, then rebuilds the maps and activity id before drawing, so the
        // review uses the answers as stored after posting.
        mActivityStatue = ACTIVTY_REVIEW;
            if (pwView != null) {
                String articleId = mCallback.getArticleId();
                queryQuestionData(articleId);
                int correctCount = 0;
                if (!mapQuestion.isEmpty()) {
                    String pwIds = mapQuestion.keySet().toString().replace("[","(").replace("]",")");
                    correctCount = querySutdentVocabularyAnwsers(pwIds);
                }
                mActivityId = getActivityId(articleId);
                if (mapQuestion != null && !mapQuestion.isEmpty()) {
                    int totalCount = mapQuestion.size();
                    int answeredCount = mapAnswer.size();
                    // During review the answered count fills both the label and the bar, and the
                    // bar animates. Example: with 5 questions and a third answer just stored, the
                    // header reads 3/5 with 3 segments filled.
                    populateProgressHeader(totalCount, answeredCount, correctCount, answeredCount, true);

                    // get the score
                    Integer score = ScoreUtil.determineScore(mActivityId, correctCount, totalCount);
                    // The score from ScoreUtil is passed on only so the review can decide whether
                    // to show the header confetti.
                    populateReviewView(pwView, score);
                }
            }
    }

    /**
     * answeredCount is the number printed over totalCount, while myProgress is the number of
     * filled bar segments. While a question is open, callers pass answerCount + 1 and answerCount;
     * during review they pass the same value twice. Also shows the progress header and hides the
     * summary header.
     */
    private void populateProgressHeader(int totalCount, int answeredCount, int correctCount, int myProgress, Boolean animateProgress) {
        ProgressBarView progressBarView = (ProgressBarView) pwView.findViewById(R.id.pw_activity_segment_bar);
        progressBarView.updateProgressBar(totalCount, myProgress, animateProgress);

        LinearLayout pwActivityTitle = (LinearLayout) pwView.findViewById(R.id.pw_header);
        pwActivityTitle.setVisibility(View.VISIBLE);
        LinearLayout pwActivitySummary = (LinearLayout) pwView.findViewById(R.id.pw_summary_header);
        pwActivitySummary.setVisibility(View.GONE);

        TextView totalQuestionView = (TextView) pwView.findViewById(R.id.pw_total);
        TextView scoreView = (TextView) pwView.findViewById(R.id.pw_score);

        totalQuestionView.setText(answeredCount + "/" + totalCount);
        // get the score
        Integer score = ScoreUtil.determineScore(mActivityId, correctCount, totalCount);
        // The singular unit is used only for exactly one point: 1 gives "1pt", while 0 and 7 give
        // "0pts" and "7pts".
        if (score == 1) {
            scoreView.setText(score + "pt");
        } else {
            scoreView.setText(score + "pts");
        }
    }

    /**
     * Swaps in the summary header, fills the bar, shows the score as "+N" with the sentence under
     * it, and schedules the confetti for after the next layout pass.
     */
    private void populateSummaryHeader(int totalCount, int answeredCount, int correctCount, Boolean animateProgress) {
        ProgressBarView progressBarView = (ProgressBarView) pwView.findViewById(R.id.pw_activity_segment_bar);
        progressBarView.updateProgressBar(totalCount, answeredCount, animateProgress);

        LinearLayout pwActivityTitle = (LinearLayout) pwView.findViewById(R.id.pw_header);
        pwActivityTitle.setVisibility(View.GONE);
        LinearLayout pwActivitySummary = (LinearLayout) pwView.findViewById(R.id.pw_summary_header);
        pwActivitySummary.setVisibility(View.VISIBLE);

        TextView scoreView = (TextView) pwActivitySummary.findViewById(R.id.summary_score);
        int score = ScoreUtil.determineScore(mActivityId, correctCount, totalCount);
        scoreView.setText("+" +score);

        // VerticaL Score View in the header of Summary view
        // "You got x/x and earned x points."
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append("You got ");

        String numCorrect = correctCount + "/" + totalCount;
        // start and end bracket only the text just appended. For 4 correct of 5 and 20 points the
        // result is "You got 4/5 and earned 20 points.", with "4/5" and "20" in green;
        // EXCLUSIVE_EXCLUSIVE keeps later appends out of each span.
        int start = text.length();
        text.append(numCorrect);
        int end = text.length();
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.button_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(" and earned ");

        // append and highlight the number of points
        start = text.length();
        text.append(score + "");
        end = text.length();
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.button_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (score == 1) {
            text.append(" point.");
        } else {
            text.append(" points.");
        }
        // end modifying "x of y points."

        if (score >= 25 && mCallback.isBottomPanelOn()) {
            MyApp.playSound(2);
        }

        TextView summaryText = (TextView) pwActivitySummary.findViewById(R.id.summary_text);
        summaryText.setText(text);

        // displays the confetti if valid score received
        final ViewTreeObserver viewTreeObserver = pwView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // The listener removes itself on its first call, so the confetti starts once, after
            // the views have been laid out and the anchor has its place on screen.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                Integer viewWidth = 0;
                Integer viewHeight = 0;

                @Override
                public void onGlobalLayout() {
                    pwView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewWidth = pwView.getWidth();
                    viewHeight = pwView.getHeight();
                    Log.i("onGlobalLayout", "populateSummaryHeader");
                    // The anchor is found through pw_activity_title and then pw_summary_header.
                    // The score is read from the enclosing method as a captured local.
                    LinearLayout pwActivityTitle = (LinearLayout) pwView.findViewById(R.id.pw_activity_title);
                    View mImgScoreView = pwActivityTitle.findViewById(R.id.pw_summary_header).
                            findViewById(R.id.summary_confetti);
                    RelativeLayout mParentView = (RelativeLayout) pwView.findViewById(R.id.parent_view);
                    if (score > CONFETTI_SHOW_THRESHOLD) {
                        Log.i("Summary Score", String.valueOf(score));
                        showConfetti(mImgScoreView, mParentView, 1000000);   //persisting this confetti until an new visible animation is created
                    }
                }
            });
        }
    }

    /**
     * Builds the question screen for mPwQuestion. The first child of question_choice is the
     * question text tagged with the question id, followed by one tagged text view per choice, and
     * the button stays disabled until a choice is tapped. The pwView parameter shadows the field,
     * which is why the header is found through PwActivityFragment.this.pwView.
     */
    private void populateQuestionView(View pwView) {
        LinearLayout pwActivityTitle = (LinearLayout) PwActivityFragment.this.pwView.findViewById(R.id.pw_header);
        pwActivityTitle.setVisibility(View.VISIBLE);

        LinearLayout questionChoice = (LinearLayout) pwView.findViewById(R.id.question_choice);
        questionChoice.removeAllViews();
        pw_button.setText("Check Answer");
        pw_button.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.button_grey_green));
        pw_button.setEnabled(false);

        TextView questionText = (TextView) getLayoutInflater().inflate(R.layout.pw_choice_textview, questionChoice, false);
        questionText.setTag(mPwQuestion.quizQuestionId);
        questionChoice.addView(questionText);

        // highlight the definition of the question
        SpannableStringBuilder text = new SpannableStringBuilder(mPwQuestion.questionText);
        // Bolds the first occurrence of each article word in the question. The word is lowercased
        // but the question text is not, so only lowercase occurrences match and later occurrences
        // stay plain.
        for (ArticleWord pw : mCallback.getPwList()) {
            String word = pw.word.toLowerCase();
            if (mPwQuestion.questionText.contains(word)) {
                int start = mPwQuestion.questionText.indexOf(word);
                int end = start + word.length();
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            }
        }
        questionText.setText(text);
        questionText.setBackgroundColor(0xf8f8f8);

        // display the choices
        for (PwChoice choice : mPwQuestion.choices) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.pw_choice_textview, questionChoice, false);
            textView.setTag(choice.quizQuestionChoiceId);
            questionChoice.addView(textView);
            // Association questions centre their choices; every other question type aligns them
            // left.
            if (mPwQuestion.questionType.equalsIgnoreCase("vocabulary_association")) {
                Log.d(TAG, "vocabulary_association");

                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            } else {
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            SpannableStringBuilder bold = new SpannableStringBuilder(choice.quizQuestionChoiceText);
            bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
            textView.setText(bold);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View choiceView) {
                    String choiceId = (String) choiceView.getTag();
                    // If a different choice was selected before, every child from index 1 onward
                    // is reset to white; index 0 is the question text and keeps its own
                    // background. The tapped view is then shaded and remembered.
                    if (mChoiceId != null && !choiceId.equalsIgnoreCase(mChoiceId)) {
                        ViewGroup qcGroup = (ViewGroup) choiceView.getParent();
                        int count = qcGroup.getChildCount();
                        for (int i = 1; i < count; i++) {
                            View view =  qcGroup.getChildAt(i);
                            if (view instanceof TextView) {
                                if (view.getTag() != null) {
                                    String tag = (String) view.getTag();
                                    view.setBackgroundColor(Color.WHITE);
                                }
                            }
                        }
                    }
                    choiceView.setBackgroundColor(0xffcacad2);
                    mChoiceId = choiceId;
                    pw_button.setEnabled(true);
                    pw_button.setBackgroundColor(ContextCompat.getColor(PwActivityFragment.this.getContext(), R.color.button_green));

                    // Each tap installs a new listener on the shared button. At the moment of the
                    // press it posts whatever mChoiceId holds.
                    pw_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When offline, only a dialog with an empty OK handler appears and
                            // nothing is posted, so the choices stay tappable and the student can
                            // try again.
                            if (!NetUtil.isOnline(getActivity())) {
                                TrackingManager.trackEvent("vocabulary_activity_attempted_offline");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Light_Dialog);
                                builder.setTitle(R.string.no_connection_title);
                                builder.setMessage(R.string.no_connection_details);
                                builder.setPositiveButton(R.string.no_connection_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.show();
                            } else {
                                mCallback.showProgressDialog(true);
                                // When online, the choice views from index 1 are made unclickable
                                // so the selection cannot change while the answer is posted with
                                // the current activity id.
                                int count = questionChoice.getChildCount();
                                for (int i = 1; i < count; i++) {
                                    View questionChoiceView =  questionChoice.getChildAt(i);
                                    if (questionChoiceView instanceof TextView) {
                                        questionChoiceView.setClickable(false);
                                    }
                                }

                                StudentVocabularyAnswerSync sync = new StudentVocabularyAnswerSync(PwActivityFragment.this.getContext());
                                // The review screen is built by showAnswerView, not by this
                                // handler.
                                sync.post(mChoiceId, mActivityId);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears question_choice and redraws mPwQuestion to show the outcome of mChoiceId, colouring
     * the chosen and the correct choice, then turns the button into Continue.
     */
    private void populateReviewView(View pwView, final Integer score) {
        final LinearLayout pwActivityTitle = (LinearLayout) PwActivityFragment.this.pwView.findViewById(R.id.pw_header);
        pwActivityTitle.setVisibility(View.VISIBLE);
        LinearLayout questionChoice = (LinearLayout) pwView.findViewById(R.id.question_choice);
        questionChoice.removeAllViews();

        TextView questionText = (TextView) getLayoutInflater().inflate(R.layout.pw_choice_textview, questionChoice, false);
        questionText.setTag(mPwQuestion.quizQuestionId);
        questionChoice.addView(questionText);

        // highlight the definition of the question
        SpannableStringBuilder text = new SpannableStringBuilder(mPwQuestion.questionText);
        for (ArticleWord pw : mCallback.getPwList()) {
            String word = pw.word.toLowerCase();
            if (mPwQuestion.questionText.contains(word)) {
                int start = mPwQuestion.questionText.indexOf(word);
                int end = start + word.length();
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

                // The matched words also turn green when the stored choice is the correct one, so
                // mChoiceId must have been set by an earlier tap.
                if (mChoiceId.equalsIgnoreCase(mPwQuestion.correctAnswerId))
                    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.button_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        questionText.setText(text);
        questionText.setBackgroundColor(0xf8f8f8);

        //display questions for review
        for (PwChoice choice : mPwQuestion.choices) {
            // Only the chosen choice and the correct choice get the review layout with an icon;
            // every other choice is drawn as plain bold text without a tag.
            if (choice.quizQuestionChoiceId.equalsIgnoreCase(mChoiceId)
                    || mPwQuestion.correctAnswerId.equalsIgnoreCase(choice.quizQuestionChoiceId)) {
                LinearLayout layout;
                if (mPwQuestion.questionType.equalsIgnoreCase("vocabulary_association")) {
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.pw_choice_review_center, questionChoice, false);
                } else {
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.pw_choice_review, questionChoice, false);
                }

                TextView choiceText = (TextView) layout.findViewById(R.id.pw_choice_text);
                TextView choiceCheck = (TextView) layout.findViewById(R.id.pw_choice_check);
                questionChoice.addView(layout);

                if (mPwQuestion.questionType.equalsIgnoreCase("vocabulary_association")) {
                    choiceText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                } else {
                    choiceText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                SpannableStringBuilder bold = new SpannableStringBuilder(choice.quizQuestionChoiceText);
                bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
                choiceText.setText(bold);
                // The check and close strings are glyphs of the bundled icon font at
                // fonts/fontawesome-webfont.ttf, so they need this typeface to render as icons.
                choiceCheck.setTypeface(FontManager.getTypeface(getContext(), "fonts/fontawesome-webfont.ttf"));

                // Three cases. Chosen and correct turns green with a white check, plays sound 1
                // and may show confetti. Correct but not chosen stays white with a green check.
                // Chosen but wrong turns red with a white cross and plays sound 0.
                if (mPwQuestion.correctAnswerId.equalsIgnoreCase(choice.quizQuestionChoiceId)) {
                    if (choice.quizQuestionChoiceId.equalsIgnoreCase(mChoiceId)) {
                        // play a sound when the answer is correct
                        MyApp.playSound(1);

                        choiceText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.button_green));
                        choiceText.setTextColor(Color.WHITE);
                        choiceCheck.setText(getString(R.string.fa_check));
                        choiceCheck.setTextColor(Color.WHITE);
                        layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.button_green));

                        // The confetti waits for the header's next layout and runs once, because
                        // the listener removes itself. Its particles live 1000 ms, against 1000000
                        // ms in the summary header.
                        final ViewTreeObserver viewTreeObserver = pwActivityTitle.getViewTreeObserver();
                        if (viewTreeObserver.isAlive()) {
                            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                Integer viewWidth = 0;
                                Integer viewHeight = 0;

                                @Override
                                public void onGlobalLayout() {
                                    pwActivityTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    viewWidth = pwActivityTitle.getWidth();
                                    viewHeight = pwActivityTitle.getHeight();
                                    Log.i("onGlobalLayout", "populateQuestionView");
                                    View mImgScoreView = pwActivityTitle.findViewById(R.id.score_view).findViewById(R.id.header_confetti);
                                    RelativeLayout mParentView = (RelativeLayout) PwActivityFragment.this.pwView.findViewById(R.id.parent_view);
                                    if (score > CONFETTI_SHOW_THRESHOLD) {
                                        Log.i("Question Score", String.valueOf(score));
                                        showConfetti(mImgScoreView, mParentView, 1000);
                                    }
                                }
                            });
                        }

                    } else {
                        // the correct answer the user did not choose
                        choiceText.setBackgroundColor(Color.WHITE);
                        choiceText.setTextColor(Color.BLACK);
                        choiceCheck.setText(getString(R.string.fa_check));
                        choiceCheck.setTextColor(ContextCompat.getColor(getContext(), R.color.button_green));
                        layout.setBackgroundColor(Color.WHITE);
                    }
                } else {

                    //play a sound when the answer is wrong
                    MyApp.playSound(0);
                    // Wrong answer
                    choiceText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.warning_red));
                    choiceCheck.setText(getString(R.string.fa_close));
                    choiceCheck.setTextColor(Color.WHITE);
                    layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.warning_red));
                }
            } else {
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.pw_choice_textview, questionChoice, false);
                questionChoice.addView(textView);

                if (mPwQuestion.questionType.equalsIgnoreCase("vocabulary_association")) {
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                } else {
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                textView.setText(choice.quizQuestionChoiceText);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }

            // This runs on every pass of the choice loop, and each pass sets the same text, colour
            // and listener.
            pw_button.setEnabled(true);
            pw_button.setText("Continue");
            pw_button.setBackgroundColor(ContextCompat.getColor(PwActivityFragment.this.getContext(), R.color.button_green));

            // Continue repeats the loading done in onCreateView: it reloads questions, answers and
            // the activity id, then shows the summary once every question has an answer, or picks
            // another unanswered question and animates the bar.
            pw_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // change the UI accordingly
                    String articleId = mCallback.getArticleId();
                    PwActivityFragment.this.queryQuestionData(articleId);
                    int correctCount = 0;
                    if (!mapQuestion.isEmpty()) {
                        String pwIds = mapQuestion.keySet().toString().replace("[", "(").replace("]", ")");
                        correctCount = PwActivityFragment.this.querySutdentVocabularyAnwsers(pwIds);
                    }
                    PwActivityFragment.this.mActivityId = getActivityId(articleId);
                    PwActivityFragment.this.pw_button = (AppCompatButton) PwActivityFragment.this.pwView.findViewById(R.id.pw_button);
                    if (mapQuestion != null && !mapQuestion.isEmpty()) {
                        int totalCount = mapQuestion.size();
                        int answerCount = mapAnswer.size();
                        if (answerCount >= totalCount) {
                            // hit for completed vocabulary activity
                            TrackingManager.trackEvent("vocabulary_activity_completed");
                            // totalCount is passed as the answered count so the bar is full. The
                            // completion event is logged before the article is recorded as
                            // submitted.
                            populateSummaryHeader(totalCount, totalCount, correctCount, false);
                            populateSummaryView(PwActivityFragment.this.pwView);
                            MyApp.addPwSubmitted(articleId);
                        } else {
                            populateProgressHeader(totalCount, answerCount + 1, correctCount, answerCount, true);
                            mPwQuestion = pickRandomQuestion();
                            populateQuestionView(PwActivityFragment.this.pwView);
                        }
                    }
                }
            });
        }
    }

    /**
     * Lists every article word with its definition, coloured by the share of its questions
     * answered correctly, then arms the button to load the next article. If either map is empty it
     * returns after clearing the list, leaving the button as it was.
     */
    private void populateSummaryView(View pwView) {
        LinearLayout questionChoice = (LinearLayout) pwView.findViewById(R.id.question_choice);
        questionChoice.removeAllViews();

        if (mapQuestion.isEmpty() || mapAnswer.isEmpty()) {
            return;
        }

        HashMap<String, Integer> mapSummary = new HashMap<>();
        HashMap<String, Integer> mapTotal = new HashMap<>();
        List<ArticleWord> pwList = mCallback.getPwList();

        // Groups questions by lowercased word: mapTotal counts questions per word and mapSummary
        // counts the correct ones. A question with a null or empty word stops the whole summary
        // before any row or the button is set.
        for (String key : mapQuestion.keySet()) {
            PwQuestion pq = mapQuestion.get(key);
            String word = pq.word;
            if (word == null || word.isEmpty()) {
                return;
            }
            // Words are lowercased here and looked up below by the lowercased list word.
            word = word.toLowerCase();
            int correctCount = 0;
            int total = 0;
            if (mapSummary != null && !mapSummary.isEmpty()) {
                if (mapSummary.containsKey(word)) {
                    correctCount = mapSummary.get(word);
                }
            }
            // Reads the answer for every question; this screen is reached only when the answer
            // count is at least the question count, and only the value 1 counts as correct.
            if (mapAnswer.get(key) == 1) {
                correctCount++;
            }
            mapSummary.put(word, correctCount);

            if (mapTotal != null && !mapTotal.isEmpty()) {
                if (mapTotal.containsKey(word)) {
                    total = mapTotal.get(word);
                }
            }
            total++;
            mapTotal.put(word, total);
        }

        for (int i =0 ; i< pwList.size(); i++) {
            ArticleWord pw = pwList.get(i);
            String wordKey = pw.word.toLowerCase();
            Integer correctAnswerCount = null;
            Integer answerCount = null;
            float rate;
            // Every word in the host's list must have at least one question. A missing word logs
            // an error and returns, which keeps the rows already added and leaves the button
            // untouched.
            if (mapTotal != null && mapTotal.containsKey(wordKey) && mapTotal.get(wordKey) != 0) {
                answerCount = mapTotal.get(wordKey);
            } else {
                Log.e(TAG, "mapTotal error");
                return;
            }

            if (mapSummary != null && mapSummary.containsKey(wordKey)) {
                correctAnswerCount = mapSummary.get(wordKey);
                // The rate is correct answers over questions for that word; for example, 3
                // questions with 2 correct give about 0.67.
                float rateFloat = (float)correctAnswerCount/answerCount;
                if (correctAnswerCount == 0) {
                    rateFloat = 0;
                }
                rate = rateFloat;
            } else {
                Log.e(TAG, "mapSummary error");
                return;
            }

            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.pw_summary_item, questionChoice, false);
            layout.setTag(pw.word);
            questionChoice.addView(layout);
            TextView wordText = (TextView) layout.findViewById(R.id.pw_summary_word);
            wordText.setText(pw.word);

            // set the color of the vocabulary word
            if (Float.compare(rate, 0.5f) < 0) {
                wordText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            } else if (Float.compare(rate, 0.99f) <= 0) {
                wordText.setTextColor(ContextCompat.getColor(getContext(), R.color.war));
            } else {
                wordText.setTextColor(ContextCompat.getColor(getContext(), R.color.pw_progress_bar));
            }

            TextView define = (TextView) layout.findViewById(R.id.pw_summary_definition);
            SpannableStringBuilder text = new SpannableStringBuilder(pw.definition);
            // Finds the word as a whole word while ignoring case, then bolds as many characters as
            // the word has, starting at the first match.
            Pattern wordPattern = Pattern.compile("(?i)\\b" + pw.word + "\\b");
            Matcher wordMatcher = wordPattern.matcher(pw.definition);
            if (wordMatcher.find()) {
                // highlight the matched vocabulary word
                int start = wordMatcher.start();
                text.setSpan(new StyleSpan(Typeface.BOLD), start, start + pw.word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            define.setText(text);
        }

        // Blue button for the next article. Offline it shows the same dialog as the answer button;
        // online it turns on the progress dialog, logs an event and runs an ArticleSync.
        pw_button.setText("Go to next Power Words article");
        pw_button.setBackgroundColor(0xff1273fa);
        pw_button.setEnabled(true);
        pw_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!NetUtil.isOnline(getActivity())) {
                    TrackingManager.trackEvent("vocabulary_activity_attempted_offline");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Light_Dialog);
                    builder.setTitle(R.string.no_connection_title);
                    builder.setMessage(R.string.no_connection_details);
                    builder.setPositiveButton(R.string.no_connection_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    mCallback.showProgressDialog(true);
                    // hit for next power words article
                    TrackingManager.trackEvent("next_power_words_article_hit");

                    ArticleSync sync = new ArticleSync(getActivity());
                    sync.sync();
                }
            }
        });
    }

    /**
     * Displays the confetti effect at the corner of a given view
     * @param scoreView refers to the view that shows the confetti
     * @param viewParent refers to the Parent View of the scoreView
     * @param timeToLive refers to the duration for the confetti effect
     */
    void showConfetti(View scoreView, ViewGroup viewParent, Integer timeToLive) {
        // Both modifiers act from 10 ms to 1000 ms of each particle's life: alpha rises from 1 to
        // 255 and scale grows from half to full size. All three systems share the same two
        // instances.
        AlphaModifier modifier=new AlphaModifier(1, 255, 10, 1000);
        ScaleModifier mScale=new ScaleModifier(0.5F,1.0F ,10 ,1000);    //(Start_Scale,End_Scale,TTL_Start,TTL_End)
        // Each system holds up to 1000 particles that live timeToLive ms. It emits 20 per second
        // from the anchor for timeToLive ms, at angles from 180 to 360 with speeds up to 0.3,
        // accelerating along 270 degrees.
        new ParticleSystem(viewParent, 1000, getResources().getDrawable(R.drawable.animated_confetti), timeToLive)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 360)
                .setRotationSpeed(144)
                .setAcceleration(0.00005f,270)
                .setFadeOut(100)
                .addModifier(modifier)
                .addModifier(mScale)
                .emit(scoreView, 20, timeToLive);
        // Identical to the first system except that its acceleration is doubled to 0.0001.
        new ParticleSystem(viewParent, 1000, getResources().getDrawable(R.drawable.animated_confetti), timeToLive)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 360)
                .setRotationSpeed(144)
                .setAcceleration(0.0001f,270)
                .setFadeOut(100)
                .addModifier(modifier)
                .addModifier(mScale)
                .emit(scoreView, 20, timeToLive);
        // Identical to the second system, but it emits through emitWithGravity with a gravity
        // argument of 100 rather than from the plain anchor.
        new ParticleSystem(viewParent, 1000, getResources().getDrawable(R.drawable.animated_confetti), timeToLive)
            .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 360)
            .setRotationSpeed(144)
            .setAcceleration(0.0001f,270)
            .setFadeOut(100)
            .addModifier(modifier)
            .addModifier(mScale)
            .emitWithGravity(scoreView, 100, 20, timeToLive);

    }

}
