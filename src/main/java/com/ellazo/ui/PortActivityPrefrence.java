/*
 * Hosts a SettingsFragment in the activity_chat layout and passes every activity result straight
 * to it.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ellazo.R;

public class PortActivityPrefrence extends EllaZoBaseActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment is created in onCreate, so it exists once results can arrive; the null
		// check covers the time before that.
		if(null != fragment){
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		initFragment();
	}

	/**
	 * The layout must contain R.id.conten_fragment. The new fragment replaces the one a recreate
	 * restores.
	 */
	void initFragment() {

		fragment = new SettingsFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.conten_fragment, fragment).show(fragment)
				.commit();
	}

	/**
	 * fields
	 */
	SettingsFragment fragment;
}
