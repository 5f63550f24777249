/*
 * Applies the display language saved in default shared preferences to an activity's resources,
 * using the device locale when none is saved, and leaves the resources alone when they already use
 * that locale.
 */
package app.core.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Re-applies the app's own configuration (the chosen display language) to an activity.
 */
public class ActivityHelper {
    public static final String KEY_LANGUAGE = "SETTINGS_DISPLAY_LANGUAGEV4";

    public static void applyConfiguration(Activity activity) {
        // An empty value means the system language.
        String code = PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY_LANGUAGE, "");
        // A saved tag such as "pt_BR" becomes "pt-BR", the form Locale.forLanguageTag reads;
        // Resources.getSystem() gives the device's configuration rather than the app's.
        Locale locale = code == null || code.isEmpty()
                ? Resources.getSystem().getConfiguration().locale
                : Locale.forLanguageTag(code.replace('_', '-'));
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        if (locale.equals(configuration.locale)) {
            return;
        }
        // The JVM default locale changes as well, so locale-sensitive formatting elsewhere in the
        // process follows the chosen language.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
