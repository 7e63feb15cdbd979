// Stand-in for the Pushy push service SDK: the device token is made once and kept in SharedPreferences;
// pushes reach the app as the "pushy.me" broadcast that PushReceiver is declared for.
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

import me.pushy.sdk.util.exceptions.PushyException;

public class Pushy {

    public static class DeviceCredentials {
        public final String token;

        DeviceCredentials(String token) {
            this.token = token;
        }
    }

    private static final String PREFS = "pushy";
    private static final String TOKEN = "token";

    /** Pushes are delivered as broadcasts, so there is no connection to open here. */
    public static void listen(Context context) {
        Log.d("Pushy", "listening for \"pushy.me\" broadcasts");
    }

    public static DeviceCredentials getDeviceCredentials(Context context) {
        String token = prefs(context).getString(TOKEN, null);
        return token == null ? null : new DeviceCredentials(token);
    }

    public static synchronized String register(Context context) throws PushyException {
        DeviceCredentials credentials = getDeviceCredentials(context);
        if (credentials != null) {
            return credentials.token;
        }
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        if (!prefs(context).edit().putString(TOKEN, token.toString()).commit()) {
            throw new PushyException("The device token could not be stored");
        }
        return token.toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
