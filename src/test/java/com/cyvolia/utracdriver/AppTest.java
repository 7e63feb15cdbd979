package com.cyvolia.utracdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvolia.utracdriver.driver.fragments.DriverHomeFragment;
import com.cyvolia.utracdriver.main.data.User;
import com.cyvolia.utracdriver.main.data.UserPreferences;
import com.parse.Parse;
import com.parse.ParseUser;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the app in Robolectric against the back end that stubs/backend/start.sh brings up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String SERVER = "http://127.0.0.1:1337/parse";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Random RANDOM = new Random();

    /** Picasso's provider, which a device starts from the library's manifest entry. */
    @Before
    public void startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Parse keeps its first set-up for the process: each test's App sets it up anew. */
    @After
    public void resetParse() throws Exception {
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        User.setInstance(null);
        // What a new process starts without.
        DriverHomeFragment.currentOrder = null;
        DriverHomeFragment.newOrder = null;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * A driver made on the server (with the given extra fields as JSON members, e.g.
     * "\"active\":true"), logged in and stored on the device as after a verified sign-in.
     */
    protected static ParseUser signedInDriver(String fields) throws Exception {
        String num = "+9627" + (10000000 + RANDOM.nextInt(89999999));
        JSONObject made = server("POST", "/users", "{\"username\":\"" + num + "\",\"password\":\"" + num
                + "\",\"phone\":\"" + num + "\",\"type\":\"Driver\",\"verified\":true,\"nickname\":\"Sami\",\"balance\":0"
                + (fields.isEmpty() ? "" : "," + fields) + "}");
        assertTrue(made.toString(), made.has("objectId"));
        ParseUser user = ParseUser.logIn(num, num);
        User stored = User.getInstance();
        stored.setNum(num);
        stored.setUsername(num);
        stored.setPassword(num);
        stored.setUserType("Driver");
        stored.setVerified(true);
        UserPreferences.setLoggedInUser(RuntimeEnvironment.getApplication(), stored);
        return user;
    }

    /**
     * An order of a shop on the server, free ("created") unless the extra fields (JSON members)
     * say otherwise; returns its id.
     */
    protected static String order(String fields) throws Exception {
        int n = 1000 + RANDOM.nextInt(8999);
        String shop = server("POST", "/classes/Shop", "{\"name\":\"Falafel House\"}").getString("objectId");
        String sender = server("POST", "/users", "{\"username\":\"shop" + n + RANDOM.nextInt(99999)
                + "\",\"password\":\"pw\",\"type\":\"Shop\",\"shopid\":" + pointer("Shop", shop) + "}").getString("objectId");
        String address = server("POST", "/classes/AddressInfo",
                "{\"street\":\"Rainbow St\",\"floor\":\"2\",\"building\":\"14\",\"apartment\":\"5\"}").getString("objectId");
        JSONObject made = server("POST", "/classes/ShopRelatedOrders", "{\"ordernumber\":\"" + n + "\",\"status\":\"created\","
                + "\"orderprice\":12.5,\"deliveryfee\":2.0,\"utrackfee\":0.5,\"paymentmethod\":\"cash\",\"type\":\"shop\","
                + "\"sendername\":\"Falafel House\",\"sender_image\":\"http://127.0.0.1:1337/shop.png\",\"senderphone\":\"+96265000000\","
                + "\"senderlocation\":{\"latitude\":31.9539,\"longitude\":35.9106},\"sender_full_address\":\"Rainbow St 14, Amman\","
                + "\"sender\":" + pointer("_User", sender) + ",\"sender_address_info\":" + pointer("AddressInfo", address) + ","
                + "\"receiver_name\":\"Lina\",\"buyerphone\":\"+962790000001\",\"receiver_full_address\":\"Mecca St 7, Amman\","
                + "\"buyercurrlocation\":{\"__type\":\"GeoPoint\",\"latitude\":31.9700,\"longitude\":35.8500},"
                + "\"notes\":\"Ring twice\",\"haildate\":{\"__type\":\"Date\",\"iso\":\"2026-12-17T10:00:00.000Z\"}"
                + (fields.isEmpty() ? "" : "," + fields) + "}");
        assertTrue(made.toString(), made.has("objectId"));
        return made.getString("objectId");
    }

    /** A pointer in the REST API's JSON form. */
    protected static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** A GPS fix at the position, taken now. */
    protected static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A call to the back end's REST API with the master key, as a person at the console would. */
    protected static JSONObject server(String method, String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(SERVER + path)
                .header("X-Parse-Application-Id", "utracdriver")
                .header("X-Parse-Master-Key", "utracdriver-master");
        request.method(method, json == null ? null : RequestBody.create(MediaType.get("application/json"), json));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Ends the user's sessions on the server, as an expiry does, so the app's next call fails. */
    protected static void endSessions(String userId) throws Exception {
        JSONArray sessions = server("GET", "/sessions?where=" + URLEncoder.encode("{\"user\":" + pointer("_User", userId) + "}", "UTF-8"),
                null).getJSONArray("results");
        for (int i = 0; i < sessions.length(); i++) {
            server("DELETE", "/sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
    }
}
