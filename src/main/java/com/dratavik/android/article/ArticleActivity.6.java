package com.dratavik.android.article;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;

import com.bowyer.app.fabtoolbar.FabToolbar;
import com.dratavik.android.R;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.sync.ArticleHeaderSync;
import com.dratavik.android.sync.ConstructedAnswerSync;
import com.dratavik.android.sync.PromptSync;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.ArticleParser;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleActivity extends AppCompatActivity implements QuizFragment.OnQuizListener,
        ViewPager.OnPageChangeListener,
        QuizResultSync.Callback, WriteFragment.OnWriteListener, AnnotationFragment.OnAnnotationListener,
        InstructionsFragment.OnInstructionsListener, PowerwordFragment.OnPowerwordListener,
        PwActivityFragment.OnPwActivityListener {

    private static final String TAG = ArticleActivity.class.getSimpleName();

    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;

    @BindView(R.id.lexile_spinner)
    Spinner _lexile_spinner;

    @BindView(R.id.ic_powerwords)
    TextView _powerwords;

    @BindView(R.id.ic_write)
    TextView _write;

    @BindView(R.id.article_like_layout)
    View _article_like_layout;

    @BindView(R.id.article_like_button)
    ImageView _article_like_button;

    @BindView(R.id.article_like)
    TextView _article_like;

    @BindView(R.id.article_bottom_padding)
    Space _article_bottom_padding;

    @BindView(R.id.fabtoolbar)
    FabToolbar mFabToolbar;

    private int totalQuizQuestions;

    private boolean isOnQuiz;

    int mLexileIndex = 0;

    Snackbar snackbarSubmit;

    int mPosition;

    String articleHeaderId;
    String alter_articleHeaderId;
    String language;

    String title;
    ArrayList<String> alBody;
    String imageUrl;
    String imageCaption;
    String mGradeLexile;
    String category;
    String catColor;

    ArrayList<String> alLexile;

    Quiz mQuiz;

    int mIndexParagraph = -1;

    ViewPager quizViewPager;

    ArrayList<Integer> sortLexile;

    RecommendFragment recommendFragment;

    String likeId;
    String likes;

    private ProgressDialog progressDialog;

    TreeMap<Integer, ArticleWord> mapArticleWord;

    ArrayList<String> lexileSet;

    private void populatePowerwords(SpannableStringBuilder sp1) {
        // Without the power-words license, no highlighting is applied and mapArticleWord is left
        // untouched.
        if (!AccountUtils.getPowerwordsLicense()) {
            return;
        }

        // The SQL text is passed to the provider as the selection, with the article id bound as
        // its single argument.
        Uri CONTENT_URI = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        String query = "SELECT word, definition FROM ArticleWords WHERE articleId = ?";
        String[] args = new String[]{getArticleId()};
        Cursor cursor = getContentResolver().query(CONTENT_URI, null, query, args, null);

        // The map is emptied before refilling, so offsets from previously rendered text never
        // remain.
        if (mapArticleWord == null) {
            mapArticleWord = new TreeMap<>();
        } else {
            mapArticleWord.clear();
        }

        HashMap<String, String> mapDefinition = new HashMap<>();
        if (cursor != null && cursor.getCount() > 0) {
            do {
                String word = cursor.getString(cursor.getColumnIndex("word"));
                String definition = cursor.getString(cursor.getColumnIndex("definition"));
                // If a word appears in several rows, the last definition read wins.
                mapDefinition.put(word, definition);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // This locks on the activity, the same monitor that the synchronized updateRecommended
        // uses.
        synchronized (this) {
            if (!mapDefinition.isEmpty() && sp1.length() != 0) {
                // Matching runs on a lowercased copy, but the resulting offsets are applied
                // directly to sp1's spans.
                String article = sp1.toString().toLowerCase();
                for (String word : mapDefinition.keySet()) {
                    int wordLen = word.length();
                    // The pattern is case-insensitive and bounded by \b, so only whole words
                    // match. The word is placed into the regex as it is stored.
                    Pattern p = Pattern.compile("(?i)\\b" + word + "\\b");
                    Matcher m = p.matcher(article);
                    while (m.find()) {
                        int start = m.start();
                        // The end is taken from the stored word's length, not from the matched
                        // text.
                        int end = start + wordLen;

                        // for an already bold word, don't overwrite the colorSpan
                        StyleSpan[] spans = sp1.getSpans(start, end, StyleSpan.class);
                        // Skip any match that already starts with a bold StyleSpan, so an existing
                        // bold word keeps its colour. Only the first span at the match start is
                        // checked.
                        if (spans == null || spans.length == 0 || spans[0].getStyle() != Typeface.BOLD) {
                            sp1.setSpan(new ForegroundColorSpan(0xFF49B471), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sp1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ArticleWord aw = new ArticleWord(word, mapDefinition.get(word));
                            aw.offset = start;
                            aw.end = end;
                            // Entries are keyed by start offset, so the TreeMap holds the power
                            // words in the order they appear in the text. A second word matching
                            // at the same offset replaces the earlier entry.
                            mapArticleWord.put(start, aw);

                            // Each word is highlighted and recorded at most once, at its first
                            // match that is not already bold. Later occurrences of the same word
                            // stay plain.
                            break;
                        }
                    }
                }
            }
        }
    }

    public TextView createParagraphView(String article, int tab, int position) {

        TextView tv = null;

        int font_size = AccountUtils.getFontSize(this);
        // A value of 0 selects the normal layout, 1 the big one and 2 the extra big one. Any other
        // value, including 3, selects the small layout.
        if (font_size == 0) {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body, null);
        } else if (font_size == 1) {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body_bg, null);
        } else if (font_size == 2) {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body_xbg, null);
        } else {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body_sm, null);
        }

        tv.setText(ArticleParser.toSpannable(article));
        if (isOnQuiz) {
            // Only select_paragraph questions colour paragraphs. All other views get a transparent
            // background so recycled styling does not linger.
            if (mQuiz.getQuestionType(tab).equals("select_paragraph")) {
                int choice = mQuiz.getAnswer(tab);

                tv.setTextIsSelectable(false);
                // Before submission, only the chosen paragraph is highlighted in yellow.
                if (choice == position) {
                    tv.setBackgroundResource(R.color.choice_yellow);
                } else {
                    tv.setBackgroundColor(0);
                }

                // correct style option
                if (mQuiz.getSubmitState() != 0) {
                    if (position == mQuiz.getCorrectAns(tab)) {
                        tv.setBackgroundColor(ContextCompat.getColor(this, R.color.choice_green));
                    } else if (position == choice) {
                        // the wrong choice
                        tv.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
                    } else {
                        tv.setBackgroundColor(0);
                    }
                }
            } else {
                tv.setBackgroundColor(0);
            }
        } else {
            tv.setBackgroundColor(0);
        }

        // assign index to the view
        tv.setTag(position);

        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // should be already submitted
                if (mQuiz.getSubmitState() != 0) {
                    return;
                }

                // only for select-paragraph questions
                if (isOnQuiz
                        && mQuiz.getQuestionType(tab).equals("select_paragraph")
                        && mQuiz.getSubmitState() == 0) {
                    Log.d(TAG, "paragraph " + v.getTag());

                    int curPosition = (Integer) v.getTag();
                    // The previous highlight is cleared only if another paragraph was chosen
                    // earlier.
                    if (mIndexParagraph != curPosition && mIndexParagraph != -1) {
                        ViewGroup vg = (ViewGroup) v.getParent();
                        int n = vg.getChildCount();

                        for (int i = 0; i < n; i++) {
                            View sibling = vg.getChildAt(i);
                            if (sibling instanceof TextView) {
                                // Sibling views without a position tag are not paragraphs and are
                                // skipped.
                                if (sibling.getTag() == null) {
                                    continue;
                                }
                                int item = (Integer) sibling.getTag();
                                if (mIndexParagraph == item) {
                                    sibling.setBackgroundColor(0);
                                    break;
                                }
                            }
                        }
                    }
                    v.setBackgroundResource(R.color.choice_yellow);
                    mQuiz.setAnswer(tab, curPosition);
                    mIndexParagraph = curPosition;

                    TabLayout.Tab tabA = tabLayout.getTabAt(tab);
                    View view = tabA.getCustomView();
                    if (view != null) {
                        View mTextChoice, mTextOption;
                        mTextChoice = view.findViewById(R.id.tab_choice);
                        mTextOption = view.findViewById(R.id.tab_choice_text);
                        mTextChoice.setVisibility(View.GONE);
                        mTextOption.setVisibility(View.VISIBLE);
                    }

                    // The page holding the choice text may already be gone, so a null result is
                    // tolerated.
                    TextView tv = (TextView) quizViewPager.findViewById(R.id.para_choice_text);
                    String option = ((TextView) v).getText().toString();
                    if (tv == null) {
                        Log.d(TAG, "+++++ system already freed this res");
                    } else {
                        tv.setText(option);
                    }

                    // The submit snackbar appears once no questions remain unanswered.
                    if (mQuiz.getNeedAnswered() == 0) {
                        snackbarSubmit.show();
                    }
                }
            }
        });

        return tv;
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected " + position);

        // Selecting a page re-renders the current lexile level's body for that page.
        populateArticle(alBody.get(mLexileIndex), position);
    }

    @Override
    public void onResponse() {
        // Every response path dismisses the progress dialog first, if it is still showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        TrackingManager.trackEvent("quiz_submitted");

        // submitted quiz, UI update
        mQuiz.setSubmitState(1);

        String quizResult = getString(R.string.review_result, mQuiz.getNumCorrect(), totalQuizQuestions);
        AlertDialog.Builder dlgQuiz = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
        dlgQuiz.setTitle(R.string.review);
        dlgQuiz.setMessage(quizResult);
        dlgQuiz.setPositiveButton(R.string.lets_review, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reviewQuiz();
            }
        });
        dlgQuiz.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                closeBottomPanel();
            }
        });

        dlgQuiz.show();
    }

    @Override
    public void onErrorResponse() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        TrackingManager.trackEvent("quiz_submitted_offline");

        AlertDialog.Builder dlgQuiz = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);

        dlgQuiz.setTitle(R.string.review_offline);
        dlgQuiz.setMessage(R.string.review_offline_result);

        dlgQuiz.setPositiveButton(R.string.review_offline_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TrackingManager.trackEvent("quiz_offline");

                // no UI update, only close
                closeBottomPanel();
            }
        });

        dlgQuiz.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // no UI update, only close
                TrackingManager.trackEvent("quiz_offline");
                closeBottomPanel();
            }
        });

        dlgQuiz.show();
    }

    @Override
    public void onAuthErrorResponse() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        TrackingManager.trackEvent("quiz_auth_error");

        AlertDialog.Builder dlgQuiz = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
        dlgQuiz.setTitle(R.string.quiz_auth_error_title);
        dlgQuiz.setMessage(R.string.quiz_auth_error);

        dlgQuiz.setPositiveButton(R.string.quiz_auth_error_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // no UI update, only close
                closeBottomPanel();
            }
        });

        dlgQuiz.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // no UI update, only close
                closeBottomPanel();
            }
        });

        dlgQuiz.show();
    }

    @Override
    public void onWarningResponse() {
        Log.d(TAG, "quiz already submitted");

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        TrackingManager.trackEvent("quiz_submitted_already");

        // submitted quiz, no UI update
        mQuiz.setSubmitState(1);

        String quizResult = getString(R.string.quiz_already_completed);
        AlertDialog.Builder dlgQuiz = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
        dlgQuiz.setMessage(quizResult);
        dlgQuiz.setPositiveButton(R.string.review_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // no UI update, only close
                closeBottomPanel();
            }
        });

        dlgQuiz.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // no UI update, only close
                closeBottomPanel();
            }
        });

        dlgQuiz.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the article's current state
        savedInstanceState.putString("articleHeaderId", articleHeaderId);
        savedInstanceState.putString("alterArticleHeaderId", alter_articleHeaderId);
        savedInstanceState.putString("language", language);

        savedInstanceState.putString("title", title);
        savedInstanceState.putString("imageUrl", imageUrl);
        savedInstanceState.putString("grade_lexile", mGradeLexile);
        savedInstanceState.putString("category", category);
        savedInstanceState.putString("catColor", catColor);
        savedInstanceState.putString("imageCaption", imageCaption);
        savedInstanceState.putString("likeId", likeId);
        savedInstanceState.putString("likes", likes);
        // The saved position lets the same page be restored later.
        savedInstanceState.putInt("position", mPosition);

        // The recommended ids are saved so they can be restored along with the article.
        savedInstanceState.putStringArray("recommended", headerIdsRecommended);

        // The fragment reference is dropped on save. Because of this, updateRecommended will not
        // add a fresh fragment until a new one is set.
        recommendFragment = null;

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onLanguageClick(View v) {
        TextView popTitle = (TextView) mFabToolbar.findViewById(R.id.text_language);
        if (language.equals("en")) {
            language = "es";
            popTitle.setText("EN");
        } else {
            language = "en";
            popTitle.setText("ES");
        }

        TrackingManager.trackPageView("article_language_change");
        TrackingManager.trackEvent("article_language_change");

        // record the reading time of the previous language
        recordReadingTimer();

        // The two header ids are swapped, so a second click returns to the original language's
        // article.
        String temp = articleHeaderId;
        articleHeaderId = alter_articleHeaderId;
        alter_articleHeaderId = temp;

        // Role 1 is treated as teacher for the header sync.
        boolean isTeacher = AccountUtils.getUserRole(this) == 1 ? true : false;

        if (NetUtil.isOnline(this)) {
            Log.d(TAG, "onLanguageClick, ArticleHeaderSync, PromptSync, ConstructedAnswerSync");
            ArticleHeaderSync articleHeaderSync = new ArticleHeaderSync(this);
            articleHeaderSync.sync(articleHeaderId, language, isTeacher);

            // Prompt and constructed-answer syncs run only when the user is online and signed in.
            if (AccountUtils.getSignInState(this)) {
                PromptSync promptSync = new PromptSync(this);
                promptSync.sync();

                ConstructedAnswerSync constructedAnswerSync = new ConstructedAnswerSync(this);
                constructedAnswerSync.sync();
            }
        }

        // The spinner position is captured before queryArticle reloads the lexile lists. The new
        // language then opens at the same rank, for example the second level in English maps to
        // the second level in Spanish.
        int curPosition = getPositionByLexile(mGradeLexile);
        queryArticle(articleHeaderId);

        mGradeLexile = String.valueOf(sortLexile.get(curPosition));
        mLexileIndex = getIndexByLexile(mGradeLexile);

        // switch languages without animation
        crossfade(-1);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, alLexile.toArray(new String[0]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _lexile_spinner.setAdapter(adapter);
        _lexile_spinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        // The spinner is rebuilt with the new language's lexile list and selected at the
        // recomputed level.
        _lexile_spinner.setSelection(getPositionByLexile(mGradeLexile));

        _lexile_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int position, long selectedId) {
                TrackingManager.trackPageView("lexile_change");
                TrackingManager.trackEvent("lexile_selected");

                int index = getIndexByPosition(position);
                mGradeLexile = lexileSet.get(index);
                // The reading time is recorded and the text re-rendered only when the chosen level
                // differs from the one shown. The lexile string is updated either way.
                if (index != mLexileIndex) {

                    // record reading history
                    recordReadingTimer();

                    // crossfade the animation
                    crossfade(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        updateQuizButton();

        // The green marker is shown only when the role is 1 and the work for the new article id is
        // submitted.
        if (isWriteSubmitted() && AccountUtils.getUserRole(this) == 1) {
            _write.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else {
            // A value of -1 is 0xFFFFFFFF, which is opaque white.
            _write.setTextColor(-1);
        }

        if (isPwSubmitted() && AccountUtils.getUserRole(this) == 1) {
            _powerwords.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else {
            _powerwords.setTextColor(-1);
        }
    }

    public void updateLikes(int likes) {
        // Likes are kept as a string so they can be saved with the rest of the instance state.
        this.likes = String.valueOf(likes);
    }

    public void updateLikeStatus(int likeId) {
        // A likeId of 0 means the article is not saved. Any other value is stored as the
        // saved-like id.
        if (likeId == 0) {
            _article_like_button.setBackgroundResource(R.drawable.ic_bookmark_border);
            _article_like.setText("Save");
            _article_like.setTextColor(getResources().getColor(R.color.dark_grey));
        } else {
            _article_like_button.setBackgroundResource(R.drawable.ic_bookmark);
            _article_like.setText("Saved");
            _article_like.setTextColor(getResources().getColor(R.color.primary));
        }

        // enable one click
        _article_like_layout.setClickable(true);
        _article_like.setClickable(true);

        this.likeId = String.valueOf(likeId);
    }

    String[] headerIdsRecommended;

    public synchronized void updateRecommended(String headerIdsRecommended[]) {
        // obtain 3 headerIds for recommended
        if (headerIdsRecommended == null || headerIdsRecommended.length == 0) {
            return;
        }

        // no UI update when not signed in
        if (!AccountUtils.getSignInState(this)) {
            return;
        }

        // When offline, the recommendations are removed and the bottom padding is hidden.
        if (!NetUtil.isOnline(this)) {
            Log.i("Offline", "not online");
            _article_bottom_padding.setVisibility(View.GONE);

            if (recommendFragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(recommendFragment);
                ft.commit();
            }

            return;
        }

        // bottom panel open, just remove the recommendations and return
        if (isBottomPanelOn() && recommendFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(recommendFragment);
            ft.commit();

            _article_bottom_padding.setVisibility(View.VISIBLE);
            return;
        }

        // cached recommended items
        if (headerIdsRecommended == null || headerIdsRecommended.length != 3) {
            return;
        }

        this.headerIdsRecommended = headerIdsRecommended;

        LinearLayout article_detail = (LinearLayout) findViewById(R.id.article_detail);
        // If the layout has no detail container, nothing is added.
        if (article_detail == null) {
            return;
        }

        // replace any previously added "more articles" view
        View moreItem = this.getLayoutInflater().inflate(R.layout.more_article, null);
        View more = article_detail.findViewById(R.id.more_article_layout);
        if (more != null) {
            article_detail.removeView(more);
        }

        article_detail.addView(moreItem);

        // A new RecommendFragment is added only if one existed before. A null reference leaves the
        // container empty.
        if (recommendFragment != null) {
            recommendFragment = null;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            recommendFragment = new RecommendFragment();
            Bundle args = new Bundle();
            args.putStringArray("headerIdsRecommended", this.headerIdsRecommended);
            recommendFragment.setArguments(args);

            int id = R.id.more_fragment_container;
            ft.add(id, recommendFragment, "suggest");
            ft.commit();

            // The padding is hidden while recommendations occupy the bottom.
            _article_bottom_padding.setVisibility(View.GONE);
        }
    }

    // Paragraph font size control

    public void onClickFontSize(View v) {
        TrackingManager.trackPageView("font_size_change");
        TrackingManager.trackEvent("font_size_change");

        // no font change while the bottom panel is open
        if (isBottomPanelOn()) {
            return;
        }

        int font_size = AccountUtils.getFontSize(this);
        Log.d(TAG, "++++++++++" + font_size);

        // The font setting cycles 0, 1, 2, 3, 0. For example, 3 + 1 wraps to 0.
        AccountUtils.setFontSize(this, (font_size + 1) % 4);

        // The current level is re-rendered from page 0 so the new layout applies.
        populateArticle(alBody.get(mLexileIndex), 0);
    }

}
