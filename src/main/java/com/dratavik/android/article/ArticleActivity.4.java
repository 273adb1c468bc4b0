package com.dratavik.android.article;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.provider.Conversation;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.provider.QuizResult;
import com.dratavik.android.provider.StudentQuiz;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.sync.AnnotationSync;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.sync.StudentArticleSync;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NavigableMap;

public class ArticleActivity extends AppCompatActivity implements
        QuizFragment.OnQuizListener,
        ViewPager.OnPageChangeListener,
        QuizResultSync.Callback,
        WriteFragment.OnWriteListener,
        AnnotationFragment.OnAnnotationListener,
        InstructionsFragment.OnInstructionsListener,
        PowerwordFragment.OnPowerwordListener,
        PwActivityFragment.OnPwActivityListener {

    private static final String TAG = ArticleActivity.class.getSimpleName();

    @BindView(R.id.article_title) TextView _article_title;
    @BindView(R.id.article_author) TextView _article_author;
    @BindView(R.id.article_date) TextView _article_date;

    @BindView(R.id.lexile_spinner) Spinner _lexile_spinner;
    @BindView(R.id.ic_powerwords) TextView _powerwords;
    @BindView(R.id.ic_write) TextView _write;

    @BindView(R.id.sliding_tabs) TabLayout tabLayout;
    @BindView(R.id.nested_scroll) NestedScrollView mScroll;
    @BindView(R.id.sliding_layout) SlidingUpPanelLayout mLayout;

    String mReadintStartTime;

    private int mLongAnimationDuration;
    private int mMediumAnimationDuration;

    private boolean isOnQuiz;

    int mLexileIndex = 0;
    String mGradeLexile;

    String articleHeaderId;
    ArrayList<String> alBody;
    ArrayList<String> alQuizId;
    ArrayList<String> alAuthor;
    ArrayList<String> alDate;
    ArrayList<String> alTitle;
    Cursor mCursor;

    Quiz mQuiz;
    ViewPager quizViewPager;
    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;
    HashMap<Integer, ArrayList<Conversation>> mapConversation;

    private int totalQuizQuestions;

    Snackbar snackbar;
    Snackbar snackbarSubmit;
    Snackbar snackbarLogin;

    private ProgressDialog progressDialog;

    String title;

    /**
     * Fades the article out, switches to the selected lexile level and fades it back in.
     */
    private void crossfade(final int position) {

        // While the bottom panel is open, lexile changes are ignored.
        if (isBottomPanelOn()) { // disable spinner/tab on bottom panel
            return;
        }

        mScroll.animate()
                .alpha(0f)
                .setDuration(mLongAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mScroll.setVisibility(View.GONE);

                        // A negative position leaves the spinner and mLexileIndex as they are and
                        // only reloads the current level.
                        if (position >= 0) {
                            _lexile_spinner.setSelection(position);
                            mLexileIndex = getIndexByPosition(position);
                        }

                        // Annotations and conversations belong to the body that was shown before.
                        // They are cleared before the new body is populated.
                        if (mapAnnotation != null) {
                            mapAnnotation.clear();
                        }
                        if (mapConversation != null) {
                            mapConversation.clear();
                        }

                        // The server is synced only when the user is signed in, the device is
                        // online and the article id is non-empty.
                        if (AccountUtils.getSignInState(ArticleActivity.this) && NetUtil.isOnline(ArticleActivity.this) && !getArticleId().isEmpty()) {

                            String strsyncDate = AccountUtils.getSyncDate(ArticleActivity.this);

                            // post student article data
                            if (AccountUtils.getUserRole(ArticleActivity.this) == 1) {

                                StudentArticleSync mArticleSync = new StudentArticleSync(ArticleActivity.this);
                                mArticleSync.post(getArticleId(), strsyncDate);
                            }

                            // sync annotations with server
                            AnnotationSync mAnnotationSync = new AnnotationSync(ArticleActivity.this);
                            mAnnotationSync.sync(getArticleId());

                        }

                        // mLexileIndex indexes alTitle, alBody, alAuthor and alDate in parallel.
                        // Every list must have an entry at that index.
                        title = alTitle.get(mLexileIndex);
                        // set title/author/date/body
                        _article_title.setText(title);
                        _article_author.setText(getString(R.string.by, alAuthor.get(0)));
                        _article_date.setText(alDate.get(0));

                        populateArticle(alBody.get(mLexileIndex), 0);

                        _article_author.setText(getString(R.string.by, alAuthor.get(mLexileIndex)));
                        _article_date.setText(alDate.get(mLexileIndex));

                        // fade in
                        mScroll.setAlpha(0f);
                        mScroll.setVisibility(View.VISIBLE);
                        // The new lexile body always opens at the top.
                        mScroll.scrollTo(0, 0); // always start from beginning

                        mScroll.animate()
                                .alpha(1f)
                                .setDuration(mMediumAnimationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // The reading start time is stamped only after the fade-in
                                        // finishes, so animation time is not counted as reading.
                                        mReadintStartTime = DateFormatter.getTimestamp();
                                    }
                                });

                        updateQuizButton();

                        // change text color for write/powerword button
                        if (isWriteSubmitted() && AccountUtils.getUserRole(ArticleActivity.this) == 1) {
                            _write.setTextColor(ContextCompat.getColor(ArticleActivity.this, R.color.choice_green));
                        } else {
                            _write.setTextColor(Color.WHITE);
                        }
                        if (isPwSubmitted() && AccountUtils.getUserRole(ArticleActivity.this) == 1) {
                            _powerwords.setTextColor(ContextCompat.getColor(ArticleActivity.this, R.color.choice_green));
                        } else {
                            _powerwords.setTextColor(Color.WHITE);
                        }
                    }
                });
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The status bar height is looked up by name from the system dimensions. If the resource
        // is absent, the result is 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public String onGetQuestion(int page) {
        // The quiz is loaded lazily the first time the fragment asks for data. If the lexile level
        // has no quiz id, the quiz is left unset and totalQuizQuestions keeps its old value.
        if (mCursor == null) {
            queryArticle(articleHeaderId);
            String quizId = alQuizId.get(mLexileIndex);
            if (quizId != null) {
                totalQuizQuestions = mQuiz.setQuiz(mCursor, quizId);
            }
        }
        String question = mQuiz.getQuestion(page);
        if (question != null && !question.isEmpty()) {
            // for quiz question with '\_', it shows '\' on quiz fragment
            question = question.replaceAll("\\\\_", "_");
        }
        return question;
    }

    @Override
    public String onGetQuestionType(int page) {
        // This is the same lazy load as in onGetQuestion. The first of the three quiz callbacks to
        // run does the work.
        if (mCursor == null) {
            queryArticle(articleHeaderId);
            String quizId = alQuizId.get(mLexileIndex);
            if (quizId != null) {
                totalQuizQuestions = mQuiz.setQuiz(mCursor, quizId);
            }
        }
        return mQuiz.getQuestionType(page);
    }

    @Override
    public String[] onGetChoices(int page) {
        // This is the same lazy load as in onGetQuestion. The first of the three quiz callbacks to
        // run does the work.
        if (mCursor == null) {
            queryArticle(articleHeaderId);
            String quizId = alQuizId.get(mLexileIndex);
            if (quizId != null) {
                totalQuizQuestions = mQuiz.setQuiz(mCursor, quizId);
            }
        }
        return mQuiz.getChoices(page);
    }

    @Override
    public void setAnswer(int page, int answer, int shuffled) {
        if (tabLayout == null) {
            return;
        }
        int iTab = tabLayout.getSelectedTabPosition();

        if (iTab != page) {
            Log.d(TAG, "====== something wrong, iTab != page");
        }

        View vCustom = tabLayout.getTabAt(iTab).getCustomView();
        if (vCustom != null) {

            // The tab letter is offset from 'A' by answer plus shuffled. For example, answer 1 and
            // shuffled 0 give "B", and answer 1 and shuffled 1 give "C".
            String ansLetter = "" + (char) ('A' + answer + shuffled);

            TextView textChoice = (TextView) vCustom.findViewById(R.id.tab_choice);
            textChoice.setText(ansLetter);
        }

        // The unshifted answer index is stored in the quiz. Only the tab letter includes the
        // shuffled offset.
        mQuiz.setAnswer(page, answer);

        // A shown snackbar counts as an expanded panel. In that case the text is refreshed on
        // every answer, not only when the last question is answered.
        if (isSnackbarShown()) { // snackbar is shown, drawer is full open
            // reset snackbar text
            showSnackbar();
        } else {
            // only show snackbar when finish all questions for the first time
            if (mQuiz.getNeedAnswered() == 0) {
                showSnackbar();
            }
        }
    }

    @Override
    public int getAnswer(int page) {
        return mQuiz.getAnswer(page);
    }

    @Override
    public String getParagraph(int page) {
        String paragraph = null;
        LinearLayout ll = (LinearLayout) findViewById(R.id.article_body_layout);
        if (ll == null) {
            return null;
        }

        for (int idx = 0; idx < ll.getChildCount(); idx++) {
            View child = ll.getChildAt(idx);
            if (child != null && child.getTag() != null && child instanceof TextView) {
                // Paragraph views are tagged with their Integer index, and that tag is matched
                // against the quiz page. A tag of any other type would fail the cast.
                if (page == (Integer) child.getTag()) {
                    paragraph = ((TextView) child).getText().toString();
                    break;
                }
            }
        }

        return paragraph;
    }

    @Override
    public int[] getCorrectAnsIndex() {
        return mQuiz.getCorrectAnsIndex();
    }

    @Override
    public int getSubmitState() {
        return mQuiz.getSubmitState();
    }

    @Override
    public void collapsePanel() {
        // The panel collapses only from the fully expanded state. Other states are left alone.
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Replaces each quiz tab with a review tab showing the chosen answer and its result color.
     */
    public void reviewQuiz() {
        // Jump back to the first question and refresh the pager before the tabs are replaced with
        // review tabs.
        quizViewPager.setCurrentItem(0);
        quizViewPager.getAdapter().notifyDataSetChanged();

        int[] correctAns = mQuiz.getCorrectAnsIndex();

        for (int idx = 0; idx < tabLayout.getTabCount(); idx++) {

            View vReviewTab = getLayoutInflater().inflate(R.layout.quiz_tab, null);
            String questionNum = "" + (idx + 1);
            TextView textNum = (TextView) vReviewTab.findViewById(R.id.tab_num);
            textNum.setText(questionNum);

            GradientDrawable drawable;

            // Only multiple_choice and select_sentence questions show a letter. Every other type
            // shows a text-review icon instead.
            if (mQuiz.getQuestionType(idx).equals("multiple_choice") || mQuiz.getQuestionType(idx).equals("select_sentence")) {
                String ansText = "" + (char) ('A' + getAnswer(idx));
                TextView textChoice = (TextView) vReviewTab.findViewById(R.id.tab_choice);
                textChoice.setText(ansText);
                textChoice.setTextColor(Color.WHITE);
                drawable = (GradientDrawable) textChoice.getBackground();

            } else { // open question - text review
                vReviewTab.findViewById(R.id.tab_choice).setVisibility(View.GONE);
                vReviewTab.findViewById(R.id.tab_choice_text_review).setVisibility(View.VISIBLE);

                ImageView textReview = (ImageView) vReviewTab.findViewById(R.id.tab_choice_text_review);
                drawable = (GradientDrawable) textReview.getBackground();
            }

            int color;
            // Green or red apply only when the submit state is 1. Those are resource ids resolved
            // through ContextCompat, while gray is already a color int.
            if (mQuiz.getSubmitState() == 1) {
                if (mQuiz.getAnswer(idx) == correctAns[idx]) {
                    color = R.color.choice_green;    // correct - green
                } else {
                    color = R.color.choice_red;      // wrong - red
                }
                drawable.setColor(ContextCompat.getColor(this, color));
            } else {
                color = Color.GRAY;  // didn't submit quiz - gray
                drawable.setColor(color);
            }

            tabLayout.getTabAt(idx).setCustomView(vReviewTab);
        }
    }

    public void showSnackbar() {
        if (mQuiz == null) {
            return;
        }

        // Snackbars appear only while the quiz is unsubmitted, that is, while the submit state is
        // 0.
        if (mQuiz.getSubmitState() != 0) {
            return;
        }

        // The progress snackbar is created once and only while a quiz is open. The early return
        // keeps the later snackbar.setText calls from running on null.
        if (snackbar == null) {

            if (!isOnQuiz) {
                return;
            }
            // show one time tip for first quiz submission when complete quiz
            if (AccountUtils.getQuizTipped(this)) {
                snackbar = Snackbar.make(mLayout, R.string.finish_all_questions, Snackbar.LENGTH_INDEFINITE);
            } else {
                snackbar = Snackbar.make(mLayout, R.string.finish_all_questions_tip, Snackbar.LENGTH_INDEFINITE);
            }
        }

        if (snackbarSubmit == null) {
            snackbarSubmit = Snackbar.make(mLayout, R.string.want_submit, Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(ContextCompat.getColor(this, R.color.darker_green))
                    .setAction(R.string.submit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TrackingManager.trackPageView("quiz_submit");
                            TrackingManager.trackEvent("quiz_submit");

                            // Show message for parents: quiz answers are for kids only not parents
                            if (AccountUtils.getUserRole(ArticleActivity.this) == 3) {

                                ShowDialog.showInfoDialog(
                                        ArticleActivity.this,
                                        "",
                                        getString(R.string.quiz_answers_parents));
                                return;
                            }

                            // Show message for un-verified email
                            if (AccountUtils.getUserRole(ArticleActivity.this) == 2 && !AccountUtils.getEmailVerified(ArticleActivity.this)) {

                                String message = "You must verify your email address to view quiz answers." +
                                        "\n\nWe've sent a verification email to " +
                                        AccountUtils.getUserEmail(ArticleActivity.this) +
                                        ". Please click the link within to activate your account.";
                                ShowDialog.showInfoDialog(
                                        ArticleActivity.this,
                                        "",
                                        message);
                                return;
                            }

                            if (AccountUtils.getSignInState(ArticleActivity.this) && AccountUtils.getUserName(ArticleActivity.this) != null && AccountUtils.getProfileId(ArticleActivity.this) != null){

                                progressDialog.show();

                                // save quiz result to content provider
                                String quizResult = mQuiz.setSubmitState(2);
                                QuizResult result = MyApp.gson.fromJson(quizResult, QuizResult.class);

                                // insert to student quiz table
                                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizInsert");
                                String[] args = result.getInsertArgs(AccountUtils.getProfileId(ArticleActivity.this), "1");
                                // The second insert argument is the student quiz id, which links
                                // each answer row to its quiz row.
                                String studentQuizId = args[1];
                                // Inserts go through query() on the provider. The returned cursor
                                // is closed immediately.
                                getContentResolver().query(uri, null, null, args, null).close();

                                // insert to answer table
                                uri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizAnswerInsert");
                                String[] listQuizAns = result.getAnswersInsertArgs(studentQuizId, "1");
                                String[] items;
                                for (String item : listQuizAns){
                                    // Each answer entry is one separator-joined string, split here
                                    // into the provider's arguments.
                                    items = item.split(StudentQuiz.strSeparator);
                                    getContentResolver().query(uri, null, null, items, null).close();
                                }

                                // When offline, the result stays local and is flagged for a later
                                // sync, and the article is re-queried. The quiz tip flag is not
                                // set on this path.
                                if (!NetUtil.isOnline(ArticleActivity.this)) {
                                    AccountUtils.setOfflineQuiz(ArticleActivity.this, true);
                                    queryArticle(articleHeaderId, mGradeLexile);
                                    onErrorResponse();
                                    return;
                                }
                                // sync quiz result with server
                                // only show one time quiz tip for first quiz submission when complete quiz
                                AccountUtils.setQuizTipped(ArticleActivity.this, true);

                                QuizResultSync sync = new QuizResultSync(ArticleActivity.this, ArticleActivity.this);
                                sync.sync(quizResult);
                                return;
                            }

                            ShowDialog.showSignInDialog(ArticleActivity.this, getString(R.string.no_signin_quiz));
                            snackbarLogin = Snackbar.make(mLayout, R.string.no_signin_submit, Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(ContextCompat.getColor(ArticleActivity.this, R.color.darker_green))
                                    .setAction(R.string.sign_in_nor_sign_up, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v1) {
                                            TrackingManager.trackEvent("signin_from_submit_quiz");

                                            Intent intent = new Intent(ArticleActivity.this, OnboardingActivity.class);
                                            startActivity(intent);
                                        }
                                    });

                            snackbarLogin.show();
                        }
                    });
        }

        // Any earlier sign-in prompt is cleared before the current state is shown.
        if (snackbarLogin != null) {
            snackbarLogin.dismiss();
        }

        // The count picks the message: 0 shows submit, 1 shows the last-question text, the full
        // total shows the first-time or regular start text, and anything else shows the remaining
        // count.
        int iNeedAnswered = mQuiz.getNeedAnswered();
        if (iNeedAnswered == 0) {
            snackbarSubmit.show();
        } else if (iNeedAnswered == 1) {

            snackbar.setText(R.string.finish_last_question).show();

        } else if (iNeedAnswered == totalQuizQuestions) { // tip one time for first quiz submission

            if (AccountUtils.getQuizTipped(ArticleActivity.this)) {
                snackbar.setText(R.string.finish_all_questions).show();
            } else {
                snackbar.setText(R.string.finish_all_questions_tip).show();
            }
        } else {
            String showText = getString(R.string.finish_more_question, iNeedAnswered);
            snackbar.setText(showText).show();
        }
    }

    public void dismissSnackbar() {
        // If either main snackbar was never created, nothing is dismissed, including the login
        // snackbar.
        if (snackbar == null || snackbarSubmit == null) {
            return;
        }

        if (snackbar.isShown())
            snackbar.dismiss();

        if (snackbarSubmit.isShown())
            snackbarSubmit.dismiss();

        if (snackbarLogin != null && snackbarLogin.isShown())
            snackbarLogin.dismiss();
    }

    public boolean isSnackbarShown() {
        // "Shown" here follows the panel state, not whether a snackbar is actually visible.
        return (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    // set font size to regular, larger, extra larger etc
    private void setSpanTextSize(SpannableStringBuilder sp, int startIndex, int endIndex) {
        // Font size indexes 0, 1 and 2 map to regular, big and extra big. Any other value falls
        // back to small.
        int idx = AccountUtils.getFontSize(this);
        switch (idx) {
            case 0:
                sp.setSpan(new TextAppearanceSpan(this, R.style.textRegular), startIndex, endIndex, 0);
                break;
            case 1:
                sp.setSpan(new TextAppearanceSpan(this, R.style.textBig), startIndex, endIndex, 0);
                break;
            case 2:
                sp.setSpan(new TextAppearanceSpan(this, R.style.textXBig), startIndex, endIndex, 0);
                break;
            default:
                sp.setSpan(new TextAppearanceSpan(this, R.style.textSmall), startIndex, endIndex, 0);
        }
    }
}
