package com.cyvolia.utracdriver.main.helpers;

/**
 * Whether the driver is working on an order at the moment, and which one (null when none).
 */
public class DriverOrder {

    private static boolean hasOrder;
    private static String orderId;

    public static void setHasOrder(boolean hasOrder) {
        DriverOrder.hasOrder = hasOrder;
    }

    public static void setOrderId(String orderId) {
        DriverOrder.orderId = orderId;
    }
}
