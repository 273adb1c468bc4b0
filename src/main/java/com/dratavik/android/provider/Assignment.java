/*
 * Holds an assignment with its header, classroom and assigning user, and flattens it into
 * strSeparator-joined rows for insert and update. Both row builders take the classroom id and quiz
 * flag from the caller, and blank null instructions and a missing assigner.
 */
package com.dratavik.android.provider;

import com.dratavik.android.util.DateFormatter;

public class Assignment {
	public static String strSeparator = "__,__";
	public String id;
	public String date_assigned;
	public String date_hidden;
	public String date_modified;
	public String date_created;
	public String instructions;
	public Header header;
	public Classroom classroom;
	public Assigned_by assigned_by;

	class Assigned_by {
		public String id;
	}
	
	class User_level_article {
		public String id;
		public String title;
	}
	
	public class Header {
		public String id;
		public String slug;
		public User_level_article user_level_article;
		public boolean has_quiz;
	}
	
	class Classroom {
		public String id;
		public String name;
		public String grade;
	}
	
	/**
	 * Ten fields: id, the passed classroom_id, header id, the nested classroom id, assigner,
	 * instructions, the assigned, hidden and modified dates in UTC, then has_quiz; header and
	 * classroom must be non-null.
	 */
	public String getInsertArgs(String classroom_id, String has_quiz) {
		StringBuilder sb = new StringBuilder();
		String instructions_s = instructions;
		if (instructions == null)
			instructions_s = "";
		sb.append(id).append(strSeparator);
		sb.append(classroom_id).append(strSeparator);
		sb.append(header.id).append(strSeparator);
		sb.append(classroom.id).append(strSeparator);
		sb.append(getAssignedBy()).append(strSeparator);
		sb.append(instructions_s).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_assigned)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_hidden)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_modified)).append(strSeparator);
		sb.append(has_quiz);
		return sb.toString();

	}

	/**
	 * Same values as getInsertArgs without the leading id, which moves to the end, giving ten
	 * fields with id last.
	 */
	public String getUpdatArgs(String classroom_id, String has_quiz) {
		StringBuilder sb = new StringBuilder();
		String instructions_s = instructions;
		if (instructions == null)
			instructions_s = "";
		sb.append(classroom_id).append(strSeparator);
		sb.append(header.id).append(strSeparator);
		sb.append(classroom.id).append(strSeparator);
		sb.append(getAssignedBy()).append(strSeparator);
		sb.append(instructions_s).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_assigned)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_hidden)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_modified)).append(strSeparator);
		sb.append(has_quiz).append(strSeparator);
		sb.append(id);
		return sb.toString();
	}

	/**
	 * A null assigner, null id or empty id all return an empty string.
	 */
	private String getAssignedBy() {
		if (assigned_by == null)
			return "";
		if (assigned_by.id != null && !assigned_by.id.isEmpty())
			return assigned_by.id;
		return "";
	}

	/**
	 * Returns an empty string, so logging shows no assignment data.
	 */
	@Override
	public String toString() {
		return "";
	}
}
