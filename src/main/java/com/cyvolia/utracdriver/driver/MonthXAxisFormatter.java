package com.cyvolia.utracdriver.driver;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Labels of the monthly report: bar i is day i + 1 of the month.
 */
public class MonthXAxisFormatter extends ValueFormatter {

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        return String.valueOf((int) value + 1);
    }
}
