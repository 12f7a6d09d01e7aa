/*
 * Shows app dialogs on the main thread. For WARNING, ERROR and FAILURE, the two-argument show
 * hands the title and message to VuezoneModel.reportUIError instead of building a dialog. The
 * constructor fills a static map of default button labels, and setters store labels, colors,
 * custom listeners and cancel flags on the instance. Each show overload builds an
 * AlertDialog.Builder with the labels read at that moment. It then calls showOnUI, which posts a
 * task that creates the dialog and applies the flags, listeners, typeface and colors. Call setters
 * before show: labels are read when show runs, and everything else when the posted task runs.
 */
package com.torvilor.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvilor.android.R;

import java.util.HashMap;

public class Alert {

    /**
     * Full class name, used as the tag for every log line here.
     */
    private static final String TAG_LOG = Alert.class.getName();
    /**
     * Shared by all instances and filled only once, from the first Alert's context that needs them,
     * so later Alerts reuse those strings and they are never reloaded.
     */
    private static HashMap<ALERT_TYPE, String> mapButtonText = null;

    /**
     * WARNING, ERROR and FAILURE are the report types: the constructor accepts a null context for
     * them, and the two-argument show reports them without a dialog. Only CONFIRM adds a negative
     * button in the overloads that take listeners.
     */
    public enum ALERT_TYPE { INFO, WARNING, ERROR, FAILURE, CONFIRM}

    private ALERT_TYPE type;
    private String negativeButtonText;
    private String neutralButtonText;
    /**
     * A null label falls back to the type's entry in mapButtonText, except in the three-button
     * show, where the positive label is used exactly as set.
     */
    private String positiveButtonText;

    /**
     * Color ints passed straight to Button.setTextColor, not resource ids; null means the
     * R.color.arlo_green resource is used.
     */
    private Integer neutralButtonColor;
    private Integer positiveButtonColor;

    private Context context;

    /**
     * These View listeners replace the button's own click handler after show. The DialogInterface
     * listener given to show is then not called for that button, and the button no longer closes
     * the dialog by itself.
     */
    private View.OnClickListener customOnNeutralClickListener = null;
    private View.OnClickListener customOnPositiveClickListener = null;
    private DialogInterface.OnKeyListener customOnKeyListener = null;
    private DialogInterface.OnDismissListener customOnDismissListener = null;
    private DialogInterface.OnCancelListener customOnCancelListener = null;

    /**
     * Copied onto the dialog in showOnUI. While true, the back key, or a touch outside the dialog,
     * cancels it.
     */
    private boolean isCancelable = true;
    private boolean isCancelableOnTouchOutside = true;

    /**
     * ERROR and FAILURE map to R.string.alarm_failure; INFO, WARNING and CONFIRM map to
     * R.string.activity_ok. Reads resources through context, so context must be non-null here.
     */
    private void init() {
        mapButtonText = new HashMap<>(ALERT_TYPE.values().length);
        mapButtonText.put(ALERT_TYPE.INFO, context.getResources().getString(R.string.activity_ok));
        mapButtonText.put(ALERT_TYPE.WARNING, context.getResources().getString(R.string.activity_ok));
        mapButtonText.put(ALERT_TYPE.ERROR, context.getResources().getString(R.string.alarm_failure));
        mapButtonText.put(ALERT_TYPE.FAILURE, context.getResources().getString(R.string.alarm_failure));
        mapButtonText.put(ALERT_TYPE.CONFIRM, context.getResources().getString(R.string.activity_ok));
    }

    /**
     * For a report type the constructor never touches context, so null is accepted. For INFO or
     * CONFIRM a null context throws, and the label map is loaded if no earlier Alert has filled
     * it.
     */
    public Alert(final Context context, final ALERT_TYPE type) {
        super();
        this.type = type;
        this.context = context;

        if (type == ALERT_TYPE.WARNING || type == ALERT_TYPE.ERROR || type == ALERT_TYPE.FAILURE) {
            // Reported through VuezoneModel, no dialog resources needed
        } else if (context == null) {
            throw new NullPointerException("Context can't be null for Alarm");
        } else {
            if (mapButtonText == null) {
                init();
            }
        }
    }

    /**
     * For report types, title and msg must be non-null because toString() is called on both.
     * Otherwise the single button uses positiveButtonText if set, or the type's default, e.g. INFO
     * gives activity_ok and ERROR gives alarm_failure.
     */
    public void show(final CharSequence title, final CharSequence msg) {
        // Report path: title.toString() and msg.toString() are passed on, and no dialog or
        // main-thread post happens.
        if (type == ALERT_TYPE.WARNING || type == ALERT_TYPE.ERROR || type == ALERT_TYPE.FAILURE) {
            VuezoneModel.reportUIError(title.toString(), msg.toString());

        } else {
            AlertDialog.Builder  builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(msg);
            // The single button just cancels, which triggers any cancel listener set through
            // setCustomOnCancelListener.
            builder.setPositiveButton(
                    (positiveButtonText != null)? positiveButtonText : mapButtonText.get(type),
                    (dialog, whichButton) -> {
                        dialog.cancel();
                    });

            showOnUI(builder, msg);
        }
    }

    /**
     * Always builds a dialog, whatever the type, and loads the label map itself if it is still
     * empty, so a context is required even for report types. The title is skipped when null. Each
     * null listener is replaced by one that cancels the dialog.
     */
    public void show(final CharSequence title, final CharSequence msg, final DialogInterface.OnClickListener onPositiveClickListener, final DialogInterface.OnClickListener onNegativeClickListener) {

        AlertDialog.Builder  builder = new AlertDialog.Builder(context);
        if (mapButtonText == null) {
            init();
        }

        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg)
                .setPositiveButton( (positiveButtonText != null)? positiveButtonText : mapButtonText.get(type),
                        (onPositiveClickListener == null)?
                            (dialog, whichButton) -> {
                                dialog.cancel();
                            } : onPositiveClickListener
                    );

        // Only CONFIRM gets a second button. Its label is negativeButtonText, or
        // R.string.activity_cancel when that is null.
        if (type == ALERT_TYPE.CONFIRM) {
            builder.setNegativeButton(
                    (negativeButtonText != null)? negativeButtonText : context.getResources().getString(R.string.activity_cancel),
                    (onNegativeClickListener == null)? (DialogInterface.OnClickListener) (dialog, whichButton) -> {
                        dialog.cancel();
                    } : onNegativeClickListener);
        }
        showOnUI(builder, msg);
    }

    /**
     * Three-button form. The neutral label defaults to the type's map entry; the positive label
     * takes positiveButtonText as is, with no default. The label map is not loaded here, so this
     * relies on the map filled by an earlier constructor or show.
     */
    public void show(final CharSequence title, final CharSequence msg,
                     final DialogInterface.OnClickListener onNeutralClickListener,
                     final DialogInterface.OnClickListener onPositiveClickListener,
                     final DialogInterface.OnClickListener onNegativeClickListener) {

        AlertDialog.Builder  builder = new AlertDialog.Builder(context);

        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg).setNeutralButton(
                (neutralButtonText != null)? neutralButtonText : mapButtonText.get(type),
                (onNeutralClickListener == null)?
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                dialog.cancel();
                            }
                } : onNeutralClickListener)
        .setPositiveButton(positiveButtonText,
                (onPositiveClickListener == null)?
                        new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.cancel();
                    }
                } : onPositiveClickListener);

        if (type == ALERT_TYPE.CONFIRM) {
            builder.setNegativeButton(
                    (negativeButtonText != null)? negativeButtonText : context.getResources().getString(R.string.activity_cancel),
                    (onNegativeClickListener == null)?
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    dialog.cancel();
                                }
                            } : onNegativeClickListener);
        }

        showOnUI(builder, msg);
    }

    /**
     * Posting to the main looper lets any thread call show. The dialog is built only if context is
     * an Activity; for any other context, or for null, the task just logs the message.
     */
    private void showOnUI(final AlertDialog.Builder builder, final CharSequence msg) {
        // Finally runnable to update the UI Msg
        final Alert       alert = this;
        final Handler handlerUI = new Handler(Looper.getMainLooper());
        handlerUI.post(() -> {
            if ((alert.context != null) && (alert.context instanceof Activity)) {
                Log.d(TAG_LOG, "Alert Message: " + msg);
                try {
                    // Cancel flags and the dismiss and cancel listeners go on the dialog before
                    // show, so they apply from its first frame.
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(alert.isCancelable);
                    dialog.setCanceledOnTouchOutside(alert.isCancelableOnTouchOutside);
                    if (alert.customOnDismissListener != null) {
                        dialog.setOnDismissListener(alert.customOnDismissListener);
                    }
                    if (alert.customOnCancelListener != null) {
                        dialog.setOnCancelListener(alert.customOnCancelListener);
                    }
                    // The dialog's views and buttons exist only after show, so every lookup and
                    // styling step below must come after this call. The key listener is attached
                    // here too.
                    dialog.show();
                    if (alert.customOnKeyListener != null) {
                        dialog.setOnKeyListener(alert.customOnKeyListener);
                    }

                    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    if (textView != null)
                        textView.setTypeface(AppTypeface.REGULAR);

                    // The title view and the divider are looked up by resource name at run time.
                    // The null checks skip styling when the platform layout lacks such a view.
                    int titleId = dialog.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);
                    final TextView titleView = (TextView) dialog.findViewById(titleId);
                    if ( titleView != null ) {
                        titleView.setTypeface(AppTypeface.REGULAR);
                        titleView.setTextColor( alert.context.getResources().getColor( R.color.arlo_green ) );
                    }

                    int dividerId = dialog.getContext().getResources().getIdentifier( "titleDivider", "id","android" );
                    final View divider = dialog.findViewById(dividerId);
                    if ( divider != null ) {
                        divider.setBackgroundColor( alert.context.getResources().getColor( R.color.arlo_green ) );
                    }

                    // The neutral button takes neutralButtonColor or the theme green, and the
                    // custom View listener if one is set.
                    final Button buttonNeutral = dialog.getButton( DialogInterface.BUTTON_NEUTRAL );
                    if (buttonNeutral !=null) {
                        buttonNeutral.setTypeface(AppTypeface.REGULAR);
                        buttonNeutral.setTextColor( (alert.neutralButtonColor != null)?
                                alert.neutralButtonColor : alert.context.getResources().getColor( R.color.arlo_green ));
                        if (alert.customOnNeutralClickListener != null) {
                            dialog.getButton( DialogInterface.BUTTON_NEUTRAL )
                                    .setOnClickListener( alert.customOnNeutralClickListener );
                        }
                    }

                    // The negative button gets only the typeface; its text color is left as the
                    // platform draws it.
                    final Button buttonNegative = dialog.getButton( DialogInterface.BUTTON_NEGATIVE );
                    if (buttonNegative !=null) {
                        buttonNegative.setTypeface(AppTypeface.REGULAR);
                    }
                    // Same treatment as the neutral button, using positiveButtonColor and
                    // customOnPositiveClickListener.
                    final Button buttonPositive = dialog.getButton( DialogInterface.BUTTON_POSITIVE );
                    if (buttonPositive !=null) {
                        buttonPositive.setTextColor((alert.positiveButtonColor != null)?
                                alert.positiveButtonColor : alert.context.getResources().getColor( R.color.arlo_green ));
                        buttonPositive.setTypeface(AppTypeface.REGULAR);
                        if (alert.customOnPositiveClickListener != null) {
                            dialog.getButton( DialogInterface.BUTTON_POSITIVE )
                                    .setOnClickListener( alert.customOnPositiveClickListener );
                        }
                    }
                } catch (final Throwable e) {
                    e.printStackTrace();
                    if (e.getLocalizedMessage() != null) {
                        Log.e(TAG_LOG, "Alert Message Exception :" + e.getLocalizedMessage());
                    } else {
                        Log.e(TAG_LOG, "Alert Message Exception No Local Message");
                    }
                }
            } else {
                Log.e(TAG_LOG, "!!!!!!!!Alert Msg:" + msg);
            }
        });
    }

    public String getNeutralButtonText() {
        return neutralButtonText;
    }

    public void setNeutralButtonText(final String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;

    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public void setNegativeButtonText(final String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public boolean isCancelable() {
        return isCancelable;
    }

    public void setCancelable(final boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    public View.OnClickListener getCustomOnNeutralClickListener() {
        return customOnNeutralClickListener;
    }

    public void setCustomOnNeutralClickListener(final View.OnClickListener customOnNeutralClickListener) {
        this.customOnNeutralClickListener = customOnNeutralClickListener;
    }

    /**
     * See the field note: once set, the listener passed to show no longer handles the positive
     * button.
     */
    public void setCustomOnPositiveClickListener(final View.OnClickListener customOnPositiveClickListener) {
        this.customOnPositiveClickListener = customOnPositiveClickListener;
    }

    public boolean isCancelableOnTouchOutside() {
        return isCancelableOnTouchOutside;
    }

    public void setCancelableOnTouchOutside(final boolean isCancelableOnTouchOutside) {
        this.isCancelableOnTouchOutside = isCancelableOnTouchOutside;
    }

    public void setCustomOnKeyListener(final DialogInterface.OnKeyListener onKeyListener) {
        customOnKeyListener = onKeyListener;
    }

    /**
     * Read by the next show call, not by a dialog already built.
     */
    public void setPositiveButtonText(final String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public DialogInterface.OnDismissListener getCustomOnDismissListener() {
        return customOnDismissListener;
    }

    public void setCustomOnDismissListener(final DialogInterface.OnDismissListener customOnDismissListener) {
        this.customOnDismissListener = customOnDismissListener;
    }

    public void setNeutralButtonColor(final Integer neutralButtonColor) {
        this.neutralButtonColor = neutralButtonColor;
    }

    public void setPositiveButtonColor(final Integer positiveButtonColor) {
        this.positiveButtonColor = positiveButtonColor;
    }

    /**
     * Runs whenever the dialog is cancelled, including through the default button handlers, which
     * call dialog.cancel().
     */
    public void setCustomOnCancelListener(final DialogInterface.OnCancelListener customOnCancelListener) {
        this.customOnCancelListener = customOnCancelListener;
    }
}
