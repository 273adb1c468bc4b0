/*
 * Exercises the article screen's write panel, annotations and reading-time upload against
 * AppRunner's server. Each test opens an article with QuizTest.openArticle, drives views by
 * clicks, text entry and dialog buttons, then checks the screen together with the server's JSON
 * lists (serverItem) or the local database (rows). Some tests switch connectivity with setOnline
 * to check what is stored offline and what is sent later. The static helpers find the pager's
 * current page, its first EditText, exact highlight spans and the screen point of a character
 * offset for real taps. setUp runs before every test.
 */
package com.dratavik.android;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.sync.PromptSync;
import com.dratavik.android.util.AccountUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dratavik.android.QuizTest.latestAlert;
import static com.dratavik.android.QuizTest.message;
import static com.dratavik.android.QuizTest.openArticle;
import static com.dratavik.android.QuizTest.press;
import static com.dratavik.android.QuizTest.rows;
import static com.dratavik.android.QuizTest.server;
import static com.dratavik.android.QuizTest.setOnline;
import static com.dratavik.android.QuizTest.tap;
import static com.dratavik.android.QuizTest.viewWithText;
import static com.dratavik.android.QuizTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The article screen's writing (answers, teacher prompts), annotations and reading time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout: a tap's position maps to the text under it
public class WriteAnnotateTest {

    /**
     * Titles passed to openArticle to choose the article.
     */
    private static final String ROOFTOP = "Rooftop Farm Turns Empty Space Into Fresh Food"; // header 10
    private static final String ROBOT = "Middle Schoolers Program a Recycling Robot"; // header 12
    private static final String QUILT = "Stitching a Town's History, One Square at a Time"; // header 13

    @Before
    public void setUp() {
        AppRunner.server();
        AppRunner.forgetLocalBroadcasts();
    }

    /** The student has also joined Science Explorers (301) on the website, so Write asks for a class. */
    private static final Runnable JOIN_SCIENCE = () ->
            assertTrue(server("POST", "/v1/student-classroom", "{\"classroom_id\":301}").startsWith("20"));

    /** The first object of the server's list at path whose field has this value, or null. */
    static JsonObject serverItem(String path, String field, String value) {
        // A reply is expected as "200 " followed by a JSON array, so substring(4) skips the status
        // and the space.
        String reply = server("GET", path, null);
        assertTrue(reply, reply.startsWith("200 "));
        for (JsonElement e : new JsonParser().parse(reply.substring(4)).getAsJsonArray()) {
            JsonElement f = e.getAsJsonObject().get(field);
            // Fields that are absent or JSON null are skipped. Values are compared in string form,
            // so a numeric id 450 matches "450". The first match wins.
            if (f != null && !f.isJsonNull() && value.equals(f.getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The page of a pager as it is on screen now. */
    static View page(ArticleActivity a, int pagerId) {
        ViewPager pager = a.findViewById(pagerId);
        // Asks the adapter for the item at the pager's current position and returns that
        // fragment's view, which is null if it has none.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /**
     * Depth-first search that checks root first, then children in order, and returns the first
     * EditText found or null.
     */
    static EditText editText(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ write

    @Test
    public void studentPicksClassSavesDraftAndSubmitsAnswer() {
        // With JOIN_SCIENCE the student is in two classes, so Write first shows a class chooser
        // listing both.
        ArticleActivity a = openArticle("student1", "student-pass", ROOFTOP, JOIN_SCIENCE);
        // Read from the server so the check below compares against whatever prompt text it holds.
        String prompt = serverItem("/v1/prompt", "id", "450").get("text").getAsString();
        a.findViewById(R.id.ic_write).performClick();
        waitFor(() -> true);
        List<String> classes = AppRunner.visibleTexts(page(a, R.id.write_viewpager));
        assertTrue(classes.toString(), classes.contains(a.getString(R.string.write_choose_class)) && classes.contains("Science Explorers"));

        // Picking a class replaces the chooser with that class's prompt and an answer field.
        tap(viewWithText(page(a, R.id.write_viewpager), "Morning Readers"));
        assertTrue(AppRunner.visibleTexts(page(a, R.id.write_viewpager)).contains(prompt));
        editText(page(a, R.id.write_viewpager)).setText("We would grow strawberries.");
        TextView submit = a.findViewById(R.id.submit_write);
        assertEquals(a.getString(R.string.submit), submit.getText().toString());

        // leaving without submitting: "Not now" keeps the draft, here and on the server
        a.findViewById(R.id.exit_slide).performClick();
        // Leaving with an unsent answer asks first; the negative button is the "Not now" choice.
        assertEquals(a.getString(R.string.dialog_student_write_exit), message(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> a.getString(R.string.write_draft_saved).equals(ShadowToast.getTextOfLatestToast())));
        JsonObject draft = serverItem("/v1/constructedresponseanswer", "text", "We would grow strawberries.");
        assertNotNull(draft);
        // A draft on the server has no completion date.
        assertTrue(draft.get("date_completed").isJsonNull());

        a.findViewById(R.id.ic_write).performClick();
        waitFor(() -> true);
        // Reopening Write marks the class as "Saved", and choosing it again restores the draft
        // text.
        assertTrue(AppRunner.visibleTexts(page(a, R.id.write_viewpager)).contains("Saved"));
        tap(viewWithText(page(a, R.id.write_viewpager), "Morning Readers"));
        EditText edit = editText(page(a, R.id.write_viewpager));
        assertEquals("We would grow strawberries.", edit.getText().toString());
        edit.setText("We would grow strawberries and corn.");
        int green = ContextCompat.getColor(a, R.color.choice_green);
        // Before submitting, the write icon is not yet green.
        assertTrue(green != ((TextView) a.findViewById(R.id.ic_write)).getCurrentTextColor());
        a.findViewById(R.id.submit_write).performClick();
        assertTrue(waitFor(() -> serverItem("/v1/constructedresponseanswer", "text", "We would grow strawberries and corn.") != null
                && !a.findViewById(R.id.submit_write).isShown()));
        // Same id: the submit updated the draft's record in place, not a new one, and
        // date_completed is now set.
        assertEquals(draft.get("id"), serverItem("/v1/constructedresponseanswer", "text", "We would grow strawberries and corn.").get("id"));
        assertFalse(serverItem("/v1/constructedresponseanswer", "id", draft.get("id").getAsString()).get("date_completed").isJsonNull());

        a.findViewById(R.id.exit_slide).performClick();
        waitFor(() -> true);
        // Once the answer is submitted and the panel closed, the write icon turns green.
        assertEquals(green, ((TextView) a.findViewById(R.id.ic_write)).getCurrentTextColor());
    }

    @Test
    public void draftTypedBeforeTheAppWentToTheBackgroundIsKeptOnLeaving() {
        ArticleActivity a = openArticle("student1", "student-pass", ROOFTOP, JOIN_SCIENCE);
        a.findViewById(R.id.ic_write).performClick();
        waitFor(() -> true);
        tap(viewWithText(page(a, R.id.write_viewpager), "Science Explorers"));
        editText(page(a, R.id.write_viewpager)).setText("We would grow beans.");
        setOnline(false);
        // The activity is paused and resumed while offline, before leaving.
        QuizTest.sArticle.pause().resume();
        a.findViewById(R.id.exit_slide).performClick();
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> a.getString(R.string.write_draft_saved).equals(ShadowToast.getTextOfLatestToast())));
        // The draft is kept locally for class 301 with synchStatus 1 and no completion date.
        assertEquals(1, rows(a, "SELECT text FROM ConstructedResponseAnswer WHERE classroomId = 301 AND synchStatus = 1"
                + " AND dateCompleted IS NULL AND text = 'We would grow beans.'").size());
    }

    @Test
    public void teacherSavesThePrompt() {
        ArticleActivity a = openArticle("teacher1", "teacher-pass", ROOFTOP);
        String prompt = serverItem("/v1/prompt", "id", "450").get("text").getAsString();
        a.findViewById(R.id.ic_write).performClick();
        waitFor(() -> true);
        // A teacher gets the prompt editor, filled with the server's prompt, and the button reads
        // Save.
        assertTrue(AppRunner.visibleTexts(page(a, R.id.write_viewpager)).contains(a.getString(R.string.edit_prompt)));
        EditText edit = editText(page(a, R.id.write_viewpager));
        assertEquals(prompt, edit.getText().toString());
        edit.setText("What would you grow in a school garden, and why?");
        TextView save = a.findViewById(R.id.submit_write);
        assertEquals(a.getString(R.string.save), save.getText().toString());
        save.performClick();
        assertTrue(waitFor(() -> a.getString(R.string.write_teacher_draft_saved).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("What would you grow in a school garden, and why?", serverItem("/v1/prompt", "id", "450").get("text").getAsString());
    }

    @Test
    public void aPromptWrittenOfflineGivesWayToTheOneTheNextPromptSyncBrings() {
        ArticleActivity a = openArticle("teacher1", "teacher-pass", QUILT);
        setOnline(false);
        a.findViewById(R.id.ic_write).performClick();
        waitFor(() -> true);
        editText(page(a, R.id.write_viewpager)).setText("Which square would you sew?");
        a.findViewById(R.id.submit_write).performClick();
        // Offline, the prompt is stored in MyApp under the article's id.
        assertEquals("Which square would you sew?", MyApp.getOfflinePrompt(a.getArticleId()));

        // the teacher then writes the prompt on the website
        setOnline(true);
        assertTrue(server("POST", "/v1/prompt", "{\"header_id\":13,\"text\":\"Which square would you sew, and why?\"}").startsWith("20"));
        // After a prompt for header 13 exists on the server, a prompt sync clears the offline
        // copy.
        new PromptSync(a).sync();
        assertTrue(waitFor(() -> MyApp.getOfflinePrompt(a.getArticleId()) == null));
    }

    @Test
    public void offlineAnswerIsStoredAndSentWhenBackOnline() {
        ArticleActivity a = openArticle("student1", "student-pass", ROBOT, JOIN_SCIENCE);
        a.findViewById(R.id.ic_write).performClick();
        waitFor(() -> true);
        tap(viewWithText(page(a, R.id.write_viewpager), "Science Explorers"));
        editText(page(a, R.id.write_viewpager)).setText("Pumpkins, because they grow big.");
        setOnline(false);
        a.findViewById(R.id.submit_write).performClick();
        waitFor(() -> true);
        // An offline submit shows a dialog, sets the account's offline-write flag and stores the
        // answer locally with a completion date.
        assertEquals(a.getString(R.string.dialog_write_submit_offline), message(latestAlert()));
        assertTrue(AccountUtils.getOfflineWrite(a));
        assertEquals(1, rows(a, "SELECT text FROM ConstructedResponseAnswer WHERE classroomId = 301 AND synchStatus = 1"
                + " AND dateCompleted IS NOT NULL AND text = 'Pumpkins, because they grow big.'").size());
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // After the dialog the button reads Pending, and the server still has no copy of the
        // answer.
        assertEquals(a.getString(R.string.pending), ((TextView) a.findViewById(R.id.submit_write)).getText().toString());
        assertNull(serverItem("/v1/constructedresponseanswer", "text", "Pumpkins, because they grow big."));

        setOnline(true);
        // Back online, the stored answer reaches the server as completed.
        assertTrue(waitFor(() -> serverItem("/v1/constructedresponseanswer", "text", "Pumpkins, because they grow big.") != null));
        assertFalse(serverItem("/v1/constructedresponseanswer", "text", "Pumpkins, because they grow big.").get("date_completed").isJsonNull());
    }

    // ------------------------------------------------------------------ annotations

    static boolean highlighted(TextView body, int start, int end) {
        for (BackgroundColorSpan s : ((Spanned) body.getText()).getSpans(start, end, BackgroundColorSpan.class)) {
            // Only a span with exactly these bounds counts; a wider or narrower highlight over the
            // range does not.
            if (((Spanned) body.getText()).getSpanStart(s) == start && ((Spanned) body.getText()).getSpanEnd(s) == end) return true;
        }
        return false;
    }

    /** A finger tap on the body text at a character offset. */
    static void tapText(TextView body, int offset) {
        Layout layout = body.getLayout();
        int line = layout.getLineForOffset(offset);
        // Two pixels past the character's leading edge so the touch falls inside it; y is the
        // middle of its line.
        float x = layout.getPrimaryHorizontal(offset) + 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same point make a tap.
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Then waits until 600 ms after the touch before returning.
        waitFor(() -> SystemClock.uptimeMillis() > t + 600);
    }

    @Test
    public void selectTextAnnotateThenTapEditAndDelete() {
        // msg_state 16: the screen has redrawn its notes from the server's answer (after its article's sync, 15, or a save)
        List<Integer> synced = SyncTest.states("msg_sync");
        // synced collects the msg_sync states broadcast while the test runs.
        ArticleActivity a = openArticle("student1", "student-pass", ROOFTOP);
        TextView body = a.findViewById(R.id.article_body_text);
        TextView title = a.findViewById(R.id.slide_title_name);
        // Waits for the article's sync (15) and then a redraw of the notes (16) after the last 15.
        assertTrue(waitFor(() -> synced.contains(15) && synced.lastIndexOf(16) > synced.lastIndexOf(15)));
        // The existing note covers characters 0 to 40.
        assertTrue("the note made on the website (490) is highlighted", highlighted(body, 0, 40));

        // select "forty volunteers" and pick Annotate from the selection's menu
        int start = body.getText().toString().indexOf("forty volunteers");
        int end = start + "forty volunteers".length();
        Selection.setSelection((Spannable) body.getText(), start, end);
        // Starts the body's own selection menu with its custom callback, then invokes its Annotate
        // item.
        ActionMode mode = body.startActionMode(body.getCustomSelectionActionModeCallback(), ActionMode.TYPE_FLOATING);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_annotation, 0));
        // Waits for the slide title to show annotation_title formatted with 2 and 2.
        waitFor(() -> a.getString(R.string.annotation_title, 2, 2).equals(title.getText().toString()));
        assertEquals(a.getString(R.string.annotation_title, 2, 2), title.getText().toString());
        ((EditText) page(a, R.id.annotation_viewpager).findViewById(R.id.annotation_edit)).setText("Forty is a lot of people!");
        // Cleared so the 16 waited for below comes from this save.
        synced.clear();
        tap(page(a, R.id.annotation_viewpager).findViewById(R.id.save_annotation));
        // Passes only when the note is on the server, the selection is highlighted and the notes
        // have been redrawn.
        assertTrue(waitFor(() -> serverItem("/v1/annotation?article_id=101", "text", "Forty is a lot of people!") != null
                && highlighted(body, start, end) && synced.contains(16)));
        JsonObject posted = serverItem("/v1/annotation?article_id=101", "text", "Forty is a lot of people!");
        // Offset and length match the selection, so for "forty volunteers" the length is 16.
        assertEquals(start, posted.getAsJsonObject("texture").get("offset").getAsInt());
        assertEquals(end - start, posted.getAsJsonObject("texture").get("length").getAsInt());

        // a tap on the highlight opens its note; edit it
        tapText(body, start + 3);
        assertEquals(a.getString(R.string.annotation_title, 2, 2), title.getText().toString());
        View note = page(a, R.id.annotation_viewpager);
        assertTrue(AppRunner.visibleTexts(note).contains("Forty is a lot of people!"));
        tap(note.findViewById(R.id.ic_annotation_edit));
        editText(note.findViewById(R.id.embedded_edit_layout)).setText("Forty volunteers is a lot!");
        synced.clear();
        tap(note.findViewById(R.id.embedded_save_annotation));
        // The same id now carries the edited text, so the edit changed the existing note.
        assertTrue(waitFor(() -> serverItem("/v1/annotation?article_id=101", "id", posted.get("id").getAsString())
                .get("text").getAsString().equals("Forty volunteers is a lot!") && highlighted(body, start, end) && synced.contains(16)));

        // and delete it
        tapText(body, start + 3);
        tap(page(a, R.id.annotation_viewpager).findViewById(R.id.ic_annotation_delete));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> serverItem("/v1/annotation?article_id=101", "id", posted.get("id").getAsString()) == null
                && !highlighted(body, start, end)));
        // Deleting the new note leaves the website note's highlight in place.
        assertTrue(highlighted(body, 0, 40));
    }

    // ------------------------------------------------------------------ reading time

    @Test
    public void leavingAfterThreeSecondsUploadsAReadingSession() {
        ArticleActivity a = openArticle("student1", "student-pass", QUILT);
        // Stays on the article for 3000 ms so the reading session is at least three seconds long.
        AppRunner.settle(3000);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // After back is pressed, the activity is taken through pause and stop.
        QuizTest.sArticle.pause().stop();
        // header 13 at grade 5 = article 130
        assertTrue(waitFor(() -> {
            String r = server("GET", "/v2/reporting?dimensions=article_id&measures=reading_time", null);
            // substring(4) skips the "200 " status; each row of the "data" array pairs an article
            // with its reading time.
            for (JsonElement e : new JsonParser().parse(r.substring(4)).getAsJsonObject().getAsJsonArray("data")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("article_id").getAsInt() == 130 && row.get("reading_time").getAsDouble() >= 3) return true;
            }
            return false;
        }));
    }
}
