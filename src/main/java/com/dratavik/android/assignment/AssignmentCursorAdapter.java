/*
 * Binds assignment rows from a provider cursor to card views that show an image, title, category,
 * dates and a red dot. newView inflates a row and caches its child views in a holder; bindView
 * fills them from the current row and also stores the row's article fields as tags on the title
 * view. The row's click listener reads those tags back, so a click always uses whatever row the
 * recycled view was last bound to. A click opens the article screen only when image URL, article
 * header id, category name and title are all non-empty.
 */
package com.dratavik.android.assignment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;

import java.util.HashMap;

/**
 * Expects a cursor with columns image, title, categoryName, categoryHexColor, articleHeaderId,
 * lexileLevel and gradeLevel; the date, quiz and student article columns are optional.
 */
public class AssignmentCursorAdapter extends CursorAdapter {

    private static final String TAG = "AssignmentCursorAdapter";

    public AssignmentCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.assignment_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder();
        viewHolder.imageView = view.findViewById(R.id.assignment_img);
        viewHolder.tv_title = view.findViewById(R.id.assignment_title);
        viewHolder.tv_category = view.findViewById(R.id.assignment_category);
        viewHolder.tv_offline = view.findViewById(R.id.card_offline);
        viewHolder.tv_offline.setTypeface(FontManager.getTypeface(
                context, "fonts/fontawesome-webfont.ttf"));
        viewHolder.tv_date = view.findViewById(R.id.assignment_date);
        viewHolder.tv_submit =  view.findViewById(R.id.assignment_submit);
        viewHolder.card_view = view.findViewById(R.id.small_card_view);
        viewHolder.red_dot = view.findViewById(R.id.assignment_red_dot);
        view.setTag(viewHolder);
        // The listener is attached once per inflated view and reads only tags, so it needs no
        // reference to the cursor position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingManager.trackEvent("article_viewed_from_binder");
                AssignmentCursorAdapter.MyViewHolder vh = (MyViewHolder) view.getTag();
                String articleHeaderId = (String) vh.tv_title.getTag(R.id.tag_articleHeaderId);
                String imageURL = (String) vh.tv_title.getTag(R.id.tag_imgUrl);
                String titleName = (String) vh.tv_title.getTag(R.id.tag_title);
                String categoryName = (String) vh.tv_title.getTag(R.id.tag_categoryName);
                String categoryColor = (String) vh.tv_title.getTag(R.id.tag_categoryColor);
                // Rows bound without a category color fall back to this fixed blue for the article
                // screen.
                if (categoryColor == null) { categoryColor = "#2a94d6"; }

                String lexileLvl = (String) vh.tv_title.getTag(R.id.tag_lexile);
                String gradeLvl  = (String) vh.tv_title.getTag(R.id.tag_grade);
                // The grade gets a "1" prefix padded to three digits: "5" becomes "105", "12"
                // becomes "112", and a missing or empty grade stays "100".
                String gradeLvlShow = "100";
                if (gradeLvl != null && !gradeLvl.isEmpty()) {
                    if (gradeLvl.length() == 1) {
                        gradeLvlShow = "10" + gradeLvl;
                    }
                    else {
                        gradeLvlShow = "1" + gradeLvl;
                    }
                }
                if (imageURL != null && !imageURL.isEmpty() &&
                        articleHeaderId != null && !articleHeaderId.isEmpty() &&
                        categoryName != null && !categoryName.isEmpty() &&
                        titleName != null && !titleName.isEmpty()) {

                    final Context context = view.getContext();
                    android.content.Intent intent = new android.content.Intent(context,
                            ArticleActivity.class);
                    intent.putExtra("articleHeaderId", articleHeaderId);
                    intent.putExtra("title", titleName);
                    intent.putExtra("imageUrl", imageURL);
                    intent.putExtra("category", categoryName);
                    intent.putExtra("catColor", categoryColor);
                    // The lexile value is appended right after the three-digit grade, e.g. grade
                    // "5" and lexile "650" give "105650".
                    intent.putExtra("grade_lexile", gradeLvlShow+lexileLvl);
                    // track
                    HashMap<String, String> eventData = new HashMap<>();
                    eventData.put("article_header_id", articleHeaderId);
                    TrackingManager.trackEvent("article_viewed_from_binder", eventData);
                    context.startActivity(intent);
                }
                else {
                    // Any missing field stops navigation and only logs, so the tap does nothing
                    // visible.
                    Log.e(TAG, "imageUrl or articleHeaderId not correct");
                }
            }
        });
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MyViewHolder vh = (MyViewHolder) view.getTag();
        String url = cursor.getString(cursor.getColumnIndex("image"));
        // A URL without "https" in it is treated as a path relative to the API host and gets that
        // host prefixed, e.g. "img/a.jpg" becomes the host followed by "img/a.jpg".
        if (url != null && !url.contains("https")) {
            url = "https://api.classroom.example/" + url;
        }
        Uri imageUri = url != null ? Uri.parse(url) : null;
        UIUtils.convertDpToPx(context, 100);
        // The same placeholder drawable is shown while loading and when loading fails, including
        // when the URL is null.
        GlideApp.with(context).load(imageUri)
                .placeholder(R.drawable.placeholder_articles)
                .error(R.drawable.placeholder_articles)
                .centerCrop()
                .into(vh.imageView);
        vh.tv_title.setText(cursor.getString(cursor.getColumnIndex("title")));
        vh.tv_category.setText(cursor.getString(cursor.getColumnIndex("categoryName")).toUpperCase());
        String color = cursor.getString(cursor.getColumnIndex("categoryHexColor"));
        // The stored hex string is parsed directly, so it must be a color string that
        // Color.parseColor accepts.
        vh.tv_category.setTextColor(Color.parseColor(color));

        String date = "";
        // The date is read only when getColumnIndex returns a positive index; a missing column
        // (-1) leaves the date line empty.
        if (cursor.getColumnIndex("dateAssigned") > 0) {
            String dateAssigned = cursor.getString(cursor.getColumnIndex("dateAssigned"));
            if (dateAssigned != null && !dateAssigned.isEmpty()) {
                date = context.getString(R.string.assigned) + " " + DateFormatter.getMMDDYYYYDate(dateAssigned);
            }
        }
        vh.tv_date.setText(date);

        String submit = "";
        if (cursor.getColumnIndex("studentQuizDateCompleted") > 0) {
            String dateSubmitted = cursor.getString(cursor.getColumnIndex("studentQuizDateCompleted"));
            if (dateSubmitted != null && !dateSubmitted.isEmpty()) {
                submit = context.getString(R.string.quiz_submitted) + " " +
                        DateFormatter.getMMDDYYYYDate(dateSubmitted);
            }
        }

        // if it is teacher or bulk teacher, should not display submit
        if (AccountUtils.getUserRole(vh.tv_submit.getContext()) == AccountUtils.ROLE_TEACHER ||
                AccountUtils.getUserRole(vh.tv_submit.getContext()) == AccountUtils.ROLE_PARENT) {
            vh.tv_submit.setVisibility(View.INVISIBLE);
        }
        vh.tv_submit.setText(submit);

        // check student article id, if not null, should be read and reduce contrast.
        if (cursor.getColumnIndex("studentArticleId") > 0) {
            String stuArticle = cursor.getString(cursor.getColumnIndex("studentArticleId"));
            if (stuArticle != null) {
                if (!stuArticle.isEmpty()) {
                    vh.red_dot.setVisibility(View.INVISIBLE);
                    vh.tv_title.setTextColor(Color.GRAY);
                    vh.tv_date.setTextColor(Color.GRAY);
                }
            }
            else {
                // if it is student, only show red dot
                if (AccountUtils.getUserRole(vh.red_dot.getContext()) == 1 ||
                        AccountUtils.getUserRole(vh.red_dot.getContext()) == 5) {
                    vh.red_dot.setVisibility(View.VISIBLE);
                }
                else {
                    vh.red_dot.setVisibility(View.INVISIBLE);
                }
                vh.tv_title.setTextColor(Color.BLACK);
                vh.tv_date.setTextColor(Color.BLACK);
            }
        }


        // These tags are what the click listener in newView reads, so every key it looks up has to
        // be set here on each bind.
        vh.tv_title.setTag(R.id.tag_imgUrl, url);
        vh.tv_title.setTag(R.id.tag_title, cursor.getString(cursor.getColumnIndex("title")));
        vh.tv_title.setTag(R.id.tag_categoryName, cursor.getString(cursor.getColumnIndex("categoryName")));
        vh.tv_title.setTag(R.id.tag_categoryColor, cursor.getString(cursor.getColumnIndex("categoryHexColor")));
        vh.tv_title.setTag(R.id.tag_articleHeaderId, cursor.getString(cursor.getColumnIndex("articleHeaderId")));
        vh.tv_title.setTag(R.id.tag_lexile, cursor.getString(cursor.getColumnIndex("lexileLevel")));
        vh.tv_title.setTag(R.id.tag_grade, cursor.getString(cursor.getColumnIndex("gradeLevel")));
    }

    /**
     * Caches the row's child views so bindView avoids repeated findViewById calls.
     */
    private class MyViewHolder {
        protected ImageView imageView;
        protected TextView tv_title;
        protected TextView tv_category;
        protected TextView tv_offline;
        protected TextView tv_date;
        protected TextView tv_submit;
        protected CardView card_view;
        protected View red_dot;
    }
}
