/*
 * Shows the signed-in Parse user's profile: nickname, a round profile photo, buyer and shop rating
 * counts and averages, a combined star rating and a trip count. onCreateView inflates the layout,
 * and initViews binds the widgets before calling setUserData. setUserData reads every value from
 * ParseUser.getCurrentUser() and changes nothing when no one is signed in. Picasso loads the photo
 * asynchronously, and its success callback replaces the plain bitmap with a rounded one. Three
 * private helpers build intents for a share sheet, the language picker and a web view page.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.signup.activities.ChooseLanguageActivity;
import com.cyvolia.utracdriver.signup.activities.WebViewActivity;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class AccountFragment extends Fragment {

    ImageView userPhoto;
    TextView buyerRatingText, shopRatingText;
    RatingBar totalRating;
    TextView nameText;
    TextView numOfTripsText, numOfShopsText, numOfBuyersText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        userPhoto = view.findViewById(R.id.imageView38);
        nameText = view.findViewById(R.id.textView90);
        buyerRatingText = view.findViewById(R.id.textView28);
        shopRatingText = view.findViewById(R.id.textView29);
        numOfTripsText = view.findViewById(R.id.textView26);
        numOfBuyersText = view.findViewById(R.id.textView89);
        numOfShopsText = view.findViewById(R.id.textView87);
        totalRating = view.findViewById(R.id.ratingBar3);

        // This call must follow all the findViewById calls above, because setUserData writes into
        // each of these fields.
        setUserData();
    }

    /**
     * Sends a fixed plain-text message through the system chooser, so the user picks the app that
     * shares it.
     */
    private void shareButtonPressed() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Download Utrac Delivery for Free : https://play.google.com/store/apps/details?id=com.cyvolia.utrac");
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    private void openChangeLanguage() {
        Intent intent = new Intent(getContext(), ChooseLanguageActivity.class);
        // Passes the boolean extra "FromSettings" so the opened activity can tell where it was
        // started from.
        intent.putExtra("FromSettings", true);
        startActivity(intent);
    }

    private void openWebView(String type) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The caller's type string travels to WebViewActivity under the key "type".
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void setUserData() {


        if (ParseUser.getCurrentUser() != null) {
            String name = ParseUser.getCurrentUser().getString("nickname");
            // A missing or empty nickname leaves whatever text the layout already shows.
            if (name != null && !name.equals("")) {
                nameText.setText(name);
            }
            ParseFile imageFile = ParseUser.getCurrentUser().getParseFile("photo");
            if (imageFile != null) {
                String photoUrlFromParse = imageFile.getUrl();
                // The image is scaled to 400 by 400 before it is placed in userPhoto.
                Picasso.get().load(photoUrlFromParse).resize(400, 400).into(userPhoto, new Callback() {
                    @Override
                    public void onSuccess() {
                        // onSuccess runs after Picasso has put the loaded image into userPhoto, so
                        // this reads the freshly loaded drawable.
                        Bitmap mBitmap = ((BitmapDrawable) userPhoto.getDrawable()).getBitmap();

                        if (mBitmap != null) {
                            try {
                                //crop your bitmap
                                RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getResources(), mBitmap);
                                // A radius of half the width rounds a square bitmap into a circle.
                                // For a width of 400 the radius is 200, and integer division drops
                                // any half pixel for odd widths.
                                mDrawable.setCornerRadius(mBitmap.getWidth() / 2);
                                userPhoto.setImageDrawable(mDrawable);
                            } catch (IllegalStateException e) {

                            }
                        }

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }

            // The counts are stored as numbers read as doubles, and the int cast truncates them,
            // so 12.7 shows as 12. Parse's getDouble gives 0 for a missing key.
            int numOfBuyerRatings = (int) ParseUser.getCurrentUser().getDouble("numofbuyerratings");
            int numOfShopRatings = (int) ParseUser.getCurrentUser().getDouble("numofshopratings");
            double buyerRatings =  ParseUser.getCurrentUser().getDouble("buyerratings");
            double shopRatings =  ParseUser.getCurrentUser().getDouble("shopratings");

            numOfBuyersText.setText(numOfBuyerRatings + " " + getResources().getString(R.string.buyers));
            numOfShopsText.setText(numOfShopRatings + " " + getResources().getString(R.string.shops));
            // Locale.ENGLISH keeps a dot as the decimal sign on every device, so an average of
            // 4.36 shows as "4.4".
            buyerRatingText.setText(String.format(Locale.ENGLISH, "%.1f", buyerRatings));
            shopRatingText.setText(String.format(Locale.ENGLISH, "%.1f", shopRatings));

            // This is a plain mean of the two averages and is not weighted by rating counts. For
            // example, 4.0 and 5.0 give 4.5 stars.
            double totalRatingValue = (buyerRatings + shopRatings)/2;

            totalRating.setRating((float) totalRatingValue);

            Number numOfTrips = ParseUser.getCurrentUser().getNumber("num_of_trips");

            // A missing trip count leaves the layout's text unchanged.
            if (numOfTrips != null)
            numOfTripsText.setText(numOfTrips.toString());

        }
    }

}
