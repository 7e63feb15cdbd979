/*
 * Shows the summary of an order passed in the Intent extra "order_entity". The summary includes
 * the total, the driver's earnings, the price and the fee, each followed by the currency from the
 * country profile chosen by the stored "Country" preference. It also shows the sender and receiver
 * addresses, with the receiver address shortened to fit. onCreate resolves the country, reads the
 * order, sets up the action bar and views, then fills them in that order. Both the Done button and
 * the up arrow finish the activity.
 */
package com.cyvolia.utracdriver.driver.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.activities.EchosAppCompatActivity;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.live.RouteServices;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.squareup.otto.Subscribe;

public class TripSummary extends EchosAppCompatActivity {

        TextView totalFairText, totalDistanceText, shopAddressText,buyerAddressText, orderPriceText,utrackChargeText, driverEarningsText, totalText;
        Button doneButton;

        /**
         * Null when the extra is missing; setData then fills nothing and the views keep their
         * layout text.
         */
        OrderEntity orderEntity;

    String country;
    CountryProfile countryProfile;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_trip_summary);

            // default country
            SharedPreferences prefs = ConfigPreferences.getPreferences(this);
            country = ConfigPreferences.getString(prefs, "Country");

            // get the country profile
            countryProfile = CountryProfile.getInstance(this, country);

            orderEntity = getIntent().getParcelableExtra("order_entity");

            // setData runs last because it writes into views that initViews binds.
            setToolbar();

            initViews();

            setData();
        }

        private void setData() {
            if (orderEntity != null) {
                String orderCurrency = countryProfile.getCurrency();
                // If a NumberFormatException is thrown here, the price fields after the failing
                // one stay unset, but addresses, price and fee below are still filled.
                try {
                    totalFairText.setText(orderEntity.getTotalPrice() + " " + orderCurrency);
                    driverEarningsText.setText(orderEntity.getDriverEarnings() + " " + countryProfile.getCurrency());
                    totalText.setText(orderEntity.getTotalPrice() + " " + orderCurrency);
                } catch (NumberFormatException ignored) {

                }

                // Null addresses are skipped, leaving the layout text in place.
                if (orderEntity.getSenderFullAddress() != null)
                    shopAddressText.setText(orderEntity.getSenderFullAddress());

                if(orderEntity.getReceiverFullAddress() != null)
                    setBuyerAddress(orderEntity.getReceiverFullAddress());

                // Price and fee are joined directly to the currency, with no space between them.
                orderPriceText.setText(orderEntity.getPriceValue() + orderCurrency);
                utrackChargeText.setText(orderEntity.getuTrackFeeValue() + orderCurrency);

                initDistance();
            }
        }

        @Override
        public void setTextFont() {

        }

        private void setBuyerAddress(String address) {

        // Longer addresses are cut to 35 characters plus "..": a 50-character address becomes 37
        // characters; 35 or fewer are shown unchanged.
        String buyerAddress = address.length() > 35 ? (address.substring(0, 35)+"..") : address;

            buyerAddressText.setText(buyerAddress);
        }

        private void initDistance() {
            // Distance is always shown as "-" on this screen.
            totalDistanceText.setText("-");
        }


        private void initViews() {
            doneButton = findViewById(R.id.button16);

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            totalFairText = findViewById(R.id.textView71);
            totalDistanceText = findViewById(R.id.textView73);
            shopAddressText = findViewById(R.id.textView75);
            buyerAddressText = findViewById(R.id.textView76);

            orderPriceText = findViewById(R.id.textView78);
            utrackChargeText = findViewById(R.id.textView80);
            driverEarningsText = findViewById(R.id.textView82);

            totalText = findViewById(R.id.textView84);

        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {

                finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Turns on the up arrow; onOptionsItemSelected handles its click by finishing.
         */
        private void setToolbar() {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);


        }

        /**
         * Otto delivers SearchRouteResponse events here while this object is registered on a bus;
         * the body ignores them.
         */
        @Subscribe
        public void getRouteMessage(RouteServices.SearchRouteResponse response) {

        }
    }
