package com.cyvolia.utracdriver.main.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvolia.utracdriver.BuildConfig;

/**
 * Details of the app and the device, stored on the driver's user record.
 */
public class DeviceUtils {

    /**
     * The installed version name, e.g. "3.0.4".
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public static String getOsType() {
        return "android";
    }

    /**
     * The Android release, e.g. "11".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
