// Stand-in for ParseLiveQuery-Android's LiveQueryException: an "error" message from the LiveQuery server.
package com.parse;

public class LiveQueryException extends Exception {
    public LiveQueryException(String message) {
        super(message);
    }
}
