/*
 * Startup screen for the driver app, which decides where a launch should lead. onCreate hides the
 * buttons and calls languageSetUp, which fixes the country and starts loadConfigurations. That
 * method downloads the remote config and main categories into ConfigPreferences and compares the
 * installed version code with the mandatory and optional minimums. checkUser, driverClick and
 * authenticateDriverLogin then use the stored user, the Parse session and the server "active" flag
 * to pick a destination: the login and sign-up buttons, code confirmation, an activation screen,
 * or the driver tabs. The driver tabs may sit behind a fingerprint prompt that is valid for 24
 * hours, and goHome always checks location permission first, passing any notification extras from
 * the launching intent to the driver tabs.
 */
package com.cyvolia.utracdriver.signup.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.activities.DriverActivation2Activity;
import com.cyvolia.utracdriver.driver.activities.DriverActivationActivity;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.data.User;
import com.cyvolia.utracdriver.main.data.UserPreferences;
import com.cyvolia.utracdriver.main.helpers.DeliveryTime;
import com.cyvolia.utracdriver.main.helpers.Fee;
import com.cyvolia.utracdriver.main.helpers.MainCategory;
import com.cyvolia.utracdriver.main.utils.ParseErrors;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import me.aflak.libraries.callback.FingerprintDialogCallback;
import me.aflak.libraries.dialog.FingerprintDialog;
import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    Button loginButton;
    Button signupButton;
    ImageButton fingerprintButton;

    User user;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    /**
     * saved is the SAVED_DATE value read in onCreate, ms1 and ms2 are the millisecond times of
     * savedDate and todayDate, and hours is the whole-hour age that requestBiometricAuth computes
     * from them.
     */
    long saved, ms1, ms2, hours;
    Calendar calendar = Calendar.getInstance();
    /**
     * Both dates are created when the activity object is constructed, so ms1 and ms2 both hold
     * that construction instant, within a few milliseconds of each other.
     */
    Date savedDate = new Date();
    Date todayDate = new Date();

    /**
     * Notification payload taken from the launching intent; goHome forwards these fields to
     * DriverTabsActivity, chosen by notificationType.
     */
    ParseObject parseObject;
    OrderEntity order_entity;
    String notificationTitle, notificationMessage, notificationType;
    ProgressBar progressBar;
    static String currentDate;
    /**
     * Request code for the location permission request in goHome, matched again in
     * onRequestPermissionsResult.
     */
    final static int permissionFlag = 444;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Start the Pushy notification listener service
        Pushy.listen(this);
        // Missing extras leave these fields null, and a null notificationType makes goHome load
        // the driver's current orders instead of forwarding a notification.
        if (getIntent() != null) {
            parseObject = getIntent().getParcelableExtra("parseObject");
            order_entity = getIntent().getParcelableExtra("order_entity");
            notificationType = getIntent().getStringExtra("notification_type");
            notificationTitle = getIntent().getStringExtra("notificationTitle");
            notificationMessage = getIntent().getStringExtra("notificationMessage");
        }

        progressBar = findViewById(R.id.progressBar11);
        loginButton = findViewById(R.id.button3);
        signupButton = findViewById(R.id.buttond);
        fingerprintButton = findViewById(R.id.button4);
        editor = UserPreferences.getPreferencesEditor(this);
        sharedPreferences = UserPreferences.getPreferences(this);
        // requestBiometricAuth treats a value of -1 as "never authenticated" and always prompts in
        // that case.
        saved= UserPreferences.getLong(sharedPreferences,"SAVED_DATE");
        // These locals shadow the calendar field, which onCreate never uses.
        Calendar calendar= Calendar.getInstance();
        calendar.setTime(savedDate);
        ms1=calendar.getTimeInMillis();
        Calendar calendar2= Calendar.getInstance();
        calendar2.setTime(todayDate);
        ms2=calendar2.getTimeInMillis();

        // Both buttons tag the next screen with type "Driver" and finish this one, so Back does
        // not return to the welcome screen.
        loginButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("type", "Driver");
            startActivity(intent);
            finish();
        });

        signupButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("type", "Driver");
            startActivity(intent);
            finish();
        });
        // This button only responds after showSignupLoginFingerprint enables it; showSignupLogin
        // shows it disabled.
        fingerprintButton.setOnClickListener(v -> requestBiometricAuth());
    // The buttons stay hidden until one of the startup branches reveals them, and languageSetUp
    // starts the configuration load that drives every later step.
    hideButtons();
languageSetUp();
    }







    /**
     * Returns true when the fingerprint path was taken (API 23+ with fingerprint available). In
     * that case this method has already prompted or gone home, so the caller must not navigate
     * again.
     */
    private boolean requestBiometricAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FingerprintDialog.isAvailable(this)) {
                try {
                    if(saved==-1){
                        requestAuth();

                    }

                    else {
                        // Age of the last successful fingerprint check. For example, saving 10
                        // hours earlier gives a diff of 36,000,000 ms, which becomes 10 hours and
                        // leads straight to goHome.
                        long diff= ms2-saved;


                        hours = TimeUnit.MILLISECONDS.toHours(diff);
                        // A negative diff (a saved time in the future) or more than 24 whole hours
                        // requires a new prompt. toHours truncates, so 24 h 59 min still counts as
                        // 24 and skips the prompt.
                        if(diff<0 || hours>24){
                            requestAuth();
                        }
                        else{
                            goHome();
                        }

                    }
                }
                catch(Exception e){


                }

                // Any exception in the branch above is caught, and the method still reports that
                // the fingerprint path was taken.
                return true;
            }
        }
        // No fingerprint support on this device, so authenticateDriverLogin calls goHome itself.
        return false;
    }
    /**
     * Shows the fingerprint dialog. Success records a new SAVED_DATE and continues home, and
     * cancelling falls back to the button screen.
     */
    private void requestAuth(){
        FingerprintDialog.initialize(this)
                .title(R.string.fingerprint)
                .message(R.string.fingerprint_message)
                .circleScanningColor(R.color.colorPrimary)
                .callback(new FingerprintDialogCallback() {
                    @Override
                    public void onAuthenticationSucceeded() {
                        // Stores ms1 as the new SAVED_DATE, which starts a fresh 24-hour window
                        // for requestBiometricAuth.
                        UserPreferences.setLong(editor,"SAVED_DATE",ms1);
                        UserPreferences.save(editor);
                        goHome();
                    }

                    @Override
                    public void onAuthenticationCancel() {
                        // Cancelling shows the buttons with fingerprint enabled, so the driver can
                        // retry from fingerprintButton.
                        showSignupLoginFingerprint();
                    }
                })
                .show();
    }

    /**
     * Differs from showSignupLogin only in enabling the fingerprint button, and is used where a
     * verified driver cancelled the prompt.
     */
    private void showSignupLoginFingerprint() {
        loginButton.setVisibility(View.VISIBLE);
        signupButton.setVisibility(View.VISIBLE);
        fingerprintButton.setVisibility(View.VISIBLE);
        fingerprintButton.setEnabled(true);

    }
    /**
     * Called from onCreate so nothing is tappable while the config and session checks run.
     */
    private void hideButtons() {
        loginButton.setVisibility(View.GONE);
        signupButton.setVisibility(View.GONE);
        fingerprintButton.setVisibility(View.GONE);

    }
    /**
     * Opens country selection and closes this screen.
     */
    private void showSelectCountry() {

        Intent intent = new Intent(this, SelectCountryActivity.class);
        startActivity(intent);
        finish();
    }





    /**
     * Fetches ParseConfig first, then the getMainCategories cloud function, so each stored value
     * comes from a successful config fetch. On success it saves the config values and then runs
     * the version check, which leads to checkUser. On failure it shows the error and, for an
     * invalid session token, retries after logging in again.
     */
    public void loadConfigurations() {
        showProgressDialog();
        // Without a connection it shows a dialog whose Retry button calls this method again.
        if (checkInternetConnection()) {
            ParseConfig.getInBackground((parseConfig, e) -> {
                if (e == null) {
                    // Called with an empty parameter map; the result is cast to a list of
                    // ParseObject below.
                    ParseCloud.callFunctionInBackground("getMainCategories", new HashMap<String, String>(), (objects, e1) -> {
                        if (e1 == null) {
                            ArrayList<ParseObject> serverCat = (ArrayList<ParseObject>) objects;
                            SharedPreferences.Editor configEditor = ConfigPreferences.getPreferencesEditor(
                                    WelcomeActivity.this);
                            // Country is written again here, so the config write also carries the
                            // value that languageSetUp set.
                            ConfigPreferences.setString(configEditor, "Country", "jordan");

                            ConfigPreferences.setString(configEditor, "PRIVACY", parseConfig.getString("privacy"));
                            ConfigPreferences.setString(configEditor, "TERMS", parseConfig.getString("terms"));
                            ConfigPreferences.setString(configEditor, "ABOUT", parseConfig.getString("about"));
                            ConfigPreferences.setString(configEditor, "CONTACT_US", parseConfig.getString("contact_us"));
                            ConfigPreferences.setString(configEditor, "directions_location_lat", parseConfig.getString("directions_location_lat"));
                            ConfigPreferences.setString(configEditor, "directions_location_long", parseConfig.getString("directions_location_long"));
                            ConfigPreferences.setString(configEditor, "BUYER_ORDER_TERMS", parseConfig.getString("buyerorderterms"));
                            // The second argument is the value stored when the config lacks the
                            // key, so a config without allowp2p stores ALLOW_P2P as false.
                            ConfigPreferences.setBoolean(configEditor, "ALLOW_P2P", parseConfig.getBoolean("allowp2p",false));
                            ConfigPreferences.setBoolean(configEditor, "ALLOW_LATER", parseConfig.getBoolean("allowlater",false));
                            ConfigPreferences.setBoolean(configEditor, "DRAW_ROUTE", parseConfig.getBoolean("draw_route",false));

                            // Numeric defaults work the same way: without time_limit_map,
                            // TIME_LIMIT_MAP is stored as 15.
                            ConfigPreferences.setInt(configEditor, "TIME_LIMIT_MAP", parseConfig.getInt("time_limit_map",15));
                            ConfigPreferences.setInt(configEditor, "TIME_LIMIT_ETA", parseConfig.getInt("time_limit_eta",60));
                            ConfigPreferences.setInt(configEditor, "DISTANCE_LIMIT", parseConfig.getInt("distance_limit",20));

                            ConfigPreferences.setInt(configEditor, "LOCATION_ACCURACY", parseConfig.getInt("location_accuracy_android",50));
                            ConfigPreferences.setInt(configEditor, "LOCATION_DISTANCE_IDLE", parseConfig.getInt("location_distance_idle",10));
                            ConfigPreferences.setInt(configEditor, "LOCATION_DISTANCE_WITH_ORDER", parseConfig.getInt("location_distance_with_order",5));
                            ConfigPreferences.setInt(configEditor, "LOCATION_TO_SERVER_IDLE_LIMIT", parseConfig.getInt("location_to_server_idle_limit",30));

                            ConfigPreferences.setInt(configEditor, "REHAIL_INTERVAL", parseConfig.getInt("rehail_interval",120));

                            ArrayList<MainCategory> mainCategories = new ArrayList<>();
                            // Each category becomes a pair of its objectId and its "category"
                            // string, kept in server order.
                            for(int i = 0; i < serverCat.size(); i++) {
                                String id = serverCat.get(i).getObjectId();
                                String catName = serverCat.get(i).getString("category");
                                mainCategories.add(new MainCategory(id, catName));
                            }


                            ConfigPreferences.setMainCategories(configEditor, "MAIN_CATEGORIES", mainCategories);

                            ArrayList<Fee> fees = new ArrayList<Fee>();


                            JSONObject feeItems = parseConfig.getJSONObject("fee");
                            String jsonItem;
                            double jsonItemFee;
                            // Fee keys are collected first so they can be sorted. For example,
                            // keys "tip" and "base" are stored in the order base, tip.
                            Iterator<String> keys = feeItems.keys();
                            ArrayList<String> itemsName = new ArrayList<>();
                            while(keys.hasNext()){
                                itemsName.add(keys.next());
                            }
                            Collections.sort(itemsName);
                            for(int i = 0; i < itemsName.size(); i++){
                                try {
                                    jsonItem = itemsName.get(i);
                                    jsonItemFee = feeItems.getDouble(jsonItem);
                                    fees.add(new Fee(jsonItem, jsonItemFee));
                                } catch (JSONException exception) {
                                    Log.d("reached", exception.getMessage());
                                }
                            }
                            ConfigPreferences.setFees(configEditor, "FEES", fees);


                            ArrayList<Fee> buyerFees = new ArrayList<Fee>();


                            JSONObject buyerFeeItems = parseConfig.getJSONObject("feebuyer");
                            String buyerJsonItem;
                            double buyerJsonItemFee;

                            // Buyer fees are not sorted and keep the iteration order of the JSON
                            // object's keys.
                            Iterator<String> buyerKeys = buyerFeeItems.keys();

                            while(buyerKeys.hasNext()){
                                try {

                                    buyerJsonItem = buyerKeys.next();
                                    buyerJsonItemFee = buyerFeeItems.getDouble(buyerJsonItem);
                                    buyerFees.add(new Fee(buyerJsonItem, buyerJsonItemFee));
                                }
                                catch (JSONException exception) {
                                    Log.d("reached", exception.getMessage());
                                }
                            }
                            ConfigPreferences.setFees(configEditor, "BUYER_FEES", buyerFees);

                            ArrayList<DeliveryTime> deliveryTimes = new ArrayList<>();
                            JSONObject deliverytimes = parseConfig.getJSONObject("deliverytimes");
                            String dTimes;
                            int dTime;
                            // Delivery times take integer values, and entries that fail to parse
                            // are skipped the same way as fees.
                            Iterator<String> times = deliverytimes.keys();

                            while(times.hasNext()){
                                try {
                                    dTimes = times.next();
                                    dTime = deliverytimes.getInt(dTimes);
                                    deliveryTimes.add(new DeliveryTime(dTimes, dTime));
                                }
                                catch (JSONException exception) {
                                    Log.d("reached", exception.getMessage());
                                }
                            }




                            ConfigPreferences.setDeliveryTimes(configEditor, "DELIVERY_TIMES", deliveryTimes);
                            // A single save after every write, so the preferences are committed
                            // together once categories, fees and delivery times are all built.
                            ConfigPreferences.save(configEditor);



                            // Installed versions below the mandatory minimum force an update, and
                            // those below the optional minimum offer one. For example, installed
                            // 40 with mandatory 38 and optional 42 shows the optional dialog. Only
                            // when neither applies does startup continue to checkUser.
                            int mandatoryVersion = parseConfig.getInt("android_driver_version_mandatory");
                            int optionalVersion = parseConfig.getInt("android_driver_version_optional");
                            try {
                                // Inside the lambda, this still refers to the activity, so this
                                // reads the app's own package info.
                                PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                                int installedVersion = pInfo.versionCode;
                                if (installedVersion < mandatoryVersion) {
                                    showMandatoryDialog();
                                } else if (installedVersion < optionalVersion) {
                                    showOptionalDialog();
                                } else {
                                    checkUser();
                                }
                            } catch (PackageManager.NameNotFoundException e2) {
                                // If the package lookup fails, no branch runs and startup stops
                                // with the progress bar still showing.
                                e2.printStackTrace();
                            }

                        } else {
                            // Category fetch failed. Only an invalid session token for an existing
                            // current user triggers recovery; any other error just shows the
                            // message and hides the progress bar.
                            ParseErrors.showWelcomeError(WelcomeActivity.this, e1);
                            if (e1.getCode() == ParseException.INVALID_SESSION_TOKEN && ParseUser.getCurrentUser() != null) {
                                // After logOut the current user is null, so a second
                                // invalid-session error cannot re-enter this branch unless the
                                // re-login below succeeded.
                                ParseUser.logOut();
                                User loggedInUser = UserPreferences.getLoggedInUser(WelcomeActivity.this);
                                if (loggedInUser != null && loggedInUser.getUsername() != null && loggedInUser.getPassword() != null) {
                                    // Re-login uses the stored credentials, and the callback
                                    // reloads the configuration whether or not the login worked.
                                    ParseUser.logInInBackground(loggedInUser.getUsername(), loggedInUser.getPassword(), new LogInCallback() {
                                        @Override
                                        public void done(ParseUser user, ParseException e) {
                                            loadConfigurations();
                                        }
                                    });
                                } else {
                                    // Without usable stored credentials, the stored user is
                                    // dropped and the load is retried as a logged-out device.
                                    UserPreferences.removeLoggedInUser(WelcomeActivity.this);
                                    loadConfigurations();
                                }
                            }
                            hideProgressDialog();
                        }
                    });
                } else {
                    // Same recovery as the category failure above, applied when the ParseConfig
                    // fetch itself fails.
                    ParseErrors.showWelcomeError(WelcomeActivity.this, e);
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && ParseUser.getCurrentUser() != null) {
                        ParseUser.logOut();
                        User loggedInUser = UserPreferences.getLoggedInUser(WelcomeActivity.this);
                        if (loggedInUser != null && loggedInUser.getUsername() != null && loggedInUser.getPassword() != null) {
                            ParseUser.logInInBackground(loggedInUser.getUsername(), loggedInUser.getPassword(), new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    loadConfigurations();
                                }
                            });
                        } else {
                            UserPreferences.removeLoggedInUser(WelcomeActivity.this);
                            loadConfigurations();
                        }
                    }
                    hideProgressDialog();
                }
            });
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Non-cancelable, so the user must choose Retry, which reloads, or Quit, which finishes the
     * activity.
     */
    private void showNoInternetDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.no_internet_connection))
                .setMessage(getString(R.string.no_internet_message))
                .setPositiveButton(R.string.retry, (dialogInterface, i) -> loadConfigurations())
                .setNegativeButton(R.string.quit, (dialogInterface, i) -> finish())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Online means the active network exists, is available and is connected.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
        } else {
            // A missing ConnectivityManager counts as online, so the load is attempted anyway.
            return true;
        }
    }

    /**
     * Update opens the store page and closes this screen. Skip continues the normal flow through
     * checkUser.
     */
    private void showOptionalDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.update_title))
                .setMessage(getString(R.string.update_optional_message))
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent i1 = new Intent(Intent.ACTION_VIEW);
                        i1.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cyvolia.utracdriver"));
                        startActivity(i1);
                        finish();
                    }
                })
                .setNegativeButton(R.string.skip2, (dialogInterface, i) -> checkUser())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * There is no skip here: the only choices are opening the store page or quitting, and both
     * finish the activity.
     */
    private void showMandatoryDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_mandatory_message))
                .setPositiveButton(R.string.update, (dialogInterface, i) -> {
                    Intent i12 = new Intent(Intent.ACTION_VIEW);
                    i12.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cyvolia.utracdriver"));
                    startActivity(i12);
                    finish();
                })
                .setCancelable(false)
                .setNegativeButton(R.string.quit, (dialogInterface, i) -> finish())
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }



    /**
     * Routes on the stored user's type: only "Driver" continues to driverClick. A missing user
     * shows the login and sign-up buttons, and a missing or unknown type just hides the progress
     * bar.
     */
    private void checkUser() {
        user = UserPreferences.getLoggedInUser(this);
        if(user != null) {
            String userType = user.getUserType();
            if(userType != null) {
                // For "Buyer", "Shop" and "shop" this method takes no action at all, including
                // leaving the progress bar as it is.
                if(userType.equals("Buyer")) {
                } else if(userType.equals("Driver")) {
                    driverClick();
                } else if(userType.equals("Shop") || userType.equals("shop")) {
                } else {
                    hideProgressDialog();
                }
            } else {
                hideProgressDialog();
            }
        } else {
            hideProgressDialog();
            showSignupLogin();
        }
    }


    /**
     * Shows all three buttons but keeps fingerprint disabled, because no verified driver has been
     * confirmed yet.
     */
    private void showSignupLogin() {
        loginButton.setVisibility(View.VISIBLE);
        signupButton.setVisibility(View.VISIBLE);
        fingerprintButton.setVisibility(View.VISIBLE);
        fingerprintButton.setEnabled(false);



    }

    /**
     * A verified user goes on to the server check. An unverified user with a session goes to code
     * confirmation if a number is stored, or otherwise sees the buttons. Without a session the
     * stored user is cleared and checkUser runs again.
     */
    public void driverClick() {
        if(user != null) {
            if(user.isVerified()) {
                authenticateDriverLogin();
            } else {
                if(ParseUser.getCurrentUser() != null) {
                    if(user.getNum() != null) {
                        goToVerifyDriver();
                    } else {
                        goToRegisterDriver();
                    }
                } else {
                    // The stored user and the Parse session are both cleared before checkUser
                    // re-reads the stored user.
                    UserPreferences.removeLoggedInUser(this);
                    ParseUser.logOut();
                    checkUser();
                }
            }
        } else {
            goToRegisterDriver();
        }
    }

    /**
     * Passes the stored number to ConfirmCodeActivity and finishes this screen.
     */
    private void goToVerifyDriver() {
        Intent intent = new Intent(this, ConfirmCodeActivity.class);
        intent.putExtra("type", "Driver");
        intent.putExtra("num", user.getNum());
        startActivity(intent);
        finish();
    }

    /**
     * Registration starts from the sign-up button, so this only reveals the buttons.
     */
    private void goToRegisterDriver() {
        showSignupLogin();
    }

    /**
     * Refreshes the current user from the server so the "active" flag is current, then either
     * continues home or routes an inactive driver to activation.
     */
    private void authenticateDriverLogin() {
        if(ParseUser.getCurrentUser() != null) {
            ParseUser.getCurrentUser().fetchInBackground((object, e) -> {
                if (e == null) {
                    // An active driver gets the push token registered, is marked verified and is
                    // stored locally before moving on.
                    boolean driverVerified = object.getBoolean("active");
                    if(driverVerified) {
                        checkToken(object);
                        Crashlytics.setUserName(object.getString("username"));
                        User.getInstance().setVerified(true);
                        UserPreferences.setLoggedInUser(this, User.getInstance());

                        // When the fingerprint path ran, it has already prompted or gone home, so
                        // only the progress bar is hidden here. Otherwise goHome is called
                        // directly.
                        if (requestBiometricAuth()) {
                            hideProgressDialog();
                        } else {
                            goHome();
                        }
                    } else {
                        Intent intent;
                        // Inactive drivers who already have all four car fields go to the second
                        // activation screen, and the rest go to the first.
                        if(hasInfo()) {
                            intent = new Intent(this, DriverActivation2Activity.class);
                        } else {
                            intent = new Intent(this, DriverActivationActivity.class);
                        }
                        intent.putExtra("type", "Driver");
                        startActivity(intent);
                        finish();
                    }

                } else {
                    // An expired session clears the stored user and logs out, and checkUser then
                    // re-routes. Other errors only show a message.
                    if(e.getCode() == ParseException.INVALID_SESSION_TOKEN && ParseUser.getCurrentUser() != null) {
                        UserPreferences.removeLoggedInUser(this);
                        ParseUser.logOut();
                        checkUser();
                    } else {
                        ParseErrors.showWelcomeError(this, e);
                    }
                }
            });
        } else {
            // No Parse session, so the same clearing and re-routing happens without a server call.
            UserPreferences.removeLoggedInUser(this);
            ParseUser.logOut();
            checkUser();
        }
    }

    /**
     * True only when carplates, cartype, carcolor and carmodel are all non-null on the current
     * Parse user.
     */
    private boolean hasInfo() {
        return ParseUser.getCurrentUser().getString("carplates") != null &&
                ParseUser.getCurrentUser().getString("cartype") != null &&
                ParseUser.getCurrentUser().getString("carcolor") != null &&
                ParseUser.getCurrentUser().getString("carmodel") != null;

    }

    /**
     * Only this activity's request code with the first result granted continues home. A denial
     * leaves the screen as it is, with no further prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == permissionFlag && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            goHome();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Requires a location permission before opening the driver tabs. With one granted, the intent
     * extras are chosen by notificationType; without a notification, the current orders are loaded
     * first.
     */
    private void goHome() {

        // Either fine or coarse location is enough; the request runs only when both are missing.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check Permissions Now
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only fine location is requested, so grantResults[0] in
                // onRequestPermissionsResult refers to it. Below API 23 no request is made and
                // nothing happens here.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, permissionFlag);
            }
        } else {
            // A location permission is granted; open the driver tabs, passing on any notification data
            Intent intent = new Intent(this, DriverTabsActivity.class);
            if (notificationType!=null) {
                // Type "1" forwards the order and the ParseObject together with the type tag "1".
                if (notificationType.equals("1"))

                {
                    Log.i("testmm", "notification captured");
                    intent.putExtra("order_entity",order_entity);
                    intent.putExtra("typeOfNoti","1");
                    intent.putExtra("parseObject", parseObject);
                    startActivity(intent);
                    finish();
                }
                // Notification type "100" carries only a title and a message
                else if (notificationType.equals("100"))

                { intent.putExtra("notificationTitle",
                        notificationTitle);
                    intent.putExtra("notificationMessage", notificationMessage);
                    intent.putExtra("typeOfNoti","100");
                    startActivity(intent);
                    finish();
                }

                // Any other notification type is passed on together with the order
                else{intent.putExtra("order_entity",order_entity);

                    intent.putExtra("parseObject", parseObject);
                    intent.putExtra("typeOfNoti", notificationType);
                    startActivity(intent);
                    finish();}
            }
            else{
                // No notification data, so the driver's open orders are fetched and handed to the
                // driver tabs.
                checkIfDriverHaveMutipleOrders();}


        }

    }

    /**
     * Calls getDriverCurrentOrders with no parameters. On success it opens the driver tabs, with
     * or without an orders list, and finishes; on error it logs and shows the message and stays
     * here.
     */
    private void checkIfDriverHaveMutipleOrders() {
        ParseCloud.callFunctionInBackground("getDriverCurrentOrders", new HashMap<String, String>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    if(object != null) {
                        // The result is cast to a list of ParseObject and passed as the parcelable
                        // extra "orders_list".
                        ArrayList<ParseObject> orders = (ArrayList<ParseObject>) object;
                        Intent intent = new Intent(WelcomeActivity.this, DriverTabsActivity.class);
                        intent.putParcelableArrayListExtra("orders_list", orders);
                        startActivity(intent);
                        finish();
                    } else {
                        // No list: the home screen loads the orders itself.
                        startActivity(new Intent(WelcomeActivity.this, DriverTabsActivity.class));
                        finish();
                    }
                }
                else
                {
                    // The error is logged and shown, and this screen stays open.
                    Log.i("errorMessage", e.getMessage());
                    ParseErrors.showWelcomeError(WelcomeActivity.this, e);
                }
            }
        });
    }

    /**
     * Runs on an AsyncTask because Pushy.register is called synchronously here. It reuses or
     * obtains this device's Pushy token and sends it to the updateToken cloud function.
     */
    private void checkToken(ParseObject object) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String deviceToken = null;
                // Reuse the existing Pushy token of this device if there is one
                if( Pushy.getDeviceCredentials(  getApplicationContext()) != null)
                    deviceToken = Pushy.getDeviceCredentials(getApplicationContext()).token;
                // No stored credentials or no token in them leads to a fresh registration; a
                // failed registration leaves the token null.
                if (deviceToken==null) {
                    // Otherwise register the device with Pushy to get a token
                    try {
                        deviceToken = Pushy.register(getApplicationContext());
                    } catch (PushyException e) {
                        e.printStackTrace();
                    }
                }


                HashMap<String, String> params1 = new HashMap<>();
                params1.put("token", deviceToken);
                params1.put("type", "android");
                // updateToken is only called with a real token, so a failed registration sends
                // nothing.
                if (deviceToken != null)
                    ParseCloud.callFunctionInBackground("updateToken", params1);

                return null;
            }
        }.execute();

    }

    /**
     * The null check lets these helpers run even if the layout has no progressBar11.
     */
    private void showProgressDialog() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressDialog() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the app for the fixed country "jordan", saves that choice, and then starts the
     * configuration load that drives the rest of startup.
     */
    private void languageSetUp() {
        App app = (App) getApplication();
        SharedPreferences.Editor configEditor = ConfigPreferences.getPreferencesEditor(WelcomeActivity.this);
        app.initializeApp("jordan");
        ConfigPreferences.setString(configEditor, "Country", "jordan");
        ConfigPreferences.save(configEditor);
        // Runs last, after the country is saved, because loadConfigurations begins the whole
        // network and routing chain.
        loadConfigurations();
    }

}
