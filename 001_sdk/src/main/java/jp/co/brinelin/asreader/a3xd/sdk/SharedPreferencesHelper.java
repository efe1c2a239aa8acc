/*
 * Keeps six reader settings, three counts and three on/off flags, in one private SharedPreferences
 * file so they survive app restarts. Every caller shares one instance from getInstance, and
 * initialize must bind it to a Context before any getter or setter runs, because each of them
 * reads or writes the stored preferences object directly.
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    /**
     * File name of the store; values saved under one name cannot be seen under another, so
     * renaming it makes every getter fall back to its default.
     */
    private final String NAME = "ASR-A3XD-SDK-PREF";

    private final String PREF_KEY_MAX_TAG = "PREF_KEY_MAX_TAG";
    private final String PREF_KEY_MAX_TIME = "PREF_KEY_MAX_TIME";
    private final String PREF_KEY_REPEAT_CYCLE = "PREF_KEY_REPEAT_CYCLE";
    private final String PREF_KEY_RSSI = "PREF_KEY_RSSI";
    private final String PREF_KEY_CONTINUE_MODE = "PREF_KEY_CONTINUE_MODE";
    private final String PREF_KEY_DEFAULT_TRIGGER = "PREF_KEY_DEFAULT_TRIGGER";

    /**
     * Null until initialize runs, so a getter or setter called earlier throws
     * NullPointerException.
     */
    private SharedPreferences sharedPreferences;
    private static SharedPreferencesHelper instance;

    private SharedPreferencesHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SharedPreferencesHelper getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesHelper();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getMaxTag() {
        // A key never written reads as 0, so a stored 0 and an unset count look the same to
        // callers.
        return sharedPreferences.getInt(PREF_KEY_MAX_TAG, 0);
    }

    public void setMaxTag(int maxTag) {
        // apply updates the in-memory copy at once and writes the file in the background, so an
        // immediate getMaxTag already returns the new value.
        sharedPreferences.edit().putInt(PREF_KEY_MAX_TAG, maxTag).apply();
    }

    public int getMaxTime() {
        return sharedPreferences.getInt(PREF_KEY_MAX_TIME, 0);
    }

    public void setMaxTime(int maxTime) {
        sharedPreferences.edit().putInt(PREF_KEY_MAX_TIME, maxTime).apply();
    }

    public int getRepeatCycle() {
        return sharedPreferences.getInt(PREF_KEY_REPEAT_CYCLE, 0);
    }

    public void setRepeatCycle(int repeatCycle) {
        sharedPreferences.edit().putInt(PREF_KEY_REPEAT_CYCLE, repeatCycle).apply();
    }

    public boolean getRssi() {
        // Flag settings read as true until something stores false.
        return sharedPreferences.getBoolean(PREF_KEY_RSSI, true);
    }

    public void setRssi(boolean enable) {
        sharedPreferences.edit().putBoolean(PREF_KEY_RSSI, enable).apply();
    }

    public boolean getContinueMode() {
        return sharedPreferences.getBoolean(PREF_KEY_CONTINUE_MODE, true);
    }

    public void setContinueMode(boolean enable) {
        sharedPreferences.edit().putBoolean(PREF_KEY_CONTINUE_MODE, enable).apply();
    }

    public boolean getDefaultTrigger() {
        return sharedPreferences.getBoolean(PREF_KEY_DEFAULT_TRIGGER, true);
    }

    public void setDefaultTrigger(boolean isDefault) {
        sharedPreferences.edit().putBoolean(PREF_KEY_DEFAULT_TRIGGER, isDefault).apply();
    }
}
