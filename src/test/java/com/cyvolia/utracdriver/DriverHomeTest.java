package com.cyvolia.utracdriver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.fragments.DriverHomeFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;


/**
 * The driver's home screen in DriverTabsActivity for a signed-in active driver with the location
 * permission and a position 270 m from the test orders' shop.
 */
public abstract class DriverHomeTest extends AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
    protected ParseUser driver;
    protected DriverTabsActivity home;

    protected void signIn() throws Exception {
        driver = signedInDriver("\"active\":true");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(31.9560, 35.9120));
    }

    /** Opens the home screen and waits until it has put the driver's marker on the map. */
    protected DriverHomeFragment openHome() throws Exception {
        home = Robolectric.buildActivity(DriverTabsActivity.class).setup().get();
        waitFor(() -> homeFragment() != null && homeFragment().mapNavigation != null
                && homeFragment().mapNavigation.getMarker() != null);
        return homeFragment();
    }

    /** An order of the signed-in driver in the given status. */
    protected String driversOrder(String status, String fields) throws Exception {
        return order("\"status\":\"" + status + "\",\"driver\":" + pointer("_User", driver.getObjectId())
                + (fields.isEmpty() ? "" : "," + fields));
    }

    protected DriverHomeFragment homeFragment() {
        Fragment host = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown instanceof DriverHomeFragment ? (DriverHomeFragment) shown : null;
    }

    protected <T extends Fragment> T shown(Class<T> type) {
        Fragment host = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return type.isInstance(shown) ? type.cast(shown) : null;
    }

    /** The sheet of the home screen (R.id.layout_pickup or R.id.layout_delivery) is up. */
    protected boolean sheetUp(int id) {
        return BottomSheetBehavior.from(home.findViewById(id)).getState() != BottomSheetBehavior.STATE_HIDDEN;
    }


    protected static JSONObject serverOrder(String id) {
        try {
            return server("GET", "/classes/ShopRelatedOrders/" + id, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper for the given time, e.g. while a LiveQuery subscription is made. */
    protected static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    protected static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
