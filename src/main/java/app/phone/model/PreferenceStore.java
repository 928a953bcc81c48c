/*
 * Reads and writes settings through one shared instance. Each call takes a Context and fetches the
 * default SharedPreferences again, so every context of the app sees the same values. Writes use
 * apply, which changes the value in memory at once and saves it to disk in the background.
 */
package app.phone.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, in the default shared preferences that the settings screen edits too.
 */
public class PreferenceStore {

    static final PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }

    SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The settings screen's lists store their numbers as text; both forms are read.
     */
    public int getInt(Context context, String key, int defaultValue) {
        // A value stored as text makes getInt throw ClassCastException; it is then parsed, so "5"
        // gives 5, while a missing or non-numeric string makes parseInt throw and the default is
        // returned.
        try {
            return prefs(context).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                return Integer.parseInt(prefs(context).getString(key, null));
            } catch (NumberFormatException ne) {
                return defaultValue;
            }
        }
    }
}
