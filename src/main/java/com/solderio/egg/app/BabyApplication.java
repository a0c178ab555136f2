/*
 * Application that, on start, stores its application context for static access, sets up
 * ImageManager and MyOssClient, and holds the app-wide Bluetooth link flag that services and
 * timers share through isConnect and setConnect.
 */
package com.solderio.egg.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.network.MyOssClient;
import com.solderio.egg.statistics.MyLeanCloudApp;

public class BabyApplication extends MyLeanCloudApp {

    /**
     * Set in onCreate; getAppContext returns null if called before that.
     */
    private static Context appContext;

    /**
     * Bluetooth link state, set by BluetoothService and read from timer threads.
     */
    private volatile boolean connect = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ImageManager.getInstance(this);
        MyOssClient.init();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    /**
     * 返回当前程序版本名
     */
    public static String getVersionName(Context context) {
        // Stays null when the package lookup fails, so callers must handle a null name.
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
