/*
 * Shows the app's preference screen and turns preference changes into summaries, analytics events
 * and actions. The activity hosts SettingsFragment, which loads pref_main, binds the summaries for
 * language and image quality, and wires up the rate, localization, feedback and optional Instagram
 * entries. While the activity is resumed it listens to the default SharedPreferences and logs
 * events for three keys. A change to the language preference also reapplies the locale and
 * recreates the activity.
 */
package com.misaza.cupace.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.misaza.cupace.R;

import java.util.Locale;

import app.helpers.Analytics;
import app.util.DeviceInfo;
import app.util.LocaleHelper;

import feedback.FeedbackSender;

public class SettingsActivity extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One static listener shared by every bound preference; it only rewrites the summary and
     * always accepts the new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener =
            SettingsActivity::updateSummary;

    /**
     * Attaches a listener so the summary is always updated with the preference value.
     * Also fires the listener once, to immediately show the current value.
     */
    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // The stored value is read as a string, with "" when unset, so the first summary matches
        // what is saved.
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * For a ListPreference the summary shows the entry label for the value, not the raw value; any
     * other preference shows the value text. Returning true lets the change be stored.
     */
    private static boolean updateSummary(Preference preference, Object newValue) {
        String stringValue = newValue.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            CharSequence labelEntry = null;
            // When the value is not among the list's values, findIndexOfValue returns -1 and
            // labelEntry stays null.
            if (prefIndex >= 0) labelEntry = listPreference.getEntries()[prefIndex];
            // Image quality builds its summary from the summary string, " : ", the label and "%%";
            // for example, a label L gives the summary text followed by " : L%%".
            if (preference.getKey().equals("image_quality")) {
                preference.setSummary(
                        preference.getContext()
                                .getResources().getString(R.string.pref_title_image_quality_summary)
                                + " : " + labelEntry + "%%");
            } else {
                preference.setSummary(labelEntry);
            }

        } else {
            preference.setSummary(stringValue);
        }
        return true;
    }

    /**
     * Set up the {@link ActionBar}, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_settings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupActionBar();
        // The preference fragment is placed into the window's content root.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because the listener is registered only between onResume and onPause, changes are logged
        // only while this screen is in front.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these three keys log events; any other key falls through and nothing is logged.
        switch (key) {
            case "image_quality":
                Analytics.logEvent(this, "settings_change_image_quality");
                break;
            case "show_glass_cut":
                // The new value is read back from the preferences, with false as the default.
                Analytics.logEventWithParams(this, "settings_show_caldavel_mag_glass",
                        new Analytics.EventParams().putBoolean("new_value", sharedPreferences.getBoolean(key, false)));
                break;
            case "color_cut_dot":
                Analytics.logEvent(this, "settings_change_caldavel_line_color");
                break;
        }
    }

    /**
     * This fragment shows the app's preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {

        private FeedbackSender feedbackSender;
        private DeviceInfo socialLinks;

        /**
         * Logs the new code, reapplies the locale and recreates the activity so the screen is
         * rebuilt. Returning true lets the preference store the new value.
         */
        private boolean onLanguageChanged(Preference preference, Object newValue) {
            String languageCode = newValue.toString();
            Analytics.logEventWithParams(getActivity(), "settings_change_language",
                    new Analytics.EventParams().putString("new_value", languageCode));
            LocaleHelper.applyLocale(getActivity().getBaseContext());
            getActivity().recreate();
            return true;
        }

        private boolean onRateClick(Preference preference) {
            feedbackSender.rateApp();
            // Click handlers return false, which leaves the default click handling in place.
            return false;
        }

        private boolean onLocalizationClick(Preference preference) {
            Analytics.logEvent(getActivity(), "settings_localization_open");
            // Builds a mailto intent to the address in pref_title_email. The body ends with the
            // default locale, for example en_US, so the message states the sender's locale.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getString(R.string.pref_title_email), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.localization_title_send_email));
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.localization_content_send_email) +
                            Locale.getDefault().toString());
            // A chooser lets the user pick which email app sends the message.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            return false;
        }

        private boolean onFeedbackClick(Preference preference) {
            feedbackSender.sendFeedback();
            return false;
        }

        private boolean onInstagramClick(Preference preference) {
            Analytics.logEvent(getActivity(), "settings_open_instagram");
            socialLinks.openInstagram();
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_main);
            setHasOptionsMenu(true);
            // Both helpers are created before the click listeners that use them are registered.
            socialLinks = new DeviceInfo(getActivity());
            feedbackSender = new FeedbackSender(getActivity(),
                    getString(R.string.app_name),
                    "1.5.0",
                    getString(R.string.pref_title_email));
            // Bind the summaries of the preferences to their values, so the
            // summaries are updated when the values change.
            Preference currentLanguage = findPreference("app_language");
            // The summary is bound first so the current language shows. The next line replaces
            // that listener, so later changes go through onLanguageChanged, whose recreate
            // rebuilds the summary.
            bindPreferenceSummary(currentLanguage);
            currentLanguage.setOnPreferenceChangeListener((pref, value) -> onLanguageChanged(pref, value));
            bindPreferenceSummary(findPreference("image_quality"));
            // These keys are looked up without null checks, so they must exist in pref_main; only
            // the Instagram entry is checked for null.
            findPreference("rate_app").setOnPreferenceClickListener(pref -> onRateClick(pref));
            findPreference("pref_localization").setOnPreferenceClickListener(pref -> onLocalizationClick(pref));
            findPreference("send_feedback").setOnPreferenceClickListener(pref -> onFeedbackClick(pref));
            Preference instagram = findPreference("follow_instagram");
            if (instagram != null) {
                instagram.setOnPreferenceClickListener(pref ->
                    onInstagramClick(pref));
            }
            findPreference("pref_version").setSummary(getActivity().getString(R.string.version)
                    + " 1.5.0");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Paints the preference list with the settings background color.
            v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_background_settings));
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // setHasOptionsMenu(true) in onCreate routes the Up button here, and the handler
            // closes the hosting activity.
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
