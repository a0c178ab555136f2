/*
 * A single shared wrapper around the system Vibrator. It fetches the Vibrator lazily from the
 * first context it is given. stopVibrate cancels and drops the Vibrator, so the next vibrate
 * fetches it again.
 */
package com.solderio.egg.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorAlert {

    private static VibratorAlert vibAlert = new VibratorAlert();
    private Vibrator vibrator = null;

    private VibratorAlert() {

    }

    public static VibratorAlert getInstance() {
        return vibAlert;
    }

    private void initVibrator(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * 震动指定的毫秒数
     */
    public void vibrate(Context context, long duration){

        if(vibrator == null) {
            initVibrator(context);
        }
        vibrator.vibrate(duration);
    }

    /**
     * 按给定节奏震动，isRepeat 为 true 时循环震动
     */
    public void vibrate(Context context, long[] pattern, boolean isRepeat) {

        if(vibrator == null) {
            initVibrator(context);
        }

        // A repeat index of 0 loops the whole pattern from its start until cancelled, and -1 plays
        // it once.
        vibrator.vibrate(pattern, isRepeat?0:-1);
    }

    public void stopVibrate() {
        if(vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
