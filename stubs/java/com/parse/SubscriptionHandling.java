// Stand-in for ParseLiveQuery-Android's SubscriptionHandling: one LiveQuery subscription and its event callback.
package com.parse;

/**
 * Only handleEvents exists; the library also has handleEvent, handleError, handleSubscribe and
 * handleUnsubscribe.
 */
public class SubscriptionHandling<T extends ParseObject> {

    public enum Event { CREATE, ENTER, UPDATE, LEAVE, DELETE }

    public interface HandleEventsCallback<T extends ParseObject> {
        void onEvents(ParseQuery<T> query, Event event, T object);
    }

    final int requestId;
    final ParseQuery<T> query;
    private HandleEventsCallback<T> callback;

    SubscriptionHandling(int requestId, ParseQuery<T> query) {
        this.requestId = requestId;
        this.query = query;
    }

    public SubscriptionHandling<T> handleEvents(HandleEventsCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    void deliver(Event event, T object) {
        if (callback != null) {
            callback.onEvents(query, event, object);
        }
    }
}
