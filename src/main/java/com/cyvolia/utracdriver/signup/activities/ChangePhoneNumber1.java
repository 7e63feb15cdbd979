/*
 * Collects a new phone number, checks it against the chosen dialling code with libphonenumber, and
 * asks the Parse cloud function sendSMSToChangeNumber to send a code before opening
 * ChangePhoneNumber2. onCreate builds a CountryProfile from the country stored in preferences; its
 * phone keys fill the country-code dropdown and its name fills the selected-country label. A
 * collapsible country list, filtered by a search box, can replace that choice. doneRegister drives
 * the flow. Validation stores internationalFormat as a side effect, and sendSMS reads that field,
 * so sendSMS is only reached after a successful validation.
 */
package com.cyvolia.utracdriver.signup.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.activities.EchosAppCompatActivity;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.data.PhoneKey;
import com.cyvolia.utracdriver.main.utils.ParseErrors;
import com.cyvolia.utracdriver.signup.adapters.RegisterActivityCountriesRecyclerViewAdapter;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.CountryObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneNumber1 extends EchosAppCompatActivity{

    TextView title;
    LinearLayout checkPanel, crossPanel;
    RecyclerView countriesRecyclerView;
    RelativeLayout countrySelectLayout;
    EditText edtSearch;
    /**
     * The same list instance is handed to the adapter in setupCountries, so the adapter shows and
     * filters whatever this list holds.
     */
    List<CountryObject> countryObjects = new ArrayList<>();
    TextView selectedCountry;
    private RegisterActivityCountriesRecyclerViewAdapter mAdapter;
    private PhoneNumberUtil phoneNumberUtil;
    TextView confirmMessage;
    AutoCompleteTextView countryCode;
    EditText phoneNumber;
    CountryProfile countryProfile;
    String country;
    ProgressDialog pd;
    RelativeLayout loadLayout;
    private boolean fromSettings;
    /**
     * Holds the last valid number in libphonenumber's INTERNATIONAL format, which contains spaces.
     * Only validateUsing_libphonenumber writes it, and only on success.
     */
    private String internationalFormat;
    Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_number1);

        Toolbar toolbar = findViewById(R.id.register_tool_bar);
        setSupportActionBar(toolbar);

        SharedPreferences setPreferences = ConfigPreferences.getPreferences(this);
        this.country = ConfigPreferences.getString(setPreferences, "Country");

        this.countryProfile = CountryProfile.getInstance(this, country);

        confirmMessage = findViewById(R.id.register_confirm_message);
        this.title = findViewById(R.id.register_tool_bar_title);

        countryCode = findViewById(R.id.register_country_code);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                getKeys());

        // The profile's first phone key is preselected, so the profile needs at least one key or
        // get(0) throws.
        countryCode.setText(countryProfile.getPhoneKey().get(0).getCode());
        countryCode.setAdapter(adapter);
        // With zero or one key there is nothing to choose, so the field is disabled and only
        // multi-key countries offer the dropdown.
        if(getKeys().size() <= 1) countryCode.setEnabled(false);
        // The field is made non-focusable at the end of onCreate, so a tap opens the list of codes
        // instead of a keyboard.
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryCode.showDropDown();
            }
        });

        phoneNumber = findViewById(R.id.register_number);

        countriesRecyclerView = findViewById(R.id.register_countries_recycler_view);

        countrySelectLayout = findViewById(R.id.country_select);

        edtSearch = findViewById(R.id.input_search);

        checkPanel = findViewById(R.id.register_action_bar_check_panel);

        crossPanel = findViewById(R.id.register_action_bar_cross_panel);

        selectedCountry = findViewById(R.id.selected_country);

        this.selectedCountry.setText(countryProfile.getName());

        skipButton = findViewById(R.id.skip_button);

        loadLayout = findViewById(R.id.load_layout);

        fromSettings = getIntent().getBooleanExtra("from_settings", false);
        // Fonts are applied only after every view they touch has been looked up.
        setTextFont();
        setupCountries();
        // Pivot and zero vertical scale start the country list collapsed. closeSpinnerLayout
        // animates back to scale 0 around the same pivot.
        this.countrySelectLayout.setPivotY(getResources().getDimension(R.dimen.register_list_pivot));
        this.countrySelectLayout.setScaleY(0);
        // Keeps the code editable only through the dropdown, and leaves input focus on the number
        // field.
        countryCode.setFocusable(false);
        phoneNumber.requestFocus();
    }

    /**
     * Builds a fresh list of each PhoneKey code, in profile order, on every call. onCreate calls
     * it twice.
     */
    private ArrayList<String> getKeys(){
        ArrayList<String > codes = new ArrayList<>();
        for (PhoneKey phoneKey : countryProfile.getPhoneKey()){
            codes.add(phoneKey.getCode());
        }
        return codes;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is requested 200 ms after resume, for the number field that took focus in
        // onCreate.
        this.phoneNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(phoneNumber,0);
            }
        }, 200);
    }

    private void setupCountries() {

        // A fixed size lets the RecyclerView skip re-measuring itself when filtering changes the
        // adapter's contents.
        countriesRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        countriesRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new RegisterActivityCountriesRecyclerViewAdapter(this, countryObjects);
        countriesRecyclerView.setAdapter(mAdapter);

        // filter the country list as the search text changes
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current search text, lowercased in the default locale, is passed on
                // every change. After clearSearch this is "", which resets the filter.
                String text = edtSearch.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.filter(text);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void openCountrySelectLayout(View view) {
    }

    /**
     * Setting empty text fires the TextWatcher, so the list is refiltered with "".
     */
    public void clearSearch(View view) {
        this.edtSearch.setText("");
    }

    private void sendSMS() {
        // Only whitespace is removed. For example, "+44 20 1234 5678" becomes "+442012345678".
        String num = this.internationalFormat.replaceAll("\\s","");
        Log.d("reached","sendSMS");
        showProgressDialog(null);
        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNumber", num);

        ParseCloud.callFunctionInBackground("sendSMSToChangeNumber", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // The dialog is dismissed before either outcome is handled.
                hideProgressDialog();
                if (e == null) {
                    Intent intent = new Intent(ChangePhoneNumber1.this, ChangePhoneNumber2.class);
                    // The whitespace-free number goes to the next step as the "num" extra.
                    intent.putExtra("num", num);
                    startActivity(intent);
                    finish();
                    loadLayout.setVisibility(View.GONE);
                    checkPanel.setClickable(true);
                } else {
                    // A failure with a message is shown twice: once as a toast and once through
                    // ParseErrors.showError.
                    if(e.getMessage() != null) {
                        Toast.makeText(ChangePhoneNumber1.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    loadLayout.setVisibility(View.GONE);
                    checkPanel.setClickable(true);
                    ParseErrors.showError(ChangePhoneNumber1.this, e);
                }
            }
        });
    }

    /**
     * Returns the "message" string of a JSON object. It returns "" if the text isn't valid JSON or
     * has no "message" key, because getString throws JSONException in both cases.
     */
    private String getMessageFromJson(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Handles the check action. It either confirms a pick from the open country list or validates
     * and submits the number. The tapped view is disabled at once to block double taps, and every
     * path that doesn't reach sendSMS enables it again.
     */
    public void doneRegister(final View view) {
        view.setClickable(false);
        // A list that is not GONE counts as open. This includes the 250 ms closing animation,
        // during which a tap confirms the country instead of submitting.
        if(countrySelectLayout.getVisibility() == View.GONE) {
            showProgressDialog(null);
            // An empty country label means no country has been chosen.
            if(selectedCountry.getText().toString().length() != 0){
                try{
                    if(validateUsing_libphonenumber(countryCode.getText().toString(), phoneNumber.getText().toString())) {
                        if (isNetworkAvailable()) {
                            // The dialog shown above is closed before sendSMS opens its own.
                            hideProgressDialog();
                            sendSMS();
                        } else {
                            hideProgressDialog();
                            showAlert(R.string.no_internet_connection_title, R.string.no_internet_connection_message, "");
                            view.setClickable(true);
                        }
                    }else{
                        hideProgressDialog();
                        showAlert(R.string.invalid_phone_number_title, R.string.invalid_phone_number_message, "");
                        view.setClickable(true);
                    }
                }catch (NullPointerException e){
                    hideProgressDialog();
                    showAlert(R.string.invalid_phone_number_title, R.string.invalid_phone_number_message, "");
                    view.setClickable(true);
                }
            }else{
                hideProgressDialog();
                showAlert(R.string.country_was_not_selected_title, R.string.country_was_not_selected_message, "");
                view.setClickable(true);
            }
        } else {
            doneSelectCountry();
            view.setClickable(true);
        }
    }

    /**
     * Closes the list first. Name and code are copied only when the adapter reports a non-empty
     * selection, so closing without a pick keeps the previous country.
     */
    public void doneSelectCountry() {
        closeSpinnerLayout(null);

        //check if there a selected country to throw to the textview
        if (mAdapter.getCountryName().length() > 0) {
            selectedCountry.setText(mAdapter.getCountryName());
            countryCode.setText(mAdapter.getCountryCode());
        }
    }

    public void closeSpinnerLayout(View view) {
        crossPanel.setVisibility(View.INVISIBLE);
        // Visibility becomes GONE only when the animation ends, not when it starts.
        this.countrySelectLayout.animate().scaleY(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                countrySelectLayout.setVisibility(View.GONE);
            }
        });
        title.setText(getResources().getText(R.string.mobile_number));
    }

    /**
     * Maps the dialling code to a region, parses the number against it, and reports validity. For
     * example, code "44" gives region "GB". If the code text doesn't parse as an int, it is
     * retried with "+" replaced by "00".
     */
    private boolean validateUsing_libphonenumber(String countryCode, String phNumber) {
        String regionCode;
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            regionCode = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        }catch (NumberFormatException e) {
            String phoneCodeWithoutPlus = countryCode.replace("+", "00");
            regionCode = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(phoneCodeWithoutPlus));
        }
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // The region is the default for numbers typed without a leading "+". A national-format
            // number is read as belonging to the selected country.
            phoneNumber = phoneNumberUtil.parse(phNumber, regionCode);
        } catch (NumberParseException e)
        {
            System.err.println(e);
        }

        // A false result leaves internationalFormat holding whatever an earlier successful call
        // stored.
        boolean isValid = phoneNumberUtil.isValidNumber(phoneNumber);
        if (isValid)
        {
            internationalFormat = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // When the country list is showing, back closes it instead of leaving the screen.
        if (countrySelectLayout.getVisibility() == View.VISIBLE) {
            closeSpinnerLayout(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setTextFont() {
        title.setTypeface(custom_font_medium);
        confirmMessage.setTypeface(custom_font_semibold);
        confirmMessage.setTypeface(custom_font_semibold);
        countryCode.setTypeface(custom_font_semibold);
        phoneNumber.setTypeface(custom_font_semibold);
    }

    private void showProgressDialog(String message){
        // Each call creates a new dialog. hideProgressDialog dismisses only the most recent one and
        // must follow a call to this method.
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        // A null message falls back to the literal "loading".
        if (message == null){
            pd.setMessage("loading");
        }else{
            pd.setMessage(message);
        }
        pd.show();
    }

    private void hideProgressDialog(){
        pd.dismiss();
    }
}
