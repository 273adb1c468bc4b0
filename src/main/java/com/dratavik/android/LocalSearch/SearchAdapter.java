/*
 * Turns each row of a search-result cursor into a small article card. onBindViewHolder shows the
 * image, title, category and date, and copies the fields needed to open the article into tags on
 * the title view. SearchViewHolder's click handler later reads those tags back, so the tag keys
 * written here and read there must match. The last position is inflated from a footer layout but
 * bound the same way as every other row.
 */
package com.dratavik.android.LocalSearch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.android.R;
import com.dratavik.android.adapter.CursorRecyclerAdapter;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.UIUtils;

public class SearchAdapter extends CursorRecyclerAdapter<SearchViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    static final int VIEW_TYPE_CONTENT = 0;
    static final int VIEW_TYPE_FOOTER = 1;

    public SearchAdapter(Cursor cursor) {
        super(cursor);
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        SearchViewHolder holder = null;

        switch (viewType) {

            case VIEW_TYPE_CONTENT:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_small, parent, false);
                holder = new SearchViewHolder(v);

                break;
            // The footer layout must hold the same card views as the content layout, because
            // onBindViewHolder fills footer rows exactly like content rows.
            case VIEW_TYPE_FOOTER:
                View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_small_footer, parent, false);
                holder = new SearchViewHolder(footer);

                break;
        }

        return holder;
    }

    // The last row uses the footer layout
    @Override
    public int getItemViewType(int position) {

        // Example: with 5 rows, position 4 gets VIEW_TYPE_FOOTER; with a single row, that row is
        // the footer.
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public void onBindViewHolder(final SearchViewHolder viewholder, Cursor cursor) {

        Context context = viewholder.imageView.getContext();
        // The category color column must hold a string Color.parseColor accepts, such as
        // "#RRGGBB"; the same value also tints the category label and is passed on as a tag.
        String catColor = cursor.getString(cursor.getColumnIndex("categoryHexColor"));
        // The category color stays visible behind the image until Glide has drawn it.
        viewholder.imageView.setBackgroundColor(Color.parseColor(catColor));
        String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
        // A row without an image gets a URL built from its articleHeaderId and the screen width. A
        // value without "https" is treated as a path on the fixed API host and gets that host as a
        // prefix.
        if (imageUrl == null){
            String articleHeaderId = cursor.getString(cursor.getColumnIndex("articleHeaderId"));
            imageUrl = "https://api.articles.example/v1/image/" + articleHeaderId + "?image_size=" +
                UIUtils.getScreenWidth() ;

        }else if(!imageUrl.contains("https")){
            imageUrl = "https://api.articles.example/"
                +  imageUrl ;
        }

        Uri url = Uri.parse(imageUrl);

        int width = UIUtils.convertDpToPx(context , 96);
        int height = UIUtils.convertDpToPx(context , 72) ;

        GlideApp.with(context).load(url).centerCrop()

            .into(viewholder.imageView);

        String title = cursor.getString(cursor.getColumnIndex("title"));
        viewholder.tv_title.setText(title);

        String category = cursor.getString(cursor.getColumnIndex("categoryName"));
        viewholder.tv_category.setText(category.toUpperCase());
        viewholder.tv_category.setTextColor(ColorStateList.valueOf(Color.parseColor(catColor)));

        viewholder.tv_title.setTag(R.id.tag_categoryName, category);

        String date = cursor.getString(cursor.getColumnIndex("datePublished"));
        viewholder.tv_date.setText(DateFormatter.getMMDDYYYYDate(date));

        // The resolved URL is stored, not the raw column, so the article screen receives the same
        // address that was loaded here.
        viewholder.tv_title.setTag(R.id.tag_imgUrl, imageUrl);
        viewholder.tv_title.setTag(R.id.tag_title, title);
        viewholder.tv_title.setTag(R.id.tag_categoryColor, catColor);
        viewholder.tv_title.setTag(R.id.tag_articleHeaderId, cursor.getString(cursor.getColumnIndex("articleHeaderId")));

        String alter_articleHeaderId = cursor.getString(cursor.getColumnIndex("spanishArticleHeaderId"));
        // The tag is set only when present and cleared otherwise, so a recycled holder never keeps
        // the previous row's Spanish id.
        if (alter_articleHeaderId != null && !alter_articleHeaderId.isEmpty()) {
            viewholder.tv_title.setTag(R.id.tag_alter_articleHeaderId, alter_articleHeaderId);
        } else {
            viewholder.tv_title.setTag(R.id.tag_alter_articleHeaderId, null);
        }
        
        viewholder.tv_title.setTag(R.id.tag_language, cursor.getString(cursor.getColumnIndex("language")));
        viewholder.tv_title.setTag(R.id.tag_lexile, cursor.getString(cursor.getColumnIndex("lexileLevel")));
        viewholder.tv_title.setTag(R.id.tag_grade, cursor.getString(cursor.getColumnIndex("gradeLevel")));
        // Lines holding only whitespace are emptied, then trim strips whitespace at both ends.
        String imageCaption = cursor.getString(cursor.getColumnIndex("imageCaption"));
        if (imageCaption != null && !imageCaption.isEmpty()) {
            imageCaption = imageCaption.replaceAll("(?m)^\\s+$", "");
            imageCaption = imageCaption.trim();
        }
        
        String imageCredit = cursor.getString(cursor.getColumnIndex("imageCredit"));
        if (imageCredit != null && !imageCredit.isEmpty()) {
            // The credit follows after one space, e.g. caption "Bridge at dusk" and credit "Photo:
            // staff" give "Bridge at dusk Photo: staff".
            imageCaption = imageCaption + " " +  imageCredit;
        }
        viewholder.tv_title.setTag(R.id.tag_imageCaption, imageCaption);
        
        // Like and like-count values only travel as tags to the article screen; nothing on the
        // card shows them.
        viewholder.tv_title.setTag(R.id.tag_likeId, cursor.getString(cursor.getColumnIndex("likeId")));
        viewholder.tv_title.setTag(R.id.tag_likes, cursor.getString(cursor.getColumnIndex("likes")));


        viewholder.tv_title.setText(title);
    }


}
