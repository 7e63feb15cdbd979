/*
 * Gson model of a Directions leg, keeping only its "duration_in_traffic" travel time.
 */
package com.cyvolia.utracdriver.main.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * One leg of a route.
 */
public class Leg {

    @SerializedName("duration_in_traffic")
    private DurationInTraffic durationInTraffic;

    public DurationInTraffic getDurationInTraffic() {
        return durationInTraffic;
    }
}
