/*
 * Looks up one stored article with its header and category, builds the reader's grade_lexile key
 * from the row, and starts ArticleActivity with the row's fields as extras. All the work happens
 * in run: it queries the provider's getList path with the article id as the only bound argument,
 * reads the first row, closes the cursor and then starts the activity. When no row matches, it
 * logs and returns without starting anything.
 */
package com.dratavik.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dratavik.android.article.ArticleActivity;

/**
 * Opens the reader on the article with the given article id, at that article's grade, once its
 * header is stored locally. Runs off the main thread; the context may be the application context.
 */
public class OpenArticle implements Runnable {
    private static final String TAG = OpenArticle.class.getSimpleName();

    private Context mContext;
    private String mArticleId;

    public OpenArticle(Context context, String articleId) {
        mContext = context;
        mArticleId = articleId;
    }

    @Override
    public void run() {
        // The same lookup LogoActivity makes for an /articles/<articleId> link.
        String selection = "SELECT (SELECT articleHeaderId FROM ArticleHeaders WHERE storyId = ah.storyId AND ah.articleHeaderId != articleHeaderId) AS spanishArticleHeaderId, *, c.name AS categoryName FROM ArticleHeaders AS ah"
                + " JOIN (SELECT * FROM articles WHERE articleId = ?) AS ar"
                + " ON ah.articleHeaderId = ar.articleHeaderId"
                + " JOIN Categories c"
                + " ON c.categoryId = ah.categoryId";
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getList");
        // The selection is a whole SELECT statement, and the id goes in as its bound argument
        // rather than being joined into the SQL text.
        Cursor c = mContext.getContentResolver().query(uri, null, selection, new String[]{mArticleId}, null);
        // moveToFirst is false on an empty cursor, so a missing article ends the run here, and the
        // cursor is still closed when one was returned.
        if (c == null || !c.moveToFirst()) {
            Log.e(TAG, "article " + mArticleId + " is not stored");
            if (c != null) {
                c.close();
            }
            return;
        }

        String lexileLevel = c.getString(c.getColumnIndex("lexileLevel"));
        String gradeLevel = c.getString(c.getColumnIndex("gradeLevel"));
        // "1", the grade padded to two digits, then the lexile, as every starter of the reader
        // builds it.
        String grade_lexile = "100" + lexileLevel;
        // For lexile "820": grade "5" gives "105820", grade "12" gives "112820", and a null or
        // empty grade keeps "100820".
        if (gradeLevel != null && !gradeLevel.isEmpty()) {
            if (gradeLevel.length() == 1) {
                grade_lexile = "10" + gradeLevel + lexileLevel;
            } else {
                grade_lexile = "1" + gradeLevel + lexileLevel;
            }
        }

        Intent intent = new Intent(mContext, ArticleActivity.class);
        // The context may be the application context, and starting an activity from a non-Activity
        // context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("articleHeaderId", c.getString(c.getColumnIndex("articleHeaderId")));
        intent.putExtra("language", c.getString(c.getColumnIndex("language")));
        intent.putExtra("grade_lexile", grade_lexile);
        intent.putExtra("title", c.getString(c.getColumnIndex("title")));
        intent.putExtra("imageUrl", c.getString(c.getColumnIndex("image")));
        intent.putExtra("category", c.getString(c.getColumnIndex("categoryName")));
        intent.putExtra("catColor", c.getString(c.getColumnIndex("hexColor")));
        intent.putExtra("imageCaption", c.getString(c.getColumnIndex("imageCaption")));
        intent.putExtra("likeId", c.getString(c.getColumnIndex("likeId")));
        intent.putExtra("likes", c.getString(c.getColumnIndex("likes")));
        String alterArticleHeaderId = c.getString(c.getColumnIndex("spanishArticleHeaderId"));
        // The extra is added only when another header exists, so the reader can test whether the
        // extra is present.
        if (alterArticleHeaderId != null && !alterArticleHeaderId.isEmpty()) {
            intent.putExtra("alterArticleHeaderId", alterArticleHeaderId);
        }
        // Every value has already been copied into the intent, so the cursor can be closed before
        // the activity starts.
        c.close();

        mContext.startActivity(intent);
    }
}
