package com.dratavik.android.article;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.dratavik.android.provider.SearchResult;
import com.dratavik.android.sync.SearchRequest;
import com.dratavik.android.util.CategoriesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns search results into pager pages of fragmentClass; each page gets its data only through its
 * Bundle arguments.
 */
public class RecommendAdapter<F extends Fragment> extends FragmentStatePagerAdapter implements SearchRequest.SearchCallback {
    /**
     * Bundle keys shared with RecommendArticleFragment by index; reordering this array changes
     * what both sides read.
     */
    public static final String[] FROM_COLUMNS = {
            "image",
            "title",
            "categoryName",
            "datePublished",
            "categoryHexColor",
            "articleHeaderId",
            "spanishArticleHeaderId",
            "language",
            "subjectName",
            "lexileLevel",
            "imageCaption",
            "likeId",
            "likes",
            "imageCredit",
            "gradeLevel",
    };

    private final Class<F> fragmentClass;
    private List<SearchResult> mResults;
    private Context mContext;
    private final RecommendFragment recommendFragment;


    public RecommendAdapter(Context context, FragmentManager fragmentManager, Class<F> fragmentClass, RecommendFragment fragment) {
        super(fragmentManager);
        this.mContext = context;
        this.fragmentClass = fragmentClass;
        this.recommendFragment = fragment;

        Log.i("New adapter", "new");
        this.mResults = new ArrayList<SearchResult>();
    }

    @Override
    public F getItem(final int position) {
        // return one of the fragment that we are managing
        F frag;
        try {
            // fragmentClass needs a public no-argument constructor; a reflection failure is
            // rethrown unchecked.
            frag = fragmentClass.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        Bundle args = new Bundle();


        SearchResult result = mResults.get(position);

        // for each pager item's arguments
        args.putString(FROM_COLUMNS[2], result.displayCategory);

        // look up the hex color for the category since we don't have hex from API
        CategoriesUtils categoryUtil = new CategoriesUtils(mContext);
        // A CategoriesUtils is built on every page creation to map the category name to a hex
        // color.
        String hex = categoryUtil.getHexColor(result.displayCategory);
        args.putString(FROM_COLUMNS[4], hex);


        args.putString(FROM_COLUMNS[0], result.image);
        args.putString(FROM_COLUMNS[1], result.title);

        args.putString(FROM_COLUMNS[3], result.datePublished);
        args.putString(FROM_COLUMNS[5], String.valueOf(result.id));

        // empty
        args.putString(FROM_COLUMNS[9], "");
        args.putString(FROM_COLUMNS[14], "");


        // default = "en"
        args.putString(FROM_COLUMNS[7], "en");

        // default = ""
        SearchResult.Object object = result.object;
        // Assumes result.object is not null; a result without it throws here.
        List<SearchResult.Category> categories = object.categories;

        List<SearchResult.Translation> translations = object.translations;
        // Only the first translation is used as the alternate article id; none gives "".
        String spanishId = (translations != null && translations.size() > 0) ? String.valueOf(translations.get(0).id) : "";
        args.putString(FROM_COLUMNS[6], spanishId);
        frag.setArguments(args);

        Log.i("getItem count", String.valueOf(mResults.size()));
        return frag;    }


    @Override
    public int getCount() {
        // mResults is set in the constructor, so the null check never triggers here.
        return mResults == null ? 0 : mResults.size();

    }

    @Override
    public int getItemPosition(Object object) {
        // notifyDataSetChanged() on the adapter will cause [all] views in the viewpager to be rebuilt.

        // By default, getItemPosition() returns POSITION_UNCHANGED, so the views are not rebuilt.

        // If you've changed the return type of the getItem() method,
        // you need to respond to getItemPosition() and return POSITION_NONE in order to force the views to be rebuilt



        return POSITION_NONE;
    }


    @Override
    public void syncError() {

    }

    @Override
    public void setSearchTotalResult(int count) {

    }

    @Override
    public void addAll(int startPosition, List<SearchResult> results, String keywords) {
        // Results are appended, never replaced, so a repeated search duplicates pages;
        // startPosition and keywords are ignored.
        for (SearchResult result: results) {
            this.mResults.add(result);
        }

        Log.i("AddAll", String.valueOf(mResults.size()));

        // Refreshes the pager and indicator so the new pages appear.
        recommendFragment.update();

    }
}
