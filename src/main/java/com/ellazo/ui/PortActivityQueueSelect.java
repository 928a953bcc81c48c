package com.ellazo.ui;

import android.os.Bundle;

import com.ellazo.R;

public class PortActivityQueueSelect extends EllaZoBaseActivity {


	PortQueueSelectFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A first onCreate adds the fragment into R.id.conten_fragment of the contact-select
		// layout; a re-created activity gets it back from the saved state.
		setContentView(R.layout.activity_contact_select);
		if (savedInstanceState == null) {
			showFragment();
		}
	}

	@Override
		protected void onResume() {
		super.onResume();
	}

	void showFragment(){
		fragment = new PortQueueSelectFragment();
		getFragmentManager().beginTransaction().add(R.id.conten_fragment,fragment).show(fragment).commit();
	}



}
