/*
 * Drives push messages through the app's receiver and checks what each message type produces. A
 * push can produce an offer dialog when the driver screen is in front, a notification otherwise,
 * and the screen that a tap on that notification opens. Tests sign in an active driver and may
 * open DriverTabsActivity, marking it as the task's top activity. They then broadcast a push
 * intent and idle the main looper so the broadcast is handled. The tap helper replays a
 * notification's saved intent through a parcel into WelcomeActivity and returns the intent that
 * screen starts next. Media players created during a test are collected so played sounds can be
 * checked.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.fragments.DriverHomeFragment;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushesTest extends AppTest {

    /**
     * The Robolectric application that every helper uses for preferences, permissions, system
     * services and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of each MediaPlayer created during a test, filled by the listener set in device();
     * JUnit makes a new test instance per method, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** As on a device, raw sounds play (one second each). */
    @Before
    public void device() {
        // Every data source reports a 1000 ms duration and no preparation delay, so preparing and
        // starting a raw sound succeeds instead of failing as unknown media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps each player's shadow as it is created, which lets the address-update test find the
        // player of the location sound and check its state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Signs in a driver whose user record has active true, stores jordan as the country in
     * ConfigPreferences, and grants fine location so the home screen does not stop to ask for it.
     */
    private ParseUser activeDriver() throws Exception {
        ParseUser driver = signedInDriver("\"active\":true");
        SharedPreferences.Editor editor = ConfigPreferences.getPreferencesEditor(app);
        ConfigPreferences.setString(editor, "Country", "jordan");
        ConfigPreferences.save(editor);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return driver;
    }

    /** The driver screen, open and on top of the app's task. */
    private DriverTabsActivity driverScreen(Intent intent) {
        DriverTabsActivity tabs = Robolectric.buildActivity(DriverTabsActivity.class, intent).setup().get();
        // Reports the new activity as the top of the only running task; tests that skip this step
        // get a notification instead of the offer.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = tabs.getComponentName();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        return tabs;
    }

    /** A push as the push service delivers it. */
    private void push(String type, String orderId, String title, String message) {
        // Built like a delivered push: messagetype chooses the handling, with 1 for a new order, 7
        // and 100 for plain messages and 9 for an address change in these tests.
        Intent push = new Intent("pushy.me");
        push.putExtra("messagetype", type);
        push.putExtra("orderid", orderId);
        push.putExtra("title", title);
        push.putExtra("message", message);
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast and runs what it posts, so the next line
        // already sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DriverHomeFragment home(DriverTabsActivity tabs) {
        // The primary navigation fragment of the nav host is the current destination; the cast
        // holds only while home is shown, as it is after setup.
        Fragment host = tabs.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (DriverHomeFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static String offeredOrder(DriverTabsActivity tabs) {
        // The offer is a fragment tagged dialog in the home fragment's child manager, and its
        // arguments carry the OrderEntity whose id is returned; null means no offer is shown.
        Fragment offer = home(tabs).getChildFragmentManager().findFragmentByTag("dialog");
        return offer == null ? null : offer.requireArguments().<OrderEntity>getParcelable("order_entity").getOrderId();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Uri sound(int raw) {
        // Raw sounds are compared as android.resource URIs made of the package name and the
        // numeric resource id, which is the form the channel's sound is checked against.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + raw);
    }

    @Test
    public void newOrderPushWhileDriverScreenIsInFrontShowsTheOffer() throws Exception {
        activeDriver();
        String order = order("");
        DriverTabsActivity tabs = driverScreen(new Intent());
        push("1", order, "New order", "A new order is waiting");
        // The offer must name the pushed order, and because the screen is in front nothing may
        // reach the notification manager.
        waitFor(() -> order.equals(offeredOrder(tabs)));
        assertTrue(notifications().isEmpty());
    }

    /** What WelcomeActivity, opened by a tap on the notification, starts once the driver is checked. */
    private Intent tap(Notification notification) throws InterruptedException {
        // The content PendingIntent's saved intent must target WelcomeActivity, so a tap always
        // passes through that screen first.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tapped.getComponent().getClassName());
        // The system hands the notification's intent over in a parcel.
        Parcel parcel = Parcel.obtain();
        tapped.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without the test class loader, reading custom Parcelable extras such as the order from
        // the rebuilt intent could fail to find their classes.
        delivered.setExtrasClassLoader(getClass().getClassLoader());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, delivered).setup().get();
        // The one-element array lets the lambda keep the started intent; WelcomeActivity starts
        // the driver screen only after its driver check, so the test waits for it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        assertEquals(DriverTabsActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void orderNotificationTappedOpensTheDriverScreenOnTheOrder() throws Exception {
        activeDriver();
        String order = order("");
        // With no driver screen open, the push becomes exactly one notification carrying the
        // pushed title and message.
        push("1", order, "New order", "A new order is waiting");
        waitFor(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertEquals("New order", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new order is waiting", shown.extras.getString(Notification.EXTRA_TEXT));
        // The intent forwarded through WelcomeActivity must open the driver screen on the same
        // order's offer.
        DriverTabsActivity tabs = driverScreen(tap(shown));
        waitFor(() -> order.equals(offeredOrder(tabs)));
    }

    @Test
    public void messageNotificationTappedShowsTheMessageDialog() throws Exception {
        activeDriver();
        // Type 100 has no order id; its tap leads to a dialog showing the title in textView124 and
        // the message in textView125.
        push("100", null, "Eid holiday", "The office is closed on Monday");
        waitFor(() -> notifications().size() == 1);
        driverScreen(tap(notifications().get(0)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Eid holiday", ((TextView) dialog.findViewById(R.id.textView124)).getText().toString());
        assertEquals("The office is closed on Monday", ((TextView) dialog.findViewById(R.id.textView125)).getText().toString());
    }

    @Test
    public void addressUpdatedWhileDriverScreenIsInFrontShowsTheLocationDialogAndReloadsTheOrder() throws Exception {
        ParseUser driver = activeDriver();
        // The order is created as picked and pointing at this driver through a _User pointer.
        String order = order("\"status\":\"picked\",\"driver\":" + pointer("_User", driver.getObjectId()));
        DriverTabsActivity tabs = driverScreen(new Intent());
        // The stored address changes on the server before the push, so the reload after the
        // restart can be seen in textView32d.
        server("PUT", "/classes/ShopRelatedOrders/" + order, "{\"receiver_full_address\":\"Garden St 3, Amman\"}");
        push("9", order, "Customer address updated", "The customer moved the drop-off point");
        // Type 9 restarts the driver screen: it starts a new DriverTabsActivity and finishes
        // itself.
        Intent restart = shadowOf(tabs).getNextStartedActivity();
        assertEquals(DriverTabsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(tabs.isFinishing());
        // The reopened screen shows the location dialog and must have started the location raw
        // sound.
        DriverTabsActivity reopened = driverScreen(restart);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btnLocation));
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.location
                && p.getState() == ShadowMediaPlayer.State.STARTED));
        TextView address = home(reopened).requireView().findViewById(R.id.textView32d);
        waitFor(() -> "Garden St 3, Amman".equals(address.getText().toString()));
    }

    @Test
    public void eachSoundKeepsItsChannelAndPlainTypesOpenTheAppWithoutExtras() throws Exception {
        activeDriver();
        String order = order("");
        // A plain message and a new order arrive while no driver screen is open, giving two
        // notifications.
        push("7", null, "Your documents were checked", "All good");
        push("1", order, "New order", "A new order is waiting");
        waitFor(() -> notifications().size() == 2);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification shown : notifications()) {
            // Notifications are told apart by title; everything that is not the new order uses the
            // general push sound.
            boolean newOrder = "New order".equals(shown.extras.getString(Notification.EXTRA_TITLE));
            // Each channel must carry its own raw sound, so the two kinds cannot share one
            // channel.
            assertEquals(sound(newOrder ? R.raw.push_new_request : R.raw.push_notification),
                    manager.getNotificationChannel(shown.getChannelId()).getSound());
            Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
            // Only the new-order tap intent carries extras; the type-7 tap opens the app with
            // none.
            assertEquals(newOrder, tapped.getExtras() != null);
        }
    }
}
