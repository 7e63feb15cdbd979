// Stand-in for Firebase's FirebaseException: a failure reported by the Firebase sign-in stand-in.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
