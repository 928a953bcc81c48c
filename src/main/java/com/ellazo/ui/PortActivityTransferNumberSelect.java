package com.ellazo.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.ellazo.R;

public class PortActivityTransferNumberSelect extends EllaZoBaseActivity {

	TransferNumberFragment fragment;
	
	public long transferId = -1;
	public boolean attached = false;
	public boolean resumed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without saved state, transferId stays -1 and attached stays false.
		if(savedInstanceState != null) {
			transferId = savedInstanceState.getLong("ATTACH_TRANSFER");
			attached = savedInstanceState.getBoolean("ATTACH_TRANSFER");
		}
		
		// The overlay is off from creation and turned back on in onPause.
		setOverlayEnabled(false);
		
		setContentView(R.layout.activity_chat);
		showFragment();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// resumed is true only between onResume and onPause.
		resumed = false;
		setOverlayEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}
	
	void showFragment() {
		fragment = new TransferNumberFragment();
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.conten_fragment, fragment).show(fragment).commit();		
	}
}
