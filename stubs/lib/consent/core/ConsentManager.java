package lib.consent.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Stand-in for the ad-consent SDK: it keeps the user's answer in the default SharedPreferences (key
 * CONSENT_STATUS, a ConsentStatus name; UNKNOWN when unset) and asks no server. The application calls
 * initialize once at start.
 */
public class ConsentManager {
    private static final String KEY = "CONSENT_STATUS";
    private static ConsentManager instance;

    private final SharedPreferences prefs;

    private ConsentManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void initialize(Context context) {
        instance = new ConsentManager(context.getApplicationContext());
    }

    public static ConsentManager getInstance() {
        return instance;
    }

    public ConsentState getConsentState() {
        return new ConsentState(ConsentStatus.valueOf(prefs.getString(KEY, ConsentStatus.UNKNOWN.name())));
    }

    public void resetConsent() {
        prefs.edit().remove(KEY).apply();
    }

    /** The stored answer. */
    public static class ConsentState {
        private final ConsentStatus consent;

        ConsentState(ConsentStatus consent) {
            this.consent = consent;
        }

        public ConsentStatus getConsent() {
            return consent;
        }
    }
}
