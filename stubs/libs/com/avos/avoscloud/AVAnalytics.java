// Stand-in for LeanCloud's AVAnalytics: page statistics are not sent anywhere.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
