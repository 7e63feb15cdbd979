package com.cyvolia.utracdriver.main.helpers;

/**
 * The pending "Customer address updated" push (type "9"): PushReceiver sets it, and the driver
 * screens show it once and clear it.
 */
public class LocationNotification {

    public static String type;
    public static String message;
}
