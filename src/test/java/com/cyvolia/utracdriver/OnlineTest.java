/*
 * Robolectric tests of the driver home screen: the online switch, location updates, the prompt
 * shown when location is off, and the dialogs for a negative balance. Each test signs in a driver
 * through openHome, which grants location permissions, seeds a last known GPS fix, builds
 * DriverTabsActivity and captures the GoogleMap of the home fragment. Results are read from the
 * views, from the shadow location manager and from the server's copy of the user through
 * serverUser. Robolectric only queues started service intents, so runServices must run before any
 * assertion on DriverLocationService.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.fragments.DriverHomeFragment;
import com.cyvolia.utracdriver.driver.services.DriverLocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class OnlineTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's LocationManager both feeds simulated fixes to the app and exposes
     * the listeners it registered, which is how the tests tell whether updates are running.
     */
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
    /**
     * Null whenever no service instance is live; runServices creates it and clears it again once
     * the service stops itself.
     */
    private ServiceController<DriverLocationService> service;
    /**
     * Controller of the activity built by the last openHome; shownDialog matches dialogs against
     * it and the closing test destroys the activity through it.
     */
    private ActivityController<DriverTabsActivity> screen;
    /**
     * Set by the getMapAsync callback in openHome and stays null until the main looper has run
     * that callback.
     */
    private GoogleMap map;
    /**
     * The user signed in for the current test, whose server record serverUser fetches by object
     * id.
     */
    private ParseUser driver;

    @Test
    public void switchTakesTheDriverOnlineAndOffline() throws Exception {
        DriverTabsActivity home = openHome("\"online\":false");
        Switch online = home.findViewById(R.id.switch1);
        TextView label = home.findViewById(R.id.text1);
        // The map carries a style in the offline state and none once online (checked below), so a
        // non-null style shows the offline map is ready.
        waitFor(() -> map.getMapStyle() != null);
        assertFalse(online.isChecked());
        assertEquals("Offline", label.getText().toString());
        assertTrue(map.getMarkers().isEmpty());

        // The click is judged by the server record, and the queued service intents are handed over
        // only after the server reports the driver online.
        online.performClick();
        waitFor(() -> serverUser().optBoolean("online"));
        // Without this the foreground notification and location listener checks would see no
        // service, because the start intent would still be sitting in the queue.
        runServices();
        assertEquals("Online", label.getText().toString());
        assertEquals("You can recieve Orders now!", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1, locations.getLocationUpdateListeners().size());
        assertNull(map.getMapStyle());
        // The marker starts at the last known fix that openHome seeds.
        assertEquals(new LatLng(31.9500, 35.9100), map.getMarkers().get(0).getPosition());

        online.performClick();
        // optBoolean also returns false for a missing key, so has("online") keeps the wait from
        // passing before the off switch is written.
        waitFor(() -> serverUser().has("online") && !serverUser().optBoolean("online"));
        runServices();
        assertEquals("Offline", label.getText().toString());
        // Null because runServices destroyed the service once it stopped itself.
        assertNull(service);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertNotNull(map.getMapStyle());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void positionsMoveTheMarkerAndReachTheServer() throws Exception {
        openHome("");
        waitFor(() -> map.getMarkers().size() == 1);
        runServices();
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(31.9500, 35.9100), marker.getPosition());

        // The fix goes to the registered listener, and a second of main-looper time lets the
        // marker move before it is read.
        locations.simulateLocation(location(31.9600, 35.9200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(31.9600, marker.getPosition().latitude, 1e-6);
        assertEquals(35.9200, marker.getPosition().longitude, 1e-6);
        // The server copy is written separately from the marker move, so it is waited for instead
        // of read straight away.
        waitFor(() -> serverUser().has("location"));
        JSONObject stored = serverUser().getJSONObject("location");
        assertEquals(31.9600, stored.getDouble("latitude"), 1e-6);
        assertEquals(35.9200, stored.getDouble("longitude"), 1e-6);

        locations.simulateLocation(location(31.9700, 35.9300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(31.9700, marker.getPosition().latitude, 1e-6);
        // 31.9650 lies halfway between the first latitude (31.9600) and the second (31.9700), so
        // only the second update satisfies this wait.
        waitFor(() -> serverUser().optJSONObject("location").optDouble("latitude") > 31.9650);
    }

    @Test
    public void locationOffAsksToTurnItOnAndOpensTheSettings() throws Exception {
        // Overrides the locationOn setup that ran before this test.
        locations.setLocationEnabled(false);
        DriverTabsActivity home = openHome("");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please turn on location services",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Idling after the click runs its handler, which must start the location settings screen
        // and finish the home activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(home.isFinishing());
    }

    @Test
    public void balanceAtMinusTwentyBlocksAndTakesTheDriverOffline() throws Exception {
        DriverTabsActivity home = openHome("\"balance\":-20.5");
        // The block dialog is found by its button5 view and only on this test's screen.
        waitFor(() -> shownDialog(R.id.button5) != null);
        Dialog dialog = shownDialog(R.id.button5);
        // The balance is shown with two decimals and a spaced unit: -20.5 becomes "-20.50 JDs".
        assertEquals("-20.50 JDs", ((TextView) dialog.findViewById(R.id.amount)).getText().toString());
        waitFor(() -> serverUser().has("online") && !serverUser().optBoolean("online"));
        assertFalse(((Switch) home.findViewById(R.id.switch1)).isChecked());
        assertEquals("Offline", ((TextView) home.findViewById(R.id.text1)).getText().toString());
        assertNotNull(map.getMapStyle());

        // The dialog's own button is expected to dismiss it.
        dialog.findViewById(R.id.button5).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void balanceBlockLeavesADriverWithACurrentOrderOnline() throws Exception {
        // The driver is signed in directly because the order needs the driver's object id before
        // the screen opens.
        driver = signedInDriver("\"active\":true,\"balance\":-25");
        order("\"status\":\"picked\",\"driver\":" + pointer("_User", driver.getObjectId()));
        DriverTabsActivity home = openHome();
        waitFor(() -> DriverHomeFragment.currentOrder != null);
        // Nothing signals that a block did not happen, so three seconds of real time pass before
        // asserting that no dialog showed up and the switch stayed on.
        long checked = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > checked);
        assertNull(shownDialog(R.id.button5));
        assertTrue(((Switch) home.findViewById(R.id.switch1)).isChecked());
        // No online field was ever written, so the switch was not turned off on the server.
        assertFalse(serverUser().has("online"));
    }

    @Test
    public void balanceWarningEarningsButtonOpensTheEarningsTab() throws Exception {
        DriverTabsActivity home = openHome("\"balance\":-17");
        waitFor(() -> shownDialog(R.id.earnings) != null);
        Dialog warning = shownDialog(R.id.earnings);
        // This warning formats the amount with no space before the unit: -17 becomes "-17.00JDs".
        assertEquals("-17.00JDs", ((TextView) warning.findViewById(R.id.amount2)).getText().toString());

        // Idling runs the click, which must close the warning and move the nav host to the
        // earnings tab.
        warning.findViewById(R.id.earnings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());
        assertEquals(R.id.earningsTabFragment,
                Navigation.findNavController(home, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void balanceWarningLaterKeepsTheDriverOnline() throws Exception {
        DriverTabsActivity home = openHome("\"balance\":-15");
        waitFor(() -> shownDialog(R.id.laterBtn) != null);
        Dialog warning = shownDialog(R.id.laterBtn);

        warning.findViewById(R.id.laterBtn).performClick();
        // Ten seconds of looper time give any delayed work the Later choice posted a chance to run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(warning.isShowing());
        assertTrue(((Switch) home.findViewById(R.id.switch1)).isChecked());
        assertEquals("Online", ((TextView) home.findViewById(R.id.text1)).getText().toString());
        runServices();
        assertNotNull(service);
        assertNull(map.getMapStyle());
        // Choosing Later must not write an online field to the server.
        assertFalse(serverUser().has("online"));
    }

    @Test
    public void balanceWarningLaterThenClosingTheScreenLeavesNothingRunning() throws Exception {
        openHome("\"balance\":-15");
        waitFor(() -> shownDialog(R.id.laterBtn) != null);
        shownDialog(R.id.laterBtn).findViewById(R.id.laterBtn).performClick();
        // Pauses, stops and destroys the activity in the order the system would.
        screen.pause().stop().destroy();
        // Only a service started after the screen closed counts.
        while (shadowOf(app).getNextStartedService() != null) ;
        // Ten seconds of looper time let any delayed start posted before closing fire, so the
        // check below would catch it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Before
    public void locationOn() {
        locations.setLocationEnabled(true);
    }

    private DriverTabsActivity openHome(String fields) throws Exception {
        // Extra fields follow "active":true after a comma: "\"balance\":-15" gives
        // "\"active\":true,\"balance\":-15", while an empty string adds nothing.
        driver = signedInDriver("\"active\":true" + (fields.isEmpty() ? "" : "," + fields));
        return openHome();
    }

    private DriverTabsActivity openHome() {
        // Permissions, provider and last fix are all set before setup, so the activity finds them
        // when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The position of the first marker in every test.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(31.9500, 35.9100));
        // setup drives the activity through create, start and resume.
        screen = Robolectric.buildActivity(DriverTabsActivity.class).setup();
        DriverTabsActivity home = screen.get();
        ((SupportMapFragment) homeFragment(home).getChildFragmentManager().findFragmentById(R.id.map_navigation_map))
                .getMapAsync(m -> map = m);
        // Runs queued main-thread work, which includes the map callback that fills in the map
        // field.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static DriverHomeFragment homeFragment(DriverTabsActivity home) {
        // The home fragment is the primary navigation fragment of the nav host, so the cast holds
        // only while the home destination is shown.
        return (DriverHomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * The showing dialog of this test's screen that holds the view, or null. A screen of an earlier
     * test is not destroyed, and a late server answer can still show its dialog.
     */
    private Dialog shownDialog(int viewId) {
        // A dialog's context wraps the activity it belongs to, so comparing the base context with
        // screen.get() keeps dialogs from other tests out, and isShowing skips dialogs already
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null
                    && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen.get()) return dialog;
        }
        return null;
    }

    /** Hands the started service intents to the one service, as the system does. */
    private void runServices() {
        // Drains the queue: the first intent creates the service once, each intent gets
        // onStartCommand, and when the service has stopped itself it is destroyed and the field
        // cleared, so a later intent builds a fresh instance; start then stop gives create, start,
        // start, destroy.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(DriverLocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    private JSONObject serverUser() {
        // Checked exceptions are rewrapped as unchecked, so the condition lambdas can call this.
        try {
            return server("GET", "/users/" + driver.getObjectId(), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
