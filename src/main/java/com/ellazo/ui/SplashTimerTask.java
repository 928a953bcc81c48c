package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.manager.AccountManager;

/**
 * Ends the splash: the main screen when the account is logged in, else the login screen.
 */
public class SplashTimerTask implements Runnable {

    final Activity activity;

    public SplashTimerTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Class<?> next = AccountManager.getInstance().getStatusCode() == 1 ? PortActivityMain.class : PortActivityLogin.class;
        activity.startActivity(new Intent(activity, next));
        activity.finish();
    }
}
