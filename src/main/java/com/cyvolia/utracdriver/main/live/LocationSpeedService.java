package com.cyvolia.utracdriver.main.live;

/**
 * Bus events that set how often DriverLocationService reports positions: with an active order it
 * uses the LOCATION_DISTANCE_WITH_ORDER setting, otherwise LOCATION_DISTANCE_IDLE.
 */
public class LocationSpeedService {

    public static class GetLocationSpeedRequest {
        public final boolean hasOrder;

        public GetLocationSpeedRequest(boolean hasOrder) {
            this.hasOrder = hasOrder;
        }
    }
}
