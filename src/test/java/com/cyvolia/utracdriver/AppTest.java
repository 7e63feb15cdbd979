package com.cyvolia.utracdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.Parse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

    /** Parse keeps its first set-up for the process: each test's App sets it up anew. */
    @After
    public void resetParse() throws Exception {
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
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
}
