/*
 * Holds the views of one article card and opens the article screen when the card is tapped. The
 * click handler reads the article's data from tags on the title view and checks that the image
 * URL, header id, category and title are present. Only then does it log a tracking event and start
 * ArticleActivity with those values as extras.
 */
package com.dratavik.android.ArticlesFeed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.R;
import com.dratavik.android.util.TrackingManager;

import java.util.HashMap;

public class ArticleFeedViewHolder extends RecyclerView.ViewHolder {
    private final static String TAG = ArticleFeedViewHolder.class.getSimpleName();

    protected CardView card_view;
    protected TextView tv_title;
    protected TextView tv_category;
    protected ImageView imageView;
    protected TextView tv_language;
    protected TextView tv_date;

    /**
     * Child views are looked up once here and reused each time the holder is bound; only the whole
     * card gets the click listener.
     */
    public ArticleFeedViewHolder(View v) {
        super(v);
        imageView = (ImageView) v.findViewById(R.id.card_image);
        tv_title = (TextView) v.findViewById(R.id.card_title);
        tv_category = (TextView) v.findViewById(R.id.card_category);
        tv_language = (TextView) v.findViewById(R.id.card_language);
        tv_date = (TextView) v.findViewById(R.id.card_date);
        card_view = (CardView) v.findViewById(R.id.card_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All values come from tags on tv_title, so they reflect the row most recently
                // bound to this holder.
                String articleHeaderId = (String) tv_title.getTag(R.id.tag_articleHeaderId);
                String imgUrl = (String) tv_title.getTag(R.id.tag_imgUrl);
                String title = (String) tv_title.getTag(R.id.tag_title);
                String categoryName = (String) tv_title.getTag(R.id.tag_categoryName);
                String alterArticleHeaderId = (String) tv_title.getTag(R.id.tag_alter_articleHeaderId);
                String language = (String) tv_title.getTag(R.id.tag_language);
                String lexile = (String) tv_title.getTag(R.id.tag_lexile);
                String grade = (String) tv_title.getTag(R.id.tag_grade);
                // The grade becomes a prefixed code: "5" becomes "105", "12" becomes "112", and a
                // missing or empty grade becomes "100".
                if (grade != null && !grade.isEmpty()) {
                    if (grade.length() == 1) {
                        grade = "10" + grade;
                    } else {
                        grade = "1" + grade;
                    }
                } else {
                    grade = "100";
                }

                String catColor = (String) tv_title.getTag(R.id.tag_categoryColor);
                if (catColor == null) {
                    // Fallback card color for when no category color tag is set.
                    catColor = "#2a94d6";
                }


                String imageCap = (String) tv_title.getTag(R.id.tag_imageCaption);
                String likeId = (String) tv_title.getTag(R.id.tag_likeId);
                String likes = (String) tv_title.getTag(R.id.tag_likes);

                // check required attributes: image url, articleHeaderId, category and title
                if (imgUrl != null && !imgUrl.isEmpty() && articleHeaderId != null && !articleHeaderId.isEmpty() && categoryName != null && !categoryName.isEmpty() && title != null && !title.isEmpty()) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, ArticleActivity.class);

                    intent.putExtra("articleHeaderId", articleHeaderId);

                    // The alternate header id is added only when present; otherwise the intent
                    // carries no such extra.
                    if (alterArticleHeaderId != null && !alterArticleHeaderId.isEmpty()) {
                        intent.putExtra("alterArticleHeaderId", alterArticleHeaderId);
                    }
                    intent.putExtra("language", language);
                    // The padded grade and the lexile travel as one concatenated string, e.g.
                    // "105" followed by the lexile tag.
                    intent.putExtra("grade_lexile", grade + lexile);
                    intent.putExtra("title", title);
                    intent.putExtra("imageUrl", imgUrl);
                    intent.putExtra("category", categoryName);
                    intent.putExtra("catColor", catColor);
                    intent.putExtra("imageCaption", imageCap);
                    intent.putExtra("likeId", likeId);
                    intent.putExtra("likes", likes);
                    // Position of this card in the layout at the time of the click.
                    intent.putExtra("position", getLayoutPosition());

                    HashMap<String, String> attributesPassed = new HashMap<>();
                    attributesPassed.put("article_header_id", articleHeaderId);
                    // The event records only the header id and is sent before the activity starts.
                    TrackingManager.trackEvent("article_viewed_from_feed", attributesPassed);

                    context.startActivity(intent);
                } else {
                    Log.e(TAG, "imageUrl or articleHeaderId not correct");
                }
            }
        });


    }


}
