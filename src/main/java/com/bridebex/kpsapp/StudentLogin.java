/*
 * Signs a student in with a Google account through Firebase Auth and makes sure the database holds
 * a record for them. onCreate builds the database references and the Google sign-in client, wires
 * the login button and asks for fine location permission. A tap opens the Google picker;
 * onActivityResult passes the returned account to firebaseAuthWithGoogle. That method signs in
 * with the account's ID token, queries the students node for a key made from the email, and
 * creates the record with active set to false if it is missing. HomeActivity is started as soon as
 * that query is sent, and denying location permission closes the screen.
 */
package com.bridebex.kpsapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class StudentLogin extends AppCompatActivity implements LocationListener {

    FirebaseAuth mAuth;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that ties the sign-in intent to its result in onActivityResult; both sides must
     * use this same constant.
     */
    final static int GOOGLE_SIGN = 123;
    Button btn_login;
    ProgressBar progressBar;
    /**
     * Request code that onRequestPermissionsResult matches before it acts on a permission answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private LocationManager locationManager;
    /**
     * Static, so the database instance is fetched and its log level set once per process, not once
     * per activity instance.
     */
    private static FirebaseDatabase firebaseDatabase;
    private DatabaseReference mRootRef = null, mEnvRef = null;
    DatabaseReference mStudentsRef = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_login);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The null guard keeps setLogLevel to the first time any instance of this screen is
        // created.
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance();
            firebaseDatabase.setLogLevel(Logger.Level.DEBUG);
        }

        mRootRef = firebaseDatabase.getReference();
        mEnvRef = mRootRef.child(State.ENVIRONMENT);
        mStudentsRef = mEnvRef.child("students");

        btn_login = findViewById(R.id.login);
        progressBar = findViewById(R.id.progress);
        mAuth = FirebaseAuth.getInstance();
        // The ID token requested with the web client id is what firebaseAuthWithGoogle turns into
        // a Firebase credential, and the requested email is what the student key is built from.
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().requestProfile().build());
        btn_login.setOnClickListener(view -> SignInGoogle());
        // Permission is checked on every creation; the answer, not this call's return value,
        // decides in onRequestPermissionsResult whether the screen stays open.
        checkLocationPermission();
    }

    void SignInGoogle() {
        // The progress bar stays visible until the Firebase sign-in completes and its completion
        // listener hides it.
        progressBar.setVisibility(View.VISIBLE);
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), GOOGLE_SIGN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are left to the superclass.
        if (requestCode == GOOGLE_SIGN) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // getResult throws ApiException when Google sign-in did not succeed; that path
                // logs the failure and closes this screen.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null)
                    firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Crashlytics.logException(e);
                Crashlytics.log(Log.ERROR, "AUTH_ERR", "Google login failure!");
                Toast.makeText(this, "Failed to login!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                this.finish();
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "GOOGLE_ERR", "Failed Google login!");
                Crashlytics.logException(e);
                Toast.makeText(this, "Failed to login...!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                this.finish();
            }
        }
    }

    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        // Only the Google ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Passing the activity ties the listener to it, so the callback is dropped once the
        // activity stops.
        mAuth.signInWithCredential(credential).addOnCompleteListener(StudentLogin.this, (task) -> {
            progressBar.setVisibility(View.INVISIBLE);
            if(task.isSuccessful()) {
                if (mAuth.getCurrentUser() != null) {
                    // A database key may not hold '.', so dots in the email's local part become ','.
                    final String username = Objects.requireNonNull(acct.getEmail()).split("@")[0].replace(".", ",");
                    // For example a.b@host gives the key a,b; the query matches only that exact
                    // key, so addresses with the same local part on different domains map to one
                    // record.
                    mStudentsRef
                        .orderByKey()
                        .equalTo(username)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Only a missing record is written, so a returning student keeps
                                // their stored name and active flag; a new one starts inactive
                                // until active is set to true elsewhere, as the list adapter's
                                // Allow button does.
                                if (!dataSnapshot.exists()) {
                                    Map<String, Object> values = new HashMap<>();
                                    // A missing display name throws inside this callback, after
                                    // navigation has already started.
                                    values.put("name", Objects.requireNonNull(acct.getDisplayName()));
                                    values.put("active", false);
                                    mStudentsRef
                                        .child(username)
                                        .setValue(values);
                                    // This toast appears only on a first login; returning students
                                    // see none.
                                    Toast.makeText(StudentLogin.this, "Successfully logged in!", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(StudentLogin.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    // Runs right after the single-value listener is attached, so navigation waits
                    // neither for the record check nor for the write.
                    Intent i = new Intent(StudentLogin.this, HomeActivity.class);
                    // If a HomeActivity is already in the task, the activities above it are
                    // cleared and that instance is brought forward.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    Toast.makeText(StudentLogin.this, "Failed to login!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(StudentLogin.this, "Failed to login!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Returns true when fine location is already granted; otherwise it starts a request,
     * optionally after an explanation dialog, and returns false while the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean checkLocationPermission()
    {
        if (ContextCompat.checkSelfPermission( this,
                Manifest.permission.ACCESS_FINE_LOCATION )
                != PackageManager.PERMISSION_GRANTED)
        {
            // Asking user if explanation is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION))
            {
                //Prompt the user once explanation has been shown
                new AlertDialog.Builder(this)
                        .setTitle("Location Access")
                        .setMessage("Please allow location to continue login!")
                        .setPositiveButton("OK", (dialogInterface, i) -> ActivityCompat.requestPermissions(StudentLogin.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_LOCATION)).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION ) {
            // An empty result array, which Android sends when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission denied: close the login screen.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
