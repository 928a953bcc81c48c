/*
 * Bridges the Android telecom framework to the app's own call handling. When the system asks for
 * an incoming or outgoing connection, it builds a PortConnection, registers it with
 * TelecomConnectionManager and syncs it with the matching ActiveCall from CallManager by session
 * id. Both create paths do this only when the native-dialer preference is on, and otherwise return
 * null. An outgoing request either mirrors a call that CallManager already holds or places a new
 * call through CallManager first. Conference, handover and remote callbacks defer to the base
 * ConnectionService.
 */
package com.ellazo.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.telecom.Conference;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;
import android.telecom.TelecomManager;

import app.net.CallException;
import app.phone.model.PreferenceStore;
import com.ellazo.PortApplication;
import com.ellazo.R;

public class PortConnectionService extends ConnectionService {

    public PortConnectionService() {
        super();
    }

    public void onCreate () {
        super.onCreate();
        PortApplication.getInstance().logDebug("PortConnectionService", "onCreate ");
    }
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown and hands the connection manager the job of ending what the
        // create methods registered with it, so connections are not left attached to a service
        // that is gone.
        TelecomConnectionManager.getInstance().disconnectAll();
        PortApplication.getInstance().logDebug("PortConnectionService", "onDestroy ");
    }

    public boolean onUnbind (Intent intent) {
        return super.onUnbind(intent);
    }

    public void onConference (Connection a, Connection b) {

        super.onConference(a, b);
    }
    public Connection onCreateIncomingConnection (PhoneAccountHandle
            connectionManagerPhoneAccount, ConnectionRequest request)
    {
        PortConnection connection = null;
        ActiveCall activeCall =null;
        // The stored preference wins; the app's bool resource is only the default when nothing is
        // stored, and a false value makes this method return null without creating anything.
        boolean useNativeDialer = PreferenceStore.getInstance().getBoolean(this, "ruoewr", getResources().getBoolean(R.bool.prefrence_native_dialer));
        PortApplication.getInstance().logDebug("PortConnectionService", "onCreateIncomingConnection 1");
        if (useNativeDialer) {
            // The connection is registered and marked ringing even when the request carries no
            // extras; only the call-state sync below depends on them.
            connection = new PortConnection(this, request);
            TelecomConnectionManager.getInstance().addConnection(connection);
            connection.setRinging();
            BaseBundle extras = request.getExtras();

            if (extras != null)
            {
                // getLong yields 0 when the key is absent, so a request without a session id is
                // looked up and synced under id 0.
                long sessionId = extras.getLong(PortConnection.sessionIdKey);
                activeCall = CallManager.getInstance().getCallByConnection(sessionId);
                TelecomConnectionManager.getInstance().syncCallState(activeCall, sessionId);
            }

        }
        PortApplication.getInstance().logDebug("PortConnectionService", "onCreateIncomingConnection 2");
     return connection;
    }
    public void onCreateIncomingConnectionFailed (PhoneAccountHandle connectionManagerPhoneAccount,
     ConnectionRequest request)
    {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
        PortApplication.getInstance().logDebug("PortConnectionService", "onCreateIncomingConnectionFailed 1");
    }
    public Connection onCreateOutgoingConnection (PhoneAccountHandle connectionManagerPhoneAccount,
       android.telecom.ConnectionRequest request)
    {   PortConnection connection = null;
        PortApplication.getInstance().logDebug("PortConnectionService", "onCreateOutgoingConnection ");
        ActiveCall activeCall =null;
        boolean useNativeDialer = PreferenceStore.getInstance().getBoolean(this, "ruoewr", getResources().getBoolean(R.bool.prefrence_native_dialer));
        if (useNativeDialer) {

            // A positive session id means CallManager already has the call, so it is only mirrored
            // here. Zero or less, or no extras, means the call was dialed from the system UI and
            // must be placed now.
            long sessionId = request.getExtras() != null ? request.getExtras().getLong(PortConnection.sessionIdKey) : 0;
            if(sessionId <= 0) {
                try {
                    // The encoded scheme-specific part is decoded before dialing, so an address of
                    // tel:123%23 dials 123#.
                    String addressText =  Uri.decode(request.getAddress().getEncodedSchemeSpecificPart());
                    int calltype =  ActiveCall.CALL_TYPE_AUDIO;
                    // Any nonzero video state picks video; only the audio-only state of 0 keeps
                    // the call as audio.
                    if ( request.getVideoState() > 0) {
                        calltype =  ActiveCall.CALL_TYPE_VIDEO;
                    }
                    else {
                        calltype =  ActiveCall.CALL_TYPE_AUDIO;
                    }
                        // A CallException thrown here is swallowed, leaving activeCall null so the
                        // error branch below runs.
                        activeCall = CallManager.getInstance().createOutgoingCall(this,addressText, calltype);
                } catch (CallException e) {
                }
                PortApplication.getInstance().logDebug("PortConnectionService", "onCreateOutgoingConnection sessionId" + sessionId);
                if (activeCall != null) {
                    PortApplication.getInstance().logDebug("PortConnectionService", "onCreateOutgoingConnection " + activeCall.getRemoteUri() + activeCall.getSessionId());
                    // The id assigned by CallManager replaces the zero-or-negative one so the
                    // lookup after this block finds the new call.
                    sessionId = activeCall.getSessionId();
                    connection = new PortConnection(
                            this,
                            request,
                            sessionId);
                    // Both dialing paths attach a NoOpVideoProvider before the connection is
                    // registered and moved to dialing.
                    connection.setVideoProvider(new PortConnection.NoOpVideoProvider());
                    TelecomConnectionManager.getInstance().addConnection(connection);
                    connection.setDialing();
                }
                else {
                    PortApplication.getInstance().logDebug("PortConnectionService", "onCreateOutgoingConnection null");
                    // A failed placement still returns a connection, but it is disconnected with
                    // ERROR, destroyed and never added to the manager; its session id is still the
                    // original non-positive value.
                    connection = new PortConnection(
                            this,
                            request,
                            sessionId);
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
                    connection.destroy();
                }
            }
            else {
                PortApplication.getInstance().logDebug("PortConnectionService", "onCreateOutgoingConnection sessionId" + sessionId);
                // For a mirrored call the address from the request is set explicitly with allowed
                // presentation before registering.
                connection = new PortConnection(this, request);
                connection.setVideoProvider(new PortConnection.NoOpVideoProvider());
                connection.setAddress( request.getAddress(),TelecomManager.PRESENTATION_ALLOWED);
                TelecomConnectionManager.getInstance().addConnection(connection);
                connection.setDialing();
            }
            // Runs for every branch, including the failed one, where it looks up and syncs the
            // original non-positive session id.
            ActiveCall call = CallManager.getInstance().getCallByConnection(sessionId);
            TelecomConnectionManager.getInstance().syncCallState(call, sessionId);
        }
        return connection;
    }

    public void onCreateOutgoingConnectionFailed (PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request){
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
        PortApplication.getInstance().logDebug("PortConnectionService", "onCreateOutgoingConnectionFailed 1");
    }
    /**
     * Conference, remote and handover requests get no app-specific handling and keep the base
     * class behavior.
     */
    public Conference onCreateIncomingConference (PhoneAccountHandle
            connectionManagerPhoneAccount, ConnectionRequest request){
        return super.onCreateIncomingConference(connectionManagerPhoneAccount, request);
    }
    public void onRemoteExistingConnectionAdded (RemoteConnection connection){
        super.onRemoteExistingConnectionAdded(connection);
    }
    public void onRemoteConferenceAdded (RemoteConference conference){
        super.onRemoteConferenceAdded(conference);

    }

    public Connection onCreateIncomingHandoverConnection (PhoneAccountHandle
            fromPhoneAccountHandle, ConnectionRequest request) {

        return super.onCreateIncomingHandoverConnection(fromPhoneAccountHandle, request);
    }
    public Connection onCreateOutgoingHandoverConnection (PhoneAccountHandle
            fromPhoneAccountHandle, ConnectionRequest request) {

        return super.onCreateOutgoingHandoverConnection(fromPhoneAccountHandle, request);
    }



}
