package com.dratavik.android.article;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import com.dratavik.android.R;
import com.dratavik.android.assignment.TeacherClassroomActivity;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.provider.Quiz;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class ArticleActivity extends AppCompatActivity implements QuizFragment.OnQuizListener,
        ViewPager.OnPageChangeListener, QuizResultSync.Callback, WriteFragment.OnWriteListener,
        AnnotationFragment.OnAnnotationListener,
        InstructionsFragment.OnInstructionsListener, PowerwordFragment.OnPowerwordListener,
        PwActivityFragment.OnPwActivityListener {

    private static final String TAG = ArticleActivity.class.getSimpleName();
    private boolean isOnQuiz;
    private boolean isOnWrite;

    @BindView(R.id.sliding_layout) SlidingUpPanelLayout mLayout;
    @BindView(R.id.collapsing_toolbar) CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.sliding_tabs) TabLayout tabLayout;
    @BindView(R.id.lexile_spinner) Spinner _lexile_spinner;
    @BindView(R.id.nav_powerwords) View _nav_powerwords;
    @BindView(R.id.ic_powerwords) TextView _powerwords;
    @BindView(R.id.ic_quiz) TextView _quiz;
    @BindView(R.id.slide_title_icon) TextView _slide_title_icon;
    @BindView(R.id.slide_title_name) TextView _slide_title_name;
    @BindView(R.id.exit_slide) ImageView _exit_slide;
    @BindView(R.id.ic_write) TextView _write;

    private ProgressDialog progressDialog;
    ArrayList<String> alBody;
    ArrayList<String> alLexile;
    ArrayList<String> alQuizId;
    ArrayList<String> lexileSet;
    String mGradeLexile;
    int mLexileIndex = 0;
    TreeMap<Integer, ArticleWord> mapArticleWord;
    String articleHeaderId;
    Quiz mQuiz;
    private int totalQuizQuestions;
    Cursor mCursor;
    ViewPager writeViewPager;
    ViewPager quizViewPager;
    Snackbar mSnackbarOffline;
    Snackbar snackbar;

    private void onCreateActionBar() {

        // Spinner entries come from alLexile, the display labels, while the selected value is read
        // back from lexileSet.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                alLexile.toArray(new String[0]));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _lexile_spinner.setAdapter(spinnerArrayAdapter);
        // SRC_ATOP tints the spinner's background drawable white.
        _lexile_spinner.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        // mLexileIndex indexes lexileSet, alBody and alQuizId, while the spinner works in
        // positions. The two are mapped separately, so the index and the selected position need
        // not be equal.
        mLexileIndex = getIndexByLexile(mGradeLexile);
        // mLexileIndex is set before setSelection, so the first onItemSelected callback that
        // setSelection triggers finds i == mLexileIndex and does not crossfade.
        _lexile_spinner.setSelection(getPositionByLexile(mGradeLexile));
        _lexile_spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> paren, View view, int position, long id) {
                TrackingManager.trackPageView("lexile_change");
                TrackingManager.trackEvent("lexile_selected");

                int i = getIndexByPosition(position);
                mGradeLexile = lexileSet.get(i);

                // The reading timer is recorded and the article crossfaded only when a different
                // lexile is picked. Re-selecting the current level just updates mGradeLexile.
                if ( i != mLexileIndex) {
                    recordReadingTimer();
                    crossfade(position);
                }
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });


        // Only roles 2 and 3 get the assign entry. Its checks run in order: offline, unverified
        // email, then role detail 5, each stopping the click before TeacherClassroomActivity is
        // started.
        if(AccountUtils.getUserRole(this) == 2 || AccountUtils.getUserRole(this) == 3) {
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

                    // Role detail 5 gets an explanatory dialog instead of the classroom screen; OK
                    // also closes the bottom panel.
                    if (AccountUtils.getUserRoleDetail(ArticleActivity.this) == 5) {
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

        // Power words show only when the map is non-null and non-empty and the license is held.
        // Every other case hides the entry.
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

                        // Role 1 opens the vocabulary panel in place; role 2 is offered the
                        // website; other roles get no response.
                        if (AccountUtils.getUserRole(ArticleActivity.this) == 1) {
                            TrackingManager.trackEvent("vocabulary_activity_opened");
                            showPwActivityPanel(true);
                        } else if (AccountUtils.getUserRole(ArticleActivity.this) == 2) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ArticleActivity.this, R.style.AppTheme_Light_Dialog);
                            builder.setTitle("Open browser?");
                            builder.setMessage("The Storyleaf app is designed for Students, so the feature you're trying to use is not supported. Open Storyleaf on the web to use this feature.\n\nWould you like to go there now?");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://storyleaf.example"));
                                            // NEW_TASK starts the browser in its own task,
                                            // separate from this activity's stack.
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

        _quiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TrackingManager.trackPageView("quiz_started");
                TrackingManager.trackEvent("quiz_started");

                // The view pagers are built before the panel-state check, so quizViewPager is in
                // place for the code below even on a repeated tap.
                onCreateViewPagers();

                // The quiz opens only from a fully hidden panel. A tap while the panel is open or
                // sliding, or with no layout, does nothing beyond tracking and pager setup.
                if( mLayout == null ||
                        mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)

                    return;

                tabLayout.setVisibility(View.VISIBLE);
                quizViewPager.setVisibility(View.VISIBLE);

                _slide_title_icon.setTypeface(
                        FontManager.getTypeface(ArticleActivity.this, "fonts/fontawesome-webfont.ttf"));
                _slide_title_icon.setText(R.string.fa_icon_lightbulb_o);
                // substring(3) assumes mGradeLexile has at least three characters; a shorter value
                // throws StringIndexOutOfBoundsException. Only the text after the first three
                // characters goes into the quiz title.
                String lexile = mGradeLexile.substring(3);
                _slide_title_name.setText(getString(R.string.quiz_title, lexile));
                ((TextView)findViewById(R.id.submit_write)).setVisibility(View.GONE);

                // isOnQuiz is set before populateArticle so the article is rendered in quiz mode.
                isOnQuiz = true;
                populateArticle(alBody.get(mLexileIndex), 0);

                String quizId = alQuizId.get(mLexileIndex);
                // Without a quiz id for this lexile the click ends here and the panel stays
                // hidden.
                if (quizId == null) {
                    return;
                }

                // setQuiz loads this quiz from mCursor and returns its question count.
                totalQuizQuestions = mQuiz.setQuiz(mCursor, quizId);

                // The review layout appears when the quiz already has a non-zero submit state, or
                // for role 2 with a verified email. Everyone else gets a fresh, blank quiz.
                if( mQuiz.getSubmitState() != 0
                        || (AccountUtils.getUserRole(ArticleActivity.this) == 2
                        && AccountUtils.getEmailVerified(ArticleActivity.this))) {
                    // Show review layout
                    _lexile_spinner.setEnabled(false);
                    _lexile_spinner.setClickable(false);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    collapsingToolbar.setTitle(" ");
                    // Role 2 sees the correct answers filled in before the review is drawn.
                    if(AccountUtils.getUserRole(ArticleActivity.this) == 2)
                        mQuiz.fillCorrectAnswers();
                    reviewQuiz();

                    // Submit state 2 additionally shows the "already completed offline" toast over
                    // the review.
                    if( mQuiz.getSubmitState() == 2) {
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(ArticleActivity.this, R.string.quiz_already_completed_offline, duration);
                        toast.show();
                    }
                } else {
                    // Show quiz layout
                    mQuiz.cleanAnswer();
                    quizViewPager.setCurrentItem(0);
                    quizViewPager.getAdapter().notifyDataSetChanged();
                    // setupWithViewPager recreates the tabs from the adapter, so each custom view
                    // below must be applied after it, once per question.
                    tabLayout.setupWithViewPager(quizViewPager);
                    // Each tab shows its 1-based number, e.g. the third tab reads "3", with an
                    // empty white answer marker and the answer image hidden. The casts need both
                    // backgrounds to be GradientDrawable.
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

                HashMap<String, String> extra = new HashMap<>();

                TrackingManager.trackEvent("exit_slide");
                TextView submitButton = (TextView)findViewById(R.id.submit_write);

                if( mLayout != null ) {

                    // For role 2 with a visible submit button, leaving asks whether to save, which
                    // submits then closes, or to discard, which just closes.
                    if (isOnWrite && AccountUtils.getUserRole(ArticleActivity.this) == 2 &&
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
                        // id>:<position>", so this finds the page at position 0 of vp_write.
                        WriteFragment writeFragment = (WriteFragment) getSupportFragmentManager().
                                findFragmentByTag("android:switcher:" + R.id.vp_write + ":0");

                        // If the fragment is not found the check is skipped and the prompt below
                        // is shown anyway.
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
                                        // The fragment is fetched again here because the dialog
                                        // runs later. reset() comes before the progress dialog or
                                        // the offline draft toast.
                                        WriteFragment writeFragment = (WriteFragment) getSupportFragmentManager().
                                                findFragmentByTag("android:switcher:" + R.id.vp_write + ":0");
                                        if (writeFragment != null) {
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

        // The Write entry is hidden when signed out or for role 3. The click handler below is
        // still attached.
        if( !AccountUtils.getSignInState(this)
                || AccountUtils.getUserRole(this) == 3)
            findViewById(R.id.nv_write).setVisibility(View.GONE);

        _write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TrackingManager.trackPageView("article_write");
                TrackingManager.trackEvent("article_write");

                onCreateViewPagers();

                // Role 2 without a verified email is stopped first; the role detail 5 check then
                // applies only to roles other than 2. Both dialogs close the panel on OK.
                if( AccountUtils.getUserRole(ArticleActivity.this) == 2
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
                } else if(AccountUtils.getUserRoleDetail(ArticleActivity.this) == 5
                        && AccountUtils.getUserRole(ArticleActivity.this) != 2) { // no classroom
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

                // Signed-out users get no panel but can still reach the auto-save hint below.
                if(signIn) { // signed in
                    if (mLayout == null)
                        return;

                    // As with the quiz, Write opens only from a hidden panel. The quiz tabs and
                    // pager are hidden so only the write pager shows.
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
                        AccountUtils.getUserRole(ArticleActivity.this) == 2)
                    return;
                // This local snackbar shadows the field of the same name. It is anchored to
                // writeViewPager, which onCreateViewPagers has set up above.
                Snackbar snackbar = Snackbar.make(writeViewPager,
                        R.string.write_always_auto_saved, Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.review_offline_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The hint is suppressed for good only when the action is tapped. Letting
                        // it time out shows it again on the next Write tap.
                        AccountUtils.setAutoSaveHintPreference(ArticleActivity.this, true);
                    }
                });
                snackbar.show();
            }
        });

    }

}
