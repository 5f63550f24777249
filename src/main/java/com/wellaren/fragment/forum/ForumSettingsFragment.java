package com.wellaren.fragment.forum;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Preferences;
import com.wellaren.fragment.SettingsFragment;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import app.core.helper.ActivityHelper;
import app.core.util.ErrorLogger;

/**
 * Preference screen for one forum module. The signature preference is re-keyed per module, so each
 * module keeps its own stored signature.
 */
public class ForumSettingsFragment extends PreferenceFragment {
    public long moduleId;
    public EditTextPreference signaturePreference;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityHelper.applyConfiguration(this.getActivity());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) this.getActivity().getApplicationContext();

        try {
            Bundle arguments = getArguments();
            // With no arguments at all, moduleId stays 0 and the screen still loads. Only an
            // arguments bundle that lacks the id closes the activity.
            if (arguments != null) {
                if (arguments.containsKey("ARG_MODULE_ID")) {
                    moduleId = arguments.getLong("ARG_MODULE_ID");
                } else {
                    this.getActivity().finish();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // The module id must be read before this call, because the preference key built below
        // depends on it.
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.forum_settings);

        // The signature is stored per forum module
        signaturePreference = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
        // Inflating bound the preference to the plain key, so after the key change the module's
        // stored value is shown. For example, module 7 stores its signature under FORUM_SETTINGS_SIGNATURE_7.
        signaturePreference.setKey("FORUM_SETTINGS_SIGNATURE_" + moduleId);
        signaturePreference.setText(getSignature(getActivity(), moduleId));
    }

    /** The preference library's own list layout is hidden by androidx.preference's one of the same name. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_settings_list, container, false);
    }

    /** The signature stored for the forum module ("" without one). */
    public static String getSignature(Context context, long moduleId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "");
    }

    /** The text of a post with the module's signature below it, or without one the signature Settings chooses. */
    public static String addSignature(Context context, long moduleId, String text) {
        String signature = getSignature(context, moduleId).trim();
        if (signature.length() == 0) {
            Preferences preferences = ((ApplicationContext) context.getApplicationContext()).preferences;
            int option = preferences.getSignatureOption();
            signature = option == 0 ? "" : option == 3 ? preferences.getSignatureCustomize().trim()
                    : SettingsFragment.getSignatureEntries(context)[option].toString();
        }
        return signature.length() == 0 ? text : text + "\n\n" + signature;
    }

    @Override
    public void onResume() {
        ActivityHelper.applyConfiguration(this.getActivity());
        super.onResume();

        setMenuVisibility(true);
    }
}
