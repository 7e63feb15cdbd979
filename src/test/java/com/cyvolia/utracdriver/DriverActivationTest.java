/*
 * Robolectric tests for driver activation: the car-details form in DriverActivationActivity and
 * the screen WelcomeActivity chooses for a signed-in driver. Each test signs a driver in through
 * AppTest's helpers, works the form's views directly, then checks the result two ways: the next
 * activity the application recorded as started, and the user object read back from the server with
 * stored. Saves and toasts arrive asynchronously, so those checks go through waitFor. started also
 * polls, because getNextStartedActivity returns null until a start has been recorded and consumes
 * each one it returns.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyvolia.utracdriver.driver.activities.DriverActivation2Activity;
import com.cyvolia.utracdriver.driver.activities.DriverActivationActivity;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


public class DriverActivationTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void formSavesTheCarDetailsAndOpensTheWaitingScreen() throws Exception {
        ParseUser driver = signedInDriver("");
        DriverActivationActivity form = form();
        EditText plate = form.findViewById(R.id.carNumberText);
        // The form inserts a dash after the first two digits, so "12" reads "12-" and appending
        // "34567" then gives "12-34567".
        plate.setText("12");
        assertEquals("12-", plate.getText().toString());
        plate.append("34567");
        ((EditText) form.findViewById(R.id.carTypeText)).setText("Kia Rio");
        ((Spinner) form.findViewById(R.id.carColorSpinner)).setSelection(2);
        ((Spinner) form.findViewById(R.id.carModelSpinner)).setSelection(1);
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(true);
        // The checkbox is ticked before the click, and states_driver is expected to be saved as
        // true.
        form.findViewById(R.id.button).performClick();

        // The next screen opens without waiting for the save, so the server is polled until
        // carmodel appears, and then all the fields are read in one request.
        assertEquals(DriverActivation2Activity.class.getName(), started().getComponent().getClassName());
        waitFor(() -> stored(driver).has("carmodel"));
        JSONObject saved = stored(driver);
        assertEquals("12-34567", saved.optString("carplates"));
        assertEquals("Kia Rio", saved.optString("cartype"));
        // Colour spinner position 2 is saved as "Red" and model spinner position 1 as "2019".
        assertEquals("Red", saved.optString("carcolor"));
        assertEquals("2019", saved.optString("carmodel"));
        assertTrue(saved.optBoolean("states_driver"));
    }

    @Test
    public void plateWithoutItsSecondPartAndEmptyCarTypeAreRefused() throws Exception {
        ParseUser driver = signedInDriver("");
        DriverActivationActivity form = form();
        EditText plate = form.findViewById(R.id.carNumberText);
        // A plate set as "1234567" is refused with the wrong_car_number toast even though the car
        // type is filled.
        plate.setText("1234567");
        ((EditText) form.findViewById(R.id.carTypeText)).setText("Kia Rio");
        form.findViewById(R.id.button).performClick();
        assertEquals(form.getString(R.string.wrong_car_number), ShadowToast.getTextOfLatestToast());

        // With a valid plate, an empty car type gets its own toast.
        plate.setText("12-34567");
        ((EditText) form.findViewById(R.id.carTypeText)).setText("");
        form.findViewById(R.id.button).performClick();
        assertEquals(form.getString(R.string.empty_car_type), ShadowToast.getTextOfLatestToast());
        // Neither refused click opens a screen or writes carplates to the server.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(stored(driver).has("carplates"));
    }

    @Test
    public void welcomeChoosesTheActivationScreenUntilTheDriverIsActive() throws Exception {
        ParseUser driver = signedInDriver("");
        // The location permission is granted before any WelcomeActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(DriverActivationActivity.class.getName(), started().getComponent().getClassName());

        // Car details written on the server send a fresh WelcomeActivity to the waiting screen,
        // and setting active then sends it to DriverTabsActivity.
        server("PUT", "/users/" + driver.getObjectId(),
                "{\"carplates\":\"12-34567\",\"cartype\":\"Kia Rio\",\"carcolor\":\"Red\",\"carmodel\":\"2019\"}");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(DriverActivation2Activity.class.getName(), started().getComponent().getClassName());

        server("PUT", "/users/" + driver.getObjectId(), "{\"active\":true}");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(DriverTabsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void backspaceErasesTheDashAndThePrefix() throws Exception {
        EditText plate = form().findViewById(R.id.carNumberText);
        plate.setText("12");
        assertEquals("12-", plate.getText().toString());
        plate.requestFocus();
        // Three delete key presses on "12-" must leave the field empty, so the formatting must not
        // put the dash back once it is deleted.
        for (int i = 0; i < 3; i++) plate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("", plate.getText().toString());
    }

    @Test
    public void aFailedSaveIsShownAndTheFormStays() throws Exception {
        ParseUser driver = signedInDriver("");
        // The session ends on the server (e.g. signed out elsewhere), so the save is refused.
        endSessions(driver.getObjectId());
        DriverActivationActivity form = form();
        ((EditText) form.findViewById(R.id.carNumberText)).setText("12-34567");
        ((EditText) form.findViewById(R.id.carTypeText)).setText("Kia Rio");
        form.findViewById(R.id.button).performClick();

        // The refused save shows a toast, the form does not finish, and nothing is stored.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(form.isFinishing());
        assertFalse(stored(driver).has("carplates"));
    }

    private DriverActivationActivity form() {
        // The form is started with the "type" extra set to "Driver", and setup takes it through to
        // resumed.
        return Robolectric.buildActivity(DriverActivationActivity.class,
                new Intent(app, DriverActivationActivity.class).putExtra("type", "Driver")).setup().get();
    }

    private Intent started() throws InterruptedException {
        // A one-element array holds the intent because the lambda can only capture effectively
        // final locals, and since getNextStartedActivity consumes each start, the intent is kept
        // from the poll that found it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static JSONObject stored(ParseUser driver) {
        try {
            // Failures are rethrown unchecked so stored can be called inside waitFor conditions.
            return server("GET", "/users/" + driver.getObjectId(), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
