/*
 * Student home screen. After sign-in it watches the student's record under students, keyed by the
 * email's local part, and for active students it also watches the shared exam_state value. The
 * start button is enabled only while the exam is started, and inactive accounts get a disabled red
 * button instead. Once the exam is finished a results button appears, which reads the student's
 * answers and the test once and shows the match count on the button itself. Listeners attached in
 * onStart are removed in onStop.
 */
package com.bridebex.kpsapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;
import java.util.Objects;

public class HomeActivity extends AppCompatActivity {

    private Button startBtn, resultBtn;
    /**
     * Current exam phase; it starts as not started, is replaced from the database, and is read by
     * updateUI.
     */
    private String exam_state = EXAM_STATE.NOT_STARTED;
    /**
     * Database key of the signed-in student, set in onStart and reused by onStop and
     * showResultsDialog.
     */
    private String username = "";
    private ProgressDialog progressDialog;
    private TextView welcomeText;
    private FirebaseUser user;
    /**
     * Stored so onStop can detach them; statusListener is also replaced whenever the student
     * record changes.
     */
    private ValueEventListener studentListener, statusListener;

    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    private DatabaseReference mEnvRef = mRootRef.child(State.ENVIRONMENT);
    private DatabaseReference mTestRef = mEnvRef.child("test");
    private DatabaseReference mStudentsRef = mEnvRef.child("students");
    private DatabaseReference mStatusRef = mEnvRef.child("exam_state");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        welcomeText = findViewById(R.id.welcome_text);
        startBtn = findViewById(R.id.start_btn);
        resultBtn = findViewById(R.id.result_btn);

        progressDialog = new ProgressDialog(this);

        startBtn.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, StudentTest.class)));

        resultBtn.setOnClickListener(v -> showResultsDialog());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Gets user
        user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            // The key is the part before @ with dots turned into commas, since database keys
            // cannot contain dots; a local part first.last becomes first,last. A user without an
            // email makes requireNonNull throw.
            username = Objects.requireNonNull(user.getEmail()).split("@")[0].replace(".", ",");

            studentListener = mStudentsRef.child(username).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setCancelable(false);
                    if (!HomeActivity.this.isFinishing()) {
                        progressDialog.show();
                    }

                    Map<String, Object> student = (Map<String, Object>) dataSnapshot.getValue();
                    Log.d("LOGY student", String.valueOf(student));

                    // A missing student record leaves the screen unchanged apart from dismissing
                    // the dialog.
                    if (student != null) {
                        welcomeText.setText("Welcome " + student.get("name"));
                        // active is read through its string form, so true or "true" count as
                        // active and a missing field counts as inactive.
                        boolean isActive = Boolean.parseBoolean(String.valueOf(student.get("active")));

                        if (isActive) {
                            // Each change to the student record comes back here, so the old status
                            // listener is removed first to keep a single one attached.
                            if (statusListener != null) mStatusRef.removeEventListener(statusListener);
                            statusListener = mStatusRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // A missing exam_state node yields the not-started default.
                                    exam_state = Objects.toString(dataSnapshot.getValue(), EXAM_STATE.NOT_STARTED);
                                    updateUI();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(HomeActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            startBtn.setText("ACCOUNT NOT ACTIVE");
                            startBtn.setEnabled(false);
                            startBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));
                            Toast.makeText(HomeActivity.this, "Your account is not active!", Toast.LENGTH_SHORT).show();
                        }


                    }

                    progressDialog.dismiss();

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Toast.makeText(HomeActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            // With no signed-in user only a toast appears and no listeners are attached.
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Uses the username set in onStart, so it detaches from the same child.
        if (studentListener != null) mStudentsRef.child(username).removeEventListener(studentListener);
        if (statusListener != null) mStatusRef.removeEventListener(statusListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.logout_item:
                // Signs out and returns to MainActivity, finishing this screen so Back does not
                // return to it.
                FirebaseAuth.getInstance().signOut();
                startActivity(new Intent(HomeActivity.this, MainActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Makes two chained one-time reads: the student's answers first, then the test. Answers are
     * matched by position, not by question key: the i-th question in iteration order is compared
     * with answers/i using Objects.equals, so both values must have the same type. With 30
     * questions and 24 matches the button reads Correct: 24/30; the denominator counts every test
     * question, answered or not.
     */
    public void showResultsDialog() {
        resultBtn.setText("Loading...");
        mStudentsRef.child(username).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                DataSnapshot answers = dataSnapshot.child("answers");

                mTestRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        int i = 0;
                        int correct = 0;

                        for (DataSnapshot question : dataSnapshot.getChildren()) {
                            Object answer = answers.child(String.valueOf(i)).getValue();
                            Log.d("LOGY compairing", question.child("correct").getValue() + String.valueOf(answer));
                            if (Objects.equals(question.child("correct").getValue(), answer)) {
                                correct += 1;
                            }
                            i += 1;
                        }

                        resultBtn.setText("Correct: " + correct + "/" + i);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(HomeActivity.this, "Failed to load result!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(HomeActivity.this, "Failed to load result!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps each known state to button text, color and results visibility; any other string leaves
     * the buttons as they were. Only the started state enables the start button, and only finished
     * shows the results button.
     */
    public void updateUI() {
        if (exam_state.equals(EXAM_STATE.STARTED)) {
            startBtn.setEnabled(true);
            startBtn.setText("START TEST NOW!");
            startBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
            resultBtn.setVisibility(View.INVISIBLE);
        } else if (exam_state.equals(EXAM_STATE.NOT_STARTED)) {
            startBtn.setText("TEST HAS NOT STARTED YET!");
            startBtn.setEnabled(false);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorOrange)));
            resultBtn.setVisibility(View.INVISIBLE);
        } else if (exam_state.equals(EXAM_STATE.FINISHED)) {
            startBtn.setText("TEST HAS ENDED!");
            startBtn.setEnabled(false);
            startBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorOrange)));
            resultBtn.setVisibility(View.VISIBLE);
        }
    }
}
