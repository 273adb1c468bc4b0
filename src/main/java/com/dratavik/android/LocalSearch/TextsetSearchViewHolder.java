/*
 * Holds the views of one search result card, from either the content or the footer layout, and
 * opens TextsetActivity when the card is tapped. The click handler reads the row values that
 * TextsetSearchAdapter stored as tags on the title view during binding. A tap therefore uses the
 * data of the row most recently bound to this holder.
 */
package com.dratavik.android.LocalSearch;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.textset.TextsetActivity;
import com.dratavik.android.util.TrackingManager;

public class TextsetSearchViewHolder extends RecyclerView.ViewHolder {
  private static final String TAG = TextsetSearchViewHolder.class.getSimpleName();
  protected View card_view;
  protected TextView tv_title;
  protected TextView tv_textset_title;
  /**
   * The four slots match the adapter's cap of four thumbnails, and the adapter clears slots up to
   * this array's length.
   */
  protected ImageView[] imageViews = new ImageView[4];
  protected TextView tv_date;

  public TextsetSearchViewHolder(View itemView) {
    super(itemView);
    imageViews[0] = (ImageView) itemView.findViewById(R.id.textset_card_image_one);
    imageViews[1] = (ImageView) itemView.findViewById(R.id.textset_card_image_two);
    imageViews[2] = (ImageView) itemView.findViewById(R.id.textset_card_image_three);
    imageViews[3] = (ImageView) itemView.findViewById(R.id.textset_card_image_four);
    tv_title = (TextView) itemView.findViewById(R.id.card_title);
    tv_textset_title = (TextView) itemView.findViewById(R.id.card_textset_title);
    tv_date = (TextView) itemView.findViewById(R.id.card_date);
    card_view = itemView.findViewById(R.id.card_view);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TrackingManager.trackEvent("textset_viewed_from_search");
        // Tags are read at click time rather than captured in the constructor, because the holder
        // is rebound to other rows as it is recycled.
        String textsetId = (String) tv_title.getTag(R.id.tag_textSetId);
        String articleHeaderIds = (String) tv_title.getTag(R.id.tag_articleHeaderIds);
        String heroImageArticleHeaderId = (String) tv_title.getTag(R.id.tag_hero_image_articleHeaderId);
        String title = (String) tv_title.getTag(R.id.tag_title);
        String imageCaption = (String) tv_title.getTag(R.id.tag_imageCaption);
        String likeId = (String) tv_title.getTag(R.id.tag_likeId);
        String likes = (String) tv_title.getTag(R.id.tag_likes);

        //Dont send bad articleHeaderIds
        if (articleHeaderIds == null
                || articleHeaderIds.isEmpty()
                || title == null
                || title.isEmpty()
                ) {
          Log.e(TAG, "articleHeaderIds not correct");
          return;
        } else {
          Context context = view.getContext();
          Intent textsetIntent = new Intent(context, TextsetActivity.class);
          // The extra keys repeat the cursor column names the adapter read these values from, for
          // instance "description" for the image caption.
          textsetIntent.putExtra("textSetId", textsetId);
          textsetIntent.putExtra("articleHeaderIds", articleHeaderIds);
          textsetIntent.putExtra("heroImageArticleHeaderId", heroImageArticleHeaderId);
          textsetIntent.putExtra("description", imageCaption);
          textsetIntent.putExtra("title", title);
          textsetIntent.putExtra("likeId", likeId);
          textsetIntent.putExtra("likes", likes);

          context.startActivity(textsetIntent);
        }
      }
    });
  }
}
