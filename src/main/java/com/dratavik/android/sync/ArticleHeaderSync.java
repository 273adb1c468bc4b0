/*
 * Downloads article headers as JSON through Volley and GsonRequest, then writes each header into
 * the app's content provider with bulk inserts, together with its subjects, articles, quizzes,
 * quiz questions, choices and texture rows. sync requests one header by locale path. When the
 * context is an ArticleActivity, sync also posts the like count, like status and recommended ids
 * to that activity's UI thread before storing. fetch splits a set of header ids into comma-joined
 * batches of Constants.numFetchHeaderPerReq and requests them as a chain: each non-empty response
 * starts a thread that queues the next batch and then stores its own. Both paths also start an
 * ArticleQuestionSync, and the static syncImgSize set by the constructor goes into every URL.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.ArticleHeader;
import com.dratavik.android.util.Constants;
import com.dratavik.android.util.RandomUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ArticleHeaderSync {
    private static final String TAG = ArticleHeaderSync.class.getSimpleName();
    private final Context mContext;

    /**
     * Static, so it is shared by every instance, and each constructor call overwrites it with the
     * resource value; 640 only applies until the first instance is built.
     */
    static int syncImgSize = 640;  // Size of Image to Retrieve

    /**
     * The context is used for the request queue, the content resolver and local broadcasts. If it
     * is an ArticleActivity, responses also update that screen.
     */
    public ArticleHeaderSync(Context context) {
        mContext = context;
        syncImgSize = context.getResources().getInteger(R.integer.sync_img_size);
    }

    /**
     * Queues a single-header request for the locale path and starts the question sync at once,
     * without waiting for the response. lang and offline are not read here, and the method returns
     * null; results arrive only through the provider and the activity callbacks.
     */
    public String[] sync(String locale, String lang, boolean offline){
        String url = buildUrl(locale, lang);
        Log.d(TAG, url);
        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();
        Response.Listener responseListener = new Response.Listener<ArticleHeader>() {
            @Override
            public void onResponse(final ArticleHeader artilceheader) {

                // A null body leaves the provider and the UI untouched.
                if (artilceheader == null)
                    return;

                // Parsing and provider writes run on the shared executor rather than in the
                // response callback.
                MyApp.mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The like args are read positionally: index 0 is the like count and index
                        // 1 is the like id, both parsed as ints. A non-numeric value throws
                        // NumberFormatException and ends this runnable before anything is stored.
                        final String[] likeArgs = artilceheader.getUpdateLikeArgs();
                        final int likeCount = Integer.valueOf(likeArgs[0]);
                        final int like_id = Integer.valueOf(likeArgs[1]);
                        // Runs only when the sync was created from an ArticleActivity. The updates
                        // are posted to its UI thread because this code is on an executor thread.
                        if (mContext != null && mContext instanceof ArticleActivity) {
                            ((ArticleActivity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ArticleActivity)mContext).updateLikes(likeCount);
                                    ((ArticleActivity)mContext).updateLikeStatus(like_id);
                                    // Fetch Recommended article
                                    ((ArticleActivity)mContext).updateRecommended(artilceheader.recommended_header_ids);
                                }
                            });
                        }
                        // Every provider row for the single insertCurrentHeader call goes into
                        // this list. Each ContentValues holds one key naming the operation. Rows
                        // are added in this order: header, subject delete, subjects, articles,
                        // quizzes, questions, choices.
                        ArrayList<ContentValues> cvs = new ArrayList<>();
                        // len is 1 because this path handles one header, so each loop below runs
                        // exactly once.
                        final int len = 1;
                        HashSet<String> ids = new HashSet<>();
                        for (int i = 0; i < len; i++) {
                            ContentValues cv = new ContentValues();
                            cv.put("insertArticleHeaders", artilceheader.getArticleHeaderArgs());
                            cvs.add(cv);

                            ids.add(String.valueOf(artilceheader.id));
                        }

                        // The header id is recorded as available offline before any provider row
                        // is written.
                        MyApp.addOfflineId(mContext, ids);

                        // The deleteSubjects row carries the header id and is placed ahead of the
                        // insertSubjects rows in the same batch.
                        for(int i = 0; i < len; i++) {
                            ContentValues cv = new ContentValues();
                            cv.put("deleteSubjects", artilceheader.id);
                            cvs.add(cv);
                        }

                        // The subject args of the header are flattened into one list so that each
                        // string gets its own insertSubjects row.
                        ArrayList<String> subjects = new ArrayList<>();
                        for(int i = 0; i < len; i++){
                            String[] args = artilceheader.getSubjectArgs();
                            for(String arg : args){
                                subjects.add(arg);
                            }
                        }

                        for (int i = 0; i < subjects.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertSubjects", subjects.get(i).toString());
                            cvs.add(cv);
                        }

                        // Each article arg string becomes a separate insertArticles row.
                        ArrayList<String> articles = new ArrayList<>();
                        for(int i = 0; i < len; i++){
                            for(String artilce : artilceheader.getArticleArgs()) {
                                articles.add(artilce);
                                artilce.split("__,__");//delete when done
                            }
                        }

                        for (int i = 0; i < articles.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertArticles", articles.get(i).toString());
                            cvs.add(cv);
                        }

                        // Texture rows arrive as ready-made ContentValues and are kept out of cvs,
                        // because they go to a different provider URI.
                        ArrayList<ContentValues> updateTexture = new ArrayList<>();
                        ArrayList<ContentValues> insertTexture = new ArrayList<>();

                        updateTexture.addAll(artilceheader.getArticleTextureDeleteArgs());
                        insertTexture.addAll(artilceheader.getArticleTextureArgs());

                        ArrayList<String> quizzes = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            // Quiz rows are added only when has_quiz is set, while question and
                            // choice args below are collected regardless of that flag.
                            if (artilceheader.has_quiz) {
                                String[] args = artilceheader.getQuizArgs();
                                for (String arg : args) {
                                    quizzes.add(arg);
                                }
                            }
                        }
                        for (int i = 0; i < quizzes.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertQuizzes", quizzes.get(i).toString());
                            cvs.add(cv);
                        }

                        ArrayList<String> quizesQuestions = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            String[] args = artilceheader.getQuizQuestionsArgs();
                            for (String arg : args) {
                                quizesQuestions.add(arg);
                            }
                        }
                        for (int i = 0; i < quizesQuestions.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertQuizQuestions", quizesQuestions.get(i).toString());
                            cvs.add(cv);
                        }

                        ArrayList<String> quizQuestionChoices = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            String[] args = artilceheader.getQuizQuestionChoicesArgs();
                            for (String arg : args) {
                                quizQuestionChoices.add(arg);
                            }
                        }

                        for (int i = 0; i < quizQuestionChoices.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertQuizQuestionChoices", quizQuestionChoices.get(i).toString());
                            cvs.add(cv);
                        }

                        // All header, subject, article and quiz rows are stored in one bulkInsert
                        // call on the insertCurrentHeader URI.
                        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertCurrentHeader");
                        ContentValues[] cvArray = cvs.toArray(new ContentValues[cvs.size()]);
                        mContext.getContentResolver().bulkInsert(uri, cvArray);
                        // Texture delete rows are sent before texture insert rows. Each list is
                        // sent only if it is non-empty.
                        if (!updateTexture.isEmpty()) {
                            Uri uriTexture = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                            ContentValues[] textureArray = updateTexture.toArray(new ContentValues[updateTexture.size()]);
                            mContext.getContentResolver().bulkInsert(uriTexture, textureArray);
                        }

                        if (!insertTexture.isEmpty()) {
                            Uri uriTexture = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                            ContentValues[] textureArray = insertTexture.toArray(new ContentValues[insertTexture.size()]);
                            mContext.getContentResolver().bulkInsert(uriTexture, textureArray);
                        }
                    }
                });
            }
        };

        // Failures are only logged; no UI update happens and no provider row is written.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        };

        GsonRequest rq = new GsonRequest<ArticleHeader>(url, ArticleHeader.class, MyApp.getHeader(), responseListener, errorListener);

        // Caching is turned off, so every call reaches the network. The policy uses a 0 ms initial
        // timeout with Volley's default retry count and backoff multiplier.
        rq.setShouldCache(false);
        int socketTimeOut = 0;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        rq.setRetryPolicy(retryPolicy);
        queue.add(rq);

        // Runs in parallel with the header request, not after it.
        ArticleQuestionSync articleQuestionSync = new ArticleQuestionSync(mContext);
        articleQuestionSync.fetch(locale);

        return null;
    }

    /**
     * Passes articleId 0, so the final batch sends no completion broadcast.
     */
    public String[] fetch(Set<String> headers) {
        return fetch(headers, 0);
    }

    /**
     * Groups ids into URLs of numFetchHeaderPerReq each; the grouping follows the set's iteration
     * order. Example with a batch size of 3 and ids a,b,c,d: i=1 gives "a,", i=2 gives "a,b,", i=3
     * gives "a,b,c" and emits a URL, then i=4 leaves "d,". With an empty set, no header request is
     * made, but the question sync below still runs.
     */
    public String[] fetch(Set<String> headerIds, int articleId) {
        ArrayList<String> urls = new ArrayList<>();
        if(!headerIds.isEmpty()) {
            int i = 1;
            String sublist = "";
            for (String id : headerIds) {
                // The post-increment tests the 1-based position, so every numFetchHeaderPerReq-th
                // id closes a batch without a trailing comma.
                if (i++%Constants.numFetchHeaderPerReq == 0) {
                    sublist += id;
                    urls.add(buildUrl(sublist));
                    sublist = "";
                }
                else {
                    sublist += id + ",";
                }
            }
            // Only a partial last batch remains here. Its trailing comma is cut, so "d," becomes
            // "d" and forms the last URL.
            if (!sublist.isEmpty()){
                sublist = sublist.substring(0, sublist.length()-1);
                urls.add(buildUrl(sublist));
            }
        }

        // Starts the chain at the first URL; each later URL is requested from the previous
        // response's handler.
        if (!urls.isEmpty())
            fetch(urls, 0, articleId);

        // The question sync gets the full id set, independent of how the header requests are
        // split.
        ArticleQuestionSync articleQuestionSync = new ArticleQuestionSync(mContext);
        articleQuestionSync.fetch(headerIds);

        return null;
    }

    public String[] fetch(final ArrayList<String> urls, final int index){
        return fetch(urls, index, 0);
    }

    /**
     * Requests urls.get(index), which throws if index is outside the list. A non-empty response
     * starts a thread that queues index+1 and then stores this batch.
     * MyApp.isSyncArticlesInProgress is cleared here only on an empty response or an error, and
     * either case also ends the chain, so later URLs are not requested.
     */
    public String[] fetch(final ArrayList<String> urls, final int index, final int articleId){
        RequestQueue queue = MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

        Log.d(TAG, urls.get(index));
        Response.Listener responseListener = new Response.Listener<ArticleHeader[]>() {
            @Override
            public void onResponse(final ArticleHeader[] response) {
                // A null or empty array is treated as having no update.
                if(response == null || response.length < 1) {
                    Log.d(TAG, "no update");
                    MyApp.isSyncArticlesInProgress = false;
                    return;
                }

                final int len = response.length;
                // Each batch is stored on a newly created Thread, so this batch's writes can
                // overlap with the next batch's request.
                Thread insertThread = new Thread() {
                    public void run() {
                        // The next batch is requested before this batch is stored, so its network
                        // call overlaps with this batch's provider writes. That recursive call
                        // carries articleId, so only the final batch broadcasts.
                        if (index+1 < urls.size())
                            fetch(urls, index+1, articleId);
                        else
                            Log.d(TAG, "fetch all");
                        // Rows are built as in sync, but across all len headers, and are sent to
                        // the insertHeadersAndArticles URI.
                        ArrayList<ContentValues> cvs = new ArrayList<>();

                        HashSet<String> ids = new HashSet<>();
                        for (int i = 0; i < len; i++) {
                            ContentValues cv = new ContentValues();
                            cv.put("insertArticleHeaders", response[i].getArticleHeaderArgs());
                            cvs.add(cv);

                            ids.add(String.valueOf(response[i].id));

                            // Besides the set-wide question sync in fetch, each stored header
                            // triggers its own question fetch.
                            ArticleQuestionSync articleQuestionSync = new ArticleQuestionSync(mContext);
                            articleQuestionSync.fetch(String.valueOf(response[i].id));
                        }

                        // Ids from the whole batch are recorded as offline in one call.
                        MyApp.addOfflineId(mContext, ids);

                        for(int i = 0; i < len; i++) {
                            ContentValues cv = new ContentValues();
                            cv.put("deleteSubjects", response[i].id);
                            cvs.add(cv);
                        }

                        ArrayList<String> subjects = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            String[] args = response[i].getSubjectArgs();
                            for (String arg : args) {
                                subjects.add(arg);
                            }
                        }

                        for (int i = 0; i < subjects.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertSubjects", subjects.get(i).toString());
                            cvs.add(cv);
                        }

                        ArrayList<String> articles = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            for (String artilce : response[i].getArticleArgs()) {
                                articles.add(artilce);
                                artilce.split("__,__");//delete when done
                            }
                        }

                        for (int i = 0; i < articles.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertArticles", articles.get(i).toString());
                            cvs.add(cv);
                        }

                        // Texture rows from all headers are gathered before any texture write.
                        ArrayList<ContentValues> updateTexture = new ArrayList<>();
                        ArrayList<ContentValues> insertTexture = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            updateTexture.addAll(response[i].getArticleTextureDeleteArgs());
                            insertTexture.addAll(response[i].getArticleTextureArgs());
                        }

                        ArrayList<String> quizzes = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            if (response[i].has_quiz) {
                                String[] args = response[i].getQuizArgs();
                                for (String arg : args) {
                                    quizzes.add(arg);
                                }
                            }
                        }
                        for (int i = 0; i < quizzes.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertQuizzes", quizzes.get(i).toString());
                            cvs.add(cv);
                        }

                        ArrayList<String> quizesQuestions = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            String[] args = response[i].getQuizQuestionsArgs();
                            for (String arg : args) {
                                quizesQuestions.add(arg);
                            }
                        }
                        for (int i = 0; i < quizesQuestions.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertQuizQuestions", quizesQuestions.get(i).toString());
                            cvs.add(cv);
                        }

                        ArrayList<String> quizQuestionChoices = new ArrayList<>();
                        for(int i = 0; i < len; i++) {
                            String[] args = response[i].getQuizQuestionChoicesArgs();
                            for (String arg : args) {
                                quizQuestionChoices.add(arg);
                            }
                        }

                        for (int i = 0; i < quizQuestionChoices.size(); i++){
                            ContentValues cv = new ContentValues();
                            cv.put("insertQuizQuestionChoices", quizQuestionChoices.get(i).toString());
                            cvs.add(cv);
                        }

                        // The texture bulk inserts below run even when their lists are empty,
                        // passing a zero-length array, unlike in sync.
                        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/insertHeadersAndArticles");
                        ContentValues[] cvArray = cvs.toArray(new ContentValues[cvs.size()]);

                        mContext.getContentResolver().bulkInsert(uri, cvArray);
                        Uri uriTexture = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                        ContentValues[] textureArray = updateTexture.toArray(new ContentValues[updateTexture.size()]);
                        mContext.getContentResolver().bulkInsert(uriTexture, textureArray);
                        Uri uriTexture1 = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                        ContentValues[] textureArray1 = insertTexture.toArray(new ContentValues[insertTexture.size()]);
                        mContext.getContentResolver().bulkInsert(uriTexture1, textureArray1);

                        // Broadcasts only when an article id was given and this batch is the last
                        // one. Example: with 2 URLs, index 1 gives 1+1 >= 2, so it sends, while
                        // index 0 does not.
                        if (articleId != 0 && index+1 >= urls.size()) {
                            // A local broadcast with action msg_sync, msg_state 24 and the article
                            // id; only receivers registered with LocalBroadcastManager in this
                            // process get it.
                            Intent intent = new Intent("msg_sync");
                            intent.putExtra("msg_state", 24);
                            intent.putExtra("articleId", articleId);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                };

                insertThread.start();
            }
        };

        // Clears the in-progress flag. Because the chain only advances from a successful response,
        // URLs after this one are not fetched.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                MyApp.isSyncArticlesInProgress = false;
            }
        };

        // Expects a JSON array of headers. Caching is left at Volley's default here, unlike in
        // sync.
        GsonRequest rq = new GsonRequest<>(urls.get(index), ArticleHeader[].class, MyApp.getHeader(), responseListener, errorListener);

        int socketTimeOut = 0;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        rq.setRetryPolicy(retryPolicy);
        queue.add(rq);
        return null;
    }

    /**
     * The locale becomes the path segment after articleheader. lang is not read. Language and
     * story-type filters are fixed and repeated under the "[]" keys.
     */
    private String buildUrl(String locale, String lang) {
        Uri.Builder b = new Uri.Builder();

        final int MAX_INT = Integer.MAX_VALUE;
        int nonce = RandomUtil.grandInt(0, MAX_INT);

            b.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("articleheader")
                .appendPath(locale)
                .appendQueryParameter("image_size", String.valueOf(syncImgSize))
                .appendQueryParameter("include_article_text", "true")
                .appendQueryParameter("include_prompt", "true")
                .appendQueryParameter("include_quizzes", "true")
                .appendQueryParameter("include_recommended", "true")
                .appendQueryParameter("include_translations", "true")
                .appendQueryParameter("text_format", "texture")
                .appendQueryParameter("languages[]", "en")
                .appendQueryParameter("languages[]", "es")
                .appendQueryParameter("story_type[]", "news")
                .appendQueryParameter("story_type[]", "editorial")
                .appendQueryParameter("story_type[]", "biography")
                .appendQueryParameter("story_type[]", "information")
                .appendQueryParameter("total_count", "true");

        // Uri.Builder percent-encodes each path segment and query value when the URI is built.
        return b.build().toString();
    }

    /**
     * Same query flags as the locale variant, but with no locale segment; the comma-joined id list
     * goes into the ids parameter.
     */
    private String buildUrl(String articleIds) {
        Uri.Builder b = new Uri.Builder();

        final int MAX_INT = Integer.MAX_VALUE;
        int nonce = RandomUtil.grandInt(0, MAX_INT);

        // https://api.dratavik.com/v1/articleheader/?ids=49299,49253,49251&include_article_text=true

        b.scheme("https")
                .authority("api.dratavik.com")
                .appendPath("v1")
                .appendPath("articleheader")
                .appendQueryParameter("ids", articleIds)
                .appendQueryParameter("image_size", String.valueOf(syncImgSize))
                .appendQueryParameter("include_article_text", "true")
                .appendQueryParameter("include_prompt", "true")
                .appendQueryParameter("include_quizzes", "true")
                .appendQueryParameter("include_recommended", "true")
                .appendQueryParameter("include_translations", "true")
                .appendQueryParameter("text_format", "texture")
                .appendQueryParameter("languages[]", "en")
                .appendQueryParameter("languages[]", "es")
                .appendQueryParameter("story_type[]", "news")
                .appendQueryParameter("story_type[]", "editorial")
                .appendQueryParameter("story_type[]", "biography")
                .appendQueryParameter("story_type[]", "information")
                .appendQueryParameter("total_count", "true");

        // Uri.Builder's encoding also turns the commas in ids into %2C in the resulting string.
        return b.build().toString();
    }
}
