/*
 * Provides the navigation action from the add-schedule screen back to the driver schedule screen;
 * it carries no arguments.
 */
package com.cyvolia.utracdriver.driver.fragments.schedules;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvolia.utracdriver.R;

public class AddScheduleDirections {
  private AddScheduleDirections() {
  }

  @NonNull
  public static NavDirections actionAddScheduleToDriverSchedule() {
    return new ActionOnlyNavDirections(R.id.action_addSchedule_to_driverSchedule);
  }
}
