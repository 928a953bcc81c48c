package com.ellazo.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.ellazo.R;

public class PortActivityRingGroupSelect extends EllaZoBaseActivity {

	RingGroupSelectFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		// Runs after setContentView so the conten_fragment container exists when the committed
		// transaction attaches the fragment. A recreated activity gets its fragment back from the
		// saved state.
		if (savedInstanceState == null) {
			showFragment();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds a new fragment on every call.
	 */
	void showFragment() {
		fragment = new RingGroupSelectFragment();
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.conten_fragment, fragment).show(fragment).commit();		
	}
}
