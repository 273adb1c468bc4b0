/*
 * Holds a club and flattens it into five strSeparator-joined fields: classroom id, name,
 * description, badge id, then classroom id again.
 */
package com.dratavik.android.provider;

public class Club {
	public static String strSeparator = "__,__";
	class Classroom {
		public int id;
	}
	class Badge {
		public int id;
	}
	public Classroom classroom;
	public String name;
	public String description;
	public Badge badge;
	
	/**
	 * classroom and badge must be non-null, as their ids are read directly.
	 */
	public String getInsertArgs() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(classroom.id)).append(strSeparator);
		sb.append(name).append(strSeparator);
		sb.append(description).append(strSeparator);
		sb.append(String.valueOf(badge.id)).append(strSeparator);
		sb.append(String.valueOf(classroom.id));
		return sb.toString();
		
	}
}
