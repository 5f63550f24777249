/*
 * Answers whether the dark or light theme is in use and turns the bundled theme's colour strings
 * into colour ints. The dark/light choice is read from the default SharedPreferences on every
 * call, so a change in settings takes effect without rebuilding this object. The bundled theme is
 * fixed when the object is created.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.wellaren.metadata.MetadataTheme;

/**
 * The app's dark or light theme, as chosen in the settings, and the colours of the bundled theme.
 */
public class ThemeManager {
    /**
     * Preferences.getTheme reads the same key, so both classes see one stored value.
     */
    public static final String KEY_THEME = "SETTINGS_DISPLAY_THEME";

    private final SharedPreferences prefs;
    private final MetadataTheme theme;

    public ThemeManager(Context context, MetadataTheme theme) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        // Only the stored string "1" means dark; a missing key or any other value gives the light
        // theme.
        return "1".equals(prefs.getString(KEY_THEME, "0"));
    }

    public boolean isLightTheme() {
        return !isDarkTheme();
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public int getPrimaryColor() {
        // parseColor throws IllegalArgumentException when the theme's colour string is malformed.
        return Color.parseColor(theme.ActionBarBgColor);
    }

    public int getAccentColor() {
        return Color.parseColor(theme.AccentColor);
    }

    public int getBackgroundColor() {
        // A fixed colour for the dark theme and white for the light one; neither comes from the
        // bundled theme.
        return isDarkTheme() ? 0xFF212121 : Color.WHITE;
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.setActionTextColor(getAccentColor());
    }
}
