// Stand-in for the Google Maps SDK: a rounded polyline end.
package com.google.android.gms.maps.model;

public final class RoundCap {
}
