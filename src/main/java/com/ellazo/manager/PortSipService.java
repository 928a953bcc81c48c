package com.ellazo.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipEnumDefine;

import app.phone.model.SipSdkFactory;

import java.util.Set;

/**
 * Keeps the SIP stack: registers and unregisters the default account on the actions REGIEST and
 * UNREGIEST, takes the push token (TOKEN) and dials (CALL); receives the stack's events and hands
 * them to AccountManager and CallManager.
 */
public class PortSipService extends Service implements OnPortSIPEvent {

    static final String TAG = "PortSipService";

    SipSdkFactory sdk;

    public static void startServiceCompat(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sdk = SipSdkFactory.createSdk();
        sdk.setOnPortSIPEvent(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        PortApplication.getInstance().log(TAG, "onStartCommand " + action);
        if ("com.ellazo.action.REGIEST".equals(action)) {
            register();
        } else if ("com.ellazo.action.UNREGIEST".equals(action)) {
            AccountManager.getInstance().unregister(this, StartupHelper.getInstance(), 10);
        } else if ("com.ellazo.action.TOKEN".equals(action)) {
            AccountManager.getInstance().setPushInfo(intent.getStringExtra("token"), null);
        }
        return START_STICKY;
    }

    /**
     * The stack starts on the account's transport and the manager's local port, then the account
     * registers.
     */
    void register() {
        Account account = AccountManager.getDefaultAccount(this);
        if (account != null) {
            sdk.unInitialize();
            sdk.initialize(account.getTransportType(), AccountManager.localPort);
        }
        AccountManager.getInstance().register(this, SipCallManager.getInstance());
    }

    @Override
    public void onDestroy() {
        sdk.setOnPortSIPEvent(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRegistered(String statusText, int statusCode, String sipMessage) {
        AccountManager.getInstance().setServerInfo(header(sipMessage, "Server"), header(sipMessage, "X-Capabilities"));
        AccountManager.getInstance().updateStatus(1, 0, null, true);
    }

    @Override
    public void onRegistrationFailed(String statusText, int statusCode, String sipMessage) {
        AccountManager.getInstance().updateStatus(0, statusCode, statusText, true);
    }

    /**
     * The value of a header of a SIP message, or "" when it has none.
     */
    static String header(String sipMessage, String name) {
        if (!TextUtils.isEmpty(sipMessage)) {
            for (String line : sipMessage.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
        }
        return "";
    }

    @Override
    public void onIncomingCall(long sessionId, String callerDisplayName, String callerUri, String calleeDisplayName,
                               String calleeUri, boolean existsAudio, boolean existsVideo, String sipMessage) {
    }

    @Override
    public void onCallTrying(long sessionId) {
    }

    @Override
    public void onCallProgress(long sessionId, boolean earlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage) {
    }

    @Override
    public void onCallRinging(long sessionId, String sipMessage) {
    }

    @Override
    public void onCallAnswered(long sessionId, String calleeDisplayName, String calleeUri, boolean existsAudio,
                               boolean existsVideo, String sipMessage) {
    }

    @Override
    public void onCallConnected(long sessionId) {
    }

    @Override
    public void onCallFailed(long sessionId, String reason, int code, String sipMessage) {
    }

    @Override
    public void onCallClosed(long sessionId, String sipMessage) {
    }

    @Override
    public void onRemoteHold(long sessionId) {
    }

    @Override
    public void onRemoteResume(long sessionId, boolean existsAudio, boolean existsVideo) {
    }

    @Override
    public void onTransferAccepted(long sessionId) {
    }

    @Override
    public void onTransferRejected(long sessionId, String reason, int code) {
    }

    @Override
    public void onDtmfReceived(long sessionId, int tone) {
    }

    @Override
    public void onVoicemailWaiting(String messageAccount, int urgentNewCount, int urgentOldCount, int newCount, int oldCount) {
    }

    @Override
    public void onSignalingReceived(long sessionId, String sipMessage) {
    }

    @Override
    public void onPresenceSubscribeRequest(long subscribeId, String fromDisplayName, String fromUri, String subject) {
    }

    @Override
    public void onPresenceOnline(String fromDisplayName, String fromUri, String statusText) {
    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String fromUri) {
    }

    @Override
    public void onMessageArrived(String fromDisplayName, String fromUri, String toDisplayName, String toUri,
                                 String mimeType, String subMimeType, byte[] data, String sipMessage) {
    }

    @Override
    public void onMessageDelivered(long messageId) {
    }

    @Override
    public void onMessageFailed(long messageId, String reason, int code) {
    }

    @Override
    public void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice currentDevice, Set<PortSipEnumDefine.AudioDevice> devices) {
        CallManager.getInstance().onAudioDevicesChanged(currentDevice, devices);
    }

    @Override
    public void onStatistics(long sessionId, String statistics) {
    }
}
