/*
 * Phone-number login and sign-up screen backed by a Parse server. On creation it fills the country
 * code from the stored country profile and calls loadConfigurations, which fetches the remote
 * config and the main categories, caches them in ConfigPreferences and then compares the installed
 * version code with the required ones. On submit, doneRegister validates the number with
 * libphonenumber and stores the space-free international number in the shared User singleton as
 * number, username and password, and signUpInServer creates the account. A new account is logged
 * in and linked to a phone record, an existing one is logged into through showMigrationDialog, and
 * both paths end in ConfirmCodeActivity with the international number.
 */
package com.cyvolia.utracdriver.signup.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.activities.EchosAppCompatActivity;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.data.PhoneKey;
import com.cyvolia.utracdriver.main.data.User;
import com.cyvolia.utracdriver.main.data.UserPreferences;
import com.cyvolia.utracdriver.main.helpers.DeliveryTime;
import com.cyvolia.utracdriver.main.helpers.Fee;
import com.cyvolia.utracdriver.main.helpers.MainCategory;
import com.cyvolia.utracdriver.main.utils.ParseErrors;
import com.cyvolia.utracdriver.signup.adapters.RegisterActivityCountriesRecyclerViewAdapter;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.CountryObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.ConfigCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the country selector state and the result of number validation;
 * countryProfile must be set before getKeys runs or the code field is filled, since both read its
 * phone keys.
 */
public class LoginActivity extends EchosAppCompatActivity {
    RelativeLayout countrySelectLayout;
    TextView selectedCountry;
    AutoCompleteTextView countryCode;
    /**
     * Backing list handed to the countries adapter in setupCountries; it is empty when the adapter
     * is built.
     */
    List<CountryObject> countryObjects = new ArrayList<>();
    private RegisterActivityCountriesRecyclerViewAdapter mAdapter;
    RecyclerView countriesRecyclerView;
    EditText edtSearch, phoneNumber;
    LinearLayout crossPanel;
    RelativeLayout loadLayout;
    CountryProfile countryProfile;
    /**
     * True when the intent carries from_settings; it hides the skip button and makes a successful
     * sign-up return to the previous screen instead of logging in.
     */
    private boolean fromSettings;
    /**
     * International form of the last number that passed validateUsing_libphonenumber, spaces
     * included; it goes to ConfirmCodeActivity as the num extra and becomes the Crashlytics user
     * name, while the User fields get a space-free copy.
     */
    private String internationalFormat;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Replaced by every showProgressDialog call, so hideProgressDialog dismisses only the most
     * recent dialog and needs an earlier show, since the field starts null.
     */
    ProgressDialog pd;
    /**
     * userType defaults to Driver, but onCreate overwrites it with the type extra, which leaves it
     * null when the extra is absent.
     */
    String country, userType = "Driver";
    Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.register_tool_bar);
        setSupportActionBar(toolbar);
        // Reads the country chosen earlier from ConfigPreferences; its profile supplies the phone
        // prefixes and the displayed country name.
        country = ConfigPreferences.getString(ConfigPreferences.getPreferences(this), "Country");
        countryProfile = CountryProfile.getInstance(this, country);
        countryCode = findViewById(R.id.register_country_code);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, getKeys());
        // Takes the first phone key as the default prefix, so the profile must hold at least one.
        countryCode.setText(countryProfile.getPhoneKey().get(0).getCode());
        countryCode.setAdapter(arrayAdapter);
        // With only one prefix the dropdown has nothing else to offer, so the field is disabled.
        if (getKeys().size() <= 1) countryCode.setEnabled(false);
        countryCode.setOnClickListener(view -> countryCode.showDropDown());

        phoneNumber = findViewById(R.id.register_number);
        countriesRecyclerView = findViewById(R.id.register_countries_recycler_view);

        countrySelectLayout = findViewById(R.id.country_select);
        edtSearch = findViewById(R.id.input_search);
        crossPanel = findViewById(R.id.register_action_bar_cross_panel);
        selectedCountry = findViewById(R.id.selected_country);
        selectedCountry.setText(countryProfile.getName());
        skipButton = findViewById(R.id.skip_button);
        loadLayout = findViewById(R.id.load_layout);

        // Leaves for RegisterActivity with type Driver and finishes, so back does not return to
        // this screen.
        findViewById(R.id.textView50).setOnClickListener(view -> {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("type", "Driver");
            startActivity(intent);
            finish();
        });

        // The skip button stays visible only when the type is absent or Buyer, and it is hidden
        // again below when the screen was opened from settings.
        userType = getIntent().getStringExtra("type");
        if (userType != null && !userType.equals("Buyer")) {
            skipButton.setVisibility(View.GONE);
        }
        fromSettings = getIntent().getBooleanExtra("from_settings", false);

        setTextFont();
        setupCountries();
        // The selector starts collapsed at scale zero around this pivot, and closeSpinnerLayout
        // animates scaleY back to zero around the same point.
        countrySelectLayout.setPivotY(getResources().getDimension(R.dimen.register_list_pivot));
        countrySelectLayout.setScaleY(0);
        // Not focusable, so taps go to the click listener, which shows the prefix dropdown, rather
        // than to text editing.
        countryCode.setFocusable(false);
        if (fromSettings)
            skipButton.setVisibility(View.GONE);

        phoneNumber.requestFocus();
        // Starts the config fetch at once; the progress dialog it shows covers the form until the
        // config arrives or fails.
        loadConfigurations();
    }

    /**
     * Two chained background calls: ParseConfig first, then the getMainCategories cloud function,
     * and nothing is written unless both succeed. Without a connection it shows a retry dialog
     * that calls this method again.
     */
    public void loadConfigurations() {
        showProgressDialog(null);
        if (checkInternetConnection()) {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig config, ParseException e) {
                    // The cloud call is made only after the config succeeded, because the success
                    // branch below writes config values and categories together.
                    if (e == null) {
                        //get main categories
                        ParseCloud.callFunctionInBackground("getMainCategories", new HashMap(), new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {
                                    // The cloud function's result is cast straight to a list of
                                    // ParseObjects, each read for its objectId and category
                                    // string.
                                    ArrayList<ParseObject> cats = (ArrayList<ParseObject>) object;
                                    SharedPreferences.Editor preferencesEditor = ConfigPreferences.getPreferencesEditor(LoginActivity.this);

                                    // Each remote config key is copied under its own preference
                                    // key for other screens to read; these string values have no
                                    // defaults.
                                    ConfigPreferences.setString(preferencesEditor, "PRIVACY", config.getString("privacy"));
                                    ConfigPreferences.setString(preferencesEditor, "TERMS", config.getString("terms"));
                                    ConfigPreferences.setString(preferencesEditor, "ABOUT", config.getString("about"));
                                    ConfigPreferences.setString(preferencesEditor, "CONTACT_US", config.getString("contact_us"));
                                    ConfigPreferences.setString(preferencesEditor, "directions_location_lat", config.getString("directions_location_lat"));
                                    ConfigPreferences.setString(preferencesEditor, "directions_location_long", config.getString("directions_location_long"));
                                    ConfigPreferences.setString(preferencesEditor, "BUYER_ORDER_TERMS", config.getString("buyerorderterms"));
                                    ConfigPreferences.setBoolean(preferencesEditor, "ALLOW_P2P", config.getBoolean("allowp2p", false));
                                    ConfigPreferences.setBoolean(preferencesEditor, "ALLOW_LATER", config.getBoolean("allowlater", false));
                                    ConfigPreferences.setBoolean(preferencesEditor, "DRAW_ROUTE", config.getBoolean("draw_route", false));
                                    // Integer and boolean keys fall back to the defaults given
                                    // here when absent, e.g. a config without time_limit_map
                                    // stores 15 and one without allowp2p stores false.
                                    ConfigPreferences.setInt(preferencesEditor, "TIME_LIMIT_MAP", config.getInt("time_limit_map", 15));
                                    ConfigPreferences.setInt(preferencesEditor, "TIME_LIMIT_ETA", config.getInt("time_limit_eta", 60));
                                    ConfigPreferences.setInt(preferencesEditor, "DISTANCE_LIMIT", config.getInt("distance_limit", 20));

                                    ConfigPreferences.setInt(preferencesEditor, "LOCATION_ACCURACY", config.getInt("location_accuracy_android", 50));
                                    ConfigPreferences.setInt(preferencesEditor, "LOCATION_DISTANCE_IDLE", config.getInt("location_distance_idle", 10));
                                    ConfigPreferences.setInt(preferencesEditor, "LOCATION_DISTANCE_WITH_ORDER", config.getInt("location_distance_with_order", 5));
                                    ConfigPreferences.setInt(preferencesEditor, "LOCATION_TO_SERVER_IDLE_LIMIT", config.getInt("location_to_server_idle_limit", 30));
                                    ConfigPreferences.setInt(preferencesEditor, "REHAIL_INTERVAL", config.getInt("rehail_interval", 120));

                                    ArrayList<MainCategory> mainCategories = new ArrayList<>();
                                    // Keeps only each category's objectId and category string, in
                                    // the order the cloud function returned them.
                                    for (int i = 0; i < cats.size(); i++) {
                                        String objectId = cats.get(i).getObjectId();
                                        String category = cats.get(i).getString("category");
                                        MainCategory mainCategory = new MainCategory(objectId, category);
                                        mainCategories.add(mainCategory);
                                    }
                                    ConfigPreferences.setMainCategories(preferencesEditor, "MAIN_CATEGORIES", mainCategories);

                                    // Fee keys are sorted alphabetically before conversion, e.g.
                                    // keys delivery and base become base then delivery, so the
                                    // stored FEES list has a stable order.
                                    ArrayList<Fee> fees = new ArrayList<>();
                                    JSONObject fs = config.getJSONObject("fee");
                                    Iterator<String> keys = fs.keys();
                                    ArrayList<String> sorted_keys = new ArrayList<>();
                                    while (keys.hasNext())
                                        sorted_keys.add(keys.next());
                                    Collections.sort(sorted_keys);
                                    for (int i = 0; i < sorted_keys.size(); i++) {
                                        try {
                                            String key = sorted_keys.get(i);
                                            double value = fs.getDouble(key);
                                            Fee fee = new Fee(key, value);
                                            fees.add(fee);
                                        } catch (JSONException ex) {
                                            // A non-numeric fee value raises JSONException; that
                                            // entry is logged and skipped while the rest are kept.
                                            Log.d("reached", ex.getMessage());
                                        }
                                    }
                                    ConfigPreferences.setFees(preferencesEditor, "FEES", fees);

                                    // Buyer fees, unlike FEES, are not sorted and keep the order
                                    // the JSON iterator yields; bad values are skipped the same
                                    // way.
                                    ArrayList<Fee> buyer_fees = new ArrayList<>();
                                    fs = config.getJSONObject("feebuyer");
                                    keys = fs.keys();
                                    while (keys.hasNext()) {
                                        try {
                                            String key = keys.next();
                                            double value = fs.getDouble(key);
                                            Fee fee = new Fee(key, value);
                                            buyer_fees.add(fee);
                                        } catch (JSONException ex) {
                                            Log.d("reached", ex.getMessage());
                                        }
                                    }
                                    ConfigPreferences.setFees(preferencesEditor, "BUYER_FEES", buyer_fees);

                                    // Delivery times must be integers; an entry that is not is
                                    // logged and left out.
                                    ArrayList<DeliveryTime> delivery_times = new ArrayList<>();
                                    JSONObject obj = config.getJSONObject("deliverytimes");
                                    keys = obj.keys();
                                    while (keys.hasNext()) {
                                        try {
                                            String key = keys.next();
                                            int value = obj.getInt(key);
                                            DeliveryTime deliveryTime = new DeliveryTime(key, value);
                                            delivery_times.add(deliveryTime);
                                        } catch (JSONException ex) {
                                            Log.d("reached", ex.getMessage());
                                        }
                                    }
                                    ConfigPreferences.setDeliveryTimes(preferencesEditor, "DELIVERY_TIMES", delivery_times);
                                    // One save writes everything gathered above, after which the
                                    // dialog is hidden and the version gate runs.
                                    ConfigPreferences.save(preferencesEditor);

                                    hideProgressDialog();
                                    // Example: with mandatory 20 and optional 25, version code 19
                                    // gets the mandatory dialog, 22 the optional one and 25 or
                                    // higher none; mandatory wins because it is checked first.
                                    int mandatory = config.getInt("android_driver_version_mandatory");
                                    int optional = config.getInt("android_driver_version_optional");
                                    try {
                                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        int version = pInfo.versionCode;
                                        if (version < mandatory) {
                                            showMandatoryDialog();
                                        } else if (version < optional) {
                                            showOptionalDialog();
                                        }
                                    } catch (PackageManager.NameNotFoundException e1) {
                                        e1.printStackTrace();
                                    }
                                } else {
                                    // A failed cloud call is handled like a failed config fetch:
                                    // show the error, then, for an expired session with a current
                                    // user, log out and rebuild the session before retrying.
                                    ParseErrors.showWelcomeError(LoginActivity.this, e);
                                    hideProgressDialog();
                                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && ParseUser.getCurrentUser() != null) {
                                        ParseUser.logOut();
                                        User user = UserPreferences.getLoggedInUser(LoginActivity.this);
                                        // With stored credentials it logs in again and reloads
                                        // whatever the login result; otherwise it drops the stored
                                        // user and reloads. After logOut the current user is null,
                                        // so if the new login fails, a second invalid-token error
                                        // does not enter this branch again.
                                        if (user != null && user.getUsername() != null && user.getPassword() != null)
                                            ParseUser.logInInBackground(user.getUsername(), user.getPassword(), new LogInCallback() {
                                                @Override
                                                public void done(ParseUser user, ParseException e) {
                                                    loadConfigurations();
                                                }
                                            });
                                        else {
                                            UserPreferences.removeLoggedInUser(LoginActivity.this);
                                            loadConfigurations();
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // Same recovery as the cloud-call failure path, applied when the config
                        // fetch itself fails.
                        ParseErrors.showWelcomeError(LoginActivity.this, e);
                        hideProgressDialog();
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && ParseUser.getCurrentUser() != null) {
                            ParseUser.logOut();
                            User user = UserPreferences.getLoggedInUser(LoginActivity.this);
                            if (user != null && user.getUsername() != null && user.getPassword() != null)
                                ParseUser.logInInBackground(user.getUsername(), user.getPassword(), new LogInCallback() {
                                    @Override
                                    public void done(ParseUser user, ParseException e) {
                                        loadConfigurations();
                                    }
                                });
                            else {
                                UserPreferences.removeLoggedInUser(LoginActivity.this);
                                loadConfigurations();
                            }
                        }
                    }
                }

            });
        } else {
            hideProgressDialog();
            // The dialog cannot be cancelled, so the user must either retry, which reruns the
            // whole load, or quit, which finishes the activity.
            showNoInternetDialog();
        }
    }

    private void showNoInternetDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.no_internet_connection_title)
                .setMessage(R.string.no_internet_connection_message)
                .setPositiveButton(R.string.retry, (dialog, which) -> loadConfigurations())
                .setNegativeButton(R.string.quit, (dialog, which) -> finish())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * True only with an active network that is both available and connected; when the system
     * returns no ConnectivityManager it assumes a connection and lets the request go ahead.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(conManager != null) {
            if (conManager.getActiveNetworkInfo() != null && conManager.getActiveNetworkInfo().isAvailable() && conManager.getActiveNetworkInfo().isConnected())
                return true;
            else {
                Log.v("", "Internet Connection Not Present");
                return false;
            }
        } else return true;
    }

    /**
     * Shown when the version is below the optional threshold; Update opens the store page and
     * finishes, while Skip only dismisses and leaves the screen usable.
     */
    private void showOptionalDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_optional_message)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cyvolia.utracdriver"));
                    startActivity(i);
                    finish();
                })
                .setNegativeButton(R.string.skip, (dialog, which) -> {
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Below the mandatory version the dialog cannot be cancelled and both buttons finish the
     * activity, so the login form cannot be used.
     */
    private void showMandatoryDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_mandatory_message)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cyvolia.utracdriver"));
                    startActivity(i);
                    finish();
                })
                .setCancelable(false)
                .setNegativeButton(R.string.quit, (dialog, which) -> finish())
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Collects the dialling codes of the current country profile in profile order; onCreate uses
     * the list for the dropdown and to decide whether the field is enabled.
     */
    private ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<>();
        for (PhoneKey phoneKey : countryProfile.getPhoneKey())
            keys.add(phoneKey.getCode());
        return keys;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard request is posted 200 ms after resume on the number field, which was given
        // focus in onCreate.
        phoneNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneNumber, 0);
            }
        }, 200);
    }

    /**
     * Each keystroke in the search box sends the query, lower-cased in the default locale, to the
     * adapter's filter.
     */
    private void setupCountries() {
        countriesRecyclerView.setHasFixedSize(true);
        countriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new RegisterActivityCountriesRecyclerViewAdapter(this, countryObjects);

        countriesRecyclerView.setAdapter(mAdapter);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = edtSearch.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.filter(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Emptying the search box fires the text watcher, so the adapter is filtered with an empty
     * query.
     */
    public void clearSearch(View view) {
        edtSearch.setText("");
    }

    /**
     * The load layout covers the form during sign-up; the failure paths below hide it again.
     */
    private void createUser() {
        loadLayout.setVisibility(View.VISIBLE);
        signUpInServer();
    }

    /**
     * Username, password and phone are all the space-free international number set in
     * doneRegister, and the email is that number with a fixed domain. The account is created as
     * type Driver, and the requested userType is written after login.
     */
    private void signUpInServer() {
        showProgressDialog(null);

        HashMap<String, String> params = new HashMap<>();
        params.put("email", User.getInstance().getNum() + "@driver-accounts.example");
        params.put("userid", User.getInstance().getNum());
        if (userType != null) {
            User.getInstance().setUserType(userType);
            params.put("userrole", userType);
        }
        params.put("password", User.getInstance().getNum());
        params.put("phoneNumber", User.getInstance().getNum());

        ParseUser parseUser = new ParseUser();
        parseUser.setEmail(User.getInstance().getNum() + "@driver-accounts.example");
        parseUser.setUsername(User.getInstance().getNum());
        parseUser.setPassword(User.getInstance().getNum());
        parseUser.put("type", "Driver");
        parseUser.put("phone", User.getInstance().getNum());

        // The outcome picks the path: success logs in unless the screen came from settings, a
        // taken username logs into the existing account, and an invalid session clears the stored
        // login and retries from doneRegister.
        parseUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (fromSettings) {
                        hideProgressDialog();
                        // Calls the base back handling directly, skipping this class's override,
                        // which would first close the country selector.
                        LoginActivity.super.onBackPressed();
                    } else {
                        // Logs in with the same values just used for sign-up, since username and
                        // password are both the number.
                        ParseUser.logInInBackground(User.getInstance().getNum(), User.getInstance().getNum(), new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                hideProgressDialog();
                                if (e == null) {
                                    if (userType != null) {
                                        User.getInstance().setUserType(userType);
                                        // The account was created as Driver; its type is replaced
                                        // here with the requested one, e.g. Buyer, and saved
                                        // without waiting.
                                        parseUser.put("type", userType);
                                        parseUser.saveInBackground();
                                    }
                                    // Records the number as the user's default phone in
                                    // UserRelatedPhoneNumbers, linked through the user relation;
                                    // the save result is ignored, and the screen moves on before
                                    // it completes.
                                    final ParseObject userPhoneObject = new ParseObject("UserRelatedPhoneNumbers");
                                    userPhoneObject.put("phonenumber", User.getInstance().getNum());
                                    userPhoneObject.getRelation("user").add(parseUser);
                                    userPhoneObject.put("default", true);
                                    userPhoneObject.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                        }
                                    });

                                    // Stores the User singleton, whose username and password
                                    // loadConfigurations uses to log in again after an invalid
                                    // session.
                                    UserPreferences.setLoggedInUser(LoginActivity.this, User.getInstance());
                                    Intent i = new Intent(LoginActivity.this, ConfirmCodeActivity.class);
                                    i.putExtra("type", userType);
                                    i.putExtra("num", internationalFormat);
                                    Crashlytics.setUserName(internationalFormat);
                                    startActivity(i);
                                    finish();
                                } else {
                                    hideProgressDialog();
                                    showAlert(R.string.connection_error_title, R.string.connection_error_message, e.getLocalizedMessage());
                                    loadLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } else {
                    // Parses the exception message as JSON to pull out its message field; the
                    // result is an empty string when that fails.
                    String message = getMessageFromJson(e.getMessage());
                    if (e.getCode() == ParseException.USERNAME_TAKEN) {
                        // The number already has an account, so that account is logged into; the
                        // progress dialog stays up until the login finishes.
                        showMigrationDialog();
                    } else if (e.getCode() == 2001) {
                        hideProgressDialog();
                        showAlert(R.string.connection_error_title, R.string.connection_error_message, message);
                        loadLayout.setVisibility(View.GONE);
                    } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        // Clears both the Parse session and the stored user, then calls
                        // doneRegister with a null view, which validates the number again and
                        // repeats the sign-up.
                        hideProgressDialog();
                        if (ParseUser.getCurrentUser() != null) {
                            ParseUser.logOut();
                            UserPreferences.removeLoggedInUser(LoginActivity.this);
                        } else
                            UserPreferences.removeLoggedInUser(LoginActivity.this);
                        doneRegister(null);
                    } else {
                        hideProgressDialog();
                        showAlert(R.string.connection_error_title, R.string.connection_error_message, message);
                        loadLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * Logs into the account that already owns the number, using the number as username and
     * password. A Buyer request is refused when that account is a Driver that is active or has a
     * positive balance; any other case stores the user and goes on to code confirmation.
     */
    private void showMigrationDialog() {
        ParseUser.logInInBackground(User.getInstance().getNum(), User.getInstance().getNum(), new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (parseUser != null) {
                    // Example: requesting Buyer for a Driver with active false and balance 0
                    // passes; with active true or balance 5 it stops here with a toast.
                    if ("Buyer".equals(userType) && parseUser.getString("type").equals("Driver") && (parseUser.getBoolean("active") || parseUser.getInt("balance") > 0)) {
                        Toast.makeText(LoginActivity.this, "Error! This mobile Number exists as driver!", Toast.LENGTH_LONG).show();
                        hideProgressDialog();
                        loadLayout.setVisibility(View.GONE);
                        return;
                    }

                    UserPreferences.setLoggedInUser(LoginActivity.this, User.getInstance());
                    sendSMS();
                } else {
                    // A failed login only hides the loader and logs the message; no alert is
                    // shown.
                    hideProgressDialog();
                    Log.d("reached", e.getMessage());
                    loadLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts ConfirmCodeActivity with the type and the spaced international number, then finishes;
     * this method sends nothing itself.
     */
    private void sendSMS() {
        Intent i = new Intent(LoginActivity.this, ConfirmCodeActivity.class);
        i.putExtra("type", userType);
        i.putExtra("num", internationalFormat);

        startActivity(i);
        finish();
        loadLayout.setVisibility(View.GONE);

        Log.d("reached", "e == null");
    }

    /**
     * Example: '{"message":"Phone in use"}' yields 'Phone in use'; plain text or JSON without a
     * message key yields an empty string.
     */
    private String getMessageFromJson(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            return jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * One button serves two states: while the country selector is showing it only applies the
     * selection, otherwise it validates and starts sign-up. The button is made unclickable
     * meanwhile and made clickable again on each exit path.
     */
    public void doneRegister(View view) {
        // view is null when retrying after an invalid session
        if (view != null) view.setClickable(false);
        if (countrySelectLayout.getVisibility() == View.GONE) {
            showProgressDialog(null);
            // An empty country name stops here, before any number parsing.
            if (selectedCountry.getText().toString().length() != 0) {
                try {
                    // Validation also sets internationalFormat, which the next lines read; they
                    // are reached only with a valid number.
                    if (validateUsing_libphonenumber(countryCode.getText().toString(), phoneNumber.getText().toString())) {
                        User.getInstance().setCountry(selectedCountry.getText().toString());
                        User.getInstance().setCountryCode(countryCode.getText().toString());
                        // Spaces are removed for the stored values, e.g. '+357 99 123456' becomes
                        // '+35799123456', which then serves as number, username and password.
                        User.getInstance().setNum(internationalFormat.replaceAll("\\s", ""));
                        User.getInstance().setUsername(internationalFormat.replaceAll("\\s", ""));
                        User.getInstance().setPassword(internationalFormat.replaceAll("\\s", ""));
                        // isNetworkAvailable is inherited; when it reports no network, no request
                        // is made and the alert says why.
                        if (isNetworkAvailable()) {
                            hideProgressDialog();
                            createUser();
                            // The load layout covers the form until the sign-up fails or the screen closes.
                            if (view != null) view.setClickable(true);
                        } else {
                            hideProgressDialog();
                            showAlert(R.string.no_internet_connection_title, R.string.no_internet_connection_message, "");
                            if (view != null) view.setClickable(true);
                        }
                    } else {
                        hideProgressDialog();
                        showAlert(R.string.invalid_phone_number_title, R.string.invalid_phone_number_message, "");
                        if (view != null) view.setClickable(true);
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException during validation, as when parsing yields no number,
                    // is reported as an invalid number.
                    hideProgressDialog();
                    showAlert(R.string.invalid_phone_number_title, R.string.invalid_phone_number_message, "");
                    if (view != null) view.setClickable(true);
                }
            } else {
                hideProgressDialog();
                showAlert(R.string.country_was_not_selected_title, R.string.country_was_not_selected_message, "");
                if (view != null) view.setClickable(true);
            }
        } else {
            // Pressing the button while the selector is open applies the choice instead of
            // submitting.
            doneSelectCountry();
            if (view != null) view.setClickable(true);
        }
    }

    /**
     * Closes the selector and copies the adapter's chosen name and code into the form; an empty
     * adapter name leaves the current country and code unchanged.
     */
    public void doneSelectCountry() {
        closeSpinnerLayout(null);
        if (mAdapter.getCountryName().length() > 0) {
            selectedCountry.setText(mAdapter.getCountryName());
            countryCode.setText(mAdapter.getCountryCode());
        }
    }

    public void openCountrySelectLayout(View view) {
    }

    /**
     * Hides the cross panel at once, collapses the selector over 250 ms and sets it GONE only when
     * the animation ends, so doneRegister treats it as open until then.
     */
    public void closeSpinnerLayout(View view) {
        crossPanel.setVisibility(View.INVISIBLE);
        countrySelectLayout.animate().scaleY(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                countrySelectLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Maps the dialling code to a region, parses the number for that region and keeps the
     * INTERNATIONAL format when the number is valid; for code 357 the region is CY.
     */
    private boolean validateUsing_libphonenumber(String countryCode, String phNumber) {
        String isoCode = "";
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // Integer.parseInt accepts a leading plus, so '+357' and '357' both resolve to 357.
            isoCode = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        } catch (NumberFormatException e) {
            countryCode = countryCode.replace("+", "00");
            isoCode = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        }
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // A parse failure is printed and leaves the number null.
            phoneNumber = phoneNumberUtil.parse(phNumber, isoCode);
        } catch (NumberParseException e) {
            System.err.println(e);
        }

        // Only a valid number sets internationalFormat and returns true; otherwise the field keeps
        // its earlier value.
        if (phoneNumberUtil.isValidNumber(phoneNumber)) {
            internationalFormat = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            return true;
        }
        return false;
    }

    /**
     * Back first collapses an open country selector; only when it is not visible does the activity
     * handle back normally.
     */
    @Override
    public void onBackPressed() {
        if (countrySelectLayout.getVisibility() == View.VISIBLE)
            closeSpinnerLayout(null);
        else super.onBackPressed();
    }

    /**
     * Applies the inherited semibold typeface to the prefix and number fields; onCreate calls it
     * after the views are bound.
     */
    @Override
    public void setTextFont() {
        countryCode.setTypeface(custom_font_semibold);
        phoneNumber.setTypeface(custom_font_semibold);
    }

    /**
     * A null message shows the standard loading text, and touches outside do not cancel the
     * dialog.
     */
    private void showProgressDialog(String message) {
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        if (message == null)
            pd.setMessage(getString(R.string.loading));
        else
            pd.setMessage(message);
        pd.show();
    }

    private void hideProgressDialog() {
        pd.dismiss();
    }
}
