package com.ellazo.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ellazo.PortApplication;

import app.phone.model.PreferenceStore;

/**
 * What the start of the app and of a registration depend on: a network, and the auto-login
 * setting.
 */
public class StartupHelper {

    static final StartupHelper instance = new StartupHelper();

    public static StartupHelper getInstance() {
        return instance;
    }

    /**
     * The login screen is about to decide on auto-login: the splash has done its part.
     */
    public static void prepare() {
        PortApplication.getInstance().initialized = true;
    }

    /**
     * Auto-login needs the setting on and a network to register over.
     */
    public static boolean canAutoLogin(Context context, PreferenceStore prefs) {
        return prefs.getBoolean(context, "32498hffd", false) && instance.isOnline(prefs);
    }

    public boolean isOnline(PreferenceStore prefs) {
        ConnectivityManager cm = (ConnectivityManager) PortApplication.getAppContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The account is unregistered: the next start begins with the splash again.
     */
    public void onUnregistered() {
        PortApplication.getInstance().initialized = false;
    }
}
