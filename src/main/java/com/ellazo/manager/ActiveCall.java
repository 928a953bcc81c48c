/*
 * Models one SIP call as an observable state machine that drives a SipCallManager and keeps a
 * CallHistoryRecord for the history table. An outgoing call starts in NONE and connect() dials it.
 * It then moves through TRIING and the ringing or early-media states to INCALL. A call built with
 * a positive session id starts in INCOMING and reaches INCALL through answer() and the stack's
 * connected event. Stack events and user controls both go through setState or notifyChanged, so
 * registered observers are told after each state change. setTerminated is the shared exit: it
 * writes the end time to a stored history row, drops the session mapping in CallManager and sets
 * TERMINATED, after which further end requests do nothing.
 */
package com.ellazo.manager;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.view.SurfaceView;

import app.net.CallMediaType;
import app.net.CallRule;
import app.net.CallTarget;
import app.net.Predicate;
import app.net.SipUriParser;
import app.net.StringUtils;
import app.phone.model.Contact;
import app.phone.model.ContactType;

import com.ellazo.database.DatabaseManager;
import com.portsip.PortSIPVideoRenderer;

import java.util.Calendar;
import java.util.Observable;

/**
 * One SIP call: its state, its session with the stack and its history row. Observers (CallManager)
 * hear every change of state or media. A call made with a session id (an incoming INVITE) starts
 * INCOMING; one made without is dialled by connect().
 */
public class ActiveCall extends Observable {

    /**
     * Call types, as the CallMediaType ordinals.
     */
    public static final int CALL_TYPE_AUDIO = 0;
    public static final int CALL_TYPE_VIDEO = 1;

    /**
     * ConnectingCallMatcher below counts TRIING, INPROGRESS, REMOTE_RINGING and EARLY_MEDIA as
     * connecting, and TERMINATED is the only state isActive treats as over.
     */
    public enum CallState {NONE, TRIING, INCOMING, EARLY_MEDIA, REMOTE_RINGING, INPROGRESS, INCALL, TERMINATING, TERMINATED}

    /**
     * Shared counter for callId, incremented only under the ActiveCall class lock in the
     * constructor, so the first call built gets 1 and each later one the next number.
     */
    static int lastCallId = 0;

    final Context context;
    final SipCallManager sipCallManager;
    final int callId;
    /**
     * Zero or negative until the stack hands out a session, either passed in for an incoming call
     * or set by attachSession after makeCall.
     */
    long sessionId;
    CallRule rule;
    CallMediaType mediaType;
    ConversationRecord conversation;
    String remoteUri;
    String remoteDisplayName;
    CallHistoryRecord record;
    /**
     * Starts NONE; the constructor moves it to INCOMING when a positive session id is given, which
     * is what stops connect() from dialling such a call.
     */
    CallState state = CallState.NONE;
    Calendar connectTime;
    Contact contact;
    boolean outgoing;
    boolean finishing;
    boolean muted;
    boolean held;
    boolean remoteHeld;
    boolean recording;
    boolean videoActive;
    boolean cameraOn;
    boolean screenSharing;
    boolean shareInSmallView;
    boolean dtmfShown;

    public ActiveCall(Context context, SipCallManager sipCallManager, CallTarget target, long sessionId, CallRule rule,
                      CallMediaType mediaType, ConversationRecord conversation) {
        // conversation must be non-null even when target is given, since the other constructor
        // reads it for the name fallback and the history row.
        this(context, sipCallManager, target, sessionId, rule, mediaType, conversation,
                target != null ? target.getUri() : conversation.getRemoteUri());
    }

    /**
     * remoteUri is what connect() dials.
     */
    public ActiveCall(Context context, SipCallManager sipCallManager, CallTarget target, long sessionId, CallRule rule,
                      CallMediaType mediaType, ConversationRecord conversation, String remoteUri) {
        synchronized (ActiveCall.class) {
            callId = ++lastCallId;
        }
        // The application context is kept so the call can outlive the Activity that built it;
        // setTerminated uses it for the content resolver.
        this.context = context.getApplicationContext();
        this.sipCallManager = sipCallManager;
        this.sessionId = sessionId;
        this.rule = rule;
        this.mediaType = mediaType;
        this.conversation = conversation;
        this.remoteUri = remoteUri;
        remoteDisplayName = target != null ? target.getDisplayName() : conversation.getRemoteDisplayName();
        if (StringUtils.isEmpty(remoteDisplayName)) {
            // The fallback takes the user part of the conversation's URI, not of remoteUri.
            remoteDisplayName = SipUriParser.getUriUser(conversation.getRemoteUri());
        }
        // A video call starts with the camera on; answer and onAnswered overwrite both flags with
        // the video choice they are given.
        videoActive = isVideoCall();
        cameraOn = videoActive;
        if (sessionId > 0) {
            state = CallState.INCOMING;
        }
        // A new record has id -1 (unsaved); setTerminated writes it to the database only once it
        // has a positive id.
        record = new CallHistoryRecord();
        record.startTime = System.currentTimeMillis();
        record.mediaType = mediaType.ordinal();
        record.localParty = conversation.getDisplayName();
        record.localId = conversation.getAccountId();
        record.sessionId = conversation.getRecordId();
        record.remoteId = conversation.getRemoteId();
        record.remoteUri = conversation.getRemoteUri();
        record.contactType = conversation.getContactType();
        // Stores the name as given, before the fallback above, so the row may hold an empty name
        // where the screen shows a number.
        record.displayName = target != null ? target.getDisplayName() : conversation.getRemoteDisplayName();
        record.callId = callId;
    }

    /**
     * Dials remoteUri, with the call's dial rule applied, unless the call was already placed.
     */
    public void connect(Context context) {
        // Only a call neither placed nor received dials; an INCOMING call or a second connect()
        // returns here.
        if (state != CallState.NONE) {
            return;
        }
        // The rule rewrites the dialled string; with no rule remoteUri is dialled unchanged.
        String callee = rule != null ? rule.apply(remoteUri) : remoteUri;
        long id = sipCallManager.makeCall(callee, isVideoCall() ? CALL_TYPE_VIDEO : CALL_TYPE_AUDIO);
        // A non-positive id means the stack could not place the call, so observers see TERMINATED
        // instead of TRIING.
        if (id <= 0) {
            setTerminated();
            return;
        }
        // The session is attached before the state change, so observers reacting to TRIING can
        // already find the call through CallManager by session id.
        attachSession(id);
        setState(CallState.TRIING);
    }

    public void attachSession(long sessionId) {
        this.sessionId = sessionId;
        // Paired with removeConnectionId in setTerminated, which removes the entry by callId.
        CallManager.getInstance().putConnectionId(sessionId, callId);
    }

    /**
     * 0 when the stack took the answer; the call is INCALL once the stack reports it connected.
     */
    public long answer(Context context, SurfaceView remoteSurface, boolean video) {
        // Any call not ringing, such as one already answered, gets -1 without the stack being
        // asked.
        if (state != CallState.INCOMING) {
            return -1;
        }
        int result = sipCallManager.answerCall(sessionId, remoteSurface, video);
        // Only a zero result from the stack changes the flags and state; any other code is passed
        // back and the call stays INCOMING.
        if (result == 0) {
            sipCallManager.restoreAudioRoute();
            videoActive = video;
            cameraOn = video;
            setState(CallState.INPROGRESS);
        }
        return result;
    }

    public void reject(Context context) {
        // Unlike end(), this rejects through the stack in every state but TERMINATED, not only
        // while ringing.
        if (state != CallState.TERMINATED) {
            sipCallManager.rejectCall(sessionId);
            setTerminated();
        }
    }

    public void hangUp(Context context) {
        end();
    }

    /**
     * Rejects a ringing incoming call, hangs up any other, and ends the call.
     */
    public void end() {
        if (state == CallState.INCOMING) {
            reject(context);
        } else if (state != CallState.TERMINATED) {
            // A call whose dial failed has no session, so only the local state is ended.
            if (sessionId > 0) {
                sipCallManager.endCall(sessionId, isVideoCall());
            }
            setTerminated();
        }
    }

    /**
     * Stops the tones this call plays.
     */
    public void pause() {
        sipCallManager.restoreAudioRoute();
        sipCallManager.enableEarpiece();
    }

    public void unregister() {
        deleteObservers();
    }

    /**
     * Ends the call where that did not happen yet, then drops its observers.
     */
    public void destroy() {
        setTerminated();
        deleteObservers();
    }

    // ---- the stack's events (PortSipService)

    public void onTrying() {
        setState(CallState.TRIING);
    }

    public void onProgress(boolean earlyMedia) {
        // Early media routes audio to the earpiece; plain progress just marks INPROGRESS.
        if (earlyMedia) {
            sipCallManager.enableEarpiece();
        }
        setState(earlyMedia ? CallState.EARLY_MEDIA : CallState.INPROGRESS);
    }

    public void onRinging() {
        // While early media plays, a ringing report is ignored, so the speaker route and
        // REMOTE_RINGING do not replace it.
        if (state != CallState.EARLY_MEDIA) {
            sipCallManager.enableSpeakerRoute();
            setState(CallState.REMOTE_RINGING);
        }
    }

    public void onAnswered(boolean video) {
        videoActive = video;
        cameraOn = video;
        onConnected();
    }

    public void onConnected() {
        // A second connected report, such as onConnected after onAnswered, returns here, so
        // connectTime and incallTime keep the first one, and a terminated call cannot return to
        // INCALL.
        if (state == CallState.INCALL || state == CallState.TERMINATED) {
            return;
        }
        sipCallManager.enableEarpiece();
        sipCallManager.restoreAudioRoute();
        connectTime = Calendar.getInstance();
        record.connected = true;
        // Same clock as record.startTime, so incallTime minus startTime is the ringing time, e.g.
        // 1000 and 6000 give five seconds.
        record.incallTime = connectTime.getTimeInMillis();
        setState(CallState.INCALL);
    }

    /**
     * The far end refused, ended or never took the call.
     */
    public void onClosed() {
        setTerminated();
    }

    public void setRemoteHeld(boolean remoteHeld) {
        this.remoteHeld = remoteHeld;
        // Observers are told even when the value did not change.
        notifyChanged();
    }

    // ---- in-call controls

    public void hold() {
        // The held flag only follows a zero result from the stack, so after a failed hold the call
        // still shows as not held.
        if (sipCallManager.holdCall(sessionId) == 0) {
            held = true;
            notifyChanged();
        }
    }

    public void unhold() {
        if (sipCallManager.resumeCall(sessionId) == 0) {
            held = false;
            notifyChanged();
        }
    }

    public void setMuted(boolean muted) {
        // Unlike hold, a mute change does not notify observers; callers read isMuted afterwards.
        if (sipCallManager.muteSession(sessionId, muted) == 0) {
            this.muted = muted;
        }
    }

    public boolean sendDtmf(int method, char dtmf, boolean playTone) {
        return sipCallManager.sendDtmf(sessionId, method, dtmf, playTone);
    }

    /**
     * on turns the camera on; apply also starts or stops sending the video.
     */
    public void setCameraOn(boolean on, boolean apply) {
        // The flag changes at once; with apply false nothing reaches the stack and observers are
        // not told.
        cameraOn = on;
        if (apply) {
            sipCallManager.sendVideo(sessionId, on);
            notifyChanged();
        }
    }

    /**
     * The media of the call changed to CallMediaType type (its ordinal); the history row follows.
     */
    public void updateMediaType(Activity activity, int type, String recordPath) {
        // type indexes CallMediaType.values(), so a value outside its range throws
        // ArrayIndexOutOfBoundsException before the record or observers change.
        mediaType = CallMediaType.values()[type];
        record.mediaType = type;
        notifyChanged();
    }

    public void setVideoRenderer(long sessionId, PortSIPVideoRenderer renderer) {
        sipCallManager.setRemoteVideoWindow(sessionId, renderer);
    }

    /**
     * Records into path, named after the far end and the time.
     */
    public void startRecord(Activity activity, String path) {
        // For example, a far end whose URI user part is 1001 gives 1001- followed by the current
        // millisecond time, so later recordings of one call get distinct names.
        String name = SipUriParser.getUriUser(remoteUri) + "-" + System.currentTimeMillis();
        if (sipCallManager.startRecording(sessionId, path, name, isVideoCall()) == 0) {
            recording = true;
            // Set only when the stack accepted the start; stopRecord does not clear it.
            record.hasRecords = true;
        }
    }

    public void stopRecord() {
        sipCallManager.stopRecording(sessionId);
        recording = false;
    }

    /**
     * Observers hear of a contact found for the call; the screen looks again while it has none.
     */
    public void notifyContactChanged() {
        if (contact != null) {
            notifyChanged();
        }
    }

    // ---- inside

    void setState(CallState state) {
        this.state = state;
        notifyChanged();
    }

    void notifyChanged() {
        // java.util.Observable delivers notifyObservers only after setChanged, so both calls are
        // needed for observers to hear anything.
        setChanged();
        notifyObservers();
    }

    /**
     * Tones stop, the history row gets its end and the manager drops the call.
     */
    void setTerminated() {
        // Makes every ending path (reject, end, destroy, onClosed, failed dial) run this body at
        // most once.
        if (state == CallState.TERMINATED) {
            return;
        }
        sipCallManager.restoreAudioRoute();
        sipCallManager.enableEarpiece();
        record.endTime = System.currentTimeMillis();
        // A positive id means the row was already stored; an unsaved record (id -1) gets its end
        // time only in memory.
        if (record.getId() > 0) {
            context.getContentResolver().update(ContentUris.withAppendedId(DatabaseManager.NewHistoryColumns.CONTENT_URI,
                    record.getId()), record.toContentValues(), null, null);
        }
        CallManager.getInstance().removeConnectionId(callId);
        // State changes last, so observers reacting to TERMINATED see the updated row and the
        // removed session mapping.
        setState(CallState.TERMINATED);
    }

    // ---- state

    public CallState getState() {
        return state;
    }

    public int getCallId() {
        return callId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public CallHistoryRecord getHistoryRecord() {
        return record;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * Never empty: the far end's number when no name is known.
     */
    public String getRemoteDisplayName() {
        return remoteDisplayName;
    }

    /**
     * Null until the call is connected.
     */
    public Calendar getConnectTime() {
        return connectTime;
    }

    /**
     * Until it is over.
     */
    public boolean isActive() {
        // Every state before TERMINATED, NONE included, counts as active.
        return state != CallState.TERMINATED;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
        // Keeps the history row's direction in step with the call's.
        record.outgoing = outgoing;
    }

    public void setFinishing(boolean finishing) {
        this.finishing = finishing;
    }

    public boolean isExtensionCall() {
        return conversation.getContactType() == ContactType.CONTACT_TYPE_EXTENSION;
    }

    public boolean isVideoCall() {
        // Only AudioVideo counts as video; connect() dials any other media type as audio.
        return mediaType == CallMediaType.AudioVideo;
    }

    public boolean isVideoActive() {
        return videoActive;
    }

    public void setVideoActive(boolean videoActive) {
        this.videoActive = videoActive;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isScreenSharing() {
        return screenSharing;
    }

    public boolean isShareInSmallView() {
        return shareInSmallView;
    }

    public void setShareInSmallView(boolean shareInSmallView) {
        this.shareInSmallView = shareInSmallView;
    }

    public boolean isDtmfShown() {
        return dtmfShown;
    }

    public void setDtmfShown(boolean dtmfShown) {
        this.dtmfShown = dtmfShown;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isHeld() {
        return held;
    }

    public boolean isRemoteHeld() {
        return remoteHeld;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean hasContact() {
        return contact != null;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    // ---- matchers for CollectionUtils

    public static class ActiveCallMatcher implements Predicate<ActiveCall> {
        @Override
        public boolean apply(ActiveCall call) {
            // Same test as CallCountFilter; both match calls not yet TERMINATED.
            return call.isActive();
        }
    }

    public static class CallCountFilter implements Predicate<ActiveCall> {
        @Override
        public boolean apply(ActiveCall call) {
            return call.isActive();
        }
    }

    public static class CallIdMatcher implements Predicate<ActiveCall> {
        final int callId;

        public CallIdMatcher(int callId) {
            this.callId = callId;
        }

        @Override
        public boolean apply(ActiveCall call) {
            return call.getCallId() == callId;
        }
    }

    /**
     * By the stack's session id.
     */
    public static class ConnectionMatcher implements Predicate<ActiveCall> {
        final long sessionId;

        public ConnectionMatcher(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public boolean apply(ActiveCall call) {
            return call.getSessionId() == sessionId;
        }
    }

    /**
     * By the id of the history row.
     */
    public static class RecordMatcher implements Predicate<ActiveCall> {
        final long recordId;

        public RecordMatcher(long recordId) {
            this.recordId = recordId;
        }

        @Override
        public boolean apply(ActiveCall call) {
            // Calls whose record was never stored have id -1, so a matcher built with -1 matches
            // each of them.
            return call.getHistoryRecord().getId() == recordId;
        }
    }

    public static class RingingCallMatcher implements Predicate<ActiveCall> {
        @Override
        public boolean apply(ActiveCall call) {
            // INCOMING only; once answer() succeeds the call is INPROGRESS and
            // ConnectingCallMatcher matches it instead.
            return call.getState() == CallState.INCOMING;
        }
    }

    /**
     * Placed or answered but not yet connected.
     */
    public static class ConnectingCallMatcher implements Predicate<ActiveCall> {
        @Override
        public boolean apply(ActiveCall call) {
            CallState state = call.getState();
            // NONE, INCOMING, INCALL, TERMINATING and TERMINATED calls are not counted as
            // connecting.
            return state == CallState.TRIING || state == CallState.INPROGRESS || state == CallState.REMOTE_RINGING
                    || state == CallState.EARLY_MEDIA;
        }
    }
}
