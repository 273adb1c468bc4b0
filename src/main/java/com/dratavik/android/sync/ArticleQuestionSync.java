/*
 * Downloads the vocabulary questions for a set of article header ids and writes them to the app's
 * content provider. A Volley request on the shared queue returns an ArticleQuestion array. The
 * listener hands that array to MyApp's executor, which turns each question, its word and its
 * choices into ContentValues strings joined by strSeparator. Those rows go to the bulkInsertUpdate
 * URI in three batches: questions, then distinct words, then choices. Failures are only logged.
 */
package com.dratavik.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.provider.ArticleQuestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetch and store vocabulary questions for a group of articles specified by header id
 */
public class ArticleQuestionSync {
    /**
     * Delimiter placed between the fields of each row, so whatever reads the rows must split on
     * the same string. ArticleSync declares its own constant with the same value.
     */
    public static String strSeparator = "__,__";

    private final Context mContext;

    private static final String TAG = ArticleQuestionSync.class.getSimpleName();

    public ArticleQuestionSync(Context context) {
        mContext = context;
    }

    /**
     * An empty set sends no request. Otherwise the ids are joined into one comma-separated string
     * and passed to the String overload.
     */
    public void fetch(Set<String> headerIds) {
        if (headerIds.isEmpty()) {
            return;
        }

        // Set.toString gives the elements in brackets, joined by comma and space, in the set's
        // iteration order. For example {"12","34"} becomes "[12, 34]", and once both brackets are
        // stripped, "12, 34".
        String strArr = headerIds.toString().replaceAll("\\[|\\]", "");
        fetch(strArr);
    }

    /**
     * Fetch and store vocabulary questions, words and choices for a group of articles specified by header id
     */
    public void fetch(String headerIds) {
        // Only null is rejected; an empty string still sends a request with an empty header_ids
        // parameter.
        if (headerIds == null) {
            return;
        }

        String url = buildUrl(headerIds);
        Log.d(TAG, url);

        // The queue comes from MySingleton, looked up with the application context rather than the
        // caller's context.
        final RequestQueue queue =
                MySingleton.getInstance(mContext.getApplicationContext()).getRequestQueue();

        // GsonRequest parses the body straight into ArticleQuestion[] and is given
        // MyApp.getHeader(). Under Volley's default delivery, both listeners run on the main
        // thread.
        final GsonRequest gsonRequest =
                new GsonRequest<ArticleQuestion[]>(url, ArticleQuestion[].class, MyApp.getHeader(),
                        new Response.Listener<ArticleQuestion[]>() {
                            @Override
                            public void onResponse(final ArticleQuestion[] questions) {
                                Log.d(TAG, "onResponse");
                                // A null or empty array writes nothing and leaves stored questions
                                // untouched.
                                if (questions == null || questions.length < 1) {
                                    return;
                                }

                                // Building the rows and making the three blocking bulkInsert calls
                                // happen on MyApp's executor, not on the thread that delivered the
                                // response.
                                MyApp.mExecutorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // All three batches use this one URI; only the
                                        // ContentValues key differs between them.
                                        Uri methodUri = Uri.parse("content://com.dratavik.android.dbprovider/bulkInsertUpdate");
                                        // insert the Questions
                                        ContentValues[] questionsArr = new ContentValues[questions.length];

                                        // insert word
                                        Set<Object> wordsId = new HashSet<>();
                                        // wordsId remembers every word id already queued. A word
                                        // shared by several questions in one response is therefore
                                        // written once, with the article id of the first question
                                        // that carried it.
                                        ArrayList<ContentValues> wordsArrList = new ArrayList<ContentValues>();

                                        // insert choices
                                        ArrayList<ContentValues> choiceArrList = new ArrayList<ContentValues>();

                                        for (int i = 0; i < questions.length; ++i) {
                                            ArticleQuestion question = questions[i];

                                            // questions
                                            ContentValues questionCv = new ContentValues();
                                            // Each question becomes eight fields in this order:
                                            // id, article id, an empty field, display order,
                                            // answer id, text, word id (empty when there is no
                                            // word), and type. For id 5, article 9, order 2,
                                            // answer 11, text "t", no word and type "x", the value
                                            // is "5__,__9__,____,__2__,__11__,__t__,____,__x". A
                                            // null boxed field is appended as the text null.
                                            // Article and answer must be non-null.
                                            StringBuilder columns = new StringBuilder();

                                            columns.append(question.id).append(strSeparator);
                                            columns.append(question.article.id).append(strSeparator);
                                            columns.append("").append(strSeparator);
                                            columns.append(question.displayOrder).append(strSeparator);
                                            columns.append(question.answer.id).append(strSeparator);
                                            columns.append(question.text).append(strSeparator);
                                            columns.append(question.articleWord == null ? "" : question.articleWord.id).append(strSeparator);
                                            columns.append(question.type);
                                            questionCv.put("insertArticleWordQuestions", columns.toString());
                                            questionsArr[i] = questionCv;
                                            // end questions

                                            // word
                                            ArticleQuestion.ArticleWord word = question.articleWord;
                                            if (word != null) {
                                                // A word with a null id is not written as a word
                                                // row, but the question row above still gets "null"
                                                // as its word id.
                                                if (word.id != null && !wordsId.contains(word.id)) {
                                                    wordsId.add(word.id);
                                                    ContentValues wcv = new ContentValues();
                                                    StringBuilder wBuilder = new StringBuilder();

                                                    wBuilder.append(word.id).append(strSeparator);
                                                    wBuilder.append(word.word).append(strSeparator);
                                                    wBuilder.append(word.headword).append(strSeparator);
                                                    wBuilder.append(word.definition).append(strSeparator);
                                                    // Word rows have five fields: id, word, headword,
                                                    // definition, and the article id of the question
                                                    // that first carried the word.
                                                    wBuilder.append(question.article.id);

                                                    wcv.put("articleWordsWriteQuery", wBuilder.toString());
                                                    wordsArrList.add(wcv);
                                                }
                                            }
                                            // end word


                                            // choices
                                            for (int j = 0; j < question.choices.size(); j++) {
                                                // Every choice is written, with no de-duplication,
                                                // as four fields: choice id, parent question id,
                                                // text and display order. Each question must carry a
                                                // non-null choices list.
                                                ArticleQuestion.Choice choice = question.choices.get(j);
                                                ContentValues ccv = new ContentValues();
                                                StringBuilder cBuilder = new StringBuilder();
                                                cBuilder.append(choice.id).append(strSeparator);
                                                cBuilder.append(question.id).append(strSeparator);
                                                cBuilder.append(choice.text).append(strSeparator);
                                                cBuilder.append(choice.displayOrder);
                                                ccv.put("insertQuizQuestionChoices", cBuilder.toString());
                                                choiceArrList.add(ccv);
                                            }
                                            // end choices
                                        } // end for

                                        // bulk insert
                                        if (questionsArr != null) {
                                            // Questions go first, then words, then choices, each
                                            // as its own bulkInsert call, so a failure partway
                                            // through leaves the earlier batches stored. The
                                            // questions batch is always sent because it has at
                                            // least one element here.
                                            mContext.getContentResolver().bulkInsert(methodUri, questionsArr);
                                        }

                                        if (wordsArrList != null && !wordsArrList.isEmpty()) {
                                            ContentValues[] wordsArr = new ContentValues[wordsArrList.size()];
                                            wordsArr = wordsArrList.toArray(wordsArr);
                                            mContext.getContentResolver().bulkInsert(methodUri, wordsArr);
                                        }

                                        if (choiceArrList != null && !choiceArrList.isEmpty()) {
                                            ContentValues[] choicesArr = new ContentValues[choiceArrList.size()];
                                            choicesArr = choiceArrList.toArray(choicesArr);
                                            mContext.getContentResolver().bulkInsert(methodUri, choicesArr);
                                        }

                                    } // end run
                                }); // end thread
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                });
        // Volley may answer this GET from its cache. The policy sets a 30-second timeout with zero
        // retries, so a single timeout goes straight to onErrorResponse, which only logs.
        gsonRequest.setShouldCache(true);
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(gsonRequest);
    }

    /**
     * The URL asks for correct answers and only the two vocabulary question types. With page_size
     * 1000 and a single request, at most the first 1000 questions are fetched.
     */
    private String buildUrl(String headerIds) {
        final Uri.Builder builder = new Uri.Builder()
                .scheme("https").authority("api.service.example").appendPath("v1")
                .appendPath("article-question")
                .appendQueryParameter("header_ids", headerIds)
                .appendQueryParameter("include_correct_answers", "true")
                .appendQueryParameter("types", "vocabulary_association,vocabulary_example")
                .appendQueryParameter("page_size", "1000");

        return builder.build().toString();
    }
}
