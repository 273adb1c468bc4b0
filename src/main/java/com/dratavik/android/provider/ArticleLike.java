/*
 * Holds a like and flattens it to its id and header id joined by strSeparator.
 */
package com.dratavik.android.provider;

public class ArticleLike {
	public static String strSeparator = "__,__";
	public int id;
	public int article_id;
	public int header_id;
	public String date_created;
	
	public String getArgs() {
		return String.valueOf(id) + strSeparator + 
				String.valueOf(header_id);	
	}
}
