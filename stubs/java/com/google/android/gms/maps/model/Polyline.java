// Stand-in for the Google Maps SDK: a polyline on a GoogleMap, keeping its points and look; draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private float width;
    private int color = Color.BLACK;
    private final boolean geodesic;
    private final boolean clickable;
    private RoundCap endCap;
    private int jointType = JointType.DEFAULT;
    private float zIndex;

    /** owner is the map's polyline list, which holds this polyline until remove(). */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.geodesic = options.isGeodesic();
        this.clickable = options.isClickable();
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    public RoundCap getEndCap() {
        return endCap;
    }

    public void setEndCap(RoundCap endCap) {
        this.endCap = endCap;
    }

    public int getJointType() {
        return jointType;
    }

    public void setJointType(int jointType) {
        this.jointType = jointType;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Takes the polyline off its map. */
    public void remove() {
        owner.remove(this);
    }
}
