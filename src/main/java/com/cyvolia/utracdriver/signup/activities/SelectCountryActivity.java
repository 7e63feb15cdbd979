/*
 * Lets the user pick one of three countries and then sets up the app for that country. Each
 * country view carries a Boolean tag that records whether it is selected. A click on one country
 * sets its tag to true and gives it the filled background and white text. The same click resets
 * the other two to the white background, black text and a false tag, and shows the done button if
 * it was GONE. Pressing done reads the tags in a fixed order, initializes the App for the chosen
 * country and saves it under the "Country" preference. It then opens WelcomeActivity with type
 * "Driver" and finishes this screen.
 */
package com.cyvolia.utracdriver.signup.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SelectCountryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Country views found by id in onCreate; their tags hold the selection state.
     */
    View jordanButton, turkeyButton, palestineButton;
    TextView jordanText, turkeyText, palestineText;
    FloatingActionButton doneButton;
    /**
     * Obtained only when done is pressed and committed by ConfigPreferences.save.
     */
    SharedPreferences.Editor editor;
    App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        app = (App) getApplication();
        jordanButton = findViewById(R.id.view32);
        turkeyButton = findViewById(R.id.view33);
        palestineButton = findViewById(R.id.view34);
        jordanText = findViewById(R.id.textView4);
        turkeyText = findViewById(R.id.textView5);
        palestineText = findViewById(R.id.textView6);
        doneButton = findViewById(R.id.floatingActionButton);

        // Starting every tag at false ensures the Boolean casts in the done case never meet a null
        // tag.
        jordanButton.setTag(false);
        turkeyButton.setTag(false);
        palestineButton.setTag(false);

        jordanButton.setOnClickListener(this);
        turkeyButton.setOnClickListener(this);
        palestineButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {

        // The three country cases differ only in which view is highlighted. After any of them
        // exactly one tag is true.
        switch (view.getId()) {
            case R.id.view32:

                jordanButton.setBackgroundResource(R.drawable.button_country_bg);
                jordanText.setTextColor(ContextCompat.getColor(this, R.color.white));
                jordanButton.setTag(true);

                palestineButton.setBackgroundResource(R.drawable.button_country_bg_white);
                palestineText.setTextColor(ContextCompat.getColor(this, R.color.black));
                palestineButton.setTag(false);

                turkeyButton.setBackgroundResource(R.drawable.button_country_bg_white);
                turkeyText.setTextColor(ContextCompat.getColor(this, R.color.black));
                turkeyButton.setTag(false);

                // The done button appears on the first selection and stays visible afterwards.
                if (doneButton.getVisibility() == View.GONE)
                    doneButton.setVisibility(View.VISIBLE);

                break;
            case R.id.view33:

                jordanButton.setBackgroundResource(R.drawable.button_country_bg_white);
                jordanText.setTextColor(ContextCompat.getColor(this, R.color.black));
                jordanButton.setTag(false);

                palestineButton.setBackgroundResource(R.drawable.button_country_bg_white);
                palestineText.setTextColor(ContextCompat.getColor(this, R.color.black));
                palestineButton.setTag(false);

                turkeyButton.setBackgroundResource(R.drawable.button_country_bg);
                turkeyText.setTextColor(ContextCompat.getColor(this, R.color.white));
                turkeyButton.setTag(true);

                if (doneButton.getVisibility() == View.GONE)
                    doneButton.setVisibility(View.VISIBLE);

                break;
            case R.id.view34:

                jordanButton.setBackgroundResource(R.drawable.button_country_bg_white);
                jordanText.setTextColor(ContextCompat.getColor(this, R.color.black));
                jordanButton.setTag(false);

                palestineButton.setBackgroundResource(R.drawable.button_country_bg);
                palestineText.setTextColor(ContextCompat.getColor(this, R.color.white));
                palestineButton.setTag(true);

                turkeyButton.setBackgroundResource(R.drawable.button_country_bg_white);
                turkeyText.setTextColor(ContextCompat.getColor(this, R.color.black));
                turkeyButton.setTag(false);
                if (doneButton.getVisibility() == View.GONE)
                    doneButton.setVisibility(View.VISIBLE);


                break;

            case R.id.floatingActionButton:
                Intent intent = new Intent(SelectCountryActivity.this, WelcomeActivity.class);
                intent.putExtra("type", "Driver");

                // Jordan is checked first, then Turkey, then Palestine, and the first true tag
                // wins. If no country was selected, no initialization happens, but the editor is
                // still saved and WelcomeActivity still opens.
                editor = ConfigPreferences.getPreferencesEditor(SelectCountryActivity.this);

                if ((Boolean) jordanButton.getTag()) {

                    app.initializeApp("jordan");
                    ConfigPreferences.setString(editor, "Country", "jordan");

                } else if ((Boolean) turkeyButton.getTag()) {

                    app.initializeApp("turkey");
                    ConfigPreferences.setString(editor, "Country", "turkey");

                } else if ((Boolean) palestineButton.getTag()) {

                    app.initializeApp("palestine");
                    ConfigPreferences.setString(editor, "Country", "palestine");

                }

                // The country choice is saved before WelcomeActivity starts.
                ConfigPreferences.save(editor);
                startActivity(intent);
                finish();
                break;
        }


    }
}
