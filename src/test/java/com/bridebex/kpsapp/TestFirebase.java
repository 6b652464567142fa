/*
 * Gives tests direct use of the Firebase database and sign-in that the app uses, and runs the main
 * looper after each call so queued callbacks have run before a test asserts. read depends on that:
 * its single-value listener stores into a one-slot array during idle, and the slot is returned
 * afterwards.
 */
package com.bridebex.kpsapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.charset.StandardCharsets;

/** Reads and writes the test's database and signs a student in, as the app's own calls do. */
final class TestFirebase {
    private TestFirebase() {
    }

    /**
     * A null value removes the node; idling afterwards lets listeners in open activities handle
     * the change before the caller asserts.
     */
    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    /**
     * If no callback fills the slot during idle, or onCancelled runs instead, the result is null,
     * as it is for an absent node.
     */
    static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** A Google ID token: a JWT whose payload holds the email. */
    static String idToken(String email) {
        // The token has three dot-separated parts, the middle one URL-safe Base64 without padding
        // or line breaks, which FirebaseAuth.signInWithCredential splits and decodes to read the
        // email.
        String payload = "{\"email\":\"" + email + "\"}";
        return "e30." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
    }

    static void signIn(String email) {
        // A token without an email fails the returned task, which is ignored here, and leaves the
        // current user unchanged.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(email), null));
        idle();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so pending listener callbacks and the
        // follow-up work of clicks finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
