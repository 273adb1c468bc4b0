/*
 * Pager adapter with a single page titled "Class" that creates a new PwActivityFragment each time
 * the pager asks for the page.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

public class PwActivityPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = PwActivityPagerAdapter.class.getSimpleName();
    final int PAGE_COUNT = 1;
    private String tabTitles[] = new String[]{ "Class"};
    private Context context;

    public PwActivityPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Always one page, so getItem and getPageTitle are called only with position 0.
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG,"getItem");
        return PwActivityFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Log.d(TAG,"getPageTitle");
        // Position must be 0; the title array has one entry.
        return tabTitles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        Log.d(TAG,"getItemPosition");
        // POSITION_NONE has the pager drop and re-add the page on each notifyDataSetChanged.
        return POSITION_NONE;
    }

}
