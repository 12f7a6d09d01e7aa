/*
 * Lets the user pick a camera's quick-stream mode from up to three radio options and hands the
 * choice back through a callback. The factory stores only a camera id, and onCreate resolves it
 * through the device registry, closing the dialog if no camera is found. onCreateView then reads
 * the camera's current mode and its capabilities to decide which options are visible and which one
 * is checked. When the WiFi option is hidden, a current WiFi mode is shown as the on option. The
 * confirm button maps the checked radio back to a mode with getSelectedMode, and cancel closes
 * without calling back.
 */
package com.torvilor.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.VuezoneModel;

public class QuickStreamDialog extends DialogFragment implements View.OnClickListener {
    private final static String TAG = QuickStreamDialog.class.getSimpleName();

    private QuickStreamDialogCallback mCallback;
    private CameraInfo mCameraInfo;
    private DeviceCapabilities mCapabilities;

    private ArloRadioButton mRadioAlwaysOn;
    private ArloRadioButton mRadioWifiOnly;
    private ArloRadioButton mRadioOff;
    private RadioGroup mRadioGroup;

    public static QuickStreamDialog newInstance(String cameraId) {
        Bundle args = new Bundle();
        args.putString("com.torvilor.android.CAMERA_ID", cameraId);
        QuickStreamDialog fragment = new QuickStreamDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String cameraId = getArguments().getString("com.torvilor.android.CAMERA_ID");
            // The camera is looked up by id rather than passed in, so a recreated fragment finds
            // it again from its saved arguments.
            mCameraInfo = DeviceUtils.getInstance().getCamera(cameraId);
        }
        if (mCameraInfo == null) {
            Log.d(TAG,"Camera not found for Quick Stream dialog");
            dismiss();
        }
    }

    public void setCallback(QuickStreamDialogCallback callback) {
        this.mCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Covers the case where onCreate found no camera: returning no view avoids dereferencing
        // the missing camera while the dismiss is pending.
        if (mCameraInfo == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.quick_stream_dialog, null, false);
        mCapabilities =  mCameraInfo.getDeviceCapabilities();

        ArloButton button = view.findViewById(R.id.quick_stream_dialog_button);
        button.setOnClickListener(this);

        ArloButton buttonCancel = view.findViewById(R.id.quick_stream_dialog_button_cancel);
        buttonCancel.setOnClickListener(this);

        ArloTextView tvTitle = view.findViewById(R.id.quick_stream_dialog_title);
        tvTitle.setTypeface(OpenSans.SEMIBOLD);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());

        ArloTextView tvDescription = view.findViewById(R.id.quick_stream_dialog_description);
        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());

        mRadioGroup = view.findViewById(R.id.quick_stream_dialog_radio_group);

        mRadioAlwaysOn = view.findViewById(R.id.quick_stream_dialog_radio_always_on);
        // On is checked for mode on, and also for mode wifi when the WiFi row is hidden. For
        // example, with shouldDisplayWiFiOption false and mode wifi, this is true while the WiFi
        // radio below is unchecked and gone.
        mRadioAlwaysOn.setChecked(mCameraInfo.getQuickStreamMode() == DeviceCapabilities.AutoStreamOption.on
                || (!shouldDisplayWiFiOption() && mCameraInfo.getQuickStreamMode() == DeviceCapabilities.AutoStreamOption.wifi));
        mRadioAlwaysOn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
        // The always-on label is used only when a WiFi-only choice is offered beside it; otherwise
        // the plain on label is shown.
        mRadioAlwaysOn.setText(shouldDisplayWiFiOption() ? getString(R.string.system_settings_qs_label_always_on) : getString(R.string.common_word_cap_on));
        // Each option shows only if the camera's auto-stream capability lists it, so fewer than
        // three rows may appear.
        mRadioAlwaysOn.setVisibility(mCapabilities.getAutoStream().hasOption(DeviceCapabilities.AutoStreamOption.on) ? View.VISIBLE : View.GONE);

        mRadioWifiOnly = view.findViewById(R.id.quick_stream_dialog_radio_wifi_only);
        mRadioWifiOnly.setChecked(shouldDisplayWiFiOption() && mCameraInfo.getQuickStreamMode() == DeviceCapabilities.AutoStreamOption.wifi);
        mRadioWifiOnly.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());

        // Create sub-text 2/2
        SpannableString subtitle = new SpannableString(getString(R.string.system_settings_qs_label_qs_disabled_cellular));
        // The colour and the 0.8 relative size span the whole note, so the cellular remark is
        // drawn smaller and in the section-name colour.
        subtitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.arlo_gray_section_name)), 0, subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        subtitle.setSpan(new RelativeSizeSpan(0.8f), 0, subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // After title add new line and append 2/2 of sub-text
        SpannedString text = (SpannedString) TextUtils.concat(getString(R.string.system_settings_qs_label_wifi_only) + "\n", subtitle);

        // The label is two lines: the plain WiFi-only title, then the styled note that keeps its
        // spans after the concat.
        mRadioWifiOnly.setText(text);
        // The WiFi row needs both the build to allow WiFi and the capability to list it.
        mRadioWifiOnly.setVisibility(shouldDisplayWiFiOption() && mCapabilities.getAutoStream().hasOption(DeviceCapabilities.AutoStreamOption.wifi) ? View.VISIBLE : View.GONE);

        mRadioOff = view.findViewById(R.id.quick_stream_dialog_radio_off);
        mRadioOff.setChecked(mCameraInfo.getQuickStreamMode() == DeviceCapabilities.AutoStreamOption.off);
        mRadioOff.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
        mRadioOff.setVisibility(mCapabilities.getAutoStream().hasOption(DeviceCapabilities.AutoStreamOption.off) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quick_stream_dialog_button:
                if (mCallback != null) {
                    // The mode is null when no radio is checked, for example when the current mode
                    // matched none of on, wifi or off and the user picked nothing. The callback
                    // receives that null.
                    DeviceCapabilities.AutoStreamOption mode = getSelectedMode();
                    mCallback.onQuickStreamOptionSelected(mode);
                }
                // Dismiss runs whether or not a callback is set.
                dismiss();
                break;
            case R.id.quick_stream_dialog_button_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Need to request FEATURE_NO_TITLE
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }

        return dialog;
    }

    private DeviceCapabilities.AutoStreamOption getSelectedMode() {
        // The radios are tested in the order on, wifi, off, and the first checked one wins.
        // isChecked ignores visibility, so a hidden radio checked when the view was built still
        // counts.
        return mRadioAlwaysOn.isChecked() ? DeviceCapabilities.AutoStreamOption.on :
                mRadioWifiOnly.isChecked() ? DeviceCapabilities.AutoStreamOption.wifi :
                        mRadioOff.isChecked() ? DeviceCapabilities.AutoStreamOption.off : null;
    }

    /**
     * If build LOLA we shouldn't support WiFi auto stream feature
     *
     * @return if we allow using WiFi
     */
    private boolean shouldDisplayWiFiOption() {
        return !VuezoneModel.LOLA_BUILD;
    }
}
