/*
 * Lists the keys of students who are not active. Each time the screen starts, it shows a blocking
 * dialog, reads the whole students node once, and keeps the keys whose active field does not parse
 * as true. It hands them to StudentListAdapter for the list view and shows an empty-list message
 * when none remain.
 */
package com.bridebex.kpsapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;

public class ManageActivity extends AppCompatActivity {

    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    private DatabaseReference mEnvRef = mRootRef.child(State.ENVIRONMENT);
    private DatabaseReference mStudentsRef = mEnvRef.child("students");

    private ArrayList<String> list;
    private ListView studentList;
    private TextView studentListText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);

        studentList = findViewById(R.id.students_list);
        studentListText = findViewById(R.id.students_list_text);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading students list...");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Init
        progressDialog.show();
        // Built fresh on each start, so returning to the screen reloads the list instead of
        // appending to the previous one.
        ArrayList<String> studentsList = new ArrayList<>();

        mStudentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot studentSnapshot : dataSnapshot.getChildren()) {
                    Map<String, Object> student = (Map<String, Object>) studentSnapshot.getValue();
                    // String.valueOf turns a missing field into "null", which parses as false, so
                    // students without an active field are listed too.
                    boolean isActive = Boolean.parseBoolean(String.valueOf(student.get("active")));

                    if (!isActive) {
                        // The snapshot key is listed, not the name; it is the same key
                        // HomeActivity derives from the email.
                        studentsList.add(studentSnapshot.getKey());
                    }
                }

                // Show the empty-list text
                if (studentsList.size() <= 0){
                    // The message is only made visible here; a later non-empty load does not hide
                    // it again in this method.
                    studentListText.setVisibility(View.VISIBLE);
                }

                studentList.setAdapter(new StudentListAdapter(studentsList, ManageActivity.this));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(ManageActivity.this, "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });



    }
}
