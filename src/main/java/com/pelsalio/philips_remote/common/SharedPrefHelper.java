/*
 * Keeps one process-wide helper over a private SharedPreferences file. Its typed getters return
 * the caller's default when a key is absent, and each setter stores one value through apply.
 */
package com.pelsalio.philips_remote.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file for the app's flags and counters.
 */
public class SharedPrefHelper {
    private static final String PREFS_NAME = "philips_remote_prefs";
    private static SharedPrefHelper instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private SharedPrefHelper(Context context) {
        // Holding the application context rather than the caller's keeps an activity from being
        // retained by the static instance.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at once can't each build a helper.
     */
    public static synchronized SharedPrefHelper getInstance(Context context) {
        // A new application context (a new process) gets a new helper.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new SharedPrefHelper(context);
        }
        return instance;
    }

    public boolean isFlagEnabled(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setFlag(String key, boolean value) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following get sees the new value and no write failure is reported.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void setIntValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * setValue is overloaded: a long goes through putLong and a String through putString. Reading
     * a key back with a getter of another type throws ClassCastException.
     */
    public void setValue(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }
}
