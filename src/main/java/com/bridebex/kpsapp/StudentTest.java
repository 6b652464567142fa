/*
 * Lets a signed-in student step through multiple-choice questions from the test node, pick one of
 * four options per question and save the picks under their own student record. onStart attaches a
 * live listener that rebuilds the question list and redraws, and onStop removes it. The prev and
 * next buttons move selectedIndex within 0..maxIndex, and refreshUI redraws the current question
 * and highlights any stored answer. Answers stay in memory, keyed by question index, until the
 * save menu item writes them.
 */
package com.bridebex.kpsapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class StudentTest extends AppCompatActivity {

    private FirebaseUser mUser;
    private TextView questionText;
    private Button optionOne, optionTwo, optionThree, optionFour, prevBtn, nextBtn;
    private ProgressBar progressBar;
    private View coverView;
    /**
     * Static, so the index and its bound carry over to the next time this screen opens in the same
     * process; maxIndex starts equal to selectedIndex, at 0.
     */
    private static Integer selectedIndex = 0, maxIndex = selectedIndex;

    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference(),
            mEnvRef = mRootRef.child(State.ENVIRONMENT),
            mTestRef = mEnvRef.child("test"),
            mStudentsRef = mEnvRef.child("students");
    private String username = "";
    private ArrayList<Object> questionsArray = new ArrayList<>();
    /**
     * Maps the question index as text, e.g. "0" for Q.1, to the chosen option 1 to 4; a later pick
     * for the same question replaces the earlier one.
     */
    private Map<String, Integer> answers = new HashMap<>();
    /**
     * Kept so onStop removes exactly the listener that onStart added.
     */
    private ValueEventListener testListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_test);

        questionText = findViewById(R.id.question);
        optionOne = findViewById(R.id.option_one);
        optionTwo = findViewById(R.id.option_two);
        optionThree = findViewById(R.id.option_three);
        optionFour = findViewById(R.id.option_four);
        prevBtn = findViewById(R.id.prev_btn);
        nextBtn = findViewById(R.id.next_btn);
        progressBar = findViewById(R.id.loading);
        coverView = findViewById(R.id.cover_view);

        mUser = FirebaseAuth.getInstance().getCurrentUser();

        if (mUser != null) {
            // Same key rule as at login, the email's local part with dots turned to commas, so
            // saved answers land under that student's record.
            username = Objects.requireNonNull(mUser.getEmail()).split("@")[0].replace(".", ",");
        }

        prevBtn.setOnClickListener(view -> {
            // The bound is checked before moving, so a tap at either end only redraws the same
            // question.
            if (selectedIndex > 0) {
                selectedIndex --;
            }
            refreshUI();
        });

        nextBtn.setOnClickListener(view -> {
            if (selectedIndex < maxIndex) {
                selectedIndex ++;
            }
            refreshUI();
        });

        // One listener serves all four options, mapping the clicked view id to a number from 1 to
        // 4 for the current index.
        View.OnClickListener onOptionsClick = view -> {
            switch (view.getId())
            {
                case R.id.option_one:
                    answers.put(selectedIndex.toString(), 1);
                    break;
                case R.id.option_two:
                    answers.put(selectedIndex.toString(), 2);
                    break;
                case R.id.option_three:
                    answers.put(selectedIndex.toString(), 3);
                    break;
                case R.id.option_four:
                    answers.put(selectedIndex.toString(), 4);
                    break;
            }
            // Clearing every highlight first leaves exactly one option colored.
            removeHighlightAllButtons();
            highlightOneButton(view);
        };

        optionOne.setOnClickListener(onOptionsClick);
        optionTwo.setOnClickListener(onOptionsClick);
        optionThree.setOnClickListener(onOptionsClick);
        optionFour.setOnClickListener(onOptionsClick);
    }

    public void highlightOneButton(View v) {
        v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    public void removeHighlightAllButtons() {
        optionOne.setBackgroundColor(getResources().getColor(R.color.colorSilver));
        optionTwo.setBackgroundColor(getResources().getColor(R.color.colorSilver));
        optionThree.setBackgroundColor(getResources().getColor(R.color.colorSilver));
        optionFour.setBackgroundColor(getResources().getColor(R.color.colorSilver));
    }

    @Override
    protected void onStart() {
        super.onStart();
        progressBar.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.VISIBLE);
        // Fires once with the current data and again on every change while the screen is started.
        testListener = mTestRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Rebuild the list from the full snapshot each time it changes
                questionsArray.clear();
                for (DataSnapshot snap: dataSnapshot.getChildren()) {
                    // Each child must be a map holding a "question" string and an "options" list,
                    // which refreshUI reads; questions keep the order the snapshot returns its
                    // children in.
                    Map<String, Object> map = (Map<String, Object>) snap.getValue();
                    questionsArray.add(map);
                }
                // Five questions give maxIndex 4; none gives -1, which closes the screen.
                maxIndex = questionsArray.size() - 1;
                if (maxIndex < 0) {
                    Toast.makeText(StudentTest.this, "No questions yet!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // A shorter test than the one the static index was kept for starts at its last question.
                selectedIndex = Math.min(selectedIndex, maxIndex);
                refreshUI();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(StudentTest.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listener stops redraws while the screen is not visible; onStart attaches a
        // fresh one.
        mTestRef.removeEventListener(testListener);
    }

    @SuppressWarnings("unchecked")
    public void refreshUI() {
        progressBar.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.VISIBLE);
        // selectedIndex must be within 0..maxIndex here, which the prev and next bounds and the
        // clamp in onDataChange keep; options needs at least four entries or get throws.
        Map<String, Object> map = (Map<String, Object>) questionsArray.get(selectedIndex);
        String question = (String) map.get("question");
        ArrayList<String> options = (ArrayList<String>) map.get("options");
        // The index is 0-based, so the heading shows it plus one: index 0 prints "Q.1) ".
        questionText.setText("Q." + (selectedIndex + 1) + ") " + question);
        optionOne.setText(String.valueOf(options.get(0)));
        optionTwo.setText(String.valueOf(options.get(1)));
        optionThree.setText(String.valueOf(options.get(2)));
        optionFour.setText(String.valueOf(options.get(3)));
        // Disabling the buttons at the ends mirrors the bounds checks in their click listeners.
        if (selectedIndex <= 0) {
            prevBtn.setEnabled(false);
        } else {
            prevBtn.setEnabled(true);
        }
        if (selectedIndex >= maxIndex) {
            nextBtn.setEnabled(false);
        } else {
            nextBtn.setEnabled(true);
        }
        removeHighlightAllButtons();

        // -1 stands for no stored answer; no case matches it, so all options stay silver.
        int ansIndex = -1;
        if (answers.get(selectedIndex.toString()) != null)
            ansIndex = answers.get(selectedIndex.toString());

        switch (ansIndex) {
            case 1:
                highlightOneButton(optionOne);
                break;
            case 2:
                highlightOneButton(optionTwo);
                break;
            case 3:
                highlightOneButton(optionThree);
                break;
            case 4:
                highlightOneButton(optionFour);
                break;
        }
        progressBar.setVisibility(View.INVISIBLE);
        coverView.setVisibility(View.INVISIBLE);

    }

    public void saveAnswersToFirebase() {
        // One write per answered question, to students/<username>/answers/<index>; unanswered
        // questions are not written, and values saved earlier under other indexes are left as they
        // are.
        for (Map.Entry<String, Integer> ans: answers.entrySet()) {
            mStudentsRef.child(username).child("answers").child(ans.getKey()).setValue(ans.getValue()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Shows once per finished write.
                    Toast.makeText(StudentTest.this, task.isSuccessful() ? "Answers saved successfully!" : "Failed to save answers!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.student_test_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.student_save:
                // This menu item is the only caller of saveAnswersToFirebase.
                saveAnswersToFirebase();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
