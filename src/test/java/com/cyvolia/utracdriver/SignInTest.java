/*
 * Drives the driver sign-in flow under Robolectric. Each test builds the welcome, register, login
 * or code-confirmation screen, taps it, and checks the result three ways: the next activity the
 * app starts, the user saved on the device, and rows read back from the server through REST
 * queries. The private helpers at the bottom find buttons by their visible text, detect shown
 * alerts by their message, and take started intents one at a time from the application's queue.
 * Because each intent is taken only once, a test must read them in the order the app launches
 * them.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvolia.utracdriver.driver.activities.DriverActivationActivity;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.main.data.User;
import com.cyvolia.utracdriver.main.data.UserPreferences;
import com.cyvolia.utracdriver.signup.activities.ConfirmCodeActivity;
import com.cyvolia.utracdriver.signup.activities.LoginActivity;
import com.cyvolia.utracdriver.signup.activities.RegisterActivity;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import me.pushy.sdk.Pushy;

/**
 * Uses AppTest's waitFor, server, signedInDriver, order, pointer and endSessions; everything else
 * the tests call is defined below.
 */
public class SignInTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * nextInt(8999999) gives 0..8999998, so the suffix is always 7 digits (1000000..9999998) and
     * local is a 9-digit number such as "791234567". JUnit builds a new instance for each test, so
     * each test draws its own number.
     */
    private final String local = "79" + (1000000 + new Random().nextInt(8999999));
    private final String num = "+962" + local;

    @Test
    public void registerSignsTheDriverUpAndOpensConfirmCode() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View signup = welcome.findViewById(R.id.buttond);
        // The tap is made only once the sign-up button has become visible.
        waitFor(() -> signup.getVisibility() == View.VISIBLE);
        signup.performClick();
        // The register screen is built from the intent the tap produced, so it receives whatever
        // extras the welcome screen put on it.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started()).setup().get();
        registerOpensConfirmCode(register);
        assertEquals(num, UserPreferences.getLoggedInUser(app).getNum());
        // Waits until the server has both the user's nickname and exactly one
        // UserRelatedPhoneNumbers row for the number before the fields are read.
        waitFor(() -> user(num).has("nickname") && rows("UserRelatedPhoneNumbers", "phonenumber", num).length() == 1);
        JSONObject user = user(num);
        assertEquals("Driver", user.getString("type"));
        assertEquals(num, user.getString("phone"));
        // The name typed in registerOpensConfirmCode was "Sami Haddad"; this field holds it in
        // lower case.
        assertEquals("sami haddad", user.getString("nickname_search"));
    }

    @Test
    public void loginWithARegisteredNumberLogsTheDriverInAndOpensConfirmCode() throws Exception {
        // Creates the driver directly on the server, with the number as both username and
        // password, so the login screen finds an existing account.
        String id = server("POST", "/users", "{\"username\":\"" + num + "\",\"password\":\"" + num
                + "\",\"phone\":\"" + num + "\",\"type\":\"Driver\"}").getString("objectId");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("type", "Driver")).setup().get();
        ((EditText) login.findViewById(R.id.register_number)).setText(local);
        button(login, R.string.signup_login).performClick();

        Intent confirm = started();
        assertEquals(ConfirmCodeActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        assertEquals(num, UserPreferences.getLoggedInUser(app).getNum());
        // Exactly one row shows the login reused the account instead of creating a second one.
        assertEquals(1, rows("_User", "username", num).length());
    }

    @Test
    public void registerAfterTheSessionEndedSignsTheNumberUp() throws Exception {
        // A driver goes back from the code screen to register another number; the session ends meanwhile.
        ParseUser driver = unverifiedDriver();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra("type", "Driver")).setup().get();
        // The test waits for the screen to store the server config before ending the driver's
        // sessions. The register step then runs without a server session.
        waitFor(() -> ConfigPreferences.getPreferences(app).contains("MAIN_CATEGORIES"));
        endSessions(driver.getObjectId());
        registerOpensConfirmCode(register);
    }

    @Test
    public void failedLoginLeavesTheButtonToTryAgain() throws Exception {
        // The number's earlier driver changed to another number and kept the sign-up email.
        String other = "+96278" + local.substring(2);
        server("POST", "/users", "{\"username\":\"" + other + "\",\"password\":\"" + other
                + "\",\"email\":\"" + num + "@driver-accounts.example\",\"type\":\"Driver\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("type", "Driver")).setup().get();
        ((EditText) login.findViewById(R.id.register_number)).setText(local);
        View button = button(login, R.string.signup_login);
        button.performClick();

        // A failed attempt must show the connection alert, leave the button tappable, and start no
        // screen.
        waitFor(() -> alertShown(R.string.connection_error_message));
        assertTrue(button.isClickable());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginOpenedOfflineLeavesNoLoadingAfterTheRetry() throws Exception {
        assertFalse(loadingLeftAfterAnOfflineStart(LoginActivity.class));
    }

    @Test
    public void registerOpenedOfflineLeavesNoLoadingAfterTheRetry() throws Exception {
        assertFalse(loadingLeftAfterAnOfflineStart(RegisterActivity.class));
    }

    @Test
    public void rightCodeAfterAResendVerifiesTheDriverAndOpensActivation() throws Exception {
        ParseUser driver = unverifiedDriver();
        ConfirmCodeActivity confirm = confirmCode(driver.getUsername());
        TextView countdown = confirm.findViewById(R.id.confirm_code_automatically_filled_message);
        // The screen is expected to have created exactly one SMS code row before the countdown
        // text is checked.
        waitFor(() -> codes(driver.getUsername()).length() == 1);
        assertEquals(confirm.getString(R.string.confirm_code_automatically_filled_message_text), countdown.getText().toString());

        // Advances the main looper's clock 61 seconds so the screen's delayed callbacks run
        // without real waiting; afterwards the resend link shows and the countdown is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View resend = confirm.findViewById(R.id.textView39);
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.GONE, countdown.getVisibility());
        resend.performClick();
        waitFor(() -> codes(driver.getUsername()).length() == 2);
        // codes() sorts by createdAt, so index 1 is the code sent by the resend; the test verifies
        // with that newer code.
        enterCode(confirm, codes(driver.getUsername()).getJSONObject(1).getString("code"));

        assertEquals(DriverActivationActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(UserPreferences.getLoggedInUser(app).isVerified());
        // The server's verified flag is set asynchronously, so the test waits for it rather than
        // asserting at once.
        waitFor(() -> user(driver.getUsername()).optBoolean("verified"));
    }

    @Test
    public void wrongCodeShowsTheWrongCodeAlertAndStaysUnverified() throws Exception {
        ParseUser driver = unverifiedDriver();
        ConfirmCodeActivity confirm = confirmCode(driver.getUsername());
        waitFor(() -> codes(driver.getUsername()).length() == 1);
        String sent = codes(driver.getUsername()).getJSONObject(0).getString("code");
        // Picks a code that can never match the sent one: "54321" when "12345" was sent, otherwise
        // "12345".
        enterCode(confirm, sent.equals("12345") ? "54321" : "12345");

        waitFor(() -> alertShown(R.string.wrong_verification_code_message));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(UserPreferences.getLoggedInUser(app).isVerified());
        assertFalse(user(driver.getUsername()).optBoolean("verified"));
    }

    @Test
    public void registerRefusesAnEmptyNameAndAnInvalidNumber() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra("type", "Driver")).setup().get();
        EditText number = register.findViewById(R.id.register_number);
        // A valid local number with an empty name isolates the name check.
        number.setText(local);
        button(register, R.string.signup_register).performClick();
        assertTrue(alertShown(R.string.invalid_name_message));

        ((EditText) register.findViewById(R.id.name)).setText("Sami");
        // With the name now filled, "12345" isolates the phone-number check.
        number.setText("12345");
        button(register, R.string.signup_register).performClick();
        assertTrue(alertShown(R.string.invalid_phone_number_message));
        assertNull(shadowOf(app).getNextStartedActivity());
        // No server user exists for the number after either refusal.
        assertEquals(0, rows("_User", "username", num).length());
    }

    @Test
    public void returningActiveDriverPassesTokenFingerprintAndPermissionToTheirOrders() throws Exception {
        ParseUser driver = signedInDriver("\"active\":true");
        String order = order("\"status\":\"picked\",\"driver\":" + pointer("_User", driver.getObjectId()));
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        // Fingerprint hardware and an enrolled print are both reported, so the welcome screen can
        // prompt for a fingerprint.
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Waits until Pushy has device credentials and the server user's devicetoken equals that
        // token.
        waitFor(() -> Pushy.getDeviceCredentials(app) != null && Pushy.getDeviceCredentials(app).token.equals(
                user(driver.getUsername()).optString("devicetoken")));
        sensor.authenticationSucceeds();
        waitFor(() -> shadowOf(welcome).getLastRequestedPermission() != null);
        // Activity.requestPermissions launches an intent with ACTION_REQUEST_PERMISSIONS, so the
        // permission request shows up as the next started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        assertTrue(UserPreferences.getLong(UserPreferences.getPreferences(app), "SAVED_DATE") > 0);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test delivers the permission result itself, with request code 444, after granting
        // the permission in the shadow.
        welcome.onRequestPermissionsResult(444, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent tabs = started();
        assertEquals(DriverTabsActivity.class.getName(), tabs.getComponent().getClassName());
        // The tabs screen receives the driver's orders as a parcelable list; only the one picked
        // order assigned to this driver is expected.
        ArrayList<ParseObject> orders = tabs.getParcelableArrayListExtra("orders_list");
        assertEquals(1, orders.size());
        assertEquals(order, orders.get(0).getObjectId());
    }

    @Test
    public void returningUnverifiedDriverIsAskedForTheCode() throws Exception {
        ParseUser driver = unverifiedDriver();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent confirm = started();
        assertEquals(ConfirmCodeActivity.class.getName(), confirm.getComponent().getClassName());
        // The code screen gets the stored number in its "num" extra.
        assertEquals(driver.getUsername(), confirm.getStringExtra("num"));
    }

    @Test
    public void staleSessionIsLoggedInAgainWithTheStoredNumber() throws Exception {
        ParseUser driver = signedInDriver("\"active\":true");
        String token = driver.getSessionToken();
        endSessions(driver.getObjectId());
        // The permission is granted before the screen starts, so the next started activity is
        // expected to be the tabs screen rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        assertEquals(DriverTabsActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(driver.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // Same user id but a different session token shows a fresh login replaced the ended
        // session.
        assertFalse(token.equals(ParseUser.getCurrentUser().getSessionToken()));
    }

    /**
     * Opens the screen with no network, then taps retry with the network back; whether a loading
     * dialog is still on screen once the server config is stored.
     */
    private boolean loadingLeftAfterAnOfflineStart(Class<? extends Activity> screen) throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The current network info is kept so it can be restored after the offline start.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("type", "Driver")).setup();
        // The cast fails the test if the latest dialog is not the no-internet AlertDialog.
        AlertDialog noInternet = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(noInternet.isShowing());
        network.setActiveNetworkInfo(connected);
        // The positive button is pressed only after the network is restored, so the retry runs
        // online.
        noInternet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ConfigPreferences.getPreferences(app).contains("MAIN_CATEGORIES"));
        // Checks every dialog shown during the test, not just the latest, for a ProgressDialog
        // still on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** A driver on the server and on the device who has not confirmed the SMS code yet. */
    private ParseUser unverifiedDriver() throws Exception {
        // The driver is marked unverified on both sides: the server row through signedInDriver,
        // and the device copy of the user here.
        ParseUser driver = signedInDriver("\"verified\":false");
        User stored = UserPreferences.getLoggedInUser(app);
        stored.setVerified(false);
        UserPreferences.setLoggedInUser(app, stored);
        return driver;
    }

    private ConfirmCodeActivity confirmCode(String number) {
        // Built directly with the type and number extras the screen reads, skipping the login
        // step.
        return Robolectric.buildActivity(ConfirmCodeActivity.class, new Intent(app, ConfirmCodeActivity.class)
                .putExtra("type", "Driver").putExtra("num", number)).setup().get();
    }

    private void enterCode(Activity confirm, String code) {
        ((EditText) confirm.findViewById(R.id.verification_code_field_1)).setText(code);
        button(confirm, R.string.signup_verify).performClick();
    }

    /** The next activity the app starts, waiting for it. */
    /** Fills in the driver's name and number and registers; the code screen opens for the number. */
    private void registerOpensConfirmCode(RegisterActivity register) throws InterruptedException {
        ((EditText) register.findViewById(R.id.name)).setText("Sami Haddad");
        ((EditText) register.findViewById(R.id.register_number)).setText(local);
        button(register, R.string.signup_register).performClick();

        Intent confirm = started();
        assertEquals(ConfirmCodeActivity.class.getName(), confirm.getComponent().getClassName());
        // Spaces are removed from the extra, so a spaced display form of the number also matches.
        assertEquals(num, confirm.getStringExtra("num").replace(" ", ""));
    }

    private Intent started() throws InterruptedException {
        // A one-element array lets the lambda store the intent it found. getNextStartedActivity
        // removes the intent from the queue, so each call returns a later launch.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static View button(Activity activity, int text) {
        // Searches the whole window, dialogs excluded, for a Button with the resource's text.
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static View find(View view, String text) {
        // Depth-first in child order: the first matching Button wins, and null comes back when
        // none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean alertShown(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // A prefix match lets messages with appended detail still count; hidden dialogs and
            // those without a standard message view are skipped.
            if (dialog.isShowing() && text != null && text.getText().toString().startsWith(app.getString(message))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray codes(String phone) {
        try {
            // Results are in ascending createdAt order, so index 0 is the first code sent.
            return server("GET", "/classes/SmsCode?order=createdAt&where=" + where("phone", phone), null)
                    .getJSONArray("results");
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, so these helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static JSONArray rows(String className, String key, String value) {
        try {
            // Parse keeps the _User class at its own /users path rather than under /classes.
            String path = className.equals("_User") ? "/users" : "/classes/" + className;
            return server("GET", path + "?where=" + where(key, value), null).getJSONArray("results");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject user(String username) {
        JSONArray users = rows("_User", "username", username);
        // When no user is found, an empty object is returned instead of null, so has() and
        // optBoolean() give false while a wait is still polling.
        return users.length() == 0 ? new JSONObject() : users.optJSONObject(0);
    }

    private static String where(String key, String value) throws Exception {
        // Builds a URL-encoded where clause. For example, ("phone", "+962791234567") becomes
        // %7B%22phone%22%3A%22%2B962791234567%22%7D, where the plus sign is encoded so the server
        // does not read it as a space.
        return URLEncoder.encode(new JSONObject().put(key, value).toString(), "UTF-8");
    }
}
