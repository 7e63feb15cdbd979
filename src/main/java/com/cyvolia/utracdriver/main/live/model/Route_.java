/*
 * Gson model of a Directions route: its legs and its path encoded in "overview_polyline"; keys
 * absent from the JSON leave these fields null.
 */
package com.cyvolia.utracdriver.main.live.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One route of a Google Directions response.
 */
public class Route_ {

    private List<Leg> legs;

    @SerializedName("overview_polyline")
    private OverviewPolyline overviewPolyline;

    public List<Leg> getLegs() {
        return legs;
    }

    public OverviewPolyline getOverviewPolyline() {
        return overviewPolyline;
    }
}
