/*
 * Shows the motion-test screen: a title, a description, a 0–100 sensitivity seek bar with a
 * numeric label, and a product image with a pulsing animation over it. The presenter is created
 * from the device id in the arguments and pushes content in through the view setters. The fragment
 * reports back only when the user lets go of the seek bar, through the registered sensitivity
 * listener. Views are looked up in onCreateView, so the setters rely on it having run first.
 */
package com.torvilor.android.settings.motiontest;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.setupnew.widgets.ImageWithAnimationConstraintLayout;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

/**
 * View for motion test view
 */
public class SettingsMotionTestFragment extends BaseSettingsViewFragment implements SettingsMotionTestView, SeekBar
        .OnSeekBarChangeListener {

    private ArloTextView textViewTitle;
    private ArloTextView textViewDescription;
    private ArloTextView textViewValue;
    private SeekBar seekBar;
    private ImageWithAnimationConstraintLayout imageView;
    private OnSensitivityChangedListener onSensitivityChangedListener;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.settings_motion_detection_test);
    }

    @Override
    public void setupHeader(View view) {
        View header = view.findViewById(R.id.settings_bar_motion_detection);
        if (header == null) {
            return;
        }

        // The header slots are the back label, the screen title, and null for no right-hand
        // action.
        String[] titles = new String[] {
                getBackString(),
                getResourceString(R.string.camera_settings_label_motion_detection_test),
                null };

        bar.setup(header, titles, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reports a screen view under a fixed analytics name each time the view is created.
        AppSingleton.getInstance().sendViewGA("DeviceSettings_MotionDetectionTest");

        textViewTitle = (ArloTextView) view.findViewById(R.id.settings_motion_detection_title);

        textViewDescription = (ArloTextView) view.findViewById(R.id.settings_motion_detection_description);

        textViewValue = (ArloTextView) view.findViewById(R.id.settings_motion_detection_textview_sensitivity);

        seekBar = (SeekBar) view.findViewById(R.id.settings_motion_detection_seekbar);
        // Device sensitivity is shown directly as progress, so the bar spans 0 to 100; the
        // presenter raises 0 to 1 before sending it.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);

        imageView = (ImageWithAnimationConstraintLayout) view.findViewById(R.id.settings_motion_detection_product_image);
        // The pulse animation is a 150 dp square, converted to pixels for the current screen
        // density.
        imageView.setAnimationSize(PixelUtil.dpToPx(getContext(), 150), PixelUtil.dpToPx(getContext(), 150));
        imageView.setAnimation(R.raw.anim_pulse_big);
        return view;
    }

    @Override
    public void setSensitivity(int sensitivity) {
        // Setting progress from code triggers onProgressChanged, which refreshes the number label,
        // but not onStopTrackingTouch, so it sends nothing back to the presenter.
        seekBar.setProgress(sensitivity);
    }

    @Override
    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    @Override
    public void setDescription(String description) {
        textViewDescription.setText(description);
    }

    @Override
    public void setAnimationSource(AnimationSource source) {
        // A null source hides the image with INVISIBLE rather than GONE, so the layout keeps its
        // space.
        if (source != null) {
            imageView.setImageResourceId(source.imageId);
            imageView.setAnimationPosition(source.animationPosition);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public SettingsPresenter createPresenter(Bundle args) {
        // Returns null when the arguments lack the device id, the id matches no non-gateway
        // device, or the device is neither a camera nor a light.
        if (args.containsKey("com.torvilor.android.UNIQUE_ID")) {
            String uniqueId = args.getString("com.torvilor.android.UNIQUE_ID");
            ArloSmartDevice device = DeviceUtils.getInstance().getNonGatewayDeviceByUniqueId(uniqueId);
            if (device != null) {
                return SettingsMotionTestPresenter.forDevice(device);
            }
        }
        return null;
    }

    @Override
    public void setOnSensitivityChangedListener(OnSensitivityChangedListener listener) {
        onSensitivityChangedListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Runs on every step of a drag and on changes made from code, so the label follows the bar
        // continuously while no request is sent.
        textViewValue.setText(String.valueOf(i));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sensitivity is reported once per drag, when the finger lifts, so one request goes out
        // per adjustment rather than one per step.
        if (onSensitivityChangedListener != null) {
            onSensitivityChangedListener.onSensitivityChanged(seekBar.getProgress());
        }
    }

    public static interface OnSensitivityChangedListener {

        public void onSensitivityChanged(int sensitivity);
    }

    /**
     * Pairs a drawable resource for the product image with the place where the pulse animation
     * sits on it; the fragment reads both fields directly.
     */
    public static class AnimationSource {

        @DrawableRes
        private int imageId;
        private SetupAnimationPosition animationPosition;

        public AnimationSource(int imageId, @NonNull SetupAnimationPosition animationPosition) {
            this.imageId = imageId;
            this.animationPosition = animationPosition;
        }
    }
}
