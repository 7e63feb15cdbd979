// Stand-in for Google Play services location: the older GoogleApiClient-based location API.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** The newest last known fix of the device, or null. */
    Location getLastLocation(GoogleApiClient client);
}
