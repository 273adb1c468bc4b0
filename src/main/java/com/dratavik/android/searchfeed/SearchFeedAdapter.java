/*
 * Fills a RecyclerView with article cards from search results, starting from the first page cached
 * in preferences as JSON, so cards show before any request returns. As SearchRequest's callback it
 * receives pages through addAll: page 1 is cached again and replaces the list unless its images
 * match the list on screen, and later pages are appended. After each page, and after an error, it
 * calls the fragment's onPageReady so the loading state and refresh spinner clear. Each card binds
 * a title, category color, date and badges, and a tap opens the article and marks it for offline
 * reading.
 */
package com.dratavik.android.searchfeed;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.reflect.TypeToken;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.provider.SearchResult;
import com.dratavik.android.sync.SearchRequest;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.CategoriesUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.FontManager;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;
import com.dratavik.android.util.UIUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SearchRequest.SearchCallback {

    private static final String TAG = SearchFeedAdapter.class.getSimpleName();

    /**
     * getItemViewType returns only CONTENT or LOADING, and all three types inflate the same card
     * layout and holder, which lets onBindViewHolder cast any holder to SearchHeaderViewHolder.
     */
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private Context mContext;
    /**
     * Results in display order, so an adapter position is an index here; it stays null only with
     * the no-argument constructor.
     */
    private List<SearchResult> mResults;
    private SearchFeedFragment fragment;

    /**
     * While true, the last row is typed as loading and binds no data.
     */
    private boolean isLoadingAdded = false;
    private boolean retryPageLoad = false;
    private String errorMsg;

    /**
     * Leaves context, fragment and results null; getItemCount reports 0 in that state.
     */
    public SearchFeedAdapter() {
    }

    /**
     * Seeds the list from the feed JSON that addAll caches for page 1; a missing or empty cache
     * gives an empty list. The anonymous TypeToken subclass keeps the List<SearchResult> element
     * type that Gson needs to build SearchResult objects instead of plain maps.
     */
    public SearchFeedAdapter(Context context, SearchFeedFragment fragment) {
        mContext = context;
        this.fragment = fragment;
        String jsonResult = AccountUtils.getFeedStore(mContext);
        if (jsonResult != null && !jsonResult.isEmpty()) {
            Type listType = new TypeToken<List<SearchResult>>() {
            }.getType();
            mResults = MyApp.gson.fromJson(jsonResult, listType);
            Log.d(TAG, "load feeds from cached " + mResults.size());
        } else {
            Log.d(TAG, "init, no cached feed");
            mResults = new ArrayList<>();
        }
    }

    /**
     * Cuts a long scrolled feed back to the cached first page: with 20 or fewer items it does
     * nothing; otherwise, for example, 45 rows are announced removed, then the cached page is
     * reloaded and its rows inserted.
     */
    public void reset() {
        Log.d(TAG, "reset");
        if (mResults.size() <= 20) {
            return;
        }
        // The removal uses the old size, so it has to be announced before clear() empties the
        // list.
        notifyItemRangeRemoved(0, mResults.size());
        mResults.clear();
        String jsonResult = AccountUtils.getFeedStore(mContext);
        if (jsonResult != null && !jsonResult.isEmpty()) {
            Type listType = new TypeToken<List<SearchResult>>() {
            }.getType();
            mResults = MyApp.gson.fromJson(jsonResult, listType);
            Log.d(TAG, "load feeds from cached " + mResults.size());
        } else {
            Log.d(TAG, "init, no cached feed");
            mResults = new ArrayList<>();
        }
        // Every item of the reloaded list is announced as inserted.
        notifyItemRangeInserted(0, mResults.size());
    }

    /**
     * Position 0 is always content; only the last position can be the loading row, and only while
     * isLoadingAdded is set, so with 10 items and the flag on, position 9 is LOADING.
     */
    @Override
    public int getItemViewType(final int position) {
        if (position == 0) return VIEW_TYPE_CONTENT;
        else
            return (position == mResults.size() - 1 && isLoadingAdded) ? VIEW_TYPE_LOADING : VIEW_TYPE_CONTENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every branch builds the same card holder; viewHolder stays null only for a type outside
        // the three constants.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_CONTENT:
                View v1 = inflater.inflate(R.layout.list_item_card_big, parent, false);
                viewHolder = new SearchHeaderViewHolder(v1);
                break;
            case VIEW_TYPE_LOADING:
                View v2 = inflater.inflate(R.layout.list_item_card_big, parent, false);
                viewHolder = new SearchHeaderViewHolder(v2);
                break;
            case VIEW_TYPE_FOOTER:
                View v3 = inflater.inflate(R.layout.list_item_card_big, parent, false);
                viewHolder = new SearchHeaderViewHolder(v3);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The item is read before the type check, so loading rows also index mResults and need a
        // matching entry.
        final SearchResult item = mResults.get(position);

        int viewType = getItemViewType(position);
        switch (viewType) {

            // No break: a footer falls through and binds exactly like a content card.
            case VIEW_TYPE_FOOTER:


            case VIEW_TYPE_CONTENT:
                final SearchHeaderViewHolder headerHolder = (SearchHeaderViewHolder) holder;
                // The image is fetched by article id at the current screen width; the same
                // placeholder is shown while loading and when loading fails.
                Uri imageUrl = Uri.parse("https://feed.example/v1/image/" + item.id + "?image_size=" + UIUtils.getScreenWidth());
                GlideApp.with(fragment).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.placeholder_articles).error(R.drawable.placeholder_articles)
                        .into(headerHolder.imageView);

                // Defaults are written onto the item itself, so later binds and the click handler
                // see them too.
                if (item.displayCategory == null) item.displayCategory = "Article";
                if (item.title == null) item.title = "Header";
                headerHolder.tv_title.setText(item.title);
                final String displayCategory = item.displayCategory;
                final SearchResult.Object objInfo = item.object;
                final List<SearchResult.Category> categories = objInfo == null ? null : objInfo.categories;

                headerHolder.tv_category.setText(item.displayCategory.toUpperCase());
                // One hex color tints both the image background and the category text;
                // Color.parseColor throws IllegalArgumentException if the string is not a valid
                // color.
                String catColor = new CategoriesUtils(mContext).getHexColor(displayCategory);
                headerHolder.imageView.setBackgroundColor(Color.parseColor(catColor));
                headerHolder.tv_category.setTextColor(ColorStateList.valueOf(Color.parseColor(catColor)));
                headerHolder.tv_date.setText(DateFormatter.getMMDDYYDateFromDisplay(item.datePublished));

                final List<SearchResult.Translation> translations = objInfo == null ? null : objInfo.translations;
                // The language badge shows when the article has at least one translation.
                if (translations != null && !translations.isEmpty())
                    headerHolder.tv_language.setVisibility(View.VISIBLE);
                else
                    headerHolder.tv_language.setVisibility(View.GONE);

                final List<String> features = objInfo == null ? null : objInfo.features;
                // The badge ends visible only if some feature equals "power_words" and the
                // power-words license is held. Every other feature sets it gone, and the break
                // keeps later features from hiding it again, so ["video", "power_words"] with the
                // license hides it and then shows it.
                if (features != null && !features.isEmpty()) {
                    for (String feat : features) {
                        if (feat.equals("power_words")) {
                            if (AccountUtils.getPowerwordsLicense()) {
                                headerHolder.tv_feature.setTypeface(FontManager.getTypeface(mContext, "fonts/fontawesome-webfont.ttf"));
                                headerHolder.tv_feature.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        headerHolder.tv_feature.setVisibility(View.GONE);
                    }
                } else {
                    headerHolder.tv_feature.setVisibility(View.GONE);
                }
                // Articles saved for offline reading show the offline mark; otherwise it is
                // INVISIBLE, which unlike GONE still takes its space.
                if (MyApp.isOfflineId(mContext, String.valueOf(item.id)))
                    headerHolder.tv_offline.setVisibility(View.VISIBLE);
                else
                    headerHolder.tv_offline.setVisibility(View.INVISIBLE);

                // chain the visible badges one after another to the right of the category label
                if (headerHolder.tv_offline.getVisibility() == View.VISIBLE && headerHolder.tv_feature.getVisibility() == View.VISIBLE && headerHolder.tv_language.getVisibility() == View.VISIBLE) {
                    // All three visible: category, language, feature and offline mark in that
                    // order from left to right.
                    RelativeLayout.LayoutParams paramLang = (RelativeLayout.LayoutParams) headerHolder.tv_language.getLayoutParams();
                    paramLang.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_category.getId());
                    RelativeLayout.LayoutParams paramFeat = (RelativeLayout.LayoutParams) headerHolder.tv_feature.getLayoutParams();
                    paramFeat.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_language.getId());
                    RelativeLayout.LayoutParams paramOffline = (RelativeLayout.LayoutParams) headerHolder.tv_offline.getLayoutParams();
                    paramOffline.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_feature.getId());
                } else if (headerHolder.tv_feature.getVisibility() == View.GONE) {
                    // Feature badge gone: language follows the category and the offline mark
                    // follows language, leaving no gap for the feature badge.
                    RelativeLayout.LayoutParams paramLang = (RelativeLayout.LayoutParams) headerHolder.tv_language.getLayoutParams();
                    paramLang.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_category.getId());
                    RelativeLayout.LayoutParams paramOffline = (RelativeLayout.LayoutParams) headerHolder.tv_offline.getLayoutParams();
                    paramOffline.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_language.getId());
                } else if (headerHolder.tv_feature.getVisibility() == View.VISIBLE && headerHolder.tv_language.getVisibility() == View.VISIBLE) {
                    // Offline mark hidden while feature and language show: category, then
                    // language, then feature.
                    RelativeLayout.LayoutParams paramLang = (RelativeLayout.LayoutParams) headerHolder.tv_language.getLayoutParams();
                    paramLang.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_category.getId());
                    RelativeLayout.LayoutParams paramFeat = (RelativeLayout.LayoutParams) headerHolder.tv_feature.getLayoutParams();
                    paramFeat.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_language.getId());
                } else {
                    // Remaining case, feature visible without language: the feature follows the
                    // category and the offline mark follows the feature.
                    RelativeLayout.LayoutParams paramFeat = (RelativeLayout.LayoutParams) headerHolder.tv_feature.getLayoutParams();
                    paramFeat.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_category.getId());
                    RelativeLayout.LayoutParams paramOffline = (RelativeLayout.LayoutParams) headerHolder.tv_offline.getLayoutParams();
                    paramOffline.addRule(RelativeLayout.RIGHT_OF, headerHolder.tv_feature.getId());
                }
                break;

            case VIEW_TYPE_LOADING:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list, left by the no-argument constructor, counts as empty.
        return mResults == null ? 0 : mResults.size();
    }

    @Override
    public void syncError() {
        if (mContext != null)
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();

        if (fragment != null)
            fragment.onPageReady(1);
    }

    @Override
    public void setSearchTotalResult(final int totalCount) {
        if (fragment != null)
            fragment.onSearchTotalResult(totalCount);
    }

    @Override
    public synchronized void addAll(int page, List<SearchResult> results, String more_param) {

        if (page == 1) {
            String jsonString = MyApp.gson.toJson(results);
            AccountUtils.setFeedStore(mContext, jsonString);
            Log.d(TAG, "setFeedStore " + results.size());
            // The unfiltered feed starts with the newest article, which signed-out readers may read.
            if (fragment.mSearchArgs.isEmpty() && !results.isEmpty())
                AccountUtils.setLatestPublishDate(mContext, DateFormatter.getMMDDYYDate(results.get(0).datePublished));

            if (isFirstPageSame(results)) {
                fragment.onPageReady(page);
                return;
            } else {
                // Old rows are announced removed while mResults still holds their count.
                notifyItemRangeRemoved(0, mResults.size());
                mResults.clear();
            }
        }

        // New rows go at the current end: with 20 shown and a page of 10, start is 20 and rows 20
        // to 29 are inserted.
        int start = mResults.size();

        for (SearchResult r : results) {
            mResults.add(r);
        }

        // The full range of new items is announced from start.
        notifyItemRangeInserted(start, results.size());
        fragment.onPageReady(page);
    }

    /**
     * Compares only size and each index's image, ignoring case; two empty lists match and lists of
     * different sizes never do, so 20 shown against 19 new always rebuilds.
     */
    boolean isFirstPageSame(List<SearchResult> results) {

        if (mResults != null && results != null && mResults.size() == results.size()) {
            for (int i = 0; i < results.size(); i++) {

                if (!mResults.get(i).image.equalsIgnoreCase(results.get(i).image)) {
                    return false;
                }

            }
            return true;
        }

        return false;
    }

    /**
     * Holds one card's views and handles taps on the whole card for every view type.
     */
    protected class SearchHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ImageView imageView;
        protected TextView tv_title;
        protected TextView tv_category;
        protected TextView tv_offline;
        protected TextView tv_feature;
        protected TextView tv_language;
        protected TextView tv_date;
        protected CardView card_view;

        public SearchHeaderViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            imageView = view.findViewById(R.id.card_image);
            tv_title = view.findViewById(R.id.card_title);
            tv_category = view.findViewById(R.id.card_category);
            tv_offline = view.findViewById(R.id.card_offline);
            tv_feature = view.findViewById(R.id.card_feature);
            // Only the offline mark gets the icon font here; the feature badge gets it during
            // binding.
            tv_offline.setTypeface(FontManager.getTypeface(mContext, "fonts/fontawesome-webfont.ttf"));
            tv_language = view.findViewById(R.id.card_language);
            tv_date = view.findViewById(R.id.card_date);
            card_view = view.findViewById(R.id.card_view);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Log.d(TAG, "SearchHeaderViewHolder " + position);
            if (mResults == null || position >= mResults.size()) return;
            SearchResult selectedResult = mResults.get(position);
            SearchResult.Object objInfo = selectedResult.object;
            String article_header_id = String.valueOf(selectedResult.id);
            if (objInfo == null) {
                Log.e(TAG, "!!!!!!!! objInfo null");
                return;
            }
            if (!MyApp.isOfflineId(mContext, article_header_id) && NetUtil.isOnline(mContext)) {
                MyApp.addOfflineId(mContext, article_header_id);
                notifyItemChanged(getLayoutPosition());
            }

            // Only the first translation's id is passed on, as the alternate article.
            String alt_article_header_id = "";
            final List<SearchResult.Category> categories = objInfo.categories;
            final List<SearchResult.Translation> translations = objInfo.translations;
            if (translations != null && translations.size() > 0) {
                alt_article_header_id = String.valueOf(translations.get(0).id);
            }

            final String articleTitle = selectedResult.title;
            final String imageUrl = "https://feed.example/v1/image/" + selectedResult.id + "?image_size=" + UIUtils.getScreenWidth();
            final String displayCategory = selectedResult.displayCategory;

            String category_color = new CategoriesUtils(mContext).getHexColor(displayCategory);
            final String imageCaption = objInfo.imageCaption;
            final String datePublished = selectedResult.datePublished;

            // Along with the ids, the extras carry the card's title, image URL, category and its
            // color, caption and date; language is always "en" and grade_lexile is empty.
            Context context = view.getContext();
            Intent intent = new Intent(context, ArticleActivity.class);
            intent.putExtra("articleHeaderId", article_header_id);
            if (alt_article_header_id != null && !alt_article_header_id.isEmpty())
                intent.putExtra("alterArticleHeaderId", alt_article_header_id);
            intent.putExtra("language", "en");
            intent.putExtra("grade_lexile", "");
            intent.putExtra("title", articleTitle);
            intent.putExtra("imageUrl", imageUrl);
            intent.putExtra("category", displayCategory);
            intent.putExtra("catColor", category_color);
            intent.putExtra("imageCaption", imageCaption);
            intent.putExtra("published_date", datePublished);
            intent.putExtra("position", getLayoutPosition());

            // The view event, keyed by article id, is tracked before the activity starts.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("article_header_id", article_header_id);
            TrackingManager.trackEvent("article_viewed_from_feed", params);
            context.startActivity(intent);

        }
    }

}
