/*
 * Routes a camera's settings screens: most methods wrap one camera identifier in a Bundle and pass
 * it with a fragment class to the inherited startFragment, while the launcher and network-change
 * routes start activities instead. The identifier depends on the route: the network-change and
 * baby sensor screens receive the unique id under CAMERA_ID, and most other camera screens receive
 * the device id under that same key. The Wi-Fi settings route defers its work until device support
 * is initialized, reporting through the caller's loading listener.
 */
package com.torvilor.android.settings.device.router;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.ManageCamerasFragment;
import com.torvilor.android.settings.SettingsArloMobileUsageFragment;
import com.torvilor.android.settings.SettingsArloSmartAlertsFragment;
import com.torvilor.android.settings.SettingsCameraAudioFragment;
import com.torvilor.android.settings.SettingsCameraLedFragment;
import com.torvilor.android.settings.SettingsCameraVideoFragment;
import com.torvilor.android.settings.SettingsLTEAPNEditFragment;
import com.torvilor.android.settings.SettingsLTENetworkModeFragment;
import com.torvilor.android.settings.SettingsSDCardFragment;
import com.torvilor.android.settings.SettingsSubscriptionFragment;
import com.torvilor.android.settings.activityzones.view.SettingsActivityZonesFragment;
import com.torvilor.android.settings.arlobaby.SettingsSensorAirQualityFragment;
import com.torvilor.android.settings.arlobaby.SettingsSensorHumidityFragment;
import com.torvilor.android.settings.arlobaby.SettingsSensorTemperatureFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.enums.ProductType;

public class SettingsCameraRouter extends SettingsDeviceRouter<CameraInfo> {

    private static final String TAG = "SettingsCameraRouter";

    public SettingsCameraRouter(@NonNull SettingsRouter.Navigator navigator, CameraInfo device) {
        super(navigator, device);
    }

    public void toLauncher() {
        // Together the two flags clear the current task and start MainScreenActivity as the root
        // of a new one, so Back does not return to the settings screens.
        Intent mainInent = new Intent(getContext(), MainScreenActivity.class);
        mainInent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainInent);
    }

    public void toWifiSetup() {
        Bundle bundle = new Bundle();
        // Unlike most routes here, the network change flow is given the unique id, not the device
        // id, under CAMERA_ID.
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getUniqueId());
        // Product type is chosen in order: arloq and arloqs device types both map to
        // ProductType.arloq; otherwise a model id equal to ABC1000 ignoring case (for example
        // abc1000) maps to arlobaby; any other camera gets no PRODUCT_TYPE extra. The model id is
        // read only when the type check fails, and must then be non-null.
        if (getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs) {
            bundle.putSerializable("com.torvilor.android.PRODUCT_TYPE", ProductType.arloq);
        } else if (getDevice().getModelId().equalsIgnoreCase("ABC1000")) {
            // Baby cameras also get a product type extra
            bundle.putSerializable("com.torvilor.android.PRODUCT_TYPE", ProductType.arlobaby);
        }
        // Opens SetupActivity fast-forwarded to its CHANGE_NETWORK step, carrying the camera id
        // and the optional product type.
        startActivity(SetupActivity.fastForward(
                SetupActivity.CHANGE_NETWORK, getContext(), bundle
        ));
    }

    public void toLteApnSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsLTEAPNEditFragment.class));
    }

    public void toArloMobileUsage() {
        // The capacity of one matches the single id this route stores.
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsArloMobileUsageFragment.class));
    }

    public void toVideoSettings() {
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsCameraVideoFragment.class));
    }

    public void toActivityZoneSettings() {
        // The activity zones fragment builds its own class-and-bundle pair from the device, so
        // this router does not choose the keys.
        startFragment(SettingsActivityZonesFragment.bundleForDevice(getDevice()));
    }

    public void toAudioSettings() {
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsCameraAudioFragment.class));

    }

    public void toSdStorageSettings() {
        Bundle bundle = new Bundle();
        // The SD card screen needs the storage device id of the camera's parent base station, so
        // getParentBasestation must return one whenever this route runs; the camera's own device
        // id goes under CAMERA_INFO rather than CAMERA_ID.
        bundle.putString("com.torvilor.android.storage.SD_DEVICEID", getDevice().getParentBasestation().getStorageDeviceID());
        bundle.putString("com.torvilor.android.CAMERA_INFO", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsSDCardFragment.class));
    }

    public void toNetworkMode() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsLTENetworkModeFragment.class));
    }

    public void toWifiSettings(SettingsRouter.OnLoadingListener loadingListener) {
        // The bundle is built inside the callback, so the device is read when
        // runAfterDeviceSupportInitialized runs it, not when this method is called; otherwise it
        // matches toWifiSetup.
        runAfterDeviceSupportInitialized(() -> {
            Bundle bundle = new Bundle();
            bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getUniqueId());
            if (getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs) {
                bundle.putSerializable("com.torvilor.android.PRODUCT_TYPE", ProductType.arloq);
            } else if (getDevice().getModelId().equalsIgnoreCase("ABC1000")) {
                // Baby cameras also get a product type extra
                bundle.putSerializable("com.torvilor.android.PRODUCT_TYPE", ProductType.arlobaby);
            }
            startActivity(SetupActivity.fastForward(
                    SetupActivity.CHANGE_NETWORK, getContext(), bundle
            ));
        }, loadingListener);
    }

    public void toEditArloSmart() {
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsArloSmartAlertsFragment.class));
    }

    public void toAddArloSmart() {
        // No camera id is stored; the subscription screen is opened only in its changePlanOptions
        // flow.
        Bundle bundle = new Bundle(1);
        bundle.putSerializable(
                "com.torvilor.android.SUBSCRIPTION_FLOW_TYPE",
                SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changePlanOptions
        );
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsSubscriptionFragment.class));
    }

    public void toLedSettings() {
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsCameraLedFragment.class));
    }

    public void toTemperatureSensor() {
        Bundle bundle = new Bundle();
        // The three baby sensor screens are keyed by unique id, like the network-change routes.
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsSensorTemperatureFragment.class));
    }

    public void toHumiditySensor() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsSensorHumidityFragment.class));
    }

    public void toAirQualitySensor() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsSensorAirQualityFragment.class));
    }

    public void toActivateCamera() {
        // A null bundle is passed, so the camera management screen gets no arguments from this
        // router.
        startFragment(new SupportFragmentKlassBundle(null, ManageCamerasFragment.class));
    }

}
