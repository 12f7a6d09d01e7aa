/*
 * Shows duration, flash and color controls for one light and sends each user change to the light
 * over HttpApi. The light is looked up by the unique id in the arguments. Each controller wraps
 * its widget and the shared LightInfo and reports events to this fragment, which turns each event
 * into a small JSON settings object for sendLightSettings. A wait dialog runs during each request,
 * and a failed request refreshes the controllers from the light's data. While started, the
 * fragment also listens for server-sent notifications and refreshes when one concerns this light
 * or its gateway.
 */
package com.torvilor.android.settings.lights.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ScrollViewBlocker;
import com.torvilor.android.widget.light.card.LightCardColorController;
import com.torvilor.android.widget.light.card.LightCardColorWidget;
import com.torvilor.android.widget.light.card.LightCardDurationController;
import com.torvilor.android.widget.light.card.LightCardDurationWidget;
import com.torvilor.android.widget.light.card.LightCardFlashController;
import com.torvilor.android.widget.light.card.LightCardFlashWidget;

import org.json.JSONException;
import org.json.JSONObject;

public class LightCardCustomizeFragment extends Fragment
        implements LightCardDurationController.OnDurationChangedListener,
        INotificationListener,
        LightCardFlashController.OnFlashChangedListener,
        LightCardColorController.OnColorSelectedListener,
        LightCardColorController.OnColorModeChangedListener,
        LightCardColorController.OnPatternChangedListener,
        LightCardColorController.OnMultiColorClickListener {

    /**
     * Identifies this fragment's requests when it blocks and releases the parent's scroll view.
     */
    private static final String TAG = "LightCardCustomizeFragment";
    private LightInfo mLightInfo;
    private LightCardDurationController mDurationController;
    private LightCardDurationWidget mDurationWidget;
    private LightCardFlashWidget mFlashWidget;
    private LightCardFlashController mFlashController;
    private LightCardColorWidget mColorWidget;
    private LightCardColorController mColorController;
    private ScrollViewBlocker mScrollViewBlocker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null || !getArguments().containsKey("com.torvilor.android.UNIQUE_ID")) {
            return;
        }

        // Looked up once. The three controllers created in onCreateView all share this same
        // object.
        mLightInfo = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), LightInfo.class);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's parameters are not resolved against the
        // container.
        View root = inflater.inflate(R.layout.fragment_light_card_customize, null);

        // Scroll blocking works only when the parent fragment implements ScrollViewBlocker;
        // otherwise touches on the color circle leave scrolling alone.
        if (getParentFragment() != null && getParentFragment() instanceof ScrollViewBlocker) {
            mScrollViewBlocker = (ScrollViewBlocker) getParentFragment();
        } else {
            mScrollViewBlocker = null;
        }

        mDurationWidget = root.findViewById(R.id.light_card_customize_duration_widget);
        mDurationController = new LightCardDurationController(mDurationWidget, mLightInfo);
        mDurationController.setOnDurationChangedListener(this);

        mFlashWidget = root.findViewById(R.id.light_card_customize_flash_widget);
        mFlashController = new LightCardFlashController(mFlashWidget, mLightInfo);
        mFlashController.setOnFlashChangedListener(this);

        mColorWidget = root.findViewById(R.id.light_card_customize_color_widget);
        // A first touch blocks the parent's scrolling so that a drag across the color circle does
        // not scroll the page. A later callback with isFirstTouch false releases the block.
        mColorWidget.setOnColorCircleTouchedListener((widget, isFirstTouch) -> {
            if (mScrollViewBlocker != null) {
                if (isFirstTouch) {
                    mScrollViewBlocker.requestScrollViewBlock(TAG);
                } else {
                    mScrollViewBlocker.releaseScrollViewBlock(TAG);
                }
            }
        });
        mColorController = new LightCardColorController(getActivity(), mColorWidget, mLightInfo);
        mColorController.setOnColorSelectedListener(this);
        mColorController.setOnModeChangedListener(this);
        mColorController.setOnPatternChangedListener(this);
        mColorController.setOnMultiColorClickListener(this);

        // The controllers must exist before this refresh, since it calls all three.
        refresh();
        return root;
    }

    private void refresh() {
        mDurationController.refresh();
        mFlashController.refresh();
        mColorController.refresh();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Notifications arrive only between onStart and onStop. The refresh here makes the widgets
        // re-read the light's current data.
        SseUtils.addSSEListener(this);
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removed here so that a stopped fragment no longer refreshes from notifications.
        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onDurationChanged(LightCardDurationController controller, int newDuration) {
        // Each handler sends only the fields that changed. A JSON error is swallowed, and nothing
        // is sent in that case.
        try {
            JSONObject lightSettings = new JSONObject();
            lightSettings.put("duration", newDuration);
            sendLightSettings(lightSettings, null);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onFlashChanged(LightCardFlashController controller, LightInfo.Flash newFlash) {
        try {
            JSONObject lightSettings = new JSONObject();
            lightSettings.put("flash", newFlash.name());
            sendLightSettings(lightSettings, null);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onColorSelected(LightCardColorController controller, int newColor) {
        try {
            JSONObject lightSettings = new JSONObject();
            // Picking a color also switches the light to single color mode in the same request.
            lightSettings.put("single", LightTextUtils.formatColor(newColor));
            lightSettings.put("colorMode", LightInfo.ColorMode.single.name());
            sendLightSettings(lightSettings, null);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onColorModeChanged(LightCardColorController controller,
                                   LightInfo.ColorMode newMode) {
        try {
            JSONObject lightSettings = new JSONObject();
            lightSettings.put("colorMode", newMode.name());
            sendLightSettings(lightSettings, null);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onPatternChanged(LightCardColorController controller,
                                 LightInfo.Pattern newPattern) {
        try {
            JSONObject lightSettings = new JSONObject();
            // A pattern change also sends the light's current duration and color mode, read from
            // the shared LightInfo.
            lightSettings.put("pattern", newPattern.name());
            lightSettings.put("duration", mLightInfo.getDuration());
            lightSettings.put("colorMode", mLightInfo.getColorMode().name());
            sendLightSettings(lightSettings, null);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onMultiColorClicked(LightCardColorController controller) {
        // Navigation needs a CommonFlowBaseFragment parent; otherwise the click does nothing. The
        // next fragment gets the light's unique id under the same key this fragment reads.
        if (getParentFragment() != null && getParentFragment() instanceof CommonFlowBaseFragment) {
            Bundle bundle = new Bundle();
            bundle.putString("com.torvilor.android.UNIQUE_ID", mLightInfo.getUniqueId());
            ((CommonFlowBaseFragment) getParentFragment()).startNextFragment(new SupportFragmentKlassBundle(bundle, LightCardMultiColorFragment.class));
        }
    }

    /**
     * Shows a wait dialog, sends the settings for this light and handles the reply. The callback
     * does nothing once the fragment is detached or has no activity. On failure it refreshes the
     * controllers so the widgets show the light's data again. Each caller here passes null as
     * responseProcessor.
     */
    private void sendLightSettings(JSONObject lightSettings,
                                   final IAsyncResponseProcessor responseProcessor) {
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance()
                .setLight(lightSettings,
                        mLightInfo,
                        true,
                        (success, status, response) -> {
                            if (!isAdded() || getActivity() == null) {
                                return;
                            }
                            AppSingleton.getInstance().stopWaitDialog();
                            if (!success) {
                                refresh();
                            }
                            if (responseProcessor != null) {
                                responseProcessor.onHttpFinished(success, status, response);
                            }
                        });
    }

    @Override
    public void onNotification(IBSNotification ibsNotification) {
        // Notifications that arrive after the fragment has lost its activity are ignored.
        if (getActivity() == null) {
            return;
        }

        // Every notification handled here is treated as a DeviceNotification.
        DeviceNotification notification = (DeviceNotification) ibsNotification;

        // Refreshes when any of three checks matches: the notification's smart device has this
        // light's unique id, the notification's own unique id matches, or its gateway device id
        // equals the light's parent id.
        if ((ibsNotification.getSmartDevice() != null &&
                ibsNotification
                        .getSmartDevice()
                        .getUniqueId()
                        .equals(mLightInfo.getUniqueId())) ||
                (notification.getUniqueId() != null &&
                        notification.getUniqueId().equals(mLightInfo.getUniqueId())) ||
                (notification.getGatewayDevice() != null &&
                 notification
                        .getGatewayDevice()
                        .getDeviceId()
                        .equals(mLightInfo.getParentId()))) {
            // The refresh updates widgets, so it runs on the UI thread.
            getActivity()
                    .runOnUiThread(this::refresh);
        }
    }
}
