/*
 * Collects a driver's vehicle details (plate, type, color, model year and a checkbox) and stores
 * them on the current Parse user before moving to DriverActivation2Activity. initViews fills the
 * two spinners from the fixed arrays and attaches a text watcher that shapes the plate input. The
 * button handler checks the plate and type, saves, and only then opens the next screen.
 */
package com.cyvolia.utracdriver.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvolia.utracdriver.R;
import com.parse.ParseUser;

public class DriverActivationActivity extends AppCompatActivity {

    EditText carNumber;
    EditText carType;
    Spinner carColor;
    Spinner carModel;
    private CheckBox prov_checkBox;
    /**
     * Spinner order follows this array, and the chosen string is saved as "carcolor" as it stands.
     */
    String [] colors ={"White","Black","Red","Brown","Blue","Yellow","Silver","Green","Champagne","Orange","Purple","Pink","Gold"};
    /**
     * Years run newest first, so a spinner left untouched saves "2020".
     */
    String [] models = {"2020","2019","2018","2017","2016","2015","2014","2013","2012","2011","2010","2009","2008","2007","2006","2005","2004","2003","2002","2001","2000","1999","1998","1997","1996","1995"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_activation);
        initViews();
    }

    private void initViews() {
        carNumber = findViewById(R.id.carNumberText);
        carType = findViewById(R.id.carTypeText);
        prov_checkBox = findViewById(R.id.checkBox);
        carColor = findViewById(R.id.carColorSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(DriverActivationActivity.this, R.layout.view_spinner, colors);
        carColor.setAdapter(adapter);

        carModel = findViewById(R.id.carModelSpinner);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(DriverActivationActivity.this, R.layout.view_spinner, models);
        carModel.setAdapter(adapter2);

        // Keeps the plate number in the form "prefix-suffix", inserting the dash after two characters
        carNumber.addTextChangedListener(new TextWatcher() {
            // True while the change only removes characters, as a backspace does.
            private boolean deleting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Backspace on "AB-" reports count 1 and after 0, so this is true.
                deleting = after == 0 && count > 0;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String data = s.toString();
                if (data.contains("-")) {
                    // Only the first two pieces survive: "AB-12-3" becomes "AB" and "12", dropping
                    // "3"; "AB-" splits to just "AB", so the second part is empty.
                    String[] array = data.split("-");
                    String firstPart = array.length > 0 ? array[0] : "";
                    String secondPart = array.length > 1 ? array[1] : "";
                    // The watcher is detached while setText runs, or the rewrite would fire this
                    // callback again and recurse.
                    carNumber.removeTextChangedListener(this);
                    carNumber.setText(firstPart + getString(R.string.dash) + secondPart);
                    // The rebuilt text can be shorter than what was typed, so the cursor is
                    // clamped to its length.
                    carNumber.setSelection(Math.min(data.length(), carNumber.getText().length()));
                    carNumber.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String data = s.toString();
                // Once two characters are typed without a dash, one is appended; a deletion appends
                // none, so backspace can erase the dash and the prefix.
                if (!deleting && data.length() >= 2 && !data.contains("-")) {
                    // Typing "AB" becomes "AB-" with the cursor placed after the dash.
                    data = data + "-";
                    carNumber.removeTextChangedListener(this);
                    carNumber.setText(data);
                    carNumber.setSelection(data.length());
                    carNumber.addTextChangedListener(this);
                }
            }
        });

        findViewById(R.id.button).setOnClickListener(view -> {
            String number = carNumber.getText().toString();
            String[] array = number.split("-");
            // Requires exactly two pieces: "AB-12" passes, while "AB-" splits to one piece and is
            // rejected.
            if (number.contains("-") && array.length == 2) {
                if (carType.getText().toString().length() > 0) {
                    ParseUser user = ParseUser.getCurrentUser();
                    // With no logged-in user nothing is stored, yet the flow still moves on to the
                    // next screen.
                    if (user != null) {
                        user.put("carplates", carNumber.getText().toString());
                        user.put("cartype", carType.getText().toString());
                        // The spinners always hold items from their adapters, so a selection
                        // exists to read.
                        user.put("carcolor", carColor.getSelectedItem().toString());
                        user.put("carmodel", carModel.getSelectedItem().toString());
                        user.put("states_driver", prov_checkBox.isChecked());
                        // The next screen opens once the save has succeeded; a failed save is shown
                        // and the form stays, so the driver can send it again.
                        user.saveInBackground(e -> {
                            if (e == null) {
                                startActivity(new Intent(this, DriverActivation2Activity.class));
                                // finishAffinity also closes the activities beneath this one in
                                // its task, so Back does not return to this form.
                                finishAffinity();
                            } else {
                                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        startActivity(new Intent(this, DriverActivation2Activity.class));
                        finishAffinity();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.empty_car_type), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Shown when the plate lacks a dash or a part after it.
                Toast.makeText(this, getString(R.string.wrong_car_number), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
