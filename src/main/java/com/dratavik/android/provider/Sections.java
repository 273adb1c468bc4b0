/*
 * Fills one static map from a section kind to lists of Bundles. Each Bundle describes an entry:
 * featured news, featured libraries, a fixed "Saved By You" entry, categories or subjects. The
 * constructor starts three background threads that query a content provider, and each thread
 * stores its list under its own key. Only the "personalized" entry is stored before the
 * constructor returns. getInstance builds a new instance, and so reruns all three queries,
 * whenever "category" or "subject" is still absent. getMap returns that live static map.
 */
package com.dratavik.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class Sections {

    private static Sections mInstance;
    /**
     * Static; writes are made while holding the map's lock, and readers may see a
     * partly filled map.
     */
    static HashMap<String, ArrayList<Bundle>> map = new HashMap<>();
    private String mString;

    /**
     * Example: on the first call the map is empty, so a new instance starts the queries. A second
     * call made before the category thread finishes still sees "category" as null and starts three
     * more threads. Once both keys are present, the same instance is returned and context is
     * ignored.
     */
    public static Sections getInstance(Context context) {
        if (mInstance == null || map.isEmpty() || (map.get("category") == null || map.get("subject") == null)) {
            mInstance = new Sections(context);
        }
        return mInstance;
    }

    /**
     * Returns at once, and the map fills in later as the threads finish, in no fixed order.
     */
    private Sections(final Context context) {

        Thread featuredThread = new Thread() {
            @Override
            public void run() {

                /*
                Get a list of active featured content
                name slug searchQuery, split into news and libraries by type
                 */
                ArrayList<Bundle> featuredNews = new ArrayList<Bundle>();
                ArrayList<Bundle> featuredLibs = new ArrayList<Bundle>();

                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getFeaturedContent");
                // Queries with no projection, selection or sort order, so every column and row the
                // provider gives is read.
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                // A null cursor ends the thread with nothing stored, so the featured keys stay
                // absent.
                if (cursor == null)
                    return;

                // An empty result is closed here and stores nothing.
                if (cursor.getCount() < 1) {
                    cursor.close();
                    return;
                }

                try {
                    do {
                        // Inside a do-while, continue jumps to the loop condition, so moveToNext
                        // still runs and inactive rows are skipped.
                        if (cursor.getInt(cursor.getColumnIndex("isActive")) == 0) continue;

                        Bundle temp = new Bundle();

                        String type = cursor.getString(cursor.getColumnIndex("type"));

                        temp.putString("name", cursor.getString(cursor.getColumnIndex("name")));
                        temp.putString("slug", cursor.getString(cursor.getColumnIndex("slug")));
                        // Featured entries use a fixed grey instead of a color from the provider.
                        temp.putString("color", "#B3B3B3");
                        temp.putString("searchQuery", cursor.getString(cursor.getColumnIndex("searchQuery")));

                        // Only the exact, case-sensitive "news" goes to news and every other type
                        // goes to libraries. A null type throws here, and finally still stores the
                        // entries gathered so far.
                        if (type.equals("news")) {
                            temp.putString("type", "featuredNews");
                            featuredNews.add(temp);
                        } else {
                            temp.putString("type", "featuredLibs");
                            featuredLibs.add(temp);
                        }


                    } while (cursor.moveToNext());

                } finally {
                    // Runs even when a row read throws. Empty lists are not stored, so a missing
                    // key means no rows were gathered, never an empty list.
                    synchronized (map) {
                        if (featuredNews.size() > 0) {
                            map.put("featuredNews", featuredNews);
                        }
                        if (featuredLibs.size() > 0) {
                            map.put("featuredLibs", featuredLibs);
                        }
                    }
                    cursor.close();
                }

            }
        };

        // Started before "personalized" is stored, so the featured keys may appear before or after
        // it.
        featuredThread.start();


        // Built on the calling thread, so this entry is present as soon as the constructor
        // returns.
        ArrayList<Bundle> personalized = new ArrayList<Bundle>();
        Bundle temp = new Bundle();

        temp.putString("type", "personalized");
        temp.putString("color", "#B3B3B3");
        temp.putString("name", "Saved By You");
        temp.putString("slug", "Saved By You");
        //type personalized, color B3B3B3, name Saved By You, slug Saved By You
        personalized.add(temp);

        synchronized (map) {
            map.put("personalized", personalized);
        }


        Thread t = new Thread() {
            @Override
            public void run() {

                /*
                Get a list of categories
                name slug hexColor categoryId
                 */
                ArrayList<Bundle> elements = new ArrayList<Bundle>();
                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getCategories");
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor == null)
                    return;

                if (cursor.getCount() < 1) {
                    cursor.close();
                    return;
                }

                try {

                    do {
                        Bundle temp = new Bundle();
                        temp.putString("type", "category");
                        temp.putString("name", cursor.getString(cursor.getColumnIndex("name")));
                        temp.putString("slug", cursor.getString(cursor.getColumnIndex("slug")));
                        // Categories take their color from the hexColor column, while featured
                        // entries and subjects use the fixed grey.
                        temp.putString("color", cursor.getString(cursor.getColumnIndex("hexColor")));
                        temp.putString("categoryId", cursor.getString(cursor.getColumnIndex("categoryId")));
                        elements.add(temp);

                    } while (cursor.moveToNext());

                } finally {
                    synchronized (map) {
                        if (elements.size() > 0) {
                            // "category" is set only when at least one row was read. While it is
                            // missing, every getInstance call starts the queries again.
                            map.put("category", elements);
                        }
                    }
                    cursor.close();
                }

            }
        };
        // The category and subject threads run on their own, with nothing waiting for either to
        // finish.
        t.start();


        Thread t2 = new Thread() {
            @Override
            public void run() {

                /*
                Get a list of subjects
                name slug subjectId
                 */
                ArrayList<Bundle> elements = new ArrayList<Bundle>();
                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getSubjects");
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor == null)
                    return;

                if (cursor.getCount() < 1) {
                    cursor.close();
                    return;
                }

                try {

                    do {
                        Bundle temp = new Bundle();
                        temp.putString("type", "subject");
                        temp.putString("name", cursor.getString(cursor.getColumnIndex("name")));
                        temp.putString("slug", cursor.getString(cursor.getColumnIndex("slug")));
                        temp.putString("color", "#B3B3B3");
                        temp.putString("subjectId", cursor.getString(cursor.getColumnIndex("subjectId")));
                        elements.add(temp);

                    } while (cursor.moveToNext());

                } finally {
                    synchronized (map) {
                        if (elements.size() > 0) {
                            // As with categories, an empty subject result leaves "subject" missing
                            // and keeps getInstance rebuilding.
                            map.put("subject", elements);
                        }
                    }
                    cursor.close();
                }

            }
        };
        t2.start();

    }

    /**
     * Hands out the shared static map itself, so a caller's changes reach every holder of it.
     */
    public HashMap<String, ArrayList<Bundle>> getMap() {
        return map;
    }

}
