// Stand-in for the Google Maps SDK: called on the main thread once a map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
