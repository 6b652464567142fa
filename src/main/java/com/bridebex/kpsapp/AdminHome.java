/*
 * Lets a logged-in admin open the test-creation and student-management screens, and toggle a
 * shared exam state kept in Firebase Realtime Database under the environment node's exam_state
 * child. While the activity is visible, a value listener copies that node into exam_state and
 * redraws the buttons. The start/stop button writes the next state back, and the listener then
 * delivers it. Logging out clears the shared preferences file and returns to MainActivity.
 */
package com.bridebex.kpsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class AdminHome extends AppCompatActivity {

    private static final String PREFS = "MyPrefs";

    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    private DatabaseReference mEnvRef = mRootRef.child(State.ENVIRONMENT);
    /**
     * A single string node that this screen both reads and writes; when it is absent, it counts as
     * not_started.
     */
    private DatabaseReference mStatusRef = mEnvRef.child("exam_state");

    private Button manageStudentBtn, createTestBtn, readyBtn;
    private ProgressDialog progressDialog;

    /**
     * Local copy of the node. It starts as not_started so updateUI has a defined state before the
     * first snapshot arrives.
     */
    private String exam_state = "not_started";
    /**
     * Kept so that onStop can remove the same listener that onStart added.
     */
    private ValueEventListener statusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_home);

        createTestBtn = findViewById(R.id.create_test_btn);
        readyBtn = findViewById(R.id.admin_ready_btn);
        manageStudentBtn = findViewById(R.id.manage_btn);

        progressDialog = new ProgressDialog(this);

        createTestBtn.setOnClickListener(v -> startActivity(new Intent(AdminHome.this, AdminTest.class)));

        manageStudentBtn.setOnClickListener(v -> startActivity(new Intent(AdminHome.this, ManageActivity.class)));

        // Transitions: not_started and finished both go to started, and started goes to finished.
        // Any other value writes nothing.
        readyBtn.setOnClickListener(v -> {

            if (exam_state.equals("started")) {
                mStatusRef.setValue("finished");
            } else if (exam_state.equals("not_started")) {
                mStatusRef.setValue("started");
            } else if (exam_state.equals("finished")) {
                mStatusRef.setValue("started");
            }

            // setValue is asynchronous and exam_state only changes in the listener, so this call
            // redraws the state from before the click. The listener's callback redraws again once
            // the written value arrives.
            updateUI();

        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // Shown on every start until the first snapshot or an error dismisses it. The isFinishing
        // check skips showing it for an activity that is being torn down.
        if (!isFinishing()) progressDialog.show();

        statusListener = mStatusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node gives null, which Objects.toString turns into not_started. Values
                // of other types become their string form.
                exam_state = Objects.toString(dataSnapshot.getValue(), "not_started");

                updateUI();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(AdminHome.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the add in onStart, so callbacks stop while the screen is hidden and each
        // restart holds exactly one listener.
        mStatusRef.removeEventListener(statusListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout_item){
            // commit writes synchronously, so the cleared preferences, including the
            // admin_logged_in flag set by AdminLogin, are saved before the next screen opens.
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
            startActivity(new Intent(AdminHome.this, MainActivity.class));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * started shows a red STOP and disables test creation. not_started and finished both show
     * START in the primary dark tint and enable it. Any other value leaves the buttons unchanged.
     */
    public void updateUI() {

        if (exam_state.equals("started")) {
            readyBtn.setText("STOP");
            readyBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));
            createTestBtn.setEnabled(false);
        } else if (exam_state.equals("not_started")) {
            readyBtn.setText("START");
            readyBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
            createTestBtn.setEnabled(true);
        } else if (exam_state.equals("finished")) {
            readyBtn.setText("START");
            readyBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
            createTestBtn.setEnabled(true);
        }
    }
}
