/*
 * Gives the navigation action from the multi-order screen to the driver home screen as a
 * NavDirections object with no arguments; the class holds only this static factory and cannot be
 * instantiated.
 */
package com.cyvolia.utracdriver.driver.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvolia.utracdriver.R;

public class MultiOrderaFragmentDirections {
  private MultiOrderaFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMultiOrderaFragmentToDriverHomeFragment() {
    return new ActionOnlyNavDirections(R.id.action_multiOrderaFragment_to_driverHomeFragment);
  }
}
