/*
 * Renders one quiz question page. The question text is parsed into blocks and styled into a single
 * TextView, and answer views are added below it. Every piece of data comes through OnQuizListener,
 * which the host activity must implement and which is bound in onAttach before the view is built.
 * Before submission the page shows tappable lettered choices, or for other question types a
 * paragraph picker, and taps are written back through setAnswer. After submission the same data is
 * redrawn read-only, with the correct answer marked green and a different chosen answer marked
 * red.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.util.ArticleParser;

import java.util.ArrayList;
import java.util.HashMap;

public class QuizFragment extends Fragment {
    private static final String TAG = QuizFragment.class.getSimpleName();

    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Zero-based question index read from the arguments in onCreate; every callback call passes it
     * to select this page's data.
     */
    private int mPage;

    private TextView tv_question;

    // Container Activity must implement this interface
    public interface OnQuizListener {
        /**
         * Returns the raw question markup for a page; a null result here, or a null type, makes
         * onCreateView return the layout with nothing added.
         */
        String onGetQuestion(int position);
        String onGetQuestionType(int position);
        String[] onGetChoices(int position);
        void collapsePanel();
        /**
         * Chosen answer index for a page; the unsubmitted paragraph branch treats a negative value
         * as nothing chosen yet.
         */
        int getAnswer(int position);
        String getParagraph(int position);
        /**
         * Compared against 1 to select the read-only review layout, and against
         * Quiz.QUIZ_SUBMIT_NO to decide whether taps are accepted.
         */
        int getSubmitState();
        void setAnswer(int ansPosition, int position, int whichQuestion);
        /**
         * Indexed by page number, so it must hold an entry for every page that reaches the review
         * layout.
         */
        int[] getCorrectAnsIndex();
    }

    /**
     * Set in onAttach; onCreateView and the click listeners read it without a null check.
     */
    OnQuizListener mCallback;

    /**
     * Only creation path that sets ARG_PAGE, and onCreate reads the arguments without a null
     * check, so the fragment must be built here. Fragment arguments are restored by the framework
     * when the fragment is recreated.
     */
    public static QuizFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        QuizFragment fragment = new QuizFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // inflate the layout containing a title and body text
        View v =  inflater.inflate(R.layout.quiz_fragment, container, false);

        // A missing question or type leaves the inflated layout empty instead of building text or
        // choices.
        if (mCallback.onGetQuestion(mPage) == null || mCallback.onGetQuestionType(mPage) == null) {
            return v;
        }

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.quiz_layout);
        tv_question = (TextView) v.findViewById(R.id.quiz_question);
        String quesText = mCallback.onGetQuestion(mPage);

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // Each map holds one block keyed by its kind: "p" blocks become bold, and "q" blocks
        // become bold italic with an indent. Blocks with any other key are dropped, and two
        // newlines follow each block to separate it from the next.
        ArrayList<HashMap<String, String>> paragraphs = ArticleParser.toArray(quesText);
        for (int i = 0; i < paragraphs.size(); i++) {
            HashMap<String, String> hmap = paragraphs.get(i);
            int start;
            int end;

            if (hmap.keySet().contains("p")) {
                // Start and end are measured around the append so that the span covers exactly
                // this block plus its trailing blank line.
                start = ssb.length();
                ssb.append(hmap.get("p")+"\n\n");
                end = ssb.length();
                ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

            } else if (hmap.keySet().contains("q")) {
                start = ssb.length();
                ssb.append(hmap.get("q")+"\n\n");
                end = ssb.length();

                // give indentation
                LeadingMarginSpan.Standard sm = new LeadingMarginSpan.Standard((int)tv_question.getTextSize());
                // The indent equals the current text size in pixels, so a 42px font gives a 42px
                // left margin on every line of the quote.
                ssb.setSpan(sm, start, end, 0);
                ssb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, 0);
            }
        }
        tv_question.setText(ssb);

        int submitClicked = mCallback.getSubmitState();
        // A state of 1 selects the review layout with correct and chosen answers marked; any other
        // value builds the interactive layout.
        if (submitClicked == 1) {
            int[] correctAnsIndexArray = mCallback.getCorrectAnsIndex();

            // Lettered choice types share one layout; every other type is shown as paragraph
            // blocks fetched through getParagraph by index.
            if (mCallback.onGetQuestionType(mPage).equals("multiple_choice") || mCallback.onGetQuestionType(mPage).equals("select_sentence")) {
                String[] choices = mCallback.onGetChoices(mPage);
                int offset = 0;

                // figure out whether it is 0 or 1 based
                if (choices[0] == null || choices[0].isEmpty())
                    offset = -1;



                // Exactly five slots are scanned, so the choices array must have at least five
                // entries; null or empty slots add no view.
                int choicesLength = 5;

                for (int i = 0; i < choicesLength; i++) {
                    if (choices[i] != null && !choices[i].isEmpty()) {
                        View choiceItemView = inflater.inflate(R.layout.choice_item_view, layout, false);
                        TextView checkHintTV = (TextView) choiceItemView.findViewById(R.id.check_hint);
                        LinearLayout letterHintLL = (LinearLayout) choiceItemView.findViewById(R.id.letter);
                        // The slot index is kept as the view tag so that it lines up with the
                        // indices used by getAnswer and the correct-answer array.
                        choiceItemView.setTag(i);

                        // Same value on every pass; it is compared with the slot index below.
                        int selectedAnsIndex = mCallback.getAnswer(mPage);

                        // The correct slot gets the green letter badge and the correct-answer
                        // hint. Its final background is the border drawable, unless it is also the
                        // chosen slot, where the later iron color replaces it.
                        if (i == correctAnsIndexArray[mPage]) {
                            choiceItemView.setBackgroundResource(R.color.iron);
                            choiceItemView.setBackgroundResource(R.drawable.border);
                            checkHintTV.setVisibility(View.VISIBLE);
                            checkHintTV.setText(R.string.correct_answer);
                            checkHintTV.setTextColor(Color.WHITE);
                            letterHintLL.setBackgroundResource(R.color.choice_green);
                            if (i == selectedAnsIndex) {
                                choiceItemView.setBackgroundResource(R.color.iron);
                            }
                        } else {
                            // A chosen slot that is wrong gets the red badge and the you-chose
                            // hint; unchosen wrong slots stay plain white.
                            if (i == selectedAnsIndex) {
                                choiceItemView.setBackgroundResource(R.color.iron);
                                checkHintTV.setVisibility(View.VISIBLE);
                                checkHintTV.setText(R.string.you_chose);
                                checkHintTV.setTextColor(Color.WHITE);
                                letterHintLL.setBackgroundResource(R.color.choice_red);
                            } else {
                                choiceItemView.setBackgroundResource(R.color.white);
                            }
                        }

                        TextView quizChoiceTV = (TextView) choiceItemView.findViewById(R.id.quiz_choice);
                        TextView quizTextTV = (TextView) choiceItemView.findViewById(R.id.quiz_choice_text);
                        // The letter comes from the slot index plus offset. With choices[0] empty
                        // the offset is -1, so slot 1 shows A and slot 3 shows C; with a filled
                        // slot 0, slot 3 shows D.
                        quizChoiceTV.setText(String.valueOf((char) ('A'+i+offset)));
                        quizTextTV.setText(choices[i]);

                        // change color of texts
                        if (i == correctAnsIndexArray[mPage] || i == selectedAnsIndex) {
                            quizChoiceTV.setTextColor(Color.WHITE);
                        }

                        layout.addView(choiceItemView);
                    }
                }

            } else {
                // Step 1. get selected index
                int selectedAnsIndex = mCallback.getAnswer(mPage);
                // Step 2. get correct index
                int correctAnsIndex = correctAnsIndexArray[mPage];

                // Step 1: do the correct answer first ( green )
                View correctChoiceItemView = inflater.inflate(R.layout.choice_item_view, layout, false);
                TextView correctAnswerHintTV = (TextView) correctChoiceItemView.findViewById(R.id.check_hint);
                TextView correctQuizTextTV = (TextView) correctChoiceItemView.findViewById(R.id.quiz_choice_text);
                LinearLayout correctLetterHintLL = (LinearLayout) correctChoiceItemView.findViewById(R.id.letter);

                // The paragraph text is looked up by the stored index rather than read from a
                // choices array; a chosen index equal to the correct one adds no second view.
                correctQuizTextTV.setText(mCallback.getParagraph(correctAnsIndex));
                correctChoiceItemView.setBackgroundResource(R.color.iron);
                correctChoiceItemView.setBackgroundResource(R.drawable.border);
                correctAnswerHintTV.setVisibility(View.VISIBLE);
                correctAnswerHintTV.setText(R.string.correct_answer);
                correctAnswerHintTV.setTextColor(Color.WHITE);
                correctLetterHintLL.setBackgroundResource(R.color.choice_green);
                // Add the correct_answer view onto the scroll;
                layout.addView(correctChoiceItemView);

                // Step 2: do the selected answer next ( red )
                if (selectedAnsIndex != correctAnsIndex) {
                    // create the view for the answer
                    View answerChoiceItemView = inflater.inflate(R.layout.choice_item_view, layout, false);
                    TextView answerHintTV = (TextView) answerChoiceItemView.findViewById(R.id.check_hint);
                    TextView answerQuizTextTV = (TextView) answerChoiceItemView.findViewById(R.id.quiz_choice_text);
                    LinearLayout answerLetterHintLL = (LinearLayout) answerChoiceItemView.findViewById(R.id.letter);

                    answerQuizTextTV.setText(mCallback.getParagraph(selectedAnsIndex));
                    answerChoiceItemView.setBackgroundResource(R.color.iron);
                    answerHintTV.setVisibility(View.VISIBLE);
                    answerHintTV.setText(R.string.you_chose);
                    answerHintTV.setTextColor(Color.WHITE);
                    answerLetterHintLL.setBackgroundResource(R.color.choice_red);

                    // Add the answer view onto the scroll;
                    layout.addView(answerChoiceItemView);
                }

            }

        } else {
            // Interactive mode shows the same lettered choices, but without hints, and each item
            // is clickable.
            if (mCallback.onGetQuestionType(mPage).equals("multiple_choice") || mCallback.onGetQuestionType(mPage).equals("select_sentence")) {
                String[] choices = mCallback.onGetChoices(mPage);
                int offset = 0;

                // figure out whether it is 0 or 1 based
                if (choices[0] == null || choices[0].isEmpty())
                    offset = -1;

                int choicesLength = 5;

                for (int i = 0; i < choicesLength; i++) {
                    if (choices[i] != null && !choices[i].isEmpty()) {
                        View choiceItemView = inflater.inflate(R.layout.choice_item_view, layout, false);
                        choiceItemView.setTag(i);

                        // The stored answer is pre-highlighted, so a rebuilt page shows the
                        // earlier pick.
                        if (mCallback.getAnswer(mPage) == i)
                            choiceItemView.setBackgroundResource(R.color.iron);
                        else
                            choiceItemView.setBackgroundResource(R.color.white);

                        TextView quizChoiceTV = (TextView) choiceItemView.findViewById(R.id.quiz_choice);
                        TextView quizTextTV = (TextView) choiceItemView.findViewById(R.id.quiz_choice_text);
                        quizChoiceTV.setText(String.valueOf((char) ('A' + i + offset)));
                        quizTextTV.setText(choices[i]);

                        // Copied into a final local so the anonymous listener can capture it.
                        final int finalOffset = offset;
                        choiceItemView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // disabled choice selection if Submit button has been clicked
                                        if (mCallback.getSubmitState() != Quiz.QUIZ_SUBMIT_NO)
                                            return;

                                        // Passes the page, then the tapped slot index from the
                                        // view tag, then the letter offset, in that order.
                                        mCallback.setAnswer(mPage, (Integer) v.getTag(), finalOffset);

                                        // reset all clicked drawables
                                        ViewGroup parentView = (ViewGroup) v.getParent();
                                        // Only LinearLayout children are cleared to white, so any
                                        // other kind of child in the container keeps its
                                        // background; the tapped item is highlighted after the
                                        // loop.
                                        for (int i = 0; i < parentView.getChildCount(); i++) {
                                            View nextChild = parentView.getChildAt(i);
                                            if (nextChild instanceof LinearLayout) {
                                                nextChild.setBackgroundResource(R.color.white);
                                            }
                                        }
                                        v.setBackgroundResource(R.color.iron);
                                    }
                                }
                        );

                        layout.addView(choiceItemView);
                    }
                }
            } else {
                // A negative index means no paragraph has been chosen yet.
                int answerIndex = mCallback.getAnswer(mPage);

                if (answerIndex < 0) {
                    // Placeholder view with no text set; tapping it only asks the host to collapse
                    // its panel.
                    View choiceParaView = inflater.inflate(R.layout.choice_para_view, layout, false);

                    choiceParaView.setOnClickListener(
                            new View.OnClickListener() {

                                public void onClick(View v) {
                                    // collapse the sliding panel
                                    mCallback.collapsePanel();
                                }
                            }

                    );

                    layout.addView(choiceParaView);
                } else {
                    // Shows the chosen paragraph's text and has no click listener attached.
                    View choiceParaView = inflater.inflate(R.layout.choice_para_view, layout, false);

                    TextView textView = (TextView) choiceParaView.findViewById(R.id.para_choice_text);

                    textView.setText(mCallback.getParagraph(answerIndex));

                    layout.addView(choiceParaView);
                }
            }
        }

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs before onCreate and onCreateView, which is why mCallback can be used there unchecked.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                mCallback = (OnQuizListener) context;
            } catch (ClassCastException e) {
                // Rethrown with the host's description so that the failing activity is named in
                // the error.
                throw new ClassCastException(context.toString()
                        + " must implement OnQuizListener");
            }
    }


}
