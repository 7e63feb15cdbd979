package com.cyvolia.utracdriver.main.live;

import android.location.Location;

/**
 * Bus events of the driver's position. DriverLocationService posts a GetLocationResponse for each
 * new position.
 */
public class LocationService {

    public static class GetLocationResponse {
        public final Location location;

        public GetLocationResponse(Location location) {
            this.location = location;
        }
    }
}
