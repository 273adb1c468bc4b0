/*
 * Pager adapter with one PowerwordFragment per article word, ordered by the TreeMap's ascending
 * keys. getPowerwordIndex turns a character offset into the page to show.
 */
package com.dratavik.android.article;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dratavik.android.provider.ArticleWord;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class PowerwordStatePagerAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = AnnotationStatePagerAdapter.class.getSimpleName();
    List<ArticleWord> mArticleWords;

    public PowerwordStatePagerAdapter(FragmentManager fragmentManager, TreeMap<Integer, ArticleWord> articleWords) {
        super(fragmentManager);
        // Copies the values in key order, so later changes to the map are not seen.
        mArticleWords = new ArrayList<>(articleWords.values());
    }

    @Override
    public Fragment getItem(int position) {
        return PowerwordFragment.newInstance(mArticleWords.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE has every page rebuilt on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Returns 0 when the list is null or empty.
        if (mArticleWords == null || mArticleWords.size() == 0) {
            return 0;
        } else {
            return mArticleWords.size();
        }
    }

    /**
     * Searches linearly for an exact offset match; when nothing matches it returns 0, so the pager
     * shows the first word.
     */
    public int getPowerwordIndex(int charOffset) {
        for (int i = 0; i < mArticleWords.size(); i++) {
            ArticleWord articleWord = mArticleWords.get(i);
            if (articleWord.offset == charOffset) {
                return i;
            }
        }
        return 0;
    }
}
