/*
 * Static factories for the navigation actions that start from the driver home destination. Each
 * one wraps a single action id in ActionOnlyNavDirections, carrying no arguments, ready for
 * NavController.navigate. The private constructor keeps the class from being instantiated.
 */
package com.cyvolia.utracdriver.driver.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvolia.utracdriver.R;

public class DriverHomeFragmentDirections {
  private DriverHomeFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionDriverHomeFragmentToMultiOrderaFragment() {
    return new ActionOnlyNavDirections(R.id.action_driverHomeFragment_to_multiOrderaFragment);
  }

  @NonNull
  public static NavDirections actionDriverHomeFragmentSelf() {
    // This action leads from the home destination back to itself.
    return new ActionOnlyNavDirections(R.id.action_driverHomeFragment_self);
  }

  @NonNull
  public static NavDirections actionDriverHomeFragmentToEarningsTabFragment() {
    return new ActionOnlyNavDirections(R.id.action_driverHomeFragment_to_earningsTabFragment);
  }

  @NonNull
  public static NavDirections actionDriverHomeFragmentToBlankFragment() {
    return new ActionOnlyNavDirections(R.id.action_driverHomeFragment_to_blankFragment);
  }
}
