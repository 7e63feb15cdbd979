package com.cyvolia.utracdriver.main.live;

/**
 * Retrofit service for the Places nearby-search address (LocationUtils.routeNearbyService).
 */
public interface RouteWebServices {
}
