package com.dratavik.android.provider;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Content rule model that is packed into one delimited string for bulk insertion.
 */
public class ContentRule {

    private static final String TAG = "ContentRule";

    String tag_id;
    String slug;
    String short_title;
    String type;
    String mobile_priority;

    public static String strSeparator = "__,__";

    /**
     * Fill an array that includes String arrays for DBProvider to insertContentRules
     *
     * @param cvators ArrayList<ContentValues> in which the ContentValues are appended by this method
     */
    public void fillCVArray(ArrayList<ContentValues> cvators) {
        // The whole rule goes under the single key "insertContentRule"; the receiver has to split
        // it on strSeparator in this field order.
        ContentValues tempValues = new ContentValues();

        StringBuilder ret = new StringBuilder();

        ret.append(tag_id).append(strSeparator);
        ret.append(slug).append(strSeparator);
        ret.append(short_title).append(strSeparator);
        ret.append(type).append(strSeparator);
        // Null fields are appended as the text "null".
        ret.append(mobile_priority);


        tempValues.put("insertContentRule", ret.toString());

        cvators.add(tempValues);
    }


}
