/*
 * Holds the single required "dayTime" navigation argument, a Days value, for the add-schedule
 * screen, and reads it from and writes it to a Bundle. fromBundle rejects a missing or null value,
 * and Builder checks for null in its constructor and in setDayTime, so instances made through
 * these paths hold a value. equals, hashCode and toString rely only on that value.
 */
package com.cyvolia.utracdriver.driver.fragments.schedules;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import com.cyvolia.utracdriver.driver.entities.Days;

import java.io.Serializable;
import java.util.HashMap;

public class AddScheduleArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; "dayTime" is the only key used.
   */
  private final HashMap arguments = new HashMap();

  private AddScheduleArgs() {
  }

  @SuppressWarnings("unchecked")
  private AddScheduleArgs(@NonNull HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static AddScheduleArgs fromBundle(@NonNull Bundle bundle) {
    AddScheduleArgs __result = new AddScheduleArgs();
    // Gives the bundle this class's loader so it can rebuild a stored Days object when it is read.
    bundle.setClassLoader(AddScheduleArgs.class.getClassLoader());
    if (bundle.containsKey("dayTime")) {
      // Days must be Parcelable or Serializable to be read back; otherwise the call fails rather
      // than returning partial arguments.
      if (Parcelable.class.isAssignableFrom(Days.class) || Serializable.class.isAssignableFrom(Days.class)) {
        Days dayTime = (Days) bundle.get("dayTime");
        if (dayTime == null) {
          throw new IllegalArgumentException("Argument \"dayTime\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("dayTime", dayTime);
      } else {
        throw new UnsupportedOperationException(Days.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"dayTime\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Days getDayTime() {
    return (Days) arguments.get("dayTime");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("dayTime")) {
      Days dayTime = (Days) arguments.get("dayTime");
      // Parcelable is used when Days implements it; otherwise the value is stored as Serializable
      // under the same "dayTime" key.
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

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    AddScheduleArgs that = (AddScheduleArgs) object;
    // Two instances are equal only if both have or both lack the key, and their Days values are
    // equal or both null.
    if (arguments.containsKey("dayTime") != that.arguments.containsKey("dayTime")) {
      return false;
    }
    if (getDayTime() != null ? !getDayTime().equals(that.getDayTime()) : that.getDayTime() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Standard 31-based combination, giving 31 plus the value's hash, or 31 for null.
    result = 31 * result + (getDayTime() != null ? getDayTime().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "AddScheduleArgs{"
        + "dayTime=" + getDayTime()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull AddScheduleArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull Days dayTime) {
      if (dayTime == null) {
        throw new IllegalArgumentException("Argument \"dayTime\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("dayTime", dayTime);
    }

    @NonNull
    public AddScheduleArgs build() {
      // The new instance copies the builder's map into its own, so later builder changes don't
      // affect it.
      AddScheduleArgs result = new AddScheduleArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setDayTime(@NonNull Days dayTime) {
      if (dayTime == null) {
        throw new IllegalArgumentException("Argument \"dayTime\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("dayTime", dayTime);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Days getDayTime() {
      return (Days) arguments.get("dayTime");
    }
  }
}
