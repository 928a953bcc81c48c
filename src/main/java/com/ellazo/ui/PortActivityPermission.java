/*
 * Checks and requests runtime permissions passed in by the static launch methods as intent extras.
 * onCreate reads the "dangerous" and "specials" lists and the "extra_force" flag, and each
 * onResume rechecks them. It finishes at once if all are granted, otherwise it shows a help dialog
 * whose settings button asks for the missing runtime permissions or opens overlay settings. In
 * force mode, onRequestPermissionsResult narrows the list to those still denied and shows the
 * dialog again. Otherwise it finishes with a result based on whether any were denied. The dialog
 * lives in the static activeDialog, which blocks a second copy and is cleared on destroy.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.phone.model.PermissionUtils;

import com.ellazo.R;
import com.ellazo.manager.PortSipService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PortActivityPermission extends AppCompatActivity {
    private String[] dangerousPermissions;
    private String[] specialPermissions;
    private boolean forceMode = false;
    HashMap<String, String> permissionDescriptions = new HashMap<>();
    boolean firstAttempt = true;

    /**
     * A null list counts as satisfied, so with both lists absent this returns true.
     */
    private boolean hasAllPermissions() {

        if (dangerousPermissions != null && !PermissionUtils.hasAll(this, dangerousPermissions)) {
            return false;
        }
        if (specialPermissions != null)
            for (String s : specialPermissions) {
                if (!PermissionUtils.isGranted(this, s)) {
                    return false;
                }
            }



        return true;
    }

    /**
     * Builds one line per permission: known ones map to a string resource and anything else
     * appears as its raw name. Example: {CAMERA, "x"} gives the camera text, a newline, then "x"
     * and a newline.
     */
    private String buildPermissionDescriptions(String[] permissions) {
        String desc = "";

        for (String s : permissions) {
            String permissionString = s;
            if (s.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                permissionString = getString(R.string.permission_camera_desc);
            } else if (s.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                permissionString = getString(R.string.permission_audio_desc);
            } else if (s.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionString = getString(R.string.permission_storage_desc);
            } else if (s.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
                permissionString = getString(R.string.permission_wcontact_desc);
            } else if (s.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                permissionString = getString(R.string.permission_rcontact_desc);
            } else if (s.equalsIgnoreCase(PermissionUtils.OVERLAY)) {
                permissionString = getString(R.string.special_permission_overlay_desc);
            } else if (s.equalsIgnoreCase(Manifest.permission.POST_NOTIFICATIONS)) {
                permissionString = getString(R.string.special_permission_notification);
            }
            desc += permissionString + "\n";
        }

        return desc;
    }

    /**
     * A true result is sent as RESULT_CANCELED and false as RESULT_FIRST_USER; this mapping is
     * what the launching activity receives.
     */
    private void finishWithResult(boolean result) {
        setResult(result ? RESULT_CANCELED : RESULT_FIRST_USER);
        finish();
    }

    /**
     * Keeps the input order and returns an empty array when all are granted, so callers test
     * length against 0.
     */
    private String[] filterDeniedPermissions(String[] permissions) {
        final List<String> ret = new ArrayList<>();

        for (int i = 0; i < permissions.length; ++i) {
            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, permissions[i])) {
                ret.add(permissions[i]);
            }
        }

        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Request code 0 is the one onRequestPermissionsResult handles in force mode. When all runtime
     * permissions are held, overlay settings open only if overlay is still missing; otherwise
     * nothing happens.
     */
    private void requestMissingPermissions(String[] permissions) {
        if (!PermissionUtils.hasAll(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 0);
        } else if (!PermissionUtils.isGranted(this, PermissionUtils.OVERLAY)) {
            PermissionUtils.openOverlaySettings(this);
        }
    }

    /**
     * Static, so it outlives one instance; a dialog left from an earlier instance stops a new one
     * from showing until it is cleared.
     */
    static AlertDialog activeDialog;

    private void showHelpDialog() {
        // Guards against stacking dialogs, since onResume and onRequestPermissionsResult can both
        // call this.
        if (activeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_help_title);
            builder.setMessage(
                    String.format(
                            getString(R.string.permission_help_content),
                            getString(R.string.app_name),
                            buildPermissionDescriptions(dangerousPermissions)));
            builder.setNegativeButton(forceMode ? R.string.permission_help_quit
                            : android.R.string.cancel,
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The negative button always reports RESULT_FIRST_USER; in
                                    // force mode it also stops PortSipService.
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                    if (forceMode) {
                                        Intent service = new
                                                Intent(PortActivityPermission.this, PortSipService.class);
                                        stopService(service);
                                    }
                                    activeDialog = null;
                                }
                            });

            builder.setPositiveButton(R.string.permission_help_setting, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    activeDialog = null;
                    String[] denied = filterDeniedPermissions(dangerousPermissions);
                    // The first tap asks for the runtime permissions. A later tap with some still
                    // denied goes to the overlay permission request with code 3345 instead.
                    if (denied.length > 0 && !firstAttempt) {
                        PermissionUtils.requestOverlayPermission(PortActivityPermission.this, 3345);
                        return;
                    }

                    firstAttempt = false;
                    requestMissingPermissions(dangerousPermissions);
                }
            });

            activeDialog = builder.create();
            activeDialog.show();
            // Not cancelable, so the user must leave through one of the two buttons.
            activeDialog.setCancelable(false);
        }
    }

    /**
     * Starts the permission check with the extended or the base permission set.
     */
    public static void launchPermissionCheck(Activity activity, int requestCode, boolean isForce) {
        // isForce only chooses the extended or the base set; both branches pass force as false, so
        // the activity runs in its non-force path.
        if (isForce) {
            launchPermissionRequest(activity, requestCode, PermissionUtils.extendedPermissions, null, false);
        } else {
            launchPermissionRequest(activity, requestCode, PermissionUtils.basePermissions, null, false);
        }
    }

    public static void launchPermissionRequest(Activity activity, int requestCode, String[] permissions, String[] specials, boolean force) {
        Intent intent = new Intent(activity, PortActivityPermission.class);
        // On Android 13 (TIRAMISU) and later, POST_NOTIFICATIONS is appended, so it is checked,
        // requested and described with the rest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<String> temp = new ArrayList<>();
            temp.addAll(Arrays.asList(permissions));
            temp.add(Manifest.permission.POST_NOTIFICATIONS);
            permissions = temp.toArray(new String[temp.size()]);
        }
        if (permissions != null) {
            intent.putExtra("dangerous", permissions);
        }
        if (specials != null) {
            intent.putExtra("specials", specials);
        }
        intent.putExtra("extra_force", force);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    /**
     * Launches only when base permissions are missing, and in force mode, so a denial loops back
     * to the help dialog.
     */
    public static void requestIfMissing(Activity activity, int requestCode) {
        if (!PermissionUtils.hasBasePermissions(activity)) {
            launchPermissionRequest(activity, requestCode, PermissionUtils.basePermissions, null, true);
        }
    }


    @Override
    public void onActivityResult(int req, int resultCode, Intent data) {
        super.onActivityResult(req, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            throw new RuntimeException("PermissionsActivity!");
        }

        // Either extra may be absent and read as null; hasAllPermissions skips a null list.
        dangerousPermissions = getIntent().getStringArrayExtra("dangerous");
        specialPermissions = getIntent().getStringArrayExtra("specials");
        forceMode = getIntent().getBooleanExtra("extra_force", false); //default is false
        setContentView(R.layout.activity_permissions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static dialog so a later instance can show its own.
        if (activeDialog != null)
            activeDialog.dismiss();
        activeDialog = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (forceMode) {
            if (requestCode == 0) {  //handle req Permissions
                // Only the permissions still denied are kept, so the next dialog lists just those.
                String[] permissionsNotGrant = filterDeniedPermissions(permissions);
                if (permissionsNotGrant.length > 0) {
                    dangerousPermissions = permissionsNotGrant;
                    showHelpDialog();
                } else {
                    // With all runtime permissions granted, the overlay is still required before
                    // finishing with true.
                    if (!PermissionUtils.isGranted(this, PermissionUtils.OVERLAY)) {
                        requestMissingPermissions(permissions);
                    } else finishWithResult(true);
                }
            } else {
                showHelpDialog();
            }
        } else {  //handle check permission
            // Outside force mode there is no retry: the activity ends as soon as results arrive.
            finishWithResult(filterDeniedPermissions(permissions).length == 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and again after returning from settings screens, so grants made
        // there are picked up here.
        if (!hasAllPermissions()) {
            showHelpDialog();
        } else {
            finishWithResult(true);
        }
    }


}
