/*
 * Key names for values kept through ConfigPreferences. Each constant's value matches its own name,
 * so callers should pass the constant rather than retype the string.
 */
package com.cyvolia.utracdriver.signup.helpers;

/**
 * Keys of settings saved in ConfigPreferences
 */
public interface ConfigInterface {
    String BUYER_FEES = "BUYER_FEES";
    String FEES = "FEES";
    String DELIVERY_TIMES = "DELIVERY_TIMES";
    String ALLOW_LATER = "ALLOW_LATER";
    String LOCATION_DISTANCE_WITH_ORDER = "LOCATION_DISTANCE_WITH_ORDER";
    String LOCATION_DISTANCE_IDLE = "LOCATION_DISTANCE_IDLE";
    String LOCATION_TO_SERVER_IDLE_LIMIT = "LOCATION_TO_SERVER_IDLE_LIMIT";
    String MAIN_CATEGORIES = "MAIN_CATEGORIES";
    String DISTANCE_LIMIT = "DISTANCE_LIMIT";
    String TIME_LIMIT_MAP = "TIME_LIMIT_MAP";
    String TIME_LIMIT_ETA = "TIME_LIMIT_ETA";
    String ALLOW_P2P = "ALLOW_P2P";
    String BUYER_ORDER_TERMS = "BUYER_ORDER_TERMS";
    String DRAW_ROUTE = "DRAW_ROUTE";
    String LOCATION_ACCURACY = "LOCATION_ACCURACY";
    String REHAIL_INTERVAL = "REHAIL_INTERVAL";

    /**
     * Keys for the terms, privacy, contact and about entries.
     */
    String TERMS = "TERMS";
    String PRIVACY = "PRIVACY";
    String CONTACT_US = "CONTACT_US";
    String ABOUT = "ABOUT";

    /**
     * Unlike the keys above, these values are lower-case; SharedPreferences keys are
     * case-sensitive, so "DIRECTIONS_LOCATION_LAT" would be a different entry.
     */
    String DIRECTIONS_LOCATION_LAT = "directions_location_lat";
    String DIRECTIONS_LOCATION_LONG = "directions_location_long";
}
