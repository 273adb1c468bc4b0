/*
 * Flattens a category into eight strSeparator-joined fields: id, display order, color, alternate
 * color, name, slug and the created and modified dates in UTC.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class ArticleCategory  {
	public static String strSeparator = "__,__";
	public int id;
	public int display_order;
	public String color;
	public String name;
	public String slug;
	public String alternate_color;
	public String date_created;
	public String date_modified;
	
	public String getInsertArgs() {
		
		StringBuilder sb = new StringBuilder();
		String alternate_color_s = alternate_color;
		// Only alternate_color is blanked when null; a null color, name or slug is appended as the
		// text null.
		if (alternate_color_s == null)
			alternate_color_s = "";
		sb.append(String.valueOf(id)).append(strSeparator);
		sb.append(String.valueOf(display_order)).append(strSeparator);
		sb.append(color).append(strSeparator);
		sb.append(alternate_color_s).append(strSeparator);
		sb.append(name).append(strSeparator);
		sb.append(slug).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_created)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_modified));
		return sb.toString();
		
	}

}
