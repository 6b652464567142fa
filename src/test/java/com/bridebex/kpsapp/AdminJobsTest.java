/*
 * Robolectric tests of the admin side: login against the seed credentials, the home screen's
 * exam-state toggle and logout, the question editor, and activating students. Each test drives
 * real activities through their views and menu items. It then checks the effects in the shared
 * database through TestFirebase.read and write, which run the main looper so listener callbacks
 * have fired before an assertion. assertStarted pops the next started intent from an activity's
 * queue, so consecutive calls check consecutive launches in order. logIn and fillQuestion only set
 * text fields, and submitting or saving is always a separate click.
 */
package com.bridebex.kpsapp;

import static com.bridebex.kpsapp.TestFirebase.idle;
import static com.bridebex.kpsapp.TestFirebase.read;
import static com.bridebex.kpsapp.TestFirebase.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    /** Job 2: the seed's admin logs in, and the launcher then sends the admin straight home. */
    @Test
    public void adminLogsInWithTheSeedCredentials() {
        // setupActivity takes the activity through create, start and resume, so its views exist
        // and their click listeners are attached before logIn fills them.
        AdminLogin login = Robolectric.setupActivity(AdminLogin.class);
        logIn(login, "admin", "admin");

        // A successful login stores the string "true", not a boolean, under admin_logged_in in
        // MyPrefs, and the fresh MainActivity checked below is expected to route the admin on that
        // entry.
        assertEquals("true", login.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("admin_logged_in", ""));
        assertStarted(login, AdminHome.class);
        // The login screen finishes after starting AdminHome, so Back does not return to it.
        assertTrue(login.isFinishing());
        assertStarted(Robolectric.setupActivity(MainActivity.class), AdminHome.class);
    }

    @Test
    public void adminLoginRejectsEmptyAndWrongInput() {
        AdminLogin login = Robolectric.setupActivity(AdminLogin.class);
        // Each empty field gets its own toast: an empty username is reported even with the
        // password filled, and an empty password even with the username filled.
        logIn(login, "", "admin");
        assertEquals("Username is required!", ShadowToast.getTextOfLatestToast());
        logIn(login, "admin", "");
        assertEquals("Password is required!", ShadowToast.getTextOfLatestToast());
        // Neither empty-field case finishes the activity, so the same instance can be reused for
        // the wrong-password try.
        assertFalse(login.isFinishing());

        logIn(login, "admin", "wrong");
        assertEquals("Login Failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // A failed login finishes the screen but starts nothing, so no intent is queued.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Job 3: the ready button moves the exam through its states; the menu logs out. */
    @Test
    public void adminHomeStartsAndStopsTheExam() {
        AdminHome home = Robolectric.setupActivity(AdminHome.class);
        Button ready = home.findViewById(R.id.admin_ready_btn);
        Button createTest = home.findViewById(R.id.create_test_btn);
        assertEquals("START", ready.getText().toString());

        // Each click flips the stored state: a not-started or finished exam becomes "started",
        // with STOP shown and test creation disabled; "started" becomes "finished", with START
        // shown and creation enabled again.
        ready.performClick();
        // idle lets the database write and the state listener's update reach the button before its
        // text is read.
        idle();
        assertEquals("started", read("production/exam_state"));
        assertEquals("STOP", ready.getText().toString());
        assertFalse(createTest.isEnabled());

        ready.performClick();
        idle();
        assertEquals("finished", read("production/exam_state"));
        assertEquals("START", ready.getText().toString());
        assertTrue(createTest.isEnabled());

        // A finished exam can be started again: the third click goes back to "started" rather than
        // staying finished.
        ready.performClick();
        idle();
        assertEquals("started", read("production/exam_state"));

        // assertStarted consumes each intent, so the AdminTest launch and then the ManageActivity
        // launch are checked one after the other.
        createTest.performClick();
        assertStarted(home, AdminTest.class);
        home.findViewById(R.id.manage_btn).performClick();
        assertStarted(home, ManageActivity.class);

        // Logout empties MyPrefs entirely, not just admin_logged_in, then returns to the launcher
        // and finishes the home screen.
        shadowOf(home).clickMenuItem(R.id.logout_item);
        assertTrue(home.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertStarted(home, MainActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void adminHomeReadsAMissingStateAsNotStartedAndStopsListeningWhenStopped() {
        // Writing null removes exam_state, so the first click must treat an absent state like a
        // not-started one and write "started".
        write("production/exam_state", null);
        // Keeping the controller lets the lifecycle be driven by hand below.
        ActivityController<AdminHome> controller = Robolectric.buildActivity(AdminHome.class).setup();
        Button ready = controller.get().findViewById(R.id.admin_ready_btn);
        ready.performClick();
        idle();
        assertEquals("started", read("production/exam_state"));
        assertEquals("STOP", ready.getText().toString());

        // While stopped, the home screen hears no state changes, so the outside write of
        // "finished" leaves the button at STOP.
        controller.pause().stop();
        write("production/exam_state", "finished");
        assertEquals("STOP", ready.getText().toString());
        // Starting again re-reads the state, and after idle the button catches up to START.
        controller.start();
        idle();
        assertEquals("START", ready.getText().toString());
    }

    /** Job 4: two questions saved one by one make up the test, and come back on reopening. */
    @Test
    public void adminWritesTheTest() {
        AdminTest editor = Robolectric.setupActivity(AdminTest.class);
        fillQuestion(editor, "2+2?", "3", "4", "5", "6");
        // Choosing B marks option 2 of 1..4 as correct, which is saved as correct 2.
        editor.findViewById(R.id.b_select).performClick();
        // Saving is a menu item; idle runs the write's follow-up, including the success toast
        // checked next.
        shadowOf(editor).clickMenuItem(R.id.admin_save);
        idle();
        assertEquals("All Data Saved!", ShadowToast.getTextOfLatestToast());

        // ques_right advances the editor to the next question number, so the second question is
        // stored at index 1.
        editor.findViewById(R.id.ques_right).performClick();
        assertEquals("Question 2", ((TextView) editor.findViewById(R.id.question_text)).getText().toString());
        fillQuestion(editor, "Capital of France?", "Rome", "Oslo", "Bern", "Paris");
        editor.findViewById(R.id.d_select).performClick();
        shadowOf(editor).clickMenuItem(R.id.admin_save);
        idle();

        // The two questions sit under keys 0 and 1, and read returns a List because those keys
        // fill all of 0..1: max 1 is below 2 × 2 − 1 = 3. Numbers come back as Long, hence 2L and
        // 4L.
        List<Map<String, Object>> test = (List<Map<String, Object>>) read("production/test");
        assertEquals(2, test.size());
        assertEquals("2+2?", test.get(0).get("question"));
        assertEquals(List.of("3", "4", "5", "6"), test.get(0).get("options"));
        assertEquals(2L, test.get(0).get("correct"));
        assertEquals(List.of("Rome", "Oslo", "Bern", "Paris"), test.get(1).get("options"));
        assertEquals(4L, test.get(1).get("correct"));

        // A fresh editor loads question 1 from the database and tints the saved correct option
        // with colorPrimary, leaving the other options a different tint.
        AdminTest reopened = Robolectric.setupActivity(AdminTest.class);
        assertEquals("2+2?", ((EditText) reopened.findViewById(R.id.question_input)).getText().toString());
        assertEquals("6", ((EditText) reopened.findViewById(R.id.option_d_input)).getText().toString());
        int primary = ContextCompat.getColor(reopened, R.color.colorPrimary);
        assertEquals(primary, ((Button) reopened.findViewById(R.id.b_select)).getBackgroundTintList().getDefaultColor());
        assertTrue(primary != ((Button) reopened.findViewById(R.id.a_select)).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void adminTestKeepsTheNumberOfAQuestionSavedAfterAGap() {
        AdminTest editor = Robolectric.setupActivity(AdminTest.class);
        // Three moves right reach question 4, stored at index 3 while indexes 0 to 2 stay empty.
        for (int i = 0; i < 3; i++) {
            editor.findViewById(R.id.ques_right).performClick();
        }
        fillQuestion(editor, "Four?", "4a", "4b", "4c", "4d");
        shadowOf(editor).clickMenuItem(R.id.admin_save);
        idle();
        // With only key 3 present, read gives a Map, not a List: max index 3 is not below 2 × 1 −
        // 1 = 1, so the entry is looked up by the string "3".
        assertEquals("Four?", ((Map<String, Map<String, Object>>) read("production/test")).get("3").get("question"));

        AdminTest reopened = Robolectric.setupActivity(AdminTest.class);
        // The reopened editor starts at question 1, which has nothing stored, so its inputs are
        // empty; the saved question must keep number 4 rather than shift down to 1.
        assertEquals("", ((EditText) reopened.findViewById(R.id.question_input)).getText().toString());
        for (int i = 0; i < 3; i++) {
            reopened.findViewById(R.id.ques_right).performClick();
        }
        assertEquals("Four?", ((EditText) reopened.findViewById(R.id.question_input)).getText().toString());
    }

    @Test
    public void adminTestSavesNothingWithAnEmptyInput() {
        AdminTest editor = Robolectric.setupActivity(AdminTest.class);
        // Option C is blank, so the save is refused with a toast and production/test stays absent,
        // which read reports as null.
        fillQuestion(editor, "2+2?", "3", "4", "", "6");
        shadowOf(editor).clickMenuItem(R.id.admin_save);
        idle();
        assertEquals("All inputs are required!", ShadowToast.getTextOfLatestToast());
        assertNull(read("production/test"));
    }

    /** Job 5: inactive students are listed, and a row's button activates its student. */
    @Test
    public void adminActivatesAStudent() {
        // Ann and Cat are inactive and Bob is active; only the two inactive students are listed,
        // so the adapter holds two rows and the empty-list text is hidden.
        write("production/students/ann", Map.of("name", "Ann", "active", false));
        write("production/students/bob", Map.of("name", "Bob", "active", true));
        write("production/students/cat", Map.of("name", "Cat", "active", false));
        ManageActivity manage = Robolectric.setupActivity(ManageActivity.class);
        ListView list = manage.findViewById(R.id.students_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, manage.findViewById(R.id.students_list_text).getVisibility());

        // Calling getView directly builds row 0 without laying out the list; the row shows the
        // database key ann, not the name field Ann.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ann", ((TextView) row.findViewById(R.id.student_list_name)).getText().toString());
        Button allow = row.findViewById(R.id.student_list_btn);
        // The click sets that student's active flag to true, toasts the key, and turns the button
        // into a disabled "Allowed".
        allow.performClick();
        idle();
        assertEquals(true, read("production/students/ann/active"));
        assertEquals("Allowed: ann", ShadowToast.getTextOfLatestToast());
        assertEquals("Allowed", allow.getText().toString());
        assertFalse(allow.isEnabled());

        // The list recycles the row for the next student, who must still be allowable.
        assertEquals(row, list.getAdapter().getView(1, row, list));
        // getView hands back the very view it was given, so the button reference taken from Ann's
        // row now belongs to Cat's row and must show its reset text and enabled state.
        assertEquals("cat", ((TextView) row.findViewById(R.id.student_list_name)).getText().toString());
        assertEquals("Allow", allow.getText().toString());
        assertTrue(allow.isEnabled());
    }

    @Test
    public void manageShowsTheEmptyListText() {
        // With no students stored, the adapter is empty and the empty-list text is shown instead.
        ManageActivity manage = Robolectric.setupActivity(ManageActivity.class);
        assertEquals(0, ((ListView) manage.findViewById(R.id.students_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.students_list_text).getVisibility());
    }

    /**
     * Fills both fields and clicks login without idling; the callers read the toast or the started
     * activity straight after.
     */
    private static void logIn(AdminLogin login, String user, String pass) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.admin_login).performClick();
    }

    /**
     * Fills the question and its four options in order A to D; it neither picks a correct option
     * nor saves.
     */
    private static void fillQuestion(AdminTest editor, String question, String a, String b, String c, String d) {
        ((EditText) editor.findViewById(R.id.question_input)).setText(question);
        ((EditText) editor.findViewById(R.id.option_a_input)).setText(a);
        ((EditText) editor.findViewById(R.id.option_b_input)).setText(b);
        ((EditText) editor.findViewById(R.id.option_c_input)).setText(c);
        ((EditText) editor.findViewById(R.id.option_d_input)).setText(d);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next launch;
     * if nothing was started it returns null and this throws NullPointerException instead of an
     * assertion failure.
     */
    static void assertStarted(Activity from, Class<? extends Activity> expected) {
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
