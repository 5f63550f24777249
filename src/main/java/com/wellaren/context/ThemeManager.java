package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's dark or light theme, as chosen in the settings.
 */
public class ThemeManager {
    public static final String KEY_THEME = "SETTINGS_DISPLAY_THEME";

    private final SharedPreferences prefs;

    public ThemeManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDarkTheme() {
        return "1".equals(prefs.getString(KEY_THEME, "0"));
    }
}
