package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.net.CallException;
import app.phone.model.PreferenceStore;

import com.ellazo.PortApplication;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.manager.SipCallManager;
import com.ellazo.manager.TelecomConnectionManager;

/**
 * Base of the main-version screens: the shared managers, the settings and the application.
 * sipCallManager is the SIP side of the account (forwarding, conference, video, presence).
 * Each screen is registered with the application while it lives, so log out closes it.
 */
public class EllaZoBaseActivity extends AppCompatActivity {

    public PortApplication app;
    public CallManager callManager;
    public SipCallManager sipCallManager;
    public PreferenceStore preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (PortApplication) getApplication();
        callManager = CallManager.getInstance();
        sipCallManager = SipCallManager.getInstance();
        preferences = PreferenceStore.getInstance();
        super.onCreate(savedInstanceState);
        app.register(this);
    }

    @Override
    protected void onDestroy() {
        app.unregister(this);
        super.onDestroy();
    }

    /**
     * Whether a call screen may float over other screens; the call screen and the transfer picker
     * turn it off while they show.
     */
    static boolean overlayEnabled;

    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }

    /**
     * Calls the conversation's party with ActiveCall.CALL_TYPE_AUDIO or CALL_TYPE_VIDEO.
     */
    public ActiveCall makeCall(int type, ConversationRecord conversation) {
        return makeCallWithNumber(conversation.getRemoteUri(), type, conversation);
    }

    /**
     * Dials number (with the account's dial rules), writes the call into the conversation's
     * history and opens the call screen. Null when no more calls fit.
     */
    public ActiveCall makeCallWithNumber(String number, int type, ConversationRecord conversation) {
        ActiveCall call;
        try {
            call = callManager.createQueuedCall(this, sipCallManager, conversation.getAccountId(), conversation, number, type);
        } catch (CallException e) {
            return null;
        }
        if (call.isActive()) {
            // With the native dialer on, Telecom hears of the call and binds PortConnectionService.
            TelecomConnectionManager.placeOutgoingCall(this, number, call.getRemoteDisplayName(), call.getSessionId());
            startActivity(new Intent(this, PortIncallActivity.class));
        }
        return call;
    }
}
