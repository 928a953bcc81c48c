/*
 * Stand-in for the SIP SDK's engine (com.portsip.PortSipSdk), written from this app's calls. It
 * opens no socket and moves no sound or video: it keeps the state the calls give it (user,
 * registration, sessions with their hold/mute/video/conference/forward/record state, DND, call
 * forwarding, presence, added SIP headers, audio device, video windows) and reports to the listener
 * set with setOnPortSIPEvent the events a SIP stack reports for the app's own actions, on the main
 * thread:
 * - registerServer: onRegistered when setUser got a user name, a password, a server (or domain) and a
 *   port in 1..65535, else onRegistrationFailed naming what is missing. The 200 answer carries the
 *   PBX's Server header, from the system property "standin.pbx.server" (default a PBX 16:
 *   "PortSIP PBX - Call Manager 16.2.1"; a PBX 12 is e.g. "PortSIP PBX - Call Manager 12.6.3").
 * - call: a new positive session id; onCallTrying and onCallRinging, then after ANSWER_DELAY_MS the
 *   far end answers: onCallAnswered, onCallConnected (and the audio devices for the first call).
 * - answerCall: onCallConnected. attendedRefer/refer: onTransferAccepted. sendOutOfDialogMessage:
 *   onMessageDelivered. setAudioDevice: onAudioDeviceChanged. getStatistics: onStatistics.
 * hangUp, rejectCall and forwardCall end the session at once without an event. What comes from
 * the network (incoming INVITE, remote hangup, hold, MWI, NOTIFY, presence, incoming MESSAGE) is
 * never made up here: tests call the app's listener, after newIncomingSession for a call.
 * setPresenceStatus of a registered user reaches the presence stand-in (standin.PresenceServer), as
 * a PBX hands a publish on to its presence service.
 * startRecord creates an empty file with the asked name; nothing is recorded into it.
 * Error codes: ERROR_NOT_INITIALIZED before initialize, ERROR_INVALID for an unknown or ended
 * session or a bad argument. The getters at the end are for tests.
 */
package com.portsip;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class PortSipSdk {

    public static final int ERROR_NOT_INITIALIZED = -60001;
    public static final int ERROR_INVALID = -60003;

    /** How long the far end of an outgoing call rings before it answers. */
    public static final long ANSWER_DELAY_MS = 2000;

    private static final String DTMF_CHARS = "0123456789*#ABCD";

    public enum SessionState { INCOMING, TRYING, RINGING, CONNECTED, CLOSED }

    /** One call as the stack sees it. Fields are read by tests. */
    public static class Session {
        public final long id;
        public final String remoteUri;
        public final boolean outgoing;
        public SessionState state;
        public boolean video;
        public boolean held;
        public boolean muteIncomingAudio;
        public boolean muteOutgoingAudio;
        public boolean muteIncomingVideo;
        public boolean muteOutgoingVideo;
        public boolean sendingVideo;
        public boolean inConference;
        public int rejectCode;
        public String forwardedTo;
        public String transferredTo;
        public String dtmf = "";
        public File recordFile;
        public boolean recording;
        public PortSIPVideoRenderer remoteWindow;
        public PortSIPVideoRenderer screenWindow;

        Session(long id, String remoteUri, boolean outgoing, boolean video, SessionState state) {
            this.id = id;
            this.remoteUri = remoteUri;
            this.outgoing = outgoing;
            this.video = video;
            this.state = state;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPortSIPEvent listener;

    private boolean initialized;
    private int transport;
    private int localSipPort;

    private String userName;
    private String displayName;
    private String authName;
    private String password;
    private String userDomain;
    private String sipServer;
    private int sipServerPort;
    private String stunServer;
    private int stunServerPort;
    private String outboundServer;
    private int outboundServerPort;
    private boolean registered;
    /** Counts register/unregister requests, so a late answer to an older one is dropped. */
    private int registerRequest;
    private int registerExpires;
    private String instanceId;
    private boolean autoCheckMwi;
    private int presenceMode;
    private int subscriptionTime;
    private int publicationTime;
    private final List<String[]> addedHeaders = new ArrayList<>();

    private long nextId = 1;
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private String lastCalledUri;

    private boolean doNotDisturb;
    private String forwardTo;
    private boolean forwardBusyOnly;

    private String presenceStatus;
    private final Map<Long, String> subscriptions = new LinkedHashMap<>();

    private String lastMessageTo;
    private byte[] lastMessageBody;

    private final Set<PortSipEnumDefine.AudioDevice> audioDevices =
        EnumSet.of(PortSipEnumDefine.AudioDevice.EARPIECE, PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
    private PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;

    private boolean conference;
    private PortSIPVideoRenderer conferenceWindow;
    private PortSIPVideoRenderer localVideoWindow;
    private int videoDeviceId;

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    /** Starts the stack on a transport (PortSipEnumDefine.TRANSPORT_*) and local SIP port. */
    public int initialize(int transport, int localSipPort) {
        if (transport < PortSipEnumDefine.TRANSPORT_UDP || transport > PortSipEnumDefine.TRANSPORT_TLS
            || localSipPort <= 0 || localSipPort > 65535) {
            return ERROR_INVALID;
        }
        this.transport = transport;
        this.localSipPort = localSipPort;
        initialized = true;
        return 0;
    }

    /** Stops the stack: the user, the registration, the calls and the conference are dropped. */
    public void unInitialize() {
        removeUser();
        for (Session session : sessions.values()) {
            session.state = SessionState.CLOSED;
        }
        conference = false;
        initialized = false;
    }

    // ---- account and registration

    public int setUser(String userName, String displayName, String authName, String password, String userDomain,
                       String sipServer, int sipServerPort, String stunServer, int stunServerPort,
                       String outboundServer, int outboundServerPort) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        this.userName = userName;
        this.displayName = displayName;
        this.authName = authName;
        this.password = password;
        this.userDomain = userDomain;
        this.sipServer = sipServer;
        this.sipServerPort = sipServerPort;
        this.stunServer = stunServer;
        this.stunServerPort = stunServerPort;
        this.outboundServer = outboundServer;
        this.outboundServerPort = outboundServerPort;
        return 0;
    }

    public void removeUser() {
        userName = null;
        displayName = null;
        authName = null;
        password = null;
        userDomain = null;
        sipServer = null;
        registered = false;
        registerRequest++;
    }

    public int registerServer(int expires, int retryTimes) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (userName == null) {
            return ERROR_INVALID;
        }
        registerExpires = expires;
        String server = isEmpty(sipServer) ? userDomain : sipServer;
        final String reason;
        final int code;
        if (isEmpty(userName)) {
            reason = "No user name";
            code = 404;
        } else if (isEmpty(password)) {
            reason = "No password";
            code = 401;
        } else if (isEmpty(server)) {
            reason = "No server";
            code = 408;
        } else if (sipServerPort <= 0 || sipServerPort > 65535) {
            reason = "Invalid server port " + sipServerPort;
            code = 408;
        } else {
            reason = null;
            code = 200;
        }
        final String message = sipResponse(code, reason == null ? "OK" : reason, "REGISTER", userUri(userName));
        final int request = ++registerRequest;
        post(0, () -> {
            if (request != registerRequest) {
                return;
            }
            registered = reason == null;
            if (registered) {
                tell(l -> l.onRegistered("OK", code, message));
            } else {
                tell(l -> l.onRegistrationFailed(reason, code, message));
            }
        });
        return 0;
    }

    public int refreshRegistration(int expires) {
        return registerServer(expires, 0);
    }

    public int unRegisterServer(int waitMs) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        registered = false;
        registerRequest++;
        return 0;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void enableAutoCheckMwi(boolean enable) {
        autoCheckMwi = enable;
    }

    public void setPresenceMode(int mode) {
        presenceMode = mode;
    }

    public void setDefaultSubscriptionTime(int seconds) {
        subscriptionTime = seconds;
    }

    public void setDefaultPublicationTime(int seconds) {
        publicationTime = seconds;
    }

    public void clearAddedSipMessageHeaders() {
        addedHeaders.clear();
    }

    /** Adds a header to the outgoing messages of sipMethod (sessionId -1: all sessions). */
    public int addSipMessageHeader(long sessionId, String sipMethod, int messageType, String name, String value) {
        addedHeaders.add(new String[]{sipMethod, name, value});
        return 0;
    }

    public int setDoNotDisturb(boolean enable) {
        doNotDisturb = enable;
        return 0;
    }

    public int enableCallForward(boolean forBusyOnly, String forwardTo) {
        if (isEmpty(forwardTo)) {
            return ERROR_INVALID;
        }
        this.forwardTo = forwardTo;
        forwardBusyOnly = forBusyOnly;
        return 0;
    }

    public int disableCallForward() {
        forwardTo = null;
        forwardBusyOnly = false;
        return 0;
    }

    // ---- calls

    public long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (isEmpty(callee)) {
            return ERROR_INVALID;
        }
        lastCalledUri = callee;
        final Session session = new Session(nextId++, callee, true, videoCall, SessionState.TRYING);
        sessions.put(session.id, session);
        post(0, () -> {
            if (session.state == SessionState.TRYING) {
                tell(l -> l.onCallTrying(session.id));
            }
        });
        post(0, () -> {
            if (session.state == SessionState.TRYING) {
                session.state = SessionState.RINGING;
                tell(l -> l.onCallRinging(session.id, sipResponse(180, "Ringing", "INVITE", remoteUri(session))));
            }
        });
        post(ANSWER_DELAY_MS, () -> {
            if (session.state == SessionState.RINGING) {
                session.state = SessionState.CONNECTED;
                tell(l -> l.onCallAnswered(session.id, "", remoteUri(session), true, session.video,
                    sipResponse(200, "OK", "INVITE", remoteUri(session))));
                tell(l -> l.onCallConnected(session.id));
                reportAudioDevicesIfFirst(session);
            }
        });
        return session.id;
    }

    public int answerCall(long sessionId, boolean videoCall) {
        final Session session = liveSession(sessionId);
        if (session == null || session.state != SessionState.INCOMING) {
            return ERROR_INVALID;
        }
        session.video = videoCall;
        post(0, () -> {
            if (session.state == SessionState.INCOMING) {
                session.state = SessionState.CONNECTED;
                tell(l -> l.onCallConnected(session.id));
                reportAudioDevicesIfFirst(session);
            }
        });
        return 0;
    }

    public int rejectCall(long sessionId, int code) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.rejectCode = code;
        end(session);
        return 0;
    }

    public int hangUp(long sessionId) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        end(session);
        return 0;
    }

    /** Redirects a call that has not been answered to forwardTo; the session ends. */
    public int forwardCall(long sessionId, String forwardTo) {
        Session session = liveSession(sessionId);
        if (session == null || isEmpty(forwardTo)) {
            return ERROR_INVALID;
        }
        session.forwardedTo = forwardTo;
        end(session);
        return 0;
    }

    public int hold(long sessionId) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.held = true;
        return 0;
    }

    public int unHold(long sessionId) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.held = false;
        return 0;
    }

    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                           boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.muteIncomingAudio = muteIncomingAudio;
        session.muteOutgoingAudio = muteOutgoingAudio;
        session.muteIncomingVideo = muteIncomingVideo;
        session.muteOutgoingVideo = muteOutgoingVideo;
        return 0;
    }

    /** code: 0-9, 10 '*', 11 '#', 12-15 A-D; each tone sent is appended to Session.dtmf. */
    public int sendDtmf(long sessionId, int method, int code, int durationMs, boolean playTone) {
        Session session = liveSession(sessionId);
        if (session == null || code < 0 || code >= DTMF_CHARS.length()) {
            return ERROR_INVALID;
        }
        session.dtmf += DTMF_CHARS.charAt(code);
        return 0;
    }

    /** Re-offers the call with or without video. */
    public int updateCall(long sessionId, boolean audio, boolean video) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.video = video;
        return 0;
    }

    /** Blind transfer: asks the far end of sessionId to call referTo. */
    public int refer(long sessionId, String referTo) {
        final Session session = liveSession(sessionId);
        if (session == null || isEmpty(referTo)) {
            return ERROR_INVALID;
        }
        session.transferredTo = referTo;
        post(0, () -> tell(l -> l.onTransferAccepted(session.id)));
        return 0;
    }

    /** Attended transfer: asks the far end of sessionId to take over replaceSessionId (at referTo). */
    public int attendedRefer(long sessionId, long replaceSessionId, String referTo) {
        if (liveSession(replaceSessionId) == null) {
            return ERROR_INVALID;
        }
        return refer(sessionId, referTo);
    }

    /** The answer comes as onStatistics. No media flows here, so it only states the session's state. */
    public int getStatistics(long sessionId) {
        final Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        final String text = "session " + session.id + ": " + session.state + (session.held ? ", held" : "")
            + (session.video ? ", audio and video" : ", audio") + ", no media in this SIP stand-in";
        post(0, () -> tell(l -> l.onStatistics(session.id, text)));
        return 0;
    }

    // ---- recording

    /**
     * Creates recordFilePath/recordFileName, adding ".mp3" or ".mp4" (fileFormat) when the name has
     * no such ending, and the time when appendTimestamp. The file stays empty.
     */
    public int startRecord(long sessionId, String recordFilePath, String recordFileName, boolean appendTimestamp,
                           int channels, int fileFormat, int audioRecordMode, int videoRecordMode) {
        Session session = liveSession(sessionId);
        if (session == null || isEmpty(recordFilePath) || isEmpty(recordFileName)) {
            return ERROR_INVALID;
        }
        String extension;
        if (fileFormat == PortSipEnumDefine.FILEFORMAT_MP3) {
            extension = ".mp3";
        } else if (fileFormat == PortSipEnumDefine.FILEFORMAT_MP4) {
            extension = ".mp4";
        } else {
            return ERROR_INVALID;
        }
        String name = recordFileName;
        if (name.endsWith(extension)) {
            name = name.substring(0, name.length() - extension.length());
        }
        if (appendTimestamp) {
            name += "-" + System.currentTimeMillis();
        }
        File dir = new File(recordFilePath);
        File file = new File(dir, name + extension);
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return ERROR_INVALID;
        }
        session.recordFile = file;
        session.recording = true;
        return 0;
    }

    public int stopRecord(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.recording = false;
        return 0;
    }

    // ---- conference

    public int createAudioConference() {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        conference = true;
        conferenceWindow = null;
        return 0;
    }

    public int createVideoConference(PortSIPVideoRenderer window, int width, int height, int layout) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        conference = true;
        conferenceWindow = window;
        return 0;
    }

    public int setConferenceVideoWindow(PortSIPVideoRenderer window) {
        conferenceWindow = window;
        return 0;
    }

    public int joinToConference(long sessionId) {
        Session session = liveSession(sessionId);
        if (session == null || !conference) {
            return ERROR_INVALID;
        }
        session.inConference = true;
        session.held = false;
        return 0;
    }

    public int removeFromConference(long sessionId) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.inConference = false;
        return 0;
    }

    public void destroyConference() {
        for (Session session : sessions.values()) {
            session.inConference = false;
        }
        conference = false;
        conferenceWindow = null;
    }

    // ---- video

    public int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer window) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.remoteWindow = window;
        return 0;
    }

    /** The window that shows the far end's shared screen. */
    public int setRemoteScreenWindow(long sessionId, PortSIPVideoRenderer window) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.screenWindow = window;
        return 0;
    }

    public int sendVideo(long sessionId, boolean send) {
        Session session = liveSession(sessionId);
        if (session == null) {
            return ERROR_INVALID;
        }
        session.sendingVideo = send;
        return 0;
    }

    /** Shows (state true) or hides the camera preview in window; mirror for the front camera. */
    public int displayLocalVideo(boolean state, boolean mirror, PortSIPVideoRenderer window) {
        localVideoWindow = state ? window : null;
        return 0;
    }

    public int setVideoDeviceId(int deviceId) {
        videoDeviceId = deviceId;
        return 0;
    }

    // ---- audio route

    /** Routes the sound to device; this phone has an earpiece and a loudspeaker only. */
    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        if (!audioDevices.contains(device)) {
            return ERROR_INVALID;
        }
        audioDevice = device;
        post(0, () -> tell(l -> l.onAudioDeviceChanged(device, new HashSet<>(audioDevices))));
        return 0;
    }

    // ---- presence

    /** Subscribes to the presence of to; returns the subscription id. */
    public long presenceSubscribe(String to, String subject) {
        if (isEmpty(to)) {
            return ERROR_INVALID;
        }
        long id = nextId++;
        subscriptions.put(id, to);
        return id;
    }

    public int presenceTerminateSubscribe(long subscribeId) {
        return subscriptions.remove(subscribeId) == null ? ERROR_INVALID : 0;
    }

    /** Answers a request delivered by onPresenceSubscribeRequest. */
    public int presenceAcceptSubscribe(long subscribeId) {
        return 0;
    }

    public int presenceRejectSubscribe(long subscribeId) {
        return 0;
    }

    public int setPresenceStatus(long subscribeId, String statusText) {
        presenceStatus = statusText;
        if (registered) {
            standin.PresenceServer.published(userDomain, userName, statusText);
        }
        return 0;
    }

    // ---- messages

    /** Sends a MESSAGE outside a call; returns its message id, later reported by onMessageDelivered. */
    public long sendOutOfDialogMessage(String to, String mimeType, String subMimeType, boolean isSms,
                                       byte[] message, int messageLength) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (isEmpty(to)) {
            return ERROR_INVALID;
        }
        final long id = nextId++;
        lastMessageTo = to;
        lastMessageBody = new byte[messageLength];
        System.arraycopy(message, 0, lastMessageBody, 0, messageLength);
        post(0, () -> tell(l -> l.onMessageDelivered(id)));
        return id;
    }

    // ---- for tests

    /**
     * What the network does before a test delivers onIncomingCall: opens a ringing incoming session
     * from callerUri and returns its id. No event is sent.
     */
    public long newIncomingSession(String callerUri, boolean video) {
        Session session = new Session(nextId++, callerUri, false, video, SessionState.INCOMING);
        sessions.put(session.id, session);
        return session.id;
    }

    public Session getSession(long sessionId) {
        return sessions.get(sessionId);
    }

    public String getLastCalledUri() {
        return lastCalledUri;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getUserName() {
        return userName;
    }

    /** The server REGISTER goes to: the SIP server given to setUser, else the domain. */
    public String getSipServer() {
        return isEmpty(sipServer) ? userDomain : sipServer;
    }

    /** The transport initialize was given. */
    public int getTransport() {
        return transport;
    }

    /** The SIP server port setUser was given. */
    public int getSipServerPort() {
        return sipServerPort;
    }

    /** The STUN server and port setUser was given. */
    public String getStunServer() {
        return stunServer;
    }

    public int getStunServerPort() {
        return stunServerPort;
    }

    /** The last value added under sipMethod and name, or null. */
    public String getAddedHeader(String sipMethod, String name) {
        String value = null;
        for (String[] header : addedHeaders) {
            if (header[0].equals(sipMethod) && header[1].equals(name)) {
                value = header[2];
            }
        }
        return value;
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb;
    }

    /** The forwarding target, or null when forwarding is off. */
    public String getForwardTo() {
        return forwardTo;
    }

    public boolean isForwardBusyOnly() {
        return forwardBusyOnly;
    }

    public String getPresenceStatus() {
        return presenceStatus;
    }

    public boolean isSubscribed(String uri) {
        return subscriptions.containsValue(uri);
    }

    public PortSipEnumDefine.AudioDevice getAudioDevice() {
        return audioDevice;
    }

    public boolean isConferenceCreated() {
        return conference;
    }

    public String getLastMessageTo() {
        return lastMessageTo;
    }

    public String getLastMessageText() {
        return lastMessageBody == null ? null : new String(lastMessageBody, StandardCharsets.UTF_8);
    }

    // ---- inside

    private Session liveSession(long sessionId) {
        Session session = sessions.get(sessionId);
        return session == null || session.state == SessionState.CLOSED ? null : session;
    }

    private void end(Session session) {
        session.state = SessionState.CLOSED;
        session.inConference = false;
        session.recording = false;
    }

    /** The first call to get media brings the audio devices up. */
    private void reportAudioDevicesIfFirst(Session connected) {
        for (Session session : sessions.values()) {
            if (session != connected && session.state == SessionState.CONNECTED) {
                return;
            }
        }
        tell(l -> l.onAudioDeviceChanged(audioDevice, new HashSet<>(audioDevices)));
    }

    /** Runs a step of the stack on the main thread, as the stack's own thread would hand it over. */
    private void post(long delayMs, Runnable step) {
        mainHandler.postDelayed(step, delayMs);
    }

    /** Gives an event to the listener, if one is set. */
    private void tell(Consumer<OnPortSIPEvent> event) {
        if (listener != null) {
            event.accept(listener);
        }
    }

    private String userUri(String user) {
        return "sip:" + user + "@" + userDomain;
    }

    private String remoteUri(Session session) {
        return session.remoteUri.startsWith("sip:") || session.remoteUri.startsWith("sips:")
            ? session.remoteUri : userUri(session.remoteUri);
    }

    /** The text of a response as a stack hands it over: status line and the headers that name it. */
    private String sipResponse(int code, String reason, String method, String to) {
        return "SIP/2.0 " + code + " " + reason + "\r\n"
            + "From: <" + userUri(userName) + ">\r\n"
            + "To: <" + to + ">\r\n"
            + "CSeq: 1 " + method + "\r\n"
            + ("REGISTER".equals(method) && code == 200
                ? "Server: " + System.getProperty("standin.pbx.server", "PortSIP PBX - Call Manager 16.2.1") + "\r\n" : "")
            + "Content-Length: 0\r\n\r\n";
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
