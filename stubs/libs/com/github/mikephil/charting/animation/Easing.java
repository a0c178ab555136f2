// Stand-in for MPAndroidChart's Easing: only the option name the app passes to animateX.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuart
    }
}
