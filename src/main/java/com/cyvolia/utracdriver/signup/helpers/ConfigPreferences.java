/*
 * Reads and writes server settings in one private SharedPreferences file named "ServerConfigs".
 * Setters only stage values on an Editor, and nothing is stored until that same Editor is passed
 * to save. Lists are stored as Gson JSON strings and rebuilt into typed lists on read. The usual
 * order is getPreferencesEditor, one or more setters, then save.
 */
package com.cyvolia.utracdriver.signup.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.annotation.NonNull;

import com.cyvolia.utracdriver.main.helpers.DeliveryTime;
import com.cyvolia.utracdriver.main.helpers.Fee;
import com.cyvolia.utracdriver.main.helpers.MainCategory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ConfigPreferences {

    private static final String PREF_NAME = "ServerConfigs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Editor getPreferencesEditor(Context context) {
        // Each call returns a new Editor, so every setter before a save must use the same
        // instance.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    public static void deleteAll(Context context) {
        // apply writes in the background, while save uses a blocking commit.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void save(Editor editor) {
        editor.commit();
    }

    public static String getString(@NonNull SharedPreferences prefs, String key) {
        // Returns null both for a missing key and for a stored null.
        return prefs.getString(key, null);
    }

    public static void setString(@NonNull Editor editor, String key, String value) {
        editor.putString(key, value);
    }

    public static boolean getBoolean(@NonNull SharedPreferences prefs, String key) {
        // Returns false for a missing key, so it cannot be told apart from a stored false; getInt
        // returns 0 in the same way.
        return prefs.getBoolean(key, false);
    }

    /**
     * value is unboxed by putBoolean, so it must not be null.
     */
    public static void setBoolean(@NonNull Editor editor, String key, Boolean value) {
        editor.putBoolean(key, value);
    }

    public static int getInt(@NonNull SharedPreferences prefs, String key) {
        return prefs.getInt(key, 0);
    }

    public static void setInt(@NonNull Editor editor, String key, int value) {
        editor.putInt(key,value);
    }

    public static ArrayList<MainCategory> getMainCategories(@NonNull SharedPreferences prefs, String key) {
        String obj = prefs.getString(key, null);
        if (obj != null) {
            // The anonymous TypeToken subclass keeps the element type, so Gson builds MainCategory
            // objects rather than generic maps.
            Type type = new TypeToken<ArrayList<MainCategory>>() {
            }.getType();
            return new Gson().fromJson(obj, type);
        }
        // Returns null when nothing was saved under key, so callers must check before iterating.
        return null;
    }

    public static void setMainCategories(@NonNull Editor editor, String key, ArrayList<MainCategory> obj) {
        // A null list is written as the JSON text "null".
        editor.putString(key, new Gson().toJson(obj));
    }

    public static ArrayList<Fee> getFees(@NonNull SharedPreferences prefs, String key) {
        String obj = prefs.getString(key, null);
        if (obj != null) {
            Type type = new TypeToken<ArrayList<Fee>>() {
            }.getType();
            return new Gson().fromJson(obj, type);
        }
        return null;
    }

    public static void setFees(@NonNull Editor editor, String key, ArrayList<Fee> obj) {
        editor.putString(key, new Gson().toJson(obj));
    }



    public static ArrayList<DeliveryTime> getDeliveryTimes(@NonNull SharedPreferences prefs, String key) {
        String obj = prefs.getString(key, null);
        if (obj != null) {
            Type type = new TypeToken<ArrayList<DeliveryTime>>() {
            }.getType();
            return new Gson().fromJson(obj, type);
        }
        return null;
    }

    public static void setDeliveryTimes(@NonNull Editor editor, String key, ArrayList<DeliveryTime> obj) {
        editor.putString(key, new Gson().toJson(obj));
    }

}
