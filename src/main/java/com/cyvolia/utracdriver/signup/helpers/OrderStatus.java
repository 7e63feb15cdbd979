package com.cyvolia.utracdriver.signup.helpers;

/**
 * Lower-case order status strings; the pending value contains a space.
 */
public interface OrderStatus {

    String CREATED = "created";
    String PENDING_PICKUP = "pending pickup";
    String PICKED = "picked";
    String CANCELED = "canceled";
    String COMPLETED = "completed";
    String SCHEDULED = "scheduled";
}
