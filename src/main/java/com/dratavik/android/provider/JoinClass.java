/*
 * Holds a classroom's fields as plain public data, together with an array of teachers, each having
 * an id and a display name. The class has no behavior.
 */
package com.dratavik.android.provider;

public class JoinClass {

    public int id;
    public String name;
    public String access_code;
    public int grade;
    public int school_id;
    public String date_created;
    public String date_modified;
    public String date_archived;
    public String clever_id;
    public boolean is_all_ages;
    public String google_classroom_id;
    public Teacher[] teachers;

    class Teacher
    {
        public int id;
        public String display_name;
    }
}
