package com.ellazo.ui;

import android.os.Bundle;

import com.ellazo.R;

public class PortActivityQueueSelect extends EllaZoBaseActivity {


	PortQueueSelectFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every onCreate adds a new fragment, including when the activity is re-created, into
		// R.id.conten_fragment of the contact-select layout.
		setContentView(R.layout.activity_contact_select);
		showFragment();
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
