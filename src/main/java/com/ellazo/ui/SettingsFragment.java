package com.ellazo.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ellazo.R;

/**
 * The settings screen over xml/preferences.xml, in the default shared preferences that
 * PreferenceStore reads. Ringtone picks come back through onActivityResult, which
 * PortActivityPrefrence forwards here and PreferenceFragment hands to its preferences.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
