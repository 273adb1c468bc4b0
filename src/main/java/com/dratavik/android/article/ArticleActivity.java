package com.dratavik.android.article;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.bowyer.app.fabtoolbar.FabToolbar;
import com.dratavik.android.R;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.Conversation;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.provider.Texture;
import com.dratavik.android.receiver.NetworkChangeReceiver;
import com.dratavik.android.sync.AnnotationSync;
import com.dratavik.android.sync.ConstructedAnswerSync;
import com.dratavik.android.sync.PromptSync;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.ui.AnimatedColorSpan;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.OpenArticle;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

import me.relex.circleindicator.CircleIndicator;

/**
 * Reader screen for one article. It hosts the quiz, write, annotation, instructions, power word
 * and power word activity panels as pagers in a sliding bottom panel, and it implements each
 * fragment's listener so those panels report back here.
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

    @BindView(R.id.article_body_layout)
    LinearLayout _article_body_layout;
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

    @BindView(R.id.lexile_spinner)
    Spinner _lexile_spinner;

    ViewPager quizViewPager, writeViewPager, instructionsViewPager, annotationViewPager, powerwordViewPager, pwActivityViewPager;
    @BindView(R.id.powerword_indicator)
    CircleIndicator mIndictor;

    Cursor mCursor;
    RecommendFragment recommendFragment;
    String mReadintStartTime;
    String writeDateStarted;
    Quiz mQuiz;
    int mPosition;
    int[] mColors;
    private boolean isNotificationStart;
    private boolean isOnWrite;
    private boolean isOnAnnotation;
    private boolean isOnQuiz;
    private boolean isOnInstructions;
    private boolean isOnPowerword;
    private boolean isOnPwActivity;

    public int panelPosition;
    String articleHeaderId;
    String alter_articleHeaderId;
    String imageCaption;
    String imageUrl;
    String[] headerIdsRecommended;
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
     * mLexileIndex selects the entry in the per-lexile lists, and it starts at the first level.
     */
    int mLexileIndex = 0;
    int mTotalLexile = 0;
    /**
     * -1 means no paragraph is selected.
     */
    int mIndexParagraph = -1;

    private ProgressDialog progressDialog;
    HashMap<String, ArrayList<Texture>> mapTexture;
    HashMap<Integer, ArrayList<Conversation>> mapConversation;
    TreeMap<Integer, ArticleWord> mapArticleWord;
    HashMap<Integer, Integer> mapLexile;
    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;
    ArrayList<Integer[]> listAnnotationRange;
    Snackbar snackbar, snackbarSubmit, snackbarLogin, mSnackbarOffline;
    private ObjectAnimator preObjectAnimator;
    private int totalQuizQuestions;
    private int mMediumAnimationDuration;
    private int mLongAnimationDuration;

    /**
     * Lets an ObjectAnimator drive the span's horizontal translate percentage, so colour span
     * animations can run through the animator framework.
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

    private GestureDetectorCompat mDetector;
    int mScrollY = 0;

    //Lexile Spinner
    ArrayList<Integer> sortLexile;
    ArrayList<String> lexileSet;
    String mGradeLexile;

    /**
     * This is kept as a field so the same instance can be registered and later unregistered.
     */
    private NetworkChangeReceiver mNetworkReceiver = new NetworkChangeReceiver();

    /**
     * Drives the screen from sync and network broadcasts keyed by the integer "msg_state". Several
     * states can share one branch, and each branch checks its own state, so a broadcast runs only
     * the branch matching its value.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1 matches no branch, so a broadcast without "msg_state" does
            // nothing.
            int msgState = intent.getIntExtra("msg_state", -1);

            // A signed-in user is sent back to onboarding
            if(msgState == 10 && AccountUtils.getSignInState(ArticleActivity.this)) {
                Intent i = new Intent(ArticleActivity.this, OnboardingActivity.class);
                ArticleActivity.this.startActivity(i);
                finish();
            }

            // Update this current article in reader screen
            if (msgState == 4) {
                ArrayList<String> alArticleId = intent.getStringArrayListExtra("msg_data");
                // A missing or empty id list leaves the article as it is. The return also skips
                // every later branch, but none of them matches state 4.
                if (alArticleId == null || alArticleId.size() < 1)
                    return;
                // Only ids in this article's quiz list count, so updates for other articles'
                // quizzes do not reload this one.
                for (String id : alQuizId) {
                    if (alArticleId.contains(id)) {
                        Log.d(TAG, "update quizId " + id);
                        queryArticle(articleHeaderId, mGradeLexile);
                    }
                }

            }

            // Write screen. Submit success and failure.
            if (msgState == 7 || msgState == 8) {
                // This dereferences progressDialog without a null check, so it must be created
                // before these broadcasts arrive.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Feedback and refresh happen only while the write pager is open and on screen.
                // Otherwise the broadcast just closes the dialog.
                if (isOnWrite && (writeViewPager != null) && (writeViewPager.isShown())) {
                    // Only role 2 users see the error snackbar or the draft-saved toast. Other
                    // roles get a silent refresh.
                    if (AccountUtils.getUserRole(ArticleActivity.this) == 2) {

                        if (msgState == 8) {
                            Snackbar.make(mLayout, R.string.write_submit_error, Snackbar.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ArticleActivity.this, R.string.write_teacher_draft_saved, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // This refreshes the adapter on both success and failure so the pages show the
                    // latest stored answer state.
                    PagerAdapter adapter = writeViewPager.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }

            // Write screen. Save as draft.
            if (msgState == 12 || msgState == 13) {
                // The toast shows only when a save dialog was open, so a draft save started
                // elsewhere gives no message here.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    Toast.makeText(ArticleActivity.this, R.string.write_draft_saved, Toast.LENGTH_SHORT).show();
                }
                // This refresh runs even when the write pager is hidden, as long as it has been
                // created.
                if (writeViewPager != null) {
                    PagerAdapter adapter = writeViewPager.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }

            // PowerWord Activity Fragment . submit success or failure
            if (msgState == 22 || msgState == 23) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // As with the write branch, the answer view is updated only while the power word
                // activity pager is open and visible.
                if (isOnPwActivity && (pwActivityViewPager != null) && (pwActivityViewPager.isShown())) {
                    PwActivityFragment f = (PwActivityFragment) getSupportFragmentManager().
                            findFragmentByTag("android:switcher:2131296607:0");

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
                Log.d(TAG, "------ MSG_CURRENT_ARTICLE_SYNC_COMPLETED");
                // Populate article after sync successfully.
                queryArticle(articleHeaderId, mGradeLexile);

                if (NetUtil.isOnline(ArticleActivity.this)) {
                    if (AccountUtils.getSignInState(ArticleActivity.this)) {
                        // Annotation sync runs only for role 1 and only when an article id is
                        // known. Its completion arrives as state 16.
                        if (AccountUtils.getUserRole(ArticleActivity.this) == 1 && !getArticleId().isEmpty()) {
                            new AnnotationSync(ArticleActivity.this).sync(getArticleId());
                        }
                        new PromptSync(ArticleActivity.this).sync();
                        new ConstructedAnswerSync(ArticleActivity.this).sync();
                    }
                }
                // Populate paragraphs when article sync completed.
                mLexileIndex = getIndexByLexile(mGradeLexile);
                // Only null is guarded here. An empty alBody, or an index past its end, would
                // throw on get.
                if (alBody != null)
                    populateArticle(alBody.get(mLexileIndex), 0);
            }


            // To handle annotationSync

            if ((msgState == 16)) {
                Log.d(TAG, "------ MSG_ANNOTATION_SYNC_COMPLETED");
                // Populate article after sync successfully.
                if (alBody != null && !alBody.isEmpty())
                    populateArticle(alBody.get(mLexileIndex), 0);

                // The annotation pager is refreshed only once it exists, so annotations saved by
                // the sync appear in an already open panel.
                if (alBody != null && !alBody.isEmpty() && annotationViewPager != null)
                    annotationViewPager.getAdapter().notifyDataSetChanged();


                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Open a different article
            if (msgState == 24) {
                // An id of 0 means none was sent, so no article is opened, but the panel and
                // dialog are still closed.
                int articleId = intent.getIntExtra("articleId", 0);
                if(articleId != 0) {
                    // Opening the article runs off the main thread, using the application context
                    // so it does not hold this activity.
                    Thread thread = new Thread(new OpenArticle(getApplicationContext(), String.valueOf(articleId)));
                    thread.start();
                }
                // The bottom panel is closed so the panels of the current article do not stay over
                // the next one.
                if (isBottomPanelOn()) {
                    closeBottomPanel();
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
}
