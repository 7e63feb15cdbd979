/*
 * Provides the navigation action from the blank fragment to the driver home fragment as a
 * NavDirections with no arguments; the private constructor leaves only the static method.
 */
package com.cyvolia.utracdriver.driver.fragments.barcod;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvolia.utracdriver.R;

public class BlankFragmentDirections {
    private BlankFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionBlankFragmentToDriverHomeFragment() {
        return new ActionOnlyNavDirections(R.id.action_blankFragment_to_driverHomeFragment);
    }
}
