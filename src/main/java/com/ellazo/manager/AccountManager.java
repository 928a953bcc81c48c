/*
 * Stores SIP account records through a content provider and registers the default account with the
 * PortSip SDK, reporting connection status to observers. Static methods read and write account
 * rows (upsert, soft removal, avatar blob, voicemail count) and keep the default account in a
 * volatile static cache, which saving or updating a default account clears so the next lookup
 * re-queries. The singleton holds the push token, server info, capabilities and status. register
 * reads the cached default account, checks permissions and SDK readiness, and registers the user.
 * It then stores an instance id, sets presence timing, rebuilds the push headers through
 * enablePBXPush, registers with the server and sets call forwarding. Status changes go through
 * updateStatus, which passes the status message to Observable observers.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import app.net.ComponentRegistry;
import app.net.FlaggedBase;
import app.phone.model.InstanceIdHelper;
import app.net.SipUriParser;
import app.net.StringUtils;

import app.phone.model.CursorUtils;
import app.phone.model.DeviceInfo;
import app.phone.model.PermissionUtils;
import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.database.DatabaseManager;
import com.portsip.PortSipSdk;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Observable;
import java.util.Random;

/**
 * One instance is created eagerly, and the constructor is private, so getInstance is the only way
 * to reach the shared status and push state.
 */
public class AccountManager extends Observable {

    static final int LOCAL_PORT_RANGE = 7000;
    /**
     * The value falls in the range 8000 to 14999 because nextInt(7000) returns 0 to 6999. It is
     * drawn again on an unregister with reason 10 and after the group of registerUser error codes
     * in register.
     */
    static int localPort = new Random().nextInt(LOCAL_PORT_RANGE) + 8000;
    static AccountManager instance = new AccountManager();

    /**
     * In register, an ASCII display name longer than this is cut to its first 60 characters before
     * it is passed to registerUser.
     */
    final int maxNameLength = 60;


    /**
     * register sets this to 0 once registerUser succeeds and adds 2 for each error in the group
     * that picks a new local port.
     */
    int retryCount = 0;

    /**
     * Empty until setPushInfo supplies a token. enablePBXPush resets an empty or null token to ""
     * so the header never contains the text null.
     */
    String pushToken = "";
    String pushPlatform = "android";

    /**
     * Push is allowed only when do-not-disturb is off, and the same flag goes to the call manager.
     * The row is then written with statusChanged true, so the presence columns are saved as well.
     */
    public void applyAccount(Context context, Account account) {
        boolean doNotDisturb = account.isDoNotDisturb();
        enablePBXPush(context, !doNotDisturb);
        SipCallManager callManager = SipCallManager.getInstance();
        callManager.applyDoNotDisturb(doNotDisturb);
        updateAccount(context, account, true);
    }

    /**
     * The method first clears the SDK's added headers and then adds every header again, so each
     * call replaces the whole set. MESSAGE requests carry the stored instance id, and REGISTER
     * requests carry the push descriptor.
     */
    public void enablePBXPush(Context context, boolean enablePush) {
        PortSipSdk sdk = SipSdkFactory.getSdk();
        sdk.clearAddedSipMessageHeaders();
        // The id is read from the same preference key that register fills. register stores it
        // before it calls this method, so after the first registration the value is not null.
        sdk.addSipMessageHeader(-1, "MESSAGE", 1, "X-Instance-Id", PreferenceStore.getInstance().getString(context,
            "fdhgfh", null));
        PortApplication.getLogger().info("FirebaseMessaging", "enablePBXPush:pushtoken" + pushToken);
        String pushMessage = null;
        boolean allowPush = enablePush;
        String packageName = context.getPackageName();
        // without a push token the server must not rely on push delivery
        if (TextUtils.isEmpty(pushToken)) {
            allowPush = false;
            pushToken = "";
        }

        // Only this package name is remapped for the app-id field. Any other package name is sent
        // unchanged.
        if (packageName.equals("com.ellazo")) {
            packageName = "com.portsip.ellazo";
        }

        // Example with no token:
        // "device-os=android;device-uid=;allow-call-push=false;allow-message-push=false;app-id=com.portsip.ellazo".
        // Call and message push always share the same flag.
        pushMessage = "device-os=" + pushPlatform + ";device-uid=" + pushToken + ";allow-call-push="
            + allowPush + ";allow-message-push=" + allowPush + ";app-id=" +
            packageName;
        PortApplication.getLogger().info("FirebaseMessaging", "pushMessage:" + pushMessage);
        // The same descriptor is added under two header names, so the server receives both
        // spellings.
        sdk.addSipMessageHeader(-1, "REGISTER", 1, "x-p-push", pushMessage);
        sdk.addSipMessageHeader(-1, "REGISTER", 1, "X-Push", pushMessage);
    }

    /**
     * Filled lazily by getDefaultAccount and reset to null by saveAccount or updateAccount when
     * they write a default account. It is volatile so a reset on one thread is seen by the others.
     */
    static volatile Account defaultAccount;

    String sdkVersion;
    String serverInfo;
    String capabilities = "";
    String statusMessage;
    volatile int statusCode;
    int reasonCode = 10;

    /**
     * Stamped at the start of register and refresh.
     */
    long lastUpdateTime = System.currentTimeMillis();

    private AccountManager() {
    }

    /**
     * Works as an upsert keyed on username and domain. If a row matches, its id is copied and
     * updateAccount writes with statusChanged false, so the presence columns are left alone. If no
     * row matches, a new row is inserted and the id is taken from the returned URI. A null
     * account, or any exception during the write, returns false.
     */
    public static boolean saveAccount(Context context, Account account) {
        if (account == null) {
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = account.toContentValues();

        Account existsAccount = null;

        String selection = "name=? AND domain=? ";
        String[] selectionArgs = new String[]{account.getUsername(),
            account.getDomain()};

        Cursor cursor = CursorUtils.query(cr,
            DatabaseManager.AccountColumns.CONTENT_URI, null, selection,
            selectionArgs, null);
        if (CursorUtils.moveToFirst(cursor)) {
            existsAccount = Account.fromCursor(cursor);
        }
        CursorUtils.close(cursor);

        try {
            if (existsAccount != null) {
                account.setId(existsAccount.getId());
                // updateAccount also writes removed=0, so saving an account that markRemoved had
                // flagged makes it active again.
                AccountManager.updateAccount(context, account, false);
            } else {
                Uri uri = cr
                    .insert(DatabaseManager.AccountColumns.CONTENT_URI,
                        values);
                // The provider returns the row id as a long, and it is cast to int to match
                // Account's id type.
                long id = ContentUris.parseId(uri);
                account.setId((int) id);
            }

            // Clearing the cache makes the next getDefaultAccount call reload the row, including
            // the fields just written.
            if (account.isDefault() && defaultAccount != null) {
                defaultAccount = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An id of -1 means the account was never stored, so the method returns false without writing.
     * statusChanged adds the presence code and note to the written columns.
     */
    public static boolean updateAccount(final Context context, Account account, boolean statusChanged) {
        if (account == null || account.getId() == -1) {
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = account.toContentValues();
        values.put("removed", 0);
        if (statusChanged) {
            values.put("presence", account.getStatusCode());
            values.put("presence_status", account.getStatusNote());
        }

        try {
            Uri uri = ContentUris.withAppendedId(
                DatabaseManager.AccountColumns.CONTENT_URI, account.getId());
            cr.update(uri, values, null, null);

            if (account.isDefault() && defaultAccount != null) {
                defaultAccount = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Performs a soft delete: the row stays, the password is blanked and the removed flag is set
     * to 1. For an id of -1 nothing is written and the method still returns true.
     */
    public static boolean markRemoved(Context context, Account account) {
        ContentResolver cr = context.getContentResolver();
        if (account.getId() != -1) {
            Uri uri = ContentUris.withAppendedId(
                DatabaseManager.AccountColumns.CONTENT_URI, account.getId());

            try {
                ContentValues values = new ContentValues();
                values.put("pwd", "");
                values.put("removed", 1);
                cr.update(uri, values, null, null);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes only the mailcount column. Unlike the other writers, this method does not catch
     * exceptions from the provider.
     */
    public static void updateVoicemailCount(Context context, long id, int newValue) {
        Uri uri = ContentUris.withAppendedId(
            DatabaseManager.AccountColumns.CONTENT_URI, id);
        ContentValues values = new ContentValues(1);
        values.put("mailcount", newValue);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Uses the same name-and-domain selection as saveAccount and returns the first match, or null
     * if there is none.
     */
    public static Account findAccount(Context context, String name, String domain) {
        Account result = null;
        ContentResolver cr = context.getContentResolver();

        String selection = "name=? AND domain=? ";
        String[] selectionArgs = new String[]{name, domain};

        Cursor cursor = CursorUtils.query(cr,
            DatabaseManager.AccountColumns.CONTENT_URI, null, selection,
            selectionArgs, null);
        if (CursorUtils.moveToFirst(cursor)) {
            result = Account.fromCursor(cursor);
        }
        CursorUtils.close(cursor);
        return result;
    }

    /**
     * Rows are scanned until the first non-null blob is found and decoded. The result is null if
     * no row matches, the blob is null, or BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getAvatar(Context context, int accountId) {
        Bitmap result = null;
        ContentResolver cr = context.getContentResolver();
        String selection = "_id = " + accountId;

        Cursor cursor = CursorUtils.query(cr,
            DatabaseManager.AccountColumns.CONTENT_URI, new String[]{
                "avatar"}, selection, null,
            null);
        while (CursorUtils.moveToNext(cursor)) {
            byte[] data = cursor.getBlob(CursorUtils.getColumnIndex(cursor, "avatar"));
            if (data != null) {
                result = BitmapFactory.decodeByteArray(data, 0, data.length,
                    null);
                break;
            }
        }

        CursorUtils.close(cursor);
        return result;
    }

    /**
     * The bitmap is stored as JPEG at quality 100. A null avatar writes a null blob, which clears
     * the column.
     */
    public static void setAvatar(Context context, int accountId, Bitmap avatar) {
        byte[] data = null;
        ContentResolver cr = context.getContentResolver();
        if (avatar != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            avatar.compress(Bitmap.CompressFormat.JPEG, 100, os);
            data = os.toByteArray();
        }
        ContentValues values = new ContentValues();
        values.put("avatar", data);
        cr.update(ContentUris.withAppendedId(
            DatabaseManager.AccountColumns.CONTENT_URI, accountId), values,
            null, null);
    }

    /**
     * Returns the first row of the other accounts table with active=1, or null if there is none.
     */
    public static DeviceInfo getActiveDevice(Context context) {
        DeviceInfo device = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = CursorUtils.query(cr,
            DatabaseManager.TpAccountColumns.CONTENT_URI, null, "active=1",
            null, null);
        if (CursorUtils.moveToFirst(cursor)) {
            device = DeviceInfo.fromCursor(cursor);
        }
        CursorUtils.close(cursor);
        return device;
    }

    /**
     * The provider is queried only when the cache is empty and a context is given; a null context
     * returns whatever is cached. If no row matches, the cache stays null and every later call
     * queries again.
     */
    public static Account getDefaultAccount(Context context) {
        if (defaultAccount == null && context != null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = CursorUtils.query(cr,
                DatabaseManager.AccountColumns.CONTENT_URI, null, "defaul=1",
                null, null);
            if (CursorUtils.moveToFirst(cursor)) {
                defaultAccount = Account.fromCursor(cursor);
            }
            CursorUtils.close(cursor);
        }
        return defaultAccount;
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Unlike updateStatus, this always notifies, even when the status code is unchanged.
     */
    public void setStatus(int statusCode, String message) {
        this.statusCode = statusCode;
        this.statusMessage = message;
        setChanged();
        notifyObservers(this.statusMessage);
    }

    /**
     * Public and not final, so setServerInfo parses against whatever value this holds at the time
     * of the call.
     */
    public static String versionPrefix = "- Call Manager ";

    /**
     * An empty serverInfo clears sdkVersion, and one exact server string maps to 12.0.0. Otherwise
     * the version is the text after the last prefix. For example, "XYZ - Call Manager 16.2.1" has
     * the prefix at index 3, so start is 18 and the version is "16.2.1". If the prefix is missing,
     * sits at index 0, or ends the string, sdkVersion keeps its previous value.
     */
    public void setServerInfo(String serverInfo, String capabilities) {
        this.serverInfo = serverInfo;
        this.capabilities = capabilities;
        if (!TextUtils.isEmpty(serverInfo)) {
            if ("Oncall UCaaS - 18.0.5".equalsIgnoreCase(serverInfo)) {
                this.sdkVersion = "12.0.0";
            } else {
                // the version follows the last occurrence of the prefix
                int index = serverInfo.lastIndexOf(versionPrefix);
                int start = index + versionPrefix.length();
                if (index > 0 && serverInfo.length() > start) {
                    this.sdkVersion = serverInfo.substring(start);
                }
            }
        } else {
            this.sdkVersion = null;
        }
    }

    /**
     * A null or empty platform falls back to android. The token is stored as given, and
     * hasPushToken treats null the same as empty.
     */
    public void setPushInfo(String pushToken, String platform) {
        this.pushToken = pushToken;
        this.pushPlatform = TextUtils.isEmpty(platform) ? "android" : platform;
    }

    /**
     * Returns true if the capabilities string contains the text true anywhere. Otherwise it parses
     * the PBX version from serverInfo. For example, "PortSIP PBX 9.1" becomes "9.1", is split to
     * "9", and 9 >= 9 gives true, while "8.5" gives false. Text that is not numeric raises
     * NumberFormatException, which is swallowed, and the result is false.
     */
    public boolean supportsFeature() {
        boolean support = false;
        if (!TextUtils.isEmpty(capabilities)) {
            support = capabilities.contains("true");
        }
        if (support) {
            return support;
        }
        if (!TextUtils.isEmpty(serverInfo)
            && serverInfo.contains("PortSIP PBX ")) {
            String version = serverInfo.replace("PortSIP PBX ", "");
            try {
                if (version != null) {
                    String[] values = version.split("\\.");
                    if (values.length > 0) {
                        version = values[0];
                    }
                }
                support = Float.parseFloat(version) >= 9;
            } catch (NumberFormatException e) {
            }
        }
        return support;
    }

    /**
     * With reason 10, a new local port is drawn and push-disabled headers are added before the
     * server unregister. Every path sets status 0 with the given reason and notifies observers,
     * prompts the contact sync component if one is registered, unregisters with a 3000 argument
     * and finally calls runner.onUnregistered.
     */
    public void unregister(Context context, StartupHelper runner, int reason) {
        PortSipSdk sdk = SipSdkFactory.getSdk();
        if (reason == 10) {
            localPort = new Random().nextInt(LOCAL_PORT_RANGE) + 8000;

            enablePBXPush(context, false);
        }

        PortApplication.getLogger().debug("portAudioSDk", "unregister " + reason);
        updateStatus(0, reason, null, true);
        FlaggedBase base = ComponentRegistry.getContactSync();
        if (base != null) {
            base.onUpdate();
        }
        sdk.unRegisterServer(3000);
        runner.onUnregistered();
    }

    /**
     * Returns 0 only when both registerUser and registerServer succeed. Every failure, whether
     * permissions, no enabled default account, SDK not ready, offline or a nonzero SDK result,
     * returns -60025 after setting status 0 with its reason code.
     */
    public long register(Context context, SipCallManager callManager) {
        lastUpdateTime = System.currentTimeMillis();
        Account account = getDefaultAccount(context);
        SipSdkFactory sdk = SipSdkFactory.getSdk();
        boolean permitted = PermissionUtils.checkPermissions(context);
        if (!permitted) {
            updateStatus(0, 5,
                context
                    .getString(R.string.permission_help_content),
                true);
            return -60025L;
        }

        if (account == null || !account.isEnabled()) {
            updateStatus(0, 1,
                null, true);
            return -60025L;
        }
        if (!sdk.isReady()) {
            updateStatus(0, 3, null,
                true);
            return -60025L;
        }
        // Status 2 is set before any network work, so observers see the attempt begin.
        updateStatus(2, 0, null, true);

        String registrar = account.getDomain();
        String outboundProxy = account.getOutboundProxy();

        int port = account.getPort();

        URL registrarUrl = null;
        // A registrar that is not a SIP address is tried as an HTTP URL. For example, a URL with
        // host h and port 5080, an account port of 5060 and no outbound proxy gives registrar h,
        // port 5080 and outbound proxy h. When an outbound proxy is set, the account port is kept.
        if (!StringUtils.isSipAddress(registrar)) {
            registrarUrl = SipUriParser.toHttpUrl(registrar);
        }
        if (registrarUrl != null) {
            registrar = registrarUrl.getHost();
            if (!TextUtils.isEmpty(outboundProxy)) {
                port = account.getPort();
            } else {
                if (port == 5060 || port < 0) {
                    port = registrarUrl.getPort();
                    if (port == -1) {
                        // no port in the URL, use the SIP default
                        port = 5060;
                    }
                }
                outboundProxy = registrar;
            }
        }
        PreferenceStore prefs = PreferenceStore.getInstance();
        if (StartupHelper.getInstance().isOnline(prefs)) {
            String displayName = account.getDisplayName();
            // Non-ASCII names are never shortened, whatever their length.
            displayName = StringUtils.isAscii(displayName)
                && displayName.length() > maxNameLength ? displayName.substring(0,
                maxNameLength) : displayName;

            int result = callManager.registerUser(account.getUsername(), displayName,
                account.getAuthName(), account.getPassword(), registrar,
                outboundProxy, port, account.getStunServer(),
                account.getStunPort());

            // The id is generated once, stored, and reused on every later registration.
            String instanceId = prefs.getString(context,
                "fdhgfh", null);
            if (instanceId == null) {
                instanceId = InstanceIdHelper.generate(context);
                prefs.putString(context, "fdhgfh",
                    instanceId);
            }
            PortApplication.getLogger().info("INSTANCE_ID", "INSTANCE_ID" + instanceId);
            sdk.setInstanceId(instanceId);

            // Presence mode is 1 when the preference is true, otherwise 0. The preference defaults
            // come from app resources.
            int presenceMode = prefs.getBoolean(context,
                "tewqt",
                context.getResources().getBoolean(R.bool.presence_agent)) ? 1
                : 0;
            int subscribeTimeout = prefs.getInt(context,
                "yerye",
                context.getResources().getInteger(
                    R.integer.presence_pub_time));
            int publishTimeout = prefs.getInt(context,
                "wqet",
                context.getResources().getInteger(
                    R.integer.presence_sub_time));
            sdk.enableAutoCheckMwi(true);

            // The switch handles the registerUser result. In case 0, result is replaced by the
            // registerServer result.
            switch (result) {
                case 0:
                    sdk.setPresenceMode(presenceMode);
                    sdk.setDefaultSubscriptionTime(subscribeTimeout);
                    sdk.setDefaultPublicationTime(publishTimeout);
                    boolean enablePush = !account.isDoNotDisturb();
                    PortApplication.getLogger().debug("portAudioSDk", "register " + enablePush);

                    enablePBXPush(context, enablePush);
                    // The expiry comes from a preference, with 300 as the default.
                    result = sdk.registerServer(PreferenceStore.getInstance().getInt(context, "32u243fk",
                        300), 0);
                    // Reset after registerUser succeeds, whether or not registerServer then
                    // succeeds.
                    retryCount = 0;
                    if (result != 0) {
                        updateStatus(0, 0, context.getString(R.string.network_not_availabe), true);
                    }
                    PortApplication.getLogger().debug("portAudioSDk", "register " + result);
                    break;
                case -60001:
                    updateStatus(0, 3, null, true);
                    break;
                case -60099:
                case -60098:
                case -60097:
                case -60094:
                case -60093:
                case -60010:
                case -60009:
                case -60008:
                case -60007:
                    // pick another local port for the next attempt
                    localPort = new Random().nextInt(LOCAL_PORT_RANGE) + 8000;
                    updateStatus(0, 3, null, true);
                    // Raised by 2 for each error in this group.
                    retryCount += 2;
                    break;
                // For this code the user is removed from the SDK and the network message is shown.
                case -60095:
                    sdk.removeUser();
                    updateStatus(0, 0, context.getString(R.string.network_not_availabe), true);
                    break;
                case -60077:
                    // The raw result code is appended to the unknown-error message.
                    updateStatus(0, 10, context.getString(R.string.string_unknow_error) + result, true);
                    break;
                default:
                    break;
            }
            // Do-not-disturb and forwarding are applied to the SDK only after a successful
            // registration.
            if (result == 0) {
                sdk.setDoNotDisturb(account.isDoNotDisturb());
                int type = account.getForwardMode();
                String forwardTo = account.getForwardTo();

                // Types 1, 2 and 3 with a SIP URI or a simple user name enable forwarding. Types 1
                // and 2 (no answer, which the stack forwards when busy) pass true to
                // enableCallForward.
                if ((type == 1 || type == 2 || type == 3) && (SipUriParser
                    .isSipUri(forwardTo) || SipUriParser
                    .isSimpleUserName(forwardTo))) {
                    sdk.enableCallForward(type != 3, forwardTo);
                } else {
                    sdk.disableCallForward();
                }
            }
            if (result != 0) {
                return -60025L;
            }
            return result;
        }
        updateStatus(0, 0,
            context.getString(R.string.network_not_availabe),
            true);
        return -60025L;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public boolean hasPushToken() {
        return !TextUtils.isEmpty(pushToken);
    }

    /**
     * The message and reason are always stored. With notify true, the status code is updated and
     * observers are told only when the code changes. With notify false, the code is stored without
     * notifying. For example, at status 0, calling updateStatus(0, 5, msg, true) updates only the
     * message and reason.
     */
    public void updateStatus(int statusCode, int reasonCode, String message,
        boolean notify) {
        statusMessage = message;
        this.reasonCode = reasonCode;

        boolean statusUpdated = this.statusCode != statusCode;
        // observers are only told about a changed status code
        if (statusUpdated || !notify) {
            this.statusCode = statusCode;
            if (notify) {
                setChanged();
                notifyObservers(statusMessage);
            }
        }
    }

    /**
     * Forces a notification of the current message even when nothing changed.
     */
    public void notifyStatus() {
        setChanged();
        notifyObservers(statusMessage);
    }

    /**
     * For "16.2.1" this returns 16. A null or empty sdkVersion returns 0, and StringUtils.parseInt
     * is given 0 as its fallback argument.
     */
    public int getMajorVersion() {
        int version = 0;
        if (!TextUtils.isEmpty(sdkVersion)) {
            String[] values = sdkVersion.split("\\.");
            if (values.length > 0) {
                version = StringUtils.parseInt(values[0], 0);
            }
        }
        return version;
    }

    /**
     * For "16.2.1" this returns 2. A version with no dot returns 0.
     */
    public int getMinorVersion() {
        int version = 0;
        if (!TextUtils.isEmpty(sdkVersion)) {
            String[] values = sdkVersion.split("\\.");
            if (values.length > 1) {
                version = StringUtils.parseInt(values[1], 0);
            }
        }
        return version;
    }

    public boolean hasCapabilities() {
        return !TextUtils.isEmpty(capabilities);
    }

    public boolean hasCapabilityFlags() {
        return !TextUtils.isEmpty(capabilities);
    }

    /**
     * True from version 16.2 upward. For example, 16.1 gives false, while 16.2 and 17.0 give true.
     */
    public boolean isModernSdk() {
        return (getMajorVersion() > 16)
            || (getMajorVersion() == 16 && getMinorVersion() >= 2);
    }

    public boolean hasExtraCapabilities() {
        return !TextUtils.isEmpty(capabilities);
    }

    /**
     * Requires both server support, as decided by supportsFeature, and a stored push token.
     */
    public boolean canReceivePush() {
        return supportsFeature() && hasPushToken();
    }

    /**
     * Stamps lastUpdateTime before refreshing and returns the SDK result unchanged.
     */
    public long refresh(int expires) {
        PortSipSdk sdk = SipSdkFactory.getSdk();
        lastUpdateTime = System.currentTimeMillis();
        return sdk.refreshRegistration(expires);
    }

    /**
     * These keys and transport names are public static fields, not final, so an assignment
     * anywhere changes the value for every caller.
     */
    public static String extensionPasswordKey = "extension_password";

    public static String sipDomainKey = "sip_domain";
    public static String transportsKey = "transports";
    public static String voicemailNumberKey = "voicemail_number";
    public static String pbxPublicIpKey = "pbx_public_ip";
    public static String pbxPrivateIpKey = "pbx_private_ip";
    public static String webDomainKey = "web_domain";
    public static String outboundProxyKey = "outbound_proxy";

    /**
     * Transport names are stored as plain uppercase strings.
     */
    public static String udpTransport = "UDP";
    public static String tcpTransport = "TCP";
    public static String tlsTransport = "TLS";

    /**
     * The persistent variants add a PERS_ prefix to the UDP and TCP names.
     */
    public static String persUdpTransport = "PERS_UDP";
    public static String persTcpTransport = "PERS_TCP";

    public static String portKey = "port";
    public static String protocolKey = "protocol";
    public static String versionKey = "v";
    public static String nameKey = "name";
    public static String dnKey = "dn";
    public static String wdnKey = "wdn";
    public static String tsKey = "ts";
    public static String ipKey = "ip";
    public static String privateKey = "private";
    public static String extKey = "ext";
    public static String pwdKey = "pwd";
    public static String pnKey = "pn";

    /**
     * Holds the same text as portKey.
     */
    public static String portAlias = "port";

    public static String uriKey = "uri";
    public static String displayNameKey = "display_name";
    public static String extensionNumberKey = "extension_number";
}
