/*
 * Covers the driver app's other screens: the bottom navigation and the device details saved on the
 * user, the launch message dialog, each settings sheet entry, language and country choice, and the
 * barcode scanner. Tests that need a driver sign one in and store the config WelcomeActivity would
 * store. They then build DriverTabsActivity with a plain or extra-carrying intent and reach
 * settings entries through tapSetting, which opens the bottom sheet and lets it settle before and
 * after each tap. Outcomes are checked through started intents, dialogs and toasts seen by
 * Robolectric shadows, through stored preferences and locales, and through queries to the server.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.Navigation;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.activities.ProfileActivity;
import com.cyvolia.utracdriver.driver.fragments.barcod.ScanBarcodeActivity;
import com.cyvolia.utracdriver.driver.fragments.compensations.Compensations;
import com.cyvolia.utracdriver.main.helpers.LocaleHelper;
import com.cyvolia.utracdriver.signup.activities.ChooseLanguageActivity;
import com.cyvolia.utracdriver.signup.activities.SelectCountryActivity;
import com.cyvolia.utracdriver.signup.activities.WebViewActivity;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

public class ScreensTest extends AppTest {

    /**
     * The Robolectric application whose preferences and locale the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An active driver signed in, with the server config stored as WelcomeActivity stores it. No
     * location permission is granted, so the home screen asks for it and starts no map.
     */
    private ParseUser activeDriver() throws Exception {
        // TERMS is copied from the current ParseConfig, so the terms test can compare the web view
        // against the same config value.
        ParseUser driver = signedInDriver("\"active\":true");
        SharedPreferences.Editor editor = ConfigPreferences.getPreferencesEditor(app);
        ConfigPreferences.setString(editor, "Country", "jordan");
        ConfigPreferences.setString(editor, "TERMS", ParseConfig.get().getString("terms"));
        ConfigPreferences.save(editor);
        return driver;
    }

    private DriverTabsActivity driverScreen(Intent intent) throws Exception {
        return Robolectric.buildActivity(DriverTabsActivity.class, intent).setup().get();
    }

    /** Opens the settings sheet with "more" and taps one of its entries, letting the sheet move. */
    private static void tapSetting(DriverTabsActivity tabs, int entry) {
        // The sheet's expand and hide are animated; idling one second of looper time lets it
        // settle, so the state check and the tap act on a settled sheet.
        tabs.findViewById(R.id.moreLay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(tabs.findViewById(R.id.layout_settings)).getState());
        tabs.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Calls get until its JSON has key and returns that last answer; checked exceptions are
     * wrapped because the wait condition cannot throw them.
     */
    private static JSONObject poll(Callable<JSONObject> get, String key) throws Exception {
        JSONObject[] last = new JSONObject[1];
        waitFor(() -> {
            try {
                last[0] = get.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return last[0].has(key);
        });
        return last[0];
    }

    private static String language(Activity activity) {
        // The first locale of the activity's own configuration, which is the language its
        // resources were loaded in.
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void bottomNavigationStartsAtHomeAndSavesTheDevice() throws Exception {
        ParseUser driver = activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        BottomNavigationView nav = tabs.findViewById(R.id.nav_view);
        // Right after setup, home is both the selected item and the nav controller's current
        // destination, so the two stay in step.
        assertEquals(R.id.driverHomeFragment, nav.getSelectedItemId());
        assertEquals(R.id.driverHomeFragment,
                Navigation.findNavController(tabs, R.id.nav_host_fragment).getCurrentDestination().getId());

        // Clicking the item view goes through the navigation listener as a user tap would, then
        // the destination is awaited.
        nav.findViewById(R.id.accountFragment).performClick();
        waitFor(() -> Navigation.findNavController(tabs, R.id.nav_host_fragment)
                .getCurrentDestination().getId() == R.id.accountFragment);
        assertEquals("Sami", ((TextView) tabs.findViewById(R.id.textView90)).getText().toString());
        assertEquals(R.id.accountFragment, nav.getSelectedItemId());

        // Device details are saved in the background, so the user record is polled until
        // appLanguage appears before the other fields are read.
        JSONObject saved = poll(() -> server("GET", "/users/" + driver.getObjectId(), null), "appLanguage");
        assertEquals("3.0.4", saved.getString("appVersion"));
        assertEquals("android", saved.getString("osType"));
        assertFalse(saved.getString("osVersion").isEmpty());
        // modelName is expected to join its parts with a comma.
        assertTrue(saved.getString("modelName").contains(","));
        // appLanguage must equal what LocaleHelper reports for the screen.
        assertEquals(LocaleHelper.getLanguage(tabs), saved.getString("appLanguage"));
    }

    @Test
    public void launchMessageShowsInItsDialog() throws Exception {
        activeDriver();
        // Launch extras in the form a forwarded message tap uses: type 100 with a title and
        // message shows the message dialog as the screen opens.
        driverScreen(new Intent().putExtra("typeOfNoti", "100")
                .putExtra("notificationTitle", "Eid holiday").putExtra("notificationMessage", "Double fees today"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Eid holiday", ((TextView) dialog.findViewById(R.id.textView124)).getText().toString());
        assertEquals("Double fees today", ((TextView) dialog.findViewById(R.id.textView125)).getText().toString());
        // button6 closes the dialog.
        dialog.findViewById(R.id.button6).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsSheetOpensProfileCompensationsAndShare() throws Exception {
        activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        // constraintLayout6 starts ProfileActivity and hides the sheet, which the next tapSetting
        // expects before opening it again.
        tapSetting(tabs, R.id.constraintLayout6);
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN,
                BottomSheetBehavior.from(tabs.findViewById(R.id.layout_settings)).getState());

        // form starts Compensations.
        tapSetting(tabs, R.id.form);
        assertEquals(Compensations.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        // constraintLayout7 shares the download_utrac text through a chooser wrapping an
        // ACTION_SEND intent.
        tapSetting(tabs, R.id.constraintLayout7);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(tabs.getString(R.string.download_utrac), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void termsShowTheServerConfigTerms() throws Exception {
        activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        // constraintLayout8 opens WebViewActivity, which loads the terms as HTML data with a base
        // URL rather than as a link.
        tapSetting(tabs, R.id.constraintLayout8);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals(ParseConfig.get().getString("terms"),
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void contactUsSendsTheFeedbackWithTheDriver() throws Exception {
        ParseUser driver = activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        // A successful send closes the sheet, so the fragment tagged dialog disappears once the
        // feedback is saved.
        DialogFragment sheet = contactUs(tabs, "My balance was not updated");
        sheet.getDialog().findViewById(R.id.button).performClick();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("dialog") == null);

        String where = URLEncoder.encode("{\"driver\":" + pointer("_User", driver.getObjectId()) + "}", "UTF-8");
        // Feedback rows are matched by their driver pointer; exactly one must hold the typed
        // subject and message.
        JSONArray rows = server("GET", "/classes/DriverFeedback?where=" + where, null).getJSONArray("results");
        assertEquals(1, rows.length());
        assertEquals("Late payment", rows.getJSONObject(0).getString("subject"));
        assertEquals("My balance was not updated", rows.getJSONObject(0).getString("message"));
    }

    @Test
    public void contactUsWithAnEmptyFieldShowsItsErrorAndSendsNothing() throws Exception {
        activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        // An empty message is refused before any request: the error toast shows, the sheet stays
        // open, and the server holds no feedback at all.
        DialogFragment sheet = contactUs(tabs, "");
        sheet.getDialog().findViewById(R.id.button).performClick();
        assertEquals(tabs.getString(R.string.contact_us_error), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.getDialog().isShowing());
        assertEquals(0, server("GET", "/classes/DriverFeedback", null).getJSONArray("results").length());
    }

    @Test
    public void contactUsClosedWhileSendingStaysClosedWhenTheSendingFails() throws Exception {
        ParseUser driver = activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        DialogFragment sheet = contactUs(tabs, "My balance was not updated");
        // Ending the driver's sessions before the tap makes the send fail on the server.
        endSessions(driver.getObjectId());
        sheet.getDialog().findViewById(R.id.button).performClick();
        // Back twice, on the progress dialog and on the sheet, which is gone before the answer.
        ShadowDialog.getLatestDialog().cancel();
        sheet.dismiss();
        tabs.getSupportFragmentManager().executePendingTransactions();
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("dialog"));
        // The failing answer comes after the sheet is gone; three seconds of wall time give it
        // room, and a closed sheet must show no toast.
        long answered = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void languageSheetStoresTheLanguageAndRestartsAtWelcome() throws Exception {
        activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        // constraintLayout10 opens the language sheet; constraintLayout711 picks Turkish, marked
        // by imageView1711, and button applies it.
        tapSetting(tabs, R.id.constraintLayout10);
        DialogFragment sheet = shownSheet(tabs);
        sheet.getDialog().findViewById(R.id.constraintLayout711).performClick();
        assertEquals(View.VISIBLE, sheet.getDialog().findViewById(R.id.imageView1711).getVisibility());
        sheet.getDialog().findViewById(R.id.button).performClick();

        // The choice is stored as tr, the driver screen finishes and starts WelcomeActivity, which
        // then loads tr resources and shows button3's text in that language.
        assertEquals("tr", LocaleHelper.getLanguage(app));
        Intent restart = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(tabs.isFinishing());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, restart).setup().get();
        assertEquals("tr", language(welcome));
        assertEquals("Giriş yap", ((TextView) welcome.findViewById(R.id.button3)).getText().toString());
    }

    @Test
    public void logoutClearsTheConfigAndTheSession() throws Exception {
        activeDriver();
        DriverTabsActivity tabs = driverScreen(new Intent());
        // constraintLayout11 logs out, leaving no current user and an empty ConfigPreferences
        // store, then starts WelcomeActivity and finishes the screen.
        tapSetting(tabs, R.id.constraintLayout11);
        assertNull(ParseUser.getCurrentUser());
        assertTrue(ConfigPreferences.getPreferences(app).getAll().isEmpty());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void chosenLanguageIsAppliedAndTheDriverScreenOpens() throws Exception {
        activeDriver();
        // Opened with FromSettings true, picking Arabic stores ar and starts DriverTabsActivity,
        // which the test opens with that intent.
        ChooseLanguageActivity choose = Robolectric.buildActivity(ChooseLanguageActivity.class,
                new Intent().putExtra("FromSettings", true)).setup().get();
        choose.findViewById(R.id.btnArabic).performClick();
        assertEquals("ar", LocaleHelper.getLanguage(app));
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(DriverTabsActivity.class.getName(), next.getComponent().getClassName());
        DriverTabsActivity tabs = driverScreen(next);
        assertEquals("ar", language(tabs));
        // The first child of moreLay is its label, checked in Arabic to prove the screen's
        // resources follow the stored language.
        assertEquals("المزيد", ((TextView) ((ViewGroup) tabs.findViewById(R.id.moreLay)).getChildAt(0)).getText().toString());
    }

    @Test
    public void pickedCountryIsStoredAndWelcomeOpens() {
        // No driver is signed in here; the go button stays hidden until a country is tapped.
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        View go = select.findViewById(R.id.floatingActionButton);
        assertEquals(View.GONE, go.getVisibility());
        // view33 selects turkey, which go stores as Country before opening WelcomeActivity.
        select.findViewById(R.id.view33).performClick();
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        assertEquals("turkey", ConfigPreferences.getString(ConfigPreferences.getPreferences(app), "Country"));
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(select.isFinishing());
    }

    @Test
    public void scannerShowsTheScannedTextOrCancelled() {
        ScanBarcodeActivity scan = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        // ScanBarcodeActivity starts the scanning library's CaptureActivity as soon as it opens,
        // and results are fed back through the shadow.
        Intent scanner = shadowOf(scan).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // An OK result with SCAN_RESULT toasts the scanned text, and a cancelled result with no
        // data toasts Cancelled.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ORDER-1042"));
        assertEquals("Scanned: ORDER-1042", ShadowToast.getTextOfLatestToast());
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    /** The contact-us sheet, opened from the settings, with the subject "Late payment" and the message typed. */
    private static DialogFragment contactUs(DriverTabsActivity tabs, String message) throws InterruptedException {
        // constraintLayout9 opens the contact-us sheet; nothing is sent until the caller taps
        // button.
        tapSetting(tabs, R.id.constraintLayout9);
        DialogFragment sheet = shownSheet(tabs);
        ((EditText) sheet.getDialog().findViewById(R.id.editText)).setText("Late payment");
        ((EditText) sheet.getDialog().findViewById(R.id.editText2)).setText(message);
        return sheet;
    }

    private static DialogFragment shownSheet(DriverTabsActivity tabs) throws InterruptedException {
        // The sheet is added under the tag dialog; waiting for it and requiring its dialog lets
        // callers find views in it at once.
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment sheet = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(sheet.getDialog());
        return sheet;
    }
}
