/*
 * Shows the signed-in user's profile: country name, nickname, phone number, photo, rating counts
 * and averages, and trip count. onCreate binds the views once and resolves the country profile
 * from the stored "Country" preference. onResume then fills every view from the current Parse
 * user, so the screen is refreshed each time it comes back to the foreground, for example after
 * the phone-change screen opened from the "change phone number" text closes.
 */
package com.cyvolia.utracdriver.driver.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.signup.activities.ChangePhoneNumber1;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class ProfileActivity extends AppCompatActivity {

    ImageView userImage;
    TextView nationalityText, phoneNumberText, changePhoneNumberText,nameText;
    TextView buyerRatingText,shopRatingText,numOfTripsText;
    TextView numOfBuyersText, numOfShopsText;
    ImageView userPhoto;
    RatingBar totalRating;
    // defaultCountry
    String country;
    /**
     * Set in onCreate and read by initData; onResume always runs after onCreate, so it is assigned
     * before use.
     */
    CountryProfile countryProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // Views must be bound before initData writes into them from onResume.
        initViews();

        SharedPreferences prefs = ConfigPreferences.getPreferences(this);
        country = ConfigPreferences.getString(prefs, "Country");
        // get the country profile
        countryProfile = CountryProfile.getInstance(this, country);
    }

    private void initViews() {

        userImage = findViewById(R.id.imageView38);
        nationalityText = findViewById(R.id.textView33);
        phoneNumberText = findViewById(R.id.textView35);

        changePhoneNumberText = findViewById(R.id.textView36);

        userPhoto = findViewById(R.id.imageView38);

        nameText = findViewById(R.id.textView90);

        buyerRatingText = findViewById(R.id.textView28);

        shopRatingText = findViewById(R.id.textView29);

        numOfTripsText = findViewById(R.id.textView26);

        numOfBuyersText = findViewById(R.id.textView89);

        numOfShopsText = findViewById(R.id.textView87);
        totalRating = findViewById(R.id.ratingBar3);

        // When the phone-change screen closes, onResume reloads the user, so an updated number
        // appears without extra code.
        changePhoneNumberText.setOnClickListener(view -> startActivity(new Intent(ProfileActivity.this, ChangePhoneNumber1.class)));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume keeps the displayed values in step with changes made on other
        // screens.
        initData();
    }

    private void initData() {
        // set country
        nationalityText.setText(countryProfile.getName());
        // current user
        ParseUser user = ParseUser.getCurrentUser();
        // With no signed-in user, every view keeps whatever its layout set, apart from the
        // nationality text set above.
        if (user != null) {
            // name

            String nickname = user.getString("nickname");
            // A missing or empty nickname leaves the name view unchanged rather than blanking it.
            if (nickname != null && !nickname.equals("")) {
                nameText.setText(nickname);
            }

            // phone number

            String phoneNumber = user.getUsername();
            // The Parse username is what this screen shows as the phone number.
            phoneNumberText.setText(phoneNumber);
            // user photo, shown rounded once loaded

            ParseFile file = user.getParseFile("photo");

            if (file != null) {

                String imageUrl = file.getUrl();

                // Picasso fetches the photo, scales it to 400x400 and places it in userImage; the
                // callback then swaps in a rounded copy.
                Picasso.get().
                        load(imageUrl)
                        .resize(400, 400)
                        .into(userImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Reads back the bitmap Picasso just placed so it can be wrapped
                                // in a rounded drawable.
                                Bitmap imageBitmap = ((BitmapDrawable) userImage.getDrawable()).getBitmap();
                                if (imageBitmap != null) {

                                    try {
                                        RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
                                        // A radius of half the width turns the square image into a
                                        // circle: 400 / 2 = 200.
                                        imageDrawable.setCornerRadius(imageBitmap.getWidth() / 2);
                                        userImage.setImageDrawable(imageDrawable);
                                    } catch (IllegalStateException e) {
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            }
            // rating counts
            int numOfBuyerRatings = (int)user.getDouble("numofbuyerratings");
            int numOfShopRatings = (int)user.getDouble("numofshopratings");

            double buyerRatings = user.getDouble("buyerratings");

            double shopRatings = user.getDouble("shopratings");
            numOfBuyersText.setText(numOfBuyerRatings + " " +getResources().getString(R.string.buyers));
            numOfShopsText.setText(numOfShopRatings + " " + getResources().getString(R.string.shops));
            // ratings
            // buyer rating
            buyerRatingText.setText(String.format(Locale.ENGLISH,"%.1f", buyerRatings));

            // shop rating
            shopRatingText.setText(String.format(Locale.ENGLISH,"%.1f", shopRatings));


            // A plain mean of the two averages, not weighted by rating counts: 4.0 and 5.0 give
            // 4.5.
            double totalRatings = (buyerRatings + shopRatings)/2;

            totalRating.setRating((float) totalRatings);
            // trips
            Number tripsNum = user.getNumber("num_of_trips");
            // The trip count is shown only when the field exists; Number.toString prints it as
            // stored.
            if (tripsNum != null)
             numOfTripsText.setText(tripsNum.toString());
        }
    }

    /**
     * Blank title plus an up arrow, whose click onOptionsItemSelected handles.
     */
    private void setToolbar() {

        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
