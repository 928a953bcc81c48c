/*
 * Stand-in for the SIP SDK's event listener (com.portsip.OnPortSIPEvent), in this stand-in's own
 * words: the events a SIP softphone stack delivers to the app. The app sets its implementation with
 * PortSipSdk.setOnPortSIPEvent. The stand-in PortSipSdk itself delivers only the events of the
 * app's own actions (registration result, outgoing call progress, answer, transfer acceptance,
 * message delivery, audio route, statistics), always on the main thread. Events that come from the
 * network (incoming call, remote hangup or hold, MWI, NOTIFY, presence, incoming MESSAGE) are
 * delivered by tests calling these methods on the app's listener directly.
 */
package com.portsip;

import java.util.Set;

public interface OnPortSIPEvent {

    /** REGISTER accepted; statusCode is the SIP code (200). */
    void onRegistered(String statusText, int statusCode, String sipMessage);

    /** REGISTER failed; statusCode is the SIP code of the failure. */
    void onRegistrationFailed(String statusText, int statusCode, String sipMessage);

    /** An INVITE arrived from callerUri for calleeUri. */
    void onIncomingCall(long sessionId, String callerDisplayName, String callerUri, String calleeDisplayName,
                        String calleeUri, boolean existsAudio, boolean existsVideo, String sipMessage);

    /** An outgoing INVITE got 100 Trying. */
    void onCallTrying(long sessionId);

    /** An outgoing INVITE got 183 Session Progress; earlyMedia when it carried media. */
    void onCallProgress(long sessionId, boolean earlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage);

    /** An outgoing INVITE got 180 Ringing. */
    void onCallRinging(long sessionId, String sipMessage);

    /** The far end answered an outgoing call. */
    void onCallAnswered(long sessionId, String calleeDisplayName, String calleeUri, boolean existsAudio,
                        boolean existsVideo, String sipMessage);

    /** The call is established (the answer was acknowledged) and media flows. */
    void onCallConnected(long sessionId);

    /** An outgoing call was refused or could not be set up; code is the SIP code. */
    void onCallFailed(long sessionId, String reason, int code, String sipMessage);

    /** The far end ended the call (BYE or CANCEL). */
    void onCallClosed(long sessionId, String sipMessage);

    void onRemoteHold(long sessionId);

    void onRemoteResume(long sessionId, boolean existsAudio, boolean existsVideo);

    /** The far end accepted a transfer (REFER) sent on sessionId. */
    void onTransferAccepted(long sessionId);

    void onTransferRejected(long sessionId, String reason, int code);

    /** tone: 0-9, 10 for '*', 11 for '#', 12-15 for A-D. */
    void onDtmfReceived(long sessionId, int tone);

    /** Message waiting indication for messageAccount. */
    void onVoicemailWaiting(String messageAccount, int urgentNewCount, int urgentOldCount, int newCount, int oldCount);

    /** A SIP request arrived inside or outside a call (for example a park NOTIFY); sipMessage is its text. */
    void onSignalingReceived(long sessionId, String sipMessage);

    /** Someone asks to watch our presence; answer with presenceAcceptSubscribe/presenceRejectSubscribe. */
    void onPresenceSubscribeRequest(long subscribeId, String fromDisplayName, String fromUri, String subject);

    void onPresenceOnline(String fromDisplayName, String fromUri, String statusText);

    void onPresenceOffline(String fromDisplayName, String fromUri);

    /** An out-of-dialog MESSAGE arrived. */
    void onMessageArrived(String fromDisplayName, String fromUri, String toDisplayName, String toUri,
                          String mimeType, String subMimeType, byte[] data, String sipMessage);

    /** A MESSAGE sent with sendOutOfDialogMessage was accepted; messageId is what that call returned. */
    void onMessageDelivered(long messageId);

    void onMessageFailed(long messageId, String reason, int code);

    /** The audio route changed or the set of usable audio devices changed. */
    void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice currentDevice, Set<PortSipEnumDefine.AudioDevice> devices);

    /** The answer to PortSipSdk.getStatistics. */
    void onStatistics(long sessionId, String statistics);
}
