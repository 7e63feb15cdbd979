/*
 * Turns a chart x value into an hour-of-day label by taking its fraction of the axis range and
 * picking from 24 labels.
 */
package com.cyvolia.utracdriver.driver;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class DayXAxisFormatter extends ValueFormatter {
    private final String[] mHours = new String[] {
            "12AM", "01AM", "02AM", "03AM", "04AM", "05AM", "06AM", "07AM", "08AM", "09AM", "10AM", "11AM",
            "12PM", "01PM", "02PM", "03PM", "04PM", "05PM", "06PM", "07PM", "08PM", "09PM", "10PM", "11PM"
    };

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        float percentage = value / axis.mAxisRange;
        try {
            // The fraction times 24 gives the index: value 6 on a range of 24 gives index 6,
            // "06AM"; an index at or past 24, or negative, gives "".
            return mHours[(int) (mHours.length * percentage)];
        } catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }
}
