/*
 * Displays a text set as a RecyclerView list in which row 0 is a header, built from the first
 * search result plus the text set's metadata, and each later row is an article card that opens
 * ArticleActivity when tapped. onTextsetResult stores the text set's title, description, like
 * count, like id and thumbnail URLs, then starts a SearchRequest with this adapter as its
 * callback. addAll appends pages of search results to mResults and tells the fragment when each
 * page is ready. The header's like control sends TextsetRequest post or delete calls, and it stays
 * unclickable until onLikeUpdate runs. onTextsetResult has to run before the header is created and
 * bound, because creation picks the layout from the thumbnail count and binding reads mTitle.
 */
package com.dratavik.android.textset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.R;
import com.dratavik.android.searchfeed.SearchFeedAdapter;
import com.dratavik.android.provider.SearchResult;
import com.dratavik.android.sync.SearchRequest;
import com.dratavik.android.sync.TextsetRequest;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.CategoriesUtils;
import com.dratavik.android.util.DateFormatter;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows a text set header followed by the text set's articles.
 */
public class TextsetAdapter extends SearchFeedAdapter implements TextsetRequest.TextsetCallback, SearchRequest.SearchCallback {

    /**
     * Log tag used when a tapped row's result has no object.
     */
    private static final String TAG = TextsetAdapter.class.getSimpleName();

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder; the header kind
     * is only ever given to position 0.
     */
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_HEADER = 3;

    /**
     * When true, the last row gets the footer type instead of the content type.
     */
    private boolean isLoadingAdded = false;
    private boolean retryPageLoad = false;

    private Context mContext;
    /**
     * Backs every row, the header included: position 0 holds the result bound into the header, so
     * row positions and list indexes match one to one.
     */
    private List<SearchResult> mResults;
    private String errorMsg;
    private TextsetFragment fragment;

    /**
     * Text set metadata copied in onTextsetResult and read by the header binding and the like
     * handler.
     */
    private int mTextsetId;
    /**
     * Like count shown in the header; the like handler changes it locally and never lowers it
     * below zero.
     */
    private int mLike = 0;
    /**
     * Id of the user's like record. Zero means not liked, which shows the border bookmark icon and
     * makes a tap post a new like instead of deleting one.
     */
    private int mLikeId = 0;
    private String mTitle;
    private String mDescription;
    /**
     * Thumbnail URLs; their count picks the header grid layout in onCreateViewHolder.
     */
    private ArrayList<String> thumbnailImages;
    /**
     * Like control of the most recently created header holder. TextsetHeroViewHolder's constructor
     * assigns it, and the like click handler and onLikeUpdate both use it.
     */
    private FrameLayout textsetLikeLayout;
    /**
     * Main header image URL, loaded into the first header thumbnail slot ahead of thumbnailImages.
     */
    private String imageUrl;

    public TextsetAdapter(Context context, TextsetFragment fragment) {
        mContext = context;
        this.fragment = fragment;
        mResults = new ArrayList<>();
    }

    /**
     * Position 0 is always the header. Any other row is the footer only if it is the last one and
     * isLoadingAdded is set. With 6 results and the flag set, position 5 is the footer and
     * positions 1 to 4 are content.
     */
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }

        return (position == mResults.size() - 1 && isLoadingAdded) ? VIEW_TYPE_FOOTER : VIEW_TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Content, loading and footer rows all use TextsetViewHolder; only the inflated layout
        // differs.
        switch (viewType) {
            case VIEW_TYPE_CONTENT:
                View v1 = inflater.inflate(R.layout.list_item_card_small, parent, false);
                viewHolder = new TextsetViewHolder(v1);
                break;
            case VIEW_TYPE_LOADING:
                View v2 = inflater.inflate(R.layout.list_item_card_small_footer, parent, false);
                viewHolder = new TextsetViewHolder(v2);
                break;
            case VIEW_TYPE_FOOTER:
                View v3 = inflater.inflate(R.layout.list_item_card_small_footer, parent, false);
                viewHolder = new TextsetViewHolder(v3);
                break;
            case VIEW_TYPE_HEADER:
                View v4  = inflater.inflate(R.layout.textset_detail_header, parent, false);

                // The thumbnail count picks one of four header grids: 0 gives grid1, 1 gives
                // grid2, 2 gives grid3, and 3 or more give grid4. The choice is made once, when
                // the holder is created, so a later change to thumbnailImages does not change an
                // existing holder's layout.
                int count = thumbnailImages != null && !thumbnailImages.isEmpty() ? thumbnailImages.size() : 0;
                View v4_1;
                if(count == 0){
                    v4_1 = inflater.inflate(R.layout.textset_detail_header_grid1, parent, false);
                }
                else if( count == 1){
                    v4_1 = inflater.inflate(R.layout.textset_detail_header_grid2, parent, false);
                }
                else if (count == 2){
                    v4_1 = inflater.inflate(R.layout.textset_detail_header_grid3, parent, false);
                }
                else {
                    v4_1 = inflater.inflate(R.layout.textset_detail_header_grid4, parent, false);
                }
                viewHolder = new TextsetHeroViewHolder(v4_1);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The header row also takes its article from mResults, at index 0.
        final SearchResult result = mResults.get(position);
        int iType = getItemViewType(position);

        switch (iType) {
            case VIEW_TYPE_HEADER:
                final TextsetHeroViewHolder headerHolder = (TextsetHeroViewHolder) viewHolder;
                Uri uri = Uri.parse(result.image);
                GlideApp.with(mContext).load(uri).placeholder(R.drawable.placeholder_articles).error(R.drawable.placeholder_articles).into(headerHolder.imageView);

                // Missing header labels get fixed defaults, which are written back into the
                // result, so later rebinds and the header's click handler see the same values.
                if (result.displayCategory == null) {
                    result.displayCategory = "Article";
                }
                if (result.title == null) {
                    result.title = "Header";
                }

                headerHolder.tv_title.setText(result.title);

                // The colour key is the first category's slug when the object has categories, and
                // the display category otherwise; the label text always comes from
                // displayCategory.
                String category = result.displayCategory;
                SearchResult.Object objInfo = result.object;
                // A result without its object has no categories or translations.
                List<SearchResult.Category> categories = objInfo == null ? null : objInfo.categories;
                if (categories != null && !categories.isEmpty()) {
                    SearchResult.Category cat = categories.get(0); // TODO get all of categories
                    category = cat.slug;
                }
                headerHolder.tv_category.setText(result.displayCategory.toUpperCase());
                CategoriesUtils catUtil = new CategoriesUtils(mContext);
                // The hex string goes through Color.parseColor, which throws
                // IllegalArgumentException on any string it cannot parse as a colour.
                String catColor = catUtil.getHexColor(category);
                headerHolder.imageView.setBackgroundColor(Color.parseColor(catColor));
                headerHolder.tv_category.setTextColor(ColorStateList.valueOf(Color.parseColor(catColor)));
                headerHolder.tv_date.setText(DateFormatter.getMMDDYYDateFromDisplay(result.datePublished));
                List<SearchResult.Translation> translations = objInfo == null ? null : objInfo.translations;   // TODO get up to 3 of tralnslations

                // Textset Header
                if (!mTitle.isEmpty()) {
                    // Reached only when the title stored by onTextsetResult is non-empty.
                    headerHolder.tv_ts_title.setText(mTitle);
                    headerHolder.tv_ts_desciption.setText(mDescription);
                    headerHolder.tv_ts_desciption_full.setText(mDescription);
                    headerHolder.tv_ts_like.setText(String.valueOf(mLike));

                    // thumbnails
                    List<String> images = new ArrayList<>();
                    // The main image comes first, then the thumbnails, and at most four are
                    // loaded, one per imageViews slot. With imageUrl plus 5 thumbnails the list
                    // has 6 entries, and only indexes 0 to 3 are loaded.
                    images.add(imageUrl);
                    if (thumbnailImages != null && !thumbnailImages.isEmpty()) {
                        images.addAll(thumbnailImages);
                    }

                    for (int index = 0; index < Math.min(images.size(), 4); index++) {
                        uri = Uri.parse(images.get(index));
                        GlideApp.with(mContext).load(uri).placeholder(R.drawable.placeholder_articles).error(R.drawable.placeholder_articles).into(headerHolder.imageViews[index]);
                    }
                }
                // The two buttons swap the short and full description views. Each button hides
                // itself and shows the other, so after any tap exactly one description and one
                // button are visible.
                headerHolder.textsetDescriptionButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        headerHolder.tv_ts_desciption.setVisibility(View.GONE);
                        headerHolder.tv_ts_desciption_full.setVisibility(View.VISIBLE);

                        headerHolder.textsetDescriptionButton.setVisibility(View.GONE);
                        headerHolder.textsetDescriptionLessButton.setVisibility(View.VISIBLE);
                    }
                });
                headerHolder.textsetDescriptionLessButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        headerHolder.tv_ts_desciption.setVisibility(View.VISIBLE);
                        headerHolder.tv_ts_desciption_full.setVisibility(View.GONE);

                        headerHolder.textsetDescriptionButton.setVisibility(View.VISIBLE);
                        headerHolder.textsetDescriptionLessButton.setVisibility(View.GONE);
                    }
                });
                // The icon follows mLikeId at bind time: filled when a like record exists, border
                // when the id is zero.
                if(mLikeId != 0) {
                    headerHolder.textsetLikeButton.setBackgroundResource(R.drawable.ic_bookmark);
                } else {
                    headerHolder.textsetLikeButton.setBackgroundResource(R.drawable.ic_bookmark_border);
                }
                // The listener goes on the shared textsetLikeLayout field, which points at the
                // like control of the last header holder created.
                textsetLikeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Liking needs the signed-in state plus a stored user name and profile id.
                        // Without them, the fragment, if present, is asked to show its sign-in
                        // dialog.
                        if (AccountUtils.getSignInState(mContext)
                                && AccountUtils.getUserName(mContext) != null
                                && AccountUtils.getProfileId(mContext) != null) {
                            // Check for online connectivity.
                            if (!NetUtil.isOnline(mContext)) {
                                // An offline tap only shows a dialog whose OK button closes it;
                                // the count and icon stay as they are.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppTheme_Light_Dialog)
                                        .setTitle(R.string.no_connection_title)
                                        .setMessage(R.string.no_connection_details)
                                        .setPositiveButton(R.string.no_connection_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                                builder.show();
                            } else {

                                // Not yet liked: the count and icon change at once, before any
                                // reply arrives, and mLikeId stays zero until onLikeUpdate
                                // supplies the new id. Example: a count of 5 becomes 6, and post
                                // is sent with mTextsetId.
                                if(mLikeId == 0) {
                                    // Need to update UI
                                    mLike += 1;
                                    headerHolder.tv_ts_like.setText(String.valueOf(mLike));
                                    headerHolder.textsetLikeButton.setBackgroundResource(R.drawable.ic_bookmark);

                                    TextsetRequest tr = new TextsetRequest(mContext, TextsetAdapter.this);
                                    tr.post(mTextsetId);

                                } else {
                                    // do delete

                                    TextsetRequest tr = new TextsetRequest(mContext, TextsetAdapter.this);
                                    // Unliking sends the delete for the current id, then clears
                                    // mLikeId locally and lowers the count, stopping at zero: 6
                                    // becomes 5, and 0 stays 0.
                                    tr.delete(mLikeId);       // in like layer background delete and callback onLikeUpdate

                                    mLikeId = 0;

                                    // Need to update UI
                                    mLike -= mLike == 0 ? 0 : 1;
                                    headerHolder.tv_ts_like.setText(String.valueOf(mLike));
                                    headerHolder.textsetLikeButton.setBackgroundResource(R.drawable.ic_bookmark_border);
                                }
                                // Blocking taps here stops a second post or delete from starting
                                // while one is pending; onLikeUpdate is the only place shown that
                                // makes the control clickable again.
                                textsetLikeLayout.setClickable(false);      // In background request, like layer activate this clickable
                            }
                        } else {
                            // No login..
                            if (fragment != null) {
                                fragment.showSignInDialog();
                            }
                        }

                    }
                });
                break;

            // Footer and content rows are bound the same way.
            case VIEW_TYPE_FOOTER:
            case VIEW_TYPE_CONTENT:
                TextsetViewHolder holder = (TextsetViewHolder) viewHolder;
                Uri uri2 = Uri.parse(result.image);
                GlideApp.with(mContext).load(uri2).placeholder(R.drawable.placeholder_articles).error(R.drawable.placeholder_articles).into(holder.imageView);

                holder.tv_title.setText(result.title);

                // The colour rule matches the header's, but no defaults are applied here, so
                // displayCategory must be non-null when toUpperCase is called on it.
                String category2 = result.displayCategory;
                SearchResult.Object objInfo2 = result.object;
                List<SearchResult.Category> categories2 = objInfo2 == null ? null : objInfo2.categories;
                if (categories2 != null && !categories2.isEmpty()) {
                    SearchResult.Category cat = categories2.get(0); // TODO get all of categories
                    category2 = cat.slug;
                }
                holder.tv_category.setText(result.displayCategory.toUpperCase());
                CategoriesUtils catUtil2 = new CategoriesUtils(mContext);
                String catColor2 = catUtil2.getHexColor(category2);
                holder.imageView.setBackgroundColor(Color.parseColor(catColor2));
                holder.tv_category.setTextColor(ColorStateList.valueOf(Color.parseColor(catColor2)));

                holder.tv_date.setText(DateFormatter.getMMDDYYDateFromDisplay(result.datePublished));
                List<SearchResult.Translation> translations2 = objInfo2 == null ? null : objInfo2.translations;   // TODO get up to 3 of tranlations

                break;
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (mResults == null) ? 0 : mResults.size();
    }

    @Override
    public void addAll(int page, List<SearchResult> results, String searchId) {
        // Page 1 replaces any existing rows: clear reports their removal first, then the new
        // results are appended. Example: with 10 rows, page 2 with 5 results inserts range (10,
        // 5); page 1 with 5 results removes (0, 10) and then inserts (0, 5).
        if (page == 1 && !mResults.isEmpty()) clear();
        int position = mResults.size();
        for (SearchResult result : results) {
            mResults.add(result);
        }
        // Every new result is reported as inserted from the first new position.
        notifyItemRangeInserted(position, results.size());

        // The fragment is told only after the list and its change notices are updated.
        fragment.onPageReady(page);
    }

    public void clear() {
        // The size is read before clearing so the removal notice covers every old row; an empty
        // list sends no notice.
        if (!mResults.isEmpty()) {
            final int size = mResults.size();
            mResults.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    // View Holder for Content and footer
    protected class TextsetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CardView card_view;
        protected ImageView imageView;
        protected TextView tv_title;
        protected TextView tv_category;
        protected TextView tv_language;
        protected TextView tv_date;

        /**
         * Holder for content, loading and footer rows; its views are looked up once here and
         * reused on every bind.
         */
        public TextsetViewHolder(View view) {
            super(view);

            // Taps anywhere on the row go to onClick below.
            view.setOnClickListener(this);      // get whole view

            imageView = (ImageView) view.findViewById(R.id.card_image);
            tv_title = (TextView) view.findViewById(R.id.card_title);
            tv_category = (TextView) view.findViewById(R.id.card_category);
            tv_language = (TextView) view.findViewById(R.id.card_language);
            tv_date = (TextView) view.findViewById(R.id.card_date);
        }

        @Override
        public void onClick(final View view) {
            // A holder that is being removed, or a position past the end of mResults, is ignored.
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || mResults == null || pos >= mResults.size()) return;

            final SearchResult result = mResults.get(pos);
            final SearchResult.Object objInfo = result.object;
            String articleHeaderId = String.valueOf(result.id);
            String alter_articleHeaderId = "";

            // Without the result's object no article is opened; the tap is only logged.
            if (objInfo == null) {
                Log.e(TAG, "!!!!!!!! objInfo null");
            } else {

                List<SearchResult.Category> categories = objInfo.categories;
                List<SearchResult.Translation> translations = objInfo.translations;
                // The first translation's id, if there is one, is sent as alterArticleHeaderId;
                // with no translations that extra is left out.
                if (translations != null && translations.size() > 0) {
                    SearchResult.Translation trans = translations.get(0); // TODO get up to 3 of tranlations
                    alter_articleHeaderId = String.valueOf(trans.id);
                }

                // Every launch from this list sends language en and an empty grade_lexile.
                String language = "en";
                String grade_lexile = "";
                String title = result.title;
                String imageUrl = result.image;
                String category = result.displayCategory;
                CategoriesUtils catUtil = new CategoriesUtils(mContext);
                // The colour here comes from displayCategory, not from the category slug used when
                // binding, so the catColor passed on can differ from the card's own colour.
                String catColor = catUtil.getHexColor(category);
                String imageCaption = objInfo.imageCaption;
                String date = result.datePublished;
                Context context = view.getContext();
                Intent articleIntent = new Intent(context, ArticleActivity.class);
                articleIntent.putExtra("articleHeaderId", articleHeaderId);

                if (!(alter_articleHeaderId == null || alter_articleHeaderId.isEmpty())) {
                    articleIntent.putExtra("alterArticleHeaderId", alter_articleHeaderId);
                }
                articleIntent.putExtra("language", language);
                articleIntent.putExtra("grade_lexile", grade_lexile);
                articleIntent.putExtra("title", title);
                articleIntent.putExtra("imageUrl", imageUrl);
                articleIntent.putExtra("category", category);
                articleIntent.putExtra("catColor", catColor);
                articleIntent.putExtra("imageCaption", imageCaption);
                articleIntent.putExtra("published_date", date);
                // The layout position is sent, which can differ from the adapter position read
                // above while list updates are pending.
                articleIntent.putExtra("position", getLayoutPosition());

                // Article cards record this tracking event before the launch; the header's click
                // does not.
                TrackingManager.trackEvent("article_viewed_from_textSet");
                context.startActivity(articleIntent);
            }
        }

    }

    // View Holder for hero.
    protected class TextsetHeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CardView card_view;
        protected ImageView imageView;
        protected TextView tv_title;
        protected TextView tv_category;
        protected TextView tv_language;
        protected TextView tv_date;

        protected ImageView[] imageViews = new ImageView[4];
        protected TextView tv_ts_title;
        protected TextView tv_ts_desciption;
        protected TextView tv_ts_desciption_full;
        protected TextView tv_ts_like;
        protected Button textsetDescriptionButton;
        protected Button textsetDescriptionLessButton;
        protected ImageView textsetLikeButton;

        public TextsetHeroViewHolder(View view) {
            super(view);

            // Only the card inside the header opens the article; the like control and description
            // buttons have their own listeners.
            view.findViewById(R.id.card_view).setOnClickListener(this);

            imageView = (ImageView) view.findViewById(R.id.card_image);
            tv_title = (TextView) view.findViewById(R.id.card_title);
            tv_category = (TextView) view.findViewById(R.id.card_category);
            tv_language = (TextView) view.findViewById(R.id.card_language);
            tv_date = (TextView) view.findViewById(R.id.card_date);

            tv_ts_title = (TextView) view.findViewById(R.id.textset_title);
            tv_ts_desciption = (TextView) view.findViewById(R.id.textset_description);
            tv_ts_desciption_full = (TextView) view.findViewById(R.id.textset_description_full);

            tv_ts_like = (TextView) view.findViewById(R.id.textset_like);
            // Writes the adapter-wide textsetLikeLayout, so each new header holder replaces the
            // control used by the like handler and onLikeUpdate.
            textsetLikeLayout = (FrameLayout) view.findViewById(R.id.textset_like_layout);

            tv_ts_desciption.setClickable(false);

            // The four fixed slots match the four-image cap in the header binding.
            imageViews[0] = (ImageView) view.findViewById(R.id.textset_header_image_one);
            imageViews[1] = (ImageView) view.findViewById(R.id.textset_header_image_two);
            imageViews[2] = (ImageView) view.findViewById(R.id.textset_header_image_three);
            imageViews[3] = (ImageView) view.findViewById(R.id.textset_header_image_four);

            textsetDescriptionButton = (Button) view.findViewById(R.id.texset_description_button);
            textsetDescriptionLessButton = (Button) view.findViewById(R.id.texset_description_less_button);
            textsetLikeButton = (ImageView) view.findViewById(R.id.textset_like_button);

        }

        @Override
        public void onClick(final View view) {
            // Same article launch as TextsetViewHolder.onClick, reading the result at this
            // holder's position (0 for the header), but without the tracking event.
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || mResults == null || pos >= mResults.size()) return;

            final SearchResult result = mResults.get(pos);
            final SearchResult.Object objInfo = result.object;
            String articleHeaderId = String.valueOf(result.id);
            String alter_articleHeaderId = "";

            if (objInfo == null) {
                Log.e(TAG, "!!!!!!!! objInfo null");
            } else {

                List<SearchResult.Category> categories = objInfo.categories;
                List<SearchResult.Translation> translations = objInfo.translations;
                if (translations != null && translations.size() > 0) {
                    SearchResult.Translation trans = translations.get(0); // TODO get up to 3 of tranlations
                    alter_articleHeaderId = String.valueOf(trans.id);
                }

                String language = "en";
                String grade_lexile = "";
                String title = result.title;
                String imageUrl = result.image;
                String category = result.displayCategory;
                CategoriesUtils catUtil = new CategoriesUtils(mContext);
                String catColor = catUtil.getHexColor(category);
                String imageCaption = objInfo.imageCaption;
                String date = result.datePublished;
                Context context = view.getContext();
                Intent articleIntent = new Intent(context, ArticleActivity.class);
                articleIntent.putExtra("articleHeaderId", articleHeaderId);

                if (!(alter_articleHeaderId == null || alter_articleHeaderId.isEmpty())) {
                    articleIntent.putExtra("alterArticleHeaderId", alter_articleHeaderId);
                }
                articleIntent.putExtra("language", language);
                articleIntent.putExtra("grade_lexile", grade_lexile);
                articleIntent.putExtra("title", title);
                articleIntent.putExtra("imageUrl", imageUrl);
                articleIntent.putExtra("category", category);
                articleIntent.putExtra("catColor", catColor);
                articleIntent.putExtra("imageCaption", imageCaption);
                articleIntent.putExtra("published_date", date);
                articleIntent.putExtra("position", getLayoutPosition());

                context.startActivity(articleIntent);
            }
        }

    }

    // For update textset articles.
    @Override
    public void onTextsetResult(Bundle extras) {

        // Get Textset info.
        mTextsetId = extras.getInt("textSetId");
        // getInt returns 0 when likes or likeId is missing from the bundle, and a likeId of 0
        // means not liked.
        mTitle = extras.getString("title");
        mDescription = extras.getString("description");
        mLike = extras.getInt("likes");
        mLikeId = extras.getInt("likeId");
        // The thumbnail list is copied into a new ArrayList. If the entry is missing,
        // getStringArrayList returns null and the copy constructor throws NullPointerException.
        thumbnailImages = new ArrayList<String>(extras.getStringArrayList("thumbnail_list"));
        imageUrl = extras.getString("imageUrl");  // header image url

        // update header info
        Bundle bd = new Bundle();
        // Requests page 1 of the header objects listed in header_id_list, in full format, with
        // this adapter as the request's callback.
        bd.putInt("page", 1);
        bd.putString("objects", "header");
        bd.putString("format", "full");
        bd.putStringArrayList("object_ids", extras.getStringArrayList("header_id_list"));
        new SearchRequest(mContext, this).sync(bd);
    }

    @Override
    public void onLikeUpdate( int likeId) {
        // Runs after a like post or delete: it makes the like control clickable again and stores
        // the returned id, which decides whether the next tap posts or deletes.
        textsetLikeLayout.setClickable(true);
        mLikeId = likeId;
    }

    /**
     * A sync error leaves the list and the header state as they are.
     */
    public void syncError() {}
}
