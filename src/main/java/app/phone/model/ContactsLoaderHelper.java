/*
 * Wraps LoaderManager's initLoader and restartLoader so that a screen that is already finishing
 * starts no cursor query; callers pass their own activity, its loader manager, and the usual id,
 * arguments and callbacks.
 */
package app.phone.model;

import android.app.Activity;
import android.app.LoaderManager;
import android.database.Cursor;
import android.os.Bundle;

/**
 * Starts the screens' cursor loaders; a finishing screen starts none.
 */
public class ContactsLoaderHelper {

    public static void initLoader(Activity activity, LoaderManager manager, int id, Bundle args,
                                  LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        // initLoader keeps an existing loader with this id and hands its cursor to the callbacks,
        // while restartLoader below drops that loader and queries again.
        if (!activity.isFinishing()) {
            manager.initLoader(id, args, callbacks);
        }
    }

    public static void restartLoader(Activity activity, LoaderManager manager, int id, Bundle args,
                                     LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        if (!activity.isFinishing()) {
            manager.restartLoader(id, args, callbacks);
        }
    }
}
