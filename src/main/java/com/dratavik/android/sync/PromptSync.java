/*
 * Keeps constructed-response prompts and answers in step between the server and the local
 * provider. sync() pulls prompts changed since the stored sync date and saves a new date. On
 * MyApp.mExecutorService it sorts them into inserts and updates against stored ids, rewrites each
 * prompt's article links and hands article ids to MyApp.updateOfflinePrompt. sync(body,
 * responseId, dateCompleted) posts one answer and stores the server's ids, and syncTeacherPrompt
 * posts a prompt and reruns sync(). Outcomes go out as local msg_sync broadcasts carrying a
 * msg_state number.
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.Prompt;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PromptSync {
    private final static String TAG = PromptSync.class.getSimpleName();
    private final Context mContext;
    /**
     * Read once in the constructor, so a profile change after construction is not seen. It fills
     * the studentId column of answers saved by the answer sync.
     */
    private final String studentId;

    public PromptSync(Context context) {
        mContext = context;
        studentId = AccountUtils.getProfileId(mContext);
    }

    public void sync() {
        String syncPromptDate = AccountUtils.getSyncPromptDate(mContext);
        // A missing or empty stored date becomes the epoch, so a first sync asks the server for
        // every prompt modified since 1970.
        if(syncPromptDate == null||syncPromptDate.isEmpty()) syncPromptDate = "1970-01-01 00:00:00";

        final String url = buildUrl(syncPromptDate);

        Log.d(TAG, url);

        final RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<Prompt[]> gsonRequest = new GsonRequest<>(url, Prompt[].class, MyApp.getHeader(),
                new Response.Listener<Prompt[]>() {
                    @Override
                    public void onResponse(final Prompt[] prompts) {
                        // The new sync date is saved as soon as any reply arrives, even an empty
                        // one, so the next call asks only for prompts modified after this moment.
                        // A failed request leaves the old date in place.
                        final String serverDate = DateFormatter.getTimestamp0();
                        AccountUtils.setSyncPromptDate(mContext, serverDate);
                        if(prompts == null || prompts.length < 1)
                            return;

                        MyApp.mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                //prompt

                                Uri destUri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                // Passes the SELECT as the selection string to the getList URI and
                                // gathers every stored prompt id into existingPrompts, which
                                // decides insert versus update below.
                                Cursor cursor = mContext.getContentResolver().query(destUri, null,
                                        "SELECT constructedResponsePromptId FROM ConstructedResponsePrompt", null, null);

                                HashSet<String> existingPrompts = new HashSet<>();
                                // A cursor with no rows leaves the set empty, so every prompt in
                                // the reply becomes an insert.
                                if (cursor != null && cursor.getCount() > 0) {
                                    do {
                                        String id = cursor.getString(cursor
                                                .getColumnIndex("constructedResponsePromptId"));
                                        existingPrompts.add(id);
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();

                                // build ArrayList of ContentValues and Insert / bulkInsert Database
                                ArrayList<ContentValues> cvsInsert = new ArrayList<>();
                                ArrayList<ContentValues> cvsUpdate = new ArrayList<>();
                                for (Prompt prompt :
                                        prompts) {
                                    // A prompt whose id is already stored becomes an update. New
                                    // ids join the set as they are met, so a duplicate in the same
                                    // reply is inserted once and then updated. For a reply [P, P]
                                    // with nothing stored, the first P goes to cvsInsert and the
                                    // second to cvsUpdate.
                                    if(existingPrompts.contains(prompt.id)) {
                                        ContentValues values = new ContentValues();
                                        // Update and insert arguments both take serverDate, so
                                        // every row written by one sync carries the same timestamp
                                        // as the saved sync date.
                                        values.put("promptUpdate", prompt.getUpdateArgs(serverDate));

                                        cvsUpdate.add(values);
                                    } else {
                                        existingPrompts.add(prompt.id);

                                        ContentValues values = new ContentValues();
                                        values.put("promptInsert", prompt.getInsertArgs(serverDate));

                                        cvsInsert.add(values);
                                    }
                                }
                                // Inserts are sent before updates, so an update for a duplicate id
                                // from the same reply finds its row already written.
                                if(!cvsInsert.isEmpty()) {
                                    destUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    mContext.getContentResolver().bulkInsert(destUri, cvsInsert.toArray(new ContentValues[cvsInsert.size()]));
                                }
                                if(!cvsUpdate.isEmpty()) {
                                    destUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    mContext.getContentResolver().bulkInsert(destUri, cvsUpdate.toArray(new ContentValues[cvsUpdate.size()]));
                                }

                                //article offline list
                                destUri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
                                // Ids in this set are compared against each prompt's article ids
                                // in the loop below.
                                cursor = mContext.getContentResolver().query(
                                        destUri, null,
                                        "SELECT articleId FROM ConstructedResponsePromptArticles", null, null);
                                HashSet<String> offlineArticles = new HashSet<String>();
                                if (cursor != null && cursor.getCount() > 0) {
                                    do {
                                        offlineArticles
                                                .add(cursor.getString(cursor.getColumnIndex("articleId")));
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();

                                // Both lists are cleared for reuse now that the prompt rows are
                                // written. The loop below adds each article link row to cvsUpdate.
                                cvsUpdate.clear();
                                cvsInsert.clear();
                                for (Prompt prompt : prompts) {
                                    // Every prompt yields its article link rows under the key
                                    // promptArticleUpdate, whether or not its articles are already
                                    // known. The check only decides whether the prompt's article
                                    // ids join offlineArticles. With stored {a1}, a prompt with
                                    // [a1, a2] is not fully contained, so the set becomes {a1,
                                    // a2}.
                                    if (offlineArticles.containsAll(Arrays.asList(prompt.articles))) {
                                        for(String strArg : prompt.getArticleUpdateArgs(serverDate)) {
                                            ContentValues values = new ContentValues();
                                            values.put("promptArticleUpdate", strArg);

                                            cvsUpdate.add(values);
                                        }
                                    } else {
                                        // The set grows with every prompt's article ids, so after
                                        // this loop it holds stored ids and all ids in this reply.
                                        offlineArticles.addAll(Arrays.asList(prompt.articles));
                                        for(String strArg : prompt.getArticleUpdateArgs(serverDate)) {
                                            ContentValues values = new ContentValues();
                                            values.put("promptArticleUpdate", strArg);

                                            cvsUpdate.add(values);
                                        }
                                    }
                                }
                                // The set holds the stored article ids plus those of this reply,
                                // not just new ones. So the whole set is handed on whenever
                                // anything is stored or received.
                                if(!offlineArticles.isEmpty()) {
                                    // download article for offline prompt question
                                    MyApp.updateOfflinePrompt(offlineArticles);
                                }
                                if(!cvsInsert.isEmpty()) {
                                    destUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    mContext.getContentResolver().bulkInsert(destUri, cvsInsert.toArray(new ContentValues[cvsInsert.size()]));
                                }
                                if(!cvsUpdate.isEmpty()) {
                                    destUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                    mContext.getContentResolver().bulkInsert(destUri, cvsUpdate.toArray(new ContentValues[cvsUpdate.size()]));
                                }

                                if(AccountUtils.getUserRole(mContext) == AccountUtils.ROLE_TEACHER) {
                                    // role 2 only: notify listeners that the sync is done
                                    Intent intent = new Intent("msg_sync");
                                    intent.putExtra("msg_state", 7);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        );
        gsonRequest.setShouldCache(false);
        queue.add(gsonRequest);
    }

    /**
     * Parses article_id, text, classroom_id and date_modified out of the JSON body before sending.
     * If any is missing, the JSONException is logged and nothing is posted. The parsed values are
     * final so the listeners can use them in the local write.
     */
    public void sync(String body, String responseId, final String dateCompleted) {
        String url;

        final String articleId;
        final String answerBody;
        final String classroomId;
        final String dateModified;

        try {
            JSONObject obj = new JSONObject(body);
            articleId = obj.get("article_id").toString();
            answerBody = obj.get("text").toString();
            classroomId = obj.get("classroom_id").toString();
            dateModified = obj.get("date_modified").toString();
        } catch (JSONException e) {
            Log.e(TAG, "error with jsonstring");
            e.printStackTrace();
            return;
        }

        // With no responseId the answer is posted to the collection URL ending in a slash. With
        // one, such as 57, the id is appended, giving .../constructedresponseanswer/57.
        if(responseId == null || responseId.isEmpty())
            url = "https://api.articlehub.example/v1/constructedresponseanswer/";
        else
            url = "https://api.articlehub.example/v1/constructedresponseanswer/" + responseId;

        Log.d(TAG, url);
        Log.d(TAG, body);

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<postResponse> gsonRequest = new GsonRequest<>(Request.Method.POST, url, postResponse.class, MyApp.getHeader(), body,
                new Response.Listener<postResponse>() {
                    @Override
                    public void onResponse(final postResponse post) {
                        Log.d(TAG, "onResponse");
                        Uri destUri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                        // There are thirteen arguments. The first ten fill the value columns, with
                        // dateModified used for both dateCreated and dateModified and synchStatus
                        // "0". The last two pick the row whose mConstructedResponseAnswerId is
                        // carried over. The classroom here comes from the server reply, not from
                        // the parsed body.
                        String[] strArgs = new String[]{
                                post.id,
                                post.prompt_id,
                                answerBody,
                                dateModified,
                                dateModified,
                                dateCompleted,
                                articleId,
                                post.classroom_id,
                                studentId,
                                "0",
                                //where
                                articleId,
                                post.classroom_id
                        };
                        Log.d(TAG, "upload " + Arrays.toString(strArgs));
                        // INSERT OR REPLACE with a subselect keeps the local
                        // mConstructedResponseAnswerId. It is copied from the existing row with
                        // the same article and classroom and the highest
                        // constructedResponseAnswerId, or becomes NULL when no such row exists.
                        Cursor cursor = mContext.getContentResolver().query(destUri, null,
                                "INSERT OR REPLACE INTO ConstructedResponseAnswer (constructedResponseAnswerId, " +
                                        "constructedResponsePromptId, " +
                                        "text, " +
                                        "dateCreated, " +
                                        "dateModified, " +
                                        "dateCompleted, " +
                                        "articleId, " +
                                        "classroomId, " +
                                        "studentId, " +
                                        "synchStatus,  " +
                                        "mConstructedResponseAnswerId) " +
                                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                        "(SELECT mConstructedResponseAnswerId FROM ConstructedResponseAnswer " +
                                        "WHERE articleId = ? AND classroomId = ? " +
                                        "ORDER BY constructedResponseAnswerId DESC LIMIT 1" +
                                        "))", strArgs, null);
                        cursor.close();

                        // A non-empty dateCompleted marks a submission: the article is recorded
                        // with MyApp.addWriteSubmitted and msg_state 7 is broadcast. A draft save
                        // broadcasts 12 instead.
                        if(dateCompleted != null && !dateCompleted.isEmpty()) {
                            MyApp.addWriteSubmitted(articleId);
                            Intent intent = new Intent("msg_sync");
                            intent.putExtra("msg_state", 7);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("msg_sync");
                            intent.putExtra("msg_state", 12);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, error.toString());
                        if (articleId != null && classroomId != null) {
                            // remove submission draft from local database when sync failed
                            Uri destUri = Uri.parse("content://com.dratavik.android.dbprovider/insertUpdate");
                            String[] strArgs = new String[]{
                                    //where
                                    articleId,
                                    classroomId
                            };
                            Log.d(TAG, "storeDB " + Arrays.toString(strArgs));
                            // Only rows with synchStatus 1 are removed, so an answer row already
                            // written with synchStatus 0 by an earlier success survives the
                            // failure.
                            Cursor cursor = mContext.getContentResolver().query(destUri, null,
                                    "DELETE FROM ConstructedResponseAnswer " +
                                            "WHERE articleId = ? AND classroomId = ? AND synchStatus = 1",
                                    strArgs, null);
                            cursor.close();
                        }

                        // The failure states follow the same split as success: 8 for a submission,
                        // 13 for a draft save.
                        if(dateCompleted != null && !dateCompleted.isEmpty()) {
                            Intent intent = new Intent("msg_sync");
                            intent.putExtra("msg_state", 8);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("msg_sync");
                            intent.putExtra("msg_state", 13);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                }
        );
        gsonRequest.setShouldCache(false);
        // Sets a 30-second timeout and zero retries, so Volley does not send a timed-out POST a
        // second time.
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        queue.add(gsonRequest);
    }

    /**
     * Posts a prompt body, as a new prompt when id is empty or to prompt/<id> otherwise. Success
     * reruns sync(), which fetches prompts modified since the stored date and, for a teacher
     * account, broadcasts msg_state 7 when done. Failure broadcasts 8 without touching the
     * database.
     */
    public void syncTeacherPrompt(String body, String id) {
        String url;

        if(id == null || id.isEmpty())
            url = "https://api.articlehub.example/v1/prompt/";
        else
            url = "https://api.articlehub.example/v1/prompt/" + id;

        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        GsonRequest<postPromptResponse> gsonRequest = new GsonRequest<>(Request.Method.POST, url, postPromptResponse.class, MyApp.getHeader(), body,
                new Response.Listener<postPromptResponse>() {
                    @Override
                    public void onResponse(final postPromptResponse post) {
                        Log.d(TAG, "onResponse");

                        sync();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, error.toString());

                        Intent intent = new Intent("msg_sync");
                        intent.putExtra("msg_state", 8);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
        );
        gsonRequest.setShouldCache(false);
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        queue.add(gsonRequest);
    }

    private String buildUrl(String lastSync) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.articlehub.example")
                .appendPath("v1")
                .appendPath("prompt")
                .appendQueryParameter("include_default_prompts","false")
                .appendQueryParameter("modified_since", lastSync);
        return builder.build().toString();
    }

    /**
     * Gson fills these fields by matching JSON keys to field names. The success listener reads
     * only id, prompt_id and classroom_id.
     */
    class postResponse {
        String id;
        String text;
        String date_created;
        String date_modified;
        String date_completed;
        String classroom_id;
        String prompt_id;
    }

    /**
     * Parsed from the prompt POST reply. The listener in syncTeacherPrompt ignores its contents
     * and only reruns sync().
     */
    class postPromptResponse {
        String id;
        String text;
        String date_created;
        String date_modified;

        Teacher teacher;

        String getTeacherId() {
            return teacher.id;
        }

        class Teacher {
            String id;
        }
    }
}
