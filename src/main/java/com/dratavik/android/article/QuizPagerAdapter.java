package com.dratavik.android.article;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

/**
 * Pages are numbered by position only; the host activity provides the content of each question.
 */
public class QuizPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private int pageCount;

    public QuizPagerAdapter(FragmentManager fm, Context context, int pageCount) {
        super(fm);
        this.context = context;
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return QuizFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are one-based: position 0 shows "Q1".
        return "Q" + (position + 1);
    }


    /**
     * notifyDataSetChanged() on the adapter will cause [all] views in the viewpager to be rebuilt.
     * By default, getItemPosition() returns POSITION_UNCHANGED, so the views are not rebuilt.
     * If you've changed the return type of the getItem() method, you need to respond to getItemPosition() and
     * return POSITION_NONE in order to force the views to be rebuilt.
     * */
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes every page rebuild on notifyDataSetChanged, so answer and
        // submit state redraw.
        return PagerAdapter.POSITION_NONE;
    }
}
