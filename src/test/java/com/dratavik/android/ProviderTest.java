/*
 * Exercises the app's content provider directly through a ContentResolver, using its path-named
 * operations. It covers bulkInsertUpdate with "categoryInsert" values and its all-or-nothing
 * behaviour, getCategories ordering, getList running arbitrary caller SQL with arguments, and
 * insertUpdate. It also covers a matchingGradeLevel SQL function that picks the article grade
 * nearest a requested one.
 */
package com.dratavik.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The content provider over the bundled database. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private static final String URI = "content://com.dratavik.android.dbprovider/";
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = AppRunner.app().getContentResolver();
    }

    /**
     * Builds one bulk-insert value whose key names the insert and whose value joins eight fields
     * with "__,__". The fields are id, display order, a fixed colour string, an empty field, the
     * name, its lower case and two timestamps.
     */
    private static ContentValues category(String id, String order, String name) {
        ContentValues cv = new ContentValues();
        cv.put("categoryInsert", id + "__,__" + order + "__,__#336699__,____,__" + name + "__,__" + name.toLowerCase()
                + "__,__2026-01-01 00:00:00__,__2026-01-02 00:00:00");
        return cv;
    }

    private Cursor list(String sql, String... args) {
        return mResolver.query(Uri.parse(URI + "getList"), null, sql, args, null);
    }

    @Test
    public void bulkInsertedCategoriesComeBackInDisplayOrder() {
        // Science (order 2) goes in before World (order 1). The read-back below expects World
        // first, so getCategories sorts by display order, not by insertion.
        mResolver.bulkInsert(Uri.parse(URI + "bulkInsertUpdate"),
                new ContentValues[]{category("2", "2", "Science"), category("1", "1", "World")});
        Cursor c = mResolver.query(Uri.parse(URI + "getCategories"), null, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("World", c.getString(c.getColumnIndex("name")));
        c.moveToNext();
        assertEquals("Science", c.getString(c.getColumnIndex("name")));
        c.close();
    }

    @Test
    public void bulkInsertIsOneTransaction() {
        ContentValues unknown = new ContentValues();
        unknown.put("noSuchInsert", "1");
        try {
            // The second value's key is unknown to the provider, so the batch throws after the
            // first value has already been applied.
            mResolver.bulkInsert(Uri.parse(URI + "bulkInsertUpdate"),
                    new ContentValues[]{category("1", "1", "World"), unknown});
            fail("a value the provider does not know must fail the bulk insert");
        } catch (RuntimeException expected) {
            // the whole batch is rolled back
        }
        // A count of 0 shows the World row from the first value was rolled back with the failing
        // one. It also assumes the category table starts empty in each test.
        Cursor c = mResolver.query(Uri.parse(URI + "getCategories"), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void getListRunsTheCallersSqlWithItsArguments() {
        // The SQL goes in as the selection and its values as the selection arguments.
        Cursor c = list("SELECT title FROM CCAnchorStandards WHERE standardNumber = ?", "1");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertTrue(c.getString(0).length() > 0);
        c.close();
    }

    @Test
    public void matchingGradeLevelPicksTheEqualOrClosestArticle() {
        Uri insert = Uri.parse(URI + "insertUpdate");
        // Header 7 offers grades 3, 5 and 9, and one article is added per grade, with ids 73, 75
        // and 79.
        mResolver.query(insert, null,
                "INSERT INTO ArticleHeaders (articleHeaderId, language, availableGradeLevels) VALUES (?, ?, ?)",
                new String[]{"7", "en", "3,5,9"}, null).close();
        for (String grade : new String[]{"3", "5", "9"}) {
            mResolver.query(insert, null,
                    "INSERT INTO Articles (articleId, articleHeaderId, gradeLevel, title) VALUES (?, ?, ?, ?)",
                    new String[]{"7" + grade, "7", grade, "Level " + grade}, null).close();
        }
        // The provider's matchingGradeLevel function takes the requested grade and the header's
        // comma list and yields the grade to select.
        String sql = "SELECT title FROM Articles WHERE articleHeaderId = ? AND gradeLevel = "
                + "(SELECT matchingGradeLevel(?, (SELECT availableGradeLevels FROM ArticleHeaders WHERE articleHeaderId = ?)))";
        // Grade 5 is an exact match. Grade 8 is 1 from 9 and 3 from 5, so it gives Level 9. Grade
        // 2 is below every grade, so it gives the lowest, 3.
        String[][] cases = {{"5", "Level 5"}, {"8", "Level 9"}, {"2", "Level 3"}};
        for (String[] one : cases) {
            Cursor c = list(sql, "7", one[0], "7");
            assertEquals("grade " + one[0], 1, c.getCount());
            c.moveToFirst();
            assertEquals("grade " + one[0], one[1], c.getString(0));
            c.close();
        }
    }
}
