/*
 * Robolectric checks of the launcher and of QuizActivity. The launcher's action bar is hidden and
 * each of its two buttons starts a login screen, and QuizActivity inflates one layout into its
 * content frame.
 */
package com.bridebex.kpsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1: the launcher hides its action bar and opens the student and admin logins. */
    @Test
    public void launcherOpensStudentAndAdminLogin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(activity.getSupportActionBar().isShowing());

        ((Button) activity.findViewById(R.id.student_btn)).performClick();
        // getNextStartedActivity pops the intent, so the admin button's launch is read fresh after
        // the student one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentLogin.class.getName(), next.getComponent().getClassName());

        ((Button) activity.findViewById(R.id.admin_btn)).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminLogin.class.getName(), next.getComponent().getClassName());
    }

    /** Job 10: QuizActivity opens with its layout. */
    @Test
    public void quizActivityOpensWithItsLayout() {
        QuizActivity activity = Robolectric.setupActivity(QuizActivity.class);
        // A content frame holding exactly one child shows that the layout was set as a single root
        // view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
