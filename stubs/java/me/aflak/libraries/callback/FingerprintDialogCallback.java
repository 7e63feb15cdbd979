// Stand-in for FingerprintDialog's callback: the outcome of a fingerprint prompt.
package me.aflak.libraries.callback;

public interface FingerprintDialogCallback {
    void onAuthenticationSucceeded();

    void onAuthenticationCancel();
}
