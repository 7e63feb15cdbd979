/*
 * Drives the driver tabs screen through the life of the signed-in driver's orders, using the test
 * back end and the helpers inherited from DriverHomeTest. Tests create orders on the server, open
 * the home screen and run the main looper until the pickup or delivery sheet is up. The driver's
 * position is fed by posting LocationService responses on the app's Otto bus, and confirmations
 * are answered by clicking the latest dialog. Results are checked on screen and by reading the
 * order, user and balance records back through the master-key REST API. Further tests cover
 * changes and cancellations made on the server while the screen is open, the orders list fragment
 * and the pick-all dialog, including recycled rows and replies that arrive after their views have
 * moved or the screen has closed.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.activities.UpdateCustomerLocation;
import com.cyvolia.utracdriver.driver.fragments.DriverHomeFragment;
import com.cyvolia.utracdriver.driver.fragments.MultiOrderaFragment;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.live.LocationService;
import com.cyvolia.utracdriver.main.live.ReportRefreshService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Pickup and delivery of the driver's orders, their live updates and the orders list. */
public class DeliveryTest extends DriverHomeTest {

    /**
     * Set by destination() through getMapAsync; it is read only after the looper has run that
     * callback.
     */
    private GoogleMap map;

    @Test
    public void arriveAndPickTurnTheOrderPickedAndShowTheDelivery() throws Exception {
        signIn();
        String id = driversOrder("pending pickup", "");
        openHome();
        // The order loads asynchronously, so the pickup sheet appears only once the looper has run
        // the reply.
        waitFor(() -> sheetUp(R.id.layout_pickup));
        View pickup = home.findViewById(R.id.layout_pickup);
        assertEquals("Falafel House", text(pickup, R.id.textView22));
        assertEquals(home.getString(R.string.customer) + ": Lina", text(pickup, R.id.textView29p));
        assertEquals("12.50 JD", text(pickup, R.id.textView222));
        assertEquals("2.00 JD", text(pickup, R.id.textView54));
        // 1.50 is the order's 2.0 delivery fee less its 0.5 utrackfee, the same amount later
        // stored as the driver's earnings.
        assertEquals("1.50 JD", text(pickup, R.id.textView223));
        // The shop marker sits at the order's senderlocation, latitude 31.9539.
        Marker shop = destination();
        assertEquals(31.9539, shop.getPosition().latitude, 1e-6);
        // Roughly 270 m from the shop: 0.0021 degrees of latitude is about 233 m, and 0.0014
        // degrees of longitude is about 132 m at this latitude.
        moveTo(31.9560, 35.9120);
        waitFor(() -> text(pickup, R.id.textView2222).equals("1 mins"));

        Button button = home.findViewById(R.id.button);
        button.performClick();
        // Each step asks for confirmation, and confirm() presses the positive button of that
        // AlertDialog.
        confirm();
        // After arrival the same button is relabelled for pickup, and the server order has
        // arrived_to_shop set.
        waitFor(() -> button.getText().toString().equals(home.getString(R.string.pick_up_order)));
        assertTrue(serverOrder(id).getBoolean("arrived_to_shop"));
        button.performClick();
        confirm();
        waitFor(() -> sheetUp(R.id.layout_delivery));
        assertFalse(sheetUp(R.id.layout_pickup));
        View delivery = home.findViewById(R.id.layout_delivery);
        assertEquals("Lina", text(delivery, R.id.textView22d));
        // 14.50 is the orderprice of 12.5 plus the deliveryfee of 2.0.
        assertEquals("14.50 JD", text(delivery, R.id.textView222d));
        assertEquals("Mecca St 7, Amman", text(delivery, R.id.textView32d));
        assertEquals("Ring twice", text(delivery, R.id.textView32d6));
        assertEquals("picked", serverOrder(id).getString("status"));
        // The same position is now timed to the customer's buyercurrlocation at 31.97, 35.85,
        // which is much farther away, hence 12 mins.
        moveTo(31.9560, 35.9120);
        waitFor(() -> text(delivery, R.id.textView2222d).equals("12 mins"));
    }

    @Test
    public void pickupButtonWorksOnlyWithin1000mOfTheShop() throws Exception {
        signIn();
        driversOrder("pending pickup", "");
        // The last known fix, about 2.6 km from the shop, is where the home screen starts, so the
        // button begins disabled.
        locations.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location(31.9700, 35.9300));
        openHome();
        waitFor(() -> sheetUp(R.id.layout_pickup));
        Button button = home.findViewById(R.id.button);
        assertFalse(button.isEnabled());
        // 31.9600 is 0.0061 degrees of latitude north of the shop, about 680 m, so inside the 1000
        // m limit.
        moveTo(31.9600, 35.9106);
        assertTrue(button.isEnabled());
        // 31.9640 is 0.0101 degrees north, about 1120 m, so outside the limit again.
        moveTo(31.9640, 35.9106);
        assertFalse(button.isEnabled());
    }

    @Test
    public void navigateButtonShowsWithTheShopAndOpensGoogleMapsNavigation() throws Exception {
        signIn();
        driversOrder("pending pickup", "");
        openHome();
        waitFor(() -> sheetUp(R.id.layout_pickup));
        View navigate = home.findViewById(R.id.map_navigation_button13);
        assertEquals(View.VISIBLE, navigate.getVisibility());
        navigate.performClick();
        // Other activities may be started first, so intents are drained until the ACTION_VIEW one;
        // if none was started, maps becomes null and the loop throws.
        Intent maps = shadowOf(home).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(maps.getAction())) maps = shadowOf(home).getNextStartedActivity();
        // The navigation URI carries the order's senderlocation coordinates.
        assertEquals("google.navigation:q=31.9539,35.9106", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void deliveringEndsTheOrderAndOpensTheOrdersList() throws Exception {
        signIn();
        String place = server("POST", "/classes/BuyerLocation", "{\"locationtitle\":\"Home\"}").getString("objectId");
        // The order points at a saved BuyerLocation, so delivering goes straight to the orders
        // list instead of opening the location form that shareLocation expects.
        String id = driversOrder("picked", "\"buyerfavlocation\":" + pointer("BuyerLocation", place));
        // Counts the report-refresh events posted on the bus; exactly one is expected for the
        // delivery.
        Refreshes refreshes = new Refreshes();
        ((App) app).getBus().register(refreshes);
        openHome();
        waitFor(() -> sheetUp(R.id.layout_delivery));
        deliver();
        // The app switches to the orders list, and its empty message shows because the only order
        // is now completed.
        waitFor(() -> shown(MultiOrderaFragment.class) != null && shown(MultiOrderaFragment.class).getView() != null
                && shown(MultiOrderaFragment.class).getView().findViewById(R.id.noOrdersText).getVisibility() == View.VISIBLE);
        assertEquals(1, refreshes.count);
        JSONObject order = serverOrder(id);
        assertEquals("completed", order.getString("status"));
        assertTrue(order.has("deliverydate"));
        JSONObject user = server("GET", "/users/" + driver.getObjectId(), null);
        // The cash order lowers the balance from its start of 0 by the 0.5 utrackfee, and the
        // earnings hold the 1.5 shown on the pickup sheet.
        assertEquals(-0.5, user.getDouble("balance"), 1e-9);
        assertEquals(1.5, user.getDouble("earnings"), 1e-9);
        // The balance change is recorded as a BalanceEntry that points at the order; only the
        // first match is checked.
        JSONObject entry = server("GET", "/classes/BalanceEntry?where=" + java.net.URLEncoder.encode(
                "{\"order\":" + pointer("ShopRelatedOrders", id) + "}", "UTF-8"), null).getJSONArray("results").getJSONObject(0);
        assertEquals("TR_DEBIT", entry.getString("type"));
    }

    @Test
    public void withoutASavedPlaceTheDriverSharesTheCustomersLocation() throws Exception {
        signIn();
        // A Buyer user with a unique name taken from nanoTime; its id becomes the order's buyer
        // pointer.
        shareLocation(server("POST", "/users", "{\"username\":\"buyer" + System.nanoTime() + "\",\"password\":\"pw\",\"type\":\"Buyer\"}")
                .getString("objectId"));
    }

    @Test
    public void theDriverSharesTheLocationOfAReceiverWithoutAnAccount() throws Exception {
        signIn();
        // As on a back end where no saved place has a buyer yet.
        server("PUT", "/schemas/BuyerLocation", "{\"fields\":{\"buyer\":{\"__op\":\"Delete\"}}}");
        // Null means the order has no buyer pointer, so the saved place must end up without one.
        shareLocation(null);
    }

    private void shareLocation(String buyer) throws Exception {
        // A card payment: at delivery the balance rises to 1.5 instead of falling by the fee, and
        // with no saved place the location form is opened.
        String id = driversOrder("picked", "\"paymentmethod\":\"card\"" + (buyer == null ? "" : ",\"buyer\":" + pointer("_User", buyer)));
        DriverHomeFragment fragment = openHome();
        waitFor(() -> sheetUp(R.id.layout_delivery));
        deliver();
        // Delivering opens UpdateCustomerLocation, tagged "dialog" in the home fragment's child
        // manager; the wait also needs its view to be created.
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("dialog") instanceof UpdateCustomerLocation
                && fragment.getChildFragmentManager().findFragmentByTag("dialog").getView() != null);
        View sheet = fragment.getChildFragmentManager().findFragmentByTag("dialog").getView();
        // Waits until the pin label no longer reads its initial text.
        waitFor(() -> !text(sheet, R.id.pin_location_txt).equals("Your current location"));
        // Three more seconds of looper time, after which the delivery sheet must be down and the
        // balance already settled, before the form is saved.
        idle(3000);
        assertFalse(sheetUp(R.id.layout_delivery));
        assertEquals(1.5, server("GET", "/users/" + driver.getObjectId(), null).getDouble("balance"), 1e-9);

        ((EditText) sheet.findViewById(R.id.street_name)).setText("Mecca St");
        ((EditText) sheet.findViewById(R.id.building_num)).setText("7");
        // Saving stores the address and place on the order, after which the orders list is shown.
        sheet.findViewById(R.id.save_btn).performClick();
        waitFor(() -> shown(MultiOrderaFragment.class) != null);
        JSONObject order = server("GET", "/classes/ShopRelatedOrders/" + id + "?include=buyerfavlocation,address_info", null);
        JSONObject place = order.getJSONObject("buyerfavlocation");
        assertEquals(buyer, place.has("buyer") ? place.getJSONObject("buyer").getString("objectId") : null);
        assertEquals(31.9560, place.getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals("Mecca St", order.getJSONObject("address_info").getString("street"));
        assertEquals("7", order.getJSONObject("address_info").getString("building"));
    }

    @Test
    public void aChangeToTheOrderShowsOnTheDeliverySheet() throws Exception {
        signIn();
        String id = driversOrder("picked", "");
        openHome();
        waitFor(() -> sheetUp(R.id.layout_delivery));
        // Two seconds of looper time pass before the edit, so the change reaches a sheet that has
        // already loaded rather than arriving with the first load.
        idle(2000);
        server("PUT", "/classes/ShopRelatedOrders/" + id, "{\"notes\":\"Leave at the door\",\"receiver_full_address\":\"Zahran St 3, Amman\","
                + "\"buyercurrlocation\":{\"__type\":\"GeoPoint\",\"latitude\":31.9800,\"longitude\":35.8600}}");
        View delivery = home.findViewById(R.id.layout_delivery);
        waitFor(() -> text(delivery, R.id.textView32d6).equals("Leave at the door")
                && text(delivery, R.id.textView32d).equals("Zahran St 3, Amman"));
        // The destination marker must move to the new buyercurrlocation latitude of 31.98.
        waitFor(() -> destination() != null && Math.abs(destination().getPosition().latitude - 31.98) < 1e-6);
        assertTrue(sheetUp(R.id.layout_delivery));
    }

    @Test
    public void aCanceledOrderShowsTheCanceledDialog() throws Exception {
        signIn();
        String id = driversOrder("pending pickup", "");
        openHome();
        waitFor(() -> sheetUp(R.id.layout_pickup));
        idle(2000);
        server("PUT", "/classes/ShopRelatedOrders/" + id, "{\"status\":\"canceled\"}");
        // A one-slot array lets the lambda keep what it finds; each pass drains every started
        // intent and keeps any that carries the canceled flag.
        Intent[] restart = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
                if (i.getBooleanExtra("show_order_canceled_alert", false)) restart[0] = i;
            }
            return restart[0] != null;
        });
        // Relaunching with that intent shows the canceled dialog, and closing it must remove the
        // extra so a later start does not show it again.
        DriverTabsActivity again = Robolectric.buildActivity(DriverTabsActivity.class, restart[0]).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.order_canceled), text(dialog.getWindow().getDecorView(), R.id.textView125));
        dialog.findViewById(R.id.button6).performClick();
        assertFalse(again.getIntent().hasExtra("show_order_canceled_alert"));
    }

    @Test
    public void ordersListOpensTheTappedOrderOnTheHomeScreen() throws Exception {
        signIn();
        driversOrder("pending pickup", "");
        driversOrder("pending pickup", "\"receiver_name\":\"Omar\"");
        openHome();
        waitFor(() -> sheetUp(R.id.layout_pickup) && home.findViewById(R.id.multi_message).getVisibility() == View.VISIBLE);
        // The sheet shows Omar's order, the one made later, and the banner counts both orders.
        assertEquals("Customer: Omar", text(home.findViewById(R.id.layout_pickup), R.id.textView29p));
        assertEquals("You have 2 orders, tap to see them all", text(home.getWindow().getDecorView(), R.id.textView141));
        home.findViewById(R.id.allOrders).performClick();
        RecyclerView rows = ordersList();
        waitFor(() -> rows.getChildCount() == 2);
        // Row order is not asserted, so Lina's row is picked out by its receiver name.
        View lina = text(rows.getChildAt(0), R.id.recieverName).equals("Lina") ? rows.getChildAt(0) : rows.getChildAt(1);
        lina.performClick();
        waitFor(() -> homeFragment() != null && sheetUp(R.id.layout_pickup)
                && text(home.findViewById(R.id.layout_pickup), R.id.textView29p).equals("Customer: Lina"));
    }

    @Test
    public void emptyOrdersListRefreshesAndGoesBackHome() throws Exception {
        signIn();
        openHome();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.multiOrderaFragment);
        RecyclerView rows = ordersList();
        View empty = shown(MultiOrderaFragment.class).getView().findViewById(R.id.noOrdersText);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        driversOrder("pending pickup", "");
        // The order is added after the empty list has loaded, so only a swipe refresh can bring it
        // in.
        OrdersTest.refresh(shown(MultiOrderaFragment.class).getView().findViewById(R.id.swipeLayout));
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        // Tapping this view returns home, where the new order's pickup sheet must show.
        shown(MultiOrderaFragment.class).getView().findViewById(R.id.imageView48).performClick();
        waitFor(() -> homeFragment() != null && sheetUp(R.id.layout_pickup));
    }

    @Test
    public void ordersListStopsItsSpinnerWhenTheCallFails() throws Exception {
        signIn();
        openHome();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.multiOrderaFragment);
        ordersList();
        SwipeRefreshLayout swipe = shown(MultiOrderaFragment.class).getView().findViewById(R.id.swipeLayout);
        waitFor(() -> !swipe.isRefreshing());
        // With its sessions ended, the driver's next list call fails, and the spinner must still
        // stop.
        endSessions(driver.getObjectId());
        OrdersTest.refresh(swipe);
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void anOrderWithoutAShopLocationKeepsItsPickupAsTheDriverMoves() throws Exception {
        signIn();
        String id = driversOrder("pending pickup", "");
        // Removing senderlocation leaves the order with no shop position.
        server("PUT", "/classes/ShopRelatedOrders/" + id, "{\"senderlocation\":{\"__op\":\"Delete\"}}");
        openHome();
        waitFor(() -> sheetUp(R.id.layout_pickup));
        moveTo(31.9560, 35.9120);
        assertEquals("Falafel House", text(home.findViewById(R.id.layout_pickup), R.id.textView22));
        // Moving must not clear the pickup sheet, and with no shop position the button is not held
        // back by the 1000 m check.
        assertTrue(home.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void pickAllDialogArrivesAndPicksEachOrder() throws Exception {
        signIn();
        String first = driversOrder("pending pickup", "");
        driversOrder("pending pickup", "\"receiver_name\":\"Omar\"");
        openHome();
        waitFor(() -> sheetUp(R.id.layout_pickup));
        // With two pending pickups, the main button opens a pick-all dialog listing both orders.
        home.findViewById(R.id.button).performClick();
        Dialog pickAll = ShadowDialog.getLatestDialog();
        RecyclerView rows = pickAll.findViewById(R.id.orders_recycler);
        waitFor(() -> rows.getChildCount() == 2);
        View row = text(rows.getChildAt(0), R.id.recieverName).equals("Lina") ? rows.getChildAt(0) : rows.getChildAt(1);
        // The row is tracked by its index because the adapter rebinds it once the reply comes.
        int at = rows.indexOfChild(row);
        Button pick = row.findViewById(R.id.PickBtn);
        assertEquals(home.getString(R.string.arrived_to_shop), pick.getText().toString());
        pick.performClick();
        confirm();
        // After arrival the row's button is relabelled for picking and stays enabled; the second
        // tap picks the order without a confirmation.
        waitFor(() -> ((Button) rows.getChildAt(at).findViewById(R.id.PickBtn)).getText().toString().equals(home.getString(R.string.pick_order)));
        assertTrue(serverOrder(first).getBoolean("arrived_to_shop"));
        Button again = rows.getChildAt(at).findViewById(R.id.PickBtn);
        assertTrue(again.isEnabled());
        again.performClick();
        waitFor(() -> "picked".equals(serverOrder(first).optString("status")));
    }

    @Test
    public void aReusedOrdersListRowShowsNothingOfItsFormerOrder() throws Exception {
        signIn();
        // The oldest of ten orders, with no shop or receiver names, ends up at the last position,
        // 9; its row is bound into a recycled holder that showed names, so the empty texts show
        // that binding clears them.
        driversOrder("pending pickup", "\"sendername\":null,\"receiver_name\":null");
        for (int i = 0; i < 9; i++) driversOrder("pending pickup", "");
        openHome();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.multiOrderaFragment);
        RecyclerView rows = ordersList();
        waitFor(() -> rows.getChildCount() > 0);
        // Scrolling far past the end recycles rows and rebinds them.
        rows.scrollBy(0, 100000);
        waitFor(() -> rows.findViewHolderForAdapterPosition(9) != null);
        View last = rows.findViewHolderForAdapterPosition(9).itemView;
        assertEquals("", text(last, R.id.shopName));
        assertEquals("", text(last, R.id.recieverName));
    }

    @Test
    public void pickAllRowsReusedDuringAnArrivalKeepTheirButtonUsable() throws Exception {
        signIn();
        String newest = null;
        // The wait further down checks the last order made after a tap on position 0, so the first
        // row holds the newest order.
        for (int i = 0; i < 4; i++) newest = driversOrder("pending pickup", "");
        openHome();
        waitFor(() -> sheetUp(R.id.layout_pickup));
        home.findViewById(R.id.button).performClick();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.orders_recycler);
        waitFor(() -> rows.getChildCount() > 0);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.PickBtn).performClick();
        confirm();
        // The driver scrolls down before the reply comes, and back up once it has come.
        rows.scrollBy(0, 100000);
        String arrived = newest;
        waitFor(() -> serverOrder(arrived).optBoolean("arrived_to_shop"));
        idle(500);
        rows.scrollBy(0, -100000);
        idle(200);
        // Every row bound after the reply, recycled or not, must still have an enabled pick
        // button.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(((Button) rows.getChildAt(i).findViewById(R.id.PickBtn)).isEnabled());
        }
    }

    @Test
    public void anArrivalAnsweredAfterTheDriverScreenHasClosedCrashesNothing() throws Exception {
        signIn();
        String first = driversOrder("pending pickup", "");
        driversOrder("pending pickup", "");
        // The controller is kept so the activity can be paused, stopped and destroyed while the
        // arrival call is still pending.
        ActivityController<DriverTabsActivity> screen = Robolectric.buildActivity(DriverTabsActivity.class).setup();
        home = screen.get();
        waitFor(() -> homeFragment() != null && sheetUp(R.id.layout_pickup));
        home.findViewById(R.id.button).performClick();
        Dialog pickAll = ShadowDialog.getLatestDialog();
        RecyclerView rows = pickAll.findViewById(R.id.orders_recycler);
        waitFor(() -> rows.getChildCount() == 2);
        // Row 1 holds first, the older order, whose arrival the wait below checks.
        rows.getChildAt(1).findViewById(R.id.PickBtn).performClick();
        confirm();
        pickAll.dismiss();
        screen.pause().stop().destroy();
        // The test passes if handling the reply after destruction throws nothing, including during
        // the extra looper time.
        waitFor(() -> serverOrder(first).optBoolean("arrived_to_shop"));
        idle(500);
    }

    /** A new position of the driver, as the location service posts it on the app's bus. */
    private void moveTo(double lat, double lng) throws InterruptedException {
        ((App) app).getBus().post(new LocationService.GetLocationResponse(location(lat, lng)));
        // A short looper run, so work queued by the location subscribers is done before the caller
        // checks the screen.
        idle(100);
    }

    /**
     * The latest dialog must be an AlertDialog, or the cast throws.
     */
    private void confirm() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Taps deliver, then yes on the dialog that asks for confirmation.
     */
    private void deliver() {
        home.findViewById(R.id.buttond).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
    }

    private RecyclerView ordersList() throws InterruptedException {
        waitFor(() -> shown(MultiOrderaFragment.class) != null && shown(MultiOrderaFragment.class).getView() != null);
        return shown(MultiOrderaFragment.class).getView().findViewById(R.id.ordersRec);
    }

    /**
     * The marker titled "destination" on the home fragment's map, or null if there is none; the
     * looper is run so that getMapAsync has delivered the map before its markers are read.
     */
    private Marker destination() {
        SupportMapFragment mapFragment = (SupportMapFragment) homeFragment().getChildFragmentManager().findFragmentById(R.id.map_navigation_map);
        mapFragment.getMapAsync(m -> map = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Marker m : map.getMarkers()) {
            if ("destination".equals(m.getTitle())) return m;
        }
        return null;
    }

    public static class Refreshes {
        int count;

        @Subscribe
        public void onRefresh(ReportRefreshService.GetReportRefreshResponse response) {
            count++;
        }
    }
}
