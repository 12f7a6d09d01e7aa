/*
 * Card view that fills a fixed layout with a service plan's name and six feature lines, in either
 * an old or a new visual style. Each constructor runs init, which sets the card's corner radius
 * and elevation, inflates the layout into the card and caches its views. setup then fills those
 * views from a ServicePlanModel, or from fallback strings and values when the plan is null, and
 * applies the chosen style's backgrounds and text appearances.
 */
package com.torvilor.android.setupnew.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

public class ArloSmartPlanComparisonWidget extends CardView {

    private static final int ELEVATION_DP = 4;
    /**
     * Shown in place of a feature line's text when the plan lacks that feature or is null.
     */
    private static final String CROSS_SYMBOL = "X";

    private ArloTextView textViewPlanName;
    private ArloTextView textViewCloudRecording;
    private ArloTextView textViewCamerasSupported;
    private ArloTextView textViewDetection;
    private ArloTextView textViewE911;
    private ArloTextView textViewRichNotifications;
    private ArloTextView textViewCloudZones;
    private View container;

    public ArloSmartPlanComparisonWidget(Context context) {
        super(context);
        init();
    }

    public ArloSmartPlanComparisonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArloSmartPlanComparisonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The radius is the dimension resource scaled by 1.15; the elevation is converted from 4
        // dp to pixels for the device's density.
        setRadius(getResources().getDimensionPixelSize(R.dimen.arlo_smart_plan_comparison_widget_corner_radius) * 1.15f);
        setCardElevation(PixelUtil.dpToPx(getContext(), ELEVATION_DP));
        // Inflation must come before the findViewById calls below, since the views only exist once
        // the layout has been added to this card.
        inflate(getContext(), R.layout.arlo_smart_plan_comparison_widget, this);

        container = findViewById(R.id.arlo_smart_container);
        textViewPlanName = (ArloTextView) findViewById(R.id.arlo_smart_plan_name_textview);
        textViewCloudRecording = (ArloTextView) findViewById(R.id.arlo_smart_cloud_recording_textview);
        textViewCamerasSupported = (ArloTextView) findViewById(R.id.arlo_smart_cameras_supported_textview);
        textViewDetection = (ArloTextView) findViewById(R.id.arlo_smart_detection_textview);
        textViewE911 = (ArloTextView) findViewById(R.id.arlo_smart_e911_textview);
        textViewRichNotifications = (ArloTextView) findViewById(R.id.arlo_smart_rich_notifications_textview);
        textViewCloudZones = (ArloTextView) findViewById(R.id.arlo_smart_cloud_zones_textview);
    }

    public void setup(@Nullable ServicePlanModel planModel, boolean isOldStyle) {
        // All updates run in a runnable posted to this view's queue, so nothing changes until it
        // executes after setup returns; two quick calls apply in posting order, and the later one
        // wins.
        post(() -> {

            container.setBackgroundResource(isOldStyle ?
                    R.drawable.background_arlo_smart_plan_comparison_widget_old :
                    R.drawable.background_arlo_smart_plan_comparison_widget_new);

            textViewPlanName.setBackgroundResource(isOldStyle ?
                    R.color.arlo_smart_plan_comparison_widget_old :
                    R.color.arlo_smart_plan_comparison_widget_new);

            textViewPlanName.setTextAppearance(getContext(), isOldStyle ? R.style.TextAppearance_ArloSmartPlanComparisonItem_OldName : R.style.TextAppearance_ArloSmartPlanComparisonItem_NewName);
            // A null plan shows the no-plan subtitle as the name.
            textViewPlanName.setText(planModel != null ? planModel.getPlanName() : getContext().getString(R.string.smart_setup_welcome_subtitle_no_plan));

            // With a null plan the cloud-recording line is formatted with 0 days and the cameras
            // line with 5.
            textViewCloudRecording.setText(getContext().getString(R.string.smart_setup_welcome_info_n_days_cloud_recording, planModel != null ? planModel.getMaxStorageDays() : 0));
            textViewCamerasSupported.setText(getContext().getString(R.string.smart_setup_welcome_info_cam_supported, planModel != null ? planModel.getMaxNumCamerasSupported() : 5));
            // The detection line picks one of two strings; the rich-notifications line below also
            // keys off hasPersonDetection rather than a separate flag.
            textViewDetection.setText(getContext().getString(planModel != null && planModel.hasPersonDetection() ? R.string.smart_setup_welcome_info_person_detection_and_more : R.string.smart_setup_welcome_info_general_motion_detection));
            textViewE911.setText(planModel != null && planModel.isE911() ? getContext().getString(R.string.smart_setup_welcome_info_e911) : CROSS_SYMBOL);
            textViewRichNotifications.setText(planModel != null && planModel.hasPersonDetection() ? getContext().getString(R.string.smart_setup_welcome_info_rich_notifications) : CROSS_SYMBOL);
            textViewCloudZones.setText(planModel != null && planModel.isCloudActivityZones() ? getContext().getString(R.string.smart_setup_welcome_info_cloud_activity_zones) : CROSS_SYMBOL);

            // The six feature lines get their style after their text, through one shared
            // appearance chosen by isOldStyle.
            Stream.of(textViewCloudRecording, textViewCamerasSupported, textViewDetection, textViewE911, textViewRichNotifications, textViewCloudZones)
                    .forEach(widget -> widget.setTextAppearance(getContext(), isOldStyle ? R.style.TextAppearance_ArloSmartPlanComparisonItem_Old : R.style.TextAppearance_ArloSmartPlanComparisonItem_New));
        });
    }
}
