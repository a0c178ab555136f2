package com.solderio.egg.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Labels a day chart's x axis, whose values are the sample indices of that day.
 */
public class TimeAxisFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // With granularity 1 each label is one sample: 0, 1, 2 ...
        return String.valueOf((int) value);
    }
}
