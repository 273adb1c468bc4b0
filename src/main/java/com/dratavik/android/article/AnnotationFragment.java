/*
 * Shows the annotation thread for one selected passage of an article and lets the user add a note
 * or edit or delete their own. newInstance packs a text selection into arguments and onCreate
 * restores them. onCreateView asks the host activity (the OnAnnotationListener set in onAttach)
 * for the article text and the stored entries, draws them through populateConverstations, then
 * wires the colour pens and the save button. populateConverstations must run first because it sets
 * localString, inResponseToId and isReply, which the rest of onCreateView reads. Each save is
 * written to the local database through storeDB, then posted by AnnotationSync when online or
 * flagged for later when offline, and the host hears the outcome through onAnnotationStatus.
 */
package com.dratavik.android.article;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.provider.Conversation;
import com.dratavik.android.provider.PostAnnotation;
import com.dratavik.android.provider.TextSelection;
import com.dratavik.android.sync.AnnotationSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AnnotationFragment extends Fragment {

    private static final String TAG = AnnotationFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach before onCreateView runs; it supplies article text and
     * entries and receives focus and status callbacks.
     */
    OnAnnotationListener mCallback;
    /**
     * Start index and character count of the selection in the article text; storeDB writes nothing
     * when offset is negative or length is zero.
     */
    int offset = 0;
    int length = 0;
    /**
     * Index into R.array.annotation_colors and into the pen group's children; the radio buttons
     * set it to 0 to 3, and the save handlers read it at click time.
     */
    int colorIndex = 0;
    /**
     * Bounds of a wider context range around the selection; extraOffset -1 means no context, and
     * the preview shows only the selected text.
     */
    int extraOffset = -1;
    int extraEnd = -1;
    /**
     * True when the entry list for this selection has more than one element; a reply hides the pen
     * picker and may not be saved empty.
     */
    boolean isReply;
    /**
     * Text of a local unsynced draft found among the entries, restored into the new-note editor.
     */
    String localString;
    /**
     * Annotation id of the last other user's entry drawn; attached as in_response_to_id to posts
     * from either save path.
     */
    String inResponseToId;
    String penName;
    /**
     * Whether the new-note editor is shown; false only when the last drawn entry is the user's
     * own.
     */
    boolean isShowNewEdit;

    public interface OnAnnotationListener {
        void onChangeColor(int offset, int length, int colorIndex);

        String getArticleString(int offset, int length);

        String getArticleId();

        /**
         * Receives 2 after a post or delete is sent and 1 when a save is only stored for offline
         * sync.
         */
        void onAnnotationStatus(int status);

        /**
         * Looked up with the key Conversation.INDEX_OFFSET * offset + length;
         * populateConverstations treats a null result as an empty list.
         */
        ArrayList<Conversation> getConversations(int key);

        /**
         * Called with true when the user touches the new-note editor and false when an inline edit
         * is undone.
         */
        void onAnnotationEditFocus(boolean isOnFocus);
    }

    /**
     * Copies the selection bounds and pen name into the arguments Bundle, so onCreate can restore
     * them, also when the system re-creates the fragment.
     */
    public static AnnotationFragment newInstance(TextSelection textSelection) {
        AnnotationFragment fragment = new AnnotationFragment();
        Bundle args = new Bundle();
        args.putInt("offset", textSelection.offset);
        args.putInt("length", textSelection.length);
        args.putInt("extraOffset", textSelection.extraOffset);
        args.putInt("extraEnd", textSelection.extraEnd);
        args.putString("penName", textSelection.penName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: offset and length 0, extraOffset and
        // extraEnd -1.
        if (getArguments() != null) {
            offset = getArguments().getInt("offset");
            length = getArguments().getInt("length");
            extraOffset = getArguments().getInt("extraOffset");
            extraEnd = getArguments().getInt("extraEnd");
            penName = getArguments().getString("penName");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "---------- onCreateView");

        final View rootView = inflater.inflate(R.layout.annotation_fragment, container, false);
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.conversations);
        final RelativeLayout layoutNewEdit = (RelativeLayout) rootView.findViewById(R.id.annotation_edit_layout);
        final String articleId = mCallback.getArticleId();
        final String articleString = mCallback.getArticleString(offset, length);

        final String userId = AccountUtils.getUserId(getActivity());
        // Cleared before populateConverstations so a rebuilt view keeps no draft or reply target
        // from an earlier one; populateConverstations fills them again.
        localString = null;
        inResponseToId = null;
        // The return value decides whether the new-note editor is shown, and the call also sets
        // isReply, which the visibility code below reads.
        isShowNewEdit = populateConverstations(inflater, container, layout, mCallback.getConversations(Conversation.INDEX_OFFSET * offset + length), rootView);


        // Pen colours indexed by colorIndex; the four tints below need at least four entries.
        final int[] mColors = getResources().getIntArray(R.array.annotation_colors);
        // populateConverstations overwrites colorIndex for each entry it reads, so it is taken
        // again from the selection's pen name.
        colorIndex = TextSelection.getColorIndex(penName);
        final RadioButton color0Button = (RadioButton) rootView.findViewById(R.id.color0);
        final RadioButton color1Button = (RadioButton) rootView.findViewById(R.id.color1);
        final RadioButton color2Button = (RadioButton) rootView.findViewById(R.id.color2);
        final RadioButton color3Button = (RadioButton) rootView.findViewById(R.id.color3);

        // setButtonTintList needs API 21; on older devices the buttons keep their theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            color0Button.setButtonTintList(ColorStateList.valueOf(mColors[0]));
            color1Button.setButtonTintList(ColorStateList.valueOf(mColors[1]));
            color2Button.setButtonTintList(ColorStateList.valueOf(mColors[2]));
            color3Button.setButtonTintList(ColorStateList.valueOf(mColors[3]));
        }

        final TextView tv = (TextView) rootView.findViewById(R.id.selection);
        final TextView tv_line = (TextView) rootView.findViewById(R.id.selection_line);
        final EditText et = (EditText) rootView.findViewById(R.id.annotation_edit);
        final RadioGroup group = (RadioGroup) rootView.findViewById(R.id.color_pen_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.d(TAG, "------ radiogroup");
                // An id outside the four pens leaves colorIndex unchanged.
                switch (i) {
                    case R.id.color0:
                        colorIndex = 0;
                        break;
                    case R.id.color1:
                        colorIndex = 1;
                        break;
                    case R.id.color2:
                        colorIndex = 2;
                        break;
                    case R.id.color3:
                        colorIndex = 3;
                        break;
                    default:
                        break;

                }
                // Example with context: extraOffset 100, extraEnd 180, offset 120, length 10
                // fetches 80 characters and highlights positions 20 to 30 inside them.
                if (extraOffset == -1) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(articleString);
                    sb.setSpan(new BackgroundColorSpan(mColors[colorIndex]), 0, sb.length(),
                              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setSpanTextSize(sb, 0, sb.length());
                    tv.setText(sb);
                    tv_line.setText(sb);
                } else {
                    final String tmp = mCallback.getArticleString(extraOffset, extraEnd - extraOffset);
                    final SpannableStringBuilder sb = new SpannableStringBuilder(tmp);
                    sb.setSpan(new BackgroundColorSpan(mColors[colorIndex]), offset - extraOffset,
                              offset + length - extraOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setSpanTextSize(sb, 0, sb.length());
                    tv.setText(sb);
                    tv_line.setText(sb);
                }
                // Tracks only when a button is being pressed, so the programmatic check() below
                // records no colour change.
                int count = radioGroup.getChildCount();
                for(int n=0;n<count;n++) {
                    View radiobtn = radioGroup.getChildAt(n);
                    if ((radiobtn instanceof RadioButton) && radiobtn.isPressed()) {
                        HashMap<String, String> event = new HashMap<String, String>();
                        event.put("color", TextSelection.getPenName(colorIndex));
                        TrackingManager.trackEvent("annotation_color_changed", event);
                    }
                }
            }
        });

        final RadioGroup colorPenGroup = (RadioGroup) rootView.findViewById(R.id.color_pen_group);
        // The child at position colorIndex must be the matching RadioButton; checking it can fire
        // the listener above.
        RadioButton btn = (RadioButton) colorPenGroup.getChildAt(colorIndex);
        colorPenGroup.check(btn.getId());

        // The preview is drawn here directly as well, so it appears even when check() does not
        // invoke the listener.
        if (extraOffset == -1) {
            SpannableStringBuilder sb = new SpannableStringBuilder(articleString);
            sb.setSpan(new BackgroundColorSpan(mColors[colorIndex]), 0, sb.length(),
                      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpanTextSize(sb, 0, sb.length());
            tv.setText(sb);
            tv_line.setText(sb);
        } else {
            final String tmp = mCallback.getArticleString(extraOffset, extraEnd - extraOffset);
            final SpannableStringBuilder sb = new SpannableStringBuilder(tmp);
            sb.setSpan(new BackgroundColorSpan(mColors[colorIndex]), offset - extraOffset,
                      offset + length - extraOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpanTextSize(sb, 0, sb.length());
            tv.setText(sb);
            tv_line.setText(sb);
        }
        // Starts with tv_line visible; tapping either text view swaps which one shows.
        tv.setVisibility(View.GONE);
        tv_line.setVisibility(View.VISIBLE);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv.setVisibility(View.GONE);
                tv_line.setVisibility(View.VISIBLE);
            }
        });
        tv_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv.setVisibility(View.VISIBLE);
                tv_line.setVisibility(View.GONE);
            }
        });

        // Returning false lets the EditText still handle the touch itself.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mCallback != null) {
                    mCallback.onAnnotationEditFocus(true);
                }
                return false;
            }
        });

        // Restores a draft found by populateConverstations.
        if (localString != null && !localString.isEmpty()) {
            et.setText(localString);
        }


        // INVISIBLE hides the editor but keeps its space in the layout, while the pen picker is
        // removed with GONE. A reply never shows the picker, so it is saved with the colour taken
        // from penName.
        if (!isShowNewEdit)  {
            layoutNewEdit.setVisibility(View.INVISIBLE);
            group.setVisibility(View.GONE);
        } else {
            layoutNewEdit.setVisibility(View.VISIBLE);
            if (!isReply) {
                group.setVisibility(View.VISIBLE);
            } else {
                group.setVisibility(View.GONE);
            }

            et.requestFocus();
        }

        final ImageView saveBtn = (ImageView) layoutNewEdit.findViewById(R.id.save_annotation);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (et == null) return;
                String text = "";
                if (et.getText() != null && et.getText().length() != 0) {
                     text = et.getText().toString();
                }
                Log.i("AnnotationLength", String.valueOf(text.length()));
                // A note over 1400 characters shows a dialog with the current count and nothing is
                // saved.
                if (text.length() > 1400) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Light_Dialog);
                    builder.setMessage("The text for your annotation can only contain up to 1400 characters. Currently there are " + String.valueOf(text.length()) + " characters.")
                              .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialogInterface, int i) {

                                  }
                              });
                    builder.show();
                    return;
                }
                // An empty reply is rejected with a toast; an empty top-level annotation is still
                // saved.
                if (isReply && text.length() == 0) {
                    Toast.makeText(getContext(), R.string.annotation_reply_hint, Toast.LENGTH_SHORT).show();
                    return;
                }

                HashMap<String, String> event = new HashMap<String, String>();
                if (text.isEmpty()) {
                    event.put("withText", "false");
                } else {
                    event.put("withText", "true");
                }
                TrackingManager.trackEvent("annotate_saved_by_user", event);
                // Written locally before any network step, so the note is kept whether or not the
                // device is online.
                storeDB(text);

                // Online, the note is posted as JSON with null as the second argument, where the
                // edit path passes the annotation id, and status 2 is reported. Offline, the
                // account's offline-annotation flag is set and 1 is reported.
                if (NetUtil.isOnline(getActivity())) {
                    PostAnnotation postAnnotation = new PostAnnotation(userId, text,
                              TextSelection.getPenName(colorIndex), articleId, offset, length);
                    if (inResponseToId != null && !inResponseToId.isEmpty()){
                        postAnnotation.in_response_to_id = inResponseToId;
                    }
                    // Created and modified times are the same for a new annotation.
                    postAnnotation.date_created = DateFormatter.getTimestamp();
                    postAnnotation.date_modified = DateFormatter.getTimestamp();
                    final String data = MyApp.gson.toJson(postAnnotation);
                    Log.d(TAG, "-------- post " + data);
                    new AnnotationSync(getActivity()).post(data, null);
                    mCallback.onAnnotationStatus(2);
                } else {
                    AccountUtils.setOfflineAnnotation(getActivity(), true);
                    mCallback.onAnnotationStatus(1);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement OnAnnotationListener; otherwise the cast failure is
            // rethrown with a message naming the context.
            mCallback = (OnAnnotationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                                         + " must implement OnAnnotationListener");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "---------- onViewCreated");
    }

    /**
     * Adds one row to layout for each entry whose length matches the selection. Entries without an
     * annotationId are not drawn but supply localString. Rows by other users set inResponseToId,
     * and the user's own rows get an inline editor. Returns whether the new-note editor should
     * show: true unless the last drawn row is the user's own.
     */
    private boolean populateConverstations(final LayoutInflater inflater, final ViewGroup container,
                                        final LinearLayout layout,
                                           ArrayList<Conversation> conversationsArray, final View rootView) {
        final String userId = AccountUtils.getUserId(getActivity());
        boolean first = true;
        boolean showNew = true;
        final RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.color_pen_group);
        for (int i = 0; conversationsArray != null && i < conversationsArray.size(); i++) {
            Conversation conversation = conversationsArray.get(i);
            // Only entries covering exactly this selection length are drawn.
            if (conversation.length != length) {
                continue;
            }

            final String articleId = conversation.articleId;
            final String text = conversation.text;
            final String penName = conversation.penName;
            final String convUserId = conversation.userId;
            final String convUserName = conversation.name;
            final String annotationId = conversation.annotationId;
            final String dateCreated = conversation.dateCreated;
            final String dateModified = conversation.dateModified;
            // Changes the shared colorIndex for each entry; onCreateView sets it again after this
            // method returns.
            colorIndex = TextSelection.getColorIndex(penName);

            // an entry without an annotation id is the local, unsynced draft
            if (conversation.annotationId == null || conversation.annotationId.isEmpty()) {
                localString = text;
                continue;
            }

            final View convLayout;
            // Rows by other users become the reply target; with several, the last one drawn wins.
            if (!userId.equals(convUserId)) {
                convLayout = inflater.inflate(R.layout.annotation_other, container, false);
                //reply to the other user's annotation
                inResponseToId = annotationId;
                showNew = true;
            } else {

                convLayout = inflater.inflate(R.layout.annotation_me, container, false);
                final ImageView ic_edit = (ImageView) convLayout.findViewById(R.id.ic_annotation_edit);
                final View ll = convLayout.findViewById(R.id.embedded_edit_layout);
                final ImageView undo = (ImageView) ll.findViewById(R.id.embedded_undo_annotation);
                final ImageView save = (ImageView) ll.findViewById(R.id.embedded_save_annotation);
                final EditText et = (EditText) ll.findViewById(R.id.embedded_annotation_edit);
                et.setId(i);
                if (text != null && !text.isEmpty()) {
                    et.setText(text);
                    et.setSelection(text.length());
                }
                // An own row hides the new-note editor unless a later row by another user turns it
                // back on.
                showNew = false;

                // Updates this existing annotation: it is stored with its original dateCreated and
                // annotationId, then posted with annotationId as the second argument. Pen, offset
                // and length come from the fragment fields at click time.
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = "";
                        if (et.getText() != null && et.getText().length() != 0) {
                            text = et.getText().toString();
                        }
                        if (text.length() == 0 && isReply) {
                            Toast.makeText(getContext(), R.string.annotation_reply_hint, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        storeDB(text, annotationId, dateCreated);

                        if (NetUtil.isOnline(getActivity())) {
                            PostAnnotation postAnnotation = new PostAnnotation(userId, text,
                                      TextSelection.getPenName(colorIndex), articleId, offset, length);
                            postAnnotation.id = annotationId;
                            if (inResponseToId != null && !inResponseToId.isEmpty()) {
                                postAnnotation.in_response_to_id = inResponseToId;
                            }
                            postAnnotation.date_created = dateCreated;
                            postAnnotation.date_modified = DateFormatter.getTimestamp();
                            final String data = MyApp.gson.toJson(postAnnotation);
                            Log.d(TAG, "-------- post " + data);
                            new AnnotationSync(getActivity()).post(data, annotationId);
                            mCallback.onAnnotationStatus(2);
                        } else {
                            AccountUtils.setOfflineAnnotation(getActivity(), true);
                            mCallback.onAnnotationStatus(1);
                        }
                    }
                });

                // Hides the inline editor and reports focus lost; the pen picker stays visible if
                // the new-note editor is showing.
                undo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ll.setVisibility(View.INVISIBLE);
                        if (mCallback != null) {
                            mCallback.onAnnotationEditFocus(false);
                        }
                        if (!isShowNewEdit) {
                            radioGroup.setVisibility(View.GONE);
                        }
                    }
                });
                // The inline editor stays hidden until the edit icon is tapped.
                ll.setVisibility(View.INVISIBLE);


                ic_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ll.setVisibility(View.VISIBLE);
                        if (!isReply) {
                            radioGroup.setVisibility(View.VISIBLE);
                        }
                    }
                });

                final ImageView ic_delete = (ImageView) convLayout.findViewById(R.id.ic_annotation_delete);
                ic_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deleting needs a connection; offline, a tap only shows a toast.
                        if (!NetUtil.isOnline(getActivity())) {
                            Toast.makeText(getContext(), R.string.annotation_delete_offline, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Light_Dialog);
                        builder.setMessage(R.string.annotation_delete_dialog)
                                  .setNegativeButton(R.string.annotation_delete_dialog_cancel, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {

                                      }
                                  })
                                  .setPositiveButton(R.string.annotation_delete_dialog_yes, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {
                                          new AnnotationSync(getActivity()).deleteAnnotation(annotationId, articleId);
                                          mCallback.onAnnotationStatus(2);
                                      }
                                  });
                        builder.show();
                    }
                });
                // Edit and delete icons appear only when this own entry is the final element of
                // the full list, skipped entries included.
                if (i == conversationsArray.size() - 1) {
                    ic_delete.setVisibility(View.VISIBLE);
                    ic_edit.setVisibility(View.VISIBLE);
                }
            }


            final TextView paddingView = (TextView) convLayout.findViewById(R.id.padding_reply);
            paddingView.setTypeface(FontManager.getTypeface(getActivity(), "fonts/NotoSerif-Regular.ttf"));
            // The reply spacer is hidden above the first drawn row only.
            if (first){
                paddingView.setVisibility(View.GONE);
                first = false;
            } else {
                paddingView.setVisibility(View.VISIBLE);
            }

            final TextView textView = (TextView) convLayout.findViewById(R.id.annotation_text);
            textView.setText(text);
            textView.setId(i);

            final TextView nameView = (TextView) convLayout.findViewById(R.id.annotation_name);
            nameView.setText(convUserName);
            nameView.setTypeface(null, Typeface.BOLD);

            final TextView dateView = (TextView) convLayout.findViewById(R.id.annotation_date);
            dateView.setText(DateFormatter.getMMDDYYYYDate(dateModified));

            layout.addView(convLayout);
        }

        // isReply uses the raw list size, so entries skipped above for length or as drafts still
        // count.
        if (conversationsArray != null && conversationsArray.size() > 1) {
            isReply = true;
        } else {
            isReply = false;
        }

        return showNew;

    }


    /**
     * Saves a new or draft annotation. The subquery finds mAnnotationId of the row with the same
     * article, user, offset and length and a null annotationId, carrying the unsynced draft's key
     * into the new values; it yields NULL when there is no such row.
     */
    private void storeDB(String text) {
        Log.d(TAG, "storeDB");
        // A bad range is logged and nothing is stored.
        if (offset < 0 || length == 0 ) {
            Log.d(TAG, "offset or length error");
            return;
        }
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
        // Argument order must match the statement: 9 column values, with synchStatus "1" and both
        // dates set to now, followed by the 4 subquery values.
        String[] projection = {
                  mCallback.getArticleId(),
                  AccountUtils.getUserId(getActivity()),
                  String.valueOf(offset),
                  String.valueOf(length),
                  TextSelection.getPenName(colorIndex),
                  text,
                  DateFormatter.getTimestamp0(),
                  DateFormatter.getTimestamp0(),
                  "1",
                  mCallback.getArticleId(),
                  AccountUtils.getUserId(getActivity()),
                  String.valueOf(offset),
                  String.valueOf(length),
        };
        Log.d(TAG, "storeDB " + Arrays.toString(projection));
        // The raw statement goes as the selection argument of query() to the provider's
        // insertUpdate path, and the returned cursor is closed at once.
        Cursor cursor = getActivity().getContentResolver().query(
                  uri,
                  null, "INSERT OR REPLACE INTO Annotations (articleId, userId, offset, length, penName, text, dateCreated, dateModified, synchStatus, mAnnotationId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT mAnnotationId FROM Annotations WHERE articleId = ? AND userId = ? AND offset = ? AND length = ? AND annotationId IS NULL))",
                  projection, null
        );

        cursor.close();
    }

    /**
     * Stores an edit to an already synced annotation. The subquery matches the row by annotationId
     * plus article, user and range, dateCreated keeps its original value, and the 14 arguments are
     * 9 column values followed by 5 subquery values.
     */
    private void storeDB(String text, String annotationId, String dateCreated) {
        Log.d(TAG, "storeDB");
        if (offset < 0 || length == 0 ) {
            Log.d(TAG, "offset or length error");
            return;
        }
        final Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
        String[] projection = {
                  mCallback.getArticleId(),
                  AccountUtils.getUserId(getActivity()),
                  String.valueOf(offset),
                  String.valueOf(length),
                  TextSelection.getPenName(colorIndex),
                  text,
                  dateCreated,
                  DateFormatter.getTimestamp0(),
                  "1",
                  annotationId,
                  mCallback.getArticleId(),
                  AccountUtils.getUserId(getActivity()),
                  String.valueOf(offset),
                  String.valueOf(length),
        };
        Log.d(TAG, "storeDB " + Arrays.toString(projection));
        Cursor cursor = getActivity().getContentResolver().query(
                  uri,
                  null, "INSERT OR REPLACE INTO Annotations (articleId, userId, offset, length, penName, text, dateCreated, dateModified, synchStatus, mAnnotationId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT mAnnotationId FROM Annotations WHERE annotationId = ? AND articleId = ? AND userId = ? AND offset = ? AND length = ?))",
                  projection, null
        );

        cursor.close();
    }


    /**
     * Applies a text appearance from the user's font-size setting: 0 is regular, 1 big and 2 extra
     * big, and any other value is small. The third parameter serves as the end index, and both
     * callers pass sb.length().
     */
    private void setSpanTextSize(SpannableStringBuilder sb, int offset, int length) {
        FragmentActivity activity = getActivity();
        int fontSize = AccountUtils.getFontSize(activity);
        if (fontSize == 0) {
            sb.setSpan(new TextAppearanceSpan(activity, R.style.textRegular), offset, length, 0);
        } else if (fontSize == 1) {
            sb.setSpan(new TextAppearanceSpan(activity, R.style.textBig), offset, length, 0);
        } else if (fontSize == 2) {
            sb.setSpan(new TextAppearanceSpan(activity, R.style.textXBig), offset, length, 0);
        } else {
            sb.setSpan(new TextAppearanceSpan(activity, R.style.textSmall), offset, length, 0);
        }
    }

}
