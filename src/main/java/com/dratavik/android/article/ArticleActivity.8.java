package com.dratavik.android.article;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.Conversation;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.sync.PromptSync;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.TreeMap;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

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

    @BindView(R.id.appbar)
    AppBarLayout _appbar;

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;

    @BindView(R.id.article_body_text)
    TextView _article_body_text;

    @BindView(R.id.slide_title_icon)
    TextView _slide_title_icon;

    @BindView(R.id.slide_title_name)
    TextView _slide_title_name;

    @BindView(R.id.panel_title)
    RelativeLayout _panel_title;

    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout mLayout;

    @BindView(R.id.nested_scroll)
    NestedScrollView mScroll;

    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;

    @BindView(R.id.size_window_quiz)
    ImageView _size_window_quiz;

    ViewPager quizViewPager;
    ViewPager annotationViewPager;
    ViewPager powerwordViewPager;
    ViewPager instructionsViewPager;
    ViewPager writeViewPager;
    ViewPager pwActivityViewPager;

    @BindView(R.id.powerword_indicator)
    CircleIndicator mIndictor;

    TreeMap<Integer, ArticleWord> mapArticleWord;
    HashMap<Integer, ArrayList<Conversation>> mapConversation;
    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;

    private boolean isOnPowerword;
    private boolean isOnAnnotation;
    private boolean isOnPwActivity;

    String[] headerIdsRecommended;

    String articleHeaderId;

    String mReadintStartTime;

    int[] mColors;

    private ProgressDialog progressDialog;

    /**
     * Submits the text from the write page. Teachers post a prompt, and students post or store an
     * answer. Offline, the work is queued locally and a dialog tells the user.
     */
    private void submitWrite() {
        Log.d(TAG, "submit write");

        final TextView tv_submit = (TextView)this.findViewById(R.id.submit_write);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(writeViewPager.getWindowToken(), 0);

        View child_view;
        // Child 0 is taken as the page holding the write field. If it has no write_edit view, the
        // method returns before anything is sent or stored.
        child_view = writeViewPager.getChildAt(0);
        final EditText et_write = (EditText)child_view.findViewById(R.id.write_edit);
        if (et_write == null) {
            return;
        }

        String text = et_write.getText().toString();

        TextView tv_title = (TextView) child_view.findViewById(R.id.write_title);
        // The classroom, prompt and answer ids come from tags set on the title view. Any of them
        // may be null, and the code handles that below.
        String classId = (String) tv_title.getTag(R.id.tag_classroomId);
        String promptId = (String) tv_title.getTag(R.id.tag_promptId);
        String constructedResponsePromptId = (String) tv_title.getTag(R.id.tag_constructedResponseId);
        String articleId = getArticleId();

        // teacher
        if (AccountUtils.getUserRole(this) == 2) {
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
                // The progress dialog is shown here and not dismissed in this method, so it stays
                // up until the sync reports back.
                progressDialog.show();
                PromptSync promptSync = new PromptSync(getApplicationContext());
                promptSync.syncTeacherPrompt(jsonString, promptId);

            } else {
                // Offline teacher prompts are queued by article id with the text alone. The prompt
                // id and JSON built above are not kept.
                MyApp.addOfflinePrompt(articleId, text);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
                alertDialog.setTitle(R.string.review_offline);
                alertDialog.setMessage(R.string.dialog_prompt_submit_offline);

                alertDialog.setPositiveButton(R.string.review_offline_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The submit button is shown again whether the user taps OK or cancels the
                        // dialog.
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
            json_map.put("date_modified", timeStamp);
            json_map.put("date_completed", timeStamp);

            // When the page carries no answer id, the newest stored answer for this article and
            // classroom supplies one. That id is added to the JSON as "id", so the submit updates
            // that answer instead of creating another.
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
                // The cursor is closed whether or not a row was found.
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
                // The answer id may still be null or empty here, for example when no earlier
                // answer exists.
                promptSync.sync(jsonString, constructedResponsePromptId, timeStamp);
            } else {
                // Empty text is never written to the database. The offline flag and the dialog
                // below still happen in that case.
                if (text != null && !text.isEmpty()) {
                    Uri uri;
                    uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                    // These values bind in the order of the INSERT columns. The last two fill the
                    // subquery's articleId and classroomId, so they must stay at the end and match
                    // the first pair.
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
                    // INSERT OR REPLACE overwrites a row with the same key. The subquery copies
                    // mConstructedResponseAnswerId from the newest row for this article and
                    // classroom, so a replacement keeps that value. With no earlier row it is
                    // NULL.
                    String query = "INSERT OR REPLACE INTO ConstructedResponseAnswer (constructedResponseAnswerId, constructedResponsePromptId, text, dateCreated, dateModified, dateCompleted, articleId, classroomId, studentId, synchStatus,  mConstructedResponseAnswerId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT mConstructedResponseAnswerId FROM ConstructedResponseAnswer WHERE articleId = ? AND classroomId = ? ORDER BY constructedResponseAnswerId DESC LIMIT 1))";
                    Cursor cursor = getContentResolver().query(uri, null, query, args,null);

                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Records that offline work is pending.
                AccountUtils.setOfflineWrite(this, true);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Light_Dialog);
                alertDialog.setTitle(R.string.review_offline);
                alertDialog.setMessage(R.string.dialog_write_submit_offline);
                // The dialog cannot be cancelled, so the user must tap OK. That tap shows the
                // submit button again and labels it as pending.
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

    /**
     * Closes the current reading interval and starts the next one at the same instant, so
     * consecutive intervals neither overlap nor leave a gap. The start time moves forward even
     * when there is no article id and nothing is recorded.
     */
    private void recordReadingTimer() {
        String endTime = DateFormatter.getTimestamp();
        String articleId = getArticleId();
        if (articleId != null && !articleId.isEmpty()) {
            MyApp.addReadingTime(getApplicationContext(), articleId, mReadintStartTime, endTime);
        }
        mReadintStartTime = endTime;
    }

    /**
     * Shows the Power Words panel and moves it to the word at text offset index. The offset is
     * turned into a page position through the adapter.
     */
    void showPowerwordPanel(ArticleWord articleWord, int index) {

        TrackingManager.trackEvent("power_word_viewed");
        // Stops the article scroll view from taking part in nested scrolling while the panel is in
        // use.
        mScroll.setNestedScrollingEnabled(false);

        onCreateViewPagers();

        // The article jumps to the word only when this panel was not already active. Otherwise
        // taps inside the panel would move the article.
        if (!isOnPowerword) {
            collapseToolbarAndScrollTo(index);
        }

        if (mapArticleWord != null) {
            // Any speech in progress stops before the word pages are rebuilt.
            if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
                MyApp.mTts.stop();
            }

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

                    // Pages follow the TreeMap's ascending key order, so a page position maps to
                    // the key at that rank. For keys 10, 42 and 97, position 1 gives offset 42.
                    Integer offset = (Integer)mapArticleWord.navigableKeySet().toArray()[position];
                    // Only a swipe by the user scrolls the article. Selections made in code, such
                    // as setCurrentItem below, only animate the span.
                    if (isUserDragged)
                        collapseToolbarAndScrollTo(offset);

                    animateSpan(offset);
                    // The flag is cleared after every selection, so the next selection made in
                    // code does not scroll.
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

        // The other pagers are hidden and the panel is set up only when the panel is hidden or
        // another panel was showing. Repeat taps skip this and just change the page.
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

        // The panel is always left collapsed, even if it was expanded before.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        PowerwordStatePagerAdapter adapter = (PowerwordStatePagerAdapter) powerwordViewPager.getAdapter();
        // Works out which page shows the word at text offset index.
        int pos = adapter.getPowerwordIndex(index);
        powerwordViewPager.setCurrentItem(pos);
        powerwordViewPager.getAdapter().notifyDataSetChanged();
        mIndictor.setViewPager(powerwordViewPager);

        updateRecommended(headerIdsRecommended);
    }

    /**
     * Shows the Power Words activity pager. isExpand chooses between an expanded and a collapsed
     * panel.
     */
    public void showPwActivityPanel(boolean isExpand) {
        TrackingManager.trackEvent("powerword_activity");

        onCreateViewPagers();

        // Signed-out users get no pager setup, but the panel state below still changes.
        if (AccountUtils.getSignInState(this)) {
            if (mLayout == null)
                return;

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

                // The adapter is refreshed each time this panel becomes active.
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

    /**
     * Opens the annotation panel on selection ts and scrolls the article to offset. Signed-out
     * users get a sign-in prompt and nothing else happens.
     */
    void showAnnotationPanel(TextSelection ts, boolean isExpand, int offset) {

        TrackingManager.trackPageView("article_annotate");
        TrackingManager.trackEvent("annotate_tapped");

        if (!AccountUtils.getSignInState(this)) {
            ShowDialog.showSignInDialog(this, getString(R.string.no_signin_annotate));
            return;
        }

        onCreateViewPagers();

        collapseToolbarAndScrollTo(offset);

        if (mapAnnotation != null) {
            AnnotationStatePagerAdapter adapter = new AnnotationStatePagerAdapter(getSupportFragmentManager(), mapAnnotation);
            annotationViewPager.setAdapter(adapter);
            annotationViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The keyboard is hidden as soon as a page starts moving, so it does not stay
                    // open over the next annotation.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(annotationViewPager.getWindowToken(), 0);
                }

                @Override
                public void onPageSelected(int position) {
                    if (mapAnnotation == null) {
                        return;
                    }

                    // The total shown in the title comes from mapConversation, not from the number
                    // of annotation pages.
                    _slide_title_name.setText(getString(R.string.annotation_title, (position + 1), mapConversation.size()));

                    int index = 0;
                    int offset = 0;

                    // find the text offset of the annotation at the selected page
                    Iterator it = mapAnnotation.values().iterator();
                    // Walks every selection in ascending key order and counts them across lists.
                    // For lists [a, b] and [c], position 2 gives c. The break ends only the inner
                    // loop, but later counts are past position, so nothing else matches. A
                    // position beyond the total leaves offset at 0, which scrolls to the top.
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

        // Same gating as the Power Words panel: the view is rebuilt only when the panel is hidden
        // or another panel was active.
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

        // The toolbar title is set to a blank space, so no title text shows while the panel is
        // open.
        collapsingToolbar.setTitle(" ");
        AnnotationStatePagerAdapter adapter = (AnnotationStatePagerAdapter)annotationViewPager.getAdapter();
        // The page for ts is looked up from the adapter just created. Both the title count and the
        // current page use it.
        int currentIndex = adapter.getAnnotationIndex(ts);
        _slide_title_name.setAllCaps(false);
        _slide_title_name.setText(getString(R.string.annotation_title, (currentIndex + 1), mapConversation.size()));
        annotationViewPager.setCurrentItem(currentIndex);
        annotationViewPager.getAdapter().notifyDataSetChanged();

        updateRecommended(headerIdsRecommended);
    }

    /**
     * Scrolls so the line holding textOffset is at the top. Before the first layout pass,
     * getLayout() is null and nothing scrolls.
     */
    void scrollToOffset(int textOffset) {
        Layout layout = _article_body_text.getLayout();
        if (layout != null) {
            int lineNumber = layout.getLineForOffset(textOffset);
            int offsetY = layout.getLineTop(lineNumber);
            mScroll.scrollTo(0, offsetY);
        }
    }

    /**
     * The app bar is collapsed with an animation before the scroll, so the target line is not left
     * under the expanded toolbar.
     */
    void collapseToolbarAndScrollTo(int textOffset) {
        _appbar.setExpanded(false, true);

        scrollToOffset(textOffset);
    }

    @Override
    public void onChangeColor(int offset, int length, int colorId) {
        // colorId must be a valid index into mColors.
        int color = mColors[colorId];
        // Copying the current text keeps earlier highlight spans, so each color adds to the ones
        // before. offset + length must not run past the end of the text, or setSpan throws.
        SpannableString tempSpannable = new SpannableString(_article_body_text.getText());
        BackgroundColorSpan colorSpan = new BackgroundColorSpan(color);
        tempSpannable.setSpan(colorSpan, offset, offset + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setTextKeepState keeps the selection and scroll state while the text is swapped.
        _article_body_text.setTextKeepState(tempSpannable);
        _article_body_text.clearFocus();
    }

    @Override
    public void onAnnotationStatus(int status) {
        Log.d(TAG, "onAnnotationStatus " + status);

        // The bottom panel closes for every status value.
        closeBottomPanel();

         // Status 2 is a submit. Offline, the user gets a dialog and the progress dialog is
         // skipped. Online, the progress dialog is shown.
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
        if (hasFocus) {
            // While an annotation is active, focusing the edit field expands a collapsed panel so
            // the field stays visible above the keyboard.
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
}
