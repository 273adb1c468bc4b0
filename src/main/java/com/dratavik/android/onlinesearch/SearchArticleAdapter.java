/*
 * Shows online search results as cards in a paged list and opens the tapped article. The owning
 * SearchArticleFragment gives this adapter to each SearchRequest, and results come in through
 * addAll and setSearchTotalResult. addAll appends a page, or replaces everything for page 1, then
 * tells the fragment the page is ready. setSearchTotalResult passes the total on so the fragment
 * can judge whether more pages remain. Each bound row loads its image with Glide and takes its
 * colour from the category; a click builds an ArticleActivity intent from the stored result and
 * sends a tracking event tagged with the latest search id.
 */
package com.dratavik.android.onlinesearch;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.provider.SearchResult;
import com.dratavik.android.searchfeed.SearchFeedAdapter;
import com.dratavik.android.util.CategoriesUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchArticleAdapter extends SearchFeedAdapter {
  private static final String TAG = SearchArticleAdapter.class.getSimpleName();
  private Context mContext;
  /**
   * Search id from the latest page that carried a non-empty one; it tags the tracking event sent
   * when a result is opened.
   */
  private String mSeachId;

  private List<SearchResult> mResults;
  private SearchArticleFragment fragment;

  private static final int VIEW_TYPE_CONTENT = 0;
  private static final int VIEW_TYPE_LOADING = 1;
  private static final int VIEW_TYPE_FOOTER = 2;
  /**
   * Set once the loaded count equals the reported total; from then on the last row uses the footer
   * layout. Nothing in this class sets it back to false.
   */
  private boolean isLoadingAdded = false;
  private boolean retryPageLoad = false;
  private String errorMsg;

  public SearchArticleAdapter(Context context, SearchArticleFragment fragment) {
    mContext = context;
    this.fragment = fragment;
    mResults = new ArrayList<>();
  }

  /**
   * Returns the view type: the last item is a footer once all results are loaded, every other
   * item is content.
   */
  @Override
  public int getItemViewType(int position) {
    // Position 0 is always content, so a one-item list never shows the footer. With 12 results
    // loaded and a total of 12, position 11 becomes VIEW_TYPE_FOOTER.
    return (position == 0) ? VIEW_TYPE_CONTENT
      : (position == mResults.size() - 1 && isLoadingAdded) ? VIEW_TYPE_FOOTER : VIEW_TYPE_CONTENT;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    // Every view type gets an ArticleSearchViewHolder, so footer rows are clickable like content
    // rows and differ only in the inflated layout.
    switch (viewType) {
      case VIEW_TYPE_CONTENT:
        View view1 = inflater.inflate(R.layout.list_item_card_small, parent, false);
        viewHolder = new ArticleSearchViewHolder(view1);
        break;
      case VIEW_TYPE_LOADING:
        View view2 = inflater.inflate(R.layout.list_item_card_small_footer, parent, false);
        viewHolder = new ArticleSearchViewHolder(view2);
        break;
      case VIEW_TYPE_FOOTER:
        View view3 = inflater.inflate(R.layout.list_item_card_small_footer, parent, false);
        viewHolder = new ArticleSearchViewHolder(view3);
        break;
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    SearchResult object = mResults.get(position); // Use this value to set up card
    final int viewType = getItemViewType(position);

    // Footer rows are bound with exactly the same data as content rows.
    switch (viewType) {
      case VIEW_TYPE_CONTENT:
      // fall through
      case VIEW_TYPE_FOOTER: {
        ArticleSearchViewHolder articleHolder = (ArticleSearchViewHolder) holder;
        Uri imageUri = Uri.parse(object.image);
        GlideApp.with(mContext)
          .load(imageUri)
          .placeholder(R.drawable.placeholder_articles)
          .error(R.drawable.placeholder_articles)
          .into(articleHolder.imageView);

        SearchResult.Object objInfo = object.object;
        // Missing category and title are written back into the stored result, so the click handler
        // later sends the same defaults as intent extras.
        if (object.displayCategory == null) object.displayCategory = "Article";
        if (object.title == null) object.title = "Header";
        articleHolder.tv_title.setText(object.title);
        String category = object.displayCategory;

        List<SearchResult.Category> categories = objInfo == null ? null : objInfo.categories;
        articleHolder.tv_category.setText(object.displayCategory.toUpperCase());
        // One hex colour from CategoriesUtils tints both the image background and the category
        // label text.
        String color = new CategoriesUtils(mContext).getHexColor(category);
        articleHolder.imageView.setBackgroundColor(Color.parseColor(color));
        articleHolder.tv_category.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));

        articleHolder.tv_date.setText(DateFormatter.getMMDDYYDateFromDisplay(object.datePublished));

        List<SearchResult.Translation> translations = objInfo == null ? null : objInfo.translations;
      }
      break;
    }
  }

  @Override
  public int getItemCount() {
    return (mResults == null) ? 0 : mResults.size();
  }

  @Override
  public void addAll(int page, List<SearchResult> foundArticles, String seachId) {
    // A null or empty id keeps the previous one, so later pages without an id still track under
    // the last non-empty id.
    if (seachId != null && !seachId.isEmpty()) {
      mSeachId = seachId;
    }
    // Page 1 marks a new search, so old rows are removed first and results don't pile up across
    // searches.
    if (page == 1 && !mResults.isEmpty()) clear();
    // New rows start at the old size, and every added article is announced as inserted.
    int insertPosition = mResults.size();
    for (SearchResult article : foundArticles) {
      mResults.add(article);
    }
    notifyItemRangeInserted(insertPosition, foundArticles.size());
    // Lets the fragment hide its progress bar and clear its loading flag, so the scroll listener
    // may ask for the next page.
    fragment.onPageReady(page);
  }

  // Clears the recycler view
  public void clear() {
    // Guarded so an empty list sends no removal notice.
    if (!mResults.isEmpty()) {
      int size = mResults.size();
      mResults.clear();
      notifyItemRangeRemoved(0, size);
    }
  }

  @Override
  public void setSearchTotalResult(int count) {
    // Only an exact match between loaded rows and the total turns on the footer. For example, 20
    // loaded of 45 leaves it off.
    if (getItemCount() == count) {
      isLoadingAdded = true;
    }
    fragment.onSearchTotalResult(count);
  }

  protected class ArticleSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected CardView card_view;
    protected TextView tv_title;
    protected TextView tv_category;
    protected ImageView imageView;
    protected TextView tv_language;
    protected TextView tv_date;

    public ArticleSearchViewHolder(View v) {
      super(v);
      v.setOnClickListener(this);
      imageView = (ImageView) v.findViewById(R.id.card_image);
      tv_title = (TextView) v.findViewById(R.id.card_title);
      tv_category = (TextView) v.findViewById(R.id.card_category);
      tv_language = (TextView) v.findViewById(R.id.card_language);
      tv_date = (TextView) v.findViewById(R.id.card_date);
    }

    @Override
    public void onClick(View view) {
      // The adapter position can be NO_POSITION while the list is changing; the size check below
      // also covers a list that shrank after layout.
      int adapterPosition = getAdapterPosition();
      if (adapterPosition == RecyclerView.NO_POSITION) return;
      Log.d(TAG, "SearchHeaderViewHolder " + adapterPosition);
      if (mResults == null || adapterPosition >= mResults.size()) return;
      SearchResult arti = mResults.get(adapterPosition);
      SearchResult.Object objInfo = arti.object;

      String id = String.valueOf(arti.id);

      if (objInfo == null) {
        Log.e(TAG, "!!!!!!!! objInfo null");
        return;
      }

      List<SearchResult.Category> categories = objInfo.categories;
      List<SearchResult.Translation> translations = objInfo.translations;

      // Defaults are no alternate header and English. Only the first translation is examined, and
      // without any translation the alterArticleHeaderId extra is left out.
      String alterHeaderId = "";
      String language = "en";
      if (translations != null && translations.size() > 0) {
        alterHeaderId = String.valueOf(translations.get(0).id);
        // An English translation means this article is the Spanish one
        if (translations.get(0).language.equals("en")) language = "es";
      }
      String title = arti.title;
      String imageUrl = arti.image;
      String category = arti.displayCategory;

      String color = new CategoriesUtils(mContext).getHexColor(category);
      String caption = objInfo.imageCaption;
      String published_date = arti.datePublished;
      Context context = view.getContext();
      Intent intent = new Intent(context, ArticleActivity.class);
      intent.putExtra("articleHeaderId", id);
      if (alterHeaderId != null && !alterHeaderId.isEmpty()) {
        intent.putExtra("alterArticleHeaderId", alterHeaderId);
      }
      intent.putExtra("language", language);
      intent.putExtra("grade_lexile", "");
      intent.putExtra("title", title);
      intent.putExtra("imageUrl", imageUrl);
      intent.putExtra("category", category);
      intent.putExtra("catColor", color);
      intent.putExtra("imageCaption", caption);
      intent.putExtra("published_date", published_date);
      // The list lookup above used getAdapterPosition, but this extra uses getLayoutPosition; the
      // two can differ while updates are pending.
      intent.putExtra("position", getLayoutPosition());

      // Tracking event
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("article_header_id", id);
      // search_id is added only when addAll has seen a non-empty id.
      if (mSeachId != null && !mSeachId.isEmpty()) params.put("search_id", mSeachId);
      TrackingManager.trackEvent("article_viewed_from_search", params);

      context.startActivity(intent);
    }
  }
}
