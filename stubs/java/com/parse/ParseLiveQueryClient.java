// Stand-in for ParseLiveQuery-Android's client: parse-server's LiveQuery protocol over an OkHttp WebSocket.
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** All state changes and all callbacks run on the main looper. */
public class ParseLiveQueryClient {

    public static class Factory {
        public static ParseLiveQueryClient getClient(URI uri) {
            return new ParseLiveQueryClient(uri);
        }
    }

    private static final OkHttpClient HTTP = new OkHttpClient();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final URI uri;
    private final List<ParseLiveQueryClientCallbacks> listeners = new ArrayList<>();
    private final SparseArray<SubscriptionHandling<?>> subscriptions = new SparseArray<>();
    private int nextRequestId = 1;
    private WebSocket socket;
    private boolean connected;

    private ParseLiveQueryClient(URI uri) {
        this.uri = uri;
    }

    public void registerListener(ParseLiveQueryClientCallbacks listener) {
        main.post(() -> listeners.add(listener));
    }

    public <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(nextRequestId++, query);
        main.post(() -> {
            subscriptions.put(handling.requestId, handling);
            if (connected) {
                sendSubscribe(handling);
            } else if (socket == null) {
                connect();
            }
        });
        return handling;
    }

    public <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        main.post(() -> {
            for (int i = subscriptions.size() - 1; i >= 0; i--) {
                if (subscriptions.valueAt(i).query == query) {
                    if (connected) {
                        send("unsubscribe", "requestId", subscriptions.keyAt(i));
                    }
                    subscriptions.removeAt(i);
                }
            }
        });
    }

    public void disconnect() {
        main.post(() -> {
            if (socket != null) {
                close();
                for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientDisconnected(this, true);
            }
        });
    }

    public void reconnect() {
        main.post(() -> {
            close();
            connect();
        });
    }

    private void connect() {
        Request request = new Request.Builder().url(uri.toString()).build();
        // The keys of the Parse set-up that the connect runs under.
        String applicationId = ParsePlugins.get().applicationId(), clientKey = ParsePlugins.get().clientKey();
        socket = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                main.post(() -> {
                    if (ws == socket) send("connect", "applicationId", applicationId, "clientKey", clientKey);
                });
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                main.post(() -> {
                    if (ws == socket) received(text);
                });
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                main.post(() -> {
                    if (ws != socket) return;
                    socket = null;
                    connected = false;
                    for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientDisconnected(ParseLiveQueryClient.this, false);
                });
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                main.post(() -> {
                    if (ws != socket) return;
                    socket = null;
                    connected = false;
                    for (ParseLiveQueryClientCallbacks l : listeners) l.onSocketError(ParseLiveQueryClient.this, t);
                    for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientDisconnected(ParseLiveQueryClient.this, false);
                });
            }
        });
    }

    private void close() {
        if (socket != null) {
            socket.close(1000, null);
        }
        socket = null;
        connected = false;
    }

    @SuppressWarnings("unchecked")
    private void received(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String op = json.getString("op");
            switch (op) {
                case "connected":
                    connected = true;
                    for (int i = 0; i < subscriptions.size(); i++) sendSubscribe(subscriptions.valueAt(i));
                    for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientConnected(this);
                    break;
                case "error":
                    LiveQueryException error = new LiveQueryException(json.optString("error"));
                    for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryError(this, error);
                    break;
                case "create": case "enter": case "update": case "leave": case "delete":
                    SubscriptionHandling<ParseObject> handling =
                            (SubscriptionHandling<ParseObject>) subscriptions.get(json.getInt("requestId"));
                    if (handling == null) return;
                    ParseObject object = ParseObject.fromJSON(json.getJSONObject("object"),
                            handling.query.getClassName(), ParseDecoder.get());
                    handling.deliver(SubscriptionHandling.Event.valueOf(op.toUpperCase(Locale.US)), object);
                    break;
                // The library passes subscribed and unsubscribed replies to the subscription's
                // handleSubscribe and handleUnsubscribe callbacks, but here they reach no
                // callback.
                default:
                    break;
            }
        } catch (JSONException e) {
            for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryError(this, new LiveQueryException(e.getMessage()));
        }
    }

    private void sendSubscribe(SubscriptionHandling<?> handling) {
        ParseQuery.State<?> state = handling.query.getBuilder().build();
        Map<String, Object> query = new HashMap<>();
        query.put("className", state.className());
        query.put("where", state.constraints());
        send("subscribe", "requestId", handling.requestId, "query", PointerEncoder.get().encode(query));
    }

    private void send(String op, Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", op).put("sessionToken", ParseUser.getCurrentSessionToken());
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        socket.send(json.toString());
    }
}
