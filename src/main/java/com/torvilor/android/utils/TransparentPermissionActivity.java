/*
 * Shows a non-cancelable explanation dialog, then asks for READ_PHONE_STATE. Whatever the outcome,
 * it ends in initializeDependenciesAndFinish, which initialises device identifiers and push
 * services before closing. The static USED flag is set by start() before launch and again in
 * onCreate, and cleared in finish, so isUsed reports whether an instance is pending or open.
 */
package com.torvilor.android.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;

public class TransparentPermissionActivity extends RequestPermissionsCompatActivity {
    static final String TAG = "TransparentPermissionActivity";
    private static boolean USED;
    /**
     * Guards against a second tap on OK starting another permission request.
     */
    private boolean isPermissionRequested = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        USED = true;
        // The dialog is skipped below API 23, where permissions are granted at install, and when
        // the permission is already granted. It is also skipped when the permission was asked
        // before and no rationale is due, meaning the user chose not to be asked again. The
        // first-request flag is needed because the rationale check is also false before the first
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                || !PermissionsDialogUtils.isFirstPermissionRequest(Manifest.permission.READ_PHONE_STATE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            //If permission is granted or need not rationale
            initializeDependenciesAndFinish();
        } else {

            AlertModel model = new AlertModel();
            model.setTitle(getString(R.string.arlo_app_notification_permission_dialog_title));
            model.setMessage(getString(R.string.arlo_app_notification_permission_text));
            // Neither back nor outside taps dismiss the dialog, so OK is the only way forward.
            model.setCancelable(false);
            model.setCancelableOnTouchOutside(false);

            TransparentPermissionActivity activity = this;
            model.setPositiveButton(new AlertButton(getString(R.string.activity_ok), (dialog, which) -> {
                if (isPermissionRequested)
                    return;

                activity.requestPermissions(null, new OnPermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        Log.d(TAG, "Permission granted: " + Manifest.permission.READ_PHONE_STATE);
                        activity.initializeDependenciesAndFinish();
                    }

                    @Override
                    public void onPermissionsDenied() {
                        boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
                        // No rationale after a denial means further requests won't show the system
                        // prompt, so recording this makes later launches skip the dialog.
                        if (!showRationale) {
                            PermissionsDialogUtils.setFirstPermissionRequest(Manifest.permission.READ_PHONE_STATE, false);
                        }
                        Log.d(TAG, "Permission denied: " + Manifest.permission.READ_PHONE_STATE
                                + " Show rationale: " + showRationale);
                        activity.initializeDependenciesAndFinish();
                    }
                }, new String[]{Manifest.permission.READ_PHONE_STATE});

                activity.isPermissionRequested = true;
            }));
            AlertCreator alert = new AlertCreator(model);
            alert.createAndShowAlert(this);

        }

    }

    /**
     * Runs on every path, whether the permission was granted or not.
     */
    final void initializeDependenciesAndFinish() {
        DeviceIdentifierUtils.init(this);
        AppSingleton.getInstance().initializePushServices();
        finish();
    }

    @Override
    public void finish() {
        USED = false;
        super.finish();
    }

    public static void start() {
        USED = true;
        Intent intent = new Intent(AppSingleton.getInstance().getApplicationContext(), TransparentPermissionActivity.class);
        // The new-task flag is required because the activity is started from the application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppSingleton.getInstance().startActivity(intent);
    }

    public static boolean isUsed() {
        return USED;
    }

    @Override
    protected boolean isScreenOrientationShouldBeRequested() {
        return false;
    }
}
