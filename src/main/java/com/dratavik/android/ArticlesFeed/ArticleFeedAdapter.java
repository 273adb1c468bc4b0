/*
 * Binds rows of a database cursor to article cards in a RecyclerView, and uses a separate footer
 * layout for the last position. The constructor and swapCursor resolve the configured column names
 * into cursor indices. onBindViewHolder then reads each column by its fixed slot in that index
 * array. It loads the card image and fills the text views. It also stores the row's values as tags
 * on the title view, so code that holds only that view can read them. Besides the cursor, binding
 * depends on the shared section and language settings in MyApp.
 */
package com.dratavik.android.ArticlesFeed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.adapter.CursorRecyclerAdapter;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.UIUtils;

public class ArticleFeedAdapter extends CursorRecyclerAdapter<ArticleFeedViewHolder> {

    private static final String TAG = ArticleFeedAdapter.class.getSimpleName();
    static final int VIEW_TYPE_CONTENT = 0;
    static final int VIEW_TYPE_FOOTER = 1;
    /**
     * Sent as the image_size query value when an image URL has to be built. It is first taken from
     * UIUtils, then replaced with the AccountUtils value each time a holder is created.
     */
    private int screenW;

    /**
     * @param layout The resource ID of the item layout.
     * @param c The cursor from which to get the data.
     * @param from An array of the names of the columns in the cursor to use when binding data.
     * @param to The resource IDs of the views to bind to.
     */
    public ArticleFeedAdapter(int layout, Cursor c, String[] from, int[] to) {
        // findColumns runs after super(c) and resolves from against the same cursor. Every name
        // must be a column in it, or getColumnIndexOrThrow throws.
        super(c);
        mLayout = layout;
        mTo = to;
        mOriginalFrom = from;
        findColumns(c, from);
        screenW = UIUtils.getScreenWidth();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last adapter position is the footer. With 10 items, position 9 uses the footer
        // layout and positions 0 to 8 use the card layout.
        return (position == getItemCount() - 1) ? VIEW_TYPE_FOOTER : VIEW_TYPE_CONTENT;
    }

    @Override
    public ArticleFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        screenW = AccountUtils.getScreenSize(parent.getContext());
        // This stays null only for a view type other than the two that getItemViewType returns.
        ArticleFeedViewHolder vh = null;
        View view;
        switch (viewType) {
            case VIEW_TYPE_CONTENT:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_card_big, parent, false);
                vh = new ArticleFeedViewHolder(view) {};
                break;
            case VIEW_TYPE_FOOTER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_card_big_footer, parent, false);
                vh = new ArticleFeedViewHolder(view) {};
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ArticleFeedViewHolder holder, Cursor cursor) {
        final int count = mTo.length;
        // Slots are positional: 0 image URL, 1 title, 2 category name, 3 date, 4 category color, 5
        // article header id, 6 alternate id, 7 language, 8 subject, 9 lexile, 10 caption, 11 like
        // id, 12 likes, 13 credit, 14 grade. The from array must therefore list at least 15
        // columns in that order.
        final int[] from = mFrom;

        ImageView imageView = holder.imageView;
        Context context = imageView.getContext();
        String categoryColor = cursor.getString(from[4]);
        // Color.parseColor throws on a string it cannot parse, so the category color column must
        // hold a valid color value.
        imageView.setBackgroundColor(Color.parseColor(categoryColor));
        String imgUrl = cursor.getString(from[0]);
        //dynamic imgUrl call
        if (imgUrl == null) {
            String articleHeaderId = cursor.getString(from[5]);
            imgUrl = "https://api.articles.example/v1/image/" + articleHeaderId + "?image_size=" + screenW;
        } else if (!imgUrl.contains("https")) {
            imgUrl = "https://api.articles.example/" + imgUrl;
        }
        Uri imgUri = Uri.parse(imgUrl);
        GlideApp
                .with(context)
                .load(imgUri)
                .placeholder(R.drawable.placeholder_articles)
                .error(R.drawable.placeholder_articles)
                .into(imageView);
        holder.tv_title.setText(cursor.getString(from[1]));



        String categoryName = cursor.getString(from[2]);
        String curr_subject = cursor.getString(from[8]);
        // A non-empty subject is shown in the primary_dark color. Otherwise the category name is
        // shown in the category's own color.
        if(curr_subject== null || curr_subject.isEmpty()) {
            holder.tv_category.setText(categoryName.toUpperCase());
            holder.tv_category.setTextColor(ColorStateList.valueOf(Color.parseColor(categoryColor)));
        }else {
            holder.tv_category.setText(curr_subject.toUpperCase());
            holder.tv_category.setTextColor(ContextCompat.getColor(context, R.color.primary_dark));
        }

        String subject = MyApp.getSection();
        // A set section name replaces the label text but keeps the color chosen above. Sections
        // containing "Articles You Like" keep the row's own label.
        if(subject!= null && !subject.isEmpty() && !subject.contains("Articles You Like")){
            holder.tv_category.setText(subject.toUpperCase());
        }

        holder.tv_title.setTag(R.id.tag_categoryName, categoryName);

        String overrideShowDate = cursor.getString(from[3]);
        holder.tv_date.setText(DateFormatter.getMMDDYYDate(overrideShowDate));

        holder.tv_title.setTag(R.id.tag_imgUrl, imgUrl);
        holder.tv_title.setTag(R.id.tag_title, cursor.getString(from[1]));
        holder.tv_title.setTag(R.id.tag_categoryColor, categoryColor);
        holder.tv_title.setTag(R.id.tag_articleHeaderId, cursor.getString(from[5]));
        holder.tv_title.setContentDescription(cursor.getString(from[5]));
        // curr_lang
        holder.tv_title.setTag(R.id.tag_language, cursor.getString(from[7]));
        // lexile
        holder.tv_title.setTag(R.id.tag_lexile,cursor.getString(from[9]));
        // grade.
        holder.tv_title.setTag(R.id.tag_grade, cursor.getString(from[14]));
        // card_img_caption and credit
        String card_img_caption = cursor.getString(from[10]);
        // Whitespace-only lines are blanked and the ends trimmed. An empty caption is left as it
        // is.
        if(card_img_caption != null){
            if(!card_img_caption.isEmpty())
            card_img_caption = card_img_caption.replaceAll("(?m)^\\s+$","").trim();
        }
        String img_caption_credit = cursor.getString(from[13]);
        // A non-empty credit is appended after one space. For example, caption "Photo" with credit
        // "Staff" gives "Photo Staff". A null caption gives the credit alone.
        if(img_caption_credit != null) {
            if(!img_caption_credit.isEmpty())
            card_img_caption = card_img_caption == null ? img_caption_credit : card_img_caption + " " + img_caption_credit;
        }
        holder.tv_title.setTag(R.id.tag_imageCaption,card_img_caption);

        // likeId , likes
        holder.tv_title.setTag(R.id.tag_likeId, cursor.getString(from[11]));
        holder.tv_title.setTag(R.id.tag_likes, cursor.getString(from[12]));

        // hide or show the language_toggle text.

        String alter_articleHeaderId = cursor.getString(from[6]);
        // Cleared first, so a recycled holder never keeps the previous row's alternate id.
        holder.tv_title.setTag(R.id.tag_alter_articleHeaderId, null);
        // The language toggle shows only for a non-empty alternate id.
        if(alter_articleHeaderId != null) {
            if (!alter_articleHeaderId.isEmpty()) {
                holder.tv_language.setVisibility(View.VISIBLE);
                holder.tv_title.setTag(R.id.tag_alter_articleHeaderId, alter_articleHeaderId);
            }else{
                holder.tv_language.setVisibility(View.GONE);
            }
        }else{
            holder.tv_language.setVisibility(View.GONE);
        }
        String currentLang = MyApp.getLanguage();
        // While the app language is "es", the toggle stays hidden whatever the row holds.
        if(currentLang.equals("es")){
            holder.tv_language.setVisibility(View.GONE);
        }

    }


    private void findColumns(Cursor c, String[] from) {
        if (c != null) {
            int count = from.length;
            // The index array is reused when the column count is unchanged, and reallocated only
            // when the count changes.
            if (mFrom == null || mFrom.length != count) {
                mFrom = new int[count];
            }
            for (int i = 0; i < count; i++) {
                mFrom[i] = c.getColumnIndexOrThrow(from[i]);
            }
        } else {
            // A null cursor leaves no indices, so rows can only be bound again after a later swap
            // to a real cursor.
            mFrom = null;
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The indices are recomputed against the incoming cursor before it replaces the old one,
        // so the fixed slots follow the new cursor's column positions.
        findColumns(cursor, mOriginalFrom);
        return super.swapCursor(cursor);
    }

    private int mLayout;
    private int[] mFrom;
    private int[] mTo;
    private String[] mOriginalFrom;
}
