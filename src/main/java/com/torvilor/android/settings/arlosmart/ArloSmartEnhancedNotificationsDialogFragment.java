/*
 * Dialog that offers enhanced-notification choices and hands every user action to a listener set
 * through setOnActionListener; while no listener is set, clicks do nothing. The motion card is
 * always wired. The audio card is shown and wired only when the feature model for the device id in
 * the arguments has a smoke/CO alarm feature. The close icon and the learn-more text share
 * onClick, which tells them apart by view id. onResume sizes the window to a fixed share of the
 * display.
 */
package com.torvilor.android.settings.arlosmart;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.utils.VuezoneModel;

public class ArloSmartEnhancedNotificationsDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "ArloSmartEnhancedNotificationsDialogFragment";
    /**
     * Argument key for the device id that is used to look up its feature model.
     */
    public static final String DEVICE_UNIQUE_ID = "uniqueId";

    private OnArloSmartEnhancedNotificationsDialogListener onActionListener;

    /**
     * The bundle should carry DEVICE_UNIQUE_ID; without it the audio card is not shown.
     */
    public static ArloSmartEnhancedNotificationsDialogFragment newInstance(Bundle bundle) {
        ArloSmartEnhancedNotificationsDialogFragment fragment = new ArloSmartEnhancedNotificationsDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_arlo_smart_enhanced_notifications, container, false);

        ImageView ivClose = view.findViewById(R.id.arlo_smart_enhanced_notifications_image_close);
        TextView tvLearnMore = view.findViewById(R.id.arlo_smart_enhanced_notifications_learn_more_action);
        CardView cardViewMotion = view.findViewById(R.id.cardview_motion);
        cardViewMotion.setOnClickListener(view1 -> {
            if (onActionListener != null) {
                onActionListener.onMotionClick(ArloSmartEnhancedNotificationsDialogFragment.this);
            }
        });

        // The audio card is made visible here only when alarm detection is available for the
        // device.
        if(isAlarmDetectionAvailable()) {
            CardView cardViewAudio = view.findViewById(R.id.cardview_audio);
            cardViewAudio.setVisibility(View.VISIBLE);
            cardViewAudio.setOnClickListener(view1 -> {
                if (onActionListener != null) {
                    onActionListener.onAudioClick(ArloSmartEnhancedNotificationsDialogFragment.this);
                }
            });
        }

        ivClose.setOnClickListener(this);
        tvLearnMore.setOnClickListener(this);
        return view;
    }

    /**
     * Returns true only when arguments exist, the smart model with its features and models list is
     * present, the device id matches a feature model, and that model's smart features include a
     * smoke/CO alarm. Any missing link gives false.
     */
    private boolean isAlarmDetectionAvailable() {
        boolean isAvailable = false;
        if(getArguments()!=null) {
            String uniqueId = getArguments().getString(DEVICE_UNIQUE_ID);
            ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
            if(arloSmartModel!=null && arloSmartModel.getFeatures()!=null && arloSmartModel.getFeatures().getModels()!=null) {
                FeatureModel featureModel = arloSmartModel.getFeatures().getModelByIdUniqueId(uniqueId);
                if(featureModel!=null && featureModel.getSmartFeatures().getSmokeCOAlarm()!=null) {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Takes 92% of the display width and 90% of its height, truncated; for example, a 1080 x
        // 1920 display gives 993 x 1728.
        int width = (int) (size.x * 0.92);
        int height = (int) (size.y * 0.9);
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        // Replaces the dialog's default window background with a transparent one.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onResume();
    }

    public void setOnActionListener(OnArloSmartEnhancedNotificationsDialogListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void onClick(View view) {
        // Only the close and learn-more ids are handled here; the cards use their own click
        // handlers.
        switch (view.getId()) {
            case R.id.arlo_smart_enhanced_notifications_image_close:
                if (onActionListener != null) {
                    onActionListener.onCloseClick(this);
                }
                break;

            case R.id.arlo_smart_enhanced_notifications_learn_more_action:
                if (onActionListener != null) {
                    onActionListener.onLearnMoreClick(this);
                }
                break;
        }
    }
}
