/*
 * Builds the navigation action from the driver schedule screen to the add-schedule screen,
 * carrying the required "dayTime" Days value. actionDriverScheduleToAddSchedule creates the
 * action, and setDayTime can replace the value later. getArguments packs it into a Bundle under
 * the "dayTime" key that AddScheduleArgs.fromBundle reads on the other side, so the two classes
 * must use the same key. equals and hashCode combine the value with the fixed action id.
 */
package com.cyvolia.utracdriver.driver.fragments.schedules;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.entities.Days;

import java.io.Serializable;
import java.util.HashMap;

public class scheduleDirections {
  private scheduleDirections() {
  }

  @NonNull
  public static ActionDriverScheduleToAddSchedule actionDriverScheduleToAddSchedule(
      @NonNull Days dayTime) {
    return new ActionDriverScheduleToAddSchedule(dayTime);
  }

  public static class ActionDriverScheduleToAddSchedule implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionDriverScheduleToAddSchedule(@NonNull Days dayTime) {
      if (dayTime == null) {
        throw new IllegalArgumentException("Argument \"dayTime\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("dayTime", dayTime);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionDriverScheduleToAddSchedule setDayTime(@NonNull Days dayTime) {
      if (dayTime == null) {
        throw new IllegalArgumentException("Argument \"dayTime\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("dayTime", dayTime);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("dayTime")) {
        Days dayTime = (Days) arguments.get("dayTime");
        // Uses the same Parcelable-or-Serializable choice as AddScheduleArgs.toBundle, so the
        // receiving side can read the value back.
        if (Parcelable.class.isAssignableFrom(Days.class) || dayTime == null) {
          __result.putParcelable("dayTime", (Parcelable) Parcelable.class.cast(dayTime));
        } else if (Serializable.class.isAssignableFrom(Days.class)) {
          __result.putSerializable("dayTime", (Serializable) Serializable.class.cast(dayTime));
        } else {
          throw new UnsupportedOperationException(Days.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Days getDayTime() {
      return (Days) arguments.get("dayTime");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionDriverScheduleToAddSchedule that = (ActionDriverScheduleToAddSchedule) object;
      if (arguments.containsKey("dayTime") != that.arguments.containsKey("dayTime")) {
        return false;
      }
      if (getDayTime() != null ? !getDayTime().equals(that.getDayTime()) : that.getDayTime() != null) {
        return false;
      }
      // getActionId returns a constant, so this check never tells two instances of this class
      // apart.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getDayTime() != null ? getDayTime().hashCode() : 0);
      // Mixes the action id into the value's hash, for example 31 times (31 plus the value hash)
      // plus the id.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionDriverScheduleToAddSchedule(actionId=" + getActionId() + "){"
          + "dayTime=" + getDayTime()
          + "}";
    }

    @Override
    public int getActionId() {
      // Id that the navigation graph resolves to the add-schedule destination.
      return R.id.action_driverSchedule_to_addSchedule;
    }
  }
}
