package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The user's settings, in the default SharedPreferences (the keys of the settings screen where it has them).
 */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAutoUpdateEnabled() {
        // This is true until the user turns it off.
        return prefs.getBoolean("SETTINGS_UPDATES_AUTOV3", true);
    }

    public boolean isNotificationEnabled() {
        return prefs.getBoolean("SETTINGS_NOTIFICATIONS_NOTIFICATIONV3", true);
    }

    /** Explore tiles: 1 = with pictures, else plain. */
    public int getLayoutStyle() {
        return prefs.getInt("SETTINGS_EXPLORE_LAYOUT_STYLE", 1);
    }

    public void setLastViewedModuleId(Long moduleId) {
        // Null removes the key, so the id reads as absent rather than as a stored number.
        if (moduleId == null)
            prefs.edit().remove("LAST_VIEWED_MODULE_ID").apply();
        else
            prefs.edit().putLong("LAST_VIEWED_MODULE_ID", moduleId).apply();
    }

    /** Media folders: 1 = grid, 0 = list. */
    public int getLayoutType() {
        return prefs.getInt("SETTINGS_MEDIA_LAYOUT_TYPE", 1);
    }

    public void setLayoutType(int layoutType) {
        // apply() writes to disk in the background, and readers see the new value at once.
        prefs.edit().putInt("SETTINGS_MEDIA_LAYOUT_TYPE", layoutType).apply();
    }

    /** 1 = search icon in the action bar, 2 = search bar. */
    public int getSearchMode() {
        return prefs.getInt("SETTINGS_SEARCH_MODE", 1);
    }

    /** 2 = show the app bar title. */
    public int getTitleMode() {
        return prefs.getInt("SETTINGS_TITLE_MODE", 1);
    }

    public boolean isUnreadOnStar() {
        return prefs.getBoolean("SETTINGS_UNREAD_ON_STAR", false);
    }

    public float getPlaybackSpeed() {
        return prefs.getFloat("SETTINGS_PLAYBACK_SPEED", 1f);
    }

    public void setPlaybackSpeed(float speed) {
        prefs.edit().putFloat("SETTINGS_PLAYBACK_SPEED", speed).apply();
    }

    public boolean isSpeedEnabled() {
        return prefs.getBoolean("SETTINGS_PLAYBACK_SPEED_ENABLED", false);
    }

    public void setSpeedEnabled(boolean enabled) {
        prefs.edit().putBoolean("SETTINGS_PLAYBACK_SPEED_ENABLED", enabled).apply();
    }

    /** 0 = name, 1 = date, 2 = size. */
    public int getDownloadSortOrder() {
        return prefs.getInt("SETTINGS_DOWNLOAD_SORT_ORDER", 0);
    }

    public void setDownloadSortOrder(int order) {
        prefs.edit().putInt("SETTINGS_DOWNLOAD_SORT_ORDER", order).apply();
    }

    /** Settings' forum signature: 0 = none, 1 = device and app, 2 = device only, 3 = the custom text. */
    public int getSignatureOption() {
        // The value is stored as a string; one that is not a number throws NumberFormatException.
        return Integer.parseInt(prefs.getString("SETTINGS_FORUMS_SIGNATURE_OPTION", "0"));
    }

    public String getSignatureCustomize() {
        return prefs.getString("SETTINGS_FORUMS_SIGNATURE_CUSTOMIZE", "");
    }

    /** Forum posts per page. */
    public int getForumPageSize() {
        return prefs.getInt("SETTINGS_FORUM_PAGE_SIZE", 20);
    }

    /** The stored theme, as ThemeManager reads it: 1 = dark. */
    public int getTheme() {
        // ThemeManager reads this same key and treats only "1" as dark, so any other number means
        // light.
        return Integer.parseInt(prefs.getString(ThemeManager.KEY_THEME, "0"));
    }

    public boolean isPlusButtonEnabled() {
        return prefs.getBoolean("SETTINGS_PLUS_BUTTON", true);
    }

    public boolean isWifiOnlyDownload() {
        return prefs.getBoolean("SETTINGS_DOWNLOAD_WIFI_ONLY", false);
    }
}
