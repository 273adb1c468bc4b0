package com.dratavik.android.article;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bowyer.app.fabtoolbar.FabToolbar;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.activity.OnboardingActivity;
import com.dratavik.android.activity.PhotoActivity;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.provider.Texture;
import com.dratavik.android.receiver.NetworkChangeReceiver;
import com.dratavik.android.sync.ArticleLikeSync;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TextureUtils;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ArticleActivity extends AppCompatActivity
    implements QuizFragment.OnQuizListener,
    ViewPager.OnPageChangeListener,
    QuizResultSync.Callback,
    WriteFragment.OnWriteListener,
    AnnotationFragment.OnAnnotationListener,
  InstructionsFragment.OnInstructionsListener,
  PowerwordFragment.OnPowerwordListener,
  PwActivityFragment.OnPwActivityListener {

  private static final String TAG = ArticleActivity.class.getSimpleName();

  String alter_articleHeaderId;
  String language;

  Cursor mCursor;

  ArrayList<String> alArticle;
  ArrayList<String> alDefaultPromptId;
  ArrayList<String> alTitle;
  ArrayList<String> alBody;
  ArrayList<String> alAuthor;
  ArrayList<String> alDate;
  ArrayList<String> alCopyright;
  ArrayList<String> alLexile;
  ArrayList<String> alQuizId;
  ArrayList<String> absoluteUrls;

  ArrayList<Integer> sortLexile;
  ArrayList<String> lexileSet;
  HashMap<Integer, Integer> mapLexile;

  HashMap<String, ArrayList<Texture>> mapTexture;

  String articleHeaderId;
  String imageUrl;
  String imageCaption;
  String publishedDate;
  String likeId;
  String likes;
  String mGradeLexile;
  String[] headerIdsRecommended;

  Quiz mQuiz;
  Snackbar snackbar;

  RecommendFragment recommendFragment;

  private int totalQuizQuestions;
  int mLexileIndex = 0;
  int mTotalLexile = 0;

  private NetworkChangeReceiver mNetworkReceiver = new NetworkChangeReceiver();

  @BindView(R.id.article_progress) CircularProgressBar articleProgress;
  @BindView(R.id.article_like_button) ImageView _article_like_button;
  @BindView(R.id.article_like_layout) View _article_like_layout;
  @BindView(R.id.article_like) TextView _article_like;
  @BindView(R.id.article_font_layout) View _article_font;
  @BindView(R.id.article_author) TextView _article_author;
  @BindView(R.id.article_date) TextView _article_date;
  @BindView(R.id.fab) FloatingActionButton mFab;
  @BindView(R.id.fabtoolbar) FabToolbar mFabToolbar;
  @BindView(R.id.nested_scroll) NestedScrollView mScroll;
  @BindView(R.id.ic_powerwords) TextView _powerwords;
  @BindView(R.id.ic_write) TextView _write;

  private boolean isNotificationStart;

  @OnClick(R.id.fab) void onFabClick() {
    onCreateActionBar();

    // The language toggle appears only when an alternate-language version exists. It shows the
    // other language: "ES" when reading English, otherwise "EN".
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

    // The green "submitted" color is shown only for user role 1. Every other role sees white
    // regardless of submission state.
    if (isWriteSubmitted() && AccountUtils.getUserRole(this) == 1) {
      _write.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
    } else {
      _write.setTextColor(Color.WHITE);
    }

    if (isPwSubmitted() && AccountUtils.getUserRole(this) == 1) {
      _powerwords.setTextColor(ContextCompat.getColor(this, R.color.choice_green));
    } else {
      _powerwords.setTextColor(Color.WHITE);
    }

    TrackingManager.trackEvent("article_fab_click");
    mFabToolbar.expandFab();
  }

  @Override protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();

    if (alBody != null && !alBody.isEmpty()) {
      populateArticle(alBody.get(mLexileIndex), 0);
      updateRecommended(headerIdsRecommended);
    }

    if (MyApp.mTts != null) {
      // The TTS engine is shared app-wide, so the listener is reattached on each resume to route
      // completion back to this activity. onDone arrives off the UI thread, which is why it posts
      // to runOnUiThread.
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

    // Both receivers registered here are unregistered in onPause, so registration must stay paired
    // with that lifecycle method.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(mMessageReceiver, new IntentFilter("msg_sync"));

    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    filter.addAction("android.net.wifi.STATE_CHANGE");
    registerReceiver(mNetworkReceiver, filter);

    // Signed-out users may read only the latest published articles. For older ones, the sign-in
    // overlay is shown, toolbar collapsing is disabled, and all touches on the body are consumed.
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
      // A previous indefinite snackbar is dismissed first, because onResume runs again on every
      // return to the activity.
      if (snackbar != null && snackbar.isShown()) {
        snackbar.dismiss();
      }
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
    recommendFragment = new RecommendFragment();
  }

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

  @Override protected void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
    recommendFragment = null;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        recordReadingTimer();
        // The up button closes an open bottom panel first and stays on the article. It navigates
        // away only when no panel is open.
        if (isBottomPanelOn()) {
          // if bottom panel is on, have the up button close it instead
          closeBottomPanel();
          return true;
        }
        // When the activity was opened from a notification, there may be no task below it, so
        // MainActivity is started in a cleared task before finishing.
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

  private void queryArticle(String headId) {
    queryArticle(headId, null);
  }

  private void queryArticle(String headId, String lexile) {

    // finish() does not return, so execution continues and the query still runs with the null or
    // empty id.
    if (headId == null || headId.isEmpty()) {
      Log.e(TAG, "queryArticle with wrong headId!!!!");
      this.finish();
    }

    Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getArticle");
    mCursor = getContentResolver().query(uri, null, null, new String[] {
        AccountUtils.getSoftGrade(this), headId
    }, null);

    // An empty or missing result leaves the spinner showing and disables like, font and FAB, so no
    // handler can reach the still-empty lists.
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
        // Each row's level key is a three-character grade prefix followed by the lexile, e.g.
        // grade "5" and lexile "850" give "105850", and grade "11" with "1040" give "1111040". An
        // empty or null grade keeps the default prefix "100". Later code relies on this fixed
        // three-character width.
        String lexilefromDb = "100";
        // When the grade level is 9-12, the width of it will be 2, so we need to handle it like that
        if (gradeLevel != null && !gradeLevel.isEmpty()) {
          if (gradeLevel.length() == 1) {
            lexilefromDb = "10" + gradeLevel;
          } else {
            lexilefromDb = "1" + gradeLevel;
          }
        }
        // The cursor can hold several rows with the same grade+lexile key, so getCount() can
        // exceed the number of distinct levels. Only the first row for a key is kept; the cursor
        // must still be advanced before continuing, or the loop would reread the same row.
        if (!lexileSet.contains(lexilefromDb + lexileLevel)) {

          lexileSet.add(lexilefromDb + lexileLevel);
        } else {

          mCursor.moveToNext();
          continue;
        }

        String articleId = mCursor.getString(mCursor.getColumnIndex("articleId"));

        // The reader's own level is taken from the first kept row whose gradeLevel matches
        // myGrade. Later matches are ignored once it is set.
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

        int index = mCursor.getColumnIndex("imageCredit");
        String image = mCursor.getString(index);
        if (image == null || image.isEmpty()) image = "";
        index = mCursor.getColumnIndex("imageCaption");
        // imageCaption is overwritten on every kept row, so after the loop it holds the caption
        // and credit of the last distinct level, not the selected one.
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

        // Integer.valueOf parses the whole key, so a non-numeric lexileLevel throws here. cnt is
        // the row's index in the al* lists, and mapLexileTemp maps the key back to that index.
        sortLexile.add(Integer.valueOf(lexilefromDb + lexileLevel));
        mapLexileTemp.put(Integer.valueOf(lexilefromDb + lexileLevel), cnt);
        alQuizId.add(mCursor.getString(mCursor.getColumnIndex("quizId")));
        cnt++;
        mCursor.moveToNext();
      }

      mTotalLexile = lexileSet.size();

      // Sorting in descending order makes position 0 the highest level. That is why position 0 is
      // relabelled as the max level below when there is more than one level.
      Collections.sort(sortLexile, Collections.reverseOrder());
      // If the grade key is not among the kept levels, the last level sharing its three-character
      // grade prefix is used. If none matches, the value stays unchanged.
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
      // mapLexile translates a pager position (descending level order) into the index of the al*
      // lists, which follow cursor order. For example, keys 108900 and 105600 seen in the order
      // 105600, 108900 map position 0 to index 1.
      for (int i = 0; i < mTotalLexile; i++) {

        mapLexile.put(i, mapLexileTemp.get(Integer.valueOf(keys[i].toString())));
        String levelStr = keys[i].toString() + "L";
        // Dropping the first three characters strips the grade prefix, so "105850L" is shown as
        // "850L".
        levelStr = levelStr.substring(3);
        alLexile.add(levelStr);
      }
      if (mTotalLexile > 1) {
        alLexile.set(0, getString(R.string.max_levile));
      }

      // Without an explicit level, the reader's grade level is used. If that is missing, the last
      // sorted key, which is the lowest level, is used instead.
      if (lexile == null || lexile.isEmpty()) {

        mGradeLexile = mGradeLexile != null && !mGradeLexile.isEmpty() ? mGradeLexile
            : String.valueOf(keys[keys.length - 1]);
        lexile = mGradeLexile;
      }

      mLexileIndex = getIndexByLexile(lexile);

      mQuiz = new Quiz();
      // A quiz is loaded only when the selected level has a quiz id. Otherwise totalQuizQuestions
      // keeps its previous value.
      if (alQuizId.get(mLexileIndex) != null) {
        totalQuizQuestions = mQuiz.setQuiz(mCursor, alQuizId.get(mLexileIndex));
      }
      refreshWriteSubmitted(alArticle);
      mapTexture = TextureUtils.queryTexture(this, alArticle);
      onCreateActionBar();

      _article_author.setText(getString(R.string.by, alAuthor.get(mLexileIndex)));
      _article_date.setText(alDate.get(mLexileIndex));
    }
  }

  /**
   * Unboxing mapLexile.get throws if the position was never mapped. Only positions 0 to
   * mTotalLexile-1 are filled.
   */
  private int getIndexByPosition(int position) {

    if (mapLexile != null) {
      return mapLexile.get(position);
    } else {
      return 0;
    }
  }

  /**
   * The argument is a grade+lexile key, not a language code. Integer.valueOf throws on non-numeric
   * input before contains is checked. An unknown key yields index 0.
   */
  private int getIndexByLexile(String mLanguage) {

    int index = 0;
    if (mLanguage != null && sortLexile != null && sortLexile.contains(Integer.valueOf(mLanguage))) {
      index = getIndexByPosition(sortLexile.indexOf(Integer.valueOf(mLanguage)));
    }
    return index;
  }

  /**
   * The return value is the position in the descending sortLexile order, which is the pager
   * position. It defaults to 0 when the key is unknown.
   */
  private int getPositionByLexile(String mLanguage) {
    int positon = 0;
    if (mLanguage != null && sortLexile != null &&  sortLexile.contains(Integer.valueOf(mLanguage))) {
      positon = sortLexile.indexOf(Integer.valueOf(mLanguage));
    }
    return positon;
  }

  public void onClickLike(View v) {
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
    if (!AccountUtils.getSignInState(this)
        || AccountUtils.getUserName(this) == null
        || AccountUtils.getProfileId(this) == null) {

      ShowDialog.showSignInDialog(this, getString(R.string.no_signin_like));
      return;
    }

    int likeCount = 0;
    // Integer.valueOf throws if likes is not numeric.
    if (likes != null && !likes.isEmpty()) {
      likeCount = Integer.valueOf(likes);
    }

    // A likeId other than null or "0" means the article is already saved, so the tap removes the
    // save; otherwise it adds one.
    if (likeId != null && !likeId.equals("0")) {
      _article_like_button.setBackgroundResource(R.drawable.ic_bookmark_border);
      _article_like.setText("Save");
      _article_like.setTextColor(getResources().getColor(R.color.dark_grey));
      new ArticleLikeSync(this).delete(Integer.valueOf(likeId), Integer.valueOf(articleHeaderId));
    } else {
      _article_like_button.setBackgroundResource(R.drawable.ic_bookmark_border);
      _article_like.setText("Saved");
      _article_like.setTextColor(getResources().getColor(R.color.primary));
      if (getArticleId() != null && !getArticleId().isEmpty()) {
        new ArticleLikeSync(this).post(Integer.valueOf(getArticleId()));
      }
    }

    // Both like controls stay disabled until something re-enables them, which prevents duplicate
    // posts or deletes while a sync is in flight.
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

    imageUrl = "https://media.example/v1/image/" + articleHeaderId + "?image_size=" + UIUtils.getScreenWidth();

    Intent intent = new Intent (this, PhotoActivity.class);
    intent.putExtra("imageUrl", imageUrl);
    intent.putExtra("imageCaption", imageCaption);

    startActivity(intent);
  }
}
