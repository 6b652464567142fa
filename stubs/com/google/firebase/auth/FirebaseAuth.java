// Stand-in for Firebase Auth, a sign-in service that no registry here serves: a Google credential
// signs in when its ID token is a JWT whose payload holds an email; the user lasts, one per
// process, until signOut.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static Application process;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || process != current) {
            instance = new FirebaseAuth();
            process = current;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] parts = credential.idToken == null ? new String[0] : credential.idToken.split("\\.");
        try {
            if (parts.length != 3) {
                throw new IllegalArgumentException("The ID token is not a JWT");
            }
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            currentUser = new FirebaseUser(payload.getString("email"));
            return Tasks.forResult(new AuthResult());
        } catch (IllegalArgumentException | JSONException e) {
            return Tasks.forException(e);
        }
    }
}
