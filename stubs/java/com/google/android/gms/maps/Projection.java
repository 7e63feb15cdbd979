// Stand-in for the Google Maps SDK: converts between points and screen pixels with the Web Mercator projection of the current camera (tilt and bearing ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double centerX, centerY;
    private final double worldSize;
    private final double targetX, targetY;

    /** The camera target sits at the middle of the map view minus its padding. */
    Projection(CameraPosition camera, double centerX, double centerY, double tileSize) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.worldSize = tileSize * Math.pow(2, camera.zoom);
        this.targetX = x(camera.target.longitude);
        this.targetY = y(camera.target.latitude);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (x(location.longitude) - targetX) * worldSize),
                (int) Math.round(centerY + (y(location.latitude) - targetY) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(targetY + (point.y - centerY) / worldSize),
                (targetX + (point.x - centerX) / worldSize) * 360 - 180);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
