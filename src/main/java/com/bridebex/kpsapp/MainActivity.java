/*
 * Entry screen offering student and admin login. It skips straight to HomeActivity when a Firebase
 * user is already signed in, or to AdminHome when the stored admin flag is set.
 */
package com.bridebex.kpsapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    private Button studentBtn, adminBtn;
    private SharedPreferences sharedpreferences;
    private static final String PREFS = "MyPrefs";
    private FirebaseUser user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Objects.requireNonNull(getSupportActionBar()).hide();

        studentBtn = findViewById(R.id.student_btn);
        adminBtn = findViewById(R.id.admin_btn);
        sharedpreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        studentBtn.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, StudentLogin.class));
        });

        adminBtn.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, AdminLogin.class));
        });

        // Gets user
        user = FirebaseAuth.getInstance().getCurrentUser();

        // Calling finish() inside onCreate makes the system skip onStart, so a signed-in Firebase
        // user takes precedence over the admin flag.
        if (user != null) {
            Toast.makeText(this, "Logging you in!", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(MainActivity.this, HomeActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag must be the exact string "true"; a missing key defaults to the empty string, so
        // the screen stays put.
        if (sharedpreferences.getString("admin_logged_in", "").equals("true")) {
            startActivity(new Intent(MainActivity.this, AdminHome.class));
            finish();
        }
    }
}
