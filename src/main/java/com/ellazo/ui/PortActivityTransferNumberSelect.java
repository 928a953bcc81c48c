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
		
		// The call screen names the call to transfer and whether the transfer is attended.
		transferId = getIntent().getLongExtra("CALL_ID", -1);
		attached = getIntent().getBooleanExtra("ATTACH_TRANSFER", false);
		
		// The overlay is off from creation and turned back on in onPause.
		setOverlayEnabled(false);
		
		setContentView(R.layout.activity_chat);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			showFragment();
		}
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
