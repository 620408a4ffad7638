/*
 * Stores string settings in the app's private preferences file "settings"; init must run before
 * saveSetting or getSetting, and MainApplication.onCreate calls it first.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its shared preferences.
 */
public class AppSettings {
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        // The application context is used, so the static field does not hold on to a screen.
        sPreferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void saveSetting(String key, String value) {
        // apply writes to disk in the background, and the in-memory value changes at once.
        sPreferences.edit().putString(key, value).apply();
    }

    public static String getSetting(String key, String defaultValue) {
        return sPreferences.getString(key, defaultValue);
    }
}
