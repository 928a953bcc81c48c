/*
 * Shows a one-button alert built from string resources; the OK button has no listener, so it only
 * closes the dialog.
 */
package app.phone.model;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static void showAlert(Context context, int titleRes, int messageRes) {
        new AlertDialog.Builder(context)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
