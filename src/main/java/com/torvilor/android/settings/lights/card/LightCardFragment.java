/*
 * Shows a light device card with an on/off and brightness control and embeds a customize
 * sub-fragment for the same device. Each refresh computes one status from the device's and its
 * parent gateway's connection state and uses it to show or hide both the control and the
 * sub-fragment. A change on the control is applied to the device model right away and sent with
 * HttpApi.setLight. If the request fails, the previous lamp state and brightness are restored and
 * the card is redrawn. While the control is touched, scrolling of the surrounding view is blocked.
 */
package com.torvilor.android.settings.lights.card;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.card.DeviceCardFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ScrollViewBlocker;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.light.LightBrightnessControl;

import org.json.JSONException;
import org.json.JSONObject;

public class LightCardFragment extends DeviceCardFragment<LightInfo> implements LightBrightnessControl.OnStateChangedListener, ScrollViewBlocker {

    private LightBrightnessControl brightnessControl;

    @Override
    public void onTextCmdClick(String tag) {
        super.onTextCmdClick(tag);
        if (tag.isEmpty()) {
            Intent intent = new Intent(this.getActivity(), SettingsFragmentsActivity.class);
            intent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
            intent.putExtra("com.torvilor.android.LIGHT", getDevice().getDeviceId());
            this.getActivity().startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after the base view is built and reads getDevice().getUniqueId(), so the device
        // must already be resolved at this point.
        this.displayCustomizeFragment();

        return view;
    }

    @Override
    protected void refresh() {
        super.refresh();

        // The status is computed once so the control and the sub-fragment always agree on
        // visibility.
        Status status = getStatus();

        refreshBrightnessControl(status);
        refreshCustomizeFragment(status);
    }

    @Override
    protected LightInfo findDevice(Bundle arguments) {
        // Returns null when the arguments or the unique-id key are missing.
        if (arguments != null) {
            String uniqueId = arguments.getString("com.torvilor.android.UNIQUE_ID");
            if (uniqueId != null) {
                return DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, LightInfo.class);
            }
        }
        return null;
    }

    private void refreshBrightnessControl(Status status) {
        if (status == Status.OK) {
            // The lamp counts as on only for OnOff.on; any other state shows as off.
            this.brightnessControl.setIsOn(getDevice().getLampState() == OnOff.on);
            // scale 0..255 to 0..1
            this.brightnessControl.setBrightness(getDevice().getBrightness() * 0.003921569F);
            this.brightnessControl.setVisibility(View.VISIBLE);
        } else {
            this.brightnessControl.setVisibility(View.GONE);
        }
    }

    private void refreshCustomizeFragment(Status status) {
        boolean isVisible = status == Status.OK;

        this.setFragmentContainerVisible(isVisible);
    }

    @Override
    protected Status getStatus() {
        // The parent must be this gateway type or null, otherwise the cast throws.
        GatewayArloSmartDevice gateway = (GatewayArloSmartDevice) getDevice().getParent();

        // The checks run in priority order: connecting beats offline, and offline beats updating.
        // For example, a device that is connecting behind an offline gateway reports CONNECTING.
        if (getDevice().getConnectionState() == ConnectionState.connecting) {
            return Status.CONNECTING;
        } else if (getDevice().getConnectionState() == ConnectionState.unavailable ||
                gateway == null || !gateway.isOnline()) {
            return Status.OFFLINE;
        }

        if (getDevice().isUpdateInProgress()) {
            return Status.UPDATING;
        }

        return Status.OK;
    }

    @Override
    protected void onCreateDeviceWidget(LayoutInflater inflater, FrameLayout container) {
        this.brightnessControl = new LightBrightnessControl(this.getContext());
        this.brightnessControl.setStateChangeListener(this);
        // Block and release use the same key, the class's simple name, so a release undoes the
        // block made by this card.
        this.brightnessControl.setOnTouchedListener((control, touched) -> {
            if (touched) {
                this.requestScrollViewBlock(LightCardFragment.class.getSimpleName());
            } else {
                this.releaseScrollViewBlock(LightCardFragment.class.getSimpleName());
            }
        });

        // The control is fixed at 100dp wide and wraps its content in height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PixelUtil.dpToPx(this.getContext(), 100), ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(this.brightnessControl, params);
    }

    @Override
    public void onStateChanged(LightBrightnessControl view, boolean isOn, float brightness) {
        // The previous values are captured before the model is changed, so a failed request can
        // roll back to them.
        int prevBrightness = this.getDevice().getBrightness();
        OnOff prevLampState = this.getDevice().getLampState();

        JSONObject body = new JSONObject();
        try {
            // Only the fields that differ from the model go into the body, and the model is
            // updated at the same time, before the request is sent.
            if (isOn != (this.getDevice().getLampState() == OnOff.on)) {
                OnOff newLampState = isOn ? OnOff.on : OnOff.off;
                this.getDevice().setLampState(newLampState);
                body.put("lampState", newLampState.toString());
            }

            // Maps 0..1 back to 0..255, rounding to the nearest step; for example, 0.5 gives
            // round(127.5) = 128.
            int newBrightness = Math.round(255.f * brightness);
            if (newBrightness != this.getDevice().getBrightness()) {
                this.getDevice().setBrightness(newBrightness);
                body.put("brightness", newBrightness);
            }

            AppSingleton.getInstance().startWaitDialog(this.getActivity());
            HttpApi.getInstance().setLight(body, this.getDevice(), true, (success, requestId, object) -> {
                // When the fragment is no longer attached, only the wait dialog is stopped.
                if (this.isAdded() && this.getActivity() != null) {
                    if (!success) {
                        this.getDevice().setLampState(prevLampState);
                        this.getDevice().setBrightness(prevBrightness);
                        // The callback may run off the main thread, so the redraw after a rollback
                        // is posted to the UI thread.
                        this.getActivity().runOnUiThread(this::refresh);
                    }
                }

                // The wait dialog is stopped whether or not the fragment is still attached.
                AppSingleton.getInstance().stopWaitDialog();
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void displayCustomizeFragment() {
        Bundle args = new Bundle(1);
        // Uses the same unique-id key that findDevice reads, so the sub-fragment can look up the
        // same light.
        args.putString("com.torvilor.android.UNIQUE_ID", this.getDevice().getUniqueId());

        LightCardCustomizeFragment fragment = new LightCardCustomizeFragment();
        fragment.setArguments(args);

        this.displayFragment(fragment, LightCardCustomizeFragment.class.getSimpleName());
    }
}
