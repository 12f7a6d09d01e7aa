/*
 * Routes call audio between the loudspeaker, a wired headset and a Bluetooth SCO link, and tells a
 * listener when the route changes. start() records the current speaker state as the user's choice,
 * detects the attached headset, applies the route and registers a broadcast receiver. The receiver
 * then reacts to wired plug and Bluetooth headset broadcasts by switching the speaker and SCO and
 * updating the shared currentHeadsetType. setSpeakerphoneOn() updates the same user choice, which
 * the receiver uses to turn the speaker back on when the active headset goes away. stop()
 * unregisters the receiver and drops the listener.
 */
package com.torvilor.android.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class AudioRouter {

    private static final String TAG = AudioRouter.class.getName();
    /**
     * Built lazily by getInstance(); the constructor is public, so other instances can exist
     * beside this one.
     */
    private static AudioRouter mInstance;

    private enum HeadsetTypeEnum {
        NONE(),
        WIRED(),
        BLUETOOTH();
    }

    private Context mContext;
    private AudioManager audioManager;
    private BroadcastReceiver headphoneReceiver;
    private IntentFilter headsetIntentFilter;
    private AudioRouterListener mListener;
    /**
     * Last known headset in use; it is null until start() or the first broadcast sets it.
     */
    private HeadsetTypeEnum currentHeadsetType;
    /**
     * Speaker choice to restore when the headset in use is removed; start() seeds it from the
     * system and setSpeakerphoneOn() overwrites it.
     */
    private boolean isSpeakerOnByUser = false;
    /**
     * Keeps start() and stop() paired, since Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;

    public static AudioRouter getInstance() {
        if (mInstance == null) {
            // Whatever AppSingleton.getInstance() returns becomes the Context used for the audio
            // service and for receiver registration.
            mInstance = new AudioRouter(AppSingleton.getInstance());
        }
        return mInstance;
    }

    public AudioRouter(Context context) {
        mContext = context;
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Listens to wired plug events and to both Bluetooth headset connection and SCO audio
        // state changes, so every route change reaches the receiver.
        headsetIntentFilter = new IntentFilter();
        headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetIntentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        headsetIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        headphoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // ACTION_HEADSET_PLUG carries an int "state", 0 when unplugged and nonzero when
                // plugged; a broadcast without the extra changes nothing but still notifies the
                // listener.
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        // Headset unplugged
                        Log.d(TAG, "Unplugged headset");

                        // The speaker is restored only if the wired headset was the one in use and
                        // the user had chosen the speaker before.
                        if (currentHeadsetType == HeadsetTypeEnum.WIRED) {
                            if (isSpeakerOnByUser && !isSpeakerOn()) {
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }

                        // Another device may still be attached, so the type is detected again, and
                        // a remaining Bluetooth headset takes the audio over SCO.
                        currentHeadsetType = getCurrentHeadsetType();
                        if (currentHeadsetType == HeadsetTypeEnum.BLUETOOTH) {
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                        }
                    } else {
                        // Headset plugged in
                        Log.d(TAG, "Plugged headset");

                        // A plugged wired headset always wins: the speaker goes off, SCO is
                        // stopped if Bluetooth was active, and the type is set to WIRED without
                        // querying devices.
                        audioManager.setSpeakerphoneOn(false);

                        if (currentHeadsetType == HeadsetTypeEnum.BLUETOOTH) {
                            audioManager.stopBluetoothSco();
                            audioManager.setBluetoothScoOn(false);
                        }

                        currentHeadsetType = HeadsetTypeEnum.WIRED;
                    }
                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()) ||
                        BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                    // Both Bluetooth actions share EXTRA_STATE, so connection and audio constants
                    // meet in one switch; a missing extra yields -1, and intermediate states such
                    // as connecting fall to default and leave routing unchanged.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            // Bluetooth headset connected
                            Log.d(TAG, "BT headset connected");

                            audioManager.setSpeakerphoneOn(false);

                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);

                            currentHeadsetType = HeadsetTypeEnum.BLUETOOTH;
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            // Bluetooth headset disconnected
                            Log.d(TAG, "BT headset disconnected");

                            // SCO is stopped first; the user's speaker choice comes back only when
                            // Bluetooth was the headset in use.
                            audioManager.stopBluetoothSco();
                            audioManager.setBluetoothScoOn(false);

                            if (currentHeadsetType == HeadsetTypeEnum.BLUETOOTH) {
                                if (isSpeakerOnByUser && !isSpeakerOn()) {
                                    audioManager.setSpeakerphoneOn(true);
                                }
                            }

                            // If a wired headset remains, the speaker is forced off again,
                            // overriding the restore above.
                            currentHeadsetType = getCurrentHeadsetType();
                            if (currentHeadsetType == HeadsetTypeEnum.WIRED)
                                audioManager.setSpeakerphoneOn(false);
                            break;
                        default:
                            if (FeatureAvailability.isLoggingEnabled()) {
                                Log.d(TAG, "Intent action: " + intent.getAction() + ". Ignoring profile state " + state);
                            }
                            break;
                    }
                }

                // The listener is told after every received broadcast, including ignored states.
                if (mListener != null) {
                    mListener.updateUI();
                }

                if (FeatureAvailability.isLoggingEnabled()) {
                    switch (currentHeadsetType) {
                        case NONE:
                            Log.d(TAG, "No headset");
                            break;
                        case WIRED:
                            Log.d(TAG, "Using wired headset");
                            break;
                        case BLUETOOTH:
                            Log.d(TAG, "Using bluetooth headset");
                            break;
                    }
                }
            }
        };
    }


    /**
     * Reports the system speakerphone state, which can differ from isSpeakerOnByUser after a
     * headset forced it off.
     */
    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }


    /**
     * Method to register headphoneReceiver, detect the current headset type and initialize UI accordingly
     */
    public void start(AudioRouterListener listener) {
        mListener = listener;

        // Read before any routing change below, because the WIRED and BLUETOOTH branches turn the
        // speaker off.
        isSpeakerOnByUser = isSpeakerOn();
        Log.d(TAG, "Current speakerphone state: " + isSpeakerOnByUser);

        currentHeadsetType = getCurrentHeadsetType();

        switch (currentHeadsetType) {
            case NONE:
                Log.d(TAG, "No headset");
                break;
            case WIRED:
                Log.d(TAG, "Using wired headset");
                audioManager.setSpeakerphoneOn(false);
                break;
            case BLUETOOTH:
                Log.d(TAG, "Using bluetooth headset");
                // SCO is started and the speaker turned off so a Bluetooth headset found at start
                // carries the audio.
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                break;
        }

        if (mListener != null) {
            mListener.updateUI();
        }

        // Register receiver just once.
        if (!isReceiverRegistered) {
            mContext.registerReceiver(headphoneReceiver, headsetIntentFilter);
        }

        // Set after registration, so repeated start() calls re-detect and re-route but keep a
        // single registration.
        isReceiverRegistered = true;
    }


    /**
     * Method to unregister headphoneReceiver.
     */
    public void stop() {
        if (isReceiverRegistered) {
            mContext.unregisterReceiver(headphoneReceiver);
        }

        isReceiverRegistered = false;
        // With the listener cleared, a later start() must pass a new one to get UI updates.
        mListener = null;
    }


    /**
     * Sets the speakerphone as chosen by the user; when it is turned off while a bluetooth headset
     * is in use, audio is routed back to the bluetooth SCO link.
     */
    public void setSpeakerphoneOn(boolean state) {
        Log.d(TAG, "setSpeakerphoneOn: " + state);

        // Stored before being applied, so the receiver can restore this choice when a headset
        // disconnects.
        isSpeakerOnByUser = state;
        audioManager.setSpeakerphoneOn(isSpeakerOnByUser);

        if (!isSpeakerOnByUser && currentHeadsetType == HeadsetTypeEnum.BLUETOOTH) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    /**
     * Detects the connected headset type; the first wired or bluetooth device found wins.
     */
    @SuppressLint("NewApi")
    private HeadsetTypeEnum getCurrentHeadsetType() {

        HeadsetTypeEnum headsetTypeEnum = HeadsetTypeEnum.NONE;

        // Before API 23 only AudioManager flags are available; wired is checked first, so with
        // both attached the result is WIRED, and Bluetooth counts only while SCO is on.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (audioManager.isWiredHeadsetOn()) {
                headsetTypeEnum = HeadsetTypeEnum.WIRED;
            } else if (audioManager.isBluetoothScoOn()) {
                headsetTypeEnum = HeadsetTypeEnum.BLUETOOTH;
            } else {
                headsetTypeEnum = HeadsetTypeEnum.NONE;
            }

        } else {
            boolean deviceFound = false;

            // Inputs and outputs are both scanned; A2DP and SCO devices count as Bluetooth, and
            // the first matching device in the returned array decides the type.
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS | AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo deviceInfo : audioDevices) {
                switch (deviceInfo.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        if (FeatureAvailability.isLoggingEnabled()) {
                            Log.d(TAG, "getCurrentHeadsetType: Wired device name " + deviceInfo.getProductName() + ", type " + deviceInfo.getType());
                        }
                        headsetTypeEnum = HeadsetTypeEnum.WIRED;
                        deviceFound = true;
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        if (FeatureAvailability.isLoggingEnabled()) {
                            Log.d(TAG, "getCurrentHeadsetType: Bluetooth device name " + deviceInfo.getProductName() + ", type " + deviceInfo.getType());
                        }
                        headsetTypeEnum = HeadsetTypeEnum.BLUETOOTH;
                        deviceFound = true;
                        break;
                    default:
                        break;
                }
                // The break inside the switch exits only the switch, so this flag is what stops
                // the loop at the first headset found.
                if (deviceFound) {
                    break;
                }
            }
        }

        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "getCurrentHeadsetType: Found headset type " + headsetTypeEnum.name());
        }
        return headsetTypeEnum;
    }

}
