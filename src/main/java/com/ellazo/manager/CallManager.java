/*
 * Keeps the process-wide list of SIP calls and the audio routing that goes with them. Calls enter
 * through createQueuedCall (outgoing, after picking a call rule) or createCall (incoming). Both
 * write a history row and refuse a new call once maxCalls are present. The manager then observes
 * each call, and on each state change it removes ended calls, tears down the conference and the
 * notification, syncs the telecom connection and re-notifies its own observers. Bulk actions such
 * as hold, end, mute, DTMF and conference iterate a snapshot of the list while holding its lock.
 * Audio goes through the active call's telecom Connection on Android O and later when one exists,
 * and to the SDK otherwise; pendingDevice holds a plug event or user choice and is cleared only
 * when getCallCount sees no calls.
 */
package com.ellazo.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.text.TextUtils;

import app.net.CallRule;
import app.net.CallTarget;
import app.net.CallToneManager;
import app.net.CallTypeConverter;
import app.net.CollectionUtils;
import app.net.ContactLookupTask;
import app.net.ObservableList;
import app.net.SipUriParser;
import app.net.CallException;
import app.net.CallInProgressException;
import app.phone.model.CursorUtils;
import app.phone.model.NotificationHelper;
import app.phone.model.SipSdkFactory;

import com.ellazo.PortApplication;
import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class CallManager implements java.util.Observer {
    /**
     * Built eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static CallManager instance = new CallManager();
    /**
     * Upper bound on simultaneous calls, checked by createCall, createQueuedCall,
     * setIncomingAllowed and prepareAddCall. It is a public mutable static, so any code can change
     * it.
     */
    public static int maxCalls = 2;
    /**
     * Written together with focusLocked by setFocusedCall; volatile so a reader on another thread
     * sees the latest write without taking a lock.
     */
    volatile ActiveCall focusedCall;
    volatile boolean incomingAllowed;
    /**
     * The list is also the lock for every iteration and lookup below. Its observers, added through
     * addObserver, are notified from update on each call change.
     */
    protected ObservableList<ActiveCall> calls = new ObservableList<>(true);
    /**
     * Maps a call id to its session id. The methods using it take no lock, unlike those using the
     * calls list.
     */
    protected HashMap<Integer, Long> connectionIds = new HashMap<>();
    volatile boolean focusLocked = false;
    /**
     * Devices from the last non-empty report to onAudioDevicesChanged; the next report is compared
     * against it to detect plug and unplug events.
     */
    Set<PortSipEnumDefine.AudioDevice> availableDevices = new HashSet<>();
    /**
     * Last device reported to onAudioDevicesChanged or read from telecom in getCurrentRoute;
     * chooseAudioDevice skips applying a device equal to it.
     */
    PortSipEnumDefine.AudioDevice currentDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    /**
     * Set to true when the reported device set changes or when getCallCount finds no calls.
     */
    boolean routeReset = true;
    boolean routingEnabled = true;
    ActiveCall mainCall = null;
    /**
     * NONE means no plug event or explicit choice is pending; any other value keeps
     * chooseAudioDevice from picking a device of its own.
     */
    PortSipEnumDefine.AudioDevice pendingDevice = PortSipEnumDefine.AudioDevice.NONE;
    boolean inCall = false;
    ActiveCall transferingCall = null;

    private CallManager() {
    }

    public static CallManager getInstance() {
        return instance;
    }

    public static int getMaxCalls() {
        return maxCalls;
    }

    /**
     * With equal sizes, one set containing all of the other is enough to prove the same members,
     * since sets hold no duplicates. A null set on either side gives false.
     */
    private static boolean sameDevices(Set<PortSipEnumDefine.AudioDevice> deviceSet1, Set<PortSipEnumDefine.AudioDevice> deviceSet2) {
        if (deviceSet1 == null || deviceSet2 == null) {
            return false;
        }

        if (deviceSet1.size() != deviceSet2.size()) {
            return false;
        }

        return deviceSet1.containsAll(deviceSet2);
    }

    /**
     * Reads history rows whose localparty equals displayName, newest starttime first, and builds a
     * record from the first row; no row gives null. The cursor is closed before returning.
     */
    public static CallHistoryRecord findLastCallByParty(Context context, String displayName) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.ViewHistoryColumns.CONTENT_URI, null, "localparty=?", new String[]{displayName}, "starttime DESC");
        CallHistoryRecord callHistoryRecord = CursorUtils.moveToFirst(cursor) ? CallHistoryRecord.fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        return callHistoryRecord;

    }

    public ActiveCall getFocusedCall() {
        return this.focusedCall;
    }

    /**
     * Holds every active call except activeCall. Iterating a snapshot under the lock keeps the
     * loop stable if holding a call changes the list.
     */
    public void holdOtherCalls(ActiveCall activeCall) {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                if (call.isActive() && call != activeCall) {
                    call.hold();
                }
            }
        }
    }

    public boolean isFocusLocked() {
        return this.focusLocked;
    }

    /**
     * Normalizes remoteUri against the default account's domain, finds the conversation for it and
     * places the call through createQueuedCall. Without a default account nothing is placed and
     * null is returned.
     */
    public ActiveCall createOutgoingCall(Context context, String remoteUri, int callType) throws CallException {
        ActiveCall call = null;
        Account account = AccountManager.getDefaultAccount(context);
        if (account != null) {
            String normalizedUri = SipUriParser.normalizeUri(remoteUri, account.getDomain());
            ConversationRecord session = MessageDatabase.getConversation(context,
                    account.getId(), normalizedUri, account.getDomain());
            call = createQueuedCall(context, SipCallManager.getInstance(), account.getId(), session, remoteUri, callType);
        }
        return call;
    }

    /**
     * The incoming call is built and logged to history before the capacity checks, so a refused
     * call still shows in history. A call still connecting gives CallInProgressException, and
     * reaching maxCalls gives CallException; in both cases the call is rejected and never added.
     * Example with maxCalls 2: one call present and none connecting, so the new call is added and
     * marked incoming.
     */
    public ActiveCall createCall(Context context, SipCallManager sipCallManager, CallTarget callTarget, long sessionId, ConversationRecord conversationRecord, int callType) throws CallException, CallInProgressException {
        ActiveCall call = new ActiveCall(context, sipCallManager, callTarget, sessionId, null, CallTypeConverter.toCallType(callType), conversationRecord);
        call.attachSession(call.getSessionId());
        CallHistoryRecord record = call.getHistoryRecord();
        ContentValues contentValues = record.toContentValues();
        // The group column comes from resolveGroup against the resolver, not from toContentValues.
        contentValues.put("_group", record.resolveGroup(context.getContentResolver()));
        Uri insertedContentUri = context.getContentResolver().insert(DatabaseManager.NewHistoryColumns.CONTENT_URI, contentValues);
        if (insertedContentUri != null) {
            // The row id is parsed from the returned uri; a null uri leaves the record id as it
            // was.
            record.setId((int) ContentUris.parseId(insertedContentUri));
        }
        // The contact lookup starts before the capacity checks, so it also runs for a call that is
        // then refused.
        new ContactLookupTask().execute(context, record.getId(), record.getRemoteUri());
        if (getConnectingCall() != null) {
            call.reject(context);
            throw new CallInProgressException();
        } else if (maxCalls <= getCallCount()) {
            call.reject(context);
            throw new CallException();
        } else {
            addCall(call);
            call.setOutgoing(false);
            return call;
        }
    }

    /**
     * Picks a call rule for the account, then either logs and refuses the call at capacity, or
     * adds, connects and logs it as outgoing.
     */
    public ActiveCall createQueuedCall(Context context, SipCallManager sipCallManager, int accountId, ConversationRecord conversationRecord, String remoteUri, int callType) throws CallException {
        String conversationUri = conversationRecord.getRemoteUri();
        // Rules come highest rulepriority first, so the first rule the loop accepts wins. Example:
        // enabled rules with prefix "00" (priority 5) and empty prefix (priority 1): uri "00123"
        // takes the "00" rule, uri "123" takes the empty one. With no match, rule is null and the
        // call still goes ahead.
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.CallRuleColumns.CONTENT_URI, null, "accountid=?", new String[]{"" + accountId}, "rulepriority DESC");
        CallRule rule;
        String prefix;
        // Pick the first enabled rule whose prefix is empty or matches the remote uri
        do {
            if (!CursorUtils.moveToNext(cursor)) {
                rule = null;
                break;
            }
            rule = CallRule.fromCursor(cursor);
            prefix = rule.getPrefix();
        } while (!rule.isEnabled() || (!TextUtils.isEmpty(prefix) && !conversationUri.startsWith(prefix)));
        CursorUtils.close(cursor);
        // At or above maxCalls the call is still built, ended and logged to history, but it is
        // never placed nor added to the list before CallException is thrown.
        if (maxCalls <= getCallCount()) {
            ActiveCall rejectedCall = new ActiveCall(context, sipCallManager, null, -1, rule, CallTypeConverter.toCallType(callType), conversationRecord, remoteUri);
            rejectedCall.destroy();
            CallHistoryRecord record = rejectedCall.getHistoryRecord();
            ContentValues contentValues = record.toContentValues();
            contentValues.put("_group", record.resolveGroup(context.getContentResolver()));
            Uri insert = context.getContentResolver().insert(DatabaseManager.NewHistoryColumns.CONTENT_URI, contentValues);
            if (insert != null) {
                record.setId((int) ContentUris.parseId(insert));
            }
            throw new CallException();
        }
        // Built the same way as the refused call: session id -1 and no call target.
        ActiveCall activeCall = new ActiveCall(context, sipCallManager, null, -1, rule, CallTypeConverter.toCallType(callType), conversationRecord, remoteUri);
        // Added before connecting so the manager already observes the call when its first state
        // change arrives.
        addCall(activeCall);
        // A negative session id means no SIP session exists yet, so connect starts one.
        if (activeCall.getSessionId() < 0) {
            activeCall.connect(context);
        }
        // update clears inCall on TERMINATING only for calls not marked outgoing, so this flag
        // decides that branch.
        activeCall.setOutgoing(true);
        CallHistoryRecord record = activeCall.getHistoryRecord();
        ContentValues contentValues = record.toContentValues();
        contentValues.put("_group", record.resolveGroup(context.getContentResolver()));
        Uri insert = context.getContentResolver().insert(DatabaseManager.NewHistoryColumns.CONTENT_URI, contentValues);
        if (insert != null) {
            record.setId((int) ContentUris.parseId(insert));
        }
        return activeCall;
    }


    /**
     * A second put with the same callId replaces the earlier session id.
     */
    public void putConnectionId(long sessionId, int callId) {
        connectionIds.put(callId, sessionId);
    }

    /**
     * Each call is paused, ended if still active, then unregistered; none is removed from the list
     * here.
     */
    public void endAllCalls() {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                call.pause();
                if (call.isActive()) {
                    call.end();
                }
                call.unregister();

            }

        }
    }

    public void removeConnectionId(int callId) {
        connectionIds.remove(callId);
    }

    /**
     * Scans every entry and removes the first callId mapped to sessionId. Because -1 marks "not
     * found", a matching key below zero is left in place.
     */
    public void removeConnectionByValue(long sessionId) {
        int callId = -1;

        for (Map.Entry<Integer, Long> entry : connectionIds.entrySet()) {
            int intValue = entry.getKey().intValue();
            if (sessionId == entry.getValue().longValue()) {
                callId = intValue;
                break;
            }
        }
        if (callId >= 0) {
            connectionIds.remove(callId);
        }
    }

    /**
     * The digit goes to every listed call, not only the focused one.
     */
    public void sendDtmf(int method, char dtmf, boolean playTone) {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                if (call != null) {
                    call.sendDtmf(method, dtmf, playTone);
                }
            }
        }
    }

    /**
     * Turning incoming calls off always succeeds; turning them on succeeds only below maxCalls.
     * Example with maxCalls 2: one call gives true and sets the flag, two calls give false and
     * leave the flag as it was.
     */
    public boolean setIncomingAllowed(boolean allowed) {
        if (!allowed || getCallCount() < getMaxCalls()) {
            this.incomingAllowed = allowed;
            return true;
        }
        return false;
    }

    public void setMainCall(ActiveCall activeCall) {
        this.mainCall = activeCall;
    }

    /**
     * Without a telecom connection for the active call, or below Android O, the device goes
     * straight to the SDK when it is initialized. Otherwise it is mapped to a CallAudioState route
     * that the Connection applies.
     */
    public void applyAudioDevice(PortSipEnumDefine.AudioDevice audioDevice) {
        // ROUTE_WIRED_OR_EARPIECE is used for devices not listed below, such as WIRED_HEADSET,
        // and lets telecom choose between those two routes.
        int route = CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        SipSdkFactory sdk = SipSdkFactory.getInstance();
        ActiveCall activeCall = getActiveCall();
        // The active call's session id is the key for its telecom connection; no active call means
        // the SDK path.
        Connection connection = activeCall != null ? TelecomConnectionManager.getInstance().findConnection(activeCall.getSessionId()) : null;
        if (connection == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (sdk.isInitialized()) {
                sdk.setAudioDevice(audioDevice);
            }
            return;
        }
        switch (audioDevice) {
            case BLUETOOTH:
                route = CallAudioState.ROUTE_BLUETOOTH;
                break;
            case SPEAKER_PHONE:
                route = CallAudioState.ROUTE_SPEAKER;
                break;
            case EARPIECE:
                route = CallAudioState.ROUTE_EARPIECE;
                break;
        }
        connection.setAudioRoute(route);
    }

    /**
     * Compares set with the previous availableDevices to see whether a headset or Bluetooth device
     * arrived or left, then switches to the device that event calls for. An empty set is ignored
     * and leaves all state alone.
     */
    public void onAudioDevicesChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> set) {
        if (!set.isEmpty()) {
            // Called only for its side effect: with no calls it clears pendingDevice and sets
            // routeReset.
            getCallCount();
            if (!sameDevices(this.availableDevices, set)) {
                this.routeReset = true;
            }
            // At most one case applies per report, in this order: headset in, Bluetooth in,
            // Bluetooth out, headset out. Example: previous {EARPIECE, SPEAKER_PHONE}, new set
            // adds BLUETOOTH while audioDevice is EARPIECE, so pendingDevice becomes BLUETOOTH and
            // is selected below.
            if (!this.availableDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET) && set.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET)) {
                this.pendingDevice = PortSipEnumDefine.AudioDevice.WIRED_HEADSET;
                PortApplication.getLogger().log("setAudioDevices", "HEADSET IN");
            } else if (!this.availableDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH) && set.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
                this.pendingDevice = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                PortApplication.getLogger().log("setAudioDevices", "BLUETOOTH IN");
            } else if (this.availableDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH) && !set.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
                this.pendingDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                PortApplication.getLogger().log("setAudioDevices", "BLUETOOTH OUt");
            } else if (this.availableDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET) && !set.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET)) {
                this.pendingDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                PortApplication.getLogger().log("setAudioDevices", "HEADSET OUt");
            }
            this.currentDevice = audioDevice;
            // The pending device is applied only when the new set holds it and it is not already
            // in use. When none of the four cases matched, an earlier pendingDevice can be applied
            // again here.
            if (this.pendingDevice != PortSipEnumDefine.AudioDevice.NONE && set.contains(this.pendingDevice) && audioDevice != this.pendingDevice) {
                selectAudioDevice(this.pendingDevice);
            }
            // The stored set is replaced last so that the comparisons above use the previous
            // report.
            this.availableDevices.clear();
            this.availableDevices.addAll(set);
        }
    }

    /**
     * Converts a telecom route into an SDK device. Any route other than speaker or Bluetooth,
     * including wired, becomes EARPIECE.
     */
    public void setAudioRoute(int route) {
        PortSipEnumDefine.AudioDevice audioDevice;
        PortApplication.getLogger().log("PortConectionProxy", "setAudioRoute ");
        switch (route) {
            case CallAudioState.ROUTE_SPEAKER:
                audioDevice = PortSipEnumDefine.AudioDevice.SPEAKER_PHONE;
                break;
            case CallAudioState.ROUTE_BLUETOOTH:
                audioDevice = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                break;
            case CallAudioState.ROUTE_EARPIECE:
            default:
                audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                break;
        }
        // Before the SDK is initialized the device is dropped, not queued.
        SipSdkFactory sdk = SipSdkFactory.getInstance();
        if (sdk.isInitialized()) {
            sdk.setAudioDevice(audioDevice);
        }
    }

    /**
     * Passing -1 clears the remote renderer of every call whose session id is not -1 before the
     * renderer goes to the conference video window.
     */
    public void setLocalVideo(PortSIPVideoRenderer portSIPVideoRenderer) {
        setRemoteVideo(-1, null);
        SipCallManager.getInstance().setConferenceVideoWindow(portSIPVideoRenderer);
    }

    /**
     * Acts only while no device is pending, so a plug event or user choice is never overridden.
     * Preference: wired headset, Bluetooth, the requested device if listed, earpiece, speaker, and
     * earpiece again when nothing is listed. It uses applyAudioDevice, so pendingDevice stays
     * NONE.
     */
    void chooseAudioDevice(PortSipEnumDefine.AudioDevice audioDevice) {
        PortSipEnumDefine.AudioDevice chosenDevice = audioDevice;
        if (this.pendingDevice == PortSipEnumDefine.AudioDevice.NONE) {
            SipSdkFactory sdk = SipSdkFactory.getInstance();
            if (sdk.isInitialized()) {
                if (this.availableDevices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET)) {
                    chosenDevice = PortSipEnumDefine.AudioDevice.WIRED_HEADSET;
                } else if (this.availableDevices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
                    chosenDevice = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                } else if (!this.availableDevices.contains(chosenDevice)) {
                    if (this.availableDevices.contains(PortSipEnumDefine.AudioDevice.EARPIECE)) {
                        chosenDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                    } else if (this.availableDevices.contains(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE)) {
                        chosenDevice = PortSipEnumDefine.AudioDevice.SPEAKER_PHONE;
                    } else {
                        chosenDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                    }
                }
                // No switch is made when the chosen device is already currentDevice.
                if (this.currentDevice != chosenDevice) {
                    applyAudioDevice(chosenDevice);
                }
            }
        }
    }

    /**
     * Only calls whose mute state differs are changed; the returned value is the requested state,
     * not one read back from the calls.
     */
    public boolean setMuted(boolean muted) {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                if (call != null && call.isMuted() != muted) {
                    call.setMuted(muted);
                }
            }
        }
        return muted;
    }

    /**
     * Every call with another connection id loses its renderer. Only the call with id sessionId
     * receives the given one.
     */
    public void setRemoteVideo(long sessionId, PortSIPVideoRenderer portSIPVideoRenderer) {
        synchronized (this.calls) {
            ActiveCall activeCall = null;
            for (ActiveCall call : this.calls.snapshot()) {
                if (call != null) {
                    if (call.getSessionId() != sessionId) {
                        call.setVideoRenderer(call.getSessionId(), null);
                    } else {
                        activeCall = call;
                    }
                }
                if (activeCall != null) {
                    activeCall.setVideoRenderer(activeCall.getSessionId(), portSIPVideoRenderer);
                }
            }
        }
    }

    /**
     * locked is only stored here and read back by isFocusLocked.
     */
    public void setFocusedCall(ActiveCall activeCall, boolean locked) {
        this.focusedCall = activeCall;
        this.focusLocked = locked;
    }

    /**
     * Storing the device in pendingDevice keeps chooseAudioDevice from replacing it until no calls
     * remain.
     */
    public void selectAudioDevice(PortSipEnumDefine.AudioDevice audioDevice) {
        this.pendingDevice = audioDevice;
        applyAudioDevice(audioDevice);
    }

    /**
     * Connects every call that is not active, then stops both the ring tone and the ring-back
     * tone.
     */
    public void refreshCalls(Context context) {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                if (!call.isActive()) {
                    call.connect(context);
                }
            }
        }
        CallToneManager.getInstance().stopRingTone();
        CallToneManager.getInstance().stopRingBackTone();
    }

    /**
     * Ends active calls other than activeCall; calls that are not active are left as they are.
     */
    public void endOtherCalls(ActiveCall activeCall) {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                if (call.isActive() && call != activeCall) {
                    call.end();
                }
            }

        }
    }

    /**
     * Same steps as endAllCalls, except each call is destroyed instead of unregistered.
     */
    public void stopAll() {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                call.pause();
                if (call.isActive()) {
                    call.end();
                }
                call.destroy();
            }
        }
    }

    /**
     * The manager subscribes before the call joins the list, so every listed call reports its
     * state changes to update.
     */
    public void addCall(ActiveCall activeCall) {
        synchronized (this.calls) {
            activeCall.addObserver(this);
            this.calls.add(activeCall);
        }
    }

    /**
     * These observers watch the list and hear each call change that update forwards.
     */
    public void addObserver(Observer observer) {
        this.calls.addObserver(observer);
    }

    /**
     * Only triggers getCallCount's reset of pendingDevice and routeReset when no calls remain.
     */
    void releaseSession() {
        CallManager.getInstance().getCallCount();
    }

    /**
     * Empties the list without ending the calls, then disconnects every telecom connection.
     */
    public void clearAllCalls() {
        if (this.calls != null) {
            synchronized (this.calls) {
                this.calls.clear();
            }
        }
        TelecomConnectionManager.getInstance().disconnectAll();
    }

    public void clearConnectionIds() {
        connectionIds.clear();
    }

    public void removeObserver(Observer observer) {
        this.calls.deleteObserver(observer);
    }

    /**
     * First call accepted by ActiveCallMatcher in list order, or null.
     */
    public ActiveCall getActiveCall() {
        synchronized (this.calls) {
            return CollectionUtils.findFirst(this.calls.snapshot(), new ActiveCall.ActiveCallMatcher());
        }
    }

    public boolean isAccepting() {
        return this.incomingAllowed;
    }

    public ActiveCall getMainCall() {
        return this.mainCall;
    }

    public Set<PortSipEnumDefine.AudioDevice> getAvailableDevices() {
        return this.availableDevices;
    }

    /**
     * Counts only calls accepted by CallCountFilter, so it can be lower than getCallCount, which
     * counts every listed call.
     */
    public int countActiveCalls() {
        synchronized (this.calls) {
            return CollectionUtils.filter(this.calls.snapshot(), new ActiveCall.CallCountFilter()).size();
        }
    }

    public ActiveCall getCallById(int callId) {
        synchronized (this.calls) {
            return CollectionUtils.findFirst(this.calls.snapshot(), new ActiveCall.CallIdMatcher(callId));
        }
    }

    public ActiveCall getCallByConnection(long sessionId) {
        synchronized (this.calls) {
            return CollectionUtils.findFirst(this.calls.snapshot(), new ActiveCall.ConnectionMatcher(sessionId));
        }
    }

    public ActiveCall getCallByRecord(long recordId) {
        synchronized (this.calls) {
            return CollectionUtils.findFirst(this.calls.snapshot(), new ActiveCall.RecordMatcher(recordId));
        }
    }

    /**
     * Counts every listed call. With none left it also clears pendingDevice and sets routeReset,
     * so the next call starts with automatic device choice; other methods call it just for this.
     */
    public int getCallCount() {
        int size;
        synchronized (this.calls) {
            size = this.calls != null ? this.calls.snapshot().size() : 0;
        }
        if (size == 0) {
            this.pendingDevice = PortSipEnumDefine.AudioDevice.NONE;
            this.routeReset = true;
        }
        return size;
    }

    /**
     * When the active call has a telecom connection, its route is cached in currentDevice. Routes
     * other than speaker and Bluetooth map to EARPIECE. Otherwise the last cached device is returned.
     */
    public PortSipEnumDefine.AudioDevice getCurrentRoute() {
        ActiveCall activeCall = getActiveCall();
        Connection connection = null;
        if (activeCall != null) {
            connection = TelecomConnectionManager.getInstance().findConnection(activeCall.getSessionId());
        }
        if (connection != null) {
            CallAudioState callAudioState = connection.getCallAudioState();
            // Without an audio state the cached device is returned unchanged.
            if (callAudioState != null) {
                switch (callAudioState.getRoute()) {
                    case CallAudioState.ROUTE_SPEAKER:
                        this.currentDevice = PortSipEnumDefine.AudioDevice.SPEAKER_PHONE;
                        break;
                    case CallAudioState.ROUTE_BLUETOOTH:
                        this.currentDevice = PortSipEnumDefine.AudioDevice.BLUETOOTH;
                        break;
                    case CallAudioState.ROUTE_EARPIECE:
                        this.currentDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                        break;
                    default:
                        this.currentDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
                        break;
                }
            }
        }
        return this.currentDevice;
    }

    public ActiveCall getRingingCall() {
        synchronized (this.calls) {
            return CollectionUtils.findFirst(this.calls.snapshot(), new ActiveCall.RingingCallMatcher());
        }
    }

    @Override
    public void update(Observable observable, Object obj) {
        // Only calls are handled; other observables are ignored.
        if (observable instanceof ActiveCall) {
            ActiveCall activeCall = (ActiveCall) observable;
            // inCall turns true on the first INCALL report and stays so until an incoming call
            // reaches TERMINATING.
            if (activeCall.getState() == ActiveCall.CallState.INCALL && !this.inCall) {
                this.inCall = true;
            } else if (activeCall.getState() == ActiveCall.CallState.TERMINATING && !activeCall.isOutgoing()) {
                this.inCall = false;
                releaseSession();
                activeCall.setFinishing(true);
            } else if (activeCall.getState() == ActiveCall.CallState.TERMINATED) {
                // With at most one call left after removal, the conference is torn down; with
                // none, the calls notification goes, whichever side ended the call.
                removeCall(activeCall);
                if (getCallCount() <= 1) {
                    SipCallManager.getInstance().destroyConference();
                }
                if (getCallCount() == 0) {
                    NotificationHelper.getInstance(activeCall.context).cancelCallNotification(activeCall.context);
                }
            }
            // A Telecom connection of the call (native dialer) follows its state.
            TelecomConnectionManager.getInstance().syncCallState(activeCall, activeCall.getSessionId());
            // The manager's own observers (the call screen) hear each change of a call.
            this.calls.update(activeCall);
        }
    }

    public ActiveCall getConnectingCall() {
        synchronized (this.calls) {
            return CollectionUtils.findFirst(this.calls.snapshot(), new ActiveCall.ConnectingCallMatcher());
        }
    }

    /**
     * Returns the live map, so changes made by the caller change the manager's state.
     */
    public HashMap<Integer, Long> getConnectionIds() {
        return connectionIds;
    }

    /**
     * Null when no session id is stored for callId.
     */
    public Long getConnectionId(int callId) {
        return connectionIds.get(callId);
    }

    public ActiveCall getTransferingCall() {
        return this.transferingCall;
    }

    public void setTransferingCall(ActiveCall activeCall) {
        this.transferingCall = activeCall;
    }

    /**
     * The first call, whatever its state, or null.
     */
    public ActiveCall getFirstCall() {
        synchronized (this.calls) {
            List<ActiveCall> list = this.calls.snapshot();
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /**
     * A call with another session than sessionId, or null.
     */
    public ActiveCall getOtherCall(long sessionId) {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                if (call.getSessionId() != sessionId) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Every call joins the conference that SipCallManager has just created.
     */
    public void joinConference() {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                SipCallManager.getInstance().joinConference(call.getSessionId());
            }
        }
    }

    /**
     * Every call leaves the conference; all but the main call are held.
     */
    public void exitConference() {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                SipCallManager.getInstance().removeFromConference(call.getSessionId());
                if (call != this.mainCall) {
                    call.hold();
                }
            }
        }
    }

    /**
     * True when one more call fits; with holdCalls the calls there are held first.
     */
    public boolean prepareAddCall(boolean holdCalls) {
        // Example with maxCalls 2: one call gives true and, when asked, holds it first; two calls
        // give false and nothing is held.
        if (getCallCount() >= maxCalls) {
            return false;
        }
        if (holdCalls) {
            synchronized (this.calls) {
                for (ActiveCall call : this.calls.snapshot()) {
                    if (!call.isHeld()) {
                        call.hold();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Resumes every held call but except.
     */
    public void resumeCalls(ActiveCall except) {
        synchronized (this.calls) {
            for (ActiveCall call : this.calls.snapshot()) {
                if (call != except && call.isHeld()) {
                    call.unhold();
                }
            }
        }
    }

    /**
     * Only update calls this, once a call is TERMINATED.
     */
    private void removeCall(ActiveCall activeCall) {
        synchronized (this.calls) {
            this.calls.remove(activeCall);
        }
    }
}
