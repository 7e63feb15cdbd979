/*
 * Resolves a location to a readable address off the main thread and writes it into the pickup
 * sheet's current-location text. The fragment and location are fixed at construction.
 * doInBackground calls LocationUtils.getLocalAddressFromLocation with the fragment's activity, and
 * onPostExecute, on the main thread, sets yourLocationText.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.location.Location;
import android.os.AsyncTask;

import com.cyvolia.utracdriver.main.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

class LocalAddressTask extends AsyncTask<Object, Object, String> {

    final DriverPickupRequestNew fragment;
    final Location location;

    LocalAddressTask(DriverPickupRequestNew fragment, Location location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    protected String doInBackground(Object... objects) {

        // Runs on a worker thread. The activity is read here, so the lookup uses whichever
        // activity is attached to the fragment when the task runs.
        return LocationUtils.getLocalAddressFromLocation(fragment.getActivity(),
                new LatLng(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onPostExecute(String address) {
        // Show the resolved address of the driver's current location
        fragment.yourLocationText.setText(address);
    }
}
