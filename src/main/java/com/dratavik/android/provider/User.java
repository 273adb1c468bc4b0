/*
 * Maps the user account returned by the API, with nested student, teacher, school and license
 * objects, for Gson to fill. The helpers flatten it into positional String arrays used as SQL
 * arguments, with booleans written as "1" or "0". Insert arrays put the row key first and update
 * arrays put the user id last. The student-profile helpers read student directly, so callers use
 * the Empty variants when there is no student. getCVArray_License packs each license into one
 * delimited string.
 */
package com.dratavik.android.provider;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dratavik.android.util.Constants;
import com.dratavik.android.util.DateFormatter;

import java.util.List;

public class User {
    private static final String TAG = User.class.getSimpleName();

    // ************* INCOMING API STRUCTURE *************
    public String session_key_hash;
    public String external_id;
    public String id;
    public String marketo_munchkin_hash;
    public String email;
    public boolean has_any_role_defined;
    public boolean is_wire_contributor;
    public boolean is_editable;
    public boolean is_wire_admin;
    public boolean can_view_wire_task_cost;
    public boolean is_eligible_for_trial;
    public Social_auth[] social_auth;
    public String birthdate;
    public String first_name;
    public boolean is_staff;
    public boolean is_authenticated;
    public boolean email_verified;
    public String name;
    public License license;
    public String last_name;
    public Student student;
    public Teacher teacher;
    public String username;
    // *************************************************

    public static String strSeparator = "__,__";

    /**
     * Eleven values in order: id, external id, email, first and last name, username, session hash,
     * role flag, verified flag, and the student and teacher profile ids, which are null when that
     * profile is absent.
     */
    public String[] getInsertArgs(){
        return new String[] {
                this.id,
                this.external_id,
                this.email,
                this.first_name,
                this.last_name,
                this.username,
                this.session_key_hash,
                this.has_any_role_defined ? "1" : "0",
                this.email_verified ? "1" : "0",
                (student == null) ? null : student.id,
                (teacher == null) ? null : teacher.id,
        };
    }


    /**
     * The same eleven values as getInsertArgs, but the user id moves from first to last, to fill
     * the final placeholder.
     */
    public String[] getUpdatArgs(){
        return new String[] {
                this.external_id,
                this.email,
                this.first_name,
                this.last_name,
                this.username,
                this.session_key_hash,
                this.has_any_role_defined ? "1" : "0",
                this.email_verified ? "1" : "0",
                (student == null) ? null : student.id,
                (teacher == null) ? null : teacher.id,
                this.id,
        };
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * StudentProfile table
     *
     */

    public String[] getStudentProfileInsertArgs(){
        // Requires a non-null student, because student.id and the flags are read without a check.
        // The six values are profile id, user id, grade and the restricted, elementary and learner
        // flags.
        return new String[]{
                student.id,
                id, // user id
                String.valueOf(student.soft_grade_level),
                (isRestricted()) ? "1" : "0",
                (isElementary()) ? "1" : "0",
                (isLearner()) ? "1" : "0",
        };
    }

    /**
     * Fills a profile row for a user without a student: "" as profile id, the default grade and
     * all three flags "0".
     */
    public String[] getEmptyStudentProfileInsertArgs(){
        return new String[]{
                "",
                id, // user id
                String.valueOf(Constants.DEFAULT_GRADE_LEVEL),
                "0",
                "0",
                "0",
        };
    }

    /**
     * The insert values minus the user id, which moves to the end.
     */
    public String[] getStudentProfileUpdateArgs(){
        return new String[]{
                student.id,
                String.valueOf(student.soft_grade_level),
                (isRestricted()) ? "1" : "0",
                (isElementary()) ? "1" : "0",
                (isLearner()) ? "1" : "0",
                id,
        };
    }

    /**
     * Gives the empty-profile values in update order, with the user id last.
     */
    public String[] getEmptyStudentProfileUpdateArgs(){
        return new String[]{
                "",
                String.valueOf(Constants.DEFAULT_GRADE_LEVEL),
                "0",
                "0",
                "0",
                id,
        };
    }

    public String getStudentProfileId() {
        return (student == null) ? null : student.id;
    }

    public String getTeacherProfileId() {
        return (teacher == null) ? null : teacher.id;
    }

    /**
     * With a student present its soft_grade_level is used even if the JSON omitted it, which
     * leaves the int at 0.
     */
    public String getSoftGrade() {
        String grade = String.valueOf(Constants.DEFAULT_GRADE_LEVEL);

        if(student != null) grade = String.valueOf(student.soft_grade_level);

        return grade;
    }

    /**
     * Returns null, not an empty array, when there are no licenses. Each ContentValues holds only
     * "licenseInsert". Example: id 7, product "p", subscription true, the rest false gives
     * "7__,__p__,__1__,__0__,<start>__,__<end>__,__0__,__0". The four Boolean fields must be
     * present, since unboxing a null in the ternaries throws.
     */
    public ContentValues[] getCVArray_License(){
        if(licenses == null || licenses.isEmpty()) return null;

        ContentValues[] array = new ContentValues[licenses.size()];

        for(int iii=0; iii<licenses.size(); iii++){
            License_ l = licenses.get(iii);
            String str =
                    "" + l.id      +  strSeparator +
                            l.product            +  strSeparator +
                            (l.isSubscription ? "1" : "0") +  strSeparator +
                            (l.isTrial        ? "1" : "0") +  strSeparator +
                            DateFormatter.convertStringToUTC(l.dateStarts   ) +  strSeparator +
                            DateFormatter.convertStringToUTC(l.dateEnds     ) +  strSeparator +
                            (l.isExpired      ? "1" : "0") +  strSeparator +
                            (l.isActive       ? "1" : "0") ;

            ContentValues cv = new ContentValues();
            cv.put("licenseInsert", str);
            array[iii] = cv;
        }
        return array;
    }

    /**
     * Null-safe, unlike isElementary and isRestricted, which require a non-null student.
     */
    public boolean isLearner() {
        return (student != null && student.learner_signup != null) ? isStringTrue(student.learner_signup) : false;
    }

    public boolean isElementary() {
        return isStringTrue(student.is_elementary);
    }

    public boolean isRestricted() {
        return isStringTrue(student.is_restricted);
    }

    /**
     * Matches "parent" in any letter case; a missing teacher or role gives false.
     */
    public boolean isParent() {
        return (teacher != null && teacher.role != null) ? teacher.role.equalsIgnoreCase("parent") : false;
    }

    public boolean isVerified() {
        return email_verified;
    }

    /**
     * "1" gives true and "0" false. Longer strings are true only for "true" in any case, so "TRUE"
     * is true and "yes" false. Other single characters such as "t" give false.
     */
    public boolean isStringTrue(String str) {
        if (str == null || str.isEmpty())
            return false;
        if (str.length() == 1 && (str.equals("1") || str.equals("0")))
            return Integer.valueOf(str) == 1;
        else if (str.length() > 1 )
            return str.toLowerCase().equals("true");
        return false;
    }

    @Override
    public String toString() {
        // Returns an empty string rather than Object's default class-and-hash text.
        return "";
    }

    class Address {

        public String address1;
        public String address2;
        public String address3;
        public String city;
        public String attn;
        public String id;
        public String state;
        public String zip_code;
        public String country;
    }

    class Social_auth {
        public String provider;
        public String uid;
    }

    class License {
        /**
         * The JSON key is the Java keyword "class", which cannot be a field name, so it is mapped
         * to class_lic.
         */
        @SerializedName("class")
        public String class_lic;
        public String date_trial_starts;
        public boolean is_active;
        public String type;
        public String date_trial_ends;
        public boolean is_expired;
        public String date_subscription_ends;
        public String date_subscription_starts;
        public String date_modified;
    }

    public class Teacher {
        public String id;
        public String validation_state;
        public String user_id;
        public School school;
        public String role;
        public String secondary_role;
        public boolean is_school_admin;
    }

    /**
     * Its flags are Strings, read through isStringTrue, so "1", "0", "true" and "false" all work.
     */
    public class Student {
        public int user_id;
        public String learner_signup;
        public int soft_grade_level;
        public String id;
        public String is_restricted;
        public String is_elementary;
    }

    class School {

        public String id;
        public String name;
        public String nces_school_id;
        public String nces_district_id;
        public String [] email_domains;
        public Address address;
        public boolean is_valid;
    }

    @SerializedName("licensed_content_bundles")
    @Expose
    public List<Object> licensedContentBundles = null;
    @SerializedName("licenses")
    @Expose
    public List<License_> licenses = null;

    /**
     * Boxed types let absent keys stay null instead of defaulting to false or 0.
     */
    public class License_ {

        @SerializedName("date_ends")
        @Expose
        public String         dateEnds;
        @SerializedName("is_subscription")
        @Expose
        public Boolean         isSubscription;
        @SerializedName("product")
        @Expose
        public String         product;
        @SerializedName("date_starts")
        @Expose
        public String         dateStarts;
        @SerializedName("district_ids")
        @Expose
        public List<Integer> districtIds = null;
        @SerializedName("content_bundle_ids")
        @Expose
        public List<Object>  contentBundleIds = null;
        @SerializedName("id")
        @Expose
        public Integer         id;
        @SerializedName("is_trial")
        @Expose
        public Boolean         isTrial;
        @SerializedName("text_set_ids")
        @Expose
        public List<Integer> textSetIds = null;
        @SerializedName("school_ids")
        @Expose
        public List<Integer> schoolIds = null;
        @SerializedName("is_active")
        @Expose
        public Boolean         isActive;
        @SerializedName("is_expired")
        @Expose
        public Boolean         isExpired;

    }
}
