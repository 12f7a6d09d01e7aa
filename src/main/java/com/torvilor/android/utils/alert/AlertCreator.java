/*
 * Turns an AlertModel into an AlertDialog, shows it, then restyles the shown dialog.
 * createAndShowAlert fills a builder with the model's title, message and dismiss listener, and
 * with whichever of the three buttons the model sets. It then hands the builder to showAlert,
 * which posts creation, showing and styling to the main looper. Styling runs after show() so the
 * lookups search the displayed dialog, and every looked-up view is null-checked, so a missing view
 * just keeps its theme style.
 */
package com.torvilor.android.utils.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppTypeface;

public class AlertCreator {
    private static final String TAG = AlertCreator.class.getSimpleName();

    private AlertModel alertModel;

    public AlertCreator(AlertModel alertModel) {
        this.alertModel = alertModel;
    }

    /**
     * Logs and returns without showing anything when the activity or the model is null. A button
     * with null text gets the ok string if it is positive and the cancel string otherwise. A null
     * listener becomes one that cancels the dialog, so the button still closes it.
     */
    public void createAndShowAlert(final Activity context) {
        if (context == null || alertModel == null) {
            Log.d(TAG, "Context: " + context + " AlertModel: " + alertModel);
            return;
        }
        // Alert Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(alertModel.getTitle())
                .setMessage(alertModel.getMessage())
                .setOnDismissListener(alertModel.getOnDismissListener());

        if (alertModel.getPositiveButton() != null) {
            AlertButton button = alertModel.getPositiveButton();
            String buttonText = button.getButtonText() != null ? button.getButtonText() : context.getResources().getString(R.string.activity_ok);
            DialogInterface.OnClickListener buttonClickListener = button.getButtonClickListener() != null ? button.getButtonClickListener() : (dialog, which) -> dialog.cancel();
            builder.setPositiveButton(buttonText, buttonClickListener);
        }

        if (alertModel.getNegativeButton() != null) {
            AlertButton button = alertModel.getNegativeButton();
            String buttonText = button.getButtonText() != null ? button.getButtonText() : context.getResources().getString(R.string.activity_cancel);
            DialogInterface.OnClickListener buttonClickListener = button.getButtonClickListener() != null ? button.getButtonClickListener() : (dialog, which) -> dialog.cancel();
            builder.setNegativeButton(buttonText, buttonClickListener);
        }

        // The neutral button also falls back to the cancel label, the same as the negative one.
        if (alertModel.getNeutralButton() != null) {
            AlertButton button = alertModel.getNeutralButton();
            String buttonText = button.getButtonText() != null ? button.getButtonText() : context.getResources().getString(R.string.activity_cancel);
            DialogInterface.OnClickListener buttonClickListener = button.getButtonClickListener() != null ? button.getButtonClickListener() : (dialog, which) -> dialog.cancel();
            builder.setNeutralButton(buttonText, buttonClickListener);
        }
        // Show Alert
        showAlert(builder, context);
    }

    /**
     * Posting to the main looper lets callers on other threads use this method. The cancelable
     * flags and button colors are read from the model only when the runnable runs, so model
     * changes made before then still apply.
     */
    private void showAlert(AlertDialog.Builder builder, Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> { // Show the dialog on the main thread
            AlertDialog dialog = builder.create();
            dialog.setCancelable(alertModel.isCancelable());
            dialog.setCanceledOnTouchOutside(alertModel.isCancelableOnTouchOutside());
            dialog.show();
            // Message
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTypeface(AppTypeface.REGULAR);
            }
            // Title
            TextView titleView = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
            if (titleView != null) {
                titleView.setTypeface(AppTypeface.REGULAR);
                titleView.setTextColor(activity.getResources().getColor(R.color.arlo_green));

            }
            View titleDivider = dialog.findViewById(dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android"));
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(activity.getResources().getColor(R.color.arlo_green));
            }
            // Neutral and positive buttons take the model's color when it is set and the green
            // resource otherwise; the negative button only gets the typeface and keeps the theme's
            // text color.
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTypeface(AppTypeface.REGULAR);
                neutralButton.setTextColor(alertModel.getNeutralButtonColor() != null ? alertModel.getNeutralButtonColor() : activity.getResources().getColor(R.color.arlo_green));
            }
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTypeface(AppTypeface.REGULAR);
            }
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(alertModel.getPositiveButtonColor() != null ? alertModel.getPositiveButtonColor() : activity.getResources().getColor(R.color.arlo_green));
                positiveButton.setTypeface(AppTypeface.REGULAR);
            }
        });
    }
}
