package app.phone.model;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The runtime permissions the app asks for, and the overlay permission, which is granted in the
 * system settings and named by the settings action.
 */
public class PermissionUtils {

    public static final String OVERLAY = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;

    /**
     * Needed to register and make audio calls.
     */
    public static final String[] basePermissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Video calls also need the camera.
     */
    public static final String[] extendedPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    public static final String[] REQUIRED_PERMISSIONS = basePermissions;

    public static boolean isGranted(Context context, String permission) {
        if (OVERLAY.equals(permission)) {
            return Settings.canDrawOverlays(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAll(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(Context context) {
        return hasAll(context, basePermissions);
    }

    public static boolean hasBasePermissions(Activity activity) {
        return hasAll(activity, basePermissions);
    }

    /**
     * An audio call needs the base permissions, a video call the extended ones.
     */
    public static boolean checkCallPermissions(Context context, boolean audioOnly) {
        return hasAll(context, audioOnly ? basePermissions : extendedPermissions);
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones and returns false.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions) {
        if (hasAll(activity, permissions)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, 0);
        return false;
    }

    /**
     * Asks from a fragment; when Android says the user should be told why, the rationale shows.
     */
    public static void requestPermission(Fragment fragment, String permission, String rationale, int requestCode) {
        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(fragment.getActivity(), rationale, Toast.LENGTH_LONG).show();
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    public static void openOverlaySettings(Activity activity) {
        requestOverlayPermission(activity, 0);
    }

    public static void requestOverlayPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(OVERLAY, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Tells the user which permission is missing and why.
     */
    public static void showPermissionTip(boolean longDuration, Activity activity, String message) {
        Toast.makeText(activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
