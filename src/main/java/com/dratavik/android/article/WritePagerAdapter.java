/*
 * Feeds a view pager exactly one tab, titled "Class", whose page is built by
 * WriteFragment.newInstance for the requested position.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

public class WritePagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 1;
    private static final String TAG = "WritePagerAdapter";
    private String tabTitles[] = new String[] { "Class" };
    private Context context;

    public WritePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG,"getItem");
        return WriteFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Log.d(TAG,"getPageTitle");
        return tabTitles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        Log.d(TAG,"getItemPosition");
        // Returning POSITION_NONE makes the pager treat every existing page as gone after
        // notifyDataSetChanged, so it rebuilds the page instead of keeping the old fragment.
        return POSITION_NONE;
    }
}
