/*
 * Builds one large recommendation card from its argument bundle, whose keys are entries of
 * RecommendAdapter.FROM_COLUMNS picked by index. onCreateView fills the image, title, category and
 * date views, then stores the values the click handler needs as tags on the title view. The click
 * handler reads those tags back and checks that image, id, category and title are present. It then
 * logs a tracking event and opens ArticleActivity with those values as extras.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.TrackingManager;

import java.util.HashMap;

public class RecommendArticleFragment extends Fragment {
    private static final String TAG = RecommendArticleFragment.class.getSimpleName();

    /**
     * Shared key list; each index used here must match the index RecommendAdapter.getItem used
     * when it filled the bundle.
     */
    String[] from = RecommendAdapter.FROM_COLUMNS;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets no arguments, and onCreateView reads the bundle without a null check, so arguments must
     * be set before the view is built, as RecommendAdapter.getItem does for the instances it
     * creates.
     */
    static RecommendArticleFragment newInstance() {
        RecommendArticleFragment recommendFragment = new RecommendArticleFragment();


        return recommendFragment;
    }


        @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.list_item_card_big, container, false);

        ImageView image = (ImageView) v.findViewById(R.id.card_image);
        TextView title = (TextView) v.findViewById(R.id.card_title);
        TextView category = (TextView) v.findViewById(R.id.card_category);
        TextView language = (TextView) v.findViewById(R.id.card_language);
        TextView date = (TextView) v.findViewById(R.id.card_date);
        CardView cardView = (CardView) v.findViewById(R.id.card_view);


        // apply the fontawesome font to the card_offline field
        TextView cardOffline = (TextView) v.findViewById(R.id.card_offline);
        String path = "fonts/fontawesome-webfont.ttf";
        Typeface font = FontManager.getTypeface(getContext(), path);
        cardOffline.setTypeface(font);

        // When the bundle comes from RecommendAdapter, keys 8, 10, 11, 12 and 13 are never put, so
        // those getString calls return null.
        Bundle bundle = getArguments();

        // Hex color for category
        String hex = bundle.getString(from[4]);
        // A null or empty hex falls back to a fixed color, so hex is non-null for Color.parseColor
        // here, for the category text below and for the color tag.
        hex = (hex == null || hex.isEmpty()) ? "#444F84" : hex; // default color
        image.setBackgroundColor(Color.parseColor(hex));

        String imgUrl = bundle.getString(from[0]);
        // A URL that contains "https" nowhere is treated as relative and prefixed with the API
        // base; for example a path like images/a.jpg becomes the base followed by that path. A
        // null URL stays null and yields a null Uri.
        imgUrl = (imgUrl != null && !imgUrl.contains("https")) ? "https://api.dratavik.com/" + imgUrl : imgUrl;
        Uri imgLink = imgUrl != null ? Uri.parse(imgUrl) : null;

        // load and display the article image
        GlideApp.with(getContext())
                .load(imgLink)
                .placeholder(R.drawable.placeholder_articles)
                .error(R.drawable.placeholder_articles)
                .into(image);




        title.setText(bundle.getString(from[1]));

        String categoryValue = bundle.getString(from[2]);

        String alterCategoryValue = bundle.getString(from[8]);

        // A non-empty subject name (key 8) replaces the category label and uses the primary dark
        // color. Otherwise the category, defaulting to Article, is drawn in the category hex
        // color.
        if (alterCategoryValue != null && !(alterCategoryValue.isEmpty())) {
            category.setText(alterCategoryValue.toUpperCase());
            category.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_dark));
        }
        else if (categoryValue == null || categoryValue.isEmpty()) {
            // default value
            categoryValue = "Article";
            category.setText(categoryValue.toUpperCase());
            category.setTextColor(ColorStateList.valueOf(Color.parseColor(hex)));
        } else {
            category.setText(categoryValue.toUpperCase());
            category.setTextColor(ColorStateList.valueOf(Color.parseColor(hex)));
        }

        // use the category for sections as tag
        title.setTag(R.id.tag_categoryName, categoryValue);

        // format to dates to match design
        date.setText(DateFormatter.getMMDDYYDate(bundle.getString(from[3])));

        // set the tags for id and image url
        title.setTag(R.id.tag_imgUrl, imgUrl);
        // Tags on the title view carry each value to the click handler, which finds the title view
        // again inside the clicked card.
        title.setTag(R.id.tag_title, bundle.getString(from[1]));
        title.setTag(R.id.tag_categoryColor, hex);
        title.setTag(R.id.tag_articleHeaderId, bundle.getString(from[5]));
        title.setTag(R.id.tag_language, bundle.getString(from[7]));
        title.setTag(R.id.tag_lexile, bundle.getString(from[9]));
        title.setTag(R.id.tag_grade, bundle.getString(from[14]));
        String imageCaption = bundle.getString(from[10]);
        if (imageCaption != null && !imageCaption.isEmpty())
            imageCaption = imageCaption.replaceAll("(?m)^\\s+$","").trim();
        String imageCredit = bundle.getString(from[13]);
        // The credit, when present, is appended after a single space.
        imageCaption = (imageCredit == null || imageCredit.isEmpty()) ? imageCaption : imageCaption + ' ' + imageCredit;
        title.setTag(R.id.tag_imageCaption, imageCaption);
        title.setTag(R.id.tag_likeId, bundle.getString(from[11]));
        title.setTag(R.id.tag_likes, bundle.getString(from[12]));
        String alterArticleHeaderId = bundle.getString(from[6]);
        // The Spanish header id (key 6) is tagged only when non-empty, so the click handler adds
        // the alternate-id extra only in that case; the language label is hidden in both branches.
        if (alterArticleHeaderId != null && !alterArticleHeaderId.isEmpty()) {
                language.setVisibility(View.GONE);
            title.setTag(R.id.tag_alter_articleHeaderId, alterArticleHeaderId);
        } else {
            language.setVisibility(View.GONE);
        }


        // add on click listener
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is the card root, so the title is looked up inside it to read
                // back the tags set above.
                TextView cardTitle = (TextView) v.findViewById(R.id.card_title);

                String articleId = (String) cardTitle.getTag(R.id.tag_articleHeaderId);
                String imgUrl = (String) cardTitle.getTag(R.id.tag_imgUrl);
                String title = (String) cardTitle.getTag(R.id.tag_title);
                String category = (String) cardTitle.getTag(R.id.tag_categoryName);
                String alterArticleId = (String) cardTitle.getTag(R.id.tag_alter_articleHeaderId);
                String language = (String) cardTitle.getTag(R.id.tag_language);
                String lexile = (String) cardTitle.getTag(R.id.tag_lexile);
                String grade = (String) cardTitle.getTag(R.id.tag_grade);
                StringBuilder gradeBuffer = new StringBuilder();

                if (grade != null && !grade.isEmpty()) {
                    if (grade.length() == 1)
                        gradeBuffer.append("10").append(grade);
                    else
                        gradeBuffer.append("1").append(grade);
                }

                String catColor = (String) cardTitle.getTag(R.id.tag_categoryColor);
                // This fallback applies only when the color tag is null; it differs from the
                // default used when the card was built.
                catColor = catColor != null ? catColor : "#2a94d6" ;
                String imageCaption = (String) cardTitle.getTag(R.id.tag_imageCaption);
                String likeId = (String) cardTitle.getTag(R.id.tag_likeId);
                String likes = (String) cardTitle.getTag(R.id.tag_likes);
                // All four values must be non-null and non-empty before the article is opened;
                // otherwise only an error is logged.
                if (imgUrl != null && !imgUrl.isEmpty() && articleId != null && !articleId.isEmpty() && category != null && !category.isEmpty() && title != null && !title.isEmpty()) {
                    // take the clicking action to a new page

                    Context context = v.getContext();
                    Intent intent = new Intent(context, ArticleActivity.class);
                    intent.putExtra("articleHeaderId", articleId);
                    if (alterArticleId != null && !alterArticleId.isEmpty()) {
                        intent.putExtra("alterArticleHeaderId", alterArticleId);
                    }
                    intent.putExtra("language", language);
                    intent.putExtra("grade_lexile", "");
                    intent.putExtra("title", title);
                    intent.putExtra("imageUrl", imgUrl);
                    intent.putExtra("category", category);
                    intent.putExtra("catColor", catColor);
                    intent.putExtra("imageCaption", imageCaption);
                    intent.putExtra("likeId", likeId);
                    intent.putExtra("likes", likes);
                    // Every recommended article is opened with position 0 and an empty
                    // grade_lexile extra.
                    intent.putExtra("position", 0);

                    // Tracking
                    HashMap<String, String> map = new HashMap<>();
                    map.put("article_header_id", articleId);
                    // The tracking event, keyed by the article header id, is sent before the
                    // activity starts.
                    TrackingManager.trackEvent("article_viewed_from_recommended", map);

                    context.startActivity(intent);

                } else {
                    Log.e(TAG, "imageUrl or articleHeaderId not correct");
                }

            }
        });



        return v;
    }


}
