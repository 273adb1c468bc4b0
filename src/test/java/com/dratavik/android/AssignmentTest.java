/*
 * Drives the class assignments screen under Robolectric, with each test talking to the server
 * through AppRunner. The helpers work as a chain: openClass goes from the binder tab to a class,
 * and lists, row and text then read what is on screen. onServer reads back what the server stored,
 * and assign posts an assignment as a teacher would from another device. Most tests first change
 * server data over HTTP, then refresh or open a screen. They then poll with idleUntil until the
 * expected text appears or the timeout fails the assertion.
 */
package com.dratavik.android;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.article.ArticleActivity;
import com.dratavik.android.assignment.AssignmentActivity;
import com.dratavik.android.assignment.TeacherClassroomActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A class's assignments: the student's progress, the teacher's assigning, the badge and the links. */
@RunWith(RobolectricTestRunner.class)
public class AssignmentTest {

    /**
     * Article titles as shown on screen; tests find list rows by matching these exactly.
     */
    private static final String GARDEN = "Rooftop Garden Feeds a Neighborhood";
    private static final String ROBOT = "Students Build a Robot That Sorts Trash";
    /**
     * Package-visible because BinderTest also checks for this title after joining a class.
     */
    static final String QUILT = "The Quilt Maker Who Mapped Her Town";

    @Before
    public void setUp() {
        // Runs before each test; every test below reaches the server through AppRunner.
        AppRunner.server();
    }

    /** Taps a class on the binder tab and returns the assignments screen it opens. */
    static AssignmentActivity openClass(MainActivity main, String classroomId) {
        // The binder fragment holds the class list; its RecyclerView children only cover rows that
        // are laid out.
        Fragment binder = BinderTest.openBinder(main);
        RecyclerView rows = binder.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by the classroom id stored as a view tag, not by the visible name.
            // Every matching row gets clicked.
            if (classroomId.equals(rows.getChildAt(i).getTag(R.id.tag_classroomId))) {
                rows.getChildAt(i).performClick();
            }
        }
        // Waits up to 3 s for the started activity, then settles so the list can fill before
        // callers inspect it.
        AssignmentActivity assignments = (AssignmentActivity) AppRunner.awaitStarted(3000);
        AppRunner.settle(1000);
        return assignments;
    }

    /**
     * True when the text appears anywhere in the activity's window, whether in a list row or the
     * action bar.
     */
    static boolean lists(Activity a, String text) {
        return AppRunner.visibleTexts(a.getWindow().getDecorView()).contains(text);
    }

    /** The row (of a list) that shows the text. */
    private static View row(ViewGroup list, String text) {
        // Returns the first child whose visible texts include the text, or null. Callers that
        // chain findViewById on the result throw a NullPointerException when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The server's assignment of a header to a class, read as the teacher. */
    private static JsonObject onServer(int classroomId, int headerId) {
        // Asks for hidden assignments too, which the hide check in the teacher test needs in order
        // to read date_hidden.
        String reply = AppRunner.http("GET", "/v1/article-header-classroom?classroom_ids=" + classroomId + "&get_hidden=true",
                AppRunner.serverSession("teacher1", "teacher-pass"), null);
        // Skips the first four characters of the reply before parsing the rest as a JSON array.
        for (JsonElement e : new JsonParser().parse(reply.substring(4)).getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            // Compares ids as strings, so the header id matches whether the JSON holds it as a
            // number or a string. Returns null when the class has no such assignment.
            if (a.getAsJsonObject("header").get("id").getAsString().equals(String.valueOf(headerId))) {
                return a;
            }
        }
        return null;
    }

    static void assign(String teacher, int classroomId, int headerId) {
        // Posts a fixed assigned and modified date with no instructions and not hidden; the caller
        // passes a session for the teacher.
        AppRunner.http("POST", "/v1/article-header-classroom/", teacher, "{\"classroom\":{\"id\":" + classroomId
                + "},\"header\":{\"id\":" + headerId + "},\"date_assigned\":\"2024-09-20 10:00:00\",\"date_hidden\":null,"
                + "\"date_modified\":\"2024-09-20 10:00:00\",\"instructions\":null}");
    }

    @Test
    public void expandedAssignmentShowsTheStudentsWork() {
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("student1", "student-pass");
        // Meanwhile the student read the assigned garden article for 6 minutes on another device,
        // scored 2 of 3 on its quiz and handed in the writing prompt (the seed has one annotation of
        // theirs on it); pulling the binder down brings it in.
        String student = AppRunner.serverSession("student1", "student-pass");
        AppRunner.http("POST", "/v1/studentarticle", student, "{\"article_id\":101}");
        // The session runs 10:00 to 10:06, which is the "6 min" asserted on the work row below.
        AppRunner.http("POST", "/v1/reading-session/", student, "{\"platform\":\"Android\",\"user\":{\"id\":1},\"article\":{\"id\":\"101\"},"
                + "\"session_started\":\"2024-09-04 10:00:00\",\"session_ended\":\"2024-09-04 10:06:00\"}");
        AppRunner.http("POST", "/v1/studentquiz", student, "{\"quiz_id\":1101,\"dateCompleted\":\"2024-09-04 10:08:00\","
                + "\"answers\":[{\"quiz_question_id\":11011,\"value\":110110},{\"quiz_question_id\":11012,\"value\":110121},"
                + "{\"quiz_question_id\":11013,\"value\":110130}]}");
        AppRunner.http("POST", "/v1/constructedresponseanswer/", student, "{\"prompt_id\":\"450\",\"article_id\":\"101\","
                + "\"classroom_id\":\"300\",\"text\":\"Tomatoes and beans.\",\"date_modified\":\"2024-09-04 10:20:00\","
                + "\"date_completed\":\"2024-09-04 10:20:00\"}");
        // Pulling the binder refreshes it so the posted work reaches the app before the class is
        // opened.
        AppRunner.pullToRefresh(BinderTest.openBinder(main).getView().findViewById(R.id.swipeContainer));
        AppRunner.settle(3000);

        final AssignmentActivity screen = openClass(main, "300");
        assertEquals("Morning Readers", screen.getSupportActionBar().getTitle());
        // Both titles must be listed before the garden row can be found and expanded.
        assertTrue(AppRunner.idleUntil(() -> lists(screen, GARDEN) && lists(screen, ROBOT), 5000));

        final ExpandableListView list = screen.findViewById(R.id.expandable_list);
        row(list, GARDEN).findViewById(R.id.expand_btn).performClick();
        // Expanding adds a child row; the reading level "790L" is used to tell that row apart from
        // the article rows.
        assertTrue(AppRunner.idleUntil(() -> row(list, "790L") != null, 5000));
        View work = row(list, "790L");
        // Two correct answers out of three questions give "2/3".
        assertEquals("2/3", text(work, R.id.tv_work_quiz));
        assertEquals("Submitted", text(work, R.id.tv_work_write));
        assertEquals("1", text(work, R.id.tv_annotations));
        assertEquals("6 min", text(work, R.id.tv_work_time));
        // no power-words licence: the vocabulary column stays hidden
        assertEquals(View.GONE, work.findViewById(R.id.powerword_col).getVisibility());

        row(list, GARDEN).findViewById(R.id.instructions_button).performClick();
        AppRunner.settle(500);
        // The instructions dialog is looked up by its fragment tag. Its text must include the
        // instructions, the teacher's name and the article title.
        DialogFragment instructions = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Instructions Frag");
        assertTrue(AppRunner.visibleTexts(instructions.getDialog().getWindow().getDecorView())
                .containsAll(java.util.Arrays.asList("Read the rooftop garden story, then take the quiz.", "M. Lopez", GARDEN)));
        instructions.dismiss();

        // Tapping the article row itself, not its buttons, opens the article with header id 10.
        row(list, GARDEN).performClick();
        Activity article = AppRunner.awaitStarted(5000);
        assertEquals(ArticleActivity.class, article.getClass());
        assertEquals("10", article.getIntent().getStringExtra("articleHeaderId"));
    }

    @Test
    public void anAssignmentMadeSinceTheLastSyncShowsInTheOpenedClass() {
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("student1", "student-pass");
        // The quilt article is assigned after sign-in but before the class is opened, so it can
        // only show if the opened class loads it without a binder refresh.
        assign(AppRunner.serverSession("teacher1", "teacher-pass"), 300, 13);
        final AssignmentActivity screen = openClass(main, "300");
        assertTrue(AppRunner.idleUntil(() -> lists(screen, QUILT), 8000));
    }

    @Test
    public void teacherAssignsUnassignsAndHidesAnArticleForAClass() {
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("teacher1", "teacher-pass");
        final AssignmentActivity morning = openClass(main, "300");
        assertTrue(AppRunner.idleUntil(() -> lists(morning, ROBOT), 5000));
        // As the teacher, opening the robot article from Morning Readers gives access to its
        // assign action.
        row((ViewGroup) morning.findViewById(R.id.expandable_list), ROBOT).performClick();
        Activity article = AppRunner.awaitStarted(5000);
        article.findViewById(R.id.nv_assign).performClick();
        final TeacherClassroomActivity classes = (TeacherClassroomActivity) AppRunner.awaitStarted(3000);
        final ViewGroup list = classes.findViewById(android.R.id.list);
        assertTrue(AppRunner.idleUntil(() -> row(list, "Science Explorers") != null, 3000));
        // Morning Readers already carries the assigned label before anything is changed, so only
        // Science Explorers is assigned below.
        assertTrue(AppRunner.visibleTexts(row(list, "Morning Readers")).contains(main.getString(R.string.dialog_assigned)));

        row(list, "Science Explorers").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.assign_instruction)).setText("Read it before Friday.");
        // The positive button assigns with the typed instructions, which the server must then hold
        // for class 301, header 12.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(row(list, "Science Explorers"))
                .contains(main.getString(R.string.dialog_assigned)), 8000));
        assertEquals("Read it before Friday.", onServer(301, 12).get("instructions").getAsString());
        // The same teacher opening Science Explorers must now see the robot article listed.
        final AssignmentActivity science = openClass(main, "301");
        assertTrue(AppRunner.idleUntil(() -> lists(science, ROBOT), 5000));

        // With the article assigned, the neutral button unassigns it, and the server clears
        // date_assigned.
        row(list, "Science Explorers").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRunner.idleUntil(() -> !AppRunner.visibleTexts(row(list, "Science Explorers"))
                .contains(main.getString(R.string.dialog_assigned)), 8000));
        assertTrue(onServer(301, 12).get("date_assigned").isJsonNull());

        // With the article unassigned, the same neutral button hides it instead, so the row shows
        // the hidden label and the server sets date_hidden.
        row(list, "Science Explorers").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(row(list, "Science Explorers"))
                .contains(main.getString(R.string.dialog_hidden)), 8000));
        assertFalse(onServer(301, 12).get("date_hidden").isJsonNull());
    }

    @Test
    public void newUnreadAssignmentShowsTheRedDotOnTheBinderTab() {
        // The student is also in Science Explorers (joined on another device); Morning Readers is the
        // seed's reading-club class, which the count leaves out.
        String student = AppRunner.serverSession("student1", "student-pass");
        // Joins the student to class 301 on the server before the app signs in, so the first sync
        // already knows both classes.
        AppRunner.http("POST", "/v1/student-classroom", student, "{\"student_id\":501,\"classroom_id\":301}");
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("student1", "student-pass");
        Fragment binder = BinderTest.openBinder(main);
        final TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab 1 is the binder tab, the same page openBinder selects. Before anything new is
        // assigned, it has no custom view or its red dot is not visible.
        View tab = tabs.getTabAt(1).getCustomView();
        assertTrue(tab == null || tab.findViewById(R.id.red_dot).getVisibility() != View.VISIBLE);

        // Assigning the quilt article to Science Explorers and refreshing must turn the red dot on
        // within 10 s.
        assign(AppRunner.serverSession("teacher1", "teacher-pass"), 301, 13);
        AppRunner.pullToRefresh(binder.getView().findViewById(R.id.swipeContainer));
        assertTrue(AppRunner.idleUntil(() -> tabs.getTabAt(1).getCustomView() != null
                && tabs.getTabAt(1).getCustomView().findViewById(R.id.red_dot).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void notificationLinksOpenTheClassAssignments() {
        AppRunner.startAndSignIn("student1", "student-pass");
        // Both the classroom link and the assignment link must resolve to classroom 300 and be
        // flagged as coming from a notification.
        for (String link : new String[]{"https://readwell.example/classrooms/300", "https://readwell.example/assignmentId/400"}) {
            Intent opened = StartTest.followLink(link);
            assertEquals(AssignmentActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("300", opened.getStringExtra("classroom"));
            assertTrue(opened.getBooleanExtra("notification", false));

            // Builds the screen straight from the resolved intent, checking that the extras alone
            // are enough to show the class and its garden article.
            final AssignmentActivity screen = Robolectric.buildActivity(AssignmentActivity.class, opened).setup().get();
            assertEquals("Morning Readers", screen.getSupportActionBar().getTitle());
            assertTrue(AppRunner.idleUntil(() -> lists(screen, GARDEN), 5000));
        }
    }
}
