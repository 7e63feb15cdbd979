/*
 * onStartCommand either stops the service or, the first time, goes foreground, registers with the
 * bus and requests updates at the idle distance. The bus field doubles as the started flag: later
 * start intents do nothing, and onDestroy only undoes what a start set up. requestUpdates drops
 * the listener and adds it again on every available provider, so a speed request from the bus
 * switches the distance filter. Callbacks arrive on the main looper, where each position is posted
 * on the bus and saved through OrderUtils.
 */
package com.cyvolia.utracdriver.driver.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.live.LocationService;
import com.cyvolia.utracdriver.main.live.LocationSpeedService;
import com.cyvolia.utracdriver.main.utils.OrderUtils;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Foreground service that follows the driver's position while online. Each new position from
 * LocationManager is posted on the app's bus as a LocationService.GetLocationResponse and sent to
 * the server (addDriverLocation). The
 * minimum distance between positions is the LOCATION_DISTANCE_IDLE setting, or
 * LOCATION_DISTANCE_WITH_ORDER after a LocationSpeedService.GetLocationSpeedRequest(true).
 * DriverTabsActivity starts it with the start action and stops it with the stop action.
 */
public class DriverLocationService extends Service implements LocationListener {

    /**
     * Only an intent with exactly this action stops the service; any other action, or the null
     * intent of a sticky restart, starts tracking.
     */
    private static final String ACTION_STOP = "com.truiton.foregroundservice.action.stopforeground";
    private static final String CHANNEL_ID = "driver_location";
    private static final int NOTIFICATION_ID = 7;
    /**
     * Passed as the minimum time between updates: at most about one position per second from each
     * provider, on top of the distance filter.
     */
    private static final long MIN_TIME_MS = 1000;

    private LocationManager locationManager;
    private Bus bus;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null bus means tracking has not started, so repeated start intents neither register
        // twice nor add more listeners.
        if (bus == null) {
            // The service becomes foreground first, before any listener or registration exists.
            startForeground(NOTIFICATION_ID, buildNotification());
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            bus = ((App) getApplication()).getBus();
            // Registered before updates begin, so a speed request posted from now on reaches
            // onLocationSpeedRequest.
            bus.register(this);
            requestUpdates(false);
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android O; creating a channel that already exists
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.location_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.location_service_text))
                .setOngoing(true)
                .build();
    }

    private void requestUpdates(boolean hasOrder) {
        // The setting is read again on every call, so a changed value takes effect at the next
        // switch.
        int minDistance = ConfigPreferences.getInt(ConfigPreferences.getPreferences(this),
                hasOrder ? "LOCATION_DISTANCE_WITH_ORDER" : "LOCATION_DISTANCE_IDLE");
        // Removing first keeps a switch from leaving the old registration running beside the new
        // one.
        locationManager.removeUpdates(this);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Providers the device lacks are skipped; when both exist, positions from GPS and
                // network both reach onLocationChanged.
                if (locationManager.getAllProviders().contains(provider)) {
                    // Passing the main looper makes every callback, and so every bus.post, run on
                    // the main thread that the Otto bus expects.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, minDistance, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // Without the location permission no position is reported.
        }
    }

    @Subscribe
    public void onLocationSpeedRequest(LocationSpeedService.GetLocationSpeedRequest request) {
        // The flag picks LOCATION_DISTANCE_WITH_ORDER when true and LOCATION_DISTANCE_IDLE when
        // false.
        requestUpdates(request.hasOrder);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Subscribers receive the full Location; the server gets only its latitude and longitude.
        bus.post(new LocationService.GetLocationResponse(location));
        OrderUtils.saveToTrackDrivers(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        // When tracking never started, locationManager is null too and there is nothing to remove.
        if (bus != null) {
            locationManager.removeUpdates(this);
            bus.unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start intents.
        return null;
    }
}
