/*
 * Shows text-set search results in a RecyclerView as cards with one to four images, picking the
 * card layout from each result's thumbnail count. The fragment hands this adapter to
 * SearchRequest, and result pages arrive through addAll, which resets the list on page 1, appends,
 * and then tells the fragment via onPageReady. setSearchTotalResult passes the total on to the
 * fragment, which uses it to decide whether more pages exist. A tap on a card opens
 * TextsetActivity for that result and logs a tracking event that includes the last search id
 * received.
 */
package com.dratavik.android.onlinesearch;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavik.android.R;
import com.dratavik.android.provider.SearchResult;
import com.dratavik.android.searchfeed.SearchFeedAdapter;
import com.dratavik.android.textset.TextsetActivity;
import com.dratavik.android.util.GlideApp;
import com.dratavik.android.util.GlideRequest;
import com.dratavik.android.util.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchTextsetAdapter extends SearchFeedAdapter{

    private static final String TAG = SearchTextsetAdapter.class.getSimpleName();

    /**
     * View type ids; the four content types equal the number of image slots the matching card
     * layout has.
     */
    private static final int VIEW_TYPE_CONTENT1 = 1;
    private static final int VIEW_TYPE_CONTENT2 = 2;
    private static final int VIEW_TYPE_CONTENT3 = 3;
    private static final int VIEW_TYPE_CONTENT4 = 4;
    private static final int VIEW_TYPE_LOADING = 10;
    private static final int VIEW_TYPE_FOOTER = 11;

    /**
     * Set in setSearchTotalResult once the adapter holds exactly the reported total.
     */
    private boolean isLoadingAdded = false;
    private boolean retryPageLoad = false;

    /**
     * Backing list, created empty in the constructor; positions in it are the RecyclerView adapter
     * positions.
     */
    private List<SearchResult> mResults;
    private Context mContext;
    private SearchTextsetFragment fragment;
    private String errorMsg;
    /**
     * Last non-empty search id passed to addAll, kept across pages and attached to the click
     * tracking event.
     */
    private String mSeachId;

    public SearchTextsetAdapter (Context context, SearchTextsetFragment fragment) {
        this.mContext = context;
        this.fragment = fragment;
        mResults = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        int res = VIEW_TYPE_CONTENT4;

        if (mResults != null) {
                if (mResults.get(position) != null && mResults.get(position).object != null ) {
                    int c = 1;
                    if (mResults.get(position).object.thumbnailImages == null) {
                        c = 1;
                    } else {
                        c = Math.min(mResults.get(position).object.thumbnailImages.size() + 1, 4);
                    }
                    if (c < 4) {
                        if (c == 3) {
                            res = VIEW_TYPE_CONTENT3;
                        } else if (c == 2) {
                            res = VIEW_TYPE_CONTENT2;
                        } else {
                            res = VIEW_TYPE_CONTENT1;
                        }
                    }
                }
        }

        if (position == 0) {
            return res;
        }
        if (position == mResults.size() - 1 && isLoadingAdded) {

        }

        return res;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_CONTENT1: {
                View view1 = inflater.inflate(R.layout.textset_item_card_grid1, parent, false);
                viewHolder = new TextsetSearchViewHolder1(view1);
                break;
            }
            case VIEW_TYPE_CONTENT2: {
                View view2 = inflater.inflate(R.layout.textset_item_card_grid2, parent, false);
                viewHolder = new TextsetSearchViewHolder2(view2);
                break;
            }
            case VIEW_TYPE_CONTENT3: {
                View view3 = inflater.inflate(R.layout.textset_item_card_grid3, parent, false);
                viewHolder = new TextsetSearchViewHolder3(view3);
                break;
            }
            case VIEW_TYPE_CONTENT4: {
                View view4 = inflater.inflate(R.layout.textset_item_card_grid4, parent, false);
                viewHolder = new TextsetSearchViewHolder4(view4);
                break;
            }
            case VIEW_TYPE_FOOTER: {
                View view = inflater.inflate(R.layout.textset_item_card_small_footer, parent, false);
                viewHolder = new TextsetSearchViewHolder4(view);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The main image goes into slot 0, then thumbnails fill slots 1 onward. With 2 thumbnails
        // (a CONTENT3 holder), i=0 loads slot 1, i=1 loads slot 2, and the loop stops at i=2
        // because the thumbnails run out.
        SearchResult result = mResults.get(position);

        List<String> thumbnails = result.object.thumbnailImages;
        // The type is recomputed from the same data as in getItemViewType, so it matches the
        // holder that was created for this position.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_CONTENT1:
            case VIEW_TYPE_CONTENT2:
            case VIEW_TYPE_CONTENT3:
            case VIEW_TYPE_CONTENT4: {
                // All four holder classes share the TextsetSearchViewHolder base, so one cast
                // covers every content type.
                TextsetSearchViewHolder itemViewHolder1 = (TextsetSearchViewHolder)holder;
                GlideApp.with(mContext)
                        .load(Uri.parse(result.image))
                        .placeholder(R.drawable.placeholder_articles)
                        .error(R.drawable.placeholder_articles)
                        .into((itemViewHolder1.imageViews)[0]);
                int i = 0;
                // The card holds at most four images: the main one plus three thumbnails.
                while (thumbnails != null
                        && i < thumbnails.size()
                        && i + 1 < itemViewHolder1.imageViews.length) {
                    Uri img = Uri.parse(thumbnails.get(i));
                    GlideApp.with(mContext)
                            .load(img)
                            .placeholder(R.drawable.placeholder_articles)
                            .error(R.drawable.placeholder_articles)
                            .into((itemViewHolder1.imageViews)[i+1]);
                    i++;
                }
                itemViewHolder1.tv_title.setText(result.title);
                break;
            }
            default: {
                break;
            }
        }

    }

    @Override
    public int getItemCount() {
        return mResults == null ? 0 : mResults.size();
    }

    @Override
    public void addAll(int page, List<SearchResult> results, String searchId) {
        if (searchId != null && !searchId.isEmpty()) {
            this.mSeachId = searchId;
        }

        // Page 1 means a new search, so old results are removed first and the new page replaces
        // them.
        if (page == 1 && !mResults.isEmpty()) {
            clear();
        }
        // start is the size after any reset. For example, appending 10 results to 20 existing ones
        // gives start 20 and notifies positions 20 to 29.
        int start = mResults.size();

        for (SearchResult r : results) {
            mResults.add(r);
        }

        // Every appended result is announced as inserted from start.
        notifyItemRangeInserted(start, results.size());

        // Lets the fragment hide its progress bar and clear its loading flag so another page can
        // be requested.
        fragment.onPageReady(page);

    }

    /**
     * The old size is captured before clearing, because the removal notice has to cover every
     * position that existed. Nothing is notified when the list is already empty.
     */
    public void clear() {
        if (!mResults.isEmpty()) {
            int start = mResults.size();
            mResults.clear();
            notifyItemRangeRemoved(0, start);
        }
    }

    @Override
    public void setSearchTotalResult(int totalResult) {
        if (getItemCount() == totalResult) {
            isLoadingAdded = true;
        }
        fragment.onSearchTotalResult(totalResult);
    }

    /**
     * Fills only the first image slot; the other three array entries stay null.
     */
    protected class TextsetSearchViewHolder1 extends TextsetSearchViewHolder {

        public TextsetSearchViewHolder1(View itemView) {
            super(itemView);
            this.imageViews[0] = itemView.findViewById(R.id.textset_card_image_one);
        }
    }

    protected class TextsetSearchViewHolder2 extends TextsetSearchViewHolder {

        public TextsetSearchViewHolder2(View itemView) {
            super(itemView);
            this.imageViews[0] = itemView.findViewById(R.id.textset_card_image_one);
            this.imageViews[1] = itemView.findViewById(R.id.textset_card_image_two);
        }
    }

    protected class TextsetSearchViewHolder3 extends TextsetSearchViewHolder {

        public TextsetSearchViewHolder3(View itemView) {
            super(itemView);
            this.imageViews[0] = itemView.findViewById(R.id.textset_card_image_one);
            this.imageViews[1] = itemView.findViewById(R.id.textset_card_image_two);
            this.imageViews[2] = itemView.findViewById(R.id.textset_card_image_three);
        }
    }

    /**
     * Fills all four slots, matching the largest card layout.
     */
    protected class TextsetSearchViewHolder4 extends TextsetSearchViewHolder {

        public TextsetSearchViewHolder4(View itemView) {
            super(itemView);
            this.imageViews[0] = itemView.findViewById(R.id.textset_card_image_one);
            this.imageViews[1] = itemView.findViewById(R.id.textset_card_image_two);
            this.imageViews[2] = itemView.findViewById(R.id.textset_card_image_three);
            this.imageViews[3] = itemView.findViewById(R.id.textset_card_image_four);
        }
    }

    /**
     * Common card holder: image slots plus text views, with the whole card registered as its own
     * click target.
     */
    protected class TextsetSearchViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {


        /**
         * Sized for the largest layout; subclasses fill only the slots their layout provides.
         */
        protected ImageView[] imageViews = new ImageView[4];
        protected CardView card_view;
        protected TextView tv_title;
        protected TextView tv_category;
        protected TextView tv_language;
        protected TextView tv_date;


        public TextsetSearchViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            tv_title = itemView.findViewById(R.id.card_title);
            tv_category = itemView.findViewById(R.id.card_category);
            tv_language = itemView.findViewById(R.id.card_language);
            tv_date = itemView.findViewById(R.id.card_date);
        }

        @Override
        public void onClick(View view) {

            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                // Just ignore clicks on the items that are in transition.
                return;
            }

            Log.d(TAG, "SearchTextsetViewHolder " + position);

            if (mResults == null && position >= mResults.size()) {
                return;
            }

            // The result id is turned into a string once and used both as the intent extra and in
            // the tracking parameters.
            SearchResult result = mResults.get(position);
            SearchResult.Object obj = result.object;

            String textSetId = String.valueOf(result.id);

            // Only objects whose textSetType is "text_set" open the detail screen; any other type
            // shows a toast and stops here.
            if (!obj.textSetType.equals("text_set")) {
                // Not a textset
                Toast.makeText(mContext, "not a valid textset", Toast.LENGTH_SHORT).show();

                return;
            }

            Context context = view.getContext();

            // Start textset activity
            Intent intent = new Intent(context, TextsetActivity.class);
            // The detail screen gets the id under the key "textSetId".
            intent.putExtra("textSetId", textSetId);

            // Track the textset view from search.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("text_set_id", textSetId);

            if (mSeachId != null && !mSeachId.isEmpty()) {
                // The search id is added only when one has been received, so the event can be tied
                // to the search that produced it.
                params.put("search_id", mSeachId);
            }

            // The event is logged before the activity is started.
            TrackingManager.trackEvent("text_set_viewed_from_search", params);
            context.startActivity(intent);
        }
    }
}
