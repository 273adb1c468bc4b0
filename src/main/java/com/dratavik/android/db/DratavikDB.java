package com.dratavik.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DratavikDB extends SQLiteAssetHelper {

  private static final String TAG = DratavikDB.class.getSimpleName();

  private static final String DATABASE_NAME = "dratavik.sqlite";
  // Note: every time a database update is needed "DATABASE_VERSION" must also be updated.
  private static final int DATABASE_VERSION = 61;

  public DratavikDB (Context context) {
    // Bumping DATABASE_VERSION is what makes the asset helper replace the bundled database.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    setForcedUpgrade();
  }

  /**
   * Every new connection gets the SQL function matchingGradeLevel(grade, availableGradeLevels)
   * that the queries use to pick one article version per header.
   */
  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    db.addCustomFunction("matchingGradeLevel", 2, new SQLiteDatabase.CustomFunction() {
      @Override
      public String callback(String[] args) {
        return matchingGradeLevel(args[0], args[1]);
      }
    });
  }

  /**
   * Returns the level in availableGradeLevels (comma-joined integers such as "3,5,7", as written to
   * ArticleHeaders) that equals the grade, else the closest one; on a tie the lower one. It is
   * printed like Articles.gradeLevel ("5"). NULL grade or NULL/empty list gives NULL, so the header
   * matches no article.
   */
  static String matchingGradeLevel(String grade, String availableGradeLevels) {
    if (grade == null || availableGradeLevels == null || availableGradeLevels.isEmpty()) {
      return null;
    }
    // Grades are truncated the way the levels were: "7.5" counts as 7.
    int wanted = (int) Float.valueOf(grade).floatValue();
    Integer best = null;
    for (String level : availableGradeLevels.split(",")) {
      int candidate = Integer.parseInt(level);
      int distance = Math.abs(candidate - wanted);
      if (best == null || distance < Math.abs(best - wanted)
          || (distance == Math.abs(best - wanted) && candidate < best)) {
        best = candidate;
      }
    }
    return String.valueOf(best);
  }

  /**
   * Remove the user's data from the tables. ArticleHeaders keep their rows and only lose their likes.
   */
  public static void cleanUserTables(Context context) {
    Log.d(TAG, "cleanUserTables");
    // Each call opens its own helper and closes the database at the end, so callers need no
    // handle.
    SQLiteDatabase db = new DratavikDB(context).getWritableDatabase();

    // Only prompts that carry a teacherId are removed; prompts without one stay in the table.
    db.delete("ConstructedResponsePrompt", "teacherId IS NOT NULL", null);
    db.delete("ConstructedResponsePromptArticles", null, null);

    db.delete("ConstructedResponseAnswer", null, null);
    db.delete("ConstructedResponseAnswerReview", null, null);
    db.delete("ReadingTime", null, null);

    db.delete("Assignments", null, null);
    db.delete("Annotations", null, null);
    db.delete("Classrooms", null, null);
    db.delete("ClassroomsTeachers", null, null);

    db.delete("StudentArticles", null, null);
    db.delete("StudentProfiles", null, null);
    db.delete("StudentQuizAnswers", null, null);
    db.delete("StudentQuizzes", null, null);
    db.delete("StudentVocabularyActivities", null, null);
    db.delete("StudentVocabularyAnswers", null, null);

    db.delete("TeacherProfiles", null, null);
    db.delete("Licenses", null, null);
    db.delete("Users", null, null);

    // Likes are reset in place so the ArticleHeaders rows themselves survive the wipe.
    ContentValues values = new ContentValues();
    values.put("likeId", 0);
    // Rows that already hold 0 are skipped, so only headers that were liked get rewritten.
    String where = "likeId != 0";
    db.update("ArticleHeaders", values, where, null);

    db.close();

    Log.d(TAG, "cleanUserTables finish");
  }
}
