/*
 * Holds a classroom with its teachers and students and flattens it into strSeparator-joined rows
 * for the classroom and for its first teacher. Classroom rows take teacher names and the all-ages
 * flag from the caller, while teacher rows read teachers[0] and the teacher_names field.
 * getClassroomId returns the id only when the teacher data has a single teacher with a user.
 */
package com.dratavik.android.provider;

import android.util.Log;

import com.dratavik.android.util.DateFormatter;

public class Classroom {
	private static final String TAG = "Classroom";
	public static String strSeparator = "__,__";

	public String id;
	public String grade;
	public String name;
	public String access_code;
	public String date_archived;
	public String date_modified;
	public Student[] students;
	public Teacher[] teachers;
	public String google_classroom_id;
	public String clever_id;
	public String school;
	public String teacher_names;
	public boolean is_all_ages;

	class TUser {
		public String id;
		public String username;
		public String first_name;
		public String last_name;
	}

	class Teacher {
		public String id;
		public TUser user;
	}
	
	class SUser {
		public String id;
		public String username;
		public String email;
		public String first_name;
		public String last_name;
		public boolean is_editable;
		public String date_joined;
		public String last_login;
	}
	
	class Social_auth {
		public String uid;
		public String provider;
	}
	

	class Student {
		public String id;
		public String percentile;
		public String achievement_bucket;
		public String soft_grade_level;
		public SUser user;
		public String[] all_ages_classroom_ids;
		public Social_auth[] social_auth;
	}

	/**
	 * The parameters shadow the fields of the same name, so the passed teacher_names and
	 * is_all_ages are written, not the stored ones; the flag is written as true or false.
	 */
	public String getInsertArgs(String teacher_names, boolean is_all_ages) {
		StringBuilder sb = new StringBuilder();
		// The second field carries google_classroom_id, blanked when null; clever_id itself is not
		// read.
		String clever_id_s = google_classroom_id;
		if (clever_id_s == null)
			clever_id_s = "";
		String access_code_s = access_code;
		if (access_code_s == null)
			access_code_s = "";
			
		sb.append(id).append(strSeparator);
		sb.append(clever_id_s).append(strSeparator);
		sb.append(grade).append(strSeparator);
		sb.append(name).append(strSeparator);
		sb.append(access_code_s).append(strSeparator);
		sb.append(teacher_names).append(strSeparator);
		sb.append(String.valueOf(is_all_ages)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_archived));
		return sb.toString();
	}

	/**
	 * Same fields as getInsertArgs minus the leading id, followed by the id appended twice, for
	 * nine fields in all.
	 */
	public String getUpdatArgs(String teacher_names, boolean is_all_ages) {
		StringBuilder sb = new StringBuilder();
		String clever_id_s = google_classroom_id;
		if (clever_id_s == null)
			clever_id_s = "";
		String access_code_s = access_code;
		if (access_code_s == null)
			access_code_s = "";
		sb.append(clever_id_s).append(strSeparator);
		sb.append(grade).append(strSeparator);
		sb.append(name).append(strSeparator);
		sb.append(access_code_s).append(strSeparator);
		sb.append(teacher_names).append(strSeparator);
		sb.append(String.valueOf(is_all_ages)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_archived));
		sb.append(strSeparator).append(id);
		sb.append(strSeparator).append(id);
		return sb.toString();

	}

	/**
	 * Only the first teacher is written; teachers must hold at least one element with a user, or
	 * this throws. Fields are teacher id, user id, classroom id, first and last name, then the
	 * teacher_names field.
	 */
	public String getTeacherInsertArgs() {
		StringBuilder sb = new StringBuilder();
		Teacher teacher = teachers[0];
		TUser user = teacher.user;
		sb.append(teacher.id).append(strSeparator);
		sb.append(user.id).append(strSeparator);
		sb.append(id).append(strSeparator);
		sb.append(user.first_name).append(strSeparator);
		sb.append(user.last_name).append(strSeparator);
		sb.append(teacher_names);
		return sb.toString();
	}

	/**
	 * Like getTeacherInsertArgs, with teacher id and classroom id appended again at the end, for
	 * eight fields.
	 */
	public String getTeacherUpdatArgs() {
		StringBuilder sb = new StringBuilder();
		Teacher teacher = teachers[0];
		TUser user = teacher.user;
		sb.append(teacher.id).append(strSeparator);
		sb.append(user.id).append(strSeparator);
		sb.append(id).append(strSeparator);
		sb.append(user.first_name).append(strSeparator);
		sb.append(user.last_name).append(strSeparator);
		sb.append(teacher_names).append(strSeparator);
		sb.append(teacher.id).append(strSeparator);
		sb.append(id);
		return sb.toString();
	}
	
	/**
	 * Returns null and logs an error unless there is exactly one teacher and that teacher has a
	 * user; two teachers, say, give null.
	 */
	public String getClassroomId() {
		if(teachers == null || teachers.length!=1) {
			Log.e(TAG,"teachers array wrong!!");
			return null;
		}
		Teacher teacher = teachers[0];
		if (teacher == null || teacher.user == null) {
			Log.e(TAG, "teachers array empty!");
			return null;
		}
		TUser user = teacher.user;
		return id;
	}

	/**
	 * Gives date_archived in the same UTC form the row builders use.
	 */
	public String getDateArchived() {
		return DateFormatter.convertStringToUTC(date_archived);
	}
	
	@Override
	public String toString() {
		return "";
	}

}
