/*
 * Binds rows of a text-set search cursor into small cards, each showing a title, a date and up to
 * four article thumbnails loaded with Glide. The row's raw column values are also stored as tags
 * on the title view, and TextsetSearchViewHolder's click handler reads them back to open the text
 * set. The last adapter position always gets the footer layout, and every other position gets the
 * content card.
 */
package com.dratavik.android.LocalSearch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.android.R;
import com.dratavik.android.adapter.CursorRecyclerAdapter;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.UIUtils;

public class TextsetSearchAdapter extends CursorRecyclerAdapter<TextsetSearchViewHolder> {

  // The different content types
  static final int VIEW_TYPE_CONTENT = 0;
  static final int VIEW_TYPE_FOOTER = 1;

  public TextsetSearchAdapter(Cursor cursor) {
    super(cursor);
  }

  @Override
  public void onBindViewHolder(TextsetSearchViewHolder holder, Cursor cursor) {
    // The context is taken from the first thumbnail view, so the inflated layout must contain that
    // image view.
    Context context = holder.imageViews[0].getContext();
    String textsetId = cursor.getString(cursor.getColumnIndex("textSetId"));
    String title = cursor.getString(cursor.getColumnIndex("title"));
    String date = cursor.getString(cursor.getColumnIndex("dateModified"));
    String articleIdNumbers = cursor.getString(cursor.getColumnIndex("articleHeaderIds"));
    String heroImageArticleHeaderId = cursor.getString(cursor.getColumnIndex("heroImageArticleHeaderId"));
    String imageCaption = cursor.getString(cursor.getColumnIndex("description"));
    String likeId = cursor.getString(cursor.getColumnIndex("likeId"));
    String likes = cursor.getString(cursor.getColumnIndex("likes"));

    // These tags are the only way row data reaches the click handler, so a key added here must
    // also be read there.
    holder.tv_title.setTag(R.id.tag_textSetId, textsetId);
    holder.tv_title.setTag(R.id.tag_title, title);
    holder.tv_title.setTag(R.id.tag_articleHeaderIds, articleIdNumbers);
    holder.tv_title.setTag(R.id.tag_hero_image_articleHeaderId, heroImageArticleHeaderId);
    holder.tv_title.setTag(R.id.tag_imageCaption, imageCaption);
    holder.tv_title.setTag(R.id.tag_likes, likes);
    holder.tv_title.setTag(R.id.tag_likeId, likeId);

    String[] articleIdNumber = null;
    // An empty string is skipped because splitting it gives one empty id, which would request an
    // image with no id.
    if (articleIdNumbers != null) {
      if (!articleIdNumbers.isEmpty()) {
        articleIdNumber = articleIdNumbers.split(",");
      }
    }
    int smallTextsetImageWidth = R.dimen.card_search_image_width;
    Log.i("ImageWidth", String.valueOf(smallTextsetImageWidth));
    int width = UIUtils.convertDpToPx(context, R.dimen.card_small_textset_image_grid_width);
    int height = UIUtils.convertDpToPx(context, R.dimen.card_small_textset_image_grid_height);
    Log.i("Image Width", String.valueOf(width));
    Log.i("Image Height", String.valueOf(height));

    final String baseUrl = "https://api.reading-app.example";
    // At most four thumbnails fit in the card grid
    int length = 0;
    // Caps the thumbnail count at the four image views the holder owns. For example,
    // "11,22,33,44,55" splits into five ids and gives length 4, while "11" gives 1.
    if (articleIdNumber != null) {
      if (articleIdNumber.length < 4) {
        length = articleIdNumber.length;
      } else {
        length = 4;
      }
    }
    // Views with index at or above length are not loaded here; they are cleared so a recycled
    // holder does not show images from an earlier row.
    for (int i = 0; i < length; i++) {
      String articleHeaderId = articleIdNumber[i];
      //Get Image
      String imageUrl = baseUrl + "/v1/image/" + articleHeaderId + "?image_size=" + 96;
      Uri uri = Uri.parse(imageUrl);
      GlideApp.with(context)
              .load(uri)
              .placeholder(R.drawable.placeholder_articles)
              .error(R.drawable.placeholder_articles)
              .into(holder.imageViews[i]);
    }
    // With length 1, views 1 to 3 are cleared, and a null or empty id list clears all four. The
    // Glide request is cancelled as well, since a pending load could otherwise finish into a view
    // that is now bound to another row.
    for (int i = length; i < holder.imageViews.length; i++) {
      GlideApp.with(context).clear(holder.imageViews[i]);
      holder.imageViews[i].setImageDrawable(null);
    }
    holder.tv_textset_title.setText(R.string.textset_title);
    holder.tv_textset_title.setTextColor(ContextCompat.getColor(context,R.color.primary));
    holder.tv_title.setText(title);
    holder.tv_date.setText(DateFormatter.getMMDDYYYYDate(date));

  }

  @Override
  public TextsetSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    TextsetSearchViewHolder holder = null;

    switch (viewType) {
      case VIEW_TYPE_CONTENT: {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.textset_item_card_small, parent, false);
        holder = new TextsetSearchViewHolder(view);
        break;
      }

      case VIEW_TYPE_FOOTER: {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.textset_item_card_small_footer, parent, false);
        holder = new TextsetSearchViewHolder(view);
        break;
      }
    }

    return holder;
  }

  /**
   * For a count of 5, position 4 gets the footer and positions 0 to 3 get content cards. Because
   * only these two types are returned, onCreateViewHolder never returns its null default.
   */
  @Override
  public int getItemViewType(int position) {
    return position == getItemCount() - 1 ?
            VIEW_TYPE_FOOTER :
            VIEW_TYPE_CONTENT;
  }

}
