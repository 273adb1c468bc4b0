/*
 * Holds the views of one search-result card and opens the article when the card is tapped. The
 * click handler reads the values SearchAdapter stored as tags on the title view, so it uses the
 * row that is bound when the tap happens. It fills an Intent for ArticleActivity and logs tracking
 * events, and starts nothing when a required value is missing.
 */
package com.dratavik.android.LocalSearch;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.R;
import com.dratavik.android.util.TrackingManager;

import java.util.HashMap;

public class SearchViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = SearchViewHolder.class.getSimpleName();

    protected ImageView imageView;
    protected TextView tv_title, tv_category, tv_date;
    protected TextView tv_language;
    protected View card_view;

    public SearchViewHolder(View itemView) {
        super(itemView);

        this.imageView = (ImageView) itemView.findViewById(R.id.card_image);
        this.tv_title = (TextView) itemView.findViewById(R.id.card_title);
        this.tv_category = (TextView) itemView.findViewById(R.id.card_category);
        this.tv_date = (TextView) itemView.findViewById(R.id.card_date);
        this.card_view = itemView.findViewById(R.id.card_view);

        // The listener is set once per holder; recycling only changes the tags it reads.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // This event fires on every tap, even when the checks below stop the launch.
                TrackingManager.trackEvent("article_viewed_from_search");

                String articleHeaderId = (String) tv_title.getTag(R.id.tag_articleHeaderId);
                String imageUrl = (String) tv_title.getTag(R.id.tag_imgUrl);
                String title = (String) tv_title.getTag(R.id.tag_title);
                String category = (String) tv_title.getTag(R.id.tag_categoryName);
                String alter_articleHeaderId = (String) tv_title.getTag(R.id.tag_alter_articleHeaderId);
                String language = (String) tv_title.getTag(R.id.tag_language);
                String lexile = (String) tv_title.getTag(R.id.tag_lexile);
                String grade = (String) tv_title.getTag(R.id.tag_grade);
                // A one-digit grade gets "10" in front and a longer one gets "1", while an empty
                // one becomes "100": "5" gives "105" and "12" gives "112". The lexile is then
                // appended for the grade_lexile extra, e.g. "105" and "800" give "105800".
                if (grade == null || grade.isEmpty()) {
                    grade = "100";
                } else {
                    if (grade.length() == 1){
                        grade = "10" + grade;
                    }else{
                        grade = "1" + grade;
                    }
                }
                String catColor;
                // Falls back to a fixed color when no category color tag was set.
                if ((String) tv_title.getTag(R.id.tag_categoryColor) == null) {
                    catColor = "#2a94d6";
                }else {
                    catColor = (String) tv_title.getTag(R.id.tag_categoryColor);
                }
                String imageCaption = (String) tv_title.getTag(R.id.tag_imageCaption);
                String likeId = (String) tv_title.getTag(R.id.tag_likeId);
                String likes = (String) tv_title.getTag(R.id.tag_likes);

                // Image URL, id, category and title are all required; without any one of them the
                // tap is only logged.
                if (imageUrl == null || imageUrl.isEmpty() || articleHeaderId == null || articleHeaderId.isEmpty() || category == null || category.isEmpty() || title == null || title.isEmpty()) {
                    Log.e(TAG, "imageUrl or articleHeaderId not correct");
                } else {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, ArticleActivity.class);

                    intent.putExtra("articleHeaderId", articleHeaderId);
                    // Added only when present, matching the adapter clearing this tag for rows
                    // without an alternate id.
                    if (alter_articleHeaderId != null && !alter_articleHeaderId.isEmpty()) {
                        intent.putExtra("alterArticleHeaderId", alter_articleHeaderId);
                    }
                    intent.putExtra("language", language);
                    intent.putExtra("grade_lexile", grade + lexile);
                    intent.putExtra("title", title);
                    intent.putExtra("imageUrl", imageUrl);
                    intent.putExtra("category", category);
                    intent.putExtra("catColor", catColor);
                    intent.putExtra("imageCaption", imageCaption);

                    intent.putExtra("likeId", likeId);
                    intent.putExtra("likes", likes);

                    // Position of the tapped card in the current layout.
                    intent.putExtra("position", getLayoutPosition());

                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("article_header_id", articleHeaderId);
                    // A second event with the same name carries the article id.
                    TrackingManager.trackEvent("article_viewed_from_search", param);
                    context.startActivity(intent);
                }
            }
        });
    }
}
