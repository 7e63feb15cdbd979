// Stand-in for Pushy's PushyException: a device registration that could not be completed.
package me.pushy.sdk.util.exceptions;

public class PushyException extends Exception {
    public PushyException(String message) {
        super(message);
    }
}
