/*
 * Loads anchor standards from a content provider into a static list of Bundles and hands out a
 * shared instance through getInstance. Each Bundle carries the keys number and title.
 */
package com.dratavik.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A collection of anchor standards to support UI fragments showing
 * anchor standards details.
 *
 */
public class AnchorStandards {
    /**
     * Static, so every instance and caller sees the same rows; only the constructor adds to it.
     */
    final static ArrayList<Bundle> list = new ArrayList<Bundle>();
    private static AnchorStandards mInstance;
    private String mString;


    private AnchorStandards(Context context) {
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getAnchorStandards");
        Cursor cursor = context.getContentResolver().query(uri, null,null, null,null );

        if (cursor == null ) {
            return;
        }
        if (cursor.getCount()<1) {
            cursor.close();
            return;
        }

        try {
            do {
                Bundle b = new Bundle();
                // Each pass copies one row's standardNumber and title columns; the loop ends when
                // moveToNext finds no further row.
                b.putString("number", cursor.getString(cursor.getColumnIndex("standardNumber")));
                b.putString("title", cursor.getString(cursor.getColumnIndex("title")));
                list.add(b);
            } while ( cursor.moveToNext() );
        } finally {
            cursor.close();
        }
    }

    public static AnchorStandards getInstance(Context context) {
        // An empty list also triggers a new query, so a load that found no rows is retried on the
        // next call.
        if( mInstance == null || list.isEmpty()) {
            mInstance = new AnchorStandards(context);
        }
        return mInstance;
    }

    public ArrayList<Bundle> getList() {
        return list;
    }
}
