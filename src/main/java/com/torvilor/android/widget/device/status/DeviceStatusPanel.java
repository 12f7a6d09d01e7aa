/*
 * Base panel with five status icons (motion, audio, network, power and storage), which it finds by
 * id in a layout chosen by the subclass. Every icon starts hidden. Each setter picks a drawable
 * for the given state and shows the icon, or hides it when the state is null or not handled.
 * Level-list drawables show LTE, Wi-Fi and battery levels. Subclasses reach the icons through the
 * protected getters to change how states are shown.
 */
package com.torvilor.android.widget.device.status;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.state.NetworkState;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.devices.state.StorageState;

public abstract class DeviceStatusPanel extends RelativeLayout {

    private ImageView imageMotion;
    private ImageView imageAudio;
    private ImageView imageNetwork;
    private ImageView imagePower;
    private ImageView imageStorage;

    /**
     * Level given to the LTE level-list when the reported signal strength is negative.
     */
    private final int IMAGE_LEVEL_CAMERA_OFFLINE = 101;

    public DeviceStatusPanel(Context context) {
        super(context);
        setup();
    }

    public DeviceStatusPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public DeviceStatusPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {

        // getLayoutResource runs during construction, so a subclass must return a value that does
        // not depend on its own fields.
        LayoutInflater.from(getContext()).inflate(getLayoutResource(), this, true);

        // The layout must contain all five ids; a missing one makes findViewById return null, and
        // the setVisibility call after it throws.
        imageMotion = (ImageView) findViewById(R.id.ivMotion);
        imageMotion.setVisibility(View.GONE);

        imageAudio = (ImageView) findViewById(R.id.ivAudio);
        imageAudio.setVisibility(View.GONE);

        imageNetwork = (ImageView) findViewById(R.id.ivNetwork);
        imageNetwork.setVisibility(View.GONE);

        imagePower = (ImageView) findViewById(R.id.ivPower);
        imagePower.setVisibility(View.GONE);

        imageStorage = (ImageView) findViewById(R.id.ivStorage);
        imageStorage.setVisibility(View.GONE);

    }

    public void setMotionState(TriggerState state) {

        if (state == null) {
            imageMotion.setVisibility(View.GONE);
            return;
        }

        // Only triggered and armed show an icon here; every other value, such as disarmed, hides
        // it.
        switch (state) {
            case triggered:
                imageMotion.setImageResource(R.drawable.ic_devices_motiondetection_active);
                imageMotion.setVisibility(View.VISIBLE);
                break;
            case armed:
                imageMotion.setImageResource(R.drawable.ic_devices_motiondetection_enabled);
                imageMotion.setVisibility(View.VISIBLE);
                break;
            default:
                imageMotion.setVisibility(View.GONE);
        }

    }

    public void setAudioState(TriggerState state) {

        if (state == null) {
            imageAudio.setVisibility(View.GONE);
            return;
        }

        switch (state) {
            case triggered:
                imageAudio.setImageResource(R.drawable.ic_devices_audiodetection_active);
                imageAudio.setVisibility(View.VISIBLE);
                break;
            case armed:
                imageAudio.setImageResource(R.drawable.ic_devices_audiodetection_enabled);
                imageAudio.setVisibility(View.VISIBLE);
                break;
            default:
                imageAudio.setVisibility(View.GONE);
        }

    }

    public void setNetworkState(NetworkState state) {

        if (state == null) {
            imageNetwork.setVisibility(View.GONE);
            return;
        }

        // Made visible first; the branches below hide it again when there is nothing to show.
        imageNetwork.setVisibility(View.VISIBLE);

        if (state instanceof NetworkState.Ethernet) {
            // A disconnected Ethernet link hides the icon instead of showing a disconnected image.
            if (state.isConnected()) {
                imageNetwork.setImageResource(R.drawable.ic_network_ethernet);
            } else {
                imageNetwork.setVisibility(GONE);
            }
        } else if (state instanceof NetworkState.Lte) {
            // The level-list picks its image from the level, so a strength of 3 shows the item for
            // level 3.
            imageNetwork.setImageResource(R.drawable.lte_rssi_levels);
            NetworkState.Lte lte = (NetworkState.Lte) state;
            if (lte.getSignalStrength() >= 0) {
                imageNetwork.setImageLevel(lte.getSignalStrength());
            } else {
                imageNetwork.setImageLevel(IMAGE_LEVEL_CAMERA_OFFLINE);
            }
        } else if (state instanceof NetworkState.Wifi) {
            imageNetwork.setImageResource(R.drawable.rssi_levels);
            NetworkState.Wifi wifi = (NetworkState.Wifi) state;
            // Unlike LTE, a null or negative Wi-Fi strength hides the icon.
            if (wifi.getSignalStrength() != null && wifi.getSignalStrength() >= 0) {
                imageNetwork.setImageLevel(wifi.getSignalStrength());
            } else {
                imageNetwork.setVisibility(GONE);
            }
        } else {
            imageNetwork.setVisibility(GONE);
        }
    }

    public void setPowerState(PowerState state) {

        if (state == null) {
            imagePower.setVisibility(View.GONE);
            return;
        }

        imagePower.setVisibility(View.VISIBLE);

        // The checks run in order, and the first matching state type decides the icon.
        if (state instanceof PowerState.OnBattery) {

            imagePower.setImageResource(R.drawable.battery_levels);
            // The battery level becomes the drawable level, and the battery level-list picks its
            // image from it.
            imagePower.setImageLevel(state.getBatteryLevel());

        } else if (state instanceof PowerState.NotCharging) {
            imagePower.setImageResource(R.drawable.ic_caution_yellow);
        } else if (state instanceof PowerState.AcPowered) {
            imagePower.setImageResource(R.drawable.ic_devices_acpowered);
        } else if (state instanceof PowerState.Charging) {
            imagePower.setImageResource(R.drawable.ic_devices_battery_charging);
        } else if (state instanceof PowerState.Charged) {
            imagePower.setImageResource(R.drawable.ic_battery_charged);
        } else {
            imagePower.setVisibility(GONE);
        }

    }

    public void setStorageState(StorageState state) {

        if (state != null) {

            // Storage types other than SD and USB hide the icon; for SD and USB, the icon is
            // chosen before it is shown.
            switch (state.getType()) {
                case SD:
                    setSdStorageState(state);
                    imageStorage.setVisibility(View.VISIBLE);
                    break;
                case USB:
                    setUsbStorageState(state);
                    imageStorage.setVisibility(View.VISIBLE);
                    break;
                default:
                    imageStorage.setVisibility(View.GONE);
            }


        } else {
            imageStorage.setVisibility(View.GONE);
        }
    }

    private void setSdStorageState(@NonNull StorageState state) {

        // The same view is reused for every update, so a tint from an earlier recording or
        // low-storage state would otherwise stay.
        imageStorage.clearColorFilter();

        if (state instanceof StorageState.Recording) {
            imageStorage.setImageResource(R.drawable.ic_devices_storage_enabled);
            imageStorage.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_bbc_orange));
        } else if (state instanceof StorageState.Disabled) {
            imageStorage.setImageResource(R.drawable.ic_devices_storage_disabled);
        } else if (state instanceof StorageState.Enabled) {
            imageStorage.setImageResource(R.drawable.ic_devices_storage_enabled);
        } else if (state instanceof StorageState.LowStorage) {
            imageStorage.setImageResource(R.drawable.ic_devices_storage_enabled);
            // LOW tints the icon yellow and VERY_LOW tints it red; any other level leaves it
            // untinted, because the filter was cleared above.
            switch (((StorageState.LowStorage) state).getLevel()) {
                case LOW:
                    imageStorage.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_yellow));
                    break;
                case VERY_LOW:
                    imageStorage.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_red_storage));
                    break;
            }
        } else {
            // Any other state shows the disabled icon.
            imageStorage.setImageResource(R.drawable.ic_devices_storage_disabled);
        }

    }

    private void setUsbStorageState(@NonNull StorageState state) {

        // The USB icons are never tinted, but a tint left by an earlier SD state has to be
        // cleared.
        imageStorage.clearColorFilter();

        if (state instanceof StorageState.Recording) {
            imageStorage.setImageResource(R.drawable.ic_usb_orange);
        } else if (state instanceof StorageState.Disabled) {
            imageStorage.setImageResource(R.drawable.ic_usb_alert);
        } else if (state instanceof StorageState.Enabled) {
            imageStorage.setImageResource(R.drawable.ic_usb_normal);
        } else {
            // Any other state, such as low storage, shows the alert icon.
            imageStorage.setImageResource(R.drawable.ic_usb_alert);
        }
    }

    /**
     * These getters let subclasses override the setters, because the icon fields are private.
     */
    protected ImageView getImageMotion() {
        return imageMotion;
    }

    protected ImageView getImageAudio() {
        return imageAudio;
    }

    protected ImageView getImageNetwork() {
        return imageNetwork;
    }

    protected ImageView getImagePower() {
        return imagePower;
    }

    protected ImageView getImageStorage() {
        return imageStorage;
    }

    @LayoutRes
    protected abstract int getLayoutResource();
}
