/*
 * Drives the binder tab for students and teachers under Robolectric, with each test talking to the
 * server through AppRunner. openBinder waits for the sign-in sync to add the second pager page,
 * selects it and returns its fragment. The texts and shows helpers then read its visible text in
 * order. The tests post changes to the server as another device or check it over HTTP, drive the
 * join or add-class dialog from the menu, and poll the binder until the expected text appears.
 * AssignmentTest reuses openBinder and these helpers.
 */
package com.dratavik.android;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.activity.WebviewActivityPlus;
import com.dratavik.android.assignment.AssignmentActivity;
import com.dratavik.android.binder.StudentBinderFragment;
import com.dratavik.android.binder.TeacherBinderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The binder tab: the student's reports, classes and joining; the teacher's classes and new classes. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    @Before
    public void setUp() {
        // Runs before each test; every test below reaches the server through AppRunner.
        AppRunner.server();
    }

    /** Opens the binder tab, which the sign-in sync adds once it knows the role. */
    static Fragment openBinder(MainActivity main) {
        final ViewPager pager = main.findViewById(R.id.main_viewpager);
        // The pager only has two pages once the sync knows the role, so the test waits up to 10 s
        // for the count to reach 2.
        assertTrue(AppRunner.idleUntil(() -> pager.getAdapter().getCount() == 2, 10000));
        pager.setCurrentItem(1);
        AppRunner.settle(500);
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so position 1 finds the binder fragment.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":1");
    }

    static List<String> texts(Fragment f) {
        return AppRunner.visibleTexts(f.getView());
    }

    static boolean shows(Fragment f, String... texts) {
        // The texts must appear next to each other and in this order, such as a number followed by
        // its label. Matching scattered words is not enough.
        return Collections.indexOfSubList(texts(f), Arrays.asList(texts)) >= 0;
    }

    @Test
    public void studentBinderShowsReportsClassesAndIndependentWork() {
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("student1", "student-pass");
        final Fragment binder = openBinder(main);
        assertTrue(binder instanceof StudentBinderFragment);
        // Before any work, the report shows zero Lexile, a zero average and zero quizzes.
        assertTrue(AppRunner.idleUntil(() -> shows(binder, "0", "Lexile", "0", "%", "Average", "0", "Quizzes"), 10000));

        // On another device the student reads an assigned article, scores 2 of 3 on its quiz, and
        // reads another article on their own; pulling the binder down brings it all in.
        String student = AppRunner.serverSession("student1", "student-pass");
        AppRunner.http("POST", "/v1/studentarticle", student, "{\"article_id\":101}");
        AppRunner.http("POST", "/v1/studentquiz", student, "{\"quiz_id\":1101,\"dateCompleted\":\"2024-09-04 10:08:00\","
                + "\"answers\":[{\"quiz_question_id\":11011,\"value\":110110},{\"quiz_question_id\":11012,\"value\":110121},"
                + "{\"quiz_question_id\":11013,\"value\":110130}]}");
        AppRunner.http("POST", "/v1/studentarticle", student, "{\"article_id\":130}");
        AppRunner.pullToRefresh(binder.getView().findViewById(R.id.swipeContainer));

        // After the refresh the report shows a Lexile of 790, an average of 67 (2 of 3 correct is
        // 66.7, shown as 67) and one quiz.
        assertTrue(AppRunner.idleUntil(() -> shows(binder, "790", "Lexile", "67", "%", "Average", "1", "Quizzes"), 10000));
        assertTrue(AppRunner.idleUntil(() -> shows(binder, "Morning Readers", "Grade 5", "1"), 5000));

        // The second card opens the assignments screen titled for independent work, which must
        // list the quilt article.
        binder.getView().findViewById(R.id.card2).performClick();
        final AssignmentActivity work = (AssignmentActivity) AppRunner.awaitStarted(3000);
        assertEquals(main.getString(R.string.independent_work), work.getSupportActionBar().getTitle());
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(work.getWindow().getDecorView())
                .contains("The Quilt Maker Who Mapped Her Town"), 10000));
    }

    @Test
    public void joinDialogJoinsTheClassOfTheCode() {
        // the quilt story was assigned to Science Explorers before the student signs in and joins it
        AssignmentTest.assign(AppRunner.serverSession("teacher1", "teacher-pass"), 301, 13);
        // Signing in after the assignment was made means the join must bring in both the class and
        // its existing assignment.
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("student1", "student-pass");
        final Fragment binder = openBinder(main);
        shadowOf(main).clickMenuItem(R.id.action_join);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.join_class)).setText("SCI6B");
        // "SCI6B" is the class code; the class must then show in the binder and on the server's
        // class list for the student.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppRunner.idleUntil(() -> shows(binder, "Science Explorers", "Grade 6"), 10000));
        String classes = AppRunner.http("GET", "/v1/classroom?hide_archived=false",
                AppRunner.serverSession("student1", "student-pass"), null);
        // The reply is passed as the failure message, so a failing run prints the class list that
        // came back.
        assertTrue(classes, classes.contains("\"id\":\"301\""));
        final AssignmentActivity science = AssignmentTest.openClass(main, "301");
        assertTrue(AppRunner.idleUntil(() -> AssignmentTest.lists(science, AssignmentTest.QUILT), 10000));
    }

    @Test
    public void joinDialogRefusesShortAndUnknownCodes() {
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("student1", "student-pass");
        openBinder(main);
        shadowOf(main).clickMenuItem(R.id.action_join);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.join_class);
        code.setText("SCI6");
        // A four-character code keeps the join button disabled; "SCI6B" with five characters is
        // accepted in the join test.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        code.setText("NOPE99");
        // An unknown code of full length can be submitted, but the server refuses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the refusal a new dialog that still has the code field must appear, together with
        // the error toast.
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.join_class) != null, 10000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.dialog_join_class_error_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherBinderListsClassesCreatesOneAndOpensTheProBinder() {
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("teacher1", "teacher-pass");
        final Fragment binder = openBinder(main);
        assertTrue(binder instanceof TeacherBinderFragment);
        assertTrue(AppRunner.idleUntil(() -> shows(binder, "Science Explorers", "Grade 6"), 10000));
        assertTrue(shows(binder, "Morning Readers", "Grade 5"));

        shadowOf(main).clickMenuItem(R.id.action_join);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText("Art Studio");
        ((Spinner) dialog.findViewById(R.id.spGrade)).setSelection(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> shows(binder, "Art Studio", "Grade 4"), 10000));
        String classes = AppRunner.http("GET", "/v1/classroom?hide_archived=false",
                AppRunner.serverSession("teacher1", "teacher-pass"), null);
        assertTrue(classes, classes.contains("\"name\":\"Art Studio\",\"grade\":\"4\""));

        // The first card hands the pro binder address to the web view activity; Robolectric
        // records the started intent instead of running it.
        binder.getView().findViewById(R.id.card1).performClick();
        Intent web = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(WebviewActivityPlus.class.getName(), web.getComponent().getClassName());
        assertEquals("https://edu-portal.example/pro-binder/assignments", web.getStringExtra("webview_url"));
    }

    @Test
    public void addAClassRefusesADuplicateNameAndGrade() {
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("teacher1", "teacher-pass");
        openBinder(main);
        shadowOf(main).clickMenuItem(R.id.action_join);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText("Morning Readers");
        ((Spinner) dialog.findViewById(R.id.spGrade)).setSelection(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle(1000);

        // The duplicate is refused with a toast and the add-class dialog is shown again as a new
        // dialog.
        assertEquals(main.getString(R.string.dialog_create_class_existing_error_code), ShadowToast.getTextOfLatestToast());
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing() && again.findViewById(R.id.etName) != null);
        String classes = AppRunner.http("GET", "/v1/classroom?hide_archived=false",
                AppRunner.serverSession("teacher1", "teacher-pass"), null);
        // Equal first and last positions mean the server list holds the name at most once, so no
        // second class was created.
        assertEquals(classes.indexOf("Morning Readers"), classes.lastIndexOf("Morning Readers"));
    }

    @Test
    public void unverifiedTeacherGetsTheVerifyDialogInsteadOfAddAClass() {
        // Signs up a new teacher with no session; this teacher is not verified before signing in.
        AppRunner.http("POST", "/v1/signup/", null, "{\"username\":\"newteacher\",\"password\":\"new-pass\","
                + "\"email\":\"new@school.example\",\"first_name\":\"Nia\",\"last_name\":\"Park\",\"role\":\"teacher\"}");
        MainActivity main = (MainActivity) AppRunner.startAndSignIn("newteacher", "new-pass");
        assertTrue(openBinder(main) instanceof TeacherBinderFragment);
        shadowOf(main).clickMenuItem(R.id.action_join);
        // For this teacher the menu action opens a dialog asking to verify the signup email, and
        // it has no class name field.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.visibleTexts(info.getWindow().getDecorView())
                .contains(main.getString(R.string.verify_email, "new@school.example")));
        assertTrue(info.findViewById(R.id.etName) == null);
    }
}
