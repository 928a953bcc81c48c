/*
 * Bridges Android Telecom callbacks for one self-managed call to the app's SIP call, which each
 * callback looks up by session id through CallManager instead of holding it. The constructors take
 * the session id and display name that TelecomConnectionManager packed into the request extras,
 * then move the connection from initializing to initialized. The system then drives answer, hold,
 * unhold, silence, audio route, DTMF and teardown callbacks, and most of them forward to the
 * matching ActiveCall only if one is still registered. The disconnect, abort and reject paths end
 * and destroy the Telecom connection before they touch the SIP call, so the system side ends even
 * when no call is found. A nested VideoProvider subclass accepts every video request and does
 * nothing.
 */
package com.ellazo.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.view.Surface;

import app.net.CallToneManager;
import app.phone.model.PreferenceStore;

import com.ellazo.PortApplication;
import com.ellazo.R;

public class PortConnection extends Connection {
    /**
     * Bundle keys shared with TelecomConnectionManager, which writes the session id and display
     * name under them for both incoming and outgoing calls.
     */
    public static String sessionIdKey = "SESSION_ID";
    public static String displayNameKey = "SESSION_DISPLAYNAME";

    /**
     * The only link to the SIP side: callbacks resolve the ActiveCall with
     * CallManager.getCallByConnection(sessionId) each time, and
     * TelecomConnectionManager.findConnection matches on this field.
     */
    final long sessionId;
    private Context context;

    PortConnection(Context context, ConnectionRequest request) {
        // Bundle.getLong returns 0 when the SESSION_ID key is absent, so such a request gets
        // session id 0.
        this(context, request, request.getExtras().getLong(PortConnection.sessionIdKey));

    }

    PortConnection(Context context, ConnectionRequest request, long sessionId) {

        // The connection stays initializing while the address, caller name and properties are
        // applied, and is marked initialized only after all of them are set.
        this.setInitializing();
        this.context = context;
        this.sessionId = sessionId;
        PortApplication.getLogger().log("PortConectionProxy", "PortConectionProxy "+sessionId);
        this.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // The name comes from the SESSION_DISPLAYNAME extra, and is null when the request has no
        // extras; both address and name are shown without restriction.
        this.setCallerDisplayName(request.getExtras() != null ? request.getExtras().getString(displayNameKey) : null, TelecomManager.PRESENTATION_ALLOWED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {// 25
            // Connection properties are set only on API 25 and above, as a raw bitmask.
            this.setConnectionProperties(195);
        }
        this.setInitialized();
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        // Entering the active state switches the connection to VoIP audio mode; every other state
        // is only logged.
        if(state == Connection.STATE_ACTIVE){
            setAudioModeIsVoip(true);
        }
        PortApplication.getLogger().log("PortConectionProxy", "port StateChanged "+ sessionId + "State "+ state);

    }

    @Override
    public void onShowIncomingCallUi() {
        super.onShowIncomingCallUi();
    }

    @Override
    public void onAnswer() {
        // The SIP state decides the outcome. Any state before answering accepts the call. A
        // terminating or terminated call leaves nothing to answer, so the connection ends as
        // CANCELED. INCALL is already connected and only needs the Telecom side marked active. If
        // no call is registered, the connection ends as ERROR. For example, answering from the
        // system UI just after the remote side cancelled finds TERMINATED and ends the connection
        // as CANCELED.
        super.onAnswer();
        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        if (call != null) {
            PortApplication.getLogger().log("PortConectionProxy", "onAnswer "+sessionId);
            switch (call.getState()) {
                case NONE:
                case TRIING:
                case INCOMING:
                case EARLY_MEDIA:
                case REMOTE_RINGING:
                case INPROGRESS: {
                    PortApplication.getLogger().log("PortConectionProxy", "onAnswer accept");
                    call.answer(context, null, false);
                    break;
                }
                case TERMINATING:
                case TERMINATED: {
                    setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                    destroy();
                    PortApplication.getLogger().log("PortConectionProxy", "onAnswer TERMINAT");
                    break;
                }
                case INCALL: {
                    setActive();
                    PortApplication.getLogger().log("PortConectionProxy", "onAnswer INCALL");
                    break;
                }
            }
        } else {
            setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
            destroy();
        }
    }

    @Override
    public void onHold() {
        super.onHold();
        PortApplication.getLogger().log("PortConectionProxy", "onHold "+sessionId);
        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        // Holding only a call that is not yet held keeps a repeated onHold from sending a second
        // hold.
        if (call != null && !call.isHeld()) {
            PortApplication.getLogger().log("PortConectionProxy", "hold");
            call.hold();
        }
    }

    @Override
    public void onSilence() {
        super.onSilence();

        PortApplication.getLogger().log("PortConectionProxy", "onSilence ");
        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        if (call != null) {
            // Silencing mutes the SIP call if there is one, and always stops the ringing tones.
            call.setMuted(true);
        }
        CallToneManager.getInstance().stopRingingTones();
    }

    @Override
    public void onUnhold() {
        super.onUnhold();
        PortApplication.getLogger().log("PortConectionProxy", "onUnhold");
        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        if (call != null ) {
            // Unhold is sent only to a call that is currently held.
            if(call.isHeld()) {
                call.unhold();
            }
        }
    }



    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);
        PortApplication.getLogger().log("PortConectionProxy", "onCallAudioStateChanged ");
        // The audio route goes to CallManager even when no call is found; only the mute flag is
        // copied onto the call.
        CallManager.getInstance().setAudioRoute(state.getRoute());
        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        if (call != null) {
            call.setMuted(state.isMuted());
        }
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        super.onCallEvent(event, extras);
        PortApplication.getLogger().log("PortConectionProxy", "onCallEvent "+event);
    }

    /**
     * The connection ends as LOCAL and is destroyed first. After that the SIP call, if still
     * present, is hung up.
     */
    @Override
    public void onDisconnect() {
        super.onDisconnect();
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
        PortApplication.getLogger().log("PortConectionProxy", "onDisconnect "+sessionId);

        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        if (call != null) {
            PortApplication.getLogger().log("PortConectionProxy", "onDisconnect reject ");
            call.hangUp(context);
        }
    }
    @Override
    public void onAbort() {
        // Ends the connection as CANCELED and destroys it first, then rejects the SIP call if it
        // still exists, where onDisconnect hangs it up instead.
        super.onAbort();
        PortApplication.getLogger().log("PortConectionProxy", "onAbort "+sessionId);
        setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
        destroy();

        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        if (call != null) {
            PortApplication.getLogger().log("PortConectionProxy", "onAbort reject ");
            call.reject(context);
        }
    }

    @Override
    public void onReject() {
        // Same order as onAbort: the connection ends as CANCELED and is destroyed, then the SIP
        // call, if present, is rejected.
        super.onReject();
        setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
        PortApplication.getLogger().log("PortConectionProxy", "onReject "+sessionId);
        destroy();

        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        if (call != null) {

            PortApplication.getLogger().log("PortConectionProxy", "onReject reject");
            call.reject(context);
        }
    }




    @Override
    public void onPlayDtmfTone(char c) {
        super.onPlayDtmfTone(c);
        ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
        PortApplication.getLogger().log("PortConectionProxy", "onPlayDtmfTone "+sessionId);

        if(call != null){
            // A stored value of 0 for preference "h5h4h" gives mode 0, and any other value gives
            // mode 1; for example, a stored 2 gives mode 1. When nothing is stored, the value
            // comes from the integer resource default.
            int dtmfMode = 1;
            int dtmfType = PreferenceStore.getInstance().getInt(this.context, "h5h4h", context.getResources().getInteger(R.integer.prefrence_dtmf_type_default));
            if (dtmfType == 0) {
                dtmfMode = 0;
            } else {
                dtmfMode = 1;
            }
            PortApplication.getLogger().log("PortConectionProxy", "onPlayDtmfTone sendDTMF");
            call.sendDtmf(dtmfMode, c,false );
        }
    }

    @Override
    public void onSeparate() {
        super.onSeparate();
    }

    @Override
    public void onPostDialContinue(boolean proceed) {
        super.onPostDialContinue(proceed);
    }


    /**
     * A VideoProvider whose overrides all return without acting.
     */
    static class NoOpVideoProvider extends VideoProvider {
        @Override
        public void onSetCamera(String cameraId) {
            // stub
        }

        @Override
        public void onSetPreviewSurface(Surface surface) {
            // stub
        }

        @Override
        public void onSetDisplaySurface(Surface surface) {
            // stub
        }

        @Override
        public void onSetDeviceOrientation(int rotation) {
            // stub
        }

        @Override
        public void onSetZoom(float value) {
            // stub
        }

        @Override
        public void onSendSessionModifyRequest(VideoProfile fromProfile, VideoProfile toProfile) {
            // stub
        }

        @Override
        public void onSendSessionModifyResponse(VideoProfile responseProfile) {
            // stub
        }

        @Override
        public void onRequestCameraCapabilities() {
            // stub
        }

        @Override
        public void onRequestConnectionDataUsage() {
            // stub
        }

        @Override
        public void onSetPauseImage(Uri uri) {
            // stub
        }
    }
}
