// Stand-in for Crashlytics crash reporting: what the app hands to it goes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserName(String name) {
        Log.i("Crashlytics", "user name: " + name);
    }
}
