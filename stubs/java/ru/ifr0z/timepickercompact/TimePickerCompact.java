// Replacement for TimePickerCompact: a TimePicker whose getHour()/getMinute() also work below API 23.
package ru.ifr0z.timepickercompact;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class TimePickerCompact extends TimePicker {

    public TimePickerCompact(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getHour() {
        return Build.VERSION.SDK_INT >= 23 ? super.getHour() : getCurrentHour();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getMinute() {
        return Build.VERSION.SDK_INT >= 23 ? super.getMinute() : getCurrentMinute();
    }
}
