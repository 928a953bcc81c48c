/*
 * Registers the app's self-managed phone account with Android Telecom, asks Telecom to place or
 * add a call for a SIP session, and keeps a singleton list of the PortConnection objects made for
 * those calls. Placing and adding calls both depend on the boolean preference "ruoewr", combined
 * with Telecom's own permission check on API 26 and above or with the CALL_PHONE permission below
 * that. Both also pack the session id and display name into extras that PortConnection reads back.
 * The SIP layer then calls syncCallState, or the activate, hold, resume and disconnect methods
 * directly. These find the connection by session id and change its Telecom state only from a
 * compatible state. The instance lock guards the connection list in addConnection, disconnectAll
 * and findConnection.
 */
package com.ellazo.manager;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import androidx.core.content.ContextCompat;

import app.phone.model.PreferenceStore;

import com.ellazo.PortApplication;
import com.ellazo.R;

import java.util.ArrayList;
import java.util.List;

public class TelecomConnectionManager {
    /**
     * Returns true only once placeCall has been issued. It returns false when the preference is
     * off or the permission check fails or throws. A bare number gains the sip scheme, so "1001"
     * becomes "sip:1001", while "sip:1001@host" is used as is.
     */
    public static boolean placeOutgoingCall(Context context, String number, String displayname, long sessionId) {

        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        boolean permitted = PreferenceStore.getInstance().getBoolean(context, "ruoewr",
                context.getResources().getBoolean(R.bool.prefrence_native_dialer));
        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 26
            try {
                // The &= keeps a false preference false, and any exception from the permission
                // query counts as not permitted.
                permitted &= telecomManager.isOutgoingCallPermitted(phoneAccountHandle);
            } catch (Exception e) {
                permitted = false;
            }
        } else {
            // Below API 26 the CALL_PHONE runtime permission is checked instead.
            permitted &= ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        }
        if (permitted) {
            Bundle callBundle = buildOutgoingExtras(context, false, sessionId, displayname);
            PortApplication.getLogger().log("PortConectionProxy", "outGoingCall");
            if (!number.startsWith("sip:")) {
                number = "sip:" + number;
            }
            telecomManager.placeCall(Uri.parse(number), callBundle);
            return true;
        } else {
            return false;
        }
    }

    public static boolean addIncomingCall(Context context, String from, String displayname, long sessionId) {
        // Uses the same gating as outgoing calls, with isIncomingCallPermitted. Here the session
        // id and display name sit at the top level of the extras, which is where the one-argument
        // PortConnection constructor looks for them.
        boolean permitted = PreferenceStore.getInstance().getBoolean(context, "ruoewr",
                context.getResources().getBoolean(R.bool.prefrence_native_dialer));
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 26
            try {
                permitted &= telecomManager.isIncomingCallPermitted(phoneAccountHandle);
            } catch (Exception e) {
                permitted = false;
            }
        } else {
            permitted &= ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        }
        if (permitted) {
            Bundle extras = new Bundle();
            // The caller address is normalised the same way as outgoing numbers: "alice@host"
            // becomes "sip:alice@host".
            if (!from.startsWith("sip:")) {
                from = "sip:" + from;
            }
            Uri uriNumber = Uri.parse(from);
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, uriNumber);

            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            extras.putBoolean(PhoneAccount.EXTRA_ADD_SELF_MANAGED_CALLS_TO_INCALLSERVICE, true);
            extras.putLong(PortConnection.sessionIdKey, sessionId);
            extras.putString(PortConnection.displayNameKey, displayname);
            telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
            PortApplication.getLogger().log("PortConectionProxy", "inComingCall");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places the session id, display name and self-managed flag in a nested bundle under
     * EXTRA_OUTGOING_CALL_EXTRAS, not at the top level as incoming calls do. The video flag only
     * adds a bidirectional start state, and placeOutgoingCall always passes false.
     */
    private static Bundle buildOutgoingExtras(Context context, boolean video, long sessionId, String displayname) {
        Bundle contactBundle = new Bundle();
        PhoneAccountHandle handle = getPhoneAccountHandle(context);
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        if (video) {
            extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
        }
        contactBundle.putLong(PortConnection.sessionIdKey, sessionId);
        contactBundle.putString(PortConnection.displayNameKey, displayname);
        contactBundle.putBoolean(PhoneAccount.EXTRA_ADD_SELF_MANAGED_CALLS_TO_INCALLSERVICE, true);
        extras.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, contactBundle);

        return extras;
    }


    public static void registerPhoneAccount(Context context) {

        boolean permitted = PreferenceStore.getInstance().getBoolean(context, "ruoewr",
                context.getResources().getBoolean(R.bool.prefrence_native_dialer));
        // Registers an account only when the preference is true. The account is self-managed,
        // declares video capabilities and accepts sip and tel addresses.
        if (permitted) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            PhoneAccount.Builder builder = new PhoneAccount.Builder(getPhoneAccountHandle(context), "Example Phone");
            int capabilities = PhoneAccount.CAPABILITY_VIDEO_CALLING
                    | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                    | PhoneAccount.CAPABILITY_SELF_MANAGED;

            builder.setCapabilities(capabilities);
            builder.addSupportedUriScheme(PhoneAccount.SCHEME_SIP);
            builder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);
            PhoneAccount phoneAccount = builder.build();
            telecomManager.registerPhoneAccount(phoneAccount);
        }

    }

    public static PhoneAccountHandle getPhoneAccountHandle(Context context) {

        // A new handle is built on every call from the package name, the PortConnectionService
        // class and a fixed id, so all callers get equal handles. On API 26 and above with
        // READ_PHONE_STATE granted, the account lists are only logged and do not change the
        // result.
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(new ComponentName(PortApplication.getInstance().getPackageName(),
                PortConnectionService.class.getName()), "PortSIP UC");
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<PhoneAccountHandle> selfHandles = telecomManager.getSelfManagedPhoneAccounts();
            List<PhoneAccountHandle> phoneHandles = telecomManager.getCallCapablePhoneAccounts();
            PortApplication.getLogger().log("",selfHandles.toString());
            PortApplication.getLogger().log("",phoneHandles.toString());
        }
        return phoneAccountHandle;
    }

    public void addConnection(PortConnection connection) {
        synchronized (this) {
            // Entries are added here and removed only when disconnectAll clears the list.
            connections.add(connection);
        }
    }

    private List<PortConnection> connections = new ArrayList<>();

    public void disconnectAll() {
        synchronized (this) {
            Connection[] connectArray = connections.toArray(new Connection[0]);
            for (Connection connection : connectArray) {
                // Connections that are already disconnected are skipped, so setDisconnected is not
                // repeated. All others end as CANCELED and are destroyed before the list is
                // emptied.
                if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED) {
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                    connection.destroy();
                }
            }
            connections.clear();

        }
    }

    public void activateConnection(long sessionId) {

        Connection connect = findConnection(sessionId);
        if (connect != null ) {
            // Active and held connections are left alone, so a sync does not pull a held call back
            // to active; resumeConnection handles that case.
            if(connect.getState() != Connection.STATE_ACTIVE && connect.getState() != Connection.STATE_HOLDING) {
                connect.setActive();
            }
        }

    }

    public void holdConnection(long sessionId) {
        PortConnection connect = findConnection(sessionId);
        if (connect != null && connect.sessionId == sessionId) {
            // Only an active connection can be put on hold.
            if(connect.getState() == Connection.STATE_ACTIVE) {
                connect.setOnHold();
            }
        }
    }


    public void disconnectConnection(long sessionId, int reason) {
        PortConnection connect = findConnection(sessionId);
        if (connect != null && connect.sessionId == sessionId) {
            // The reason is a DisconnectCause code; syncCallState passes REMOTE.
            connect.setDisconnected(new DisconnectCause(reason));
            connect.destroy();
        }
    }

    void resumeConnection(long sessionId) {
        PortConnection connect = findConnection(sessionId);
        if (connect != null && connect.sessionId == sessionId) {
            // Only a held connection is made active again.
            if(connect.getState() == Connection.STATE_HOLDING) {
                connect.setActive();
            }
        }
    }

    /**
     * INCALL activates the connection. TERMINATING or TERMINATED disconnects it with REMOTE, and
     * the early states leave it unchanged. A null call is treated as a remote hang-up too: when
     * the remote side ends the call, the TERMINATED state or a missing call both disconnect it
     * with REMOTE.
     */
    public void syncCallState(ActiveCall call, long sessionId) {
        PortApplication.getLogger().log("PortConectionProxy", "synCallState" );
        if (call != null) {
            switch (call.getState()) {
                case INCALL: {
                    activateConnection(sessionId);
                    PortApplication.getLogger().log("PortConectionProxy", "synCallState INCALL" );
                    break;
                }
                case TERMINATING:
                case TERMINATED: {
                    PortApplication.getLogger().log("PortConectionProxy", "synCallState TERMINAT" );
                    disconnectConnection(sessionId, DisconnectCause.REMOTE);
                    break;
                }
                case NONE:
                case TRIING:
                case INCOMING:
                case EARLY_MEDIA:
                case REMOTE_RINGING:
                case INPROGRESS: {

                    break;
                }
            }
        } else {
            PortApplication.getLogger().log("PortConectionProxy", "synCallState hangUpCall" );
            disconnectConnection(sessionId, DisconnectCause.REMOTE);

        }
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static TelecomConnectionManager instance = new TelecomConnectionManager();

    public static TelecomConnectionManager getInstance() {
        return instance;
    }

    /**
     * Scans the whole list without stopping at the first match, so when two connections share a
     * session id the one added last is returned. Returns null if none matches.
     */
    public PortConnection findConnection(long sessionId) {
        PortConnection returnConnect = null;
        synchronized (this) {
            Connection[] connectArray = connections.toArray(new Connection[0]);
            for (Connection connection : connectArray) {
                if (connection != null && ((PortConnection) connection).sessionId == sessionId) {
                    returnConnect = (PortConnection) connection;
                }
            }
            return returnConnect;
        }
    }


}
