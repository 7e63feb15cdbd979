package com.cyvolia.utracdriver.main.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

/**
 * Static wrappers over the private "UserPreferences" SharedPreferences, which hold the logged-in
 * user (as Gson JSON) and user settings such as "SAVED_DATE".
 */
public class UserPreferences {

    private static final String PREF_NAME = "UserPreferences";
    private static final String LOGGED_IN_USER = "LOGGED_IN_USER";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void save(Editor editor) {
        editor.commit();
    }

    /**
     * -1 when the key is absent.
     */
    public static long getLong(@NonNull SharedPreferences prefs, String key) {
        return prefs.getLong(key, -1);
    }

    public static void setLong(@NonNull Editor editor, String key, long value) {
        editor.putLong(key, value);
    }

    /**
     * The stored user, or null when none is stored. A stored user also becomes User.getInstance(),
     * so later saves of the instance keep its number and credentials.
     */
    public static User getLoggedInUser(Context context) {
        String json = getPreferences(context).getString(LOGGED_IN_USER, null);
        User user = json == null ? null : new Gson().fromJson(json, User.class);
        if (user != null) {
            User.setInstance(user);
        }
        return user;
    }

    /**
     * A null user is written as the JSON text "null", which reads back as null.
     */
    public static void setLoggedInUser(Context context, User user) {
        getPreferencesEditor(context).putString(LOGGED_IN_USER, new Gson().toJson(user)).commit();
    }

    /**
     * Also drops User.getInstance(), so the next user starts from an empty one.
     */
    public static void removeLoggedInUser(Context context) {
        getPreferencesEditor(context).remove(LOGGED_IN_USER).commit();
        User.setInstance(null);
    }
}
