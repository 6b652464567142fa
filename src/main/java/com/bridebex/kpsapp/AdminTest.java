/*
 * Lets an admin edit a multiple-choice test of up to 30 questions stored under the test node of
 * the current environment. While the screen is started, a value listener on that node copies every
 * question into the in-memory questions map and refreshes the form. The arrow buttons move
 * questionIndex, and updateUI fills the inputs from the map. The A–D buttons set
 * selectedCorrectOption. The save menu item validates the form, stores the current question in the
 * map, and writes the whole map back as the test node.
 */
package com.bridebex.kpsapp;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdminTest extends AppCompatActivity {

    private Button quesLeft, quesRight, selectBtnA, selectBtnB, selectBtnC, selectBtnD;
    /**
     * Zero-based position of the question being edited, kept in 0..29 by the arrow handlers; its
     * decimal string is the key into questions and into the database, and the title shows it plus
     * one.
     */
    private Integer questionIndex = 0;
    private EditText questionInput, optionAInput, optionBInput, optionCInput, optionDInput;
    private TextView questionText;
    private ProgressDialog progressDialog;

    private FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
    private DatabaseReference mRootRef = mDatabase.getReference();
    private DatabaseReference mEnvRef = mRootRef.child(State.ENVIRONMENT);
    private DatabaseReference mTestRef = mEnvRef.child("test");

    /**
     * Local copy of the test, mapping a question key to a map with question, options (keys
     * "0"–"3") and correct; filled by the listener and by saves, and written as a whole on every
     * save.
     */
    private Map<String, Object> questions;

    /**
     * Correct answer as 1–4 for A–D; set by selectOption, overwritten by updateUI when the shown
     * question exists, and saved as the correct field.
     */
    private Integer selectedCorrectOption = 1;
    /**
     * Kept so onStop can detach the same listener that onStart attached.
     */
    private ValueEventListener testListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_test);

        quesLeft = findViewById(R.id.ques_left);
        quesRight = findViewById(R.id.ques_right);
        selectBtnA = findViewById(R.id.a_select);
        selectBtnB = findViewById(R.id.b_select);
        selectBtnC = findViewById(R.id.c_select);
        selectBtnD = findViewById(R.id.d_select);
        questionText = findViewById(R.id.question_text);
        questionInput = findViewById(R.id.question_input);
        optionAInput = findViewById(R.id.option_a_input);
        optionBInput = findViewById(R.id.option_b_input);
        optionCInput = findViewById(R.id.option_c_input);
        optionDInput = findViewById(R.id.option_d_input);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        questions = new HashMap<>();

        // Moving does not save the form: updateUI replaces the inputs with whatever the map holds
        // for the new index, so unsaved edits are lost.
        quesLeft.setOnClickListener(v -> {
            if (questionIndex > 0) {
                questionIndex = questionIndex - 1;
            }
            updateUI();
        });

        quesRight.setOnClickListener(v -> {
            // The bound of 29 caps the test at indexes 0–29, that is 30 questions.
            if (questionIndex < 29) {
                questionIndex = questionIndex + 1;
            }
            updateUI();
        });

        selectBtnA.setOnClickListener(this::selectOption);
        selectBtnB.setOnClickListener(this::selectOption);
        selectBtnC.setOnClickListener(this::selectOption);
        selectBtnD.setOnClickListener(this::selectOption);

        updateUI();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Attached on every start and removed in onStop, so changes made while the screen is
        // visible, including this screen's own saves, reload the map.
        testListener = mTestRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.setMessage("Please wait...");
                // The dialog is only shown while the activity is not finishing, because it needs a
                // live window.
                if (!AdminTest.this.isFinishing()) {
                    progressDialog.show();
                }
                for (DataSnapshot q : dataSnapshot.getChildren()) {
                    // Each child is one question; entries are merged into questions by key, so
                    // keys absent from the snapshot keep any earlier entry.
                    Map<String, Object> questionObj = (Map<String, Object>) q.getValue();

                    // The database returns children keyed 0–3 as a list, so the options are copied
                    // into a map with string keys "0"–"3", the same shape saveQuestionToFirebase
                    // builds. Each question needs at least four options for these get calls.
                    ArrayList<Object> currentOptions = (ArrayList<Object>) questionObj.get("options");

                    Map<String, Object> optionsMap = new HashMap<>();

                    optionsMap.put("0", currentOptions.get(0));
                    optionsMap.put("1", currentOptions.get(1));
                    optionsMap.put("2", currentOptions.get(2));
                    optionsMap.put("3", currentOptions.get(3));

                    questionObj.put("options", optionsMap);

                    questions.put(q.getKey(), questionObj);
                }
                progressDialog.dismiss();
                updateUI();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(AdminTest.this, "Failed to get data!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        mTestRef.removeEventListener(testListener);
    }

    /**
     * Returns false with a toast if the question or any of the four options is empty;
     * whitespace-only text counts as filled because TextUtils.isEmpty checks length only.
     */
    public boolean validate() {
        String question = questionInput.getText().toString();
        String optionA = optionAInput.getText().toString();
        String optionB = optionBInput.getText().toString();
        String optionC = optionCInput.getText().toString();
        String optionD = optionDInput.getText().toString();

        if (TextUtils.isEmpty(question) || TextUtils.isEmpty(optionA) || TextUtils.isEmpty(optionB)
                || TextUtils.isEmpty(optionC) || TextUtils.isEmpty(optionD)) {
            Toast.makeText(this, "All inputs are required!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Nothing is written when validation fails; otherwise the form becomes the entry at
     * questionIndex, e.g. index 4 is stored under key "4" and shown as Question 5.
     */
    public void saveQuestionToFirebase() {

        if (!validate()) {
            return;
        }

        progressDialog.setMessage("Saving...");
        if (!AdminTest.this.isFinishing()) {
            progressDialog.show();
        }

        Map<String, String> options = new HashMap<>();
        Map<String, Object> question = new HashMap<>();

        options.put("0", optionAInput.getText().toString());
        options.put("1", optionBInput.getText().toString());
        options.put("2", optionCInput.getText().toString());
        options.put("3", optionDInput.getText().toString());

        question.put("options", options);
        question.put("question", questionInput.getText().toString());
        question.put("correct", selectedCorrectOption);

        // The map is updated before the write, so it keeps the edit even if setValue fails.
        questions.put(questionIndex.toString(), question);

        // setValue replaces the entire test node with the map, so every question held locally is
        // rewritten, not just this one.
        mTestRef.setValue(questions)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(AdminTest.this, "Failed to save!", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.dismiss();
                        Toast.makeText(AdminTest.this, "All Data Saved!", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * If the map has no entry for questionIndex, the inputs are cleared but selectedCorrectOption
     * keeps its previous value, so the earlier highlighted answer stays selected.
     */
    public void updateUI() {
        Map<String, Object> question;
        String questionStr, optionA, optionB, optionC, optionD;
        questionStr = "";
        optionA = "";
        optionD = "";
        optionB = "";
        optionC = "";

        // Any exception in this block, such as a failed cast on unexpected data, is caught and
        // ignored, leaving the views not yet updated as they were.
        try {
            question = (Map<String, Object>) questions.get(questionIndex.toString());

            if (question != null) {
                questionStr = (String) question.get("question");
                Map<String, Object> optionsMap = (Map<String, Object>) question.get("options");
                // correct is parsed through its string form because it arrives as a Long from the
                // database but as an Integer from a local save.
                selectedCorrectOption = Integer.parseInt(String.valueOf(question.get("correct")));
                optionA = (String) optionsMap.get("0");
                optionB = (String) optionsMap.get("1");
                optionC = (String) optionsMap.get("2");
                optionD = (String) optionsMap.get("3");
            }

            questionText.setText("Question " + (questionIndex + 1));
            Log.d("LOGY Ques value", questionStr);
            questionInput.setText(questionStr);
            optionAInput.setText(optionA);
            optionBInput.setText(optionB);
            optionCInput.setText(optionC);
            optionDInput.setText(optionD);

            // Reset button color
            selectBtnA.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));
            selectBtnB.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));
            selectBtnC.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));
            selectBtnD.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));

            // A value outside 1–4 leaves btn null, so no button is highlighted.
            Button btn = null;

            switch (selectedCorrectOption) {
                case 1:
                    btn = selectBtnA;
                    break;
                case 2:
                    btn = selectBtnB;
                    break;
                case 3:
                    btn = selectBtnC;
                    break;
                case 4:
                    btn = selectBtnD;
                    break;
            }

            if (btn != null) {
                btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Highlights the tapped button and maps its text A–D to 1–4; any other text leaves
     * selectedCorrectOption unchanged. The choice reaches the database only on the next save.
     */
    public void selectOption(View view) {
        selectBtnA.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));
        selectBtnB.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));
        selectBtnC.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));
        selectBtnD.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSilver)));

        Button btn = (Button) view;
        btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        switch (btn.getText().toString()) {
            case "A":
                selectedCorrectOption = 1;
                break;
            case "B":
                selectedCorrectOption = 2;
                break;
            case "C":
                selectedCorrectOption = 3;
                break;
            case "D":
                selectedCorrectOption = 4;
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.admin_test_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // In this class the save item is the only caller of saveQuestionToFirebase.
        switch (item.getItemId()) {
            case R.id.admin_save:
                saveQuestionToFirebase();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
