package com.dratavik.android.article;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bowyer.app.fabtoolbar.FabToolbar;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dratavik.android.R;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.sync.ArticleHeaderSync;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.sync.StudentArticleSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * This screen shows one article, with a sliding bottom panel that hosts quiz, write, annotation,
 * instructions, powerword and powerword activity pagers. The isOn flags select which pager the
 * panel callbacks resize.
 */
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
    private boolean isNotificationStart;

    private int mLongAnimationDuration;
    private int mMediumAnimationDuration;
    private boolean isOnQuiz;
    private boolean isOnWrite;
    private boolean isOnAnnotation;
    private boolean isOnInstructions;
    private boolean isOnPowerword;
    private boolean isOnPwActivity;
    int mScrollY = 0;
    public int panelPosition;

    @BindView(R.id.article_category)
    TextView _article_category;

    @BindView(R.id.article_title)
    TextView _article_title;

    @BindView(R.id.article_like_layout)
    View _article_like_layout;

    @BindView(R.id.article_like)
    TextView _article_like;

    @BindView(R.id.article_like_button)
    ImageView _article_like_button;

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;

    @BindView(R.id.ic_write)
    TextView _write;

    @BindView(R.id.ic_quiz)
    TextView _quiz;

    @BindView(R.id.ic_powerwords)
    TextView _powerwords;

    @BindView(R.id.size_window_quiz)
    ImageView _size_window_quiz;

    @BindView(R.id.panel_title)
    RelativeLayout _panel_title;

    @BindView(R.id.fab)
    FloatingActionButton mFab;

    @BindView(R.id.fabtoolbar)
    FabToolbar mFabToolbar;

    @BindView(R.id.nested_scroll)
    NestedScrollView mScroll;

    String articleHeaderId;
    String alter_articleHeaderId;
    String[] headerIdsRecommended;
    String language;

    String title;
    String imageUrl;
    String imageCaption;
    String category;
    String catColor;
    String mGradeLexile;
    String likes;
    String likeId;
    String publishedDate;
    String mReadintStartTime;
    int mPosition;
    Quiz mQuiz;

    ViewPager annotationViewPager;
    ViewPager writeViewPager;
    ViewPager quizViewPager;
    ViewPager instructionsViewPager;
    ViewPager powerwordViewPager;
    ViewPager pwActivityViewPager;

    private GestureDetectorCompat mDetector;
    private ProgressDialog progressDialog;

    RecommendFragment recommendFragment;
    Snackbar mSnackbarOffline;

    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout mLayout;

    TreeMap<Integer, ArticleWord> mapArticleWord;
    int[] mColors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_and_panel);
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.up_arrow);
        // The FAB is attached to the toolbar so that the toolbar can slide it in and out.
        mFabToolbar.setFab(mFab);
        // These three panel tabs use an icon font, so their text renders as glyphs.
        _write.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        _quiz.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        _powerwords.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));

        // The annotation colours are loaded once per creation from resources.
        mColors = getResources().getIntArray(R.array.annotation_colors);

        // A fresh launch reads article data from the intent. A recreated activity reads the same
        // keys back from the saved state. Only the saved state restores headerIdsRecommended, and
        // only the intent supplies publishedDate and the notification flag.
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

            // The position defaults to 0 when it is absent.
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

        // finish() does not stop the rest of onCreate from running. Everything below still
        // executes with the missing id.
        if (articleHeaderId == null || articleHeaderId.isEmpty()) {
            finish();
        }

        TrackingManager.trackPageView("article");
        TrackingManager.trackPageView("hId_" + articleHeaderId);

        // A null likeId or "0" means the article is not saved, so the button shows the "Save"
        // state.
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

        // category must be non-null here. catColor is optional, and when present it must be a
        // string that Color.parseColor accepts.
        _article_category.setText(category.toUpperCase());
        _article_category.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (catColor != null) {
            _article_category.setTextColor(ColorStateList.valueOf(Color.parseColor(catColor)));
        }

        _article_title.setText(title);
        // A single space keeps the collapsing toolbar from showing its own title over the article
        // title.
        collapsingToolbar.setTitle(" ");

        ImageView imageView = (ImageView) findViewById(R.id.image);
        if (catColor != null) {
            imageView.setBackgroundColor(Color.parseColor(catColor));
        }
        // The same placeholder drawable is used while loading and on error. The category colour
        // set above shows behind it.
        Uri img_uri = Uri.parse(imageUrl);
        GlideApp.with(this)
                .load(img_uri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.placeholder_articles)
                .error(R.drawable.placeholder_articles)
                .into(imageView);

        mLongAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);

        mMediumAnimationDuration = getResources().getInteger(
                android.R.integer.config_mediumAnimTime);

        // Any touch-down or drag on the article brings the FAB back into view. Returning false
        // lets the scroll view still handle the touch.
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

        mScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // reaching the bottom of the article opens the bottom panel
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) && !isBottomPanelOn()) {
                    onFabClick();
                }
                // This keeps the previous offset, not the new one, so mScrollY trails the current
                // position by one scroll event.
                mScrollY = oldScrollY;
            }
        });

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog).create();

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Float.compare is used for exact matching. panelPosition is updated only when the
                // panel sits fully collapsed (0) or fully expanded (1), so intermediate slide
                // frames never overwrite it.
                if (Float.compare(slideOffset, 0.0f) == 0) {
                    panelPosition = panel.getTop();
                } else if (Float.compare(slideOffset, 1.0f) == 0) {
                    panelPosition = panel.getTop();
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // These params start as WRAP_CONTENT and are filled in below. They are applied
                // only to the pager of the content that is currently active.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The isOn flags are tested in a fixed order, so if more than one were set, the
                // first match in each chain would decide the height.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    _size_window_quiz.setImageResource(R.drawable.ic_action_drag_down);
                    // Expanding always re-enables touch, which undoes the lock set in the
                    // collapsed powerword state.
                    mLayout.setTouchEnabled(true);
                    if (isOnQuiz) {
                        // When expanded, the pager fills the panel from its own top edge downward.
                        // For example, a panel height of 1600 with the pager top at 120 gives
                        // 1480.
                        params.height = panel.getHeight() - quizViewPager.getTop();
                        showSnackbar();
                    } else if (isOnWrite) {
                        params.height = panel.getHeight() - writeViewPager.getTop();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(writeViewPager, InputMethodManager.SHOW_IMPLICIT);

                        // This looks up only the first child of the write pager. The padding view
                        // is shown while expanded, presumably to leave room above the soft
                        // keyboard.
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
                        PwActivityFragment fragment = (PwActivityFragment) getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:2131296607:0");
                        if (fragment != null) {
                            fragment.showButton(true);
                        }
                    }

                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    _size_window_quiz.setImageResource(R.drawable.ic_action_drag_up);
                    if (isOnQuiz) {
                        // When collapsed, the visible part of the panel is shorter by
                        // panelPosition, the panel top recorded in onPanelSlide. For example, 1600
                        // minus 900 minus 120 gives 580.
                        params.height = panel.getHeight() - panelPosition - quizViewPager.getTop();
                        // The snackbar appears only when no quiz answers are still pending.
                        // Otherwise it is dismissed.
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
                        // In the powerword state, the panel is recoloured and loses its resize
                        // handle. Touch is disabled, so the user cannot drag it open.
                        _panel_title.setBackgroundColor(0xFF49B471);
                        _size_window_quiz.setVisibility(View.GONE);
                        params.height = panel.getHeight() - panelPosition - annotationViewPager.getTop();
                        mLayout.setTouchEnabled(false);
                    } else if (isOnInstructions) {
                        params.height = panel.getHeight() - panelPosition - instructionsViewPager.getTop();
                    } else if (isOnPwActivity) {
                        params.height = panel.getHeight() - panelPosition - pwActivityViewPager.getTop();
                        PwActivityFragment fragment = (PwActivityFragment) getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:2131296607:0");
                        if (fragment != null) {
                            fragment.showButton(false);
                        }
                    }
                } else {
                    // Any other state, such as dragging, anchored or hidden, sizes the pager as if
                    // expanded. For write, annotation and instructions, it also hides the
                    // keyboard.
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
                // The width always follows the panel, whichever branch set the height.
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

        // The panel starts hidden and is opened later through onFabClick or the content callbacks.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the faded area collapses the panel rather than hiding it.
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // The progress dialog cannot be cancelled, so it stays until it is dismissed in code.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // A user role of 1 is treated as a student, both for the header sync and for the
        // student-article post below.
        boolean isStudent = AccountUtils.getUserRole(this) == 1;
        // The header sync runs only while online. queryArticle below is still called when offline.
        if (NetUtil.isOnline(this)) {
            new ArticleHeaderSync(this).sync(articleHeaderId, language, isStudent);
        }

        recommendFragment = new RecommendFragment();

        // The offline snackbar is built once here and shown later when needed.
        mSnackbarOffline = Snackbar.make(mLayout, R.string.review_offline, Snackbar.LENGTH_LONG);

        queryArticle(articleHeaderId, mGradeLexile);

        // The student-article post needs the user to be signed in as a student, a network
        // connection, and a non-empty article id from the local query.
        if (AccountUtils.getSignInState(this) && (AccountUtils.getUserRole(this) == 1) && NetUtil.isOnline(this) && !getArticleId().isEmpty()) {
            String syncDate = AccountUtils.getSyncDate(this);
            // Sync student-article
            new StudentArticleSync(this).post(getArticleId(), syncDate);
        }

        // A TreeMap keeps the words sorted by their integer key.
        mapArticleWord = new TreeMap<>();

        // This timestamp marks the start of reading.
        mReadintStartTime = DateFormatter.getTimestamp();

        // The opened event records both the header id and the resolved article id.
        HashMap<String, String> event = new HashMap<>();
        event.put("article_header_id", articleHeaderId);
        event.put("article_id", getArticleId());
        TrackingManager.trackEvent("article_opened", event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by ViewPump so that inflated views pass through its
        // interceptors, for example for fonts.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back closes the bottom panel first. It leaves the activity only when no panel is
        // showing.
        if (isBottomPanelOn()) {
            closeBottomPanel();
        } else {
            super.onBackPressed();
        }
    }
}
