package com.cyvolia.utracdriver.main.helpers;

import com.google.android.gms.maps.model.Polyline;
import com.google.maps.model.DirectionsLeg;

/**
 * A route line drawn on the map together with the directions leg it shows.
 */
public class PolylinesData {

    private final Polyline polyline;
    private final DirectionsLeg leg;

    public PolylinesData(Polyline polyline, DirectionsLeg leg) {
        this.polyline = polyline;
        this.leg = leg;
    }

    public Polyline getPolyline() {
        return polyline;
    }
}
