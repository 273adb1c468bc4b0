/*
 * Shows one news article in several reading levels and hosts a sliding bottom panel for a quiz, a
 * writing prompt, annotations, teacher instructions, power-word definitions and a power-word
 * activity. The article versions come from a content provider cursor. queryArticle fills parallel
 * per-level lists, populateArticle turns the chosen body into styled text, and a local broadcast
 * receiver re-queries and redraws when background syncs finish. The isOn* flags record which panel
 * pager is showing. The show* and click handlers set those flags, closeBottomPanel clears them,
 * and populateArticle reads them to pick between the single spanned body view and the
 * per-paragraph layout. onCreateViewPagers must run before any panel pager is touched, because the
 * pagers are looked up lazily.
 */
package com.dratavik.android.article;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bowyer.app.fabtoolbar.FabToolbar;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.activity.PhotoActivity;
import com.dratavik.android.assignment.TeacherClassroomActivity;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.Conversation;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.provider.QuizResult;
import com.dratavik.android.provider.StudentQuiz;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.provider.Texture;
import com.dratavik.android.receiver.NetworkChangeReceiver;
import com.dratavik.android.sync.AnnotationSync;
import com.dratavik.android.sync.ArticleHeaderSync;
import com.dratavik.android.sync.ArticleLikeSync;
import com.dratavik.android.sync.ConstructedAnswerSync;
import com.dratavik.android.sync.PromptSync;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.sync.StudentArticleSync;
import com.dratavik.android.ui.AlignImageSpan;
import com.dratavik.android.ui.AnimatedColorSpan;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.ui.TextDrawable;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.ArticleParser;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.OpenArticle;
import com.dratavik.android.util.TextureUtils;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

/**
 * Implements the callback interfaces of every fragment shown in the sliding panel. Those fragments
 * read article, quiz and annotation state through this activity and report answers and status back
 * to it. The quiz pager's page changes and the quiz result sync also call back here.
 */
public class ArticleActivity extends AppCompatActivity implements QuizFragment.OnQuizListener, ViewPager.OnPageChangeListener, QuizResultSync.Callback,
        WriteFragment.OnWriteListener, AnnotationFragment.OnAnnotationListener, InstructionsFragment.OnInstructionsListener, PowerwordFragment.OnPowerwordListener, PwActivityFragment.OnPwActivityListener{

    private static final String TAG = "ArticleActivity";

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.appbar)
    AppBarLayout _appbar;
    @BindView(R.id.fab)
    FloatingActionButton mFab;
    @BindView(R.id.fabtoolbar)
    FabToolbar mFabToolbar;
    /**
     * Bound by ButterKnife and assigned again by findViewById in onCreate. It holds every
     * bottom-panel pager, and its panel state drives the resizing done in onPanelStateChanged.
     */
    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout mLayout;
    @BindView(R.id.detail_content)
    CoordinatorLayout _detail_content;
    @BindView(R.id.nested_scroll)
    NestedScrollView mScroll;
    @BindView(R.id.panel_title)
    RelativeLayout _panel_title;
    @BindView(R.id.slide_title_icon)
    TextView _slide_title_icon;
    @BindView(R.id.slide_title_name)
    TextView _slide_title_name;
    @BindView(R.id.exit_slide)
    ImageView _exit_slide;
    /**
     * Shows a drag-down icon when the panel is expanded and a drag-up icon when it is collapsed.
     * It is hidden while power words are shown.
     */
    @BindView(R.id.size_window_quiz)
    ImageView _size_window_quiz;
    @BindView(R.id.nav_powerwords)
    View _nav_powerwords;
    @BindView(R.id.ic_quiz)
    TextView _quiz;
    @BindView(R.id.ic_write)
    TextView _write;
    @BindView(R.id.ic_powerwords)
    TextView _powerwords;
    /**
     * Made visible when the provider returns no rows for this article. queryArticle hides it again
     * once data arrives after a sync.
     */
    @BindView(R.id.article_progress)
    CircularProgressBar articleProgress;

    @BindView(R.id.article_category)
    TextView _article_category;
    @BindView(R.id.article_date)
    TextView _article_date;
    @BindView(R.id.article_title)
    TextView _article_title;
    @BindView(R.id.article_author)
    TextView _article_author;

    @BindView(R.id.article_detail)
    LinearLayout article_detail;

    /**
     * Holds one TextView per paragraph, plus heading and image views. It is visible only while the
     * quiz or write panel is open, so select-paragraph questions can highlight and click whole
     * paragraphs.
     */
    @BindView(R.id.article_body_layout)
    LinearLayout _article_body_layout;
    /**
     * Shows the whole body as one spanned text. It carries annotation highlights, power-word
     * spans, image spans and text selection for new annotations, and it is visible whenever
     * neither the quiz nor the write panel is open.
     */
    @BindView(R.id.article_body_text)
    TextView _article_body_text;
    @BindView(R.id.article_copyright)
    TextView _article_copyright;
    @BindView(R.id.article_like_button)
    ImageView _article_like_button;
    @BindView(R.id.article_like)
    TextView _article_like;
    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;
    @BindView(R.id.article_bottom_padding)
    Space _article_bottom_padding;
    @BindView(R.id.article_font_layout)
    View _article_font;
    @BindView(R.id.article_like_layout)
    View _article_like_layout;

    /**
     * Lists the reading levels from highest to lowest. Its position is mapped to a row index
     * through mapLexile.
     */
    @BindView(R.id.lexile_spinner)
    Spinner _lexile_spinner;

    /**
     * Each pager stays null until onCreateViewPagers first runs. The write, annotation,
     * instructions and power-word activity pagers are created only when the user is signed in, and
     * the power-word pager only with a power-words license.
     */
    ViewPager quizViewPager, writeViewPager, instructionsViewPager, annotationViewPager, powerwordViewPager, pwActivityViewPager;
    /**
     * Dot indicator attached to the power-word pager each time showPowerwordPanel runs.
     */
    @BindView(R.id.powerword_indicator)
    CircleIndicator mIndictor;

    /**
     * Kept open after queryArticle because Quiz.setQuiz reads quiz rows from it later. The quiz
     * callbacks re-run queryArticle when it is null, and onDestroy closes it.
     */
    Cursor mCursor;
    /**
     * Set to null in onStop and onSaveInstanceState and created again in onRestart.
     * updateRecommended adds a recommendations fragment only while this is non-null, so no
     * fragment transaction is started while the activity is stopped.
     */
    RecommendFragment recommendFragment;
    /**
     * Start timestamp of the current reading interval. recordReadingTimer stores the interval up
     * to now and moves this start forward, so consecutive intervals never overlap.
     */
    String mReadintStartTime;
    /**
     * Timestamp taken each time the write editor reports a focus change.
     */
    String writeDateStarted;
    Quiz mQuiz;
    /**
     * Read from the launching intent and carried through saved state.
     */
    int mPosition;
    /**
     * Annotation highlight colors. TextSelection.getColorIndex maps a pen name to an index into
     * this array, and onChangeColor indexes it directly.
     */
    int[] mColors;
    /**
     * True when the activity was opened from a notification. The up button then starts the main
     * screen in a fresh task before finishing, and the flag is reset so this happens once.
     */
    private boolean isNotificationStart;
    /**
     * The isOn* flags record which bottom-panel content is showing. isBottomPanelOn returns true
     * if any is set, closeBottomPanel clears them, and the show and click handlers set them.
     */
    private boolean isOnWrite;
    private boolean isOnAnnotation;
    private boolean isOnQuiz;
    private boolean isOnInstructions;
    private boolean isOnPowerword;
    private boolean isOnPwActivity;

    /**
     * The panel's top coordinate, captured only when the slide offset lands exactly on 0 or 1. The
     * collapsed-state layout subtracts it so the visible pager fits the visible part of the panel.
     */
    public int panelPosition;
    /**
     * Header id of the article in the current language. onLanguageClick swaps it with
     * alter_articleHeaderId.
     */
    String articleHeaderId;
    /**
     * Header id of the same article in the other language. When it is null or empty, the language
     * toggle stays hidden.
     */
    String alter_articleHeaderId;
    String imageCaption;
    String imageUrl;
    /**
     * Header ids of recommended articles. updateRecommended stores only arrays of exactly three
     * ids, and this value is saved and restored with the instance state.
     */
    String[] headerIdsRecommended;
    /**
     * Id of the user's saved bookmark for this article. Null or "0" means the article is not
     * saved, which decides the bookmark icon and whether onClickLike deletes or posts.
     */
    String likeId;
    String likes;
    String title;
    String language;
    String category;
    String catColor;
    String publishedDate;
    /**
     * Article bodies, one per lexile level.
     */
    ArrayList<String> alBody;
    /**
     * The al* lists run in parallel. Index i describes the i-th distinct reading level in cursor
     * row order, and mLexileIndex selects the current level in all of them.
     */
    ArrayList<String> alTitle;
    ArrayList<String> alCopyright;
    ArrayList<String> alDate;
    ArrayList<String> alArticle;
    ArrayList<String> alAuthor;
    ArrayList<String> alLexile;
    ArrayList<String> alQuizId;
    ArrayList<String> alDefaultPromptId;
    ArrayList<String> absoluteUrls;
    /**
     * Row index into the al* lists for the level on screen. It differs from the spinner position,
     * which follows descending level order; mapLexile converts one into the other.
     */
    int mLexileIndex = 0;
    /**
     * Number of distinct level codes found by the last query. Duplicate rows are not counted.
     */
    int mTotalLexile = 0;
    /**
     * Tag of the paragraph currently highlighted for a select-paragraph question, or -1 when none.
     * closeBottomPanel resets it.
     */
    int mIndexParagraph = -1;

    /**
     * Non-cancelable indeterminate dialog shown while a submission or sync runs. The broadcast
     * receiver and the quiz sync callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Maps each article id to its markup ranges (kind, offset, length, and image source and alt).
     * populateArticle uses them to split and style the body text.
     */
    HashMap<String, ArrayList<Texture>> mapTexture;
    /**
     * Annotation threads keyed by offset * Conversation.INDEX_OFFSET + length, so each distinct
     * highlighted range has its own list of comments and replies.
     */
    HashMap<Integer, ArrayList<Conversation>> mapConversation;
    /**
     * Power words keyed by start offset in the body text. Being a TreeMap, its values iterate in
     * text order, which the power-word pager and getPwList rely on.
     */
    TreeMap<Integer, ArticleWord> mapArticleWord;
    /**
     * Maps a spinner position (levels in descending order) to the row index of that level in the
     * al* lists.
     */
    HashMap<Integer, Integer> mapLexile;
    /**
     * Annotation selections keyed by start offset. A NavigableMap so a tap can use floorEntry to
     * find the nearest annotation that starts at or before the tapped character.
     */
    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;
    /**
     * One [start, end] pair for every annotation row read from the database. The tap handler scans
     * it when the floorEntry lookup finds no covering selection.
     */
    ArrayList<Integer[]> listAnnotationRange;
    Snackbar snackbar, snackbarSubmit, snackbarLogin, mSnackbarOffline;
    /**
     * The infinitely repeating highlight animation started by animateSpan. It is ended before a
     * new one starts and when the panel closes.
     */
    private ObjectAnimator preObjectAnimator;
    /**
     * Question count returned by Quiz.setQuiz for the current level. showSnackbar compares the
     * unanswered count with it to detect an untouched quiz.
     */
    private int totalQuizQuestions;
    private int mMediumAnimationDuration;
    private int mLongAnimationDuration;

    /**
     * Lets ObjectAnimator drive the horizontal translation percentage of an AnimatedColorSpan.
     * animateSpan animates it from 0 to 100.
     */
    private static final Property<AnimatedColorSpan, Float> ANIMATED_COLOR_SPAN_FLOAT_PROPERTY
            = new Property<AnimatedColorSpan, Float>(Float.class, "ANIMATED_COLOR_SPAN_FLOAT_PROPERTY") {
        @Override
        public void set(AnimatedColorSpan span, Float value) {
            span.setTranslateXPercentage(value);
        }

        @Override
        public Float get(AnimatedColorSpan span) {
            return span.getTranslateXPercentage();
        }
    };

    /**
     * Receives every touch on the body text. Its listener turns confirmed single taps into
     * power-word or annotation panel openings.
     */
    private GestureDetectorCompat mDetector;
    /**
     * Previous scroll position from the last scroll event, restored when the body text regains
     * focus so focusing does not jump the page.
     */
    int mScrollY = 0;

    //Lexile Spinner
    ArrayList<Integer> sortLexile;
    /**
     * Distinct level codes as strings in cursor row order, so lexileSet.get(i) belongs to row
     * index i of the al* lists.
     */
    ArrayList<String> lexileSet;
    /**
     * Level code of the selected level: a three-character grade prefix followed by the lexile
     * digits. For example, grade "5" with lexile "820" gives "105820", and grade "11" with lexile
     * "1200" gives "1111200".
     */
    String mGradeLexile;

    /**
     * Registered for connectivity and Wi-Fi state actions in onResume and unregistered in onPause.
     */
    private NetworkChangeReceiver mNetworkReceiver = new NetworkChangeReceiver();

    /**
     * Listens for local "msg_sync" broadcasts and branches on the integer "msg_state" extra. The
     * branches are independent ifs, so one message can match at most its own block, and the
     * default of -1 matches none.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgState = intent.getIntExtra("msg_state", -1);

            // A signed-in user is sent back to onboarding
            if(msgState == 10 && AccountUtils.getSignInState(ArticleActivity.this)) {
                // The activity finishes after starting onboarding, so the article screen is not
                // left on the back stack for that account.
                Intent i = new Intent(ArticleActivity.this, OnboardingActivity.class);
                ArticleActivity.this.startActivity(i);
                finish();
            }

            // Update this current article in reader screen
            if (msgState == 4) {
                // msg_data holds the ids of updated items. Each quiz id of the loaded levels that
                // appears in the list triggers a full re-query, so two matching ids re-query
                // twice.
                ArrayList<String> alArticleId = intent.getStringArrayListExtra("msg_data");
                if (alArticleId == null || alArticleId.size() < 1)
                    return;
                for (String id : alQuizId) {
                    if (alArticleId.contains(id)) {
                        Log.d(TAG, "update quizId " + id);
                        queryArticle(articleHeaderId, mGradeLexile);
                    }
                }

            }

            // Write screen. Submit success and failure.
            if (msgState == 7 || msgState == 8) {
                // Every submit result first drops the progress dialog. The pager is refreshed only
                // if the write panel is actually on screen, so its fragment rebinds to the stored
                // answer.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isOnWrite && (writeViewPager != null) && (writeViewPager.isShown())) {
                    if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER) {

                        if (msgState == 8) {
                            Snackbar.make(mLayout, R.string.write_submit_error, Snackbar.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ArticleActivity.this, R.string.write_teacher_draft_saved, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Refreshing the adapter makes the write fragment reload and show the saved
                    // state after submission.
                    PagerAdapter adapter = writeViewPager.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }

            // Write screen. Save as draft.
            if (msgState == 12 || msgState == 13) {
                // The toast appears only when the dialog was showing, which limits it to saves
                // started on this screen.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    Toast.makeText(ArticleActivity.this, R.string.write_draft_saved, Toast.LENGTH_SHORT).show();
                }
                if (writeViewPager != null) {
                    PagerAdapter adapter = writeViewPager.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }

            // PowerWord Activity Fragment . submit success or failure
            if (msgState == 22 || msgState == 23) {
                // The power-word activity fragment is looked up by the tag FragmentPagerAdapter
                // gives position 0 of pwactivity_viewpager.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isOnPwActivity && (pwActivityViewPager != null) && (pwActivityViewPager.isShown())) {
                    PwActivityFragment f = (PwActivityFragment) getSupportFragmentManager().
                            findFragmentByTag("android:switcher:" + R.id.pwactivity_viewpager + ":0");

                    // With a live fragment, state 22 switches it to its answer view.
                    if (f != null && msgState == 22) {
                        if (msgState == 22) {
                            f.showAnswerView();
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ArticleActivity.this, R.style.AppTheme_Light_Dialog);
                            alertDialog.setTitle("Error");
                            alertDialog.setMessage("There was a problem submitting your answer. Please try again.");
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            alertDialog.show();
                        }
                    }

                }

            }

            // Current article sync completed
            if ((msgState == 15)) {
                // Re-querying picks up the freshly synced rows, replaces the parallel lists and
                // rebuilds the spinner.
                Log.d(TAG, "------ MSG_CURRENT_ARTICLE_SYNC_COMPLETED");
                // Populate article after sync successfully.
                queryArticle(articleHeaderId, mGradeLexile);

                // Follow-up syncs run only online and signed in. Annotation sync is for students
                // and only once an article id is known.
                if (NetUtil.isOnline(ArticleActivity.this)) {
                    if (AccountUtils.getSignInState(ArticleActivity.this)) {
                        if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_STUDENT && !getArticleId().isEmpty()) {
                            new AnnotationSync(ArticleActivity.this).sync(getArticleId());
                        }
                        new PromptSync(ArticleActivity.this).sync();
                        new ConstructedAnswerSync(ArticleActivity.this).sync();
                    }
                }
                // Populate paragraphs when article sync completed.
                mLexileIndex = getIndexByLexile(mGradeLexile);
                if (alBody != null)
                    populateArticle(alBody.get(mLexileIndex), 0);
            }


            // To handle annotationSync

            if ((msgState == 16)) {
                // Redrawing the body runs populateAnnotation again, which reloads annotation rows
                // from the database and repaints their highlights.
                Log.d(TAG, "------ MSG_ANNOTATION_SYNC_COMPLETED");
                // Populate article after sync successfully.
                if (alBody != null && !alBody.isEmpty())
                    populateArticle(alBody.get(mLexileIndex), 0);

                // The annotation pager is refreshed only if it exists and an article body is
                // loaded.
                if (alBody != null && !alBody.isEmpty() && annotationViewPager != null)
                    annotationViewPager.getAdapter().notifyDataSetChanged();


                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Open a different article
            if (msgState == 24) {
                // An id of 0 means no article was sent. Otherwise OpenArticle runs on its own
                // thread to prepare and start the other article. The panel and progress dialog are
                // cleared either way.
                int articleId = intent.getIntExtra("articleId", 0);
                if(articleId != 0) {
                    Thread thread = new Thread(new OpenArticle(getApplicationContext(), String.valueOf(articleId)));
                    thread.start();
                }
                if (isBottomPanelOn()) {
                    closeBottomPanel();
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Reads the article identity from the intent or from saved state, sets up the header,
     * scrolling, panel and dialogs, starts the header sync and loads whatever the provider already
     * holds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // ButterKnife.bind must follow setContentView, because it resolves the @BindView fields
        // from the inflated layout.
        setContentView(R.layout.article_and_panel);
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.up_arrow);
        mFabToolbar.setFab(mFab);
        // The icon views show font glyphs, so they need this icon font to render as symbols
        // instead of letters.
        _write.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        _quiz.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        _powerwords.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));

        mColors = getResources().getIntArray(R.array.annotation_colors);

        // A fresh launch reads the intent extras; a recreation reads the same keys written by
        // onSaveInstanceState. publishedDate and the notification flag come only from the intent,
        // while the recommended ids come only from the bundle.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            articleHeaderId = intent.getStringExtra("articleHeaderId");
            alter_articleHeaderId = intent.getStringExtra("alterArticleHeaderId");
            language = intent.getStringExtra("language");
            title = intent.getStringExtra("title");
            imageUrl = intent.getStringExtra("imageUrl");
            mGradeLexile = intent.getStringExtra("grade_lexile");
            category = intent.getStringExtra("category");
            catColor = intent.getStringExtra("catColor");
            imageCaption = intent.getStringExtra("imageCaption");
            likeId = intent.getStringExtra("likeId");
            likes = intent.getStringExtra("likes");

            publishedDate = intent.getStringExtra("published_date");

            mPosition = intent.getIntExtra("position", 0);
            isNotificationStart = intent.getBooleanExtra("notification", false);

        } else {
            articleHeaderId = savedInstanceState.getString("articleHeaderId");
            alter_articleHeaderId = savedInstanceState.getString("alterArticleHeaderId");
            language = savedInstanceState.getString("language");
            title = savedInstanceState.getString("title");
            imageUrl = savedInstanceState.getString("imageUrl");
            mGradeLexile = savedInstanceState.getString("grade_lexile");
            category = savedInstanceState.getString("category");
            catColor = savedInstanceState.getString("catColor");
            imageCaption = savedInstanceState.getString("imageCaption");
            likeId = savedInstanceState.getString("likeId");
            likes = savedInstanceState.getString("likes");

            mPosition = savedInstanceState.getInt("position", 0);
            headerIdsRecommended = savedInstanceState.getStringArray("recommended");
        }

        if (articleHeaderId == null || articleHeaderId.isEmpty()) {
            finish();
        }

        TrackingManager.trackPageView("article");
        TrackingManager.trackPageView("hId_" + articleHeaderId);

        // The bookmark state is drawn from likeId before any sync. onClickLike and
        // updateLikeStatus later flip it.
        if (likeId == null || likeId.equals("0") ) {
            _article_like_button.setBackgroundResource(R.drawable.ic_bookmark_border);
            _article_like.setText("Save");
            _article_like.setTextColor(getResources().getColor(R.color.dark_grey));
        }
        else {
            _article_like_button.setBackgroundResource(R.drawable.ic_bookmark);
            _article_like.setText("Saved");
            _article_like.setTextColor(getResources().getColor(R.color.primary));
        }

        _article_like_layout.setClickable(true);
        _article_like.setClickable(true);

        // The category label is upper-cased and bold, and it is tinted with the category color
        // when one was passed.
        _article_category.setText(category.toUpperCase());
        _article_category.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (catColor != null) {
            _article_category.setTextColor(ColorStateList.valueOf(Color.parseColor(catColor)));
        }

        _article_title.setText(title);
        // A single space is set as the collapsing toolbar title so no article title text shows in
        // the bar. The panel handlers set the same value again.
        collapsingToolbar.setTitle(" ");

        ImageView imageView = (ImageView) findViewById(R.id.image);
        if (catColor != null) {
            imageView.setBackgroundColor(Color.parseColor(catColor));
        }
        // Glide loads the banner with a crossfade and shows the article placeholder both while
        // loading and on error.
        Uri img_uri = Uri.parse(imageUrl);
        GlideApp.with(this)
                .load(img_uri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.placeholder_articles)
                .error(R.drawable.placeholder_articles)
                .into(imageView);

        // The long duration is used for fading the article out in crossfade, the medium one for
        // fading it back in.
        mLongAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);

        mMediumAnimationDuration = getResources().getInteger(
                android.R.integer.config_mediumAnimTime);

        // Any touch-down or move slides the FAB back in. Returning false leaves the touch to the
        // scroll view, so scrolling still works.
        mScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mFabToolbar.slideInFab();
                }
                return false;
            }
        });

        // Reaching the maximum scroll position calls onFabClick. For example, with content 3000 px
        // tall and a 1200 px viewport, this fires at scrollY 1800, unless a bottom panel is
        // already on.
        mScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // reaching the bottom of the article opens the bottom panel
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) && !isBottomPanelOn()) {
                    onFabClick();
                }
                // The previous scroll position is kept so the focus listener in populateArticle
                // can restore it.
                mScrollY = oldScrollY;
            }
        });

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog).create();

        // Records the panel's top edge only at the fully collapsed or fully expanded offsets;
        // intermediate slide offsets are ignored.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                if (Float.compare(slideOffset, 0.0f) == 0) {
                    panelPosition = panel.getTop();
                } else if (Float.compare(slideOffset, 1.0f) == 0) {
                    panelPosition = panel.getTop();
                }
            }

            // Resizes the visible pager whenever the panel changes state. Expanded uses the full
            // panel height below the pager's top. Collapsed also subtracts panelPosition: a 1600
            // px panel with panelPosition 900 and pager top 120 gives a 580 px pager.
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    _size_window_quiz.setImageResource(R.drawable.ic_action_drag_down);
                    mLayout.setTouchEnabled(true);
                    // When the quiz panel is expanded, the progress or submit snackbar is shown or
                    // refreshed.
                    if (isOnQuiz) {
                        params.height = panel.getHeight() - quizViewPager.getTop();
                        showSnackbar();
                    } else if (isOnWrite) {
                        // Expanding the write panel asks for the soft keyboard and reveals the
                        // fragment's bottom padding, so the editor is not hidden behind the
                        // keyboard.
                        params.height = panel.getHeight() - writeViewPager.getTop();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(writeViewPager, InputMethodManager.SHOW_IMPLICIT);

                        View padding_bottom = writeViewPager.getChildAt(0).findViewById(R.id.write_padding_bottom);
                        if (padding_bottom != null) {
                            padding_bottom.setVisibility(View.VISIBLE);
                        }
                    } else if (isOnAnnotation) {
                        params.height = panel.getHeight() - annotationViewPager.getTop();
                    } else if (isOnInstructions) {
                        params.height = panel.getHeight() - instructionsViewPager.getTop();
                    } else if (isOnPwActivity) {
                        params.height = panel.getHeight() - pwActivityViewPager.getTop();
                        // Expanding the power-word activity panel tells its fragment to show its
                        // button; collapsing hides it again.
                        PwActivityFragment fragment = (PwActivityFragment) getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:" + R.id.pwactivity_viewpager + ":0");
                        if (fragment != null) {
                            fragment.showButton(true);
                        }
                    }

                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // Collapsing the quiz shows the submit snackbar only when every question is
                    // answered, and dismisses any snackbar otherwise.
                    _size_window_quiz.setImageResource(R.drawable.ic_action_drag_up);
                    if (isOnQuiz) {
                        params.height = panel.getHeight() - panelPosition - quizViewPager.getTop();
                        if (mQuiz.getNeedAnswered() == 0) {
                            showSnackbar();
                        } else {
                            dismissSnackbar();
                        }
                    } else if (isOnWrite) {
                        params.height = panel.getHeight() - panelPosition - writeViewPager.getTop();
                        View padding_bottom = writeViewPager.getChildAt(0).findViewById(R.id.write_padding_bottom);
                        if (padding_bottom != null) {
                            padding_bottom.setVisibility(View.GONE);
                        }
                    } else if (isOnAnnotation) {
                        params.height = panel.getHeight() - panelPosition - annotationViewPager.getTop();
                    } else if (isOnPowerword) {
                        // The power-word panel gets a fixed header color, hides its resize icon
                        // and turns off dragging, so it stays at the collapsed height.
                        _panel_title.setBackgroundColor(0xFF49B471);
                        _size_window_quiz.setVisibility(View.GONE);
                        params.height = panel.getHeight() - panelPosition - annotationViewPager.getTop();
                        mLayout.setTouchEnabled(false);
                    } else if (isOnInstructions) {
                        params.height = panel.getHeight() - panelPosition - instructionsViewPager.getTop();
                    } else if (isOnPwActivity) {
                        params.height = panel.getHeight() - panelPosition - pwActivityViewPager.getTop();
                        PwActivityFragment fragment = (PwActivityFragment) getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:" + R.id.pwactivity_viewpager + ":0");
                        if (fragment != null) {
                            fragment.showButton(false);
                        }
                    }
                } else {
                    // Any other state, such as dragging or anchored, gives the pager the full
                    // height below its top and hides the keyboard for the editable panels.
                    if (isOnQuiz) {
                        params.height = panel.getHeight() - quizViewPager.getTop();
                    } else if (isOnWrite) {
                        params.height = panel.getHeight() - writeViewPager.getTop();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(writeViewPager.getWindowToken(), 0);
                    } else if (isOnAnnotation) {
                        params.height = panel.getHeight() - annotationViewPager.getTop();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(annotationViewPager.getWindowToken(), 0);
                    } else if (isOnPwActivity) {
                        params.height = panel.getHeight() - pwActivityViewPager.getTop();
                    } else if (isOnPowerword) {
                        params.height = panel.getHeight() - powerwordViewPager.getTop();
                    } else if (isOnInstructions) {
                        params.height = panel.getHeight() - instructionsViewPager.getTop();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(instructionsViewPager.getWindowToken(), 0);
                    }
                }
                // Only the pager of the active panel receives the new size. The power-word pager
                // is left at its own layout.
                params.width = panel.getWidth();
                if (isOnQuiz) {
                    quizViewPager.setLayoutParams(params);
                } else if (isOnWrite) {
                    writeViewPager.setLayoutParams(params);
                } else if (isOnAnnotation) {
                    annotationViewPager.setLayoutParams(params);
                } else if (isOnPowerword) {
                    // the powerword pager keeps its layout
                } else if (isOnInstructions) {
                    instructionsViewPager.setLayoutParams(params);
                } else if (isOnPwActivity) {
                    pwActivityViewPager.setLayoutParams(params);
                }
            }


        });

        // The panel starts hidden; the panel openers set it to collapsed or expanded.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        // Tapping the faded area over the article collapses the panel instead of closing it.
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // Non-cancelable, so the user waits until a receiver branch or sync callback dismisses it.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Online, the header sync fetches fresh article data in the background. Offline, only what
        // the provider already holds is shown.
        boolean isStudent = AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT;
        if (NetUtil.isOnline(this)) {
            new ArticleHeaderSync(this).sync(articleHeaderId, language, isStudent);
        }

        recommendFragment = new RecommendFragment();

        // Created once here and shown by the assign button when there is no connection.
        mSnackbarOffline = Snackbar.make(mLayout, R.string.review_offline, Snackbar.LENGTH_LONG);

        // If the provider has no rows yet, this leaves the progress bar showing and the controls
        // disabled until a later broadcast re-queries.
        queryArticle(articleHeaderId, mGradeLexile);

        // Runs after queryArticle so getArticleId returns the id of the selected level rather than
        // an empty string.
        if (AccountUtils.getSignInState(this) && (AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) && NetUtil.isOnline(this) && !getArticleId().isEmpty()) {
            String syncDate = AccountUtils.getSyncDate(this);
            // Sync student-article
            new StudentArticleSync(this).post(getArticleId(), syncDate);
        }

        // Created after the first queryArticle. That call's onCreateActionBar therefore sees null
        // and hides the power-word button; later calls see the map filled by populatePowerwords.
        mapArticleWord = new TreeMap<>();

        // Reading time is counted from here until the next recordReadingTimer call.
        mReadintStartTime = DateFormatter.getTimestamp();

        HashMap<String, String> event = new HashMap<>();
        event.put("article_header_id", articleHeaderId);
        event.put("article_id", getArticleId());
        TrackingManager.trackEvent("article_opened", event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for the whole activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back closes an open bottom panel first and leaves the activity only when no panel is on.
        if (isBottomPanelOn()) {
            closeBottomPanel();
        } else {
            super.onBackPressed();
        }
    }

  /**
   * Rebuilds the spinner and navigation listeners, updates the language toggle and the icon
   * colors, then expands the FAB into its toolbar. The language button shows the code of the other
   * language and appears only when an alternate header exists.
   */
  @OnClick(R.id.fab) void onFabClick() {
    onCreateActionBar();

    if (alter_articleHeaderId != null && !alter_articleHeaderId.isEmpty()) {
      View navLanguage = mFabToolbar.findViewById(R.id.nav_language);
      TextView languageText = (TextView) mFabToolbar.findViewById(R.id.text_language);
      navLanguage.setVisibility(View.VISIBLE);
      if (language.equals("en")) {
        languageText.setText("ES");
      } else {
        languageText.setText("EN");
      }
    }

    updateQuizButton();

    // Write and power-word icons turn green only for students who have already submitted for this
    // article id.
    if (isWriteSubmitted() && AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) {
      _write.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
    } else {
      _write.setTextColor(Color.WHITE);
    }

    if (isPwSubmitted() && AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) {
      _powerwords.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
    } else {
      _powerwords.setTextColor(Color.WHITE);
    }

    TrackingManager.trackEvent("article_fab_click");
    mFabToolbar.expandFab();
  }

  /**
   * Redraws the body so font size and annotation changes made elsewhere show up, refreshes
   * recommendations, and re-registers the receivers removed in onPause.
   */
  @Override protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();

    if (alBody != null && !alBody.isEmpty()) {
      populateArticle(alBody.get(mLexileIndex), 0);
      updateRecommended(headerIdsRecommended);
    }

    if (MyApp.mTts != null) {
      // onDone is reported off the UI thread, so stopping speech and refreshing the power-word
      // pager is posted back with runOnUiThread.
      MyApp.mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onDone(String utteranceId) {
          Log.d(TAG, "tts: onDone");
          runOnUiThread(new Runnable() {
            @Override public void run() {
              OnSpeakStop();
            }
          });
        }

        @Override public void onError(String utteranceId) {
          Log.d(TAG, "tts: error");
        }

        @Override public void onStart(String utteranceId) {
          Log.d(TAG, "tts: start");
        }
      });
    }

    // Paired with the unregister call in onPause, so sync messages arrive only while the activity
    // is in the foreground.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(mMessageReceiver, new IntentFilter("msg_sync"));

    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    filter.addAction("android.net.wifi.STATE_CHANGE");
    registerReceiver(mNetworkReceiver, filter);

    // Signed-out readers of an article outside the latest published set see a sign-in overlay. The
    // toolbar stops collapsing, the FAB is hidden and the scroll view swallows every touch, so the
    // body cannot be scrolled.
    if (!AccountUtils.getSignInState(this) && !DateFormatter.isLatestPublished(publishedDate)) {
      findViewById(R.id.need_signin_view).setVisibility(View.VISIBLE);
      ((AppBarLayout.LayoutParams) findViewById(R.id.collapsing_toolbar).getLayoutParams())
          .setScrollFlags(0);
      // Block scrolling of the article body
      mScroll.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
      mFab.setVisibility(View.GONE);
      if (snackbar != null && snackbar.isShown()) {
        snackbar.dismiss();
      }
      // The indefinite snackbar stays until dismissed and links to onboarding. An earlier one is
      // dismissed first so they don't stack.
      snackbar = Snackbar.make(mScroll, R.string.only_limit_visible, Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.sign_in_nor_sign_up, new View.OnClickListener() {
            @Override public void onClick(View view) {
              TrackingManager.trackEvent("signin_from_limit3");
              Intent intent = new Intent(ArticleActivity.this, OnboardingActivity.class);
              startActivity(intent);
            }
          });
      snackbar.show();
    }
  }

  @Override protected void onRestart() {
    Log.d(TAG, "onRestart");
    super.onRestart();
    // Recreated because onStop set it to null; without it updateRecommended would skip adding
    // recommendations after returning.
    recommendFragment = new RecommendFragment();
  }

  /**
   * Stores the reading time up to now, stops speech and unregisters both receivers registered in
   * onResume.
   */
  @Override protected void onPause() {
    Log.d(TAG, "onPause");

    super.onPause();
    recordReadingTimer();
    if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
      MyApp.mTts.stop();
    }

    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    unregisterReceiver(mNetworkReceiver);
  }

  /**
   * Dropping the fragment reference keeps updateRecommended from committing transactions while
   * stopped.
   */
  @Override protected void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
    recommendFragment = null;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Reading time is stored before either closing a panel or leaving, so neither path loses
        // the interval.
        recordReadingTimer();
        if (isBottomPanelOn()) {
          // if bottom panel is on, have the up button close it instead
          closeBottomPanel();
          return true;
        }
        // When opened from a notification there is no main screen underneath, so one is started in
        // a new cleared task before this activity finishes.
        if (isNotificationStart) {
          TrackingManager.trackEvent("main_from_article_notification");
          Intent intent = new Intent(this, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          isNotificationStart = false;
          startActivity(intent);
        }

        finish();
        return true;
      case R.id.instructions_button:
        onClickArticleInstructions();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Releases the quiz and the cursor kept open for it, stops speech and flushes pending tracking
   * events.
   */
  @Override protected void onDestroy() {
    Log.d(TAG, "onDestroy");
    super.onDestroy();

    if (mQuiz != null) {
      mQuiz.clean();
      mQuiz = null;
    }

    if (mCursor != null) {
      mCursor.close();
      mCursor = null;
    }

    if (MyApp.mTts != null) {
      MyApp.mTts.stop();
    }
    TrackingManager.flush();
  }

  /**
   * A null level lets queryArticle choose the default level itself.
   */
  private void queryArticle(String headId) {
    queryArticle(headId, null);
  }

  /**
   * Queries all stored versions of the article for the user's soft grade. It fills the per-level
   * lists with one entry per distinct level code, orders the codes from highest to lowest, picks
   * the current level and loads its quiz. It also starts the write-status refresh, loads the
   * markup ranges and rebuilds the spinner.
   */
  private void queryArticle(String headId, String lexile) {

    if (headId == null || headId.isEmpty()) {
      Log.e(TAG, "queryArticle with wrong headId!!!!");
      this.finish();
    }

    Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getArticle");
    mCursor = getContentResolver().query(uri, null, null, new String[] {
        AccountUtils.getSoftGrade(this), headId
    }, null);

    // No rows means the article is not stored yet. The progress bar shows and the like, font and
    // FAB controls stop responding until a later re-query finds data.
    if (mCursor == null || mCursor.getCount() < 1) {
      if (mCursor != null) {
        mCursor.close();
        mCursor = null;
      }

      articleProgress.setVisibility(View.VISIBLE);
      _article_like_layout.setClickable(false);
      _article_like.setClickable(false);
      _article_font.setClickable(false);
      mFab.setClickable(false);

    } else {

      articleProgress.setVisibility(View.GONE);
      mFab.setClickable(true);
      _article_like_layout.setClickable(true);
      _article_like.setClickable(true);
      _article_font.setClickable(true);

      // The lists are recreated on each call, so a re-query replaces the previous levels rather
      // than appending to them.
      alArticle = new ArrayList<>();
      alDefaultPromptId = new ArrayList<>();
      alTitle = new ArrayList<>();
      alBody = new ArrayList<>();
      alAuthor = new ArrayList<>();
      alDate = new ArrayList<>();
      alCopyright = new ArrayList<>();
      alLexile = new ArrayList<>();
      alQuizId = new ArrayList<>();
      absoluteUrls = new ArrayList<>();
      sortLexile = new ArrayList<>();

      HashMap<Integer, Integer> mapLexileTemp = new HashMap<>();
      mapLexile = new HashMap<>();

      int totalArticles =
          mCursor.getCount();  // May not be the actual number of different levels.
      lexileSet = new ArrayList<>();

      int cnt = 0;
      for (int i = 0; i < totalArticles; i++) {

        String lexileLevel = mCursor.getString(mCursor.getColumnIndex("lexileLevel"));
        String gradeLevel = mCursor.getString(mCursor.getColumnIndex("gradeLevel"));
        // The code starts as "100" when the row has no grade. A one-digit grade gets prefix "10" +
        // grade and a two-digit grade gets "1" + grade, so every prefix is three characters: grade
        // "7" gives "107", grade "12" gives "112".
        String lexilefromDb = "100";
        // When the grade level is 9-12, the width of it will be 2, so we need to handle it like that
        if (gradeLevel != null && !gradeLevel.isEmpty()) {
          if (gradeLevel.length() == 1) {
            lexilefromDb = "10" + gradeLevel;
          } else {
            lexilefromDb = "1" + gradeLevel;
          }
        }
        // A row whose level code was already seen is skipped. moveToNext runs before continue so
        // the cursor still advances, and cnt is not incremented, so list indexes stay dense.
        if (!lexileSet.contains(lexilefromDb + lexileLevel)) {

          lexileSet.add(lexilefromDb + lexileLevel);
        } else {

          mCursor.moveToNext();
          continue;
        }

        String articleId = mCursor.getString(mCursor.getColumnIndex("articleId"));

        // With no requested level, the level whose grade equals the user's grade becomes the
        // default. If several rows match, the last one wins.
        if (mGradeLexile == null || mGradeLexile.isEmpty()) {

          String myGradeLevel = mCursor.getString(mCursor.getColumnIndex("myGrade"));
          if (gradeLevel != null && myGradeLevel != null && gradeLevel.equals(myGradeLevel)) {
            mGradeLexile = lexilefromDb + lexileLevel;
          }
        }

        alArticle.add(articleId);
        alDefaultPromptId.add(
            mCursor.getString(mCursor.getColumnIndex("constructedResponseDefaultPromptId")));
        alTitle.add(mCursor.getString(mCursor.getColumnIndex("title")));

        // The caption is trimmed and the image credit is appended after a space. The field is
        // overwritten on each distinct row, so it ends with the last row's values.
        int index = mCursor.getColumnIndex("imageCredit");
        String image = mCursor.getString(index);
        if (image == null || image.isEmpty()) image = "";
        index = mCursor.getColumnIndex("imageCaption");
        imageCaption = mCursor.getString(index);
        imageCaption = imageCaption != null && !imageCaption.isEmpty() ? imageCaption.trim() : "";
        imageCaption = imageCaption + " " + image;

        alBody.add(mCursor.getString(mCursor.getColumnIndex("text")));
        alAuthor.add(mCursor.getString(mCursor.getColumnIndex("authorDisplayName")));

        String date = mCursor.getString(mCursor.getColumnIndex("datePublished"));
        alDate.add(DateFormatter.getMMDDYYYYDate(date));

        String copyRight = mCursor.getString(mCursor.getColumnIndex("copyright"));
        if (copyRight == null || copyRight.isEmpty()) copyRight = "";
        alCopyright.add(copyRight);
        absoluteUrls.add(mCursor.getString(mCursor.getColumnIndex("absoluteUrl")));

        // The code goes in both as an integer for sorting and into a code-to-row-index map, so a
        // sorted position can later be traced back to its row.
        sortLexile.add(Integer.valueOf(lexilefromDb + lexileLevel));
        mapLexileTemp.put(Integer.valueOf(lexilefromDb + lexileLevel), cnt);
        alQuizId.add(mCursor.getString(mCursor.getColumnIndex("quizId")));
        cnt++;
        mCursor.moveToNext();
      }

      mTotalLexile = lexileSet.size();

      // Codes are compared as integers. With the same number of digits the grade prefix dominates,
      // so 1111200, 105820 and 104900 sort in that order from highest to lowest.
      Collections.sort(sortLexile, Collections.reverseOrder());
      // A requested level that is no longer offered falls back to a level with the same
      // three-character grade prefix. For example, "105820" becomes "105790" if that is present;
      // the last match in lexileSet order wins, and with no match the value is kept.
      if (mGradeLexile != null && !lexileSet.contains(mGradeLexile)) {
        String gradeLevel = mGradeLexile.substring(0, 3);
        for (String item : lexileSet) {
          if (item.startsWith(gradeLevel)) {
            mGradeLexile = item;
          }
        }
      }

      Integer[] keyNUll = new Integer[0];
      Object keys[] = sortLexile.toArray(keyNUll);
      // Position i in descending order maps to the row index of that code, and the label is the
      // code with its grade prefix removed plus "L". For example, 105820 becomes "105820L", then
      // "820L".
      for (int i = 0; i < mTotalLexile; i++) {

        mapLexile.put(i, mapLexileTemp.get(Integer.valueOf(keys[i].toString())));
        String levelStr = keys[i].toString() + "L";
        levelStr = levelStr.substring(3);
        alLexile.add(levelStr);
      }
      // The highest level's label is replaced by a fixed string when there is more than one level.
      if (mTotalLexile > 1) {
        alLexile.set(0, getString(R.string.max_levile));
      }

      // Without a requested level, the default chosen above is used; failing that, the last sorted
      // key, which is the lowest code. This also stores the choice in mGradeLexile.
      if (lexile == null || lexile.isEmpty()) {

        mGradeLexile = mGradeLexile != null && !mGradeLexile.isEmpty() ? mGradeLexile
            : String.valueOf(keys[keys.length - 1]);
        lexile = mGradeLexile;
      }

      mLexileIndex = getIndexByLexile(lexile);

      // A new Quiz is made on every query. setQuiz loads the current level's questions from
      // mCursor, and a null quiz id leaves it empty with the count unchanged.
      mQuiz = new Quiz();
      if (alQuizId.get(mLexileIndex) != null) {
        totalQuizQuestions = mQuiz.setQuiz(mCursor, alQuizId.get(mLexileIndex));
      }
      // Runs on a background thread, so the write-submitted state may not be ready when the icons
      // are first colored.
      refreshWriteSubmitted(alArticle);
      // Loads markup for every level's article id at once, so switching level does not need
      // another query.
      mapTexture = TextureUtils.queryTexture(this, alArticle);
      // Rebuilds the spinner from the new level labels and re-attaches the navigation button
      // listeners.
      onCreateActionBar();

      _article_author.setText(getString(R.string.by, alAuthor.get(mLexileIndex)));
      _article_date.setText(alDate.get(mLexileIndex));
    }
  }

  private int getIndexByPosition(int position) {

    // Converts a spinner position to a row index. Before the first successful query there is no
    // map and 0 is returned.
    if (mapLexile != null) {
      return mapLexile.get(position);
    } else {
      return 0;
    }
  }

  private int getIndexByLexile(String mLanguage) {

    // Parses the level code, finds its position in the descending list and maps that to a row
    // index. For example, with sortLexile [1111200, 105820], "105820" is position 1, so the result
    // is mapLexile.get(1). An unknown code, or no loaded levels, gives 0.
    int index = 0;
    if (mLanguage != null && sortLexile != null && sortLexile.contains(Integer.valueOf(mLanguage))) {
      index = getIndexByPosition(sortLexile.indexOf(Integer.valueOf(mLanguage)));
    }
    return index;
  }

  private int getPositionByLexile(String mLanguage) {
    // Returns the spinner position of a level code, or 0 when the code is not among the loaded
    // levels.
    int positon = 0;
    if (mLanguage != null && sortLexile != null &&  sortLexile.contains(Integer.valueOf(mLanguage))) {
      positon = sortLexile.indexOf(Integer.valueOf(mLanguage));
    }
    return positon;
  }

  public void onClickLike(View v) {
    // Tracking happens before the checks, so blocked taps are still counted.
    TrackingManager.trackPageView("article_liked");
    TrackingManager.trackEvent("article_liked");
    if (isBottomPanelOn()) return;

    if (!NetUtil.isOnline(this)) {
      AlertDialog.Builder alertDialogBuilder =
          new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
      alertDialogBuilder.setTitle(R.string.no_connection_title);
      alertDialogBuilder.setMessage(R.string.no_connection_details);
      alertDialogBuilder.setPositiveButton(R.string.no_connection_ok, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {

        }
      });
      alertDialogBuilder.show();
      return;
    }
    // Saving requires a signed-in account with both a user name and a profile id; otherwise a
    // sign-in dialog is shown.
    if (!AccountUtils.getSignInState(this)
        || AccountUtils.getUserName(this) == null
        || AccountUtils.getProfileId(this) == null) {

      ShowDialog.showSignInDialog(this, getString(R.string.no_signin_like));
      return;
    }

    int likeCount = 0;
    if (likes != null && !likes.isEmpty()) {
      likeCount = Integer.valueOf(likes);
    }

    // The icon and label switch right away, before the server replies. A non-zero likeId deletes
    // that bookmark; otherwise a new one is posted for the current level's article id.
    if (likeId != null && !likeId.equals("0")) {
      _article_like_button.setBackgroundResource(R.drawable.ic_bookmark_border);
      _article_like.setText("Save");
      _article_like.setTextColor(getResources().getColor(R.color.dark_grey));
      new ArticleLikeSync(this).delete(Integer.valueOf(likeId), Integer.valueOf(articleHeaderId));
    } else {
      _article_like_button.setBackgroundResource(R.drawable.ic_bookmark);
      _article_like.setText("Saved");
      _article_like.setTextColor(getResources().getColor(R.color.primary));
      if (getArticleId() != null && !getArticleId().isEmpty()) {
        new ArticleLikeSync(this).post(Integer.valueOf(getArticleId()));
      }
    }

    // Both controls stay disabled until updateLikeStatus re-enables them, so a second tap cannot
    // send a duplicate request.
    _article_like_layout.setClickable(false);
    _article_like.setClickable(false);
  }

  public void onClickBannerImage(View view) {
    TrackingManager.trackEvent("banner_image_view");
    if (imageUrl == null || imageUrl.isEmpty()) {
      Log.d(TAG, "imageUrl is empty");
      return;
    }
    if (isBottomPanelOn()) return;

    // Replaces the stored image address with a full-screen variant built from the header id and
    // the screen width; the photo screen then receives that address and the caption.
    imageUrl = "https://media.example/v1/image/" + articleHeaderId + "?image_size=" + UIUtils.getScreenWidth();

    Intent intent = new Intent (this, PhotoActivity.class);
    intent.putExtra("imageUrl", imageUrl);
    intent.putExtra("imageCaption", imageCaption);

    startActivity(intent);
  }

    /**
     * Fades the article out, switches to the selected lexile level and fades it back in.
     */
    private void crossfade(final int position) {

        // Level changes are ignored while a panel is open, so content behind a quiz or annotation
        // cannot change.
        if (isBottomPanelOn()) { // disable spinner/tab on bottom panel
            return;
        }

        // Fades the article out over the long duration and swaps the content only when the fade
        // ends, so the change is never visible half-drawn.
        mScroll.animate()
                .alpha(0f)
                .setDuration(mLongAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mScroll.setVisibility(View.GONE);

                        // A position of -1, used by the language switch, leaves the spinner and
                        // index alone because the caller already set mLexileIndex.
                        if (position >= 0) {
                            _lexile_spinner.setSelection(position);
                            mLexileIndex = getIndexByPosition(position);
                        }

                        // Annotation maps belong to the previous article id. Clearing them stops
                        // old highlights from being drawn on the new level before populateArticle
                        // reloads them.
                        if (mapAnnotation != null) {
                            mapAnnotation.clear();
                        }
                        if (mapConversation != null) {
                            mapConversation.clear();
                        }

                        // For the new level's article id, students post their reading record and
                        // any signed-in user re-syncs annotations.
                        if (AccountUtils.getSignInState(ArticleActivity.this) && NetUtil.isOnline(ArticleActivity.this) && !getArticleId().isEmpty()) {

                            String strsyncDate = AccountUtils.getSyncDate(ArticleActivity.this);

                            // post student article data
                            if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_STUDENT) {

                                StudentArticleSync mArticleSync = new StudentArticleSync(ArticleActivity.this);
                                mArticleSync.post(getArticleId(), strsyncDate);
                            }

                            // sync annotations with server
                            AnnotationSync mAnnotationSync = new AnnotationSync(ArticleActivity.this);
                            mAnnotationSync.sync(getArticleId());

                        }

                        title = alTitle.get(mLexileIndex);
                        // set title/author/date/body
                        _article_title.setText(title);
                        _article_author.setText(getString(R.string.by, alAuthor.get(0)));
                        _article_date.setText(alDate.get(0));

                        // Rebuilds the body and its spans for the new level before the fade-in
                        // starts.
                        populateArticle(alBody.get(mLexileIndex), 0);

                        _article_author.setText(getString(R.string.by, alAuthor.get(mLexileIndex)));
                        _article_date.setText(alDate.get(mLexileIndex));

                        // fade in
                        mScroll.setAlpha(0f);
                        mScroll.setVisibility(View.VISIBLE);
                        mScroll.scrollTo(0, 0); // always start from beginning

                        mScroll.animate()
                                .alpha(1f)
                                .setDuration(mMediumAnimationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        mReadintStartTime = DateFormatter.getTimestamp();
                                    }
                                });

                        // Quiz and write states depend on the article id, so the icons are
                        // re-colored for the new level.
                        updateQuizButton();

                        // change text color for write/powerword button
                        if (isWriteSubmitted() && AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_STUDENT) {
                            _write.setTextColor(ContextCompat.getColor(ArticleActivity.this, R.color.choice_green));
                        } else {
                            _write.setTextColor(Color.WHITE);
                        }
                        if (isPwSubmitted() && AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_STUDENT) {
                            _powerwords.setTextColor(ContextCompat.getColor(ArticleActivity.this, R.color.choice_green));
                        } else {
                            _powerwords.setTextColor(Color.WHITE);
                        }
                    }
                });
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status bar height dimension and returns 0 when the resource is
        // absent.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public String onGetQuestion(int page) {
        // If the cursor was released, the article is re-queried and the quiz reloaded before a
        // question is read; the same guard appears in the next two callbacks.
        if (mCursor == null) {
            queryArticle(articleHeaderId);
            String quizId = alQuizId.get(mLexileIndex);
            if (quizId != null) {
                totalQuizQuestions = mQuiz.setQuiz(mCursor, quizId);
            }
        }
        // Escaped underscores from the stored text are turned into plain ones, so "fill in the \_"
        // becomes "fill in the _".
        String question = mQuiz.getQuestion(page);
        if (question != null && !question.isEmpty()) {
            // for quiz question with '\_', it shows '\' on quiz fragment
            question = question.replaceAll("\\\\_", "_");
        }
        return question;
    }

    @Override
    public String onGetQuestionType(int page) {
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
        // The selected tab is expected to match the page; a mismatch is only logged and the
        // selected tab is still the one relabeled.
        int iTab = tabLayout.getSelectedTabPosition();

        if (iTab != page) {
            Log.d(TAG, "====== something wrong, iTab != page");
        }

        View vCustom = tabLayout.getTabAt(iTab).getCustomView();
        if (vCustom != null) {

            // The tab shows the answer as a letter offset by the shuffle amount. answer 1 with
            // shuffled 0 gives 'B'; answer 1 with shuffled 2 gives 'D'.
            String ansLetter = "" + (char) ('A' + answer + shuffled);

            TextView textChoice = (TextView) vCustom.findViewById(R.id.tab_choice);
            textChoice.setText(ansLetter);
        }

        // The answer is stored after the tab is relabeled, so the snackbar logic below sees the
        // updated unanswered count.
        mQuiz.setAnswer(page, answer);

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
        // Finds the paragraph view whose tag equals the page number and returns its text, or null
        // when none matches or the layout is gone. Heading and image views have no tag and are
        // skipped.
        String paragraph = null;
        LinearLayout ll = (LinearLayout) findViewById(R.id.article_body_layout);
        if (ll == null) {
            return null;
        }

        for (int idx = 0; idx < ll.getChildCount(); idx++) {
            View child = ll.getChildAt(idx);
            if (child != null && child.getTag() != null && child instanceof TextView) {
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
        // Collapses only from the expanded state; a hidden or already collapsed panel is left
        // alone.
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Replaces each quiz tab with a review tab showing the chosen answer and its result color.
     */
    public void reviewQuiz() {
        // The pager returns to the first question and rebinds, so its fragments switch to review
        // mode.
        quizViewPager.setCurrentItem(0);
        quizViewPager.getAdapter().notifyDataSetChanged();

        int[] correctAns = mQuiz.getCorrectAnsIndex();

        // Each tab is rebuilt with its number. Multiple-choice and select-sentence questions show
        // the chosen letter; other questions show a review icon instead of a letter.
        for (int idx = 0; idx < tabLayout.getTabCount(); idx++) {

            View vReviewTab = getLayoutInflater().inflate(R.layout.quiz_tab, null);
            String questionNum = "" + (idx + 1);
            TextView textNum = (TextView) vReviewTab.findViewById(R.id.tab_num);
            textNum.setText(questionNum);

            GradientDrawable drawable;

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
            // After a confirmed submission each tab is green when the answer equals the correct
            // index and red otherwise. For example, answers [0, 2] against correct [0, 1] give
            // green then red. Unsubmitted quizzes are gray.
            if (mQuiz.getSubmitState() == Quiz.QUIZ_SUBMIT_YES) {
                if (mQuiz.getAnswer(idx) == correctAns[idx]) {
                    color = R.color.choice_green;    // correct - green
                } else {
                    color = R.color.choice_red;      // wrong - red
                }
                drawable.setColor(ContextCompat.getColor(this, color));
            } else {
                // Color.GRAY is already a color value, so it is set directly, while the resource
                // colors above go through ContextCompat.
                color = Color.GRAY;  // didn't submit quiz - gray
                drawable.setColor(color);
            }

            tabLayout.getTabAt(idx).setCustomView(vReviewTab);
        }
    }

    public void showSnackbar() {
        // No snackbar is shown without a loaded quiz or once the quiz is in any submitted state.
        if (mQuiz == null) {
            return;
        }

        if (mQuiz.getSubmitState() != Quiz.QUIZ_SUBMIT_NO) {
            return;
        }

        // The progress snackbar is built lazily and only while the quiz panel is open. Its first
        // text depends on whether the one-time submission tip was already shown.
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
            // Built once per panel session; closeBottomPanel sets it to null so the next quiz
            // session builds a fresh one.
            snackbarSubmit = Snackbar.make(mLayout, R.string.want_submit, Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(ContextCompat.getColor(this, R.color.darker_green))
                    .setAction(R.string.submit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TrackingManager.trackPageView("quiz_submit");
                            TrackingManager.trackEvent("quiz_submit");

                            // Show message for parents: quiz answers are for kids only not parents
                            if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_PARENT) {

                                ShowDialog.showInfoDialog(
                                        ArticleActivity.this,
                                        "",
                                        getString(R.string.quiz_answers_parents));
                                return;
                            }

                            // Show message for un-verified email
                            if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER && !AccountUtils.getEmailVerified(ArticleActivity.this)) {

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

                            // Signed-in users first save the result locally: the quiz row, then
                            // one answer row per question. This keeps the result whether or not
                            // the upload succeeds.
                            if (AccountUtils.getSignInState(ArticleActivity.this) && AccountUtils.getUserName(ArticleActivity.this) != null && AccountUtils.getProfileId(ArticleActivity.this) != null){

                                progressDialog.show();

                                // save quiz result to content provider
                                String quizResult = mQuiz.setSubmitState(Quiz.QUIZ_SUBMIT_LOCAL);
                                QuizResult result = MyApp.gson.fromJson(quizResult, QuizResult.class);

                                // insert to student quiz table
                                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizInsert");
                                String[] args = result.getInsertArgs(AccountUtils.getProfileId(ArticleActivity.this), "1");
                                // The second insert argument is the student quiz id, which links
                                // every answer row to the quiz row.
                                String studentQuizId = args[1];
                                // The insert goes through a provider query, so the returned cursor
                                // is closed immediately.
                                getContentResolver().query(uri, null, null, args, null).close();

                                // insert to answer table
                                uri = Uri.parse("content://com.dratavik.android.dbprovider/studentQuizAnswerInsert");
                                String[] listQuizAns = result.getAnswersInsertArgs(studentQuizId, "1");
                                String[] items;
                                for (String item : listQuizAns){
                                    // Each answer string holds its insert arguments joined by the
                                    // separator, so splitting gives the argument array for one
                                    // row.
                                    items = item.split(StudentQuiz.strSeparator);
                                    getContentResolver().query(uri, null, null, items, null).close();
                                }

                                // Offline, the quiz is flagged for later upload, the article is
                                // re-queried so the quiz reloads in its local state, and the
                                // offline dialog closes the panel.
                                if (!NetUtil.isOnline(ArticleActivity.this)) {
                                    AccountUtils.setOfflineQuiz(ArticleActivity.this, true);
                                    queryArticle(articleHeaderId, mGradeLexile);
                                    onErrorResponse();
                                    return;
                                }
                                // sync quiz result with server
                                // only show one time quiz tip for first quiz submission when complete quiz
                                AccountUtils.setQuizTipped(ArticleActivity.this, true);

                                // The sync reports back through onResponse, onErrorResponse,
                                // onAuthErrorResponse or onWarningResponse, each of which
                                // dismisses the progress dialog.
                                QuizResultSync sync = new QuizResultSync(ArticleActivity.this, ArticleActivity.this);
                                sync.sync(quizResult);
                                return;
                            }

                            // Signed-out users get a dialog plus a sticky snackbar linking to
                            // onboarding; no result is stored.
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

        // A leftover sign-in snackbar is removed before the status snackbar is shown again.
        if (snackbarLogin != null) {
            snackbarLogin.dismiss();
        }

        // The message depends on how many questions are unanswered: 0 offers submission, 1 names
        // the last question, all unanswered shows the tip, and any other count is inserted into
        // the text. For example, 3 of 5 unanswered shows a count of 3.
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
        // Both main snackbars must have been built; otherwise there is nothing to dismiss and the
        // sign-in one is left alone.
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
        // Reports the panel's expanded state, which setAnswer uses as the sign that the snackbar
        // is already showing.
        return (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    // set font size to regular, larger, extra larger etc
    private void setSpanTextSize(SpannableStringBuilder sp, int startIndex, int endIndex) {
        // The stored size index picks a text style: 0 regular, 1 big, 2 extra big, and any other
        // value small. onClickFontSize cycles through 0 to 3.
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

    /**
     * Rebuilds both body views from a level's text. It fills the paragraph layout with one view
     * per paragraph, heading and image, styles a SpannableStringBuilder with the same ranges, adds
     * annotation and power-word spans, and puts the result into the single body TextView.
     * Synchronized, because the receiver, lifecycle and panel code all call it.
     */
    private synchronized void populateArticle(String text, final int tab) {
        Log.d(TAG, "populateArticle");
        if (_article_body_layout == null) {
            return;
        }

        // Markup is reloaded from the database when none is cached for the current article id, for
        // example after a sync added a new level.
        ArrayList<Texture> textures = mapTexture.get(getArticleId());

        if (textures == null || textures.isEmpty()) {
            Log.d(TAG, "textures == null || textures.isEmpty()");
            mapTexture = TextureUtils.queryTexture(this, alArticle);

            textures = mapTexture.get(getArticleId());
        }

        _article_body_layout.removeAllViews();
        final SpannableStringBuilder ss = new SpannableStringBuilder(text);

        // Without markup the loop does nothing, and the body view shows the unstyled text.
        final int texturesSize = (textures == null) ? 0 : textures.size();

        int paragraphIndex = 0;

        for (int i = 0; i < texturesSize; i++) {
            Texture tt = textures.get(i);
            // Offsets are clamped to the text length. With text of length 500, an entry at offset
            // 480 with length 40 becomes 480 to 500, and one at offset 600 becomes an empty range
            // at 500.
            final int offset = (tt.offset<text.length()) ? tt.offset : text.length();
            final int end = (offset + tt.length < text.length()) ? offset + tt.length : text.length();
            String atom = tt.kind;

            // A paragraph gets normal style and the user's text size. Its view is tagged with
            // paragraphIndex, which getParagraph and the select-paragraph handler use to identify
            // it.
            if (atom.equals("p")) {
                ss.setSpan(new StyleSpan(Typeface.NORMAL), offset, end,0);
                setSpanTextSize(ss, offset, end);

                String paragraph = text.substring(offset, end) + '\n';

                final TextView textView = createParagraphView(paragraph, tab, paragraphIndex);
                paragraphIndex++;
                _article_body_layout.addView(textView);

                if (i + 1 < texturesSize) {
                    Texture tnext = textures.get(i + 1);

                    // An emphasis entry covering exactly the same range as its paragraph
                    // italicizes that paragraph and is consumed by advancing i, so it is not
                    // handled again as its own entry.
                    if (tnext.offset == tt.offset && tnext.length == tt.length) {
                        String element = tnext.kind;

                        if (element.equals("em")) {
                            i++;

                            ss.setSpan(new StyleSpan(Typeface.ITALIC), offset, end,0);
                            textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                        }
                    }
                }
            }
            else if (atom.equals("h2")) {
                // Headings are bold in both views. Their paragraph-layout view gets no tag, so
                // headings are not counted in paragraphIndex and cannot be picked as quiz
                // paragraphs.
                ss.setSpan(new StyleSpan(Typeface.BOLD), offset, end,0);
                setSpanTextSize(ss, offset, end);

                int fontSize = AccountUtils.getFontSize(this);
                TextView textView;

                if (fontSize == 0) {
                    textView = (TextView) getLayoutInflater().inflate(R.layout.textview_body, null);
                }
                else if (fontSize == 1) {
                    textView = (TextView) getLayoutInflater().inflate(R.layout.textview_body_bg, null);
                }
                else if (fontSize == 2) {
                    textView = (TextView) getLayoutInflater().inflate(R.layout.textview_body_xbg, null);
                }
                else {
                    textView = (TextView) getLayoutInflater().inflate(R.layout.textview_body_sm, null);
                }

                textView.setText(text.substring(offset, end) + '\n');
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                _article_body_layout.addView(textView);
            }
            else if (atom.equals("img")) {
                final String imgUrl = tt.getSrc();
                final String imgAlt = tt.getAlt();
                Log.d(TAG, imgUrl);

                // Images need a source; an image entry without one leaves the text unchanged.
                if (imgUrl != null && !imgUrl.isEmpty()) {
                    // the image placeholder covers two characters, starting one before the tag when possible
                    final int imgOffset = (offset > 2) ? offset - 1 : offset;

                    ss.replace(imgOffset, imgOffset + 2, " \n");

                    final ImageView iv = new ImageView(this);
                    // The bitmap is limited to the screen size reduced by 112 px and to twice that
                    // height, and scaled to fit inside while keeping its aspect ratio.
                    int width = AccountUtils.getScreenSize(this) - 112;
                    int height = width * 2;
                    GlideApp.with(this)
                            .asBitmap()
                            .load(imgUrl)
                            .override(width, height)
                            .fitCenter()
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    Log.d(TAG, "onBitmapLoaded");

                                    AlignImageSpan is = new AlignImageSpan(ArticleActivity.this, resource, AlignImageSpan.ALIGN_CENTER);
                                    ss.setSpan(is, imgOffset, imgOffset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    ClickableSpan clickableSpan = new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                            Log.d(TAG, "onClick");

                                            // Taps on article images do nothing while a bottom
                                            // panel is open.
                                            if (isBottomPanelOn()) {
                                                return;
                                            }

                                            Intent intent = new Intent(ArticleActivity.this, PhotoActivity.class);
                                            intent.putExtra("imageUrl", imgUrl);
                                            intent.putExtra("imageCaption", imgAlt);
                                            startActivity(intent);
                                        }
                                    };

                                    ss.setSpan(clickableSpan, imgOffset, imgOffset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    _article_body_text.setText(ss);

                                    iv.setImageBitmap(resource);
                                }
                            });
                    // The paragraph layout gets its own ImageView, filled by the same load
                    // callback.
                    _article_body_layout.addView(iv);

                    // A non-empty alt text becomes a caption view below the image. It takes the
                    // current paragraphIndex without advancing it.
                    if (imgAlt != null && imgAlt.length() > 0) {
                        TextView textView2 = createParagraphView("\n" + imgAlt, tab, paragraphIndex);
                        _article_body_layout.addView(textView2);
                    }
                }
            }
        }

        Log.d(TAG, "populateArticle size = " + texturesSize);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(alCopyright.get(mLexileIndex));
        stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0, stringBuilder.length(), 0);
        _article_copyright.setText(stringBuilder);

        // Annotations and power words are added to the builder before the snapshot below is taken,
        // so their spans are part of what the body view shows.
        populateAnnotation(ss);
        populatePowerwords(ss);

        // ss2 is the snapshot set on the body view; new annotation highlights from the selection
        // menu are added to it directly.
        final SpannableString ss2 = SpannableString.valueOf(ss);
        // LinkMovementMethod lets the image click spans receive taps.
        _article_body_text.setMovementMethod(LinkMovementMethod.getInstance());
        // setTextKeepState keeps the current selection when the text is replaced.
        _article_body_text.setTextKeepState(ss2);
        _article_body_text.clearFocus();
        // Focusing the body restores the saved scroll position, so focusing does not move the
        // page.
        _article_body_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mScroll.scrollTo(0, mScrollY);
                }
            }
        });
        // Touches are copied to the gesture detector. Returning false still lets the TextView
        // handle selection and link taps.
        _article_body_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);

                return false;
            }
        });
        // Controls the text-selection menu. It decides whether a selection offers the annotation
        // action and, when chosen, creates the new highlight and its empty conversation entry.
        _article_body_text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Switches to arrow-key movement while selecting, so dragging the handles works;
                // onDestroyActionMode restores link movement.
                _article_body_text.setMovementMethod(ArrowKeyMovementMethod.getInstance());

                // Returning false cancels the selection menu for signed-out users.
                if (!AccountUtils.getSignInState(getApplication())) {
                    return false;
                }

                // Non-students, and anyone on the annotation, instructions or power-word panels,
                // get the standard selection menu without the annotation item.
                if (isOnAnnotation || AccountUtils.getUserRole(getApplication()) != AccountUtils.ROLE_STUDENT) {
                    return true;
                }

                if (isOnInstructions || isOnPowerword || isOnPwActivity) {
                    return true;
                }

                int start = _article_body_text.getSelectionStart();
                int end = _article_body_text.getSelectionEnd();

                // A selection that exactly matches an existing annotation's start and length adds
                // no item, so the same range cannot be annotated twice.
                if (mapAnnotation != null && mapAnnotation.containsKey(start)) {
                    ArrayList<TextSelection> listSelection = mapAnnotation.get(start);

                    if (listSelection != null && !listSelection.isEmpty()) {
                        for (TextSelection textSelection : listSelection) {
                            if (textSelection.length == end - start) {
                                return true;
                            }
                        }
                    }
                }

                // Other students' selections get the annotation menu, with each title re-styled.
                mode.getMenuInflater().inflate(R.menu.context_menu, menu);

                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    applyFontToMenuItem(menuItem);
                }

                // Before API 23 the item has no usable icon, so an icon-font glyph is drawn as its
                // icon.
                if (Build.VERSION.SDK_INT < 23) {
                    TextDrawable drawable = new TextDrawable(ArticleActivity.this);
                    drawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                    drawable.setTextColor(Color.WHITE);
                    drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20f);
                    drawable.setTypeface(FontManager.getTypeface(ArticleActivity.this, "fonts/fontawesome-webfont.ttf"));
                    drawable.setText(getResources().getText(R.string.fa_comment_o));

                    MenuItem item = menu.findItem(R.id.action_annotation);
                    applyFontToMenuItem(item);
                    item.setIcon(drawable);
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu needs no update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d(TAG, "----------- onActionItemClicked");

                switch (item.getItemId()) {
                    case R.id.action_annotation:
                        // The second value is the selection end, not a length; the length is end
                        // minus start.
                        int newOffset = _article_body_text.getSelectionStart();
                        int newLength = _article_body_text.getSelectionEnd();

                        // Negative or empty selections are rejected and the menu closes.
                        if (newOffset < 0 || newLength < 0 || newOffset >= newLength) {
                            mode.finish();
                            return false;
                        }

                        String annotationText = getArticleString(newOffset, newLength - newOffset);

                        // Whitespace-only selections are rejected, so blank ranges never become
                        // annotations.
                        if (annotationText == null || annotationText.isEmpty()
                                || annotationText.trim().isEmpty()) {
                            mode.finish();
                            return false;
                        }

                        Layout layout = _article_body_text.getLayout();
                        int origStart = layout.getLineForOffset(newOffset);

                        int extraOffset = layout.getLineStart(origStart);

                        int newStart = origStart + 2;
                        if (newStart > layout.getLineCount() - 2) newStart = origStart;
                        int extraEnd;
                        if (layout.getLineEnd(newStart) > newLength)
                            extraEnd = layout.getLineEnd(newStart);
                        else
                            extraEnd = newLength;

                        // The new highlight always uses the first annotation color and is drawn on
                        // the snapshot at once, before any sync.
                        final BackgroundColorSpan backgroundTextSpan =
                                new BackgroundColorSpan(mColors[0]);
                        ss2.setSpan(backgroundTextSpan, newOffset, newLength,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        _article_body_text.setTextKeepState(ss2);
                        _article_body_text.clearFocus();

                        // The new selection uses pen index 0. Its conversation has an empty id and
                        // empty text, so the annotation panel can collect the first comment.
                        final TextSelection selection = new TextSelection(newOffset,
                                newLength - newOffset, TextSelection.getPenName(0));
                        selection.extraOffset = extraOffset;
                        selection.extraEnd = extraEnd;
                        final Conversation conversation = new Conversation(newOffset,
                                newLength - newOffset, "", getArticleId(),
                                AccountUtils.getUserId(ArticleActivity.this),
                                TextSelection.getPenName(0), "", "", "", "",
                                AccountUtils.getUserName(ArticleActivity.this));

                        if (mapAnnotation == null)
                            mapAnnotation = new TreeMap<>();
                        if (mapConversation == null)
                            mapConversation = new HashMap<>();

                        ArrayList<TextSelection> listSelection;

                        if (mapAnnotation.containsKey(newOffset)) {
                            listSelection = mapAnnotation.get(newOffset);
                        }
                        else
                            listSelection = new ArrayList<>();

                        listSelection.add(selection);
                        mapAnnotation.put(newOffset, listSelection);

                        // Uses the same composite key as populateAnnotation, offset *
                        // Conversation.INDEX_OFFSET + length, so getConversations finds this
                        // thread.
                        int testInt = newOffset * Conversation.INDEX_OFFSET + newLength - newOffset;

                        if (mapConversation.containsKey(testInt)) {
                            ArrayList<Conversation> listConversation = mapConversation.get(testInt);

                            listConversation.add(conversation);
                            mapConversation.put(testInt, listConversation);
                        }
                        else {
                            ArrayList<Conversation> listConversation = new ArrayList<>();

                            listConversation.add(conversation);
                            mapConversation.put(testInt, listConversation);
                        }

                        // Opens the annotation panel expanded and scrolls the body to the new
                        // selection.
                        showAnnotationPanel(selection, true, newOffset);

                        mode.finish();

                        return true;
                    default:
                        break;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Restores link movement so image taps work again after the selection ends.
                _article_body_text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        // Quiz and write panels show the paragraph layout; every other state shows the single
        // spanned view.
        if (isOnQuiz || isOnWrite) {
            _article_body_text.setVisibility(View.GONE);
            _article_body_layout.setVisibility(View.VISIBLE);
        }
        else {
            _article_body_text.setVisibility(View.VISIBLE);
            _article_body_layout.setVisibility(View.GONE);
        }

        Log.d(TAG, "populateArticle end");
    }

    private void applyFontToMenuItem(MenuItem mi) {
        // Capitalizes the first character of the title, sets the bundled font and a gray color
        // across the whole title, then replaces the item's title with the styled one.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/lineto-circular-book.ttf");
        String menuTitle = mi.getTitle().length() > 0 ? String.valueOf(mi.getTitle().charAt(0)).toUpperCase() + mi.getTitle().subSequence(1, mi.getTitle().length()) : null;
        SpannableString mNewTitle = new SpannableString(menuTitle);
        mNewTitle.setSpan(new CustomTypefaceScan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mNewTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    private void populateAnnotation(SpannableStringBuilder ss) {
        // Only signed-in students load annotations; for everyone else no highlights are drawn.
        if (!AccountUtils.getSignInState(this) || AccountUtils.getUserRole(this) != AccountUtils.ROLE_STUDENT) {
            return;
        }

        listAnnotationRange = new ArrayList<>();

        // Selects every top-level annotation of the article that is not archived, plus, through
        // the recursive CTE, every non-archived reply with text below them. Teacher and user names
        // are joined in, and rows are ordered by offset, then length descending, then modification
        // date.
        final String sql = "SELECT * FROM "
                + "Annotations a LEFT JOIN (select userId as otherId, firstName AS otherFirst, lastName AS otherLast, displayName AS otherDisplayName from ClassroomsTeachers group by userId) as ct ON a.userId = ct.otherId "
                + "LEFT JOIN (SELECT userId as myId, firstName AS myFirst, lastName AS myLast FROM Users) as u ON a.userId=u.myId "
                + "WHERE articleId = ? AND a.annotationId IN (WITH cte (mAnnotationId, articleId, annotationId, inResponseToId) AS (SELECT mAnnotationId, articleId, annotationId, inResponseToId "
                + "FROM Annotations where articleId = ? AND dateArchived IS NULL AND inResponseToId IS NULL UNION ALL SELECT A.mAnnotationId, A.articleId, A.annotationId, A.inResponseToId FROM cte INNER JOIN Annotations as A "
                + "ON cte.annotationId=A.inResponseToId AND A.dateArchived IS NULL AND A.text IS NOT NULL AND A.text <>'null') SELECT annotationId FROM cte) "
                + "ORDER BY offset, length DESC, dateModified";

        final Uri URI_ARTICLE = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // Both placeholders take the current article id: one filters the outer rows, the other
        // seeds the recursive query.
        final Cursor cursor = getContentResolver().query(URI_ARTICLE, null, sql, new String[]{getArticleId(), getArticleId()}, null);

        // The maps are reused but emptied, so rows from an earlier article or level never mix in.
        if (mapAnnotation == null)
            mapAnnotation = new TreeMap<>();
        else
            mapAnnotation.clear();
        if (mapConversation == null)
            mapConversation = new HashMap<>();
        else
            mapConversation.clear();

        if (cursor != null && cursor.getCount() > 0) {
            int _offset;
            int _length;
            int idOffset = -1, idLength = -1;

            do {
                _offset = cursor.getInt(cursor.getColumnIndex("offset"));
                _length = cursor.getInt(cursor.getColumnIndex("length"));
                final String penName = cursor.getString(cursor.getColumnIndex("penName"));
                final String annotationId = cursor.getString(cursor.getColumnIndex("annotationId"));
                final String articleId = cursor.getString(cursor.getColumnIndex("articleId"));
                final String userId = cursor.getString(cursor.getColumnIndex("userId"));
                final String text = cursor.getString(cursor.getColumnIndex("text"));
                final String inResponseToId = cursor.getString(cursor.getColumnIndex("inResponseToId"));
                final String dateCreated = cursor.getString(cursor.getColumnIndex("dateCreated"));
                final String dateModified = cursor.getString(cursor.getColumnIndex("dateModified"));

                // Every row adds its range, so the tap fallback can find any thread containing a
                // tapped character.
                listAnnotationRange.add(new Integer[]{_offset, _offset + _length});

                String displayName;
                // The user's own rows take names from the Users join; others take them from the
                // classroom teachers join.
                if (userId.equals(AccountUtils.getUserId(this))) {
                    displayName = cursor.getString(cursor.getColumnIndex("myFirst")) + " " + cursor.getString(cursor.getColumnIndex("myLast"));
                } else {
                    displayName = cursor.getString(cursor.getColumnIndex("otherFirst")) + " " + cursor.getString(cursor.getColumnIndex("otherLast"));
                }

                boolean isOffsetChanged = false;

                // Rows with the same offset and length are adjacent because of the ORDER BY, so
                // one TextSelection is created per range and its first row's pen name sets the
                // color. Rows (10,5), (10,5), (10,3) give two selections under key 10.
                if (idOffset != _offset || idLength != _length) {
                    idOffset = _offset;
                    idLength = _length;
                    isOffsetChanged = true;
                }

                if (isOffsetChanged) {
                    ArrayList<TextSelection> listSelection;

                    if (mapAnnotation.containsKey(_offset)) {
                        listSelection = mapAnnotation.get(_offset);
                    }
                    else
                        listSelection = new ArrayList<>();

                    TextSelection selection = new TextSelection(_offset, _length, penName);

                    listSelection.add(selection);
                    mapAnnotation.put(_offset, listSelection);
                }

                // Every row, including replies, is added to its range's conversation list under
                // the composite key.
                int testInt = _offset * Conversation.INDEX_OFFSET + _length;

                if (mapConversation.containsKey(testInt)) {
                    ArrayList<Conversation> listConversation = mapConversation.get(testInt);
                    listConversation.add(new Conversation(_offset, _length, annotationId, articleId, userId, penName,
                            text, inResponseToId, dateCreated, dateModified, displayName));
                    mapConversation.put(testInt, listConversation);
                }
                else {
                    ArrayList<Conversation> listConversation = new ArrayList<>();
                    listConversation.add(new Conversation(_offset, _length, annotationId, articleId, userId, penName,
                            text, inResponseToId, dateCreated, dateModified, displayName));
                    mapConversation.put(testInt, listConversation);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Annotation
        synchronized (this) {
            if (mapAnnotation != null) {
                for (ArrayList<TextSelection> listSelection : mapAnnotation.values()) {
                    if (listSelection == null) {
                        continue;
                    }

                    BackgroundColorSpan bcs[] = new BackgroundColorSpan[listSelection.size()];

                    for (int i = 0; i < listSelection.size(); i++) {
                        mColors = getResources().getIntArray(R.array.annotation_colors);
                        TextSelection selection = listSelection.get(i);

                        int index = TextSelection.getColorIndex(selection.penName);

                        bcs[i] = new BackgroundColorSpan(mColors[index]);
                        ss.setSpan(bcs[i], selection.offset, selection.offset + selection.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    private void populatePowerwords(SpannableStringBuilder sp1) {
        // Without a power-words license no words are highlighted and the map keeps its previous
        // contents.
        if (!AccountUtils.getPowerwordsLicense()) {
            return;
        }

        Uri CONTENT_URI = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        String query = "SELECT word, definition FROM ArticleWords WHERE articleId = ?";
        String[] args = new String[]{getArticleId()};
        Cursor cursor = getContentResolver().query(CONTENT_URI, null, query, args, null);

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
                // Words are unique keys here, so a word listed twice keeps the last definition
                // read.
                mapDefinition.put(word, definition);
            } while (cursor.moveToNext());
        }

        cursor.close();

        synchronized (this) {
            if (!mapDefinition.isEmpty() && sp1.length() != 0) {
                // Searches a lower-cased copy of the text so offsets line up with the builder; the
                // pattern also ignores case.
                String article = sp1.toString().toLowerCase();
                for (String word : mapDefinition.keySet()) {
                    int wordLen = word.length();
                    // Matches whole words only, so a word is not found inside a longer word.
                    Pattern p = Pattern.compile("(?i)\\b" + word + "\\b");
                    Matcher m = p.matcher(article);
                    while (m.find()) {
                        int start = m.start();
                        int end = start + wordLen;

                        // for an already bold word, don't overwrite the colorSpan
                        StyleSpan[] spans = sp1.getSpans(start, end, StyleSpan.class);
                        // A match is skipped when bold text already starts there, such as a
                        // heading or an earlier power word, and the next match is tried. The first
                        // usable match is colored, bolded and recorded, and break stops the
                        // search, so each word is highlighted once.
                        if (spans == null || spans.length == 0 || spans[0].getStyle() != Typeface.BOLD) {
                            sp1.setSpan(new ForegroundColorSpan(0xFF49B471), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sp1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ArticleWord aw = new ArticleWord(word, mapDefinition.get(word));
                            aw.offset = start;
                            aw.end = end;
                            mapArticleWord.put(start, aw);

                            break;
                        }
                    }
                }
            }
        }
    }

    public TextView createParagraphView(String paragraph, int tab, int position) {

        TextView tv = null;

        // The inflated layout follows the same font size index as setSpanTextSize: 0 regular, 1
        // big, 2 extra big, otherwise small.
        int font_size = AccountUtils.getFontSize(this);
        if (font_size == 0) {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body, null);
        } else if (font_size == 1) {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body_bg, null);
        } else if (font_size == 2) {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body_xbg, null);
        } else {
            tv = (TextView) getLayoutInflater().inflate(R.layout.textview_body_sm, null);
        }

        // In a select-paragraph question on the given tab, the chosen paragraph is yellow. After
        // submission the correct paragraph is green, a wrong choice is red, and the rest are
        // clear; all other states use no background.
        tv.setText(ArticleParser.toSpannable(paragraph));
        if (isOnQuiz) {
            if (mQuiz.getQuestionType(tab).equals("select_paragraph")) {
                int choice = mQuiz.getAnswer(tab);

                tv.setTextIsSelectable(false);
                if (choice == position) {
                    tv.setBackgroundResource(R.color.choice_yellow);
                } else {
                    tv.setBackgroundColor(0);
                }

                // correct style option
                if (mQuiz.getSubmitState() != Quiz.QUIZ_SUBMIT_NO) {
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
                if (mQuiz.getSubmitState() != Quiz.QUIZ_SUBMIT_NO) {
                    return;
                }

                // only for select-paragraph questions
                if (isOnQuiz
                        && mQuiz.getQuestionType(tab).equals("select_paragraph")
                        && mQuiz.getSubmitState() == Quiz.QUIZ_SUBMIT_NO) {
                    Log.d(TAG, "paragraph " + v.getTag());

                    int curPosition = (Integer) v.getTag();
                    // Only one paragraph can be selected: the previously selected sibling is found
                    // by its tag and cleared before the new one turns yellow.
                    if (mIndexParagraph != curPosition && mIndexParagraph != -1) {
                        ViewGroup vg = (ViewGroup) v.getParent();
                        int n = vg.getChildCount();

                        for (int i = 0; i < n; i++) {
                            View sibling = vg.getChildAt(i);
                            if (sibling instanceof TextView) {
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
                    // The paragraph index is the stored answer, and mIndexParagraph remembers it
                    // for the next click.
                    mQuiz.setAnswer(tab, curPosition);
                    mIndexParagraph = curPosition;

                    // The question's tab switches from the letter view to the text-choice icon,
                    // since a paragraph has no letter.
                    TabLayout.Tab tabA = tabLayout.getTabAt(tab);
                    View view = tabA.getCustomView();
                    if (view != null) {
                        View mTextChoice, mTextOption;
                        mTextChoice = view.findViewById(R.id.tab_choice);
                        mTextOption = view.findViewById(R.id.tab_choice_text);
                        mTextChoice.setVisibility(View.GONE);
                        mTextOption.setVisibility(View.VISIBLE);
                    }

                    // The quiz page's choice field shows the chosen paragraph text, if the page
                    // view still exists.
                    TextView tv = (TextView) quizViewPager.findViewById(R.id.para_choice_text);
                    String option = ((TextView) v).getText().toString();
                    if (tv == null) {
                        Log.d(TAG, "+++++ system already freed this res");
                    } else {
                        tv.setText(option);
                    }

                    // Answering the last open question shows the submit snackbar.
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

        // Redraws the paragraphs with the selected question as the tab, so highlights show that
        // question's choice.
        populateArticle(alBody.get(mLexileIndex), position);
    }

    @Override
    public void onResponse() {
        // Called when the server accepted the quiz. The state becomes submitted and the dialog
        // shows the score, for example 4 of 5 correct. The review button rebuilds the tabs;
        // cancelling closes the panel.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        TrackingManager.trackEvent("quiz_submitted");

        // submitted quiz, UI update
        mQuiz.setSubmitState(Quiz.QUIZ_SUBMIT_YES);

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
        mQuiz.setSubmitState(Quiz.QUIZ_SUBMIT_YES);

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
        savedInstanceState.putInt("position", mPosition);

        savedInstanceState.putStringArray("recommended", headerIdsRecommended);

        // The fragment reference is dropped so updateRecommended does not commit transactions
        // after the state is saved.
        recommendFragment = null;

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onLanguageClick(View v) {
        // Flips the language and shows the other language's code on the button, records reading
        // time, swaps the two header ids and syncs the new language.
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

        String temp = articleHeaderId;
        articleHeaderId = alter_articleHeaderId;
        alter_articleHeaderId = temp;

        boolean isStudent = AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT;

        if (NetUtil.isOnline(this)) {
            Log.d(TAG, "onLanguageClick, ArticleHeaderSync, PromptSync, ConstructedAnswerSync");
            ArticleHeaderSync articleHeaderSync = new ArticleHeaderSync(this);
            articleHeaderSync.sync(articleHeaderId, language, isStudent);

            if (AccountUtils.getSignInState(this)) {
                PromptSync promptSync = new PromptSync(this);
                promptSync.sync();

                ConstructedAnswerSync constructedAnswerSync = new ConstructedAnswerSync(this);
                constructedAnswerSync.sync();
            }
        }

        // The spinner position is taken before re-querying, so the same relative level can be
        // chosen in the other language.
        int curPosition = getPositionByLexile(mGradeLexile);
        // Re-queries with no level, letting the new language's default be computed first.
        queryArticle(articleHeaderId);

        // Keeps the same spinner position, clamped to the new list. Position 3 with only two
        // levels selects position 1.
        mGradeLexile = String.valueOf(sortLexile.get(Math.min(curPosition, sortLexile.size() - 1)));
        mLexileIndex = getIndexByLexile(mGradeLexile);

        // switch languages without animation
        crossfade(-1);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, alLexile.toArray(new String[0]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _lexile_spinner.setAdapter(adapter);
        _lexile_spinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        _lexile_spinner.setSelection(getPositionByLexile(mGradeLexile));

        // The listener compares the new index with mLexileIndex, so the selection made while
        // attaching it does not start another crossfade.
        _lexile_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int position, long selectedId) {
                TrackingManager.trackPageView("lexile_change");
                TrackingManager.trackEvent("lexile_selected");

                int index = getIndexByPosition(position);
                mGradeLexile = lexileSet.get(index);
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

        if (isWriteSubmitted() && AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) {
            _write.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else {
            // -1 as a color value is opaque white, the same as Color.WHITE used elsewhere.
            _write.setTextColor(-1);
        }

        if (isPwSubmitted() && AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) {
            _powerwords.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else {
            _powerwords.setTextColor(-1);
        }
    }

    public void updateLikes(int likes) {
        // Stored as a string because onClickLike parses the count back from text.
        this.likes = String.valueOf(likes);
    }

    public void updateLikeStatus(int likeId) {
        // 0 means not saved. Both controls are enabled again after the click disabled them, and
        // the id is stored for the next toggle.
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

    /**
     * Shows up to three recommended articles below the body. It returns early when signed out or
     * when no ids are given. Offline or with a panel open it removes the fragment. Only a three-id
     * array is stored and shown.
     */
    public synchronized void updateRecommended(String headerIdsRecommended[]) {
        // obtain 3 headerIds for recommended
        if (headerIdsRecommended == null || headerIdsRecommended.length == 0) {
            return;
        }

        // no UI update when not signed in
        if (!AccountUtils.getSignInState(this)) {
            return;
        }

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

        // The more-articles view is replaced rather than added twice, so repeated calls from
        // resume and panel changes don't stack copies.
        LinearLayout article_detail = (LinearLayout) findViewById(R.id.article_detail);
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

        // A new fragment is added with the stored ids only while the old reference is non-null,
        // which is not the case between onStop and onRestart.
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

            _article_bottom_padding.setVisibility(View.GONE);
        }
    }

    // Paragraph font size control

    public void onClickFontSize(View v) {
        // Tracked before the panel check, so blocked taps are counted too.
        TrackingManager.trackPageView("font_size_change");
        TrackingManager.trackEvent("font_size_change");

        // no font change while the bottom panel is open
        if (isBottomPanelOn()) {
            return;
        }

        int font_size = AccountUtils.getFontSize(this);
        Log.d(TAG, "++++++++++" + font_size);

        // Cycles the size index: 0, 1, 2, 3 and back to 0. The body is then redrawn so the new
        // size applies to every paragraph.
        AccountUtils.setFontSize(this, (font_size + 1) % 4);

        populateArticle(alBody.get(mLexileIndex), 0);
    }

    public void onClickShareArticle(View view) {
        // Sharing is skipped while a panel is open or when the current level has no web address.
        TrackingManager.trackPageView("article_shared");
        TrackingManager.trackEvent("article_shared");
        if (isBottomPanelOn()) {
            return;
        }

        if ((absoluteUrls == null) || absoluteUrls.isEmpty()) {
            return;
        }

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
        // The query returns a single row with 1 when an assignment for this header has non-empty
        // instructions, and 0 otherwise.
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/hasArticleInstructions");

        String selectionClause = "SELECT CASE WHEN (SELECT instructions FROM Assignments WHERE Assignments.articleHeaderId = ? AND instructions IS NOT NULL AND instructions != '') IS NOT NULL THEN 1 ELSE 0 END AS hasInstructions";

        String[] selectionArgs = {articleHeaderId};
        Cursor c = getContentResolver().query(uri, null, selectionClause, selectionArgs, null);
        if (c != null && c.getCount() > 0) {
            do {
                // The first row reading "1" returns true after closing the cursor; otherwise the
                // cursor is closed at the end and false is returned.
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
        // Same as tapping the instructions menu item.
        onClickArticleInstructions();
    }

    /**
     * Shows the instructions bottom panel.
     */
    public void onClickArticleInstructions() {
        // Opens the instructions panel. Unverified teachers and users with no classroom get a
        // dialog instead.
        if (isBottomPanelOn()) {
            return;
        }
        TrackingManager.trackPageView("article_instructions");
        TrackingManager.trackEvent("article_instructions");

        if (AccountUtils.getUserRole(this) == AccountUtils.ROLE_TEACHER) {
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

        if (AccountUtils.getUserRoleDetail(this) == AccountUtils.ROLE_DETAIL_NOCLASSROOM) {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
            if (AccountUtils.getUserRole(this) == AccountUtils.ROLE_TEACHER) {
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

        // Pagers must exist before their visibility is changed below.
        onCreateViewPagers();

        if (AccountUtils.getSignInState(this)) {

            if (mLayout == null) {
                return;
            }
            SlidingUpPanelLayout.PanelState panelState = mLayout.getPanelState();
            // Switches to instructions when the panel is hidden or showing something else. Other
            // pagers and the quiz tabs are hidden so only one pager is visible.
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
        // Besides checking, this reloads the quiz and the question count from the cursor on every
        // call, so the answer state comes from the stored quiz.
        if (mQuiz == null || mCursor == null || alQuizId == null) {
            return false;
        }
        String quizArticleId = alQuizId.get(mLexileIndex);
        if (quizArticleId == null) {
            return false;
        }
        totalQuizQuestions = mQuiz.setQuiz(mCursor, quizArticleId);

        return mQuiz.getSubmitState() != Quiz.QUIZ_SUBMIT_NO;
    }

    private void updateQuizButton() {
        // The quiz icon turns green once the quiz is submitted
        if (isQuizSubmitted() && AccountUtils.getUserRole(this) != AccountUtils.ROLE_TEACHER) {
            _quiz.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else {
            if (null != alQuizId) {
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
        // The submitted state lives in an app-wide set keyed by article id, filled by
        // refreshWriteSubmitted.
        return MyApp.getWriteSubmitted(getArticleId());
    }

    private boolean isPwSubmitted() {
        return MyApp.getPwSubmitted(getArticleId());
    }

    private void refreshWriteSubmitted(final ArrayList<String> alArticle) {
        // Runs on a background thread because the query spans every level's article id.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The id list becomes an SQL IN clause by swapping the brackets of
                // Arrays.toString, so [12, 34] becomes (12, 34). Only completed answers in
                // non-archived classrooms are read.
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
                            // An article counts as submitted only when its answer has no pending
                            // revision; otherwise it is removed from the set.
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
        // Restores the header color, the icons and the article's nested scrolling, then stops
        // speech and the power-word highlight animation.
        _panel_title.setBackgroundColor(0xff1273fa);

        _slide_title_icon.setVisibility(View.VISIBLE);

        _size_window_quiz.setVisibility(View.VISIBLE);

        mScroll.setNestedScrollingEnabled(true);
        if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
            MyApp.mTts.stop();
        }

        if ((preObjectAnimator != null) && preObjectAnimator.isRunning()) {
            preObjectAnimator.end();
        }


        // Closing annotations hides the panel, drops the annotation maps and redraws the body,
        // which reloads them from the database. This path returns early without touching the other
        // flags.
        if (isOnAnnotation) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(annotationViewPager.getWindowToken(), 0);

            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            collapsingToolbar.setTitle(" ");

            isOnAnnotation = false;


            if (mapAnnotation != null) {
                mapAnnotation.clear();
                mapAnnotation = null;
            }

            if (mapConversation != null) {
                mapConversation.clear();
                mapAnnotation = null;
            }

            populateArticle(alBody.get(mLexileIndex), 0);
            annotationViewPager.getAdapter().notifyDataSetChanged();
            updateRecommended(headerIdsRecommended);
            return;
        }
        // Leaving the write panel hides the keyboard and recolors the write icon from the
        // submitted set.
        if (isOnWrite) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(writeViewPager.getWindowToken(), 0);

            if (isWriteSubmitted() && AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) {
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
            if (isPwSubmitted() && AccountUtils.getUserRole(this) == AccountUtils.ROLE_STUDENT) {
                _powerwords.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
            } else {
                _powerwords.setTextColor(Color.WHITE);
            }
        }

        // All panel flags are cleared before the body is redrawn below, so populateArticle shows
        // the single spanned view again.
        isOnQuiz = false;
        isOnWrite = false;
        isOnInstructions = false;
        isOnPwActivity = false;
        isOnPowerword = false;

        // A submitted quiz turns the icon green for students. For teachers, parents and
        // unsubmitted quizzes the answers are cleared so the next opening starts empty.
        if ((mQuiz.getSubmitState() != Quiz.QUIZ_SUBMIT_NO) &&
                AccountUtils.getUserRole(this) != AccountUtils.ROLE_TEACHER &&
                AccountUtils.getUserRole(this) != AccountUtils.ROLE_PARENT) {
            _quiz.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
        } else { // clear the answers for the next time the quiz is opened
            mQuiz.cleanAnswer();
        }
        mIndexParagraph = -1;

        dismissSnackbar();

        // Snackbars are dropped so showSnackbar rebuilds them on the next quiz.
        snackbar = null;
        snackbarSubmit = null;

        // The level spinner was locked while the quiz was open and is unlocked here.
        _lexile_spinner.setEnabled(true);
        _lexile_spinner.setClickable(true);

        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        collapsingToolbar.setTitle(" ");

        article_detail.setBackgroundResource(R.color.white);

        populateArticle(alBody.get(mLexileIndex), 0);
        updateRecommended(headerIdsRecommended);
    }

    private void shareUrl(String articleTitle, final String textUrl) {
        Log.d(TAG, "to share " + textUrl);

        // Builds a plain-text share with the share message, the title, the site address and the
        // level's relative address, then lets the user pick the target app.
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
        // Empty ids are reported as null, so callers have a single no-header case.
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
        // Runs the instructions query each time the menu is created and hides the button when the
        // article has none.
        this.getMenuInflater().inflate(R.menu.instructions_menu, menu);

        MenuItem instructionsButton = menu.findItem(R.id.instructions_button);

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
        // The timestamp is taken on every focus change, gained or lost.
        writeDateStarted = DateFormatter.getTimestamp0(); //write start time
        // Focusing the editor while the write panel is collapsed expands it so the keyboard does
        // not cover the editor.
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
        // Returns the current level's article id, or an empty string before any level is loaded.
        // Several callers check for that empty value.
        if (null != alArticle && !alArticle.isEmpty()) {
            return alArticle.get(mLexileIndex);
        }
        return "";
    }

    @Override
    public List<ArticleWord> getPwList() {
        // Values come out in text order because the map is keyed by start offset.
        List<ArticleWord> awList = new ArrayList<>();
        for (ArticleWord mArticleWord : mapArticleWord.values()) {
            awList.add(mArticleWord);
        }
        return awList;
    }

    @Override
    public String getDefaultPromptId() {
        // "0" is returned when no levels are loaded.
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
        // The second argument is a length: (10, 5) returns characters 10 through 14. The selection
        // handler passes end minus start.
        String bodyText = _article_body_text.getText().toString();
        return bodyText.substring(start, start + end);
    }

    @Override
    public ArrayList<Conversation> getConversations(int articleIndex) {
        // The argument is the composite key offset * Conversation.INDEX_OFFSET + length; null is
        // returned when nothing is loaded or the key is unknown.
        if (null != mapConversation && !mapConversation.isEmpty()) {
            return mapConversation.get(articleIndex);
        }
        return null;
    }

    @Override
    public void onWriteStatus(int preStart) {
        Log.d(TAG, "onWriteStatus " + preStart);
        // Status 2 hides the submit button, 3 shows it as a non-clickable pending label, and any
        // other value shows Save for teachers or Submit for others, wired to submitWrite.
        TextView sendTextView = (TextView) findViewById(R.id.submit_write);
        if (null == sendTextView)
            return;

        if (preStart == 2) { //complete
            sendTextView.setVisibility(View.GONE);
        } else if (preStart == 3) { //pending
            sendTextView.setVisibility(View.VISIBLE);
            sendTextView.setText(R.string.pending);
            sendTextView.setClickable(false);
        } else {
            sendTextView.setVisibility(View.VISIBLE);
            if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER) {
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

    private void submitWrite() {
        Log.d(TAG, "submit write");

        // Reads the text and the ids stored as tags on the first write page. Teachers save a
        // prompt; students submit an answer. Both are sent online or stored locally when offline.
        final TextView tv_submit = (TextView)this.findViewById(R.id.submit_write);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(writeViewPager.getWindowToken(), 0);

        View child_view;
        child_view = writeViewPager.getChildAt(0);
        final EditText et_write = (EditText)child_view.findViewById(R.id.write_edit);
        if (et_write == null) {
            return;
        }

        String text = et_write.getText().toString();

        TextView tv_title = (TextView) child_view.findViewById(R.id.write_title);
        // The classroom, prompt and answer ids are carried as tags on the page's title view.
        String classId = (String) tv_title.getTag(R.id.tag_classroomId);
        String promptId = (String) tv_title.getTag(R.id.tag_promptId);
        String constructedResponsePromptId = (String) tv_title.getTag(R.id.tag_constructedResponseId);
        String articleId = getArticleId();

        // teacher
        if (AccountUtils.getUserRole(this) == AccountUtils.ROLE_TEACHER) {
            // The teacher payload carries the header id, the text, a modification time and a null
            // standard field.
            HashMap<String, Object> json_map = new HashMap<>();
            json_map.put("header_id", articleHeaderId);
            json_map.put("text", text);
            json_map.put("date_modified", DateFormatter.getTimestamp0());
            json_map.put("cc_anchor_standard", null);
            JSONObject jsonStr = new JSONObject(json_map);
            String jsonString = jsonStr.toString();
            Log.d(TAG, jsonString);

            if (NetUtil.isOnline(this)) {
                Log.d(TAG, "onWriteStatus, PromptSync");
                progressDialog.show();
                PromptSync promptSync = new PromptSync(getApplicationContext());
                promptSync.syncTeacherPrompt(jsonString, promptId);

            } else {
                // Offline teacher prompts are kept in the app's offline store and the button is
                // shown again after the dialog.
                MyApp.addOfflinePrompt(articleId, text);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
                alertDialog.setTitle(R.string.review_offline);
                alertDialog.setMessage(R.string.dialog_prompt_submit_offline);

                alertDialog.setPositiveButton(R.string.review_offline_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_submit.setVisibility(View.VISIBLE);
                    }
                });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        tv_submit.setVisibility(View.VISIBLE);
                    }
                });

                alertDialog.show();
                writeViewPager.getAdapter().notifyDataSetChanged();
            }

        // student
        } else {
            HashMap<String, Object> json_map = new HashMap<>();
            json_map.put("classroom_id", classId);
            json_map.put("prompt_id", promptId);
            json_map.put("article_id", articleId);
            json_map.put("text", text);
            String timeStamp = DateFormatter.getTimestamp0();
            // One timestamp fills both the modified and completed dates.
            json_map.put("date_modified", timeStamp);
            json_map.put("date_completed", timeStamp);

            // A student with no known answer id reuses the newest stored answer for this article
            // and classroom, so the server updates it instead of creating another.
            if (constructedResponsePromptId == null || constructedResponsePromptId.isEmpty()) {
                String query = "SELECT constructedResponseAnswerId FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC";
                Uri uri_group = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                Cursor cursor = getContentResolver().query(uri_group, null, query, new String[]{articleId, classId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    int index = cursor.getColumnIndex("constructedResponseAnswerId");
                    constructedResponsePromptId = cursor.getString(index);
                    if (constructedResponsePromptId != null && !constructedResponsePromptId.isEmpty()) {
                        json_map.put("id", constructedResponsePromptId);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            JSONObject jsonStr = new JSONObject(json_map);
            String jsonString = jsonStr.toString();
            Log.d(TAG, jsonString);

            if (NetUtil.isOnline(this)) {
                Log.d(TAG, "onWriteStatus, PromptSync");
                progressDialog.show();

                PromptSync promptSync = new PromptSync(getApplicationContext());
                promptSync.sync(jsonString, constructedResponsePromptId, timeStamp);
            } else {
                // Only non-empty text is stored offline, and each store replaces the row for the
                // same answer id.
                if (text != null && !text.isEmpty()) {
                    Uri uri;
                    uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                    String[] args = new String[] {
                            constructedResponsePromptId,
                            promptId,
                            text,
                            timeStamp,
                            timeStamp,
                            timeStamp,
                            articleId,
                            classId,
                            AccountUtils.getProfileId(this),
                            "1",
                            articleId,
                            classId
                    };

                    Log.d(TAG, "storeDB " + Arrays.toString(args));
                    // INSERT OR REPLACE with synchStatus "1". The subselect reuses the local id of
                    // the newest answer for this article and classroom, so the local row keeps its
                    // identity.
                    String query = "INSERT OR REPLACE INTO ConstructedResponseAnswer (constructedResponseAnswerId, constructedResponsePromptId, text, dateCreated, dateModified, dateCompleted, articleId, classroomId, studentId, synchStatus,  mConstructedResponseAnswerId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT mConstructedResponseAnswerId FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC LIMIT 1))";
                    Cursor cursor = getContentResolver().query(uri, null, query, args,null);

                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Flags offline writing for later upload; the dialog then turns the button into a
                // pending label.
                AccountUtils.setOfflineWrite(this, true);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
                alertDialog.setTitle(R.string.review_offline);
                alertDialog.setMessage(R.string.dialog_write_submit_offline);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.review_offline_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_submit.setVisibility(View.VISIBLE);
                        tv_submit.setText(R.string.pending);
                    }
                });
                alertDialog.show();
                writeViewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void recordReadingTimer() {
        // Stores the interval from the saved start to now for the current article, then starts the
        // next interval at the same instant. When there is no article id the interval is dropped,
        // but the start still moves.
        String endTime = DateFormatter.getTimestamp();
        String articleId = getArticleId();
        if (articleId != null && !articleId.isEmpty()) {
            MyApp.addReadingTime(getApplicationContext(), articleId, mReadintStartTime, endTime);
        }
        mReadintStartTime = endTime;
    }

    void showPowerwordPanel(ArticleWord articleWord, int index) {

        TrackingManager.trackEvent("power_word_viewed");
        // Nested scrolling is turned off so panel drags don't scroll the article.
        mScroll.setNestedScrollingEnabled(false);

        onCreateViewPagers();

        // Scrolls to the word only when power words were not already showing, so switching words
        // in an open panel does not jump the page.
        if (!isOnPowerword) {
            collapseToolbarAndScrollTo(index);
        }

        if (mapArticleWord != null) {
            if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
                MyApp.mTts.stop();
            }

            // A new adapter is built from the current word map each time.
            PowerwordStatePagerAdapter adapter = new PowerwordStatePagerAdapter(getSupportFragmentManager(), mapArticleWord);
            powerwordViewPager.setAdapter(adapter);

            powerwordViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
                        OnSpeakStop();
                    }
                    TrackingManager.trackEvent("power_word_drawer_scrolled");

                    // A page position becomes a text offset through the map's sorted keys: keys
                    // {15, 240, 980} and page 1 give offset 240.
                    Integer offset = (Integer)mapArticleWord.navigableKeySet().toArray()[position];
                    // Only pages the user dragged to scroll the article; pages set by code do not
                    // move it.
                    if (isUserDragged)
                        collapseToolbarAndScrollTo(offset);

                    animateSpan(offset);
                    isUserDragged = false;
                    Log.d(TAG, position + " - " + offset);
                }

                boolean isUserDragged = false;

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        case ViewPager.SCROLL_STATE_DRAGGING :
                            isUserDragged = true;
                            break;
                        case ViewPager.SCROLL_STATE_IDLE :
                            break;
                        case ViewPager.SCROLL_STATE_SETTLING :
                            break;
                    }
                }
            });
        }

        // Switching in from hidden or another panel hides the other pagers and tabs and applies
        // the power-word header style.
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN || !isOnPowerword) {
            tabLayout.setVisibility(View.GONE);
            if (quizViewPager != null)
                quizViewPager.setVisibility(View.GONE);
            if (writeViewPager != null)
                writeViewPager.setVisibility(View.GONE);
            if (annotationViewPager != null)
                annotationViewPager.setVisibility(View.GONE);
            if (instructionsViewPager != null)
                instructionsViewPager.setVisibility(View.GONE);
            if (pwActivityViewPager != null) {
                pwActivityViewPager.setVisibility(View.GONE);
            }

            isOnPowerword = true;
            powerwordViewPager.setVisibility(View.VISIBLE);
            _panel_title.setBackgroundColor(0xFF49B471);
            _slide_title_icon.setVisibility(View.GONE);
            _slide_title_name.setText("Power Words");
            _size_window_quiz.setVisibility(View.GONE);
        }

        // Power words always open collapsed, and onPanelStateChanged then locks dragging.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        PowerwordStatePagerAdapter adapter = (PowerwordStatePagerAdapter) powerwordViewPager.getAdapter();
        // Finds the page for the tapped word's offset and attaches the indicator dots to the
        // pager.
        int pos = adapter.getPowerwordIndex(index);
        powerwordViewPager.setCurrentItem(pos);
        powerwordViewPager.getAdapter().notifyDataSetChanged();
        mIndictor.setViewPager(powerwordViewPager);

        updateRecommended(headerIdsRecommended);
    }

    public void showPwActivityPanel(boolean isExpand) {
        TrackingManager.trackEvent("powerword_activity");

        // Opens the power-word activity expanded or collapsed. Its pager is switched in only for
        // signed-in users.
        onCreateViewPagers();

        if (AccountUtils.getSignInState(this)) {
            if (mLayout == null)
                return;

            // Switching in from hidden or another panel hides the other pagers and sets the flash
            // icon and title.
            if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN || !isOnPwActivity) {
                tabLayout.setVisibility(View.GONE);
                if (quizViewPager != null)
                    quizViewPager.setVisibility(View.GONE);
                if (writeViewPager != null)
                    writeViewPager.setVisibility(View.GONE);
                if (annotationViewPager != null)
                    annotationViewPager.setVisibility(View.GONE);
                if (instructionsViewPager != null)
                    instructionsViewPager.setVisibility(View.GONE);
                if (powerwordViewPager != null)
                    powerwordViewPager.setVisibility(View.GONE);

                isOnPwActivity = true;
                pwActivityViewPager.setVisibility(View.VISIBLE);

                pwActivityViewPager.getAdapter().notifyDataSetChanged();

                _slide_title_icon.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
                _slide_title_icon.setText(getString(R.string.fa_flash));
                _slide_title_name.setText("Power Words");
            }
        }

        if (isExpand)
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        else
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        updateRecommended(headerIdsRecommended);
    }

    void showAnnotationPanel(TextSelection ts, boolean isExpand, int offset) {

        TrackingManager.trackPageView("article_annotate");
        TrackingManager.trackEvent("annotate_tapped");

        // Signed-out users get a sign-in dialog instead of the panel.
        if (!AccountUtils.getSignInState(this)) {
            ShowDialog.showSignInDialog(this, getString(R.string.no_signin_annotate));
            return;
        }

        onCreateViewPagers();

        collapseToolbarAndScrollTo(offset);

        // A new adapter is built from the current annotation map each time.
        if (mapAnnotation != null) {
            AnnotationStatePagerAdapter adapter = new AnnotationStatePagerAdapter(getSupportFragmentManager(), mapAnnotation);
            annotationViewPager.setAdapter(adapter);
            annotationViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Scrolling between pages hides the keyboard so a half-typed reply doesn't
                    // cover the next page.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(annotationViewPager.getWindowToken(), 0);
                }

                @Override
                public void onPageSelected(int position) {
                    if (mapAnnotation == null) {
                        return;
                    }

                    // The title shows the page number out of the number of distinct highlighted
                    // ranges.
                    _slide_title_name.setText(getString(R.string.annotation_title, (position + 1), mapConversation.size()));

                    int index = 0;
                    int offset = 0;

                    // find the text offset of the annotation at the selected page
                    Iterator it = mapAnnotation.values().iterator();
                    while (it.hasNext()) {
                        ArrayList<TextSelection> list = (ArrayList<TextSelection>) it.next();
                        for (TextSelection textSelection : list) {
                            if (index++ == position) {
                                offset = textSelection.offset;
                                break;
                            }
                        }
                    }

                    scrollToOffset(offset);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        // Switching in from hidden or another panel hides the other pagers and sets the comment
        // icon.
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN || !isOnAnnotation) {
            tabLayout.setVisibility(View.GONE);
            if (quizViewPager != null)
                quizViewPager.setVisibility(View.GONE);
            if (writeViewPager != null)
                writeViewPager.setVisibility(View.GONE);
            if (powerwordViewPager != null)
                powerwordViewPager.setVisibility(View.GONE);
            if (instructionsViewPager != null)
                instructionsViewPager.setVisibility(View.GONE);
            if (pwActivityViewPager != null) {
                pwActivityViewPager.setVisibility(View.GONE);
            }

            isOnAnnotation = true;
            annotationViewPager.setVisibility(View.VISIBLE);
            _slide_title_icon.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
            _slide_title_icon.setText(R.string.fa_comment_o);
        }

        if (isExpand)
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        else
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        collapsingToolbar.setTitle(" ");
        AnnotationStatePagerAdapter adapter = (AnnotationStatePagerAdapter)annotationViewPager.getAdapter();
        // The tapped or new selection decides the starting page, and the title shows its number
        // out of the total number of ranges.
        int currentIndex = adapter.getAnnotationIndex(ts);
        _slide_title_name.setAllCaps(false);
        _slide_title_name.setText(getString(R.string.annotation_title, (currentIndex + 1), mapConversation.size()));
        annotationViewPager.setCurrentItem(currentIndex);
        annotationViewPager.getAdapter().notifyDataSetChanged();

        updateRecommended(headerIdsRecommended);
    }

    void scrollToOffset(int textOffset) {
        // Scrolls to the top of the line holding the offset, measured inside the body TextView.
        // Nothing happens before the text has a layout.
        Layout layout = _article_body_text.getLayout();
        if (layout != null) {
            int lineNumber = layout.getLineForOffset(textOffset);
            int offsetY = layout.getLineTop(lineNumber);
            mScroll.scrollTo(0, offsetY);
        }
    }

    void collapseToolbarAndScrollTo(int textOffset) {
        // The app bar collapses with animation first, so the article has room to show the scrolled
        // line.
        _appbar.setExpanded(false, true);

        scrollToOffset(textOffset);
    }

    @Override
    public void onChangeColor(int offset, int length, int colorId) {
        // Adds a background span in the chosen color on a copy of the displayed text, so the
        // highlight changes at once.
        int color = mColors[colorId];
        SpannableString tempSpannable = new SpannableString(_article_body_text.getText());
        BackgroundColorSpan colorSpan = new BackgroundColorSpan(color);
        tempSpannable.setSpan(colorSpan, offset, offset + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _article_body_text.setTextKeepState(tempSpannable);
        _article_body_text.clearFocus();
    }

    @Override
    public void onAnnotationStatus(int status) {
        Log.d(TAG, "onAnnotationStatus " + status);

        // The panel closes before the status is handled. Status 2 offline shows a
        // pending-submission dialog; online it shows the progress dialog, which the receiver's
        // state-16 branch dismisses.
        closeBottomPanel();

         if (status == 2) {
            if (! NetUtil.isOnline(this)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
                alertDialog.setTitle(R.string.review_offline);
                alertDialog.setMessage(R.string.dialog_write_submit_offline);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.review_offline_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                return;
            }

             progressDialog.show();
        }
    }

    @Override
    public void onAnnotationEditFocus(boolean hasFocus) {
        // Focusing the reply field while the annotation panel is collapsed expands it. Focus loss
        // hides the keyboard and focus gain asks for it.
        if (hasFocus) {
            if (isOnAnnotation && mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }

        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(annotationViewPager.getWindowToken(), 0);

        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(annotationViewPager, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onCreateActionBar() {

        // Rebuilds the level spinner and sets it to the level in mGradeLexile. It then re-attaches
        // the listeners of the assign, power-word, quiz, exit and write controls, and runs after
        // every query and every FAB tap.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                alLexile.toArray(new String[0]));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _lexile_spinner.setAdapter(spinnerArrayAdapter);
        _lexile_spinner.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        mLexileIndex = getIndexByLexile(mGradeLexile);
        _lexile_spinner.setSelection(getPositionByLexile(mGradeLexile));
        // A selection maps back to a row index. The crossfade runs only when the index differs
        // from the current one, which keeps the initial selection callback from redrawing.
        _lexile_spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> paren, View view, int position, long id) {
                TrackingManager.trackPageView("lexile_change");
                TrackingManager.trackEvent("lexile_selected");

                int i = getIndexByPosition(position);
                mGradeLexile = lexileSet.get(i);

                if ( i != mLexileIndex) {
                    recordReadingTimer();
                    crossfade(position);
                }
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });


        // Teachers and parents get an assign button, which requires a connection, a verified email
        // and at least one classroom before opening the classroom screen.
        if(AccountUtils.getUserRole(this) == AccountUtils.ROLE_TEACHER || AccountUtils.getUserRole(this) == AccountUtils.ROLE_PARENT) {
            View view = findViewById(R.id.nv_assign);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingManager.trackPageView("article_assigned");
                    TrackingManager.trackEvent("article_assigned");

                    if(!NetUtil.isOnline(ArticleActivity.this)) {
                        mSnackbarOffline.show();
                        return;
                    }

                    if(!AccountUtils.getEmailVerified(ArticleActivity.this)) {
                        String msg = "You must verify your email address to assign or hide an article.\n\n" +
                                "We've sent a verification email to " +
                                AccountUtils.getUserEmail(ArticleActivity.this) + ". " +
                                "Please click the link within to activate your account.";
                        ShowDialog.showInfoDialog(ArticleActivity.this, "", msg);
                        return;
                    }

                    if (AccountUtils.getUserRoleDetail(ArticleActivity.this) == AccountUtils.ROLE_DETAIL_NOCLASSROOM) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ArticleActivity.this,
                                R.style.AppTheme_Light_Dialog);
                        alert.setMessage(
                                "You need at least one class " +
                                        "to assign or hide an article. You can " +
                                        "create new class from Binder.");
                        alert.setPositiveButton(R.string.dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        closeBottomPanel();
                                    }
                                });
                        alert.show();
                    } else {
                        Intent intent = new Intent(ArticleActivity.this, TeacherClassroomActivity.class);
                        intent.putExtra("articleHeaderId", articleHeaderId);
                        startActivity(intent);
                    }
                }
            });
        }

        // The power-word button appears only with a license and at least one highlighted word.
        // Students open the activity panel; teachers are offered the web version instead.
        if(mapArticleWord != null){
            if(!mapArticleWord.isEmpty() && AccountUtils.getPowerwordsLicense()) {
                _nav_powerwords.setVisibility(View.VISIBLE);
                _powerwords.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("PW", "Show power words activity");

                        // if device is offline, show a no-connection dialog and stop here
                        if (!NetUtil.isOnline(ArticleActivity.this)) {
                            TrackingManager.trackEvent("vocabulary_activity_attempted_offline");

                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ArticleActivity.this, R.style.AppTheme_Light_Dialog);
                            builder.setTitle(R.string.no_connection_title);
                            builder.setMessage(R.string.no_connection_details);
                            builder.setPositiveButton(R.string.no_connection_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            builder.show();
                            return;
                        }

                        if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_STUDENT) {
                            TrackingManager.trackEvent("vocabulary_activity_opened");
                            showPwActivityPanel(true);
                        } else if (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ArticleActivity.this, R.style.AppTheme_Light_Dialog);
                            builder.setTitle("Open browser?");
                            builder.setMessage("The Storyleaf app is designed for Students, so the feature you're trying to use is not supported. Open Storyleaf on the web to use this feature.\n\nWould you like to go there now?");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://storyleaf.example"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    });
                            builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // nothing here, just close the dialog
                                }
                            });
                            builder.show();
                        }

                    }
                });
            } else {
                _nav_powerwords.setVisibility(View.GONE);
            }
        } else {
            _nav_powerwords.setVisibility(View.GONE);
        }

        // Opens the quiz only from a hidden panel. Pagers are created first, since the tabs and
        // quiz pager are used right away.
        _quiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TrackingManager.trackPageView("quiz_started");
                TrackingManager.trackEvent("quiz_started");

                onCreateViewPagers();

                if( mLayout == null ||
                        mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)

                    return;

                tabLayout.setVisibility(View.VISIBLE);
                quizViewPager.setVisibility(View.VISIBLE);

                _slide_title_icon.setTypeface(
                        FontManager.getTypeface(ArticleActivity.this, "fonts/fontawesome-webfont.ttf"));
                _slide_title_icon.setText(R.string.fa_icon_lightbulb_o);
                // The title shows the lexile digits of the current code: "105820" shows "820".
                String lexile = mGradeLexile.substring(3);
                _slide_title_name.setText(getString(R.string.quiz_title, lexile));
                ((TextView)findViewById(R.id.submit_write)).setVisibility(View.GONE);

                // The flag is set before the redraw so populateArticle switches to the paragraph
                // layout used by select-paragraph questions.
                isOnQuiz = true;
                populateArticle(alBody.get(mLexileIndex), 0);

                String quizId = alQuizId.get(mLexileIndex);
                if (quizId == null) {
                    return;
                }

                totalQuizQuestions = mQuiz.setQuiz(mCursor, quizId);

                // Submitted quizzes, and every quiz for verified teachers, open in review mode
                // with the level spinner locked. Teachers get the correct answers filled in first,
                // and a locally saved result also shows a toast.
                if( mQuiz.getSubmitState() != Quiz.QUIZ_SUBMIT_NO
                        || (AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER
                        && AccountUtils.getEmailVerified(ArticleActivity.this))) {
                    // Show review layout
                    _lexile_spinner.setEnabled(false);
                    _lexile_spinner.setClickable(false);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    collapsingToolbar.setTitle(" ");
                    if(AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER)
                        mQuiz.fillCorrectAnswers();
                    reviewQuiz();

                    if( mQuiz.getSubmitState() == Quiz.QUIZ_SUBMIT_LOCAL) {
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(ArticleActivity.this, R.string.quiz_already_completed_offline, duration);
                        toast.show();
                    }
                } else {
                    // Show quiz layout
                    mQuiz.cleanAnswer();
                    quizViewPager.setCurrentItem(0);
                    quizViewPager.getAdapter().notifyDataSetChanged();
                    tabLayout.setupWithViewPager(quizViewPager);
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        View rlTabGroup = getLayoutInflater().inflate(R.layout.quiz_tab, null);
                        int num = i + 1;
                        String tabText = "" + num;
                        ((TextView) rlTabGroup.findViewById(R.id.tab_num)).setText(tabText);
                        TextView tvAnswer = (TextView)rlTabGroup.findViewById(R.id.tab_choice);
                        tvAnswer.setText("");
                        ((GradientDrawable)tvAnswer.getBackground()).setColor(Color.WHITE);
                        ImageView ivAnswer = (ImageView)rlTabGroup.findViewById(R.id.tab_choice_text);
                        ((GradientDrawable)ivAnswer.getBackground()).setColor(Color.WHITE);
                        ivAnswer.setVisibility(View.GONE);

                        tabLayout.getTabAt(i).setCustomView(rlTabGroup);
                    }

                    _lexile_spinner.setEnabled(false);
                    _lexile_spinner.setClickable(false);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    collapsingToolbar.setTitle(" ");
                }
            }
        });

        _exit_slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "exit quiz/write");

                // Leaving a teacher's unsaved write asks to save or discard. Leaving a student's
                // write closes at once when it is pending or unchanged, and otherwise asks to
                // submit or keep a draft.
                HashMap<String, String> extra = new HashMap<>();

                TrackingManager.trackEvent("exit_slide");
                TextView submitButton = (TextView)findViewById(R.id.submit_write);

                if( mLayout != null ) {

                    if (isOnWrite && AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER &&
                            submitButton.isShown()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ArticleActivity.this,
                                R.style.AppTheme_Light_Dialog);
                        alert.setMessage(R.string.dialog_write_exit);
                        alert.setPositiveButton(R.string.dialog_write_save,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        submitWrite();
                                        closeBottomPanel();
                                    }
                                });
                        alert.setNegativeButton(R.string.dialog_write_discard,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        closeBottomPanel();
                                    }
                                });
                        alert.show();
                    } else if(isOnWrite && submitButton.isShown()) {
                        // If already submitted or draft is saved, check if user changed anything
                        // from submitted work or draft. If not, just close and skip prompt.

                        // if submit button shows the pending state, just close
                        if(submitButton.getText() != null &&
                                submitButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.pending))) {
                            closeBottomPanel();
                            return;
                        }

                        // FragmentPagerAdapter tags its fragments "android:switcher:<pager
                        // id>:<position>", so this finds the page at position 0 of write_viewpager.
                        WriteFragment writeFragment = (WriteFragment) getSupportFragmentManager().
                                findFragmentByTag("android:switcher:" + R.id.write_viewpager + ":0");

                        if(writeFragment != null) {
                            if( !writeFragment.isResponseChanged() ) {
                                closeBottomPanel();
                                return;
                            }
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(ArticleActivity.this,
                                R.style.AppTheme_Light_Dialog);
                        alert.setMessage(R.string.dialog_student_write_exit);
                        alert.setPositiveButton(R.string.dialog_student_write_submit,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        submitWrite();
                                    }
                                });
                        alert.setNegativeButton(R.string.not_now,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        WriteFragment writeFragment = (WriteFragment) getSupportFragmentManager().
                                                findFragmentByTag("android:switcher:" + R.id.write_viewpager + ":0");
                                        if (writeFragment != null) {
                                            // Not Now resets the write fragment; online, the
                                            // progress dialog waits for the draft-save broadcast,
                                            // and offline a draft-saved toast appears.
                                            writeFragment.reset();
                                            if (NetUtil.isOnline(ArticleActivity.this)) {
                                                progressDialog.show();
                                            } else {
                                                Toast toast = Toast.makeText(ArticleActivity.this, R.string.write_draft_saved, Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                        closeBottomPanel();
                                    }
                                });
                        alert.show();
                    } else {
                        closeBottomPanel();
                    }

                }
            }
        });

        // Signed-out users and parents get no write button.
        if( !AccountUtils.getSignInState(this)
                || AccountUtils.getUserRole(this) == AccountUtils.ROLE_PARENT)
            findViewById(R.id.nv_write).setVisibility(View.GONE);

        _write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TrackingManager.trackPageView("article_write");
                TrackingManager.trackEvent("article_write");

                onCreateViewPagers();

                // Unverified teachers and users with no classroom (other than teachers) see a
                // dialog and the panel does not open.
                if( AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER
                        && !AccountUtils.getEmailVerified(ArticleActivity.this)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ArticleActivity.this, R.style.AppTheme_Light_Dialog);
                    alert.setMessage("This is a Pro feature.");
                    alert.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    closeBottomPanel();
                                }
                            });
                    alert.show();
                    return;
                } else if(AccountUtils.getUserRoleDetail(ArticleActivity.this) == AccountUtils.ROLE_DETAIL_NOCLASSROOM
                        && AccountUtils.getUserRole(ArticleActivity.this) != AccountUtils.ROLE_TEACHER) { // no classroom
                    AlertDialog.Builder alert = new AlertDialog.Builder(ArticleActivity.this, R.style.AppTheme_Light_Dialog);
                    alert.setMessage(getString(R.string.write_need_in_class));
                    alert.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            closeBottomPanel();
                        }
                    });
                    alert.show();
                    return;
                }

                boolean signIn = AccountUtils.getSignInState(ArticleActivity.this);

                if(signIn) { // signed in
                    if (mLayout == null)
                        return;

                    // Write opens only from a hidden panel. The flag is set before the redraw so
                    // the paragraph layout is shown, then the pager expands.
                    if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                        tabLayout.setVisibility(View.GONE);
                        quizViewPager.setVisibility(View.GONE);
                        isOnWrite = true;
                        populateArticle(alBody.get(mLexileIndex), 0);
                        writeViewPager.setVisibility(View.VISIBLE);
                        writeViewPager.getAdapter().notifyDataSetChanged();

                        _slide_title_icon.setTypeface(FontManager.
                                getTypeface(ArticleActivity.this, "fonts/fontawesome-webfont.ttf"));
                        _slide_title_icon.setText(R.string.fa_icon_pencil);
                        _slide_title_name.setText(getString(R.string.write_title));
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        collapsingToolbar.setTitle(" ");
                    }
                }

                // Show auto-save hint snackbar if user has not dismissed it yet;
                // role 2 users don't see it
                if(AccountUtils.getAutoSaveHintPreference(ArticleActivity.this) ||
                        AccountUtils.getUserRole(ArticleActivity.this) == AccountUtils.ROLE_TEACHER)
                    return;
                // Shown over the write pager; its action stores the preference so the hint is not
                // shown again.
                Snackbar snackbar = Snackbar.make(writeViewPager,
                        R.string.write_always_auto_saved, Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.review_offline_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountUtils.setAutoSaveHintPreference(ArticleActivity.this, true);
                    }
                });
                snackbar.show();
            }
        });

    }

    private void onCreateViewPagers() {
        // Creates each pager on first use. The quiz pager's adapter takes the question count known
        // at that moment, and its tabs are labeled with letters: three questions give A, B and C.
        if (null == quizViewPager) {
            quizViewPager = (ViewPager) findViewById(R.id.quiz_viewpager);
            quizViewPager.setAdapter(new QuizPagerAdapter(getSupportFragmentManager(), this, totalQuizQuestions));
            quizViewPager.addOnPageChangeListener(this);
            tabLayout.setupWithViewPager(quizViewPager);
            for (int i = 0; i < tabLayout.getTabCount(); i ++) {
                View v = getLayoutInflater().inflate(R.layout.quiz_tab, null);
                String tab_text = "" + (char) ('A' + i);
                TextView tab_num = (TextView) v.findViewById(R.id.tab_num);
                tab_num.setText(tab_text);
                tabLayout.getTabAt(i).setCustomView(v);
            }
        }
        // Pagers that need an account are created only when signed in and stay null otherwise.
        if (AccountUtils.getSignInState(this) && writeViewPager == null) {
            writeViewPager = (ViewPager) findViewById(R.id.write_viewpager);
            writeViewPager.setAdapter(new WritePagerAdapter(getSupportFragmentManager(), this));
        }

        if (AccountUtils.getSignInState(this) && annotationViewPager == null) {
            annotationViewPager = (ViewPager) findViewById(R.id.annotation_viewpager);
            annotationViewPager.setAdapter(new AnnotationStatePagerAdapter(getSupportFragmentManager(), mapAnnotation));
        }

        if (AccountUtils.getSignInState(this) && instructionsViewPager == null) {
            instructionsViewPager = (ViewPager) findViewById(R.id.instructions_viewpager);
            instructionsViewPager.setAdapter(new InstructionsPagerAdapter(getSupportFragmentManager(), this));
        }

        if (AccountUtils.getSignInState(this) && pwActivityViewPager == null) {
            pwActivityViewPager = (ViewPager) findViewById(R.id.pwactivity_viewpager);
            pwActivityViewPager.setAdapter(new PwActivityPagerAdapter(getSupportFragmentManager(), this));
        }
        // The power-word pager is created only with a license; before the first body render it is
        // built over an empty map.
        if (AccountUtils.getPowerwordsLicense() && powerwordViewPager == null) {
            if (AccountUtils.getPowerwordsLicense()) {
                powerwordViewPager = (ViewPager) findViewById(R.id.powerword_viewpager);
                powerwordViewPager.setAdapter(new PowerwordStatePagerAdapter(getSupportFragmentManager(), mapArticleWord));
            }
        }
    }

    @Override
    public boolean isBottomPanelOn() {
        // A panel counts as on when any content flag is set, whether the panel is collapsed or
        // expanded.
        return isOnQuiz || isOnWrite || isOnAnnotation || isOnPowerword || isOnInstructions || isOnPwActivity;
    }

    private void animateSpan(int position) {
        // Works on a copy of the current body text. It removes the first animated span found and
        // ends the running animator, so at most one word animates.
        final SpannableString text = new SpannableString(_article_body_text.getText());
        ArticleWord word = mapArticleWord.get(position);

        AnimatedColorSpan[] spans = text.getSpans(0, text.length(), AnimatedColorSpan.class);
        if (spans != null && spans.length != 0)
            text.removeSpan(spans[0]);

        if (preObjectAnimator != null && preObjectAnimator.isRunning())
            preObjectAnimator.end();

        AnimatedColorSpan mAnimationStatusColorSpan = new AnimatedColorSpan(this);
        text.setSpan(mAnimationStatusColorSpan, word.offset, word.end, 0);

        // Animates the span's translation from 0 to 100 over 60 seconds and repeats without end.
        // Each frame sets the text again so the span is redrawn, until closeBottomPanel ends it.
        ObjectAnimator mAnimationStatusAnimator = ObjectAnimator.ofFloat(
                mAnimationStatusColorSpan,
                ANIMATED_COLOR_SPAN_FLOAT_PROPERTY,
                0.f, 100.f);

        mAnimationStatusAnimator.setEvaluator(new FloatEvaluator());
        mAnimationStatusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _article_body_text.setText(text);
            }
        });
        mAnimationStatusAnimator.setInterpolator(new LinearInterpolator());
        mAnimationStatusAnimator.setDuration(60000);
        mAnimationStatusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimationStatusAnimator.start();
        preObjectAnimator = mAnimationStatusAnimator;
    }

    @Override
    public void OnSpeakDefinition(String word, String definition) {
        TrackingManager.trackEvent("power_word_definition_played");
        // The word replaces anything queued and the definition follows it. Only the definition
        // carries an utterance id, so the listener set in onResume reports completion after the
        // definition.
        if (MyApp.mTts != null && word != null && definition != null) {
            HashMap<String, String> myHashAlarm = new HashMap();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TAG);
            MyApp.mTts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
            MyApp.mTts.speak(definition, TextToSpeech.QUEUE_ADD,  myHashAlarm);
        }
    }

    @Override
    public void OnSpeakStop() {
        // Stops speech and refreshes the power-word pager so its pages rebind.
        Log.d(TAG, "OnSpeakStop");
        if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
            MyApp.mTts.stop();
        }
        powerwordViewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void showProgressDialog(boolean show) {
        // Only shows the dialog; dismissal is left to the receiver and the sync callbacks.
        if (show && progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Handles gestures forwarded from the body text's touch listener. Double taps are consumed,
     * and single taps open power words or annotations.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "++++++++++++ onDoubleTap");
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.d(TAG, "++++++++++++ onDoubleTapEvent");
            return true;
        }

        // Decides from the tapped text offset whether a power word or an annotation panel opens.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TAG, "++++++++++++ onSingleTapConfirmed");

            // Taps are ignored while annotations or the power-word activity are open.
            if (isOnAnnotation || isOnPwActivity)
                return false;

            // Non-students see no annotations, so without power words the tap goes to default
            // handling.
            if (AccountUtils.getUserRole(getApplication()) != AccountUtils.ROLE_STUDENT && (mapArticleWord == null || mapArticleWord.isEmpty()))
                return super.onSingleTapConfirmed(e);

            // A tap while text is selected is ignored so it can end the selection normally.
            if (_article_body_text.getSelectionStart() < _article_body_text.getSelectionEnd())
                return false;

            // Event coordinates are relative to the body TextView, so the layout can map them
            // straight to a line and a character offset.
            Layout layout = _article_body_text.getLayout();
            int x = (int)e.getX();
            int y = (int)e.getY();

            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                Log.d(TAG, "------------ offset " + offset);
                boolean hasWord = false;
                ArticleWord articleWord = null;
                // Power-word ranges include both ends. When ranges overlap, the last match in text
                // order wins, and a copy of that word is used for the panel.
                if (mapArticleWord != null && !mapArticleWord.isEmpty()) {
                    for (ArticleWord node : mapArticleWord.values()) {
                        if (node.offset <= offset && offset <= node.end) {
                            Log.d(TAG, "===========  powerword click " + node.word);
                            articleWord = new ArticleWord(node.word, node.definition);
                            articleWord.offset = node.offset;
                            articleWord.end = node.end;
                            hasWord = true;
                        }
                    }
                }

                // Annotation taps apply only to students who are not in power-word mode.
                if (mapAnnotation != null && !mapAnnotation.isEmpty() && AccountUtils.getUserRole(ArticleActivity.this) != AccountUtils.ROLE_TEACHER && !isOnPowerword) {
                    Log.d(TAG, "---------- mapAnnotation " + mapAnnotation.size());

                    TextSelection annotation = null;
                    // floorEntry gives the annotations starting at or before the tapped character.
                    // The shortest one covering it wins: at offset 57, entries of length 10 and 20
                    // at start 50 give the length-10 one.
                    Map.Entry<Integer, ArrayList<TextSelection>> entry = mapAnnotation.floorEntry(offset);
                    if (entry != null) {
                        int annotationStart = entry.getKey();
                        int length = Integer.MAX_VALUE;
                        for (TextSelection node : entry.getValue()) {
                            if (offset <= annotationStart + node.length && node.length < length) {
                                length = node.length;
                                annotation = node;
                            }
                        }

                        if (null == annotation) {
                            // If the nearest start has no covering range, every stored range is
                            // scanned. The last range containing the tap is used when its exact
                            // length is listed under its start.
                            for (Integer[] range : listAnnotationRange) {
                                if (offset >= range[0] && offset <= range[1]) {
                                    for (TextSelection node : mapAnnotation.get(range[0])) {
                                        if (node.length == range[1] - range[0]) {
                                            annotation = node;
                                        }
                                    }
                                }
                            }

                            if (null == annotation) {
                                if (!isOnAnnotation && hasWord && articleWord != null)
                                    showPowerwordPanel(articleWord, articleWord.offset);
                                return false;
                            }
                        }

                        // Records the start of the annotation's first line and the end of that
                        // line, or the annotation's end when it reaches further, for the panel's
                        // context view.
                        int lineNumberStart = layout.getLineForOffset(annotation.offset);
                        int lineNumberEnd = layout.getLineEnd(lineNumberStart);
                        annotation.extraOffset = layout.getLineStart(lineNumberStart);
                        if (lineNumberEnd > annotation.offset + annotation.length)
                            annotation.extraEnd = lineNumberEnd;
                        else
                            annotation.extraEnd = annotation.offset + annotation.length;

                        // When a power word was hit too, it wins unless its start or its length
                        // matches the annotation's.
                        if (hasWord && articleWord != null) {
                            if (annotation.offset != articleWord.offset && annotation.length != articleWord.end - articleWord.offset) {
                                showPowerwordPanel(articleWord, articleWord.offset);
                                return false;
                            }
                        } else  if (isOnPowerword) {
                            return false;
                        }

                        // Opens the annotation panel expanded and scrolls to the tapped character.
                        showAnnotationPanel(annotation, true, offset);
                        scrollToOffset(offset);
                        return false;
                    } else {
                        // A tap with no annotation at or before it closes an open annotation
                        // panel, or opens a power word if one was hit.
                        if (isOnAnnotation) {
                            Log.d(TAG, "------- annotation == null !!");
                            closeBottomPanel();
                            return false;
                        } else if (hasWord && articleWord != null) {
                            showPowerwordPanel(articleWord, articleWord.offset);
                            return false;
                        }
                    }
                } else {
                    // With no annotations in play, a tapped word opens its panel and starts its
                    // highlight animation.
                    if (hasWord && articleWord != null) {
                        showPowerwordPanel(articleWord, articleWord.offset);
                        animateSpan(articleWord.offset);
                    }
                    return false;
                }
            }
            // Taps without a text layout go to the default handler.
            return super.onSingleTapConfirmed(e);
        }
    }
}
