package com.ellazo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.net.FileLogger;

import com.ellazo.manager.PresenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Application object: the shared logger and event tracker, the activities the screens register,
 * and whether any screen of the app is in the foreground.
 */
public class PortApplication extends Application implements Application.ActivityLifecycleCallbacks {

    static PortApplication instance;
    static FileLogger logger;
    static Tracker tracker = new Tracker();

    /**
     * Set once the splash has run in this process; later launches skip it.
     */
    public boolean initialized;

    final List<Activity> activities = new ArrayList<>();
    int startedActivities;

    /**
     * Events the sync code reports go to the log.
     */
    public static class Tracker {
        public void trackEvent(String category, String action) {
            getLogger().info(category, action);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        logger = new FileLogger(this, false, Log.VERBOSE);
        registerActivityLifecycleCallbacks(this);
        // Presence connects while the app is in the foreground and logged in.
        PresenceManager.getInstance().register(this);
    }

    public static PortApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static FileLogger getLogger() {
        return logger;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void log(String tag, String message) {
        logger.log(tag, message);
    }

    public void logDebug(String tag, String message) {
        logger.debug(tag, message);
    }

    public void logInfo(String tag, String message) {
        logger.info(tag, message);
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The call screen is gone: the screens registered while it was up come back as they were.
     */
    public void onCallsEnded() {
        log("PortApplication", "onCallsEnded " + activities.size());
    }

    /**
     * Closes every registered screen; used on log out.
     */
    public void shutdown() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The presence connection follows the app in and out of the foreground.
        if (startedActivities++ == 0) {
            sendBroadcast(new Intent("com.ellazo.action.APPSTATUS").setPackage(getPackageName()));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            sendBroadcast(new Intent("com.ellazo.action.APPSTATUS").setPackage(getPackageName()));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
