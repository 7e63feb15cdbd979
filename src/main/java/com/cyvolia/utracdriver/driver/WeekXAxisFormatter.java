package com.cyvolia.utracdriver.driver;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Labels of the weekly report: seven days, Saturday to Friday, like the week range the report
 * shows.
 */
public class WeekXAxisFormatter extends ValueFormatter {
    private final String[] mDays = new String[] {
            "Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri"
    };

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // Bar i is placed at x = i.
        try {
            return mDays[(int) value];
        } catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }
}
