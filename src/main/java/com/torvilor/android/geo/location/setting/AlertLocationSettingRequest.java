/*
 * Asks the user, through an in-app dialog, to turn on location, and on confirmation opens the
 * system location source settings screen under the caller's request code. Both show overloads
 * build the same dialog through showAlert. They differ only in whether the Activity or the
 * Fragment starts the settings screen, which decides which component receives the result.
 */
package com.torvilor.android.geo.location.setting;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.torvilor.android.R;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;

public class AlertLocationSettingRequest extends LocationSettingRequest {

    @Override
    public void show(Activity activity, int requestCode) {
        showAlert(activity, () -> activity.startActivityForResult(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode));
    }

    @Override
    public void show(Fragment fragment, int requestCode) {
        showAlert(fragment.getActivity(), () -> fragment.startActivityForResult(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode));
    }

    /**
     * The positive button runs onConfirm, which starts the settings screen for a result. The
     * negative button has a null listener, so cancelling only closes the dialog and starts
     * nothing.
     */
    private void showAlert(Activity activity, Runnable onConfirm) {
        AlertModel alertModel = new AlertModel();
        alertModel.setMessage(activity.getString(R.string.geo_setup_location_disabled_pg_label_must_enable_location));
        alertModel.setPositiveButton(new AlertButton(activity.getString(R.string.geo_setup_location_address_dialog_label_open_settngs),
                (dialog, which) -> onConfirm.run()));
        alertModel.setNegativeButton(new AlertButton(activity.getString(R.string.activity_cancel), null));
        new AlertCreator(alertModel).createAndShowAlert(activity);
    }
}
