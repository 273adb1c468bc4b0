package com.dratavik.android.article;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.util.Log;
import android.util.Property;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import butterknife.BindView;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.ui.AnimatedColorSpan;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ArticleActivity extends AppCompatActivity implements
        QuizFragment.OnQuizListener,
        ViewPager.OnPageChangeListener,
        QuizResultSync.Callback,
        WriteFragment.OnWriteListener,
        AnnotationFragment.OnAnnotationListener,
        InstructionsFragment.OnInstructionsListener,
        PowerwordFragment.OnPowerwordListener,
        PwActivityFragment.OnPwActivityListener{

    private static final String TAG;
    private static final Property<AnimatedColorSpan, Float> ANIMATED_COLOR_SPAN_FLOAT_PROPERTY;

    @BindView(R.id.article_body_text) TextView _article_body_text;
    @BindView(R.id.sliding_tabs) TabLayout tabLayout;

    ViewPager quizViewPager;
    ViewPager writeViewPager;
    ViewPager annotationViewPager;
    ViewPager instructionsViewPager;
    ViewPager powerwordViewPager;
    ViewPager pwActivityViewPager;

    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;
    TreeMap<Integer,ArticleWord> mapArticleWord;
    ArrayList<Integer[]> listAnnotationRange;

    private int totalQuizQuestions;

    private ObjectAnimator preObjectAnimator;

    private ProgressDialog progressDialog;

    private boolean isOnQuiz;
    private boolean isOnWrite;
    private boolean isOnAnnotation;
    private boolean isOnPowerword;
    private boolean isOnInstructions;
    private boolean isOnPwActivity;

    /**
     * Each pager is created once and skipped on later calls, so this can run repeatedly without
     * re-adding adapters or listeners. Every pager except the quiz pager also depends on the
     * sign-in or license state at the time of the call.
     */
    private void onCreateViewPagers() {
        if (null == quizViewPager) {
            quizViewPager = (ViewPager) findViewById(R.id.quiz_viewpager);
            quizViewPager.setAdapter(new QuizPagerAdapter(getSupportFragmentManager(), this, totalQuizQuestions));
            quizViewPager.addOnPageChangeListener(this);
            tabLayout.setupWithViewPager(quizViewPager);
            // Custom tab views are set after setupWithViewPager, because that call rebuilds the
            // tabs from the adapter.
            for (int i = 0; i < tabLayout.getTabCount(); i ++) {
                View v = getLayoutInflater().inflate(R.layout.quiz_tab, null);
                // Tab labels are letters counted up from ASCII 65 ('A'), so tab 0 reads "A" and
                // tab 3 reads "D".
                String tab_text = "" + (char) (65 + i);
                TextView tab_num = (TextView) v.findViewById(R.id.tab_num);
                tab_num.setText(tab_text);
                tabLayout.getTabAt(i).setCustomView(v);
            }
        }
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
        if (AccountUtils.getPowerwordsLicense() && powerwordViewPager == null) {
            if (AccountUtils.getPowerwordsLicense()) {
                powerwordViewPager = (ViewPager) findViewById(R.id.powerword_viewpager);
                powerwordViewPager.setAdapter(new PowerwordStatePagerAdapter(getSupportFragmentManager(), mapArticleWord));
            }
        }
    }

    @Override
    public boolean isBottomPanelOn() {
        // The bottom panel counts as open while any one of the six panel flags is set.
        return isOnQuiz || isOnWrite || isOnAnnotation || isOnPowerword || isOnInstructions || isOnPwActivity;
    }

    private void animateSpan(int position) {
        // The update listener holds this copy and sets it on every frame. The removed and added
        // spans live only in this copy until the first frame.
        final SpannableString text = new SpannableString(_article_body_text.getText());
        ArticleWord word = mapArticleWord.get(position);

        AnimatedColorSpan[] spans = text.getSpans(0, text.length(), AnimatedColorSpan.class);
        if (spans != null && spans.length != 0)
            text.removeSpan(spans[0]);

        // Ends the previous highlight's animator before adding a new one, so only one animator
        // keeps redrawing the body text.
        if (preObjectAnimator != null && preObjectAnimator.isRunning())
            preObjectAnimator.end();

        AnimatedColorSpan mAnimationStatusColorSpan = new AnimatedColorSpan(this);
        text.setSpan(mAnimationStatusColorSpan, word.offset, word.end, 0);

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
        // One pass from 0 to 100 takes 60 seconds at a linear rate and repeats indefinitely. It
        // stops only when a later call to animateSpan ends it.
        mAnimationStatusAnimator.setDuration(60000);
        mAnimationStatusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimationStatusAnimator.start();
        preObjectAnimator = mAnimationStatusAnimator;
    }

    @Override
    public void OnSpeakDefinition(String word, String definition) {
        TrackingManager.trackEvent("power_word_definition_played");
        if (MyApp.mTts != null && word != null && definition != null) {
            HashMap<String, String> myHashAlarm = new HashMap();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TAG);
            // QUEUE_FLUSH drops any earlier speech before the word. The definition is queued after
            // it and carries the utterance ID, so that ID identifies the definition's completion,
            // not the word's.
            MyApp.mTts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
            MyApp.mTts.speak(definition, TextToSpeech.QUEUE_ADD,  myHashAlarm);
        }
    }

    @Override
    public void OnSpeakStop() {
        Log.d(TAG, "OnSpeakStop");
        if (MyApp.mTts != null && MyApp.mTts.isSpeaking()) {
            MyApp.mTts.stop();
        }
        // powerwordViewPager is only created when the power words license is present, so this line
        // relies on that view pager existing.
        powerwordViewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void showProgressDialog(boolean show) {
        // Only ever shows the dialog. A false argument does nothing.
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

            // Taps are consumed without action while the annotation or power word activity panel
            // is open.
            if (isOnAnnotation || isOnPwActivity)
                return false;

            // For users whose role is not 1, a tap with no power words loaded falls through to the
            // default handling.
            if (AccountUtils.getUserRole(getApplication()) != 1 && (mapArticleWord == null || mapArticleWord.isEmpty()))
                return super.onSingleTapConfirmed(e);

            // A non-empty text selection means the tap belongs to selecting, so no panel opens.
            if (_article_body_text.getSelectionStart() < _article_body_text.getSelectionEnd())
                return false;

            Layout layout = _article_body_text.getLayout();
            int x = (int)e.getX();
            int y = (int)e.getY();

            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                Log.d(TAG, "------------ offset " + offset);
                boolean hasWord = false;
                ArticleWord articleWord = null;
                if (mapArticleWord != null && !mapArticleWord.isEmpty()) {
                    for (ArticleWord node : mapArticleWord.values()) {
                        // The end is inclusive and the loop does not break, so when power words
                        // overlap the last one in key order is used.
                        if (node.offset <= offset && offset <= node.end) {
                            Log.d(TAG, "===========  powerword click " + node.word);
                            articleWord = new ArticleWord(node.word, node.definition);
                            articleWord.offset = node.offset;
                            articleWord.end = node.end;
                            hasWord = true;
                        }
                    }
                }

                // Annotations are looked up only when any exist, the user role is not 2, and the
                // power word panel is closed. Otherwise only a power word can open.
                if (mapAnnotation != null && !mapAnnotation.isEmpty() && AccountUtils.getUserRole(ArticleActivity.this) != 2 && !isOnPowerword) {
                    Log.d(TAG, "---------- mapAnnotation " + mapAnnotation.size());

                    TextSelection annotation = null;
                    // floorEntry returns the annotations with the greatest start at or before the
                    // tapped offset. It is null when every annotation starts after the tap.
                    Map.Entry<Integer, ArrayList<TextSelection>> entry = mapAnnotation.floorEntry(offset);
                    if (entry != null) {
                        int annotationStart = entry.getKey();
                        int length = Integer.MAX_VALUE;
                        for (TextSelection node : entry.getValue()) {
                            // Among annotations starting at the floor key, picks the shortest one
                            // still reaching the offset. With start 10 and lengths 5 and 20, a tap
                            // at 13 picks length 5 and a tap at 18 picks length 20.
                            if (offset <= annotationStart + node.length && node.length < length) {
                                length = node.length;
                                annotation = node;
                            }
                        }

                        if (null == annotation) {
                            // Reached when annotations starting at the floor key end before the
                            // offset. Each range is {start, end}, and this picks the annotation
                            // whose length exactly equals that range's span.
                            for (Integer[] range : listAnnotationRange) {
                                if (offset >= range[0] && offset <= range[1]) {
                                    for (TextSelection node : mapAnnotation.get(range[0])) {
                                        if (node.length == range[1] - range[0]) {
                                            annotation = node;
                                        }
                                    }
                                }
                            }

                            // With no annotation covering the tap, a power word under it opens
                            // instead, unless the annotation panel is already showing.
                            if (null == annotation) {
                                if (!isOnAnnotation && hasWord && articleWord != null)
                                    showPowerwordPanel(articleWord, articleWord.offset);
                                return false;
                            }
                        }

                        // extraOffset moves back to the start of the annotation's first line.
                        // extraEnd is the later of that line's end and the annotation's end. An
                        // annotation at 40, length 5, on a line spanning 30 to 60 gives
                        // extraOffset 30 and extraEnd 60.
                        int lineNumberStart = layout.getLineForOffset(annotation.offset);
                        int lineNumberEnd = layout.getLineEnd(lineNumberStart);
                        annotation.extraOffset = layout.getLineStart(lineNumberStart);
                        if (lineNumberEnd > annotation.offset + annotation.length)
                            annotation.extraEnd = lineNumberEnd;
                        else
                            annotation.extraEnd = annotation.offset + annotation.length;

                        if (hasWord && articleWord != null) {
                            // The power word wins only when it differs from the annotation in both
                            // start and length. If either one matches, the annotation panel opens.
                            if (annotation.offset != articleWord.offset && annotation.length != articleWord.end - articleWord.offset) {
                                showPowerwordPanel(articleWord, articleWord.offset);
                                return false;
                            }
                        } else  if (isOnPowerword) {
                            return false;
                        }

                        showAnnotationPanel(annotation, true, offset);
                        scrollToOffset(offset);
                        return false;
                    } else {
                        // A tap before every annotation closes an open annotation panel instead of
                        // switching panels.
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
                    // Only this branch, where annotations are skipped, also starts the highlight
                    // animation on the tapped power word.
                    if (hasWord && articleWord != null) {
                        showPowerwordPanel(articleWord, articleWord.offset);
                        animateSpan(articleWord.offset);
                    }
                    return false;
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }

}
