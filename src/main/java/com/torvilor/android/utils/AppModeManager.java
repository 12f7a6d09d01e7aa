package com.torvilor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.support.annotation.Nullable;

import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.local.DeviceMessaging;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.main.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the mode the app works in: through the cloud, or in travel mode with the cameras reached
 * on the local network only. The mode is kept in the "Phoenix" preferences.
 */
public class AppModeManager {

    private static final String TAG = AppModeManager.class.getName();

    public enum AppMode {
        CLOUD, TRAVEL
    }

    private static AppModeManager mInstance;

    private AppMode mAppMode;

    public static AppModeManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppModeManager();
        }
        return mInstance;
    }

    /**
     * A build made for the local cameras starts in travel mode; any other starts on the cloud.
     */
    public AppMode getAppMode() {
        if (mAppMode == null) {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
            String defaultMode = (VuezoneModel.LOLA_BUILD ? AppMode.TRAVEL : AppMode.CLOUD).name();
            mAppMode = AppMode.valueOf(sharedPreferences.getString(Constants.PREFERENCES_NAMES.appMode.name(), defaultMode));
        }
        return mAppMode;
    }

    public boolean isClientOnCloud() {
        return getAppMode() == AppMode.CLOUD;
    }

    /**
     * Stores the mode and moves the process to the network it needs. With openMainScreen the
     * mode's main screen (the login flow for the cloud, the main screen with the local cameras for
     * travel mode, as LauncherActivity opens it) replaces the given activity; hybridTransition is
     * handed to that screen.
     */
    public void setAppMode(Activity activity, AppMode appMode, boolean openMainScreen, boolean hybridTransition) {
        mAppMode = appMode;
        activity.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFERENCES_NAMES.appMode.name(), appMode.name()).apply();
        changeNetworkMode(activity.getApplicationContext(), appMode == AppMode.TRAVEL);

        if (openMainScreen) {
            Intent intent = new Intent(activity, appMode == AppMode.CLOUD ? MainActivity.class : MainScreenActivity.class);
            intent.putExtra("com.torvilor.android.HYBRID_MODE_TRANSITION", hybridTransition);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * With localNetwork the process is bound to the Wi-Fi network the cameras are on, even when
     * it has no internet; otherwise it goes back to the system's default network.
     */
    public void changeNetworkMode(Context context, boolean localNetwork) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        Network wifiNetwork = null;
        if (localNetwork) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifiNetwork = network;
                    break;
                }
            }
        }
        Log.d(TAG, "Binding the process to " + (wifiNetwork != null ? "the Wi-Fi network" : "the default network"));
        connectivityManager.bindProcessToNetwork(wifiNetwork);
    }

    /**
     * Travel mode always uses the local network; the cloud uses it only when asked.
     */
    public void changeNetworkModeForCurrentMode(Context context, boolean localNetwork, @Nullable IAsyncResponseProcessor processor) {
        changeNetworkMode(context, localNetwork || getAppMode() == AppMode.TRAVEL);
        if (processor != null) {
            processor.onHttpFinished(true, 0, null);
        }
    }

    /**
     * Tells every camera over its local connection whether it may also use its transient (cloud)
     * connection. Fails when a camera could not be told.
     */
    public void changeCamerasNetworkingMode(boolean transientEnabled, IAsyncResponseProcessor processor) {
        boolean success = true;
        for (CameraInfo camera : DeviceUtils.getInstance().getDevices(CameraInfo.class)) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("transientEnabled", transientEnabled);
                JSONObject command = new JSONObject();
                command.put("action", "set");
                command.put("resource", "networking");
                command.put("properties", properties);
                success &= DeviceMessaging.getInstance().sendControlMessage(camera.getDeviceId(), command);
            } catch (JSONException e) {
                Log.e(TAG, "Networking mode command not built: " + e.getMessage());
                success = false;
            }
        }
        processor.onHttpFinished(success, 0, success ? null : "Networking mode not changed on every camera");
    }
}
