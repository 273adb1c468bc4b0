/*
 * Fetches every classroom, archived ones included, and mirrors the list into the local Classrooms
 * and ClassroomsTeachers tables through the app's content provider. sync() queues one uncached
 * Volley GET. If the server returns no classrooms, the success listener clears local classrooms
 * itself; otherwise it hands the array to MyApp.mExecutorService. That background task first
 * starts AssignmentSync with the joined classroom ids, then deletes local classrooms the server no
 * longer lists, then bulk-writes inserts and updates, and finally does the same insert-or-update
 * split for teacher rows. Failures are only logged, so local data stays as it was.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.Classroom;
import com.dratavik.android.util.AccountUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class ClassroomSync {
    private static final String TAG = ClassroomSync.class.getSimpleName();
    /**
     * Used for preferences, the content resolver and the request queue; both listeners and the
     * background task still read it after sync() has returned.
     */
    private final Context mContext;

    public ClassroomSync(Context context) {
        mContext = context;
    }

    public void sync() {
        String url = "https://api.dratavik.com/v1/classroom?hide_archived=false";
        Log.d(TAG, url);
        // The shared queue is looked up with the application context rather than with mContext
        // itself.
        RequestQueue queue = MySingleton.getInstance(this.mContext.getApplicationContext()).getRequestQueue();

        // Request a jsonObjectGSON response from the provided URL.
        GsonRequest<Classroom[]> jsonObjReq =
                new GsonRequest<Classroom[]>(url, Classroom[].class, MyApp.getHeader(), new Response.Listener<Classroom[]>() {
                    @Override
                    public void onResponse(final Classroom[] classrooms) {
                        // Null and an empty array are handled the same way: the user is marked
                        // with ROLE_DETAIL_NOCLASSROOM, the hidden-article header set is reset to
                        // empty, and every classroom row is deleted. This branch runs on the
                        // listener thread and leaves ClassroomsTeachers and assignments untouched.
                        if (classrooms == null || classrooms.length < 1) {
                            AccountUtils.setUserRoleDetail(mContext, AccountUtils.ROLE_DETAIL_NOCLASSROOM);
                            AccountUtils.setHiddenArticleHeaderSet(mContext, new HashSet<String>());
                            // remove all classes from DB
                            Log.d(TAG, "remove all classes");
                            Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                            // The DELETE statement travels as the selection argument of a query on
                            // the insertUpdate URI, and the returned cursor is closed at once.
                            Cursor c = mContext.getContentResolver().query(uri, null, "DELETE FROM Classrooms", null, null);
                            assert c != null;
                            c.close();
                            return;
                        }
                        // set role in shared preferences
                        AccountUtils.setUserRoleDetail(mContext, 1);
                        // Everything from here on runs on the executor rather than the listener
                        // thread; classrooms is final so that the Runnable can read it.
                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Joins the server ids with ", " so AssignmentSync gets a single
                                // list. For ids 4, 9 and 12, idNum is 2, the loop adds "4, " and
                                // "9, ", and the last id is appended bare, giving "4, 9, 12". With
                                // one classroom the loop is skipped and the string is just that
                                // id. The non-empty check above keeps classrooms[idNum] in range.
                                String classroomIds = "";
                                int idNum = classrooms.length - 1;
                                int i = 0;
                                while (i < idNum) {
                                    classroomIds += String.valueOf(classrooms[i].id) + ", ";
                                    i++;
                                }
                                classroomIds += String.valueOf(classrooms[idNum].id);
                                String userId = AccountUtils.getUserId(mContext);
                                // Sync new assignments
                                AssignmentSync assignmentSync = new AssignmentSync(mContext);
                                // Assignments are synced before the classroom table is changed,
                                // and they use the server's id list rather than the local one.
                                assignmentSync.sync(classroomIds, userId);
                                // get list of classroom ids in DB
                                Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                String sql = "SELECT classroomId FROM Classrooms";
                                // Loads the classroom ids already stored. This set decides both
                                // which local rows are stale and whether each server classroom
                                // becomes an update or an insert.
                                Cursor c = mContext.getContentResolver().query(uri, null, sql, null, null);
                                HashSet<String> classroomIdSet = new HashSet<>();
                                if (c != null) {
                                    if (c.getCount() > 0) {
                                        do {
                                            classroomIdSet.add(c.getString(c.getColumnIndex("classroomId")));
                                        } while (c.moveToNext());
                                    }
                                }
                                c.close();
                                //////////////// delete classrooms from DB not in server classrooms //////////////////////////
                                HashSet<String> assignmentIdSet = new HashSet<>();
                                for (Classroom si : classrooms)
                                    assignmentIdSet.add(si.id);
                                if (classroomIdSet != null && !classroomIdSet.isEmpty()) {
                                    for (String idInDbSet : classroomIdSet) {
                                        if (!assignmentIdSet.contains(idInDbSet)) {
                                            // remove from DB
                                            Log.d(TAG, "remove from class");
                                            Uri uriClose = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                                            String[] idInDb = {String.valueOf(idInDbSet)};
                                            // Each stale classroom gets its own DELETE, with the
                                            // id bound as a parameter rather than spliced into the
                                            // SQL.
                                            Cursor cc = mContext.getContentResolver().query(uriClose, null, "DELETE FROM Classrooms WHERE classroomId = ?", idInDb, null);
                                            assert cc != null;
                                            cc.close();
                                        }
                                    }
                                }
                                ////////////////// insert/update \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
                                ArrayList<ContentValues> cvListInsert = new ArrayList<>();
                                ArrayList<ContentValues> cvListUpdate = new ArrayList<>();
                                for (Classroom classroom : classrooms) {
                                    // Ids already in the database become rows under the key
                                    // "classroomUpdate", and all others become rows under
                                    // "classroomInsert". Adding each new id to classroomIdSet
                                    // means a repeated id in one reply, such as two entries for id
                                    // 7, yields one insert followed by one update rather than two
                                    // inserts.
                                    if (classroomIdSet.contains(classroom.id)) { // UPDATE
                                        ContentValues cv = new ContentValues();
                                        cv.put("classroomUpdate", classroom.getUpdatArgs(userId, false));
                                        cvListUpdate.add(cv);
                                    } else { // INSERT
                                        classroomIdSet.add(classroom.id);
                                        ContentValues cv = new ContentValues();
                                        cv.put("classroomInsert", classroom.getInsertArgs(userId, false));
                                        cvListInsert.add(cv);
                                    }
                                }
                                // Both batches go to the same bulkInsertUpdateClassroom URI and
                                // are told apart only by their ContentValues key. Inserts are sent
                                // before updates, and an empty batch sends nothing.
                                if (!cvListInsert.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdateClassroom");
                                    ContentValues[] cvArrayInsert = cvListInsert.toArray(new ContentValues[cvListInsert.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayInsert);
                                }
                                if (!cvListUpdate.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdateClassroom");
                                    ContentValues[] cvArrayUpdate = cvListUpdate.toArray(new ContentValues[cvListUpdate.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayUpdate);
                                }
                                ////////////////    TEACHERS TABLE  ///////////////////////////
                                HashSet<String> classroomIdSetTeacher = new HashSet<>();
                                uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                sql = "SELECT classroomId FROM ClassroomsTeachers";
                                // Teacher rows are keyed by the classroom id as a string, like the
                                // classroom set above.
                                c = mContext.getContentResolver().query(uri, null, sql, null, null);
                                if (c != null) {
                                    if (c.getCount() > 0) {
                                        do {
                                            classroomIdSetTeacher.add(c.getString(c.getColumnIndex("classroomId")));
                                        } while (c.moveToNext());
                                    }
                                }
                                c.close();
                                // The two lists are reused, so they are cleared to keep the
                                // classroom rows already sent out of the teacher batches.
                                cvListInsert.clear();
                                cvListUpdate.clear();
                                for (Classroom classroom : classrooms) {
                                    String classroomId = classroom.getClassroomId();
                                    // A classroom that gives no id here produces neither an insert
                                    // nor an update in ClassroomsTeachers.
                                    if (classroomId != null) { // null if no teacher id for classroom
                                        if (classroomIdSetTeacher.contains(classroomId)) { // UPDATE
                                            ContentValues cv = new ContentValues();
                                            cv.put("classroomTeacherUpdate", classroom.getTeacherUpdatArgs());
                                            cvListUpdate.add(cv);
                                        } else { // INSERT
                                            classroomIdSetTeacher.add(classroomId);
                                            ContentValues cv = new ContentValues();
                                            cv.put("classroomTeacherInsert", classroom.getTeacherInsertArgs());
                                            cvListInsert.add(cv);
                                        }
                                    }
                                }
                                // Teacher rows use the general bulkInsertUpdate URI, keyed
                                // "classroomTeacherInsert" or "classroomTeacherUpdate", with
                                // inserts again sent first.
                                if (!cvListInsert.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    ContentValues[] cvArrayInsert = cvListInsert.toArray(new ContentValues[cvListInsert.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayInsert);
                                }
                                if (!cvListUpdate.isEmpty()) {
                                    Uri insertUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    ContentValues[] cvArrayUpdate = cvListUpdate.toArray(new ContentValues[cvListUpdate.size()]);
                                    mContext.getContentResolver().bulkInsert(insertUri, cvArrayUpdate);
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On error only the message is logged: no local rows are cleared and no
                        // follow-up request is queued here.
                        Log.e(TAG, volleyError.toString());
                    }
                });
        // Add the request to the RequestQueue.
        jsonObjReq.setShouldCache(false);
        // Caching is turned off just before queuing, so each sync asks the server again instead of
        // reusing a stored response.
        queue.add(jsonObjReq);
    }
}
