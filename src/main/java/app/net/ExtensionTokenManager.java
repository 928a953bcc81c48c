package app.net;

import android.content.Context;

/**
 * The PBX web token in mode 16: TokenManager's login, with a token of its own, so a change of mode
 * logs in afresh.
 */
public class ExtensionTokenManager extends TokenManager {
    private static ExtensionTokenManager instance;

    ExtensionTokenManager(Context context) {
        super(context);
    }

    public static synchronized ExtensionTokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExtensionTokenManager(context);
        }
        instance.context = context;
        return instance;
    }
}
