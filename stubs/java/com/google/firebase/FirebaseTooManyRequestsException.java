// Stand-in for Firebase's FirebaseTooManyRequestsException: a FirebaseException for a request quota that ran out.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
