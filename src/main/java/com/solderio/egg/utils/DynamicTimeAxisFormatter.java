/*
 * Labels chart x-axis values as clock times, where each axis unit is 10 seconds after a start
 * time. The start time is taken at construction and reset by refreshBeginTime.
 */
package com.solderio.egg.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;

public class DynamicTimeAxisFormatter implements IAxisValueFormatter {
    private static final String TAG = "dynamicAxisFormatter";
    private SimpleDateFormat format = new SimpleDateFormat("yyyymmdd HH:mm:ss");
    private long beginTime = System.currentTimeMillis();
    private double interval = 10000;

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Characters 9 to 16 of the formatted string are the HH:mm:ss part. For value 3 this is
        // the time 30000 ms after beginTime.
        return format.format((long)(beginTime + interval * value)).substring(9, 17);
    }

    public void refreshBeginTime() {
        beginTime = System.currentTimeMillis();
    }
}
