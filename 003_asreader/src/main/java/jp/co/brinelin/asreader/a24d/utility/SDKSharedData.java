/*
 * Keeps the SDK's settings (trigger mode, decode and encode mode, system beep) in one
 * SharedPreferences file whose name AsReader passes to initialize. Until initialize has run, every
 * getter answers its default and every put is dropped, because DeviceManager reads a value while
 * it is being built, which can happen before AsReader.initialize.
 */
package jp.co.brinelin.asreader.a24d.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SDKSharedData {
    private static SDKSharedData instance;

    /**
     * Null until initialize runs.
     */
    private SharedPreferences preferences;

    private SDKSharedData() {
    }

    public static SDKSharedData getInstance() {
        if (instance == null) {
            instance = new SDKSharedData();
        }
        return instance;
    }

    /**
     * Opens the private preferences file of the given name.
     */
    public void initialize(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return (preferences == null) ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return (preferences == null) ? defaultValue : preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public int getInt(String key, int defaultValue) {
        return (preferences == null) ? defaultValue : preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }
}
