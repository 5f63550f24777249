/*
 * Builds the app's settings screen from an XML preference resource and prunes entries based on the
 * application's metadata, its consent state and the stored modules. onCreatePreferencesFix loads
 * the hierarchy and stores the clickable entries in fields. It also fills the language list from
 * metadata and adds listeners that enable or disable dependent entries. onPreferenceTreeClick
 * later compares each clicked entry by reference with those fields and hands off to helpers that
 * open an activity, send a feedback email, open URLs, reset consent or clear search suggestions.
 * The shared applicationContext field is set first in onCreatePreferencesFix, and
 * onActivityCreated and every helper read it, so they rely on that method having run.
 */
package com.wellaren.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.wellaren.R;

import com.wellaren.activity.AboutActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.metadata.MetadataLanguage;
import com.takisoft.preferencex.EditTextPreference;
import com.takisoft.preferencex.PreferenceCategory;
import com.takisoft.preferencex.PreferenceFragmentCompat;

import app.core.util.ErrorLogger;
import app.core.helper.ActivityHelper;
import lib.consent.core.ConsentManager;
import lib.consent.core.ConsentStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Deprecation warnings are suppressed for the whole class, which calls Resources.getColor(int),
 * Configuration.locale, onActivityCreated and startActivityForResult.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Compared by reference in onPreferenceTreeClick and disabled there once the history has been
     * cleared.
     */
    public PreferenceScreen clearSearchHistoryPreference;

    /**
     * Removed from the root screen when no stored module has the type Forum.
     */
    public PreferenceCategory forumsCategory;

    /**
     * These entries are stored so clicks can be matched by identity; an entry removed from the
     * screen stays referenced here but can no longer be clicked.
     */
    public Preference aboutPreference;
    public Preference feedbackPreference;
    public Preference privacyPolicyPreference;
    public Preference gdprPreference;
    public Preference helpPreference;
    public Preference messagePreference;
    /**
     * Both signature fields are null when their keys are not in the hierarchy, so every use checks
     * for null first.
     */
    public EditTextPreference signatureCustomizePreference;
    public ListPreference signatureOptionPreference;

    public ApplicationContext applicationContext;

    // Builds the preference hierarchy and hides entries that do not apply
    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey)
    {
        // The cast requires the application object to be an ApplicationContext, and it must come
        // first because every step below reads this field.
        applicationContext = ((ApplicationContext) getActivity().getApplicationContext());

        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.settings, rootKey);

        // Entries are looked up before any removal so that removePreference can be passed the same
        // objects.
        aboutPreference = findPreference("SETTINGS_ABOUT");
        feedbackPreference = findPreference("SETTINGS_FEEDBACK");
        privacyPolicyPreference = findPreference("SETTINGS_PRIVACY_POLICY");
        gdprPreference = findPreference("SETTINGS_GDPR");
        helpPreference = findPreference("SETTINGS_HELP");
        messagePreference = findPreference("SETTINGS_MESSAGE");

        // The message entry hangs directly off the root screen, while the entries below sit under
        // the SETTINGS_OTHER category.
        if (!applicationContext.metadata.MetadataSetting.IsShowSettingMessageStore)
            ((PreferenceScreen) findPreference("SETTING_ROOT")).removePreference(messagePreference);

        // A null URL or one that is blank after trimming, such as "  ", removes the privacy policy
        // entry.
        if (applicationContext.metadata.MetadataSetting.PrivacyPolicyUrl == null || applicationContext.metadata.MetadataSetting.PrivacyPolicyUrl.trim().equals(""))
            ((PreferenceCategory) findPreference("SETTINGS_OTHER")).removePreference(privacyPolicyPreference);

        // The GDPR entry is kept only when GDPR is enabled and the consent state is one of the
        // three listed statuses; any other status removes it.
        if (!applicationContext.metadata.MetadataSetting.IsGDPREnabled || ( ConsentManager.getInstance().getConsentState().getConsent() != ConsentStatus.PERSONAL_CONSENT && ConsentManager.getInstance().getConsentState().getConsent() != ConsentStatus.NO_CONSENT &&  ConsentManager.getInstance().getConsentState().getConsent() != ConsentStatus.NON_PERSONAL_CONSENT_ONLY ))
            ((PreferenceCategory) findPreference("SETTINGS_OTHER")).removePreference(gdprPreference);

        if (applicationContext.metadata.MetadataSetting.HelpLink == null || applicationContext.metadata.MetadataSetting.HelpLink.trim().equals("")) 
            ((PreferenceCategory) findPreference("SETTINGS_OTHER")).removePreference(helpPreference);
        
        if (applicationContext.metadata.MetadataSetting.FeedbackEmail == null || applicationContext.metadata.MetadataSetting.FeedbackEmail.trim().equals(""))
            ((PreferenceCategory) findPreference("SETTINGS_OTHER")).removePreference(feedbackPreference);

        // If reading the modules fails, the error is logged and the forum category stays on the
        // screen.
        try
        {
        	forumsCategory = findPreference("SETTINGS_FORUMS");
        	boolean hasForum = false;
        	List<Module> modules = applicationContext.databaseManager.getModules();
        	for (Module module : modules)
            {
        		// The type match ignores case, so "forum" also counts, and the first match ends
        		// the scan.
        		if (module.getType().equalsIgnoreCase("Forum"))
        		{
        			hasForum = true;
        			break;
        		}
            }
        	if (hasForum == false)
        		((PreferenceScreen)findPreference("SETTING_ROOT")).removePreference(forumsCategory);
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }
        
        if (applicationContext.metadata.MetadataSetting.HelpLink == null || applicationContext.metadata.MetadataSetting.HelpLink.trim().equals("")) 
            ((PreferenceCategory)findPreference("SETTINGS_OTHER")).removePreference(helpPreference);


        clearSearchHistoryPreference = findPreference("SETTINGS_CLEARSEARCHHISTORY");

        ListPreference listPreferenceLanguage = findPreference("SETTINGS_DISPLAY_LANGUAGEV4");
        // Both arrays get one extra slot for a default option at index 0. For example, two
        // metadata languages give three entries: the default label, then the two languages in list
        // order.
        String[] languageEntries = new String[applicationContext.metadata.MetadataLanguages.size() + 1];
        String[] languageValues = new String[applicationContext.metadata.MetadataLanguages.size() + 1];
        languageEntries[0] = getResources().getString(R.string.default_language);
        languageValues[0] = "";
        // The index starts at 1 so the metadata languages fill the slots after the default option,
        // keeping names and locale codes paired by position.
        int i = 1;
        for (MetadataLanguage language : applicationContext.metadata.MetadataLanguages)
        {
        	languageEntries[i] = language.Name;
        	languageValues[i] = language.LocaleCode;
        	i++;
        }
        listPreferenceLanguage.setEntries(languageEntries);
        listPreferenceLanguage.setEntryValues(languageValues);

        Preference updatePeriodPreference = findPreference("SETTINGS_UPDATES_UPDATEINTERVALV3");
        // The interval entry's starting state follows the stored auto-update flag, and the
        // listener below keeps it in step with later toggles.
        updatePeriodPreference.setEnabled(applicationContext.preferences.isAutoUpdateEnabled());

        // Update Period
        Preference autoUpdatePreference = findPreference("SETTINGS_UPDATES_AUTOV3");
        autoUpdatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference updatePeriodPreference = findPreference("SETTINGS_UPDATES_UPDATEINTERVALV3");
                // The cast assumes the auto-update entry stores a boolean. Returning true lets the
                // new value be saved.
                Boolean enable = (Boolean) newValue;
                updatePeriodPreference.setEnabled(enable);
                return true;
            }
        });

        // Tone
        Preference tonePreference = findPreference("SETTINGS_NOTIFICATIONS_RINGTONEV3");
        // The tone, vibration and light entries start enabled only while notifications are on.
        tonePreference.setEnabled(applicationContext.preferences.isNotificationEnabled());
        // Vibration
        Preference vibrationPreference = findPreference("SETTINGS_NOTIFICATIONS_VIBRATEV3");
        vibrationPreference.setEnabled(applicationContext.preferences.isNotificationEnabled());
        // Light
        Preference lightPreference = findPreference("SETTINGS_NOTIFICATIONS_FLASHLIGHTV3");
        lightPreference.setEnabled(applicationContext.preferences.isNotificationEnabled());

        // All Alert
        Preference allNotifyPreference = findPreference("SETTINGS_NOTIFICATIONS_NOTIFICATIONV3");
        allNotifyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Inside the listener the entries are looked up again by key rather than taken
                // from the local variables of the enclosing method.
                Preference notificationPreference = findPreference("SETTINGS_NOTIFICATIONS_RINGTONEV3");
                Boolean enable = (Boolean) newValue;
                notificationPreference.setEnabled(enable);
                notificationPreference = findPreference("SETTINGS_NOTIFICATIONS_VIBRATEV3");
                notificationPreference.setEnabled(enable);

                notificationPreference = findPreference("SETTINGS_NOTIFICATIONS_FLASHLIGHTV3");
                notificationPreference.setEnabled(enable);
                // Returning true accepts and saves the change after all three dependent entries
                // have been updated.
                return true;
            }
        });

        signatureCustomizePreference = findPreference("SETTINGS_FORUMS_SIGNATURE_CUSTOMIZE");
        // findPreference returns null here when the key is absent, for example after the forum
        // category was removed above.
        if (signatureCustomizePreference != null)
        	signatureCustomizePreference.setDialogTitle(getString(R.string.signature));
         
        signatureOptionPreference = findPreference("SETTINGS_FORUMS_SIGNATURE_OPTION");
        if (signatureOptionPreference != null)
        {
        	// Only the labels are replaced while the stored values stay as the resource defines
        	// them, so the four labels must stay in the same order and number as those values.
        	signatureOptionPreference.setEntries(getSignatureEntries(getActivity()));   
        }
        
        // The screen view is reported only after the hierarchy has been fully set up.
        applicationContext.analytics.trackScreen("Settings");
    }

    /** The labels of the forum signature options, with the device's model and the app's name filled in. */
    public static CharSequence[] getSignatureEntries(Context context)
    {
        // The labels are, in order: no signature, app signature, device signature and custom
        // signature.
        List<CharSequence> entryViews = new ArrayList<CharSequence>();
        entryViews.add(context.getString(R.string.no_signature));
        try
        {
        	// The format string is filled with the device model and the app name. If formatting
        	// throws, the unformatted string is added instead, so the list still has four items.
        	entryViews.add(String.format(context.getString(R.string.forum_signature_app), Build.MODEL, context.getString(R.string.app_name)));
        }
        catch (Exception ex)
        {
        	entryViews.add(context.getString(R.string.forum_signature_app));
        	ErrorLogger.log(ex);
        }
        try
        {
            // The same fallback applies here, with only the device model filled in.
            entryViews.add(String.format(context.getString(R.string.forum_signature_device), Build.MODEL));
        }
        catch (Exception ex)
        {
            entryViews.add(context.getString(R.string.forum_signature_device));
            ErrorLogger.log(ex);
        }
        entryViews.add(context.getString(R.string.custom_signature));
        return entryViews.toArray(new CharSequence[entryViews.size()]);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A theme overlay and a matching background colour are chosen from the dark-theme flag;
        // the view already exists at this point, so getView is usable.
        if (applicationContext.themeManager.isDarkTheme()) {
            getContext().getTheme().applyStyle(R.style.PreferenceOverlay_Dark, true);
            getView().setBackgroundColor(applicationContext.getResources().getColor(R.color.list_background_dark));
        } else {
            getContext().getTheme().applyStyle(R.style.PreferenceOverlay_Light, true);
            getView().setBackgroundColor(applicationContext.getResources().getColor(R.color.list_background_light));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
         // Results, including the one from the About screen started with request code 0, are only
         // passed on to the superclass.
         super.onActivityResult(requestCode, resultCode, data);
     }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
         super.onConfigurationChanged(newConfig);
        // The activity's configuration is applied again after every configuration change.
        ActivityHelper.applyConfiguration(this.getActivity());
     }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);       
        // The same configuration is also applied when the fragment is created.
        ActivityHelper.applyConfiguration(this.getActivity());
     }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        // Entries are matched by reference against the fields set in onCreatePreferencesFix, so an entry that was never
        // found there never matches.
        if (preference == aboutPreference)
        {
             // The About screen is started for a result, but nothing acts on that result.
             Intent intent = new Intent(getActivity(), AboutActivity.class);
             startActivityForResult(intent, 0);
        }
        else if (preference == feedbackPreference)
        {
        	sendFeedbackEmail();
        }
        else if (preference == helpPreference)
        {
            openHelpLink();
        }
        else if(preference == gdprPreference) {
            openGdprConsent();
        }
        else if (preference == privacyPolicyPreference)
        {
            openPrivacyPolicy();
        }
        else if (preference == clearSearchHistoryPreference)
        {
            // The suggestions authority is the package name plus ".suggestion.provider", so it
            // must match the declared suggestions provider for clearHistory to reach its data.
            int mode = android.content.SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), applicationContext.getPackageName()+".suggestion.provider", mode);
            suggestions.clearHistory();            
            // The entry is disabled once the history is cleared, so it cannot be pressed again on
            // this screen.
            clearSearchHistoryPreference.setEnabled(false);
        }
        
        // Every click, handled here or not, is then passed to the superclass.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume()
    {
	    // Only the superclass's work runs on resume.
	    super.onResume();
    }


    public final void sendFeedbackEmail()
    {
        // If the package lookup fails, a stand-alone PackageInfo with version name "unknown" and a
        // fixed code is used, so pInfo is never null below.
        PackageInfo pInfo = null;
        PackageManager pm = getActivity().getPackageManager();
        try {
            pInfo = pm.getPackageInfo( getActivity().getPackageName(), 0 );
        } catch (PackageManager.NameNotFoundException e ) {
        	pInfo = new PackageInfo(); 
            pInfo.versionName = "unknown" ;
            pInfo.versionCode = 69 ;
        }

        Date now = new Date();
        String deviceInfo = "\n\n\n" + "-------- Environment --------" + "\n";
        // The timestamp follows the pattern year.month.day_hour.minute.second_zone.
        deviceInfo += "Time\t= " + new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz").format(now) + "\n";
        deviceInfo += "Device\t= " + Build.FINGERPRINT + "\n";

        try
        {
            // MANUFACTURER is read through reflection, and any reflection failure just leaves the
            // Make line out of the report.
            deviceInfo += "Make\t=" + Build.class.getField("MANUFACTURER").get(null) + "\n";
        } catch (SecurityException e1) {
        } catch (NoSuchFieldException e1) {
        } catch (IllegalArgumentException e1) {
        } catch (IllegalAccessException e1) {
        }
        deviceInfo += "Model\t= " + Build.MODEL + "\n";
        deviceInfo += "Product\t= " + Build.PRODUCT + "\n";

        //GET APP INFORMATION
        deviceInfo += "App\t\t= " + getActivity().getPackageName() + ", version " + pInfo.versionName
                + " (build " + pInfo.versionCode + ")" + "\n";
        deviceInfo += "Locale\t= " + this.getResources().getConfiguration().locale.getDisplayName() + "\n";
        deviceInfo += "Res\t\t= " + this.getResources().getDisplayMetrics().toString() + "\n";
        // The source version comes from the application metadata, not from the package manager.
        deviceInfo += "Source Version Name: " + applicationContext.metadata.MetadataApplication.BuildTemplateVersionName + "\n";
        deviceInfo += "-----------------------------" + "\n\n";

        //SEND EMAIL
        String aEmailAddr = applicationContext.metadata.MetadataSetting.FeedbackEmail;
        // The subject combines the app name, the version from applicationContext and the localized
        // word for feedback.
        String aSubject = getString(R.string.app_name) + " (" + applicationContext.getAppVersion() + ") " + getString(R.string.feedback);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // EXTRA_EMAIL expects an array of addresses, so the single configured address is wrapped
        // in one.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ aEmailAddr});
        intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        // A chooser is shown so the user can pick which app sends the message.
        this.startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
    }

    public final void openHelpLink()
    {
        // This is reached only from the help entry, which stays on the screen only when HelpLink
        // is non-blank.
        applicationContext.openUrl(applicationContext.metadata.MetadataSetting.HelpLink);
    }

    public final void openPrivacyPolicy()
    {
        // This is reached only from the privacy entry, which stays on the screen only when
        // PrivacyPolicyUrl is non-blank.
        applicationContext.openUrl(applicationContext.metadata.MetadataSetting.PrivacyPolicyUrl);
    }

    public final void openGdprConsent(){
         // After the stored consent is reset, the entry is disabled so the reset cannot be
         // repeated on this screen.
         ConsentManager.getInstance().resetConsent();
         gdprPreference.setEnabled(false);
    }
    
}
