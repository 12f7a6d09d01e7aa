/*
 * Walks the user through two confirmation alerts before a recording is donated, and calls the
 * listener only when both are accepted. start shows the first alert, whose positive button opens
 * the second. The second alert's positive button passes the stored recording to
 * onDonationApproved. Declining either alert just dismisses it, so the listener is not called.
 */
package com.torvilor.android.smartanalytics;

import android.content.Context;

import com.torvilor.android.R;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.Alert;

public class ArloSmartDonateDialogWizard {
    private RequestPermissionsCompatActivity activity;
    private DayRecordingItem dayRecordingItem;
    private OnDonationApprovedListener listener;

    /**
     * Receives the recording given to the constructor once the user accepts both alerts.
     */
    public interface OnDonationApprovedListener {
        void onDonationApproved(DayRecordingItem item);
    }

    public ArloSmartDonateDialogWizard(RequestPermissionsCompatActivity activity, DayRecordingItem dayRecordingItem, OnDonationApprovedListener listener) {
        this.activity = activity;
        this.dayRecordingItem = dayRecordingItem;
        this.listener = listener;
    }

    public void start() {
        new ConfirmDonateDialog(activity).show();
    }

    /**
     * First step, asking whether to donate; accepting dismisses it and opens InfoDonateDialog on
     * the same activity.
     */
    private class ConfirmDonateDialog extends Alert {
        private String title;
        private String message;
        ConfirmDonateDialog(Context context) {
            super(context, ALERT_TYPE.CONFIRM);
            title = context.getString(R.string.cam_dialog_tittle_help_make_arlo_smarter);
            message = context.getString(R.string.aarlo_smart_confirm_donating_video);
            setNegativeButtonText(context.getString(R.string.aactivity_no_thanks));
            setPositiveButtonText(context.getString(R.string.activity_yes));
        }
        void show(){
            show(title, message,
                    (dialog, which) -> {
                        dialog.dismiss();
                        new InfoDonateDialog(activity).show();
                    },
                    (dialog, which) -> dialog.dismiss());
        }

    }

    /**
     * Second step, whose OK button is the only path that reaches the listener; Cancel ends the
     * flow.
     */
    private class InfoDonateDialog extends Alert {
        private String title;
        private String message;
        InfoDonateDialog(Context context) {
            super(context, ALERT_TYPE.CONFIRM);
            title = context.getString(R.string.cam_dialog_tittle_help_make_arlo_smarter);
            message = context.getString(R.string.lib_recording_video_donate_dialog_title_you_are_donating);
            setNegativeButtonText(context.getString(R.string.activity_cancel));
            setPositiveButtonText(context.getString(R.string.activity_ok));
        }
        void show(){
            show(title, message,
                    (dialog, which) -> {
                        dialog.dismiss();
                        listener.onDonationApproved(dayRecordingItem);
                    },
                    (dialog, which) -> dialog.dismiss());
        }
    }

}
