/*
 * Hosts a VPSelectFragment in the conten_fragment container of the contact-select layout, adding
 * it only on a fresh start.
 */
package com.ellazo.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.ellazo.R;

public class PortActivityVPSelect extends EllaZoBaseActivity {

	VPSelectFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			showFragment();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs after setContentView so the container exists. The field stays null when the activity is
	 * recreated.
	 */
	void showFragment() {
		fragment = new VPSelectFragment();
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.conten_fragment, fragment).show(fragment).commit();		
	}
}
