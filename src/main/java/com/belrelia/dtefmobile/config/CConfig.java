package com.belrelia.dtefmobile.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings (pinpad choice, registered store numbers, serial...), kept as text
 * in the app's shared preferences.
 */
public class CConfig {

    private static final String PREFERENCES = "DTEFMobileConfig";

    private final SharedPreferences preferences;

    public CConfig(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * "1" and "true" (any case) are true; an absent key gives the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = preferences.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
