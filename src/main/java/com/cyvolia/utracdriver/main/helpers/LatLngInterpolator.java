package com.cyvolia.utracdriver.main.helpers;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * Positions between two points, for moving a map marker smoothly.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Moves along the great circle between the points (fraction 0 gives a, 1 gives b).
     */
    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = toRadians(from.latitude);
            double fromLng = toRadians(from.longitude);
            double toLat = toRadians(to.latitude);
            double toLng = toRadians(to.longitude);
            // Central angle between the points (haversine).
            double sinHalfLat = sin((fromLat - toLat) / 2);
            double sinHalfLng = sin((fromLng - toLng) / 2);
            double angle = 2 * asin(sqrt(sinHalfLat * sinHalfLat
                    + cos(fromLat) * cos(toLat) * sinHalfLng * sinHalfLng));
            double sinAngle = sin(angle);
            if (sinAngle < 1E-12) {
                // The same point (or too close to divide by): a straight line is exact enough.
                return new LatLng(from.latitude + fraction * (to.latitude - from.latitude),
                        from.longitude + fraction * (to.longitude - from.longitude));
            }
            double a = sin((1 - fraction) * angle) / sinAngle;
            double b = sin(fraction * angle) / sinAngle;
            double x = a * cos(fromLat) * cos(fromLng) + b * cos(toLat) * cos(toLng);
            double y = a * cos(fromLat) * sin(fromLng) + b * cos(toLat) * sin(toLng);
            double z = a * sin(fromLat) + b * sin(toLat);
            return new LatLng(toDegrees(atan2(z, sqrt(x * x + y * y))), toDegrees(atan2(y, x)));
        }
    }
}
