/*
 * Shows a preference screen inflated from the idle_alarm_preferences XML resource, with a switch
 * and two checkboxes found under the keys idle_alarm, vibrate_on and notification_on. The fragment
 * only looks these up after the view is created and attaches click listeners to them.
 */
package com.teltario.wellness.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.wellness.R;

public class IdleAlarmFragment extends PreferenceFragment {

	private static final String TAG = IdleAlarmFragment.class.getSimpleName(); 	
	
	private static final String BUTTON_IDLE_ALARM = "idle_alarm";
	private static final String BUTTON_VIBRATE_ON = "vibrate_on";
	private static final String BUTTON_NOTIFICATION_ON = "notification_on";

	private SwitchPreference mIdleAlarmPreference;
    private CheckBoxPreference mVibratePreference;
	private CheckBoxPreference mNotificationPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the idle_alarm_preferences from an XML resource
		addPreferencesFromResource(R.xml.idle_alarm_preferences);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The preferences were loaded in onCreate, which runs before this method, so
		// findPreference can find them here. The casts throw ClassCastException if the XML
		// declares other preference types.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mIdleAlarmPreference = (SwitchPreference) findPreference(BUTTON_IDLE_ALARM);
		// Returning false leaves the click unconsumed, so the framework's own click handling
		// carries on; the same holds for the two listeners below.
		mIdleAlarmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});

		mVibratePreference = (CheckBoxPreference) findPreference(BUTTON_VIBRATE_ON);
		mVibratePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});

		mNotificationPreference = (CheckBoxPreference) findPreference(BUTTON_NOTIFICATION_ON);
		mNotificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});

	   return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
