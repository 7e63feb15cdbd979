// Stand-in for the Firebase Auth sign-in service: it reaches no server, so every sign-in fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** No SMS is sent from here, so there is no message language to set. */
    public void useAppLanguage() {
    }

    public Task<Void> signInWithCredential(PhoneAuthCredential credential) {
        return new Task<>(null, new FirebaseException("Firebase sign-in is not available"));
    }
}
