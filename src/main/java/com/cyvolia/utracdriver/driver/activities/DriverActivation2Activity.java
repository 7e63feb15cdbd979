package com.cyvolia.utracdriver.driver.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvolia.utracdriver.R;
import com.parse.ParseUser;

/**
 * The screen a driver with car details waits on until the server marks the account active. Each
 * time it comes to the front it reloads the user and goes on to DriverTabsActivity once "active"
 * is set.
 */
public class DriverActivation2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_activation2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.fetchInBackground((object, e) -> {
                if (e == null && object.getBoolean("active") && !isFinishing()) {
                    startActivity(new Intent(this, DriverTabsActivity.class));
                    finish();
                }
            });
        }
    }
}
