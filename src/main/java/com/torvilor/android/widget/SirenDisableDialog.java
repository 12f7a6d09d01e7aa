/*
 * Asks the user to confirm turning off a siren alarm, with a subtitle counting down the minutes
 * and seconds until the alarm stops by itself. The host sets the starting milliseconds and a
 * callback before showing the dialog. A countdown timer then calls onTick, which refreshes the
 * subtitle or closes the dialog. Each way out reports to the callback at most once, because the
 * callback is cleared after its first use; every way out other than OK reports cancel.
 */
package com.torvilor.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.SirenCountDownTimer;

import java.util.concurrent.TimeUnit;

public class SirenDisableDialog extends DialogFragment implements View.OnClickListener, SirenCountDownTimer.SirenCountDownTimerListener{

    private static final String TAG = SirenDisableDialog.class.getSimpleName();

    /**
     * Null means no remaining time was given, so the subtitle starts hidden.
     */
    private Long mInitialMilliseconds;
    private TextView mSubtitle;
    private SirenDisableDialogCallback mCallback;

    // region LifeCycle

    public void setInitialMilliseconds(long milliseconds){
        mInitialMilliseconds = milliseconds;
    }

    public void setCallback(SirenDisableDialogCallback callback){
        this.mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_siren_enable, null, false);

        ArloTextView textViewTitle = (ArloTextView) view.findViewById(R.id.siren_dialog_text_title);
        textViewTitle.setTypeface(OpenSans.SEMIBOLD);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
        textViewTitle.setText(getString(R.string.siren_widget_dialog_title_are_you_sure_turn_off_alarm));

        mSubtitle = (ArloTextView) view.findViewById(R.id.siren_dialog_text_subtitle);
        mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());

        if(mInitialMilliseconds != null){
            // The seconds are the remainder within the minute, so 125000 ms gives 2 minutes and
            // 125 - 120 = 5 seconds.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(mInitialMilliseconds);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(mInitialMilliseconds) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mInitialMilliseconds));

            String text = getString(R.string.siren_widget_dialog_subtitle_alarm_will_automatically, minutes, seconds);
            mSubtitle.setText(text);
        } else {
            // The subtitle stays hidden until the first onTick makes it visible.
            mSubtitle.setVisibility(View.GONE);
        }

        View buttonOk = view.findViewById(R.id.siren_dialog_button_ok);
        buttonOk.setOnClickListener(this);
        View buttonCancel = view.findViewById(R.id.siren_dialog_button_cancel);
        buttonCancel.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //hide title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try{
            // A window feature must be requested before content is set; if this throws, the
            // failure is only logged and the dialog keeps its title.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e){
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // With no callback set, neither button reacts, not even by dismissing.
        if( mCallback != null )
            switch (v.getId()){
                case R.id.siren_dialog_button_cancel:
                    mCallback.onSirenDisableCancelClicked();
                    // Clearing the callback before dismiss keeps onCancel and onStop from also
                    // reporting cancel.
                    mCallback = null;
                    dismiss();
                    break;

                case R.id.siren_dialog_button_ok:
                    mCallback.onSirenDisableOkClicked();
                    mCallback = null;
                    dismiss();
                    break;
            }
    }

    @Override
    public void onTick(long minutes, long seconds) {


        // The timer passes -1 for both values to signal that the countdown has ended.
        if(minutes == -1 && seconds == -1){
            dismiss();
        } else if(mSubtitle != null) {

            String text = getString(R.string.siren_widget_dialog_subtitle_alarm_will_automatically, minutes, seconds);
            mSubtitle.setText(text);

            if (mSubtitle.getVisibility() == View.GONE) {
                mSubtitle.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if( mCallback != null )
            mCallback.onSirenDisableCancelClicked();
        mCallback = null;
        super.onCancel(dialog);
    }

    @Override
    public void onStop() {
        // Leaving the screen counts as a cancel unless a button already reported.
        if( mCallback != null )
            mCallback.onSirenDisableCancelClicked();
        mCallback = null;
        super.onStop();
        // dismissAllowingStateLoss is used because the state may already be saved by the time
        // onStop runs.
        dismissAllowingStateLoss();
    }


    // endregion

    public interface SirenDisableDialogCallback{
        /**
         * Called once when the user confirms turning off the alarm.
         */
        void onSirenDisableOkClicked();
        /**
         * Called for the Cancel button, a back or outside cancel, or the fragment stopping.
         */
        void onSirenDisableCancelClicked();
    }
}
