/*
 * Wraps one PortSIP SDK instance, made when the class loads, behind a single shared object for
 * calls, messaging, recording, video, conferences, call forwarding, do-not-disturb and presence.
 * Most methods pass their arguments to the SDK and return its result code; a few reject bad input
 * first with -1 or -60003. The stored SDK version decides whether presence goes through the SDK or
 * through PresenceManager's websocket. Conference, video, speaker, DND and camera state live in
 * plain flags that the conference and camera methods read and write. The tone methods drive
 * CallToneManager rather than the SDK.
 */
package com.ellazo.manager;

import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.SurfaceView;

import app.net.CallToneManager;
import app.net.SipUriParser;
import app.net.StringUtils;
import app.phone.model.SipSdkFactory;

import com.ellazo.PortApplication;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import java.util.Observable;

public  class SipCallManager extends Observable {

    /**
     * Created eagerly, so the SDK factory runs when the class first loads, before any getInstance
     * call.
     */
    static SipCallManager instance = new SipCallManager();

    /**
     * Both stay 0 until setSdkVersion runs, and 0.0 sends presence subscriptions through the SDK.
     */
    int sdkMajor = 0;
    int sdkMinor = 0;
    boolean dndEnabled = false;
    boolean speakerEnabled = false;
    boolean videoEnabled = false;
    boolean frontCamera = true;
    boolean conferenceActive = false;
    boolean videoMuted=false;
    boolean audioConference = false;
    boolean remoteMediaPaused = false;
    boolean conferenceHeld = false;

    PortSipSdk sdk;
    private int activeSessionId = -1;


    private SipCallManager() {
        sdk = SipSdkFactory.createSdk();
    }

    public static SipCallManager getInstance() {
        return instance;
    }

    /**
     * For video calls the remote window is detached and outgoing video stopped before the hang-up;
     * the hang-up's code is returned. Shares the monitor with rejectCall and setRemoteVideoWindow.
     */
    public synchronized int  endCall(long sessionId, boolean videoCall) {
        int iResult = -1;
        if (videoCall) {
            sdk.setRemoteVideoWindow(sessionId, null);
            sdk.sendVideo(sessionId, false);
        }
        iResult = sdk.hangUp(sessionId);
        PortApplication.getLogger().log("call phone", "terminate call" + sessionId + "iResult" + iResult);
        return iResult;
    }

    /**
     * A session id of -1 means no call and returns 0 without reaching the SDK.
     */
    public int resumeCall(long sessionId) {
        int iResult = 0;

        if (sessionId != -1) {
            iResult = sdk.unHold(sessionId);
        }
        return iResult;
    }

    /**
     * Removes outer whitespace and then every space, so " 100 200 " is forwarded as "100200"; to
     * must not be null.
     */
    public int forwardCall(long sessionId, String to) {

        to = to.trim();
        to = to.replace(" ", "");
        int iResult = 0;

        if (sessionId != -1) {
            iResult = sdk.forwardCall(sessionId, to);
        }
        return iResult;
    }

    public int acceptPresenceSubscription(long subId) {
        return  sdk.presenceAcceptSubscribe(subId);
    }

    public int rejectPresenceSubscription(long subId) {
        return  sdk.presenceRejectSubscribe(subId);
    }

    /**
     * Returns 0 on both paths, since neither keeps an id from the SDK or from PresenceManager.
     */
    public long subscribePresence(String presenceUser, String statusText) {
        long subId = 0L;
        // True only for versions below 16.2: 15.9 and 16.1 use the SDK, while 16.2 and 17.0 use
        // the websocket.
        if ((sdkMajor <= 16 && (sdkMajor != 16 || sdkMinor < 2))) {
            // The SDK path needs status text, so an empty one becomes "Available".
            if (TextUtils.isEmpty(statusText)) {
                statusText = "Available";
            }
            sdk.presenceSubscribe(presenceUser, statusText);
        } else {
            // The presence server names extensions by number, and so do the keys of its events.
            PresenceManager.getInstance().subscribe(SipUriParser.getUriUser(presenceUser), statusText);
        }
        return subId;
    }

    public int terminatePresenceSubscription(long subId) {
        return  sdk.presenceTerminateSubscribe(subId);
    }

    protected void removeFromConference(long sessionId) {
        sdk.removeFromConference(sessionId);
    }

    /**
     * setVideoEnabled, setSpeakerEnabled and setDndEnabled only record a flag and echo it back;
     * applyDoNotDisturb is the call that reaches the SDK.
     */
    public boolean setVideoEnabled(boolean enable) {
        videoEnabled = enable;
        return videoEnabled;
    }


    public boolean setSpeakerEnabled(boolean enable) {
        speakerEnabled = enable;
        return  speakerEnabled;
    }

    public boolean setDndEnabled(boolean enable) {
        dndEnabled = enable;
        return dndEnabled;
    }

    protected void setConferenceVideoWindow(PortSIPVideoRenderer videoRenderer) {
        sdk.setConferenceVideoWindow(videoRenderer);
    }

    public void applyDoNotDisturb(boolean enable) {
        sdk.setDoNotDisturb(enable);
    }


    /**
     * mute drives the second of the SDK's four flags, and the other three are passed as false.
     */
    public int muteSession(long sessionId, boolean mute) {
       return sdk.muteSession(sessionId, false, mute, false, false);
    }

    public void setSdkVersion(int sdkMajor, int sdkMinor) {
        this.sdkMajor = sdkMajor;
        this.sdkMinor = sdkMinor;
    }

    public int setPresenceStatus(long sessionId, String text) {
        return sdk.setPresenceStatus(sessionId, text);
    }


    public synchronized void setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer renderer) {
        sdk.setRemoteVideoWindow(sessionId, renderer);
    }

    public int sendVideo(long sessionId, boolean send) {
        return  sdk.sendVideo(sessionId, send);
    }

    /**
     * Removes the current user first so the new credentials replace it rather than being added
     * next to it.
     */
    public int registerUser(String userName, String displayName, String authName, String userPassword, String userDomain,
                             String sipServer, int sipServerPort, String stunServer, int stunServerPort)
    {
        sdk.removeUser();
        return sdk.setUser(userName,
                displayName,
                authName,
                userPassword,
                userDomain,
                sipServer,
                sipServerPort, stunServer, stunServerPort, null, 5060);
    }

    /**
     * A null or empty path returns -60003 without starting anything; video recordings use MP4 and
     * audio-only ones MP3.
     */
    public int startRecording(long sessionId, String recordPath, String fileName, boolean video)
    {
        if (recordPath==null || recordPath.length()<=0) {
            return -60003;
        }

        int fileFormat = PortSipEnumDefine.FILEFORMAT_MP3;
        if (video) {
            fileFormat = PortSipEnumDefine.FILEFORMAT_MP4;
        }

        return sdk.startRecord(sessionId, recordPath, fileName, false, 1, fileFormat, 3, 3);
    }

    /**
     * With more than one call the busy tone plays, otherwise ringing starts; for example, a second
     * incoming call during an active one hears the busy tone.
     */
    public void updateAudioRoute() {
        if (CallManager.getInstance().getCallCount()>1){
            CallToneManager.getInstance().playBusytone();
        }else {
            CallToneManager.getInstance().startRinging();
        }
    }

    public void enableSpeakerRoute() {
        CallToneManager.getInstance().startRingBackTone();
    }

    public void stopRecording(long sessionId) {
        sdk.stopRecord(sessionId);
    }

    /**
     * Stops both the ring and the busy tone, whichever one updateAudioRoute started.
     */
    public void restoreAudioRoute() {
        CallToneManager.getInstance().stopRingTone();
        CallToneManager.getInstance().stopBusytone();
    }

    public void enableEarpiece() {
        CallToneManager.getInstance().stopRingBackTone();
    }


    public void hideLocalVideo() {
        sdk.displayLocalVideo(false, false, null);
    }


    public  void closeLocalVideo(long sessionId) {
        PortApplication.getLogger().log("screen-flash", "<<-----closeLocalVideo");
        sdk.setRemoteScreenWindow(sessionId, null);
    }

    /**
     * Does nothing while a conference is active; an SDK result of 0 sets the DND flag and marks an
     * audio conference, any other result clears both flags.
     */
    public void createAudioConference() {
        if (conferenceActive) {
            return;
        }
        int iRet = sdk.createAudioConference();
        if (iRet == 0)//Create audio conference success
        {
            setDndEnabled(true);
            conferenceActive = true;
            audioConference = true;
        } else//Create audio conference failure
        {
            conferenceActive = false;
            audioConference = false;
        }
    }

    /**
     * On success the conference renders into videoRenderer and, when remoteRenderer is given, the
     * local camera is shown there; failure clears the active flag but leaves audioConference as it
     * was.
     */
    public  void createVideoConference( Context context, PortSIPVideoRenderer videoRenderer,  PortSIPVideoRenderer remoteRenderer, int width, int height) {

       if (conferenceActive) {
          return;
      }

      int iRet = sdk.createVideoConference(videoRenderer, width, height, 0);
      if (iRet == 0) {
            sdk.setConferenceVideoWindow(videoRenderer);
            if (remoteRenderer != null) {
                displayLocalVideo(context, frontCamera, remoteRenderer);
            }
            setDndEnabled(true);
            conferenceActive = true;
            audioConference = false;
       } else {
            conferenceActive = false;
       }
    }

    /**
     * The video flag is reset even when no conference was active.
     */
    public  void  destroyConference() {
        if (conferenceActive) {
            sdk.setConferenceVideoWindow(null);
            sdk.destroyConference();
            conferenceActive = false;
        }

        setVideoEnabled(false);
    }

    public void startLocalVideo(Context context, PortSIPVideoRenderer localRenderer) {
        displayLocalVideo(context, frontCamera, localRenderer);
    }


    /**
     * Stops the current preview before starting the chosen camera; on a device with one camera the
     * back camera (id 0) is forced, so frontCam true still gives id 0, and the choice is kept for
     * startLocalVideo.
     */
    public void displayLocalVideo(Context context, boolean frontCam, PortSIPVideoRenderer surfaceView) {

        frontCamera = frontCam;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 1){
            frontCamera = false;
        }
        hideLocalVideo();
        if (frontCamera) {
            sdk.setVideoDeviceId(1);
            sdk.displayLocalVideo(true, true, surfaceView);
        } else {
            sdk.setVideoDeviceId(0);
            sdk.displayLocalVideo(true, false, surfaceView);
        }
    }

    public void setRemoteScreen(long sessionId, PortSIPVideoRenderer surfaceView) {
        sdk.setRemoteScreenWindow(sessionId, surfaceView);
    }

    public int disableCallForward() {
        return sdk.disableCallForward();
    }

    public int enableCallForward(boolean forBusyOnly, String forwardTo) {
        return sdk.enableCallForward(forBusyOnly, forwardTo);
    }

    public boolean isAudioConference() {
        return  audioConference;
    }

    public boolean isConferenceActive() {
        return conferenceActive;
    }

    public boolean isVideoEnabled(){
        return videoEnabled;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean isConferenceHeld() {
        return conferenceHeld;
    }

    public void setConferenceHeld(boolean held) {
        conferenceHeld = held;
    }

    /**
     * sending true sends the local video to the far end of sessionId, false stops it.
     */
    public void setRemoteMediaPaused(long sessionId, boolean sending) {
        remoteMediaPaused = !sending;
        sdk.sendVideo(sessionId, sending);
    }

    /**
     * Ends the call of sessionId; log out passes each call's session this way.
     */
    public void unregisterAccount(Long sessionId) {
        sdk.hangUp(sessionId);
    }

    /**
     * A session id of -1 returns -60003 without calling the SDK.
     */
    public int answerCall(long sessionId, SurfaceView remoteSurface, boolean videoEnabled) {
        int result = -1;
        if (sessionId == -1L) {
            return -60003;
        }
        result = sdk.answerCall(sessionId, videoEnabled);
        return result;
    }

    public int holdCall(long sessionId) {
        return sdk.hold(sessionId);
    }

    /**
     * Without an active conference it returns -60003 and the session is not joined.
     */
    public int joinConference(long sessionId) {
        if (isConferenceActive()) {
            return sdk.joinToConference(sessionId);
        }
        return -60003;
    }

    /**
     * An empty callee returns -1 without dialing; the call carries video only when the mode equals
     * CALL_TYPE_VIDEO.
     */
    public long makeCall(String callee, int activeCallMode) {
        long sessionId = -1;
        if (StringUtils.isEmpty(callee)){
            return  sessionId;
        }
        sessionId = sdk.call(callee, true, activeCallMode == ActiveCall.CALL_TYPE_VIDEO);
        return  sessionId;
    }

    public synchronized int rejectCall(long sessionId) {
        int iResult = -1;
        PortApplication.getLogger().log("call phone", "Reject call" + sessionId + "Remote") ;

        // Rejects with SIP response 486 (Busy Here).
        iResult = sdk.rejectCall(sessionId, 486);

        return iResult;
    }

    public void hangUpRemote(long sessionId, boolean videoEnabled) {
      sdk.hangUp(sessionId);
        PortApplication.getLogger().log("call phone", "terminate call" + sessionId +"Remote");
    }

    /**
     * Only checks that an id was assigned; callMode plays no part in the result.
     */
    public boolean isCallValid(long sessionId, int callMode) {
        return sessionId!=-1;
    }

    /**
     * Digits map to codes 0 to 9, '*' to 10 and '#' to 11; any other character returns false
     * without sending, and true comes back only when the SDK returns 0.
     */
    public boolean sendDtmf(long sessionId, int method, char dtmf, boolean bPlayDtmfTone) {

        boolean ret = false;
        if (sessionId != -1){
            int result = -1;
            int code = -1;
            if (('0' <= dtmf) && (dtmf <= '9')){
                code = dtmf - '0';
            }

            else if (dtmf == '*'){
                code = 10;
            }
            else if (dtmf == '#'){
                code = 11;
            }
            else {
                return ret;
            }

            result = sdk.sendDtmf(sessionId, method, code, 160, bPlayDtmfTone);

            if (result == 0){
                ret = true;
            }
        }

        return ret;
    }


    public String sendMessage(String to, String message, boolean messageEncrypted, int messageType) {
        // Sends the text as text/plain using the platform default charset and returns the SDK's
        // message id as a string.
        return  sdk.sendOutOfDialogMessage(to, "text", "plain", messageEncrypted, message.getBytes(), message.getBytes().length) + "";
    }

    public String sendMessageBytes(String to, String contentTypeOrText, boolean messageEncrypted, byte[] messageBuffer) {
        if (contentTypeOrText == null) {
            contentTypeOrText = "text/plain";
        }
        // The content type must contain a slash, such as "image/png", which splits into "image"
        // and "png"; without one the subtype index is out of range.
        String[] contentType = contentTypeOrText.split("/");
        long messageId= sdk.sendOutOfDialogMessage(to, contentType[0], contentType[1], messageEncrypted, messageBuffer, messageBuffer.length);
        return  messageId + "";
    }

    public void setRemoteVideoStub(long sessionId, boolean videoEnabled, SurfaceView rvs) {
    }
}
