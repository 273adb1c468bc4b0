/*
 * Flattens a map of annotation lists into one sequence of pages, with one AnnotationFragment per
 * selection. getItem, getCount and getAnnotationIndex all walk mapAnnotation.values() in the map's
 * key order, so page positions and the indices returned by getAnnotationIndex agree. The map is
 * held by reference, so caller changes show up after the next notifyDataSetChanged.
 */
package com.dratavik.android.article;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.dratavik.android.provider.TextSelection;

import java.util.ArrayList;
import java.util.NavigableMap;

public class AnnotationStatePagerAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = AnnotationStatePagerAdapter.class.getSimpleName();
    /**
     * Key-ordered lists of selections; a page's position counts selections across all lists in key
     * order.
     */
    NavigableMap<Integer, ArrayList<TextSelection>> mapAnnotation;
    public AnnotationStatePagerAdapter(FragmentManager fragmentManager, NavigableMap<Integer, ArrayList<TextSelection>> mapA) {
        super(fragmentManager);
        this.mapAnnotation = mapA;
    }

    @Override
    public Fragment getItem(int position) {
        int i=0;
        for(ArrayList<TextSelection> annotList : mapAnnotation.values()){
            for(TextSelection annot : annotList){
                // The post-increment compares before counting, so with lists [a, b] and [c],
                // position 2 matches c.
                if(i++ == position){
                    return AnnotationFragment.newInstance(annot);
                }
            }
        }
        // A position at or past the total count gets a fragment built from null.
        Log.e(TAG,"======== AnnotationFragment.newInstance error");
        return AnnotationFragment.newInstance(null);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so edits to
        // the map are shown.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int i=0;
        // A null or empty map counts as zero pages.
        if(mapAnnotation != null && mapAnnotation.size() != 0){
            for(ArrayList<TextSelection> annotList : mapAnnotation.values()){
                i += annotList.size();
            }
        }else{
            i = 0;
        }
        return i;
    }

    public int getAnnotationIndex (TextSelection textSelection){
        int index = 0;
        for(ArrayList<TextSelection> annotList : mapAnnotation.values()){
            for(TextSelection annot : annotList){
                // Selections match on offset and length only; other fields are ignored.
                if(annot.offset==textSelection.offset && annot.length==textSelection.length){
                    return index;
                }
                index++;
            }
        }
        // With no match the result equals the total count, one past the last page.
        return index;
    }
}
