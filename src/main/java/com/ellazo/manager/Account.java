/*
 * Holds one row of the account table. fromCursor reads each column into a field, decrypting the
 * password through PasswordCipher, and toContentValues writes most fields back, encrypting it
 * again. parseAccount builds an account from scanned or downloaded JSON in one of two key schemes
 * and keeps it only when user, password and domain are all set. reload queries the row again by id
 * and copies fields in through copyFrom, carrying over onlineState, which no column stores.
 * Several getters fall back to another field: display and auth name to the user name, realm to the
 * domain.
 */
package com.ellazo.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.DatabaseManager;

import app.net.ExtensionInfo;
import app.net.PasswordCipher;
import app.phone.model.CursorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One row of the account table. The password is kept plain here and stored encrypted.
 * "Active" is the defaul column: the account that registers.
 */
public class Account implements Serializable, Comparable<Account> {

    /**
     * -1 until the row is stored; compareTo sorts on it, so unsaved accounts come first.
     */
    int id = -1;
    String username;
    String displayName;
    String authName;
    String password;
    String realm;
    String domain;
    /**
     * Standard SIP port, kept when neither a "host:port" domain nor the JSON names another.
     */
    int port = 5060;
    int transportType;
    String outboundProxy;
    String protocols;
    boolean stunEnabled;
    String stunServer;
    int stunPort;
    boolean active;
    boolean remember = true;
    boolean removed;
    int forwardMode;
    /**
     * Kept when the row or the JSON gives no other value.
     */
    int forwardTime = 20;
    String forwardTo;
    int noDisturb;
    String voicemailNumber;
    int statusCode = 5;
    String statusNote;
    /**
     * Transient fields are left out of Java serialization; onlineState exists only in memory and
     * is carried across reload by hand.
     */
    transient int onlineState;
    transient byte[] avatar;

    public static Account fromCursor(Cursor c) {
        return fromCursor(c, false);
    }

    /**
     * With rawPassword the stored pwd is kept as it is, without decrypting it.
     */
    public static Account fromCursor(Cursor c, boolean rawPassword) {
        Account a = new Account();
        a.id = c.getInt(CursorUtils.getColumnIndex(c, "_id"));
        a.username = c.getString(CursorUtils.getColumnIndex(c, "name"));
        a.displayName = c.getString(CursorUtils.getColumnIndex(c, "disname"));
        a.authName = c.getString(CursorUtils.getColumnIndex(c, "author"));
        String pwd = c.getString(CursorUtils.getColumnIndex(c, "pwd"));
        // An empty or null pwd is passed through unchanged, since there is nothing to decrypt.
        a.password = rawPassword || TextUtils.isEmpty(pwd) ? pwd : PasswordCipher.getInstance().decrypt(pwd);
        a.realm = c.getString(CursorUtils.getColumnIndex(c, "realm"));
        a.domain = c.getString(CursorUtils.getColumnIndex(c, "domain"));
        a.port = c.getInt(CursorUtils.getColumnIndex(c, "port"));
        a.transportType = c.getInt(CursorUtils.getColumnIndex(c, "transport"));
        a.outboundProxy = c.getString(CursorUtils.getColumnIndex(c, "serverip"));
        a.protocols = c.getString(CursorUtils.getColumnIndex(c, "protocols"));
        // Flag columns count as true for any value above 0.
        a.stunEnabled = c.getInt(CursorUtils.getColumnIndex(c, "enablestun")) > 0;
        a.stunServer = c.getString(CursorUtils.getColumnIndex(c, "stunserver"));
        a.stunPort = c.getInt(CursorUtils.getColumnIndex(c, "stunport"));
        a.active = c.getInt(CursorUtils.getColumnIndex(c, "defaul")) > 0;
        a.remember = c.getInt(CursorUtils.getColumnIndex(c, "rememberme")) > 0;
        a.removed = c.getInt(CursorUtils.getColumnIndex(c, "removed")) > 0;
        a.forwardMode = c.getInt(CursorUtils.getColumnIndex(c, "fowardmode"));
        a.forwardTime = c.getInt(CursorUtils.getColumnIndex(c, "fowardtime"));
        a.forwardTo = c.getString(CursorUtils.getColumnIndex(c, "fowardto"));
        a.noDisturb = c.getInt(CursorUtils.getColumnIndex(c, "distrubmode"));
        a.voicemailNumber = c.getString(CursorUtils.getColumnIndex(c, "voicemail"));
        a.statusCode = c.getInt(CursorUtils.getColumnIndex(c, "presence"));
        a.statusNote = c.getString(CursorUtils.getColumnIndex(c, "presence_status"));
        // Read only here; copyFrom does not copy the avatar, so reload leaves the avatar it
        // already had.
        a.avatar = c.getBlob(CursorUtils.getColumnIndex(c, "avatar"));
        return a;
    }

    /**
     * Everything but the id, the avatar, the mail count and the presence columns, which have their
     * own writers.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", username);
        values.put("disname", displayName);
        values.put("author", authName);
        // An empty or null password is written as is, so an account without a password stores no
        // ciphertext.
        values.put("pwd", TextUtils.isEmpty(password) ? password : PasswordCipher.getInstance().encrypt(password));
        values.put("realm", realm);
        values.put("domain", domain);
        values.put("port", port);
        values.put("transport", transportType);
        values.put("serverip", outboundProxy);
        values.put("protocols", protocols);
        values.put("enablestun", stunEnabled ? 1 : 0);
        values.put("stunserver", stunServer);
        values.put("stunport", stunPort);
        values.put("defaul", active ? 1 : 0);
        values.put("rememberme", remember ? 1 : 0);
        values.put("fowardmode", forwardMode);
        values.put("fowardtime", forwardTime);
        values.put("fowardto", forwardTo);
        values.put("distrubmode", noDisturb);
        values.put("voicemail", voicemailNumber);
        // Set to the current time on each call, so every save of the values also records a sign-in
        // time.
        values.put("last_time_signin", System.currentTimeMillis());
        return values;
    }

    /**
     * A scanned account. Scheme 0 carries the short keys (ext, pwd, dn, ip, port, ts), scheme 1
     * the long ones of a provisioning file (extension_number, sip_domain, ...). Null when the
     * JSON lacks the user, password or domain.
     */
    public static Account parseAccount(JSONObject json, int scheme) {
        Account a = new Account();
        if (scheme == 0) {
            // Keys of scheme 0; setDomain may also take a port off the end of the domain.
            a.username = json.optString(AccountManager.extKey, null);
            a.password = json.optString(AccountManager.pwdKey, null);
            a.setDomain(json.optString(AccountManager.dnKey, null));
            a.outboundProxy = json.optString(AccountManager.ipKey, null);
            a.transportType = transportIndex(json.optString(AccountManager.tsKey, null));
        } else {
            a.username = json.optString(AccountManager.extensionNumberKey, null);
            a.password = json.optString(AccountManager.extensionPasswordKey, null);
            a.setDomain(json.optString(AccountManager.sipDomainKey, null));
            a.displayName = json.optString(AccountManager.displayNameKey, null);
            a.outboundProxy = json.optString(AccountManager.outboundProxyKey, null);
            a.voicemailNumber = json.optString(AccountManager.voicemailNumberKey, null);
            // transports lists {protocol, port}; the first one is used.
            JSONObject transport = json.optJSONArray(AccountManager.transportsKey) == null ? null
                : json.optJSONArray(AccountManager.transportsKey).optJSONObject(0);
            if (transport != null) {
                a.transportType = transportIndex(transport.optString(AccountManager.protocolKey, null));
                // optInt with a.port as its default leaves the port unchanged when the entry has
                // no usable port.
                a.port = transport.optInt(AccountManager.portKey, a.port);
            }
        }
        // The top-level port is applied last and so wins. Example: domain "pbx:5070" sets 5070, a
        // first transport with port 5080 replaces it, and a top-level port 5090 replaces that.
        if (json.has(AccountManager.portKey)) {
            a.port = json.optInt(AccountManager.portKey, a.port);
        }
        // Null instead of a half-filled account, so callers only need a null check.
        return a.isValid() ? a : null;
    }

    /**
     * An account from a downloaded configuration file.
     */
    public static Account deserialize(String body) {
        try {
            return parseAccount(new JSONObject(body), 1);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Position of the transport name in the transports_type order (UDP, TCP, TLS, PERS_UDP,
     * PERS_TCP); UDP when unknown.
     */
    static int transportIndex(String name) {
        // The stored transportType is an index into this order, so the order must not change.
        // Example: "tls" gives 2; a null or unknown name matches nothing and gives 0.
        String[] names = {AccountManager.udpTransport, AccountManager.tcpTransport, AccountManager.tlsTransport,
            AccountManager.persUdpTransport, AccountManager.persTcpTransport};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(domain);
    }

    /**
     * Stored accounts come after unsaved ones, in the order they were stored.
     */
    @Override
    public int compareTo(Account other) {
        // Integer.compare avoids the overflow that subtracting ids could hit.
        return Integer.compare(id, other.id);
    }

    /**
     * Reads the row again, for fields another writer changed.
     */
    public void reload() {
        // When the row is gone, nothing is changed.
        Cursor c = CursorUtils.query(PortApplication.getAppContext().getContentResolver(),
            DatabaseManager.AccountColumns.CONTENT_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
        if (CursorUtils.moveToFirst(c)) {
            Account fresh = fromCursor(c);
            // onlineState has no column, so it is taken over from this object before the copy.
            fresh.onlineState = onlineState;
            copyFrom(fresh);
        }
        CursorUtils.close(c);
    }

    /**
     * Copies only the fields listed; id, protocols, the STUN settings, removed and avatar keep
     * their current values.
     */
    void copyFrom(Account a) {
        username = a.username;
        displayName = a.displayName;
        authName = a.authName;
        password = a.password;
        realm = a.realm;
        domain = a.domain;
        port = a.port;
        transportType = a.transportType;
        outboundProxy = a.outboundProxy;
        active = a.active;
        remember = a.remember;
        forwardMode = a.forwardMode;
        forwardTime = a.forwardTime;
        forwardTo = a.forwardTo;
        noDisturb = a.noDisturb;
        voicemailNumber = a.voicemailNumber;
        statusCode = a.statusCode;
        statusNote = a.statusNote;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The display name, or the user name when none is set.
     */
    public String getDisplayName() {
        // An empty display name counts as unset, the same as null.
        return TextUtils.isEmpty(displayName) ? username : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAuthName() {
        // Authentication uses the user name unless a separate auth name is set.
        return TextUtils.isEmpty(authName) ? username : authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The login form shows "host:port"; a trailing port is taken out of the domain into port.
     */
    public void setDomain(String domain) {
        if (domain != null) {
            domain = domain.trim();
            int colon = domain.lastIndexOf(':');
            // The port is split off only when there is exactly one colon, not at the start,
            // followed by digits alone. Example: "pbx:5070" gives domain "pbx" and port 5070.
            // "pbx:" and an address with several colons are kept whole, and the port is left as it
            // was.
            if (colon > 0 && colon == domain.indexOf(':') && TextUtils.isDigitsOnly(domain.substring(colon + 1))
                && colon < domain.length() - 1) {
                port = Integer.parseInt(domain.substring(colon + 1));
                domain = domain.substring(0, colon);
            }
        }
        this.domain = domain;
    }

    /**
     * The SIP domain of the account's URIs: the realm when one is set, else the domain.
     */
    public String getRealm() {
        // The realm, when set, is the part after "@" in getAccountUri.
        return TextUtils.isEmpty(realm) ? domain : realm;
    }

    public String getAccountUri() {
        return username + "@" + getRealm();
    }

    /**
     * Host of the presence server: the account's domain.
     */
    public String getPresenceHost() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTransportType() {
        return transportType;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(String outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public String getStunServer() {
        // Null while STUN is off, even when a server is stored, so callers can treat null as "no
        // STUN".
        return stunEnabled ? stunServer : null;
    }

    public int getStunPort() {
        return stunPort;
    }

    public boolean isStunEnabled() {
        return stunEnabled;
    }

    public void setStunEnabled(boolean stunEnabled) {
        this.stunEnabled = stunEnabled;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public void setStunPort(int stunPort) {
        this.stunPort = stunPort;
    }

    /**
     * A removed account does not register.
     */
    public boolean isEnabled() {
        // Only the removed flag decides this.
        return !removed;
    }

    /**
     * Reads the active field, which is stored in the defaul column.
     */
    public boolean isDefault() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public int getForwardMode() {
        return forwardMode;
    }

    public void setForwardMode(int forwardMode) {
        this.forwardMode = forwardMode;
    }

    public int getForwardTime() {
        return forwardTime;
    }

    public void setForwardTime(int forwardTime) {
        this.forwardTime = forwardTime;
    }

    public String getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(String forwardTo) {
        this.forwardTo = forwardTo;
    }

    public boolean isDoNotDisturb() {
        // Any positive mode counts as do-not-disturb.
        return noDisturb > 0;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public String getVoicemailNumber() {
        return voicemailNumber;
    }

    public void setVoicemailNumber(String voicemailNumber) {
        this.voicemailNumber = voicemailNumber;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusNote() {
        return statusNote;
    }

    public void setStatusNote(String statusNote) {
        this.statusNote = statusNote;
    }

    /**
     * The presence the account last chose, or null when it has none.
     */
    public ExtensionInfo getDefaultStatus(Context context) {
        // Builds the presence from the stored note; an empty or null note means no chosen
        // presence.
        return TextUtils.isEmpty(statusNote) ? null : new ExtensionInfo.Builder().setName(statusNote).build(context);
    }

    /**
     * The picture stored in the row's avatar column, or null.
     */
    public byte[] getAvatar() {
        return avatar;
    }

    public int getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(int onlineState) {
        this.onlineState = onlineState;
    }
}
