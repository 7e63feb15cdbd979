// Stand-in for the Google Maps SDK: a marker image, kept as the resource id, bitmap or default-marker hue it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final Float defaultMarkerHue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, Float defaultMarkerHue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.defaultMarkerHue = defaultMarkerHue;
    }

    /** 0 unless made by fromResource. */
    public int getResourceId() {
        return resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Null unless made by defaultMarker. */
    public Float getDefaultMarkerHue() {
        return defaultMarkerHue;
    }
}
