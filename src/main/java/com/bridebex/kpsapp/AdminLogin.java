/*
 * Checks an admin's typed username and password against the user and pass values read from the
 * admin node of Firebase Realtime Database. A listener added in onStart and removed in onStop
 * keeps adminUsername and adminPassword current, and the login button compares the inputs against
 * them. On a match it stores admin_logged_in as "true" in shared preferences and opens AdminHome.
 * On a mismatch the activity closes.
 */
package com.bridebex.kpsapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class AdminLogin extends AppCompatActivity {
    private static final String PREFS = "MyPrefs";

    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    private DatabaseReference mAdminRef = mRootRef.child("admin");

    private SharedPreferences sharedpreferences;
    /**
     * Both stay empty until the first snapshot. Empty inputs are rejected before the comparison,
     * so no login can match until the stored values have loaded.
     */
    private String adminUsername = "", adminPassword = "";

    private Button loginBtn;
    private EditText usernameInput, passwordInput;

    private Boolean ready = false;
    private ValueEventListener adminListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_login);

        sharedpreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginBtn = findViewById(R.id.admin_login);


        loginBtn.setOnClickListener(v -> {

            if (TextUtils.isEmpty(usernameInput.getText())) {
                Toast.makeText(AdminLogin.this, "Username is required!", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(passwordInput.getText())) {
                Toast.makeText(AdminLogin.this, "Password is required!", Toast.LENGTH_SHORT).show();
            } else if (adminUsername.equals(usernameInput.getText().toString()) && adminPassword.equals(passwordInput.getText().toString())) {
                Toast.makeText(AdminLogin.this, "Login Successful!", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("admin_logged_in", "true");
                // commit blocks until the flag is written, so it is saved before AdminHome starts.
                editor.commit();

                startActivity(new Intent(AdminLogin.this, AdminHome.class));
                finish();

            } else {
                Toast.makeText(AdminLogin.this, "Login Failed!", Toast.LENGTH_SHORT).show();
                // A failed attempt closes this screen instead of leaving it open for another try.
                finish();
            }

        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        adminListener = mAdminRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Only children keyed pass and user are read, and other keys are ignored. A key
                // missing from a snapshot keeps its earlier value. A value that is not a String
                // makes the cast throw.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    if (Objects.equals(snapshot.getKey(), "pass")) {
                        adminPassword = (String) snapshot.getValue();

                    } else if (Objects.equals(snapshot.getKey(), "user")) {
                        adminUsername = (String) snapshot.getValue();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(AdminLogin.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the add in onStart, so each visible period holds exactly one listener.
        mAdminRef.removeEventListener(adminListener);
    }

}
