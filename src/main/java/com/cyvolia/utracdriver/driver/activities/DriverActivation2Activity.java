package com.cyvolia.utracdriver.driver.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvolia.utracdriver.R;

/**
 * The screen a driver with car details waits on until the server marks the account active; once
 * it is, WelcomeActivity takes the driver to DriverTabsActivity at the next start of the app.
 */
public class DriverActivation2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_activation2);
    }
}
