package app.net;

import android.content.Context;

import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;

/**
 * mode 16 selects the Pbx and Extension variants; every other value gets the defaults.
 */
public class ComponentRegistry {
    public static int mode;

    /**
     * Stops the extension and contact syncs, then resets token expiry. The context is used only to
     * look up the token manager.
     */
    public static void shutdownAll(Context context) {
        AbstractSender outbound = getExtensionSync();
        if (outbound != null) {
            outbound.stop();
        }
        FlaggedBase inbound = getContactSync();
        if (inbound != null) {
            inbound.stop();
        }
        TokenInterceptor authMgr = getTokenInterceptor(context);
        if (authMgr != null) {
            authMgr.resetExpiry();
        }
    }

    public static FlaggedBase getContactSync() {
        return mode == 16 ? PbxContactSync.getInstance() : ContactManager.getInstance();
    }

    public static AbstractSender getExtensionSync() {
        return mode == 16 ? PbxExtensionSyncV16.getInstance() : PbxExtensionSync.getInstance();
    }

    /**
     * Only modes 12 and 16 have a handler; every other mode gets null.
     */
    public static RecordListener getMessageSync() {
        return mode == 12 ? OfflineMessageSync.getInstance() : mode == 16 ? ChatSync.getInstance() : null;
    }

    public static TokenInterceptor getTokenInterceptor(Context context) {
        return mode == 16 ? ExtensionTokenManager.getInstance(context) : TokenManager.getInstance(context);
    }

    /**
     * Returns null for every mode other than 12 and 16.
     */
    public static ContactCommand createFeatureCodeCommand() {
        ContactCommand command = null;
        if (mode == 12) {
            command = new EmptyExtensionHandler();
        } else if (mode == 16) {
            command = new FeatureCodeSync();
        }
        return command;
    }

    public static void setMode(int mode) {
        ComponentRegistry.mode = mode;
    }

    static final ExtensionPager extensionPager = new ExtensionPager();

    /**
     * After registration: the parts for the PBX's major version start. Contacts sync, the user's
     * avatar comes down onto the account, the extension list is loaded afresh page by page, the
     * message sessions are fetched and the feature codes are read onto the account.
     */
    public static void startAll(Context context, int majorVersion) {
        setMode(majorVersion);
        getContactSync().startSync(context, null);
        AvatarUploader.getInstance().load(context, "");
        AbstractSender sender = getExtensionSync();
        extensionPager.count = -1;
        sender.setListener(extensionPager);
        sender.reload(context, "");
        RecordListener handler = getMessageSync();
        if (handler != null) {
            // Every conversation, not only those with unread messages: after a log out emptied
            // the messages, each one syncs its history again.
            handler.onRecordChanged("ALL", 100, 0, null);
        }
        ContactCommand command = createFeatureCodeCommand();
        Account account = AccountManager.getDefaultAccount(context);
        if (command != null && account != null) {
            command.execute(account, context, new HashMap<String, String>());
        }
    }

    /**
     * The extension list on screen gets the extension refreshes; null when it is gone.
     */
    public static void setExtensionListener(RefreshListener listener) {
        extensionPager.view = listener;
    }

    /**
     * Pages the extension list in: a refresh that grew the account's table asks the sender for the
     * next page. Every refresh is passed on to the list on screen.
     */
    static class ExtensionPager implements RefreshListener {
        int count = -1;
        RefreshListener view;

        @Override
        public void onRefreshState(ApiUrls.ApiOperation type, RefreshState state) {
            RefreshListener listener = view;
            if (listener != null) {
                listener.onRefreshState(type, state);
            }
            if (type == ApiUrls.ApiOperation.PBX_EXTENSIONS && state == RefreshState.REFRESH_SUCCESS) {
                Context context = PortApplication.getAppContext();
                Account account = AccountManager.getDefaultAccount(context);
                if (account != null) {
                    int stored = MessageDatabase.countExtensions(context, account.getDomain(), "");
                    if (stored != count) {
                        count = stored;
                        getExtensionSync().load(context, "");
                    }
                }
            }
        }
    }
}
