/*
 * Static typed getters and setters over one private preferences file, named by PREFS_NAME. Each
 * call fetches the file through the application context, so any Context a caller passes reads and
 * writes the same store. Writes use apply, which updates the in-memory values at once and saves to
 * disk in the background.
 */
package com.solderio.egg.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All preferences of the app live in one file.
 */
public class SharedPrefsManager {

    private static final String PREFS_NAME = "baby_prefs";

    private SharedPrefsManager() {
    }

    private static SharedPreferences getPrefs(Context context) {
        // Going through the application context means an Activity passed in is not what the
        // preferences are tied to.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is unset.
     */
    public static String getStringPreference(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        // apply reports no failure; a read right after already returns the new value from memory.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * The getters with a defValue return it only when the key is unset; reading a key stored as
     * another type throws ClassCastException.
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntegerPreference(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void setIntegerPreference(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static long getLongPreference(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void setLongPreference(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloatPreference(Context context, String key, float defValue) {
        return getPrefs(context).getFloat(key, defValue);
    }

    public static void setFloatPreference(Context context, String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
    }

    /**
     * Removes every key.
     */
    public static void clear(Context context) {
        // Drops every key in the file, including PREF_BLUETOOTH_MAC and PREF_USERNAME, so later
        // reconnects and uploads find null.
        getPrefs(context).edit().clear().apply();
    }
}
