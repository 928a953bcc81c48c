package com.ellazo.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.phone.model.PreferenceStore;

import com.ellazo.PortApplication;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.SipCallManager;

/**
 * Base of the main-version screens: the shared managers, the settings and the application.
 * accountManager is the SIP side of the account (forwarding, conference, video, presence).
 */
public class EllaZoBaseActivity extends AppCompatActivity {

    public PortApplication app;
    public CallManager callManager;
    public SipCallManager accountManager;
    public PreferenceStore preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (PortApplication) getApplication();
        callManager = CallManager.getInstance();
        accountManager = SipCallManager.getInstance();
        preferences = PreferenceStore.getInstance();
        super.onCreate(savedInstanceState);
    }
}
