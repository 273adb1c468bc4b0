/*
 * Flattens a subject into six strSeparator-joined fields: id, display order, name, slug and the
 * created and modified dates in UTC; a null name or slug is appended as the text null.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class ArticleSubject {
	public static String strSeparator = "__,__";
	public int id;
	public int display_order;
	public String name;
	public String slug;
	public String date_created;
	public String date_modified;
	
	public String getInsertArgs() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(id)).append(strSeparator);
		sb.append(String.valueOf(display_order)).append(strSeparator);
		sb.append(name).append(strSeparator);
		sb.append(slug).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_created)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_modified));
		return sb.toString();
	}

}
