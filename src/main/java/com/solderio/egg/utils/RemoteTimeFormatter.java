/*
 * Formats an axis value as value ÷ 6 with two decimals. For example, 9 gives "1.50" and 3 gives
 * ".50", because the pattern requires no integer digit.
 */
package com.solderio.egg.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class RemoteTimeFormatter implements IAxisValueFormatter {

    private DecimalFormat decimalFormat = new DecimalFormat(".00");
    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        return decimalFormat.format(value/6f);
    }
}
