/*
 * Lets the user pick Arabic, English or Turkish and stores the choice through
 * LocaleHelper.setLocale. It then continues sign-up at RegisterActivity or, when opened with a
 * "FromSettings" extra, returns to DriverTabsActivity. Each button runs the same steps with a
 * different language code ("ar", "en", "tr").
 */
package com.cyvolia.utracdriver.signup.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.main.helpers.LocaleHelper;

public class ChooseLanguageActivity extends AppCompatActivity implements View.OnClickListener {
    View btnArabic,btnEnglish,btnTurkish;
    boolean isFromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);

        // Only the presence of the extra matters, not its value.
        if(getIntent().hasExtra("FromSettings")){
            isFromSettings = true;
        }

        btnArabic = findViewById(R.id.btnArabic);
        btnEnglish = findViewById(R.id.btnEnglish);
        btnTurkish = findViewById(R.id.btnTurkish);

        btnArabic.setOnClickListener(this);
        btnEnglish.setOnClickListener(this);
        btnTurkish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnArabic:
                LocaleHelper.setLocale(this,"ar");
                if(isFromSettings){
                    goHome();
                }else {
                    completeSignUp();
                }
                break;
            case R.id.btnEnglish:
                LocaleHelper.setLocale(this,"en");
                if(isFromSettings){
                    goHome();
                }else {
                    completeSignUp();
                }
                break;
             case R.id.btnTurkish:
                LocaleHelper.setLocale(this,"tr");
                if(isFromSettings){
                    goHome();
                }else {
                    completeSignUp();
                }
                 break;
        }
    }

    /**
     * Sign-up path: passes "Driver" as the type and finishes this screen so Back does not return
     * to it.
     */
    private void completeSignUp(){
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("type", "Driver");
        startActivity(intent);
        finish();
    }
    /**
     * Settings path: opens the main tabs screen and finishes this one.
     */
    private void goHome(){
        Intent intent = new Intent(this, DriverTabsActivity.class);
        startActivity(intent);
        finish();
    }
}
