package com.dratavik.android.article;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.Conversation;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.TrackingManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Activity in which an article is read. Quiz, write, instructions, annotation and
 * power word content is shown in panels, each wrapped in its own ViewPager.
 */
public class ArticleActivity extends AppCompatActivity
        implements QuizFragment.OnQuizListener,
        ViewPager.OnPageChangeListener,
        QuizResultSync.Callback,
        WriteFragment.OnWriteListener,
        AnnotationFragment.OnAnnotationListener,
        InstructionsFragment.OnInstructionsListener,
        PowerwordFragment.OnPowerwordListener,
        PwActivityFragment.OnPwActivityListener {
    private static final String TAG;

    @BindView(R.id.article_detail)
    LinearLayout article_detail;

    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;

    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout mLayout;

    @BindView(R.id.nested_scroll)
    NestedScrollView mScroll;

    @BindView(R.id.article_body_text)
    TextView _article_body_text;

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;

    @BindView(R.id.lexile_spinner)
    Spinner _lexile_spinner;

    @BindView(R.id.panel_title)
    RelativeLayout _panel_title;

    @BindView(R.id.slide_title_icon)
    TextView _slide_title_icon;

    @BindView(R.id.slide_title_name)
    TextView _slide_title_name;

    @BindView(R.id.ic_powerwords)
    TextView _powerwords;

    @BindView(R.id.ic_quiz)
    TextView _quiz;

    @BindView(R.id.size_window_quiz)
    ImageView _size_window_quiz;

    @BindView(R.id.ic_write)
    TextView _write;

    int mIndexParagraph = -1;

    private boolean isOnQuiz;
    private boolean isOnWrite;
    private boolean isOnInstructions;
    private boolean isOnPwActivity;
    private boolean isOnPowerword;

    private boolean isOnAnnotation;

    Cursor mCursor;
    TreeMap<Integer, ArticleWord> mapArticleWord;
    HashMap<Integer, ArrayList<Conversation>> mapConversation;
    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;

    /**
     * This ViewPager shows the quiz questions of this article in the bottom panel.
     */
    ViewPager quizViewPager;

    /**
     * This Viewpager is to wrap only one Powerwords_main for the bottom panel
     */
    ViewPager powerwordViewPager;

    /**
     * This Viewpager is to wrap only one instructions for the bottom panel
     */
    ViewPager instructionsViewPager;

    /**
     * This Viewpager is to wrap only one write discussion for the bottom panel
     */
    ViewPager writeViewPager;

    /**
     * This Viewpager is to wrap only one annotation for the annotation panel
     */
    ViewPager annotationViewPager;

    private int totalQuizQuestions;

    /**
     * mLexileIndex is to show what lexile should be shown.
     */
    int mLexileIndex = 0;

    String writeDateStarted;

    Quiz mQuiz;

    ArrayList<String> alQuizId;

    ArrayList<String> alBody;

    ArrayList<String> alArticle;

    ArrayList<String> alTitle;

    ArrayList<String> alDefaultPromptId;

    String[] headerIdsRecommended;
    ArrayList<String> absoluteUrls;

    String title;

    String language;

    String articleHeaderId;

    Snackbar snackbar;

    Snackbar snackbarSubmit;

    private ObjectAnimator preObjectAnimator;

    public void onClickShareArticle(View view) {
        TrackingManager.trackPageView("article_shared");
        TrackingManager.trackEvent("article_shared");
        // Sharing is ignored while any bottom panel is open.
        if (isBottomPanelOn()) {
            return;
        }

        if ((absoluteUrls == null) || absoluteUrls.isEmpty()) {
            return;
        }

        // The URL list is indexed by lexile, so the link shared matches the level being read.
        String url = absoluteUrls.get(mLexileIndex);
        if ((url == null) || url.isEmpty()) {
            return;
        }

        Log.d(TAG, "To share " + alTitle.get(mLexileIndex));
        shareUrl(alTitle.get(mLexileIndex), url);
    }

    /**
     * Query DB to check if the article has instructions
     *
     * @return true if article has instructions
     */
    public boolean hasArticleInstructions() {
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/hasArticleInstructions");

        // The subquery returns NULL when no assignment row has non-empty instructions, so the CASE
        // yields 0; otherwise 1.
        String selectionClause = "SELECT CASE WHEN (SELECT instructions FROM Assignments WHERE Assignments.articleHeaderId = ? AND instructions IS NOT NULL AND instructions != '') IS NOT NULL THEN 1 ELSE 0 END AS hasInstructions";

        String[] selectionArgs = {articleHeaderId};
        Cursor c = getContentResolver().query(uri, null, selectionClause, selectionArgs, null);
        // Relies on the provider returning the cursor already on its first row, since getString is
        // called before any move.
        if (c != null && c.getCount() > 0) {
            do {
                String has_instructions = c.getString(c.getColumnIndex("hasInstructions"));
                Log.i("HasInstructions", has_instructions);
                if (has_instructions.equalsIgnoreCase("1")) {
                    c.close();
                    return true;
                }
            } while (c.moveToNext());
        }
        c.close();
        return false;
    }

    /**
     * Shows the instructions panel.
     */
    public void showInstructionsPanel() {
        onClickArticleInstructions();
    }

    /**
     * Shows the instructions bottom panel.
     */
    public void onClickArticleInstructions() {
        if (isBottomPanelOn()) {
            return;
        }
        TrackingManager.trackPageView("article_instructions");
        TrackingManager.trackEvent("article_instructions");

        // Role 2 accounts must have a verified email before opening instructions; the dialog
        // closes the panel instead of showing it.
        if (AccountUtils.getUserRole(this) == 2) {
            if (!AccountUtils.getEmailVerified(this)) {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
                builder.setMessage(getString(R.string.verify_email, AccountUtils.getUserEmail(this)));
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        closeBottomPanel();
                    }
                });
                builder.show();
                return;
            }
        }

        // Role-detail 5 means no class to act in; role 2 gets the assign/hide message, other roles
        // the write message.
        if (AccountUtils.getUserRoleDetail(this) == 5) {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
            if (AccountUtils.getUserRole(this) == 2) {
                builder.setMessage("You need at least one class to assign or hide an article.");
            } else {
                builder.setMessage(getString(R.string.write_need_in_class));
            }
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    closeBottomPanel();
                }
            });
            builder.show();
            return;
        }

        // Pagers are created before any of them is shown or hidden below, since those calls expect
        // them to exist.
        onCreateViewPagers();

        if (AccountUtils.getSignInState(this)) {

            if (mLayout == null) {
                return;
            }
            SlidingUpPanelLayout.PanelState panelState = mLayout.getPanelState();
            // Re-opens the instructions view when the panel is hidden or another panel is showing;
            // if instructions are already up, only the recommended list is refreshed.
            if ((panelState == SlidingUpPanelLayout.PanelState.HIDDEN) || (!isOnInstructions)) {
                tabLayout.setVisibility(View.GONE);

                if (quizViewPager != null) {
                    quizViewPager.setVisibility(View.GONE);
                }

                if (writeViewPager != null) {
                    writeViewPager.setVisibility(View.GONE);
                }

                if (annotationViewPager != null) {
                    annotationViewPager.setVisibility(View.GONE);
                }

                if (powerwordViewPager != null) {
                    powerwordViewPager.setVisibility(View.GONE);
                }
                // The flag is set before the pager is shown so listeners reacting to the refresh
                // already see instructions as the active panel.
                isOnInstructions = true;

                instructionsViewPager.setVisibility(View.VISIBLE);
                instructionsViewPager.getAdapter().notifyDataSetChanged();


                _slide_title_icon.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
                _slide_title_icon.setText("");
                _slide_title_name.setText(getString(R.string.instructions_title));
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }
        updateRecommended(headerIdsRecommended);
    }

    private boolean isQuizSubmitted() {
        if (mQuiz == null || mCursor == null || alQuizId == null) {
            return false;
        }
        // alQuizId is indexed by lexile like the other per-lexile lists, so mLexileIndex must be
        // in range for all of them.
        String quizArticleId = alQuizId.get(mLexileIndex);
        if (quizArticleId == null) {
            return false;
        }
        // setQuiz also loads the quiz for this lexile as a side effect and its question count is
        // kept for later use.
        totalQuizQuestions = mQuiz.setQuiz(mCursor, quizArticleId);

        int submitState = mQuiz.getSubmitState();

        return submitState != 0;
    }

    private void updateQuizButton() {
        // The quiz icon turns green once the quiz is submitted
        if (isQuizSubmitted() && AccountUtils.getUserRole(this) != 2) {
            _quiz.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else {
            if (null != alQuizId) {
                // Only the last entry decides the final color and clickability, since each pass
                // overwrites the previous one.
                for (String quizId : alQuizId) {
                    if (null != quizId && !quizId.isEmpty()) {
                        _quiz.setTextColor(Color.WHITE);
                        _quiz.setClickable(true);
                    } else {
                        _quiz.setTextColor(Color.GRAY);
                        _quiz.setClickable(false);
                    }

                }
            }
        }
    }

    private boolean isWriteSubmitted() {
        return MyApp.getWriteSubmitted(getArticleId());
    }

    private boolean isPwSubmitted() {
        return MyApp.getPwSubmitted(getArticleId());
    }

    private void refreshWriteSubmitted(final ArrayList<String> alArticle) {
        // Runs off the UI thread because the query and per-row revision checks touch the database.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The article id list is turned into an SQL IN list, e.g. [12, 34] becomes (12,
                // 34); an empty list gives "()".
                final String sqlQuery = "SELECT * FROM (SELECT * FROM ConstructedResponseAnswer"
                        + " WHERE articleId IN " +
                        (Arrays.toString(alArticle.toArray(new String[0]))).replace("[", "(").replace("]", ")")
                        + " AND dateCompleted IS NOT NULL) r"
                        + " LEFT JOIN Classrooms c"
                        + " WHERE r.classroomId = c.classroomId AND c.dateArchived IS NULL";

                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                Cursor cur = getContentResolver().query(uri, null, sqlQuery, null, null);

                if (cur != null && cur.getCount() > 0) {
                    do {
                        String articleId = cur.getString(cur.getColumnIndex("articleId"));
                        if (articleId != null) {
                            String classroomId = cur.getString(cur.getColumnIndex("classroomId"));
                            // An answer sent back for revision is marked not submitted, so the
                            // write icon stays white.
                            if (!MyApp.isResponseAnswerHasRevision(ArticleActivity.this, articleId, classroomId)) {
                                MyApp.addWriteSubmitted(articleId);
                            } else {
                                MyApp.removeWriteSubmitted(articleId);
                            }
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        };
        thread.start();
    }

    private void closeBottomPanel() {
        // Restores the panel title bar to its default blue, which other panels may have changed.
        _panel_title.setBackgroundColor(0xff1273fa);

        _slide_title_icon.setVisibility(View.VISIBLE);

        _size_window_quiz.setVisibility(View.VISIBLE);

        mScroll.setNestedScrollingEnabled(true);
        if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
            MyApp.mTts.stop();
        }

        // Ends any running animation so it does not keep changing views after the panel is gone.
        if ((preObjectAnimator != null) && preObjectAnimator.isRunning()) {
            preObjectAnimator.end();
        }


        // Closing the annotation panel returns early, so the quiz, write and flag resets further
        // down never run for it.
        if (isOnAnnotation) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(annotationViewPager.getWindowToken(), 0);

            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            collapsingToolbar.setTitle(" ");

            isOnAnnotation = false;


            // The annotation and conversation maps are rebuilt when the panel next opens;
            // getConversations returns null while the conversation map is empty.
            if (mapAnnotation != null) {
                mapAnnotation.clear();
                mapAnnotation = null;
            }

            if (mapConversation != null) {
                mapConversation.clear();
                mapAnnotation = null;
            }

            // Repaints the body at the current lexile so annotation highlights no longer shown are
            // dropped from the text.
            populateArticle(alBody.get(mLexileIndex), 0);
            annotationViewPager.getAdapter().notifyDataSetChanged();
            updateRecommended(headerIdsRecommended);
            return;
        }
        if (isOnWrite) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(writeViewPager.getWindowToken(), 0);

            // Only role 1 accounts see the green write icon once their response is submitted.
            if (isWriteSubmitted() && AccountUtils.getUserRole(this) == 1) {
                _write.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
            } else {
                _write.setTextColor(Color.WHITE);
            }
        }

        if (isOnInstructions) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(instructionsViewPager.getWindowToken(), 0);
        }

        if (isOnPwActivity) {
            // Only role 1 accounts see the green power word icon once the activity is submitted.
            if (isPwSubmitted() && AccountUtils.getUserRole(this) == 1) {
                _powerwords.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
            } else {
                _powerwords.setTextColor(Color.WHITE);
            }
        }

        // All panel flags are reset together so the next open call treats the panel as hidden and
        // rebuilds its view.
        isOnQuiz = false;
        isOnWrite = false;
        isOnInstructions = false;
        isOnPwActivity = false;
        isOnPowerword = false;

        // Teachers (role 2) and role 3 never get the green quiz icon here; for them, and for
        // unsubmitted quizzes, answers are cleared so the next opening starts empty.
        if ((mQuiz.getSubmitState() != 0) &&
                AccountUtils.getUserRole(this) != 2 &&
                AccountUtils.getUserRole(this) != 3) {
            _quiz.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else { // clear the answers for the next time the quiz is opened
            mQuiz.cleanAnswer();
        }
        mIndexParagraph = -1;

        dismissSnackbar();

        // Dropped so a later panel creates fresh snackbars instead of reusing dismissed ones.
        snackbar = null;
        snackbarSubmit = null;

        // The lexile can be changed again now that no panel depends on the current level.
        _lexile_spinner.setEnabled(true);
        _lexile_spinner.setClickable(true);

        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        collapsingToolbar.setTitle(" ");

        article_detail.setBackgroundResource(R.color.white);

        // The body is always repainted at the current lexile when a panel closes, dropping any
        // paragraph highlight since mIndexParagraph is now -1.
        populateArticle(alBody.get(mLexileIndex), 0);
        updateRecommended(headerIdsRecommended);
    }

    private void shareUrl(String articleTitle, final String textUrl) {
        Log.d(TAG, "to share " + textUrl);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message_body)
                + title + " - https://www.news-site.example" + textUrl);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_out_this_article));

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_article)));
    }


    @Override
    public String getArticleHeaderId() {
        // Articles without a header id report null rather than an empty string.
        if (articleHeaderId == null || articleHeaderId.isEmpty()) {    //some articles may have no HeaderId
            return null;
        } else {
            return articleHeaderId;
        }
    }

    /**
     * This is to hide the instructions icon if there is not instructions
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.instructions_menu, menu);

        MenuItem instructionsButton = menu.findItem(R.id.instructions_button);

        // The instructions menu button is shown only when the database holds instructions for this
        // article.
        if (hasArticleInstructions()) {
            instructionsButton.setEnabled(true);
            instructionsButton.setVisible(true);
        } else {
            instructionsButton.setEnabled(false);
            instructionsButton.setVisible(false);
        }
        return true;
    }

    /**
     * @param hasFocus true if Write EditView gains focus
     */
    @Override
    public void onWriteEditFocus(boolean hasFocus) {
        // The start time is taken on every focus change, gain or loss.
        writeDateStarted = DateFormatter.getTimestamp0(); //write start time
        // Gaining focus while the write panel is collapsed expands it so the input stays visible
        // above the keyboard.
        if (hasFocus && isOnWrite &&
                (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)) {

            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }


        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(writeViewPager.getWindowToken(), 0);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(writeViewPager, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public String getArticleId() {
        // With no article ids loaded an empty id is returned, which the submitted-state lookups
        // then use.
        if (null != alArticle && !alArticle.isEmpty()) {
            return alArticle.get(mLexileIndex);
        }
        return "";
    }

    @Override
    public List<ArticleWord> getPwList() {
        List<ArticleWord> awList = new ArrayList<>();
        // Values come out in ascending key order of the tree map.
        for (ArticleWord mArticleWord : mapArticleWord.values()) {
            awList.add(mArticleWord);
        }
        return awList;
    }

    @Override
    public String getDefaultPromptId() {
        // "0" is the default prompt id when no per-lexile prompt list is loaded.
        if (null != alDefaultPromptId && !alDefaultPromptId.isEmpty()) {
            String pid = alDefaultPromptId.get(mLexileIndex);
            Log.d(TAG, "getDefaultPromptId " + pid);
            return pid;
        } else {
            return "0";
        }
    }

    @Override
    public String getLauguage() {
        return language;
    }

    @Override
    public String getArticleString(int start, int end) {
        String bodyText = _article_body_text.getText().toString();
        // The second argument is a length, not an end index: getArticleString(10, 5) returns
        // characters 10..14 of the shown body text.
        return bodyText.substring(start, start + end);
    }

    @Override
    public ArrayList<Conversation> getConversations(int articleIndex) {
        if (null != mapConversation && !mapConversation.isEmpty()) {
            return mapConversation.get(articleIndex);
        }
        return null;
    }

    @Override
    public void onWriteStatus(int preStart) {
        Log.d(TAG, "onWriteStatus " + preStart);
        TextView sendTextView = (TextView) findViewById(R.id.submit_write);
        if (null == sendTextView)
            return;

        // State 2 hides the send button, state 3 shows it as pending and unclickable, any other
        // state makes it a save or submit button.
        if (preStart == 2) { //complete
            sendTextView.setVisibility(View.GONE);
        } else if (preStart == 3) { //pending
            sendTextView.setVisibility(View.VISIBLE);
            sendTextView.setText(R.string.pending);
            sendTextView.setClickable(false);
        } else {
            sendTextView.setVisibility(View.VISIBLE);
            // Role 2 accounts save their response, others submit it.
            if (AccountUtils.getUserRole(ArticleActivity.this) == 2) {
                sendTextView.setText(R.string.save);
            } else {
                sendTextView.setText(R.string.submit);
            }
            sendTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitWrite();
                }
            });
        }
    }
}
