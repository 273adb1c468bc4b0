/*
 * Holds one featured content set and flattens it into separator-joined strings for inserting or
 * updating its row. Booleans become "1" or "0", and date_modified is converted to UTC. The fields
 * search_parameters, ids and date_created do not go into either string.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class FeaturedContent {

    public int id;
    public boolean active;
    public int display_order;
    public String name;
    public String type;
    public String slug;
    public String search_query;
    public Search search_parameters;
    public int[] ids;
    public boolean is_new;
    public String date_created;
    public String date_modified;

    public static String strSeparator = "__,__";

    /**
     * Produces nine fields with the id first: type, name, slug, display order, search query,
     * converted modification date, the new flag and the active flag.
     */
    public String getInsertArgs()
    {
        StringBuilder ret = new StringBuilder();

        // A true flag is written as "1", so is_new = true gives "1" as the eighth field.
        String isNewString = is_new ? "1" : "0";

        String isActiveString = active ? "1" : "0";

        ret.append(String.valueOf(id)).append(strSeparator);
        ret.append(type).append(strSeparator);
        ret.append(name).append(strSeparator);
        ret.append(slug).append(strSeparator);
        ret.append(String.valueOf(display_order)).append(strSeparator);
        // A null search_query is appended as the four letters "null", because
        // StringBuilder.append(String) writes that for null.
        ret.append(search_query).append(strSeparator);
        ret.append(DateFormatter.convertStringToUTC(date_modified)).append(strSeparator);
        ret.append(isNewString).append(strSeparator);
        ret.append(isActiveString);


        return ret.toString();
    }

    /**
     * Produces the same eight values as the insert form without the leading id, then appends the
     * id last as the WHERE value.
     */
    public String getUpdateArgs()
    {
        StringBuilder ret = new StringBuilder();

        String isNewString = is_new ? "1" : "0";

        String isActiveString = active ? "1" : "0";

        ret.append(type).append(strSeparator);
        ret.append(name).append(strSeparator);
        ret.append(slug).append(strSeparator);
        ret.append(String.valueOf(display_order)).append(strSeparator);
        ret.append(search_query).append(strSeparator);
        ret.append(DateFormatter.convertStringToUTC(date_modified)).append(strSeparator);
        ret.append(isNewString).append(strSeparator);
        ret.append(isActiveString).append(strSeparator);

        ret.append(String.valueOf(id)); //WHERE

        return ret.toString();
    }

    class Search {
        public String rule;
        public String page_size;
    }
}
