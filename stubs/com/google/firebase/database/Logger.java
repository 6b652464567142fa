// Stand-in for Firebase Realtime Database's Logger (see FirebaseDatabase): at DEBUG it logs each write.
package com.google.firebase.database;

public interface Logger {
    enum Level {
        DEBUG
    }
}
