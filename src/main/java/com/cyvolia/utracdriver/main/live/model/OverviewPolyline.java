package com.cyvolia.utracdriver.main.live.model;

/**
 * A route's whole path as an encoded polyline.
 */
public class OverviewPolyline {

    private String points;

    public String getPoints() {
        return points;
    }
}
