package app.net;

import android.content.Context;

/**
 * mode 16 selects the Pbx and Extension variants; every other value gets the defaults.
 */
public class ComponentRegistry {
    public static int mode;

    /**
     * Stops the sender and runner, then resets token expiry. The context is used only to look up
     * the token manager.
     */
    public static void shutdownAll(Context context) {
        AbstractSender outbound = getPrimarySender();
        if (outbound != null) {
            outbound.stop();
        }
        FlaggedBase inbound = getPrimaryRunner();
        if (inbound != null) {
            inbound.stop();
        }
        TokenInterceptor authMgr = getSecondaryTask(context);
        if (authMgr != null) {
            authMgr.resetExpiry();
        }
    }

    public static FlaggedBase getPrimaryRunner() {
        return mode == 16 ? PbxContactSync.getInstance() : ContactManager.getInstance();
    }

    public static AbstractSender getPrimarySender() {
        return mode == 16 ? PbxExtensionSync2.getInstance() : PbxExtensionSync.getInstance();
    }

    /**
     * Only modes 12 and 16 have a handler; every other mode gets null.
     */
    public static RecordListener getSecondaryHandler() {
        return mode == 12 ? OfflineMessageSync.getInstance() : mode == 16 ? ChatSync.getInstance() : null;
    }

    public static TokenInterceptor getSecondaryTask(Context context) {
        return mode == 16 ? ExtensionTokenManager.getInstance(context) : TokenManager.getInstance(context);
    }

    /**
     * Returns null for every mode other than 12 and 16.
     */
    public static ContactCommand createFactory() {
        ContactCommand factory = null;
        if (mode == 12) {
            factory = new EmptyExtensionHandler();
        } else if (mode == 16) {
            factory = new FeatureCodeSync();
        }
        return factory;
    }

    public static void setMode(int mode) {
        ComponentRegistry.mode = mode;
    }
}
