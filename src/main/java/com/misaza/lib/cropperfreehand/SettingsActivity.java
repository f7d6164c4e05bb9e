/*
 * Shows a settings screen backed by a preference fragment inflated from XML, whose values go to
 * the default shared preferences. While the screen is resumed it listens for preference changes
 * and logs analytics for the "color_cut_dot" and "show_glass_cut" keys.
 */
package com.misaza.lib.cropperfreehand;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.rarepebble.colorpicker.ColorPreference;

import app.helpers.Analytics;
import app.caldavel.IdRes;
import caldavel.Layouts;
import caldavel.XmlRes;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.activity_settings);
		// The fragment is added only on a fresh start, because the fragment manager restores it
		// after recreation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(IdRes.settings, new SettingsFragment()).commit();
		}
		androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}
		Analytics.logEvent(this, "caldavel_settings_open");
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow simply finishes, which returns to the screen that started this one for a
		// result.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered only between onResume and onPause, so changes made while
		// paused are not logged.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("color_cut_dot")) {
			Analytics.logEvent(this, "settings_change_caldavel_line_color");
		} else if (key.equals("show_glass_cut")) {
			// The new boolean value is read back from the preferences and sent with the event,
			// defaulting to false.
			boolean newValue = sharedPreferences.getBoolean(key, false);
			Analytics.logEventWithParams(this, "settings_show_caldavel_mag_glass", new Analytics.EventParams().putBoolean("new_value", newValue));
		}
	}




	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			// Color preferences open their own picker dialog with request code 0; every other
			// preference type uses the default dialog.
			if (preference instanceof ColorPreference) {
				((ColorPreference) preference).showDialog(this, 0);
			} else {
				super.onDisplayPreferenceDialog(preference);
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(XmlRes.preferences, rootKey);
		}
	}
}
