package com.dratavik.android.article;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dratavik.android.R;
import com.dratavik.android.activity.PhotoActivity;
import com.dratavik.android.provider.Conversation;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.provider.Texture;
import com.dratavik.android.sync.QuizResultSync;
import com.dratavik.android.ui.AlignImageSpan;
import com.dratavik.android.ui.TextDrawable;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.TextureUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ArticleActivity extends AppCompatActivity
        implements
        QuizFragment.OnQuizListener,
        ViewPager.OnPageChangeListener,
        QuizResultSync.Callback,
        WriteFragment.OnWriteListener,
        AnnotationFragment.OnAnnotationListener,
        InstructionsFragment.OnInstructionsListener,
        PowerwordFragment.OnPowerwordListener,
        PwActivityFragment.OnPwActivityListener {

    private static final String TAG;

    // UI
    @BindView(R.id.nested_scroll) NestedScrollView mScroll;
    @BindView(R.id.article_body_layout) LinearLayout _article_body_layout;
    @BindView(R.id.article_body_text) TextView _article_body_text;
    @BindView(R.id.article_copyright) TextView _article_copyright;

    // member variables
    int mLexileIndex = 0;
    int mScrollY = 0;               // default : 0

    ArrayList<String> alArticle;
    ArrayList<Integer[]> listAnnotationRange;   // [<offset, offset + length>]

    ArrayList<String> alCopyright;      // <lexile, copyright>

    HashMap<String, ArrayList<Texture>> mapTexture;         // text format <articleId, ArrayList<Texture>>
    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;
    HashMap<Integer, ArrayList<Conversation>> mapConversation;
    private GestureDetectorCompat mDetector;

    int[] mColors;

    private boolean isOnQuiz;
    private boolean isOnWrite;
    private boolean isOnAnnotation;
    private boolean isOnInstructions;
    private boolean isOnPowerword;
    private boolean isOnPwActivity;
    private synchronized void populateArticle(String text, final int lines) {
        Log.d(TAG, "populateArticle");
        if (_article_body_layout == null) {
            return;
        }

        ArrayList<Texture> textures = mapTexture.get(getArticleId());

        if (textures == null || textures.isEmpty()) {
            Log.d(TAG, "textures == null || textures.isEmpty()");
            // When the article has no textures yet, the whole map is re-queried for all articles
            // in alArticle.
            mapTexture = TextureUtils.queryTexture(this, alArticle);

            textures = mapTexture.get(getArticleId());
        }

        _article_body_layout.removeAllViews();
        final SpannableStringBuilder ss = new SpannableStringBuilder(text);

        final int texturesSize = (textures == null) ? 0 : textures.size();

        int iccc = 0;

        for (int i = 0; i < texturesSize; i++) {
            Texture tt = textures.get(i);
            // Offsets and ends are clamped to the text length, so a texture beyond the text yields
            // an empty range instead of an out-of-bounds substring or span.
            final int offset = (tt.offset<text.length()) ? tt.offset : text.length();
            final int end = (offset + tt.length < text.length()) ? offset + tt.length : text.length();
            String atom = tt.kind;

            if (atom.equals("p")) {
                ss.setSpan(new StyleSpan(Typeface.NORMAL), offset, end,0);
                setSpanTextSize(ss, offset, end);

                String texture = text.substring(offset, end) + '\n';

                final TextView textView = createParagraphView(texture, lines, iccc);
                iccc++;
                _article_body_layout.addView(textView);

                if (i + 1 < texturesSize) {
                    Texture tnext = textures.get(i + 1);

                    // An "em" texture with exactly the same range as the preceding "p" marks the
                    // paragraph italic. It is consumed here by i++ so the loop does not treat it
                    // on its own.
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

                if (imgUrl != null && !imgUrl.isEmpty()) {
                    // the image placeholder covers two characters, starting one before the tag when possible
                    final int imgOffset = (offset > 2) ? offset - 1 : offset;

                    // replace keeps the length the same (2 for 2), so the offsets from the
                    // textures and annotations computed against the original text stay valid.
                    ss.replace(imgOffset, imgOffset + 2, " \n");

                    final ImageView iv = new ImageView(this);
                    // The image is bounded to the screen width less 112, and to twice that height,
                    // then fit-centered.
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

                                    AlignImageSpan is = new AlignImageSpan(ArticleActivity.this, resource, 4);
                                    // This runs asynchronously after Glide delivers the bitmap,
                                    // possibly after the rest of populateArticle has set ss2. It
                                    // re-sets the text from ss, so any spans added only to ss2
                                    // afterwards, such as new annotation highlights, are not in
                                    // this update.
                                    ss.setSpan(is, imgOffset, imgOffset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    ClickableSpan clickableSpan = new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                            Log.d(TAG, "onClick");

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
                    _article_body_layout.addView(iv);

                    if (imgAlt != null && imgAlt.length() > 0) {
                        TextView textView2 = createParagraphView("\n" + imgAlt, lines, iccc);
                        _article_body_layout.addView(textView2);
                    }
                }
            }
        }

        Log.d(TAG, "populateArticle size = " + texturesSize);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(alCopyright.get(mLexileIndex));
        stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0, stringBuilder.length(), 0);
        _article_copyright.setText(stringBuilder);

        populateAnnotation(ss);
        populatePowerwords(ss);

        final SpannableString ss2 = SpannableString.valueOf(ss);
        _article_body_text.setMovementMethod(LinkMovementMethod.getInstance());
        _article_body_text.setTextKeepState(ss2);
        _article_body_text.clearFocus();
        // When the text regains focus, the saved scroll position is restored, because the focus
        // change can scroll the NestedScrollView.
        _article_body_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mScroll.scrollTo(0, mScrollY);
                }
            }
        });
        _article_body_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);

                // Returning false lets the TextView still handle the touch for selection and links
                // after the gesture detector sees it.
                return false;
            }
        });
        _article_body_text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The link movement method is swapped for arrow-key movement while selecting, so
                // the selection can be extended. onDestroyActionMode restores it so the image
                // click spans work again.
                _article_body_text.setMovementMethod(ArrowKeyMovementMethod.getInstance());

                // Returning false cancels the selection mode entirely for signed-out users.
                // Returning true below keeps the system copy menu but adds no annotation item.
                if (!AccountUtils.getSignInState(getApplication())) {
                    return false;
                }

                if (isOnAnnotation || AccountUtils.getUserRole(getApplication()) != 1) {
                    return true;
                }

                if (isOnInstructions || isOnPowerword || isOnPwActivity) {
                    return true;
                }

                int start = _article_body_text.getSelectionStart();
                int end = _article_body_text.getSelectionEnd();

                // If the selection exactly matches an existing annotation range, with the same
                // start and length, the default action mode is shown without the annotation menu,
                // so the same range is not annotated twice.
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

                mode.getMenuInflater().inflate(R.menu.context_menu, menu);

                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    applyFontToMenuItem(menuItem);
                }

                // Below API 23 the annotation item gets a drawn icon-font glyph as its icon. From
                // API 23 the floating toolbar shows the menu title instead.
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
                // Returning false tells the framework the menu was not changed, because it is
                // fully built in onCreateActionMode.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d(TAG, "----------- onActionItemClicked");

                switch (item.getItemId()) {
                    case R.id.action_annotation:
                        int newOffset = _article_body_text.getSelectionStart();
                        // Despite its name, newLength holds the selection end, not a length. The
                        // real length is newLength - newOffset everywhere below.
                        int newLength = _article_body_text.getSelectionEnd();

                        // This rejects an empty or reversed selection. A start of -1 means there
                        // is no selection.
                        if (newOffset < 0 || newLength < 0 || newOffset >= newLength) {
                            mode.finish();
                            return false;
                        }

                        String annotationText = getArticleString(newOffset, newLength - newOffset);

                        if (annotationText == null || annotationText.isEmpty()
                                || annotationText.trim().isEmpty()) {
                            mode.finish();
                            return false;
                        }

                        Layout layout = _article_body_text.getLayout();
                        int origStart = layout.getLineForOffset(newOffset);

                        int extraOffset = layout.getLineStart(origStart);

                        // extraEnd reaches at least two lines past the selection's first line, or
                        // stays on that line when fewer than two lines follow. It is then extended
                        // to the selection end when that is further.
                        int newStart = origStart + 2;
                        if (newStart > layout.getLineCount() - 2) newStart = origStart;
                        int extraEnd;
                        if (layout.getLineEnd(newStart) > newLength)
                            extraEnd = layout.getLineEnd(newStart);
                        else
                            extraEnd = newLength;

                        // mColors is set only in populateAnnotation. If that returned early it is
                        // still null here, although role and sign-in are checked before the menu
                        // appears.
                        final BackgroundColorSpan backgroundTextSpan =
                                new BackgroundColorSpan(mColors[0]);
                        ss2.setSpan(backgroundTextSpan, newOffset, newLength,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        _article_body_text.setTextKeepState(ss2);
                        _article_body_text.clearFocus();

                        final TextSelection selection = new TextSelection(newOffset,
                                newLength - newOffset, TextSelection.getPenName(0));
                        selection.extraOffset = extraOffset;
                        selection.extraEnd = extraEnd;
                        final Conversation conversation = new Conversation(newOffset,
                                newLength - newOffset, "", getArticleId(),
                                AccountUtils.getUserId(ArticleActivity.this),
                                TextSelection.getPenName(0), "", "", "", "",
                                AccountUtils.getUserName(ArticleActivity.this));

                        // The maps may be null when populateAnnotation returned early, so they are
                        // created lazily before the new selection is recorded.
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

                        // Builds the conversation key as offset * 10000 + length. Offset 120 with
                        // length 35 gives 1200035. Keys stay distinct only while length is below
                        // 10000, and a large offset can overflow int. This must use the same
                        // formula as populateAnnotation, or new conversations land under a
                        // different key than the loaded ones.
                        int testInt = newOffset * 10000 + newLength - newOffset;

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
                _article_body_text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        // The quiz and write panels show the paragraph views, while normal reading shows the
        // single spannable text view that supports selection and annotation.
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
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/lineto-circular-book.ttf");
        // This capitalises the first character of the title. An empty title gives a null string.
        String menuTitle = mi.getTitle().length() > 0 ? String.valueOf(mi.getTitle().charAt(0)).toUpperCase() + mi.getTitle().subSequence(1, mi.getTitle().length()) : null;
        SpannableString mNewTitle = new SpannableString(menuTitle);
        mNewTitle.setSpan(new CustomTypefaceScan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mNewTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    private void populateAnnotation(SpannableStringBuilder ss) {
        // Annotations are loaded and highlighted only for signed-in users with role 1. In that
        // case the maps keep their previous contents.
        if (!AccountUtils.getSignInState(this) || AccountUtils.getUserRole(this) != 1) {
            return;
        }

        listAnnotationRange = new ArrayList<>();

        // A recursive CTE gathers every non-archived top-level annotation of the article plus the
        // whole chain of replies with non-null text. The outer query joins display names for
        // teachers and for the current user.
        final String sql = "SELECT * FROM "
                + "Annotations a LEFT JOIN (select userId as otherId, firstName AS otherFirst, lastName AS otherLast, displayName AS otherDisplayName from ClassroomsTeachers group by userId) as ct ON a.userId = ct.otherId "
                + "LEFT JOIN (SELECT userId as myId, firstName AS myFirst, lastName AS myLast FROM Users) as u ON a.userId=u.myId "
                + "WHERE articleId = ? AND a.annotationId IN (WITH cte (mAnnotationId, articleId, annotationId, inResponseToId) AS (SELECT mAnnotationId, articleId, annotationId, inResponseToId "
                + "FROM Annotations where articleId = ? AND dateArchived IS NULL AND inResponseToId IS NULL UNION ALL SELECT A.mAnnotationId, A.articleId, A.annotationId, A.inResponseToId FROM cte INNER JOIN Annotations as A "
                + "ON cte.annotationId=A.inResponseToId AND A.dateArchived IS NULL AND A.text IS NOT NULL AND A.text <>'null') SELECT annotationId FROM cte) "
                + "ORDER BY offset, length DESC, dateModified";

        final Uri URI_ARTICLE = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // The article id is bound twice, once for the outer WHERE and once inside the CTE seed.
        final Cursor cursor = getContentResolver().query(URI_ARTICLE, null, sql, new String[]{getArticleId(), getArticleId()}, null);

        if (mapAnnotation == null)
            mapAnnotation = new TreeMap<>();
        else
            mapAnnotation.clear();
        if (mapConversation == null)
            mapConversation = new HashMap<>();
        else
            mapConversation.clear();

        // The do/while reads the current row before moving. It relies on the provider returning a
        // cursor already positioned on its first row.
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

                listAnnotationRange.add(new Integer[]{_offset, _offset + _length});

                String displayName;
                // Names come from the Users join for the current user and from the
                // ClassroomsTeachers join for everyone else. A missing join row yields "null
                // null".
                if (userId.equals(AccountUtils.getUserId(this))) {
                    displayName = cursor.getString(cursor.getColumnIndex("myFirst")) + " " + cursor.getString(cursor.getColumnIndex("myLast"));
                } else {
                    displayName = cursor.getString(cursor.getColumnIndex("otherFirst")) + " " + cursor.getString(cursor.getColumnIndex("otherLast"));
                }

                boolean isOffsetChanged = false;

                // Rows come ordered by offset, then length descending, so replies to the same
                // range arrive next to each other. Only the first row of each (offset, length) run
                // adds a TextSelection, while every row becomes a Conversation. This holds only
                // while the ORDER BY keeps equal ranges adjacent.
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

                // This key must match the one built in onActionItemClicked (offset * 10000 +
                // length). Offset 42 with length 7 gives 420007, and a length of 10000 or more
                // would collide with the next offset.
                int testInt = _offset * 10000 + _length;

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

                        // Each pen name maps to a fixed colour index, so the same writer always
                        // gets the same highlight colour.
                        int index = TextSelection.getColorIndex(selection.penName);

                        bcs[i] = new BackgroundColorSpan(mColors[index]);
                        ss.setSpan(bcs[i], selection.offset, selection.offset + selection.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

}
