/*
 * Signs a user up by phone number and name, after first loading remote settings. onCreate wires
 * the views, fills the country-code dropdown from the saved country's profile and calls
 * loadConfigurations. That method fetches the Parse config and the main categories, writes both
 * into ConfigPreferences in one save, then compares the installed version code with the required
 * ones. On submit, doneRegister validates the number with libphonenumber, which stores
 * internationalFormat, and copies the entries into the User singleton. signUpInServer then creates
 * the Parse account and moves on to ConfirmCodeActivity, falling back to logging in when the
 * number is already registered.
 */
package com.cyvolia.utracdriver.signup.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Screen state lives in instance fields declared at the end of the class. internationalFormat is
 * written only by validation and read when the confirmation screen is started, so validation has
 * to succeed before any sign-up step runs.
 */
public class RegisterActivity extends EchosAppCompatActivity {


    /**
     * True when the launching intent carries "from_settings". It hides the skip button and, after
     * a successful sign-up, makes the screen return to the previous one instead of logging in and
     * opening code confirmation.
     */
    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = findViewById(R.id.register_tool_bar);
        setSupportActionBar(toolbar);
        // The link to the login screen always passes type "Driver" and finishes this activity, so
        // Back from login does not return here.
        findViewById(R.id.textView50).setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("type", "Driver");
            startActivity(intent);
            finish();
        });
        nameText = findViewById(R.id.name);
        // The country saved in config preferences selects the CountryProfile, which supplies the
        // dropdown's phone codes and the name shown in selectedCountry.
        SharedPreferences preferences = ConfigPreferences.getPreferences(this);
        this.country = ConfigPreferences.getString(preferences, "Country");
        this.countryProfile = CountryProfile.getInstance(this, country);
        this.countryCode = findViewById(R.id.register_country_code);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, getKeys());
        // The first phone key of the profile is the default code; getKeys lists the codes in the
        // same order, so it also heads the dropdown.
        this.countryCode.setText(this.countryProfile.getPhoneKey().get(0).getCode());
        this.countryCode.setAdapter(adapter);
        // With one code or none there is nothing to choose, so the field is disabled.
        if (getKeys().size() <= 1) {
            countryCode.setEnabled(false);
        }
        // The field is made non-focusable further down, so a tap opens the suggestion list
        // directly instead of the keyboard.
        this.countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryCode.showDropDown();
            }
        });
        this.phoneNumber = findViewById(R.id.register_number);
        this.countriesRecyclerView = findViewById(R.id.register_countries_recycler_view);
        this.countrySelectLayout = findViewById(R.id.country_select);
        this.edtSearch = findViewById(R.id.input_search);
        this.crossPanel = findViewById(R.id.register_action_bar_cross_panel);
        this.selectedCountry = findViewById(R.id.selected_country);
        this.selectedCountry.setText(this.countryProfile.getName());
        this.skipButton = findViewById(R.id.skip_button);
        this.loadLayout = findViewById(R.id.load_layout);
        // This replaces the "Driver" default with the intent extra, and getStringExtra gives null
        // when the extra is absent. With a null type the skip button stays visible unless
        // fromSettings is set, and no user type is recorded at sign-up.
        userType = getIntent().getStringExtra("type");
        if (userType != null) {
            if (!userType.equals("Buyer")) {
                skipButton.setVisibility(View.GONE);
            }
        }
        this.fromSettings = getIntent().getBooleanExtra("from_settings", false);
        setTextFont();
        setupCountries();
        // The country list starts collapsed, at zero height scaled from the pivot dimension.
        // closeSpinnerLayout animates back to this state, and its visibility is what doneRegister
        // and onBackPressed test.
        countrySelectLayout.setPivotY(getResources().getDimension(R.dimen.register_list_pivot));
        countrySelectLayout.setScaleY(0);
        countryCode.setFocusable(false);
        if (fromSettings)
            skipButton.setVisibility(View.GONE);
        // Runs last, after every view and pd-related field is ready, because its callbacks show
        // dialogs and write to these views.
        loadConfigurations();
    }


    /**
     * Shows a loading dialog, then chains two background calls: the Parse config fetch, and inside
     * its callback the "getMainCategories" cloud function. Settings are stored only when both
     * succeed. An invalid session token while a user is logged in leads to logout and a fresh
     * attempt. Any other error only shows the welcome error and leaves the screen as it is. With
     * no connection, the retry dialog is shown instead.
     */
    public void loadConfigurations() {
        showProgressDialog("Loading");
        if (checkInternetConnection()) {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig config, ParseException e) {
                    if (e == null) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        // The cloud function takes no parameters, so an empty map is sent.
                        ParseCloud.callFunctionInBackground("getMainCategories", hashMap, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object response, ParseException e) {
                                if (e == null) {
                                    // The function result is treated as a list of ParseObjects,
                                    // one per main category.
                                    ArrayList<ParseObject> parseObjects = (ArrayList<ParseObject>) response;
                                    SharedPreferences.Editor editor = ConfigPreferences.getPreferencesEditor(RegisterActivity.this);
                                    ConfigPreferences.setString(editor, "PRIVACY", config.getString("privacy"));
                                    ConfigPreferences.setString(editor, "TERMS", config.getString("terms"));
                                    ConfigPreferences.setString(editor, "ABOUT", config.getString("about"));
                                    ConfigPreferences.setString(editor, "CONTACT_US", config.getString("contact_us"));
                                    ConfigPreferences.setString(editor, "directions_location_lat", config.getString("directions_location_lat"));
                                    ConfigPreferences.setString(editor, "directions_location_long", config.getString("directions_location_long"));

                                    ConfigPreferences.setString(editor, "BUYER_ORDER_TERMS", config.getString("buyerorderterms"));
                                    ConfigPreferences.setBoolean(editor, "ALLOW_P2P", config.getBoolean("allowp2p", false));
                                    ConfigPreferences.setBoolean(editor, "ALLOW_LATER", config.getBoolean("allowlater", false));
                                    ConfigPreferences.setBoolean(editor, "DRAW_ROUTE", config.getBoolean("draw_route", false));
                                    // Each numeric setting has a fallback used when the key is
                                    // missing from the config. For example, TIME_LIMIT_MAP becomes
                                    // 15 and REHAIL_INTERVAL 120.
                                    ConfigPreferences.setInt(editor, "TIME_LIMIT_MAP", config.getInt("time_limit_map", 15));
                                    ConfigPreferences.setInt(editor, "TIME_LIMIT_ETA", config.getInt("time_limit_eta", 60));
                                    ConfigPreferences.setInt(editor, "DISTANCE_LIMIT", config.getInt("distance_limit", 20));
                                    ConfigPreferences.setInt(editor, "LOCATION_ACCURACY", config.getInt("location_accuracy_android", 50));
                                    ConfigPreferences.setInt(editor, "LOCATION_DISTANCE_IDLE", config.getInt("location_distance_idle", 10));
                                    ConfigPreferences.setInt(editor, "LOCATION_DISTANCE_WITH_ORDER", config.getInt("location_distance_with_order", 5));
                                    ConfigPreferences.setInt(editor, "LOCATION_TO_SERVER_IDLE_LIMIT", config.getInt("location_to_server_idle_limit", 30));
                                    ConfigPreferences.setInt(editor, "REHAIL_INTERVAL", config.getInt("rehail_interval", 120));

                                    // Categories keep the order returned by the function; each one
                                    // is stored as its object id plus its "category" string.
                                    ArrayList<MainCategory> categories = new ArrayList<>();
                                    for (int i = 0; i < parseObjects.size(); i++) {
                                        String id = parseObjects.get(i).getObjectId();
                                        String category = parseObjects.get(i).getString("category");
                                        categories.add(new MainCategory(id, category));
                                    }
                                    ConfigPreferences.setMainCategories(editor, "MAIN_CATEGORIES", categories);

                                    ArrayList<Fee> fees = new ArrayList<>();
                                    JSONObject feeObject = config.getJSONObject("fee");
                                    Iterator<?> iterator = feeObject.keys();
                                    List<String> keys = new ArrayList<>();
                                    while (iterator.hasNext()) {
                                        keys.add((String) iterator.next());
                                    }
                                    // Fee keys are sorted as strings before the fees are stored,
                                    // so keys "b", "a10" and "a2" are saved in the order "a10",
                                    // "a2", "b". Numeric parts do not sort numerically.
                                    Collections.sort(keys);
                                    for (int i = 0; i < keys.size(); i++) {
                                        // A value that cannot be read as a double is logged and
                                        // skipped; the remaining fees are still stored.
                                        try {
                                            String key = keys.get(i);
                                            double value = feeObject.getDouble(key);
                                            fees.add(new Fee(key, value));
                                        } catch (JSONException exception) {
                                            Log.d("reached", exception.getMessage());
                                        }
                                    }
                                    ConfigPreferences.setFees(editor, "FEES", fees);

                                    ArrayList<Fee> buyerFees = new ArrayList<>();
                                    JSONObject buyerfeeObject = config.getJSONObject("feebuyer");
                                    // Buyer fees are not sorted; they are stored in the order the
                                    // JSON object's key iterator returns.
                                    Iterator<?> buyerfeeIterator = buyerfeeObject.keys();
                                    while (buyerfeeIterator.hasNext()) {
                                        try {
                                            String key = (String) buyerfeeIterator.next();
                                            double value = buyerfeeObject.getDouble(key);
                                            buyerFees.add(new Fee(key, value));
                                        } catch (JSONException exception) {
                                            Log.d("reached", exception.getMessage());
                                        }
                                    }
                                    ConfigPreferences.setFees(editor, "BUYER_FEES", buyerFees);

                                    // Each delivery-time key is a label, and its value is read as
                                    // whole minutes. Entries that fail getInt are logged and
                                    // dropped.
                                    ArrayList<DeliveryTime> deliveryTimes = new ArrayList<>();
                                    JSONObject deliveryTimesObject = config.getJSONObject("deliverytimes");
                                    Iterator<?> deliveryIterator = deliveryTimesObject.keys();
                                    while (deliveryIterator.hasNext()) {
                                        try {
                                            String deliveryTimeParse = (String) deliveryIterator.next();
                                            int minutes = deliveryTimesObject.getInt(deliveryTimeParse);
                                            deliveryTimes.add(new DeliveryTime(deliveryTimeParse, minutes));
                                        } catch (JSONException exception) {
                                            Log.d("reached", exception.getMessage());
                                        }
                                    }
                                    ConfigPreferences.setDeliveryTimes(editor, "DELIVERY_TIMES", deliveryTimes);
                                    // All settings are committed in a single save, so nothing from
                                    // this load is persisted if an earlier step throws.
                                    ConfigPreferences.save(editor);
                                    // The mandatory check comes first. With mandatory 42 and
                                    // optional 45, version code 40 gets the mandatory dialog, 43
                                    // gets the optional one and 45 gets neither.
                                    hideProgressDialog(); int mandatoryVersion = config.getInt("android_driver_version_mandatory");
                                    int optionalVersion = config.getInt("android_driver_version_optional");

                                    try {
                                        int appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                                        if (appVersionCode < mandatoryVersion) {
                                            showMandatoryDialog();
                                        } else if (appVersionCode < optionalVersion) {
                                            showOptionalDialog();
                                        }
                                    } catch (PackageManager.NameNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    ParseErrors.showWelcomeError(RegisterActivity.this, e);
                                    hideProgressDialog();
                                    // Only an invalid session with a cached Parse user triggers
                                    // recovery. The user is logged out; then either the stored
                                    // credentials are missing and cleared before a retry, or they
                                    // are used to log back in before a retry.
                                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && ParseUser.getCurrentUser() != null) {
                                        ParseUser.logOut();
                                        final User localUser = UserPreferences.getLoggedInUser(RegisterActivity.this);
                                        if (localUser == null || localUser.getUsername() == null || localUser.getPassword() == null) {
                                            UserPreferences.removeLoggedInUser(RegisterActivity.this);
                                            loadConfigurations();
                                        } else {
                                            ParseUser.logInInBackground(localUser.getUsername(), localUser.getPassword(), new LogInCallback() {
                                                @Override
                                                public void done(ParseUser parseUser, ParseException e) {
                                                    // The retry runs whatever the login result is, so a
                                                    // failed re-login still reloads the configuration.
                                                    loadConfigurations();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // Same error handling as the category-call failure, applied when the
                        // config fetch itself fails.
                        ParseErrors.showWelcomeError(RegisterActivity.this, e);
                        hideProgressDialog();
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && ParseUser.getCurrentUser() != null) {
                            ParseUser.logOut();
                            final User localUser = UserPreferences.getLoggedInUser(RegisterActivity.this);
                            if (localUser == null || localUser.getUsername() == null || localUser.getPassword() == null) {
                                UserPreferences.removeLoggedInUser(RegisterActivity.this);
                                loadConfigurations();
                            } else {
                                ParseUser.logInInBackground(localUser.getUsername(), localUser.getPassword(), new LogInCallback() {
                                    @Override
                                    public void done(ParseUser parseUser, ParseException e) {
                                        loadConfigurations();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } else {
            // Without a connection, the user must choose between retrying and quitting.
            hideProgressDialog();
            showNoInternetDialog();
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside or by Back, so the screen only continues
     * through Retry, which reruns loadConfigurations, or Quit, which finishes the activity.
     */
    private void showNoInternetDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.no_internet_connection_title)
                .setMessage(R.string.no_internet_connection_message)
                .setPositiveButton(R.string.retry, (dialogInterface, i) -> loadConfigurations())
                .setNegativeButton(R.string.quit, (dialogInterface, i) -> finish())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Reports a connection only when an active network exists, is available and is connected. If
     * the system service is missing it returns true, so the fetch is attempted anyway.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            return !((manager.getActiveNetworkInfo() == null || !manager.getActiveNetworkInfo().isAvailable()) || !manager.getActiveNetworkInfo().isConnected());
        }
        return true;
    }

    /**
     * Update opens the app's store page and closes this screen; Skip only dismisses the dialog and
     * leaves registration usable.
     */
    private void showOptionalDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_optional_message)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyvolia.utracdriver")));
                    finish();
                })
                .setNegativeButton(R.string.skip, (dialog, which) -> {
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Both buttons finish the activity and the dialog is non-cancelable, so an outdated install
     * cannot reach the form.
     */
    private void showMandatoryDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_mandatory_message)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyvolia.utracdriver")));
                    finish();
                })
                .setCancelable(false)
                .setNegativeButton(R.string.quit, (dialogInterface, i) -> finish())
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Returns the profile's phone codes in profile order; the result feeds the dropdown adapter
     * and the single-code check in onCreate.
     */
    private ArrayList<String> getKeys() {
        ArrayList<String> strings = new ArrayList<>();
        for (PhoneKey key : this.countryProfile.getPhoneKey()) {
            strings.add(key.getCode());
        }
        return strings;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard request for the phone field is posted to the view's queue and runs 200 ms
        // after resume, not inline.
        phoneNumber.postDelayed(() -> {
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(phoneNumber, 0);
        }, 200);
    }

    /**
     * The adapter receives the countryObjects list held by this activity. Each change to the
     * search text is lowercased with the default locale and passed to the adapter's filter.
     */
    private void setupCountries() {
        this.countriesRecyclerView.setHasFixedSize(true);
        this.countriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.mAdapter = new RegisterActivityCountriesRecyclerViewAdapter(this, countryObjects);
        this.countriesRecyclerView.setAdapter(mAdapter);
        this.edtSearch.addTextChangedListener(new TextWatcher() {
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
     * Layout click handler; clearing the field fires the text watcher, which filters with an empty
     * string.
     */
    public void clearSearch(View v) {
        edtSearch.setText("");
    }

    private void createUser() {
        // The load layout is made visible before signing up and is hidden again only on the
        // failure paths.
        this.loadLayout.setVisibility(View.VISIBLE);
        this.signUpInServer();
    }

    private void signUpInServer() {
        showProgressDialog(null);
        final HashMap<String, String> map = new HashMap<>();
        map.put("email", User.getInstance().getNum() + "@mail.example");
        map.put("userid", User.getInstance().getNum());
        if (userType != null) {
            User.getInstance().setUserType(userType);
            map.put("userrole", userType);
        }
        map.put("password", User.getInstance().getNum());
        map.put("phoneNumber", User.getInstance().getNum());
        // Email, username and password all derive from the number doneRegister stored with spaces
        // removed. Later logins in this class pass that same number as both username and password.
        final ParseUser parseUser = new ParseUser();
        parseUser.setEmail(User.getInstance().getNum() + "@mail.example");
        parseUser.setUsername(User.getInstance().getNum());
        parseUser.setPassword(User.getInstance().getNum());
        // Every new account starts as "Driver"; after login, a non-null userType overwrites it and
        // is saved together with the nickname.
        parseUser.put("type", "Driver");
        parseUser.put("phone", User.getInstance().getNum());
        parseUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Outside the settings flow, the new account is logged in straight away with
                    // the number as both username and password.
                    if (!fromSettings) {
                        ParseUser.logInInBackground(User.getInstance().getNum(), User.getInstance().getNum(), new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser1, ParseException e) {
                                hideProgressDialog();
                                // A non-null user means the login succeeded; on failure the
                                // exception explains why.
                                if (parseUser1 != null) {
                                    if (userType != null) {
                                        User.getInstance().setUserType(userType);
                                        parseUser.put("type", userType);
                                        parseUser.put("nickname", User.getInstance().getNickname());
                                        // Keeps a lowercase copy of the nickname next to the
                                        // original, in a separate field.
                                        parseUser.put("nickname_search", User.getInstance().getNickname().toLowerCase());
                                        parseUser.saveInBackground();
                                    }
                                    // Creates a UserRelatedPhoneNumbers record that links this
                                    // number to the new user and marks it as the default. Its save
                                    // result is ignored, and navigation does not wait for it.
                                    ParseObject object = new ParseObject("UserRelatedPhoneNumbers");
                                    object.put("phonenumber", User.getInstance().getNum());
                                    object.getRelation("user").add(parseUser);
                                    object.put("default", true);
                                    object.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                        }
                                    });
                                    // The User is stored locally here. loadConfigurations later
                                    // reads these stored credentials to log back in after an
                                    // invalid session.
                                    UserPreferences.setLoggedInUser(RegisterActivity.this, User.getInstance());
                                    Intent intent = new Intent(RegisterActivity.this, ConfirmCodeActivity.class);
                                    intent.putExtra("type", userType);
                                    // The confirmation screen receives the formatted international
                                    // number, spaces included, not the normalized one used as the
                                    // username.
                                    intent.putExtra("num", internationalFormat);
                                    Crashlytics.setUserName(internationalFormat);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Log.d("reached", e.getMessage());
                                    showAlert(R.string.connection_error_title, R.string.connection_error_message, e.getLocalizedMessage());
                                    loadLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // From settings the sign-up simply ends. Calling the superclass's back
                        // handling bypasses this class's override, which would otherwise close the
                        // country list first.
                        hideProgressDialog();
                        RegisterActivity.super.onBackPressed();
                    }
                } else {
                    // The server message is read from a JSON body; a message that is not JSON, or
                    // that lacks "message", gives an empty string in the alert.
                    String errorStr = getMessageFromJson(e.getMessage());
                    // A taken username means the number is already registered, so the flow
                    // switches to logging into that account.
                    if (e.getCode() == ParseException.USERNAME_TAKEN) {
                        showMigrationDialog();
                    } else if (e.getCode() == 2001) {
                        hideProgressDialog();
                        showAlert(R.string.connection_error_title, R.string.connection_error_message, errorStr);
                        loadLayout.setVisibility(View.GONE);
                    } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        hideProgressDialog();
                        if (ParseUser.getCurrentUser() != null) {
                            ParseUser.logOut();
                            UserPreferences.removeLoggedInUser(RegisterActivity.this);
                        } else {
                            UserPreferences.removeLoggedInUser(RegisterActivity.this);
                        }
                        doneRegister(null);
                    } else {
                        hideProgressDialog();
                        showAlert(R.string.connection_error_title, R.string.connection_error_message, errorStr);
                        loadLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void showMigrationDialog() {
        // Despite its name, this method shows no dialog. It logs into the existing account with
        // the number as both credentials and, on success, moves straight on to code confirmation.
        ParseUser.logInInBackground(User.getInstance().getNum(), User.getInstance().getNum(), new LogInCallback() {
            @Override
            public void done(ParseUser parseUser1, ParseException e) {
                if (parseUser1 != null) {
                    // Only a Buyer registration is blocked, and only when the existing account is
                    // a Driver that is active or has a balance above zero. Every other existing
                    // account is reused as is.
                    if ("Buyer".equals(userType)) {
                        if ("Driver".equals(parseUser1.getString("type"))) {
                            if (parseUser1.getBoolean("active") || parseUser1.getInt("balance") > 0) {
                                Toast.makeText(RegisterActivity.this, "Error! This mobile Number exists as driver!", Toast.LENGTH_LONG).show();
                                hideProgressDialog();
                                loadLayout.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }
                    UserPreferences.setLoggedInUser(RegisterActivity.this, User.getInstance());
                    sendSMS();
                } else {
                    // A failed login hides the progress and load layers and only logs the error;
                    // the user stays on the form.
                    hideProgressDialog();
                    Log.d("reached", e.getMessage());
                    loadLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Opens ConfirmCodeActivity with the user type and the formatted international number, then
     * finishes this screen. No SMS is sent from this method itself.
     */
    private void sendSMS() {
        Intent intent = new Intent(this, ConfirmCodeActivity.class);
        intent.putExtra("type", userType);
        intent.putExtra("num", internationalFormat);
        startActivity(intent);
        finish();
        loadLayout.setVisibility(View.GONE);
        Log.d("reached", "e == null");
    }

    /**
     * Returns the "message" field of a JSON string, or an empty string when parsing fails or the
     * field is missing.
     */
    private String getMessageFromJson(String jsonString) {
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            message = jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    public void doneRegister(View button) {
        // button is null when retrying after an invalid session
        if (button != null) button.setClickable(false);
        // The submit button has two roles. While the country list is not GONE it only confirms the
        // country choice, and a list still animating closed counts as open.
        if (this.countrySelectLayout.getVisibility() == View.GONE) {
            showProgressDialog(null);
            // The checks run in order: a country name is present, the number is valid for the
            // chosen code, and the name is not empty. Each failure hides the progress dialog and
            // shows its own alert.
            if (this.selectedCountry.getText().toString().length() != 0) {
                try {
                    if (validateUsing_libphonenumber(this.countryCode.getText().toString(), this.phoneNumber.getText().toString())) {
                        if (!this.nameText.getText().toString().isEmpty()) {
                            User.getInstance().setCountry(this.selectedCountry.getText().toString());
                            User.getInstance().setCountryCode(this.countryCode.getText().toString());
                            // Only whitespace is removed from the international form, so "+44 20
                            // 7946 0000" becomes "+442079460000". This value serves as number,
                            // username and password.
                            User.getInstance().setNum(internationalFormat.replaceAll("\\s", ""));
                            User.getInstance().setUsername(internationalFormat.replaceAll("\\s", ""));
                            User.getInstance().setPassword(internationalFormat.replaceAll("\\s", ""));
                            User.getInstance().setNickname(nameText.getText().toString());
                            if (isNetworkAvailable()) {
                                // The dialog opened above is dismissed first because
                                // signUpInServer opens its own.
                                hideProgressDialog();
                                createUser();
                                // The load layout covers the form until the sign-up fails or the screen closes.
                                if (button != null) button.setClickable(true);
                            } else {
                                hideProgressDialog();
                                showAlert(R.string.no_internet_connection_title, R.string.no_internet_connection_message, "");
                                if (button != null) button.setClickable(true);
                            }
                        } else {
                            hideProgressDialog();
                            showAlert(R.string.invalid_name, R.string.invalid_name_message, "");
                            if (button != null) button.setClickable(true);
                        }
                    } else {
                        hideProgressDialog();
                        showAlert(R.string.invalid_phone_number_title, R.string.invalid_phone_number_message, "");
                        if (button != null) button.setClickable(true);
                    }
                } catch (NullPointerException e2) {
                    hideProgressDialog();
                    showAlert(R.string.invalid_phone_number_title, R.string.invalid_phone_number_message, "");
                    if (button != null) button.setClickable(true);
                }
            } else {
                hideProgressDialog();
                showAlert(R.string.country_was_not_selected_title, R.string.country_was_not_selected_message, "");
                if (button != null) button.setClickable(true);
            }
        } else {
            doneSelectCountry();
            if (button != null) button.setClickable(true);
        }
    }

    /**
     * The list closes first. The displayed country and code change only when the adapter reports a
     * non-empty selected name; otherwise the previous values stay.
     */
    public void doneSelectCountry() {
        closeSpinnerLayout(null);
        if (this.mAdapter.getCountryName().length() > 0) {
            this.selectedCountry.setText(this.mAdapter.getCountryName());
            this.countryCode.setText(this.mAdapter.getCountryCode());
        }
    }

    public void closeSpinnerLayout(View closeButton) {
        // Visibility becomes GONE only when the 250 ms collapse ends. Until then the list still
        // counts as open for doneRegister and onBackPressed.
        this.crossPanel.setVisibility(View.INVISIBLE);
        this.countrySelectLayout.animate().scaleY(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                countrySelectLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resolves the region from the code field and parses the number against it. On success it
     * stores the INTERNATIONAL format in internationalFormat as a side effect. An invalid number
     * leaves the previous internationalFormat unchanged.
     */
    private boolean validateUsing_libphonenumber(String countryCode, String phNumber) {
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        String region;
        try {
            // Integer.parseInt accepts a leading '+', so "+357" gives 357 directly. The "00"
            // replacement is tried only when that parse fails.
            region = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        } catch (NumberFormatException ex) {
            String code = countryCode.replace("+", "00");
            region = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(code));
        }
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // A parse failure is printed and leaves phoneNumber null, and that null is what the
            // validity check then receives.
            phoneNumber = phoneNumberUtil.parse(phNumber, region);
        } catch (NumberParseException e) {
            System.err.println(e);
        }

        boolean isValid = phoneNumberUtil.isValidNumber(phoneNumber);
        if (isValid) {
            internationalFormat = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            return true;
        } else {
            return false;
        }
    }

    public void openCountrySelectLayout(View openCountrySelectLayout) {
    }

    @Override
    public void onBackPressed() {
        // Back collapses an open country list first, and only then leaves the screen.
        if (this.countrySelectLayout.getVisibility() == View.VISIBLE) {
            closeSpinnerLayout(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setTextFont() {
        // custom_font_semibold comes from the base activity; only the code and number fields
        // receive it.
        this.countryCode.setTypeface(custom_font_semibold);
        this.phoneNumber.setTypeface(custom_font_semibold);
    }

    private void showProgressDialog(String message) {
        // Each call creates a new dialog and overwrites pd, so hideProgressDialog dismisses only
        // the most recently shown one. A null message falls back to the loading string.
        this.pd = new ProgressDialog(this);
        this.pd.setCanceledOnTouchOutside(false);
        if (message == null) {
            this.pd.setMessage(getString(R.string.loading));
        } else {
            this.pd.setMessage(message);
        }
        this.pd.show();
    }

    private void hideProgressDialog() {
        this.pd.dismiss();
    }

    /**
     * Written only by validateUsing_libphonenumber; it is passed to the confirmation screen and
     * used as the Crashlytics user name.
     */
    private String internationalFormat;
    RecyclerView countriesRecyclerView;
    AutoCompleteTextView countryCode;
    EditText edtSearch;
    LinearLayout crossPanel;
    EditText nameText;
    EditText phoneNumber;
    ProgressDialog pd;
    private RegisterActivityCountriesRecyclerViewAdapter mAdapter;
    RelativeLayout countrySelectLayout;
    TextView selectedCountry;
    Button skipButton;
    RelativeLayout loadLayout;


    /**
     * Reassigned to the library's shared instance on each validation.
     */
    private PhoneNumberUtil phoneNumberUtil;

    String country;

    CountryProfile countryProfile;
    /**
     * The list handed to the country adapter in setupCountries.
     */
    List<CountryObject> countryObjects = new ArrayList<>();
    /**
     * The default applies only until onCreate, which replaces it with the intent's "type" extra,
     * possibly null.
     */
    String userType = "Driver";
}
