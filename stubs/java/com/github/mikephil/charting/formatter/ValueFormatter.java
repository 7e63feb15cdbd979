// Stand-in for MPAndroidChart: turns axis values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {
    /** The label for value on axis; by default the value itself. */
    public String getAxisLabel(float value, AxisBase axis) {
        return String.valueOf(value);
    }
}
