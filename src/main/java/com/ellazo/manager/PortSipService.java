/*
 * Runs the SIP stack as a sticky service. onCreate builds the SDK, routes its events to this
 * service and sets up the call tones; onStartCommand acts on the intent's action (register,
 * unregister or store the push token) and then broadcasts USERSTATUS. Registration results update
 * AccountManager's status and server info. Call events are matched by the stack's session id to an
 * ActiveCall through CallManager, and events for sessions it doesn't hold are dropped. Presence,
 * voicemail, park NOTIFY, audio-device and statistics events go to their managers or are
 * rebroadcast inside the package.
 */
package com.ellazo.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;
import com.ellazo.ui.PortIncallActivity;
import com.ellazo.ui.PortParkActivity;
import com.ellazo.javabean.Status;
import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipEnumDefine;

import app.net.CallException;
import app.net.CallTarget;
import app.net.CallToneManager;
import app.phone.model.ContactLookup;
import app.phone.model.NotificationHelper;
import app.net.ComponentRegistry;
import app.phone.model.SipSdkFactory;

import java.util.Set;

/**
 * Keeps the SIP stack: registers and unregisters the default account on the actions REGIEST and
 * UNREGIEST, takes the push token (TOKEN) and dials (CALL); receives the stack's events and hands
 * them to AccountManager and CallManager.
 */
public class PortSipService extends Service implements OnPortSIPEvent {

    static final String TAG = "PortSipService";

    /**
     * Created in onCreate and initialized again on each register; onDestroy detaches the event
     * listener but leaves the stack initialized.
     */
    SipSdkFactory sdk;

    public static void startServiceCompat(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is set before anything registers, so the stack's first events already reach
        // this service.
        sdk = SipSdkFactory.createSdk();
        sdk.setOnPortSIPEvent(this);
        CallToneManager.getInstance().init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can bring a null intent; action is then null, no branch matches, and
        // only the USERSTATUS broadcast below is sent.
        String action = intent != null ? intent.getAction() : null;
        PortApplication.getInstance().log(TAG, "onStartCommand " + action);
        if ("com.ellazo.action.REGIEST".equals(action)) {
            register();
            // A park push hands on its notice.
            if (intent.hasExtra("msg_content")) {
                PortParkActivity.onParkNotice(this, intent.getStringExtra("msg_content"));
            }
        } else if ("com.ellazo.action.UNREGIEST".equals(action)) {
            AccountManager.getInstance().unregister(this, StartupHelper.getInstance(), 10);
        } else if ("com.ellazo.action.TOKEN".equals(action)) {
            // Only the token is stored here; the second push value is passed as null.
            AccountManager.getInstance().setPushInfo(intent.getStringExtra("token"), null);
        }
        // The presence connection follows the login state.
        sendBroadcast(new Intent("com.ellazo.action.USERSTATUS").setPackage(getPackageName()));
        // Android recreates the service after it is killed, which is why a null intent has to be
        // handled above.
        return START_STICKY;
    }

    /**
     * The stack starts on the account's transport and the manager's local port, then the account
     * registers.
     */
    void register() {
        Account account = AccountManager.getDefaultAccount(this);
        // Without a default account the stack keeps its previous initialization, but
        // AccountManager is still asked to register.
        if (account != null) {
            // Uninitializing first lets a changed transport or local port take effect when
            // register runs again on a running stack.
            sdk.unInitialize();
            sdk.initialize(account.getTransportType(), AccountManager.localPort);
        }
        AccountManager.getInstance().register(this, SipCallManager.getInstance());
        TelecomConnectionManager.registerPhoneAccount(this);
    }

    @Override
    public void onDestroy() {
        // With the listener removed, the stack no longer calls into a destroyed service.
        sdk.setOnPortSIPEvent(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable: the service is driven only by start intents.
        return null;
    }

    @Override
    public void onRegistered(String statusText, int statusCode, String sipMessage) {
        // A refreshed registration starts nothing again.
        boolean refreshed = AccountManager.getInstance().getStatusCode() == 1;
        // A missing header gives "" rather than null. The versions are read only after this call,
        // so SipCallManager gets them after this response's headers are stored.
        AccountManager.getInstance().setServerInfo(header(sipMessage, "Server"), header(sipMessage, "X-Capabilities"));
        SipCallManager.getInstance().setSdkVersion(AccountManager.getInstance().getMajorVersion(),
            AccountManager.getInstance().getMinorVersion());
        // Status 1 is set only after refreshed was read above; this is what makes the next
        // onRegistered count as a refresh and skip startAll.
        AccountManager.getInstance().updateStatus(1, 0, null, true);
        if (!refreshed) {
            // Components start once per registration, given the PBX major version.
            ComponentRegistry.startAll(getApplicationContext(), AccountManager.getInstance().getMajorVersion());
        }
        sendBroadcast(new Intent("com.ellazo.action.USERSTATUS").setPackage(getPackageName()));
    }

    @Override
    public void onRegistrationFailed(String statusText, int statusCode, String sipMessage) {
        // Status 0 keeps the SIP code and text of the failure.
        AccountManager.getInstance().updateStatus(0, statusCode, statusText, true);
        sendBroadcast(new Intent("com.ellazo.action.USERSTATUS").setPackage(getPackageName()));
    }

    /**
     * The value of a header of a SIP message, or "" when it has none.
     */
    static String header(String sipMessage, String name) {
        if (!TextUtils.isEmpty(sipMessage)) {
            // The split takes both CRLF and bare LF line ends. Example: for "X-Capabilities: a,b"
            // and the name "x-capabilities", colon is 14, the prefix matches ignoring case, and
            // "a,b" is returned. The first matching line wins, and colon > 0 skips lines that have
            // no colon or start with one.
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
        Account account = AccountManager.getDefaultAccount(this);
        // Without a default account the incoming session gets no conversation and no ActiveCall
        // here.
        if (account == null) {
            return;
        }
        // The conversation the call is logged in, looked up by account id, caller URI and name,
        // and the account's domain.
        ConversationRecord conversation = MessageDatabase.getConversation(this, account.getId(), callerUri,
            callerDisplayName, account.getDomain());
        ActiveCall call;
        try {
            call = CallManager.getInstance().createCall(this, SipCallManager.getInstance(),
                new CallTarget(callerUri, callerDisplayName), sessionId, conversation,
                existsVideo ? ActiveCall.CALL_TYPE_VIDEO : ActiveCall.CALL_TYPE_AUDIO);
        } catch (CallException e) {
            // On CallException nothing is routed, announced or shown for the call.
            return;
        }
        SipCallManager.getInstance().updateAudioRoute();
        TelecomConnectionManager.addIncomingCall(this, callerUri, callerDisplayName, sessionId);
        NotificationHelper.getInstance(this).showIncomingCall(this, call);
        // The audio route, Telecom and the notification are set up before the call screen opens;
        // NEW_TASK is needed because a Service has no task to start an activity in.
        startActivity(new Intent(this, PortIncallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The call of the stack's session, or null.
     */
    static ActiveCall call(long sessionId) {
        // Null for a session id CallManager doesn't hold, which is why every handler below checks
        // the result.
        return CallManager.getInstance().getCallByConnection(sessionId);
    }

    /**
     * The call ends; CallManager takes the calls notification away with the last one.
     */
    void onCallEnded(ActiveCall call) {
        // Failed and closed calls both end here, so a failed call is closed the same way as a
        // hung-up one.
        if (call != null) {
            call.onClosed();
        }
    }

    @Override
    public void onCallTrying(long sessionId) {
        ActiveCall call = call(sessionId);
        if (call != null) {
            call.onTrying();
        }
    }

    @Override
    public void onCallProgress(long sessionId, boolean earlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage) {
        ActiveCall call = call(sessionId);
        if (call != null) {
            call.onProgress(earlyMedia);
        }
    }

    @Override
    public void onCallRinging(long sessionId, String sipMessage) {
        ActiveCall call = call(sessionId);
        if (call != null) {
            call.onRinging();
        }
    }

    @Override
    public void onCallAnswered(long sessionId, String calleeDisplayName, String calleeUri, boolean existsAudio,
                               boolean existsVideo, String sipMessage) {
        ActiveCall call = call(sessionId);
        if (call != null) {
            call.onAnswered(existsVideo);
        }
    }

    @Override
    public void onCallConnected(long sessionId) {
        ActiveCall call = call(sessionId);
        if (call != null) {
            call.onConnected();
            // The call notification is shown on connect, not when the call is answered.
            NotificationHelper.getInstance(this).showCallNotification(this, call);
        }
    }

    @Override
    public void onCallFailed(long sessionId, String reason, int code, String sipMessage) {
        PortApplication.getInstance().log(TAG, "onCallFailed " + sessionId + " " + code + " " + reason);
        onCallEnded(call(sessionId));
    }

    @Override
    public void onCallClosed(long sessionId, String sipMessage) {
        onCallEnded(call(sessionId));
    }

    @Override
    public void onRemoteHold(long sessionId) {
        ActiveCall call = call(sessionId);
        if (call != null) {
            call.setRemoteHeld(true);
        }
    }

    @Override
    public void onRemoteResume(long sessionId, boolean existsAudio, boolean existsVideo) {
        ActiveCall call = call(sessionId);
        if (call != null) {
            // The hold flag is cleared whatever media the resume carries.
            call.setRemoteHeld(false);
        }
    }

    @Override
    public void onTransferAccepted(long sessionId) {
    }

    @Override
    public void onTransferRejected(long sessionId, String reason, int code) {
    }

    @Override
    public void onDtmfReceived(long sessionId, int tone) {
        // Tones are only logged; no call state changes.
        PortApplication.getInstance().log(TAG, "onDtmfReceived " + sessionId + " " + tone);
    }

    @Override
    public void onVoicemailWaiting(String messageAccount, int urgentNewCount, int urgentOldCount, int newCount, int oldCount) {
        // The dial pad's badge shows the account row's count of new messages.
        Account account = AccountManager.getDefaultAccount(this);
        if (account != null) {
            // Only newCount is stored; the urgent and old counts are not kept.
            AccountManager.updateVoicemailCount(this, account.getId(), newCount);
        }
    }

    @Override
    public void onSignalingReceived(long sessionId, String sipMessage) {
        // A park NOTIFY carries the park notice (park-info XML) as its body.
        int body = sipMessage.indexOf("\r\n\r\n");
        // Example: in "NOTIFY ...\r\n...\r\n\r\n<park-info ...>", body is the index of the blank
        // line. park-info is searched only from there on, so a header naming it doesn't count;
        // body + 4 skips the CRLFCRLF. Without a blank line, body is -1 and the message is
        // ignored.
        if (sipMessage.startsWith("NOTIFY") && body > 0 && sipMessage.indexOf("park-info", body) > 0) {
            PortParkActivity.onParkNotice(this, sipMessage.substring(body + 4));
        }
    }

    @Override
    public void onPresenceSubscribeRequest(long subscribeId, String fromDisplayName, String fromUri, String subject) {
    }

    @Override
    public void onPresenceOnline(String fromDisplayName, String fromUri, String statusText) {
        // SIP presence of an older PBX: the NOTIFY's text is the presence note.
        Status status = new Status();
        // Only the note is set; the other Status fields keep their defaults.
        status.setPresence_note(statusText);
        ContactLookup.getInstance().updateStatus(this, fromUri, status);
        // Listeners are told after the contact's status has changed.
        AccountManager.getInstance().notifyStatus();
    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String fromUri) {
        // The contact's status is cleared, then the listeners are told.
        ContactLookup.getInstance().clearStatus(fromUri, this);
        AccountManager.getInstance().notifyStatus();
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
        // CallManager gets the device list before the broadcast, so the call screen reads the
        // updated list when it rebuilds.
        CallManager.getInstance().onAudioDevicesChanged(currentDevice, devices);
        // The call screen rebuilds its route list.
        sendBroadcast(new Intent("com.ellazo.action.AUDIODEVICE").setPackage(getPackageName()));
    }

    @Override
    public void onStatistics(long sessionId, String statistics) {
        // The call screen shows the text.
        sendBroadcast(new Intent("com.ellazo.action.STATIC").setPackage(getPackageName()).putExtra("OnStatics", statistics));
    }
}
