// Stand-in for MPAndroidChart's Description: the chart draws no description text.
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
