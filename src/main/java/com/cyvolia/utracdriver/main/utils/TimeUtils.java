package com.cyvolia.utracdriver.main.utils;

import java.util.Date;

/**
 * Timing rules of the live connection and of route requests.
 */
public class TimeUtils {

    /**
     * Seconds to wait after the LiveQuery socket drops before reconnecting.
     */
    public static int socketReconnectTimer = 5;

    /**
     * True when no ETA request was sent yet (last is null) or at least limitSeconds have passed
     * since the last one.
     */
    public static boolean isAllowedRouteRequestEta(Date last, int limitSeconds) {
        return last == null || new Date().getTime() - last.getTime() >= limitSeconds * 1000L;
    }
}
