/*
 * Provides navigation directions from the customer-location update screen; the private constructor
 * leaves only the static factory, which returns an argument-free action to the multi-order
 * fragment.
 */
package com.cyvolia.utracdriver.driver.activities;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvolia.utracdriver.R;

    public class UpdateCustomerLocationDirections {
        private UpdateCustomerLocationDirections() {
        }

        @NonNull
        public static NavDirections actionUpdateCustomerLocationToMultiOrderaFragment() {
            // ActionOnlyNavDirections carries just the action id, with an empty argument bundle.
            return new ActionOnlyNavDirections(R.id.action_updateCustomerLocation_to_multiOrderaFragment);
        }
    }
