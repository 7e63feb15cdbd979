/*
 * Robolectric tests of new order offers: the offer sheet opened by a push broadcast or by a card
 * in MyNotificationsActivity, and accepting, rejecting or losing an order to another driver. The
 * sheet is a DriverPickupRequestNew fragment tagged "dialog" in the home fragment's child manager;
 * offer finds it and offerSheet waits for its view. pushOffer makes the app see its driver screen
 * in front before it sends the push intent. Orders, notifications and other drivers are created on
 * the server, and each test checks both the screen and the stored order.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.activities.MyNotificationsActivity;
import com.cyvolia.utracdriver.driver.fragments.DriverHomeFragment;
import com.cyvolia.utracdriver.driver.fragments.DriverPickupRequestNew;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/** New orders: the offer sheet from a push or the notifications list, accepting and rejecting. */
public class OrdersTest extends DriverHomeTest {

    @Test
    public void orderPushWhileInFrontShowsTheOffer() throws Exception {
        signIn();
        openHome();
        View sheet = pushOffer(order(""));
        assertEquals("Falafel House", text(sheet, R.id.textView8));
        assertEquals("Rainbow St 14, Amman", text(sheet, R.id.textView32));
        assertEquals("Mecca St 7, Amman", text(sheet, R.id.textView42));
        assertEquals("12.50 JD", text(sheet, R.id.textView12));
        assertEquals("14.50 JD", text(sheet, R.id.textView14));
        assertEquals("1.50 JD", text(sheet, R.id.textView15));
        // The driver's position is looked up as an address (blank: this host has no geocoder).
        waitFor(() -> !text(sheet, R.id.textView22).equals("-"));
    }

    @Test
    public void freeOrderFromTheNotificationsListShowsTheOffer() throws Exception {
        signIn();
        String id = order("");
        // Type "0" has no order and shows as a promo card, while type "1" points at the order; the
        // one created later is expected at the top of the list.
        notification("0", "Double fees tonight", null);
        notification("1", "New order near you", id);
        openHome();
        home.findViewById(R.id.notification_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // The home screen can start other activities for a result first, so requests are skipped
        // until the notifications list turns up.
        while (!request.intent.getComponent().getClassName().equals(MyNotificationsActivity.class.getName())) {
            request = shadowOf(home).getNextStartedActivityForResult();
        }
        MyNotificationsActivity list = Robolectric.buildActivity(MyNotificationsActivity.class, request.intent).setup().get();
        RecyclerView cards = list.findViewById(R.id.MyNotifications_notificationsRecycler);
        waitFor(() -> cards.getChildCount() == 2);
        assertEquals("New order near you", text(cards.getChildAt(0), R.id.NotificationCard_notifTitle));
        assertEquals("Double fees tonight", text(cards.getChildAt(1), R.id.PromoCard_promoTitle));

        // Tapping the order card must finish the list with RESULT_OK.
        cards.getChildAt(0).performClick();
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The two activities are built separately, so the list's result intent is handed to home
        // here, and home must then open the offer sheet for that order.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("Falafel House", text(offerSheet(), R.id.textView8));
    }

    @Test
    public void notificationsListShowsItsEmptyTextAndATakenOrder() throws Exception {
        signIn();
        // The list is built without the home screen; with no notifications it must show its empty
        // text.
        MyNotificationsActivity list = Robolectric.buildActivity(MyNotificationsActivity.class).setup().get();
        View empty = list.findViewById(R.id.MyNotifications_noNotifsMsg);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // The order is already "pending pickup", so its card stands for an order someone has
        // taken.
        notification("1", "New order near you", order("\"status\":\"pending pickup\""));
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeLayout);
        refresh(swipe);
        RecyclerView cards = list.findViewById(R.id.MyNotifications_notificationsRecycler);
        waitFor(() -> cards.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());

        // Tapping a taken order only toasts and leaves the list open.
        cards.getChildAt(0).performClick();
        waitFor(() -> "order has been taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.isFinishing());
    }

    @Test
    public void aFailedRefreshKeepsTheNotificationsShown() throws Exception {
        signIn();
        notification("1", "New order near you", order(""));
        MyNotificationsActivity list = Robolectric.buildActivity(MyNotificationsActivity.class).setup().get();
        RecyclerView cards = list.findViewById(R.id.MyNotifications_notificationsRecycler);
        waitFor(() -> cards.getChildCount() == 1);

        // The session ends on the server (e.g. signed out elsewhere), so the refresh is refused.
        endSessions(driver.getObjectId());
        refresh(list.findViewById(R.id.swipeLayout));
        waitFor(() -> "Error happened".equals(ShadowToast.getTextOfLatestToast()));
        // Gives the failed refresh time to change the list before checking that the card is still
        // there.
        idle(200);
        assertEquals(1, cards.getChildCount());
        assertEquals("New order near you", text(cards.getChildAt(0), R.id.NotificationCard_notifTitle));
    }

    @Test
    public void acceptGivesTheOrderToTheDriverAndShowsThePickupSheet() throws Exception {
        signIn();
        openHome();
        String id = order("");
        // button accepts the offer.
        pushOffer(id).findViewById(R.id.button).performClick();
        waitFor(() -> sheetUp(R.id.layout_pickup));
        assertEquals("Falafel House", text(home.findViewById(R.id.layout_pickup), R.id.textView22));
        // Accepting must store status "pending pickup" with a pointer to this driver.
        JSONObject stored = serverOrder(id);
        assertEquals("pending pickup", stored.getString("status"));
        assertEquals(driver.getObjectId(), stored.getJSONObject("driver").getString("objectId"));
    }

    @Test
    public void rejectReturnsHomeToIdleAndTheOrderCanBeOfferedAgain() throws Exception {
        signIn();
        DriverHomeFragment fragment = openHome();
        String id = order("");
        // button2 rejects the offer.
        pushOffer(id).findViewById(R.id.button2).performClick();
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("dialog") == null);
        // Lets the rejection finish before the home screen is checked for its idle state.
        idle(500);
        assertFalse(sheetUp(R.id.layout_pickup));
        assertEquals(View.VISIBLE, home.findViewById(R.id.onlineLayout).getVisibility());
        // Rejecting leaves the stored order untouched, so the same order can be offered again.
        assertEquals("created", serverOrder(id).getString("status"));
        assertEquals("Falafel House", text(pushOffer(id), R.id.textView8));
    }

    @Test
    public void orderTakenWhileTheOfferIsOpenClosesIt() throws Exception {
        signIn();
        DriverHomeFragment fragment = openHome();
        String id = order("");
        pushOffer(id);
        // The sheet stays open two seconds before the order is taken.
        idle(2000);
        takeByAnotherDriver(id);
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("dialog") == null);
        assertEquals(home.getString(R.string.order_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(sheetUp(R.id.layout_pickup));
    }

    @Test
    public void acceptOfAnOrderTakenMeanwhileShowsOrderTaken() throws Exception {
        signIn();
        openHome();
        String id = order("");
        View sheet = pushOffer(id);
        // The order is taken after the sheet opened but before the driver accepts.
        String other = takeByAnotherDriver(id);
        sheet.findViewById(R.id.button).performClick();
        waitFor(() -> home.getString(R.string.order_taken).equals(ShadowToast.getTextOfLatestToast()));
        idle(500);
        assertFalse(sheetUp(R.id.layout_pickup));
        // The stored driver is still the other one, so this driver's accept did not overwrite it.
        assertEquals(other, serverOrder(id).getJSONObject("driver").getString("objectId"));
    }

    /** The push of a new order while the driver screen is in front, as the push service sends it. */
    private View pushOffer(String orderId) throws InterruptedException {
        // The running task list is set so that its top activity is DriverTabsActivity, which makes
        // the app see its driver screen in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, DriverTabsActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // setPackage keeps the broadcast inside this app; messagetype "1" and orderid give the
        // order to offer.
        app.sendBroadcast(new Intent("pushy.me").setPackage(app.getPackageName()).putExtra("orderid", orderId)
                .putExtra("messagetype", "1").putExtra("title", "New order").putExtra("message", "Falafel House"));
        return offerSheet();
    }

    private View offerSheet() throws InterruptedException {
        // Waits for both the fragment and its view, since the view exists only after the fragment
        // is created.
        waitFor(() -> offer() != null && offer().getView() != null);
        return offer().getView();
    }

    private Fragment offer() {
        DriverHomeFragment fragment = homeFragment();
        Fragment dialog = fragment == null ? null : fragment.getChildFragmentManager().findFragmentByTag("dialog");
        // Returns null when the home fragment or the dialog is missing, is of another type or is
        // being removed, so a closing sheet never counts as an open offer.
        return dialog instanceof DriverPickupRequestNew && !dialog.isRemoving() ? dialog : null;
    }

    private String takeByAnotherDriver(String orderId) throws Exception {
        // System.nanoTime keeps the username unique on a server that keeps users from earlier
        // tests.
        String other = server("POST", "/users", "{\"username\":\"other" + System.nanoTime() + "\",\"password\":\"pw\",\"type\":\"Driver\"}")
                .getString("objectId");
        // Stores the same status and driver pointer that an accept stores.
        server("PUT", "/classes/ShopRelatedOrders/" + orderId,
                "{\"status\":\"pending pickup\",\"driver\":" + pointer("_User", other) + "}");
        return other;
    }

    private void notification(String type, String title, String orderId) throws Exception {
        // Values go into the JSON unescaped, so titles must not hold quotes or backslashes; the
        // order pointer is added only when orderId is not null.
        JSONObject made = server("POST", "/classes/DriverNotification", "{\"driver\":" + pointer("_User", driver.getObjectId())
                + ",\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"description\":\"" + title + " text\""
                + (orderId == null ? "" : ",\"order\":" + pointer("ShopRelatedOrders", orderId)) + "}");
        // The server's reply is the failure message if no object id came back.
        assertTrue(made.toString(), made.has("objectId"));
        // Spaces the creation times of consecutive notifications.
        Thread.sleep(20);
    }

    /** A pull on the list, as SwipeRefreshLayout reports it to its listener. */
    static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the private listener field and calls onRefresh directly, without a pull gesture;
        // if the library renames the field this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
