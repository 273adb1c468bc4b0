/*
 * Holds an annotation with its nested article, user, texture and reply reference, and flattens it
 * into strings whose fields are joined by strSeparator. getInsertArgs gives the full twelve-field
 * row, getMessageArgs an eight-field subset, and getDeleteArgs only the article id. Dates pass
 * through DateFormatter.convertStringToUTC on the way out.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class Annotation {

	private static final String TAG = "Annotation";
	public static String strSeparator = "__,__";
	String id;
	User user;
	Texture texture;
	String pen_name;
	String text;
	InResponseTo in_response_to;
	String date_created;
	String date_modified;
	String date_archived;
	String date_shared;
	String category;
	Article article;
	String start;
	String end;
	String startoffset;
	String endoffset;
	String dismissed;
	String copied_from_id;
	
	class Article {
		String id;
		String title;
		String grade_level;
		String is_original;
		String lexile_level;
		String author_display_name;
		
	}
	
	class User {
		String id;
		String first_name;
		String last_name;
		String username;
		
	}
	
	class Texture {
		String kind;
		String offset;
		String id;
		String length;
	}
	
	


	class InResponseTo {
		String id;
	}

	public String getDeleteArgs() {
		return article.id;
	}
	
	/**
	 * article, user and texture must be set, as their fields are read without null checks; other
	 * null strings are appended as the text null.
	 */
	public String getInsertArgs() {
		StringBuilder sb = new StringBuilder();
		String in_response_to_id = "";
		
		// A missing reply reference becomes an empty field rather than null.
		if (in_response_to != null && in_response_to.id != null)
			in_response_to_id = in_response_to.id;
		sb.append(id).append(strSeparator);
		sb.append(article.id).append(strSeparator);
		sb.append(user.id).append(strSeparator);
		sb.append(texture.offset).append(strSeparator);
		sb.append(texture.length).append(strSeparator);
		sb.append(pen_name).append(strSeparator);
		sb.append(text).append(strSeparator);
		sb.append(in_response_to_id).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_created)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_modified)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_archived)).append(strSeparator);
		// The last field is always the literal 0.
		sb.append("0");
		return sb.toString();
	}
	
	public String getMessageArgs() {
		StringBuilder sb = new StringBuilder();
		String in_response_to_id = "";
		
		if (in_response_to != null && in_response_to.id != null)
			in_response_to_id = in_response_to.id;
		// Unlike getInsertArgs, there is no annotation id and no created or archived date, and the
		// reply id comes last.
		sb.append(article.id).append(strSeparator);
		sb.append(user.id).append(strSeparator);
		sb.append(texture.offset).append(strSeparator);
		sb.append(texture.length).append(strSeparator);
		sb.append(pen_name).append(strSeparator);
		sb.append(text).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_modified)).append(strSeparator);
		sb.append(in_response_to_id);
		return sb.toString();
	}
}
