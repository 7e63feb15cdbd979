// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a FirebaseException for a rejected credential.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
