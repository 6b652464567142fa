package com.bridebex.kpsapp;

import static com.bridebex.kpsapp.AdminJobsTest.assertStarted;
import static com.bridebex.kpsapp.TestFirebase.idle;
import static com.bridebex.kpsapp.TestFirebase.read;
import static com.bridebex.kpsapp.TestFirebase.signIn;
import static com.bridebex.kpsapp.TestFirebase.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StudentJobsTest {

    /** Job 6: Google's account comes back, Firebase signs in, and the first login makes the record. */
    @Test
    public void studentSignsInWithGoogle() throws Exception {
        // With the location permission already granted, clicking login goes straight to the
        // account picker, started for a result under GOOGLE_SIGN.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StudentLogin login = Robolectric.setupActivity(StudentLogin.class);
        login.findViewById(R.id.login).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(StudentLogin.GOOGLE_SIGN, picker.requestCode);

        // On first sign-in the token's email becomes the current user, a record with the display
        // name and active false is created under ann,lee, and HomeActivity starts.
        pickAccount(login, picker.intent, "ann.lee@school.org", "Ann Lee");
        assertEquals("ann.lee@school.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(Map.of("name", "Ann Lee", "active", false), read("production/students/ann,lee"));
        assertStarted(login, HomeActivity.class);

        // Activating the student and signing in again must keep the existing record, so active
        // stays true instead of being reset to false.
        write("production/students/ann,lee/active", true);
        StudentLogin again = Robolectric.setupActivity(StudentLogin.class);
        pickAccount(again, picker.intent, "ann.lee@school.org", "Ann Lee");
        assertEquals(Map.of("name", "Ann Lee", "active", true), read("production/students/ann,lee"));
        assertStarted(again, HomeActivity.class);
    }

    @Test
    public void studentLoginClosesOnFailure() {
        StudentLogin login = Robolectric.setupActivity(StudentLogin.class);
        login.findViewById(R.id.login).performClick();
        // Answering the picker with RESULT_CANCELED counts as a failed sign-in: a toast, then the
        // login screen finishes.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        idle();
        assertEquals("Failed to login!", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());

        StudentLogin denied = Robolectric.setupActivity(StudentLogin.class);
        // Denying the location permission closes the login screen before any sign-in, so no user
        // exists afterwards.
        denied.onRequestPermissionsResult(StudentLogin.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Job 7: an active student's home follows the exam state; the menu signs out. */
    @Test
    public void studentHomeFollowsTheExamState() {
        // Signed in as ann.lee with an active record and no exam_state written, the home screen
        // shows the exam as not started and keeps the button disabled.
        signIn("ann.lee@school.org");
        write("production/students/ann,lee", Map.of("name", "Ann", "active", true));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Button start = home.findViewById(R.id.start_btn);
        View result = home.findViewById(R.id.result_btn);
        assertEquals("Welcome Ann", ((TextView) home.findViewById(R.id.welcome_text)).getText().toString());
        assertEquals("TEST HAS NOT STARTED YET!", start.getText().toString());
        assertFalse(start.isEnabled());

        // write idles, so the home screen's listener has already relabelled and enabled the button
        // before its text is read.
        write("production/exam_state", "started");
        assertEquals("START TEST NOW!", start.getText().toString());
        start.performClick();
        assertStarted(home, StudentTest.class);

        // Once the exam is finished, the start button is disabled again and the result button
        // becomes visible.
        write("production/exam_state", "finished");
        assertEquals("TEST HAS ENDED!", start.getText().toString());
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, result.getVisibility());

        // A signed-in student relaunching the app is sent straight to HomeActivity; this intent
        // comes from the new MainActivity, so home's own queue is untouched.
        assertStarted(Robolectric.setupActivity(MainActivity.class), HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.logout_item);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertStarted(home, MainActivity.class);
    }

    @Test
    public void inactiveStudentCannotStart() {
        signIn("bob@school.org");
        write("production/students/bob", Map.of("name", "Bob", "active", false));
        write("production/exam_state", "started");
        Button start = Robolectric.setupActivity(HomeActivity.class).findViewById(R.id.start_btn);
        assertEquals("ACCOUNT NOT ACTIVE", start.getText().toString());
        assertFalse(start.isEnabled());
    }

    /** Job 8: the student moves through the questions, chooses options and saves the answers. */
    @Test
    public void studentTakesTheTest() {
        signIn("ann.lee@school.org");
        write("production/test", threeQuestions());
        StudentTest test = Robolectric.setupActivity(StudentTest.class);
        TextView question = test.findViewById(R.id.question);
        Button prev = test.findViewById(R.id.prev_btn);
        Button next = test.findViewById(R.id.next_btn);
        Button two = test.findViewById(R.id.option_two);
        // Questions are shown as "Q.n) " plus their text, options appear in stored order, and prev
        // is disabled on the first question.
        assertEquals("Q.1) One?", question.getText().toString());
        assertEquals("1b", two.getText().toString());
        assertFalse(prev.isEnabled());

        // Choosing an option paints it colorPrimary; moving on repaints the buttons for the new
        // question, where nothing is chosen yet.
        two.performClick();
        assertTrue(highlighted(two));
        next.performClick();
        assertEquals("Q.2) Two?", question.getText().toString());
        assertFalse(highlighted(two));
        test.findViewById(R.id.option_four).performClick();
        next.performClick();
        // Next is disabled on the last question, Q3.
        assertFalse(next.isEnabled());
        test.findViewById(R.id.option_one).performClick();
        // Going back twice to Q1 restores its chosen option's highlight, so each question keeps
        // its own choice.
        prev.performClick();
        prev.performClick();
        assertEquals("Q.1) One?", question.getText().toString());
        assertTrue(highlighted(two));

        shadowOf(test).clickMenuItem(R.id.student_save);
        idle();
        // Answers are stored as 1-based option numbers in question order: two on Q1, four on Q2
        // and one on Q3 give [2, 4, 1], read back as a List of Longs because keys 0..2 are all
        // filled.
        assertEquals(List.of(2L, 4L, 1L), read("production/students/ann,lee/answers"));
        assertEquals("Answers saved successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void studentTestFollowsAShorterTestAndClosesOnAnEmptyOne() {
        signIn("ann@school.org");
        write("production/test", threeQuestions());
        ActivityController<StudentTest> controller = Robolectric.buildActivity(StudentTest.class).setup();
        TextView question = controller.get().findViewById(R.id.question);
        controller.get().findViewById(R.id.next_btn).performClick();
        controller.get().findViewById(R.id.next_btn).performClick();
        // After teardown the first activity must no longer follow the test, so the later write
        // leaves its text at Q.3.
        controller.pause().stop().destroy();

        // A one-element list replaces the test, and a fresh StudentTest opens at Q.1 of it.
        write("production/test", List.of(threeQuestions().get("0")));
        assertEquals("Q.3) Three?", question.getText().toString());
        StudentTest shorter = Robolectric.setupActivity(StudentTest.class);
        assertEquals("Q.1) One?", ((TextView) shorter.findViewById(R.id.question)).getText().toString());

        // Removing the test reaches the still-open activity's listener, which toasts and finishes
        // it.
        write("production/test", null);
        assertEquals("No questions yet!", ShadowToast.getTextOfLatestToast());
        assertTrue(shorter.isFinishing());
    }

    /** Job 9: the result counts the saved answers that match each question's correct option. */
    @Test
    public void studentSeesTheResult() {
        signIn("ann@school.org");
        write("production/test", threeQuestions());
        // Answers 1, 3, 3 against correct options 1, 2, 3 match on the first and third questions,
        // giving 2 of 3.
        write("production/students/ann", Map.of("name", "Ann", "active", true, "answers", List.of(1, 3, 3)));
        write("production/exam_state", "finished");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Button result = home.findViewById(R.id.result_btn);
        // The result is fetched on click, and idle lets the reads finish before the button shows
        // the count.
        result.performClick();
        idle();
        assertEquals("Correct: 2/3", result.getText().toString());
    }

    @Test
    public void resultCountsMissingAnswersAsWrong() {
        signIn("ann@school.org");
        write("production/test", threeQuestions());
        // With no answers node at all, every question counts as wrong, giving 0 of 3.
        write("production/students/ann", Map.of("name", "Ann", "active", true));
        write("production/exam_state", "finished");
        Button result = Robolectric.setupActivity(HomeActivity.class).findViewById(R.id.result_btn);
        result.performClick();
        idle();
        assertEquals("Correct: 0/3", result.getText().toString());

        // A lone key "2" is stored as a one-entry map, not a list, so answers must be looked up by
        // question index: answer 3 at index 2 matches that question's correct 3, giving 1 of 3.
        write("production/students/ann/answers", Map.of("2", 3));
        result.performClick();
        idle();
        assertEquals("Correct: 1/3", result.getText().toString());
    }

    /**
     * Builds an account whose tokenId is idToken(email), packs it with a success status into the
     * result intent, and answers the picker with RESULT_OK. It then idles so the Firebase sign-in
     * and the record write finish before the caller asserts.
     */
    private static void pickAccount(StudentLogin login, Intent picker, String email, String name) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"" + TestFirebase.idToken(email)
                + "\",\"email\":\"" + email + "\",\"displayName\":\"" + name + "\",\"expirationTime\":4102444800,"
                + "\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[\"email\",\"profile\"]}");
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, data);
        idle();
    }

    private static boolean highlighted(View option) {
        // Compares the option's background colour with colorPrimary; a background that is not a
        // ColorDrawable throws ClassCastException.
        return ((ColorDrawable) option.getBackground()).getColor() == ContextCompat.getColor(option.getContext(), R.color.colorPrimary);
    }

    /** Three questions as AdminTest writes them, the correct options being 1, 2 and 3. */
    private static Map<String, Object> threeQuestions() {
        // String keys 0, 1 and 2 fill all of 0..2, so read sees this node as a List in key order
        // whatever order Map.of iterates in; the Integer correct values come back as Long.
        return Map.of(
                "0", Map.of("question", "One?", "options", List.of("1a", "1b", "1c", "1d"), "correct", 1),
                "1", Map.of("question", "Two?", "options", List.of("2a", "2b", "2c", "2d"), "correct", 2),
                "2", Map.of("question", "Three?", "options", List.of("3a", "3b", "3c", "3d"), "correct", 3));
    }
}
