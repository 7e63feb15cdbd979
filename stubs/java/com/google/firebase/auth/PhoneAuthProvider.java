// Stand-in for Firebase Auth's PhoneAuthProvider: builds credentials and names the verification callbacks.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Lacks the Firebase class's verifyPhoneNumber, so nothing here sends a code.
 */
public class PhoneAuthProvider {

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }
}
