/*
 * Downloads the assigned article headers for a set of classrooms, stores them as assignment rows,
 * and starts header syncs for headers not yet stored. The user role chooses the query: students
 * ask only for changes since the stored sync date, while other roles always refetch everything
 * with stats. On MyApp's executor, the response is split into inserts and updates by comparing
 * against stored ids, and both lists are bulk-written. MyApp.isSyncUserInProgress is raised before
 * the request and cleared on every shown outcome, each of which also broadcasts msg_sync locally.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.Assignment;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Fetch and store all assignied articles for the given classrooms.
 */
public class AssignmentSync {
	static int syncImgSize = 640;

	private final Context mContext;

	private static final String TAG = AssignmentSync.class.getSimpleName();

	public AssignmentSync(Context context) {
		mContext = context;
	}

	/**
	 * Fetch, parse, and store all assigned articles for the given classrooms.
	 */
	public void sync(final String strClassroomIds, final String user_id) {
		// A null or empty stored date falls back to the epoch, which makes a first student sync a
		// full one.
		String lastSyncDate = AccountUtils.getSyncAssignmentDate(mContext);

		if (lastSyncDate == null || lastSyncDate.isEmpty()) {
			lastSyncDate = "1970-01-01 00:00:00";
		}
		String url = "";

		int userRole = AccountUtils.getUserRole(mContext);
		// Non-student roles ignore lastSyncDate and pass addParams true, so their request always
		// covers everything and adds include=stats.
		if (userRole == AccountUtils.ROLE_STUDENT) {
			url = buildUrl(strClassroomIds, lastSyncDate, false);
		} else {
			url = buildUrl(strClassroomIds, "1970-01-01 00:00:00", true);
		}
		Log.d(TAG, url);

		// Raised before queuing. The empty-response branch, the executor task and the error
		// listener each reset it, so it reads true until one of them runs.
		MyApp.isSyncUserInProgress = true;
		final RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

		final GsonRequest gsonRequest = new GsonRequest<Assignment[]>(url, Assignment[].class, MyApp.getHeader(),
				new Response.Listener<Assignment[]>() {
					@Override
					public void onResponse(final Assignment[] assignments) {
						// The sync date is taken when a response arrives and stored only once the
						// data is written, so a failure during the write is refetched on the next
						// incremental sync.
						final String timestamp0 = DateFormatter.getTimestamp0();

						// Nothing is written, but the sync date still advances and the same
						// completion broadcast goes out as after a write.
						if (assignments == null || assignments.length < 1) {
							AccountUtils.setSyncAssignmentDate(mContext, timestamp0);
							MyApp.isSyncUserInProgress = false;
							Intent intent = new Intent("msg_sync");
							intent.putExtra("msg_state", 17);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							return;
						}

						MyApp.mExecutorService.execute(new Runnable() {
							@Override
							public void run() {
								final String URI = "content://com.dratavik.android.dbprovider";
								Uri methodUri = Uri.parse(URI + "/getList");
								// Raw SQL travels in the selection argument of the getList URI.
								// The ids already stored decide between update and insert below.
								Cursor cursor = mContext.getContentResolver().query(methodUri, null,
										"SELECT assignmentId FROM Assignments", null, null);
								HashSet<String> setIds = new HashSet<>();
								if (cursor != null && cursor.getCount() > 0) {
									do {
										setIds.add(cursor.getString(cursor.getColumnIndex("assignmentId")));
									} while (cursor.moveToNext());
								}
								cursor.close();

								ArrayList<ContentValues> arrListInsert = new ArrayList<ContentValues>();
								ArrayList<ContentValues> arrListUpdate = new ArrayList<ContentValues>();

								HashSet<String> setHeaders = new HashSet<String>();
								for (Assignment l : assignments) {
									// Each new id is added to setIds, so a repeated id later in
									// the same response goes to the update list. For example, two
									// entries with id "7" and no stored "7" give one insert
									// followed by one update.
									if (setIds.contains(l.id)) {
										ContentValues cv = new ContentValues();
										cv.put("assignmentUpdate", l.getUpdatArgs(user_id, "0"));
										arrListUpdate.add(cv);
									} else {
										setIds.add(l.id);
										ContentValues cv = new ContentValues();
										cv.put("assignmentInsert", l.getInsertArgs(user_id, "0"));
										arrListInsert.add(cv);
									}
									// Every assignment's header id is collected, then pruned below
									// to those with no ArticleHeaders row.
									setHeaders.add(l.header.id);
								}

								// drop headers that already exist
								Cursor cursorH = mContext.getContentResolver().query(methodUri, null,
										"SELECT articleHeaderId FROM ArticleHeaders", null, null);

								if (cursorH != null && cursorH.getCount() > 0) {
									do {
										String headerId = cursorH
												.getString(cursorH.getColumnIndex("articleHeaderId"));
										if (setHeaders.contains(headerId)) {
											setHeaders.remove(headerId);
										}
									} while (cursorH.moveToNext());
								}
								cursorH.close();

								// sync article by header ids
								if (!setHeaders.isEmpty()) {
									Log.d(TAG, "setHeaders size " + setHeaders.size());
									final ArticleHeaderSync iArticleHeaderSync = new ArticleHeaderSync(mContext);
									iArticleHeaderSync.fetch(setHeaders);
								}

								if (!arrListInsert.isEmpty()) {
									Uri methodUri2 = Uri
											.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdateAssignment");
									ContentValues[] cvArray = new ContentValues[arrListInsert.size()];
									cvArray = arrListInsert.toArray(cvArray);
									mContext.getContentResolver().bulkInsert(methodUri2, cvArray);
								}

								// Inserts are sent before updates, both to
								// bulkInsertUpdateAssignment. The row key, assignmentInsert or
								// assignmentUpdate, is the only difference between them.
								if (!arrListUpdate.isEmpty()) {
									Uri methodUri2 = Uri
											.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdateAssignment");
									ContentValues[] cvArray = new ContentValues[arrListUpdate.size()];
									cvArray = arrListUpdate.toArray(cvArray);
									mContext.getContentResolver().bulkInsert(methodUri2, cvArray);
								}

								AccountUtils.setSyncAssignmentDate(mContext, timestamp0);

								Intent intent = new Intent("msg_sync");
								intent.putExtra("msg_state", 17);
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
								MyApp.isSyncUserInProgress = false;
							}
						});
					}
				}, new Response.ErrorListener() {
					// The sync date is left unchanged on failure, so the next student sync repeats
					// the same window. The broadcast and flag reset match the success path.
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, error.toString());

						Intent intent = new Intent("msg_sync");
						intent.putExtra("msg_state", 17);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						MyApp.isSyncUserInProgress = false;
					}
				});
		// Caching is off so every sync reaches the server. A 30-second timeout with zero retries
		// sends a single timeout straight to the error listener.
		gsonRequest.setShouldCache(false);
		gsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(gsonRequest);
	}

	/**
	 * get_hidden=true is always sent; addParams only adds include=stats.
	 */
	private String buildUrl(String classroom_ids, String date_modified, boolean addParams) {
		final Uri.Builder builder = new Uri.Builder().scheme("https").authority("api.service.example").appendPath("v1")
				.appendPath("article-header-classroom").appendQueryParameter("classroom_ids", classroom_ids)
				.appendQueryParameter("date_modified", date_modified).appendQueryParameter("get_hidden", "true");

		if (addParams) {
			builder.appendQueryParameter("include", "stats");
		}

		return builder.build().toString();
	}

	private String getDateInit() {
		return null;
	}

	private String getDateModified() {
		return null;
	}

}
