/*
 * Settings card that shows one smart device: its picture, an editable name, a row of status icons
 * and a device-on switch panel. setup inflates the card layout and wires three flows. The edit
 * icon enters rename mode, a text watcher enables save only for a valid name, and save sends the
 * rename through HttpApi, then keeps or restores the name depending on the reply.
 * setArloSmartDevice stores the device and refresh copies its name and picture into the views. The
 * host calls the separate set...State methods to pick each status icon, which is hidden for null
 * or unknown states.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.state.NetworkState;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.devices.state.StorageState;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;

public class ArloSettingsProductInfoWidget extends RelativeLayout
{
    private static final String TAG = "ArloSettingsProductInfoWidget";

    private View mLayout;
    private EditTextVerified mNameTextView;
    private ArloTextView mSaveTextView;
    private ImageView mProductImage;
    private ImageView mEditImage;
    private ImageView mIconAudio;
    private ImageView mIconMotion;
    private ImageView mIconPower;
    private ImageView mIconStorage;
    private ImageView mIconNetwork;
    private Switch switchDeviceOn;
    private ArloSmartDevice mProductInfo;
    /**
     * Drawable level given to the LTE icon when its signal strength is negative.
     */
    private final int IMAGE_LEVEL_CAMERA_OFFLINE = 101;
    /**
     * Name that a failed rename restores; refresh and a successful rename update it.
     */
    private String mPreviousName;
    /**
     * Visibility each status panel returns to after editing; rename mode hides a panel only while
     * its recorded value is VISIBLE.
     */
    private int mIconPanelVisibility = View.VISIBLE;
    /**
     * Starts as INVISIBLE, but setup calls setDeviceOnPanelVisible(false), which replaces it with
     * GONE.
     */
    private int mDeviceOnPanelVisibility = View.INVISIBLE;
    private RelativeLayout rlDeviceOnLayout;
    private RelativeLayout rlIconLayout;

    private ProductInfoCardListener productInfoCardListener;

    public interface ProductInfoCardListener {
        /**
         * Fired when rename mode starts and after each rename reply, whether it succeeded or
         * failed.
         */
        void productInfoCardRefreshed();
    }

    private DeviceOnListener deviceOnListener;

    public interface DeviceOnListener {
        /**
         * Receives every change of the switch, whether it came from the user or from code.
         */
        void deviceOnChanged(boolean isChecked);
    }

    public ArloSettingsProductInfoWidget(Context context) {
        super(context);

        setup();
    }

    public ArloSettingsProductInfoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public ArloSettingsProductInfoWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    private void setup()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the inflated views directly to this RelativeLayout, so the findViewById calls
        // below search its children.
        inflater.inflate(R.layout.settings_product_info_widget, this, true);
        mNameTextView = (EditTextVerified) findViewById(R.id.product_name_text_view);
        mNameTextView.setTypeface(AppTypeface.BOLD);
        mNameTextView.setBackgroundResource(0);
        mNameTextView.setBackgroundEnabled(false);
        // The name starts read-only and without a background; clicking the edit icon is what makes
        // it focusable.
        mNameTextView.setFocusable(false);
        mSaveTextView = (ArloTextView) findViewById(R.id.tvSave);
        mProductImage = (ImageView) findViewById(R.id.product_image_image_view);
        mEditImage = (ImageView) findViewById(R.id.ivEdit);
        mIconAudio = (ImageView) findViewById(R.id.ivAudio);
        mIconMotion = (ImageView) findViewById(R.id.ivMotion);
        mIconPower = (ImageView) findViewById(R.id.ivPower);
        mIconStorage = (ImageView) findViewById(R.id.ivStorage);
        mIconNetwork = (ImageView) findViewById(R.id.ivNetwork);
        switchDeviceOn = (Switch) findViewById(R.id.switchDevice);
        rlDeviceOnLayout = (RelativeLayout) findViewById(R.id.rlDeviceOn);
        rlIconLayout = (RelativeLayout) findViewById(R.id.rlIcons);

        setBackgroundResource(android.R.color.white);

        // Enters rename mode: the name becomes focusable and gets the keyboard with the cursor at
        // its end plus an underline, and the edit icon is swapped for the save button.
        mEditImage.setOnClickListener(v -> {
            mNameTextView.setFocusableInTouchMode(true);
            mNameTextView.setFocusable(true);
            mNameTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager) AppSingleton.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mNameTextView, 0);
            mNameTextView.setCursorVisible(true);
            mNameTextView.setSelection(mNameTextView.getText().length());
            mNameTextView.setPaintFlags(mNameTextView.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
            mEditImage.setVisibility(GONE);
            mSaveTextView.setVisibility(VISIBLE);

            // Panels are hidden as INVISIBLE rather than GONE, so they keep their space while the
            // name is being edited.
            if (mIconPanelVisibility == View.VISIBLE) {
                rlIconLayout.setVisibility(View.INVISIBLE);
            }
            if (mDeviceOnPanelVisibility == View.VISIBLE) {
                rlDeviceOnLayout.setVisibility(View.INVISIBLE);
            }

            if (productInfoCardListener != null) {
                productInfoCardListener.productInfoCardRefreshed();
            }
        });

        mNameTextView.setRegExp(AppSingleton.getInstance().getApplicationContext().getString(R.string.regexpr_device_name));
        mNameTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only when the trimmed name is non-empty and EditTextVerified
                // reports the input valid; for example, a name of three spaces disables it.
                mSaveTextView.setEnabled(!mNameTextView.getText().toString().trim().isEmpty() && mNameTextView.isInputValid());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Leaves rename mode first and restores each panel to its recorded visibility, then sends
        // the trimmed name.
        mSaveTextView.setOnClickListener(v -> {
            // Clears only the underline added in edit mode.
            mNameTextView.setPaintFlags(mNameTextView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mNameTextView.setSelected(false);
            mNameTextView.setCursorVisible(false);
            mEditImage.setVisibility(VISIBLE);
            mSaveTextView.setVisibility(GONE);
            rlIconLayout.setVisibility(mIconPanelVisibility);
            rlDeviceOnLayout.setVisibility(mDeviceOnPanelVisibility);

            InputMethodManager imm = (InputMethodManager) AppSingleton.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNameTextView.getWindowToken(), 0);

            String newName = mNameTextView.getText().toString().trim();
            // The reply decides the outcome: on failure the error is reported and the field
            // reverts to mPreviousName; on success the device and mPreviousName take the new name.
            HttpApi.getInstance().renameSmartDevice(AppSingleton.getInstance().getApplicationContext(), newName, mProductInfo, (success, responseCode, response) -> {
                if (!success) {
                    VuezoneModel.reportUIError(null, response);
                    mNameTextView.setText(mPreviousName);
                }else {
                    mProductInfo.setDeviceName(newName);
                    mPreviousName = newName;
                    // Copies the new name to each device in DeviceUtils with the same unique id,
                    // so other copies of this device show it too; devices with a null id are
                    // skipped.
                    DeviceUtils.getInstance().getDeviceStream()
                            .filter(d-> d.getUniqueId() != null && d.getUniqueId().equals(mProductInfo.getUniqueId()))
                            .forEach(d->d.setDeviceName(newName));
                }
                if (productInfoCardListener != null) {
                    productInfoCardListener.productInfoCardRefreshed();
                }
            });

            // Runs right after the request is issued, not in its callback, so the field becomes
            // read-only again whatever the reply.
            mNameTextView.setFocusableInTouchMode(false);
            mNameTextView.setFocusable(false);
        });

        // Forwards each change straight to deviceOnListener when one is set; the switch state is
        // not stored here.
        switchDeviceOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (deviceOnListener != null) {
                deviceOnListener.deviceOnChanged(isChecked);
            }
        });

        // Each null state hides its icon, so the card shows no status icons until the host
        // supplies states.
        setMotionState(null);
        setAudioState(null);
        setStorageState(null);
        setPowerState(null);
        setNetworkState(null);
        setDeviceOnPanelVisible(mDeviceOnPanelVisibility == View.VISIBLE);
    }

    /**
     * Copies the device's name and large image into the views, and does nothing while no device is
     * set.
     */
    public void refresh()
    {
        if(mProductInfo != null)
        {
            // The save button is visible only in rename mode, so a refresh during editing keeps
            // the text being typed.
            if(mSaveTextView.getVisibility() != VISIBLE)
            {
                mNameTextView.setText(mProductInfo.getDeviceName());
            }

            // Records the displayed name as the value a failed rename reverts to.
            mPreviousName = mNameTextView.getText().toString();
            mProductImage.setImageResource(mProductInfo.getDrawableIdBig());
        }
    }

    /**
     * Replaces the device and shows it at once; the status icons are left unchanged.
     */
    public void setArloSmartDevice(ArloSmartDevice arloSmartDevice)
    {
        this.mProductInfo = arloSmartDevice;
        refresh();
    }

    /**
     * Method sets the edit image visibility based on the
     * editable parameter
     *
     * @param editable boolean describing if text can be edited.
     */
    public void setEditable(boolean editable)
    {
        if(editable)
        {
            mEditImage.setVisibility(VISIBLE);
        }
        else {
            mEditImage.setVisibility(GONE);
        }
    }

    /**
     * Method sets the visibility for the name TextView.
     * @param visibility  Boolean describing if name TextView is visible or not.
     */
    public void setNameVisible(boolean visible)
    {
        mNameTextView.setVisibility(visible?VISIBLE:GONE);
    }

    /**
     * Method that sets visibility for audio icon and color.
     * @param audioState AudioState
     */
    public void setAudioState(TriggerState audioState)
    {
        // Only armed and triggered show the icon, each with its own drawable; null and every other
        // state hide it.
        if (audioState != null) {
            switch (audioState) {
                case armed:
                    mIconAudio.setImageResource(R.drawable.ic_devices_audiodetection_enabled);
                    mIconAudio.setVisibility(VISIBLE);
                    break;
                case triggered:
                    mIconAudio.setImageResource(R.drawable.ic_devices_audiodetection_active);
                    mIconAudio.setVisibility(VISIBLE);
                    break;
                default:
                    mIconAudio.setVisibility(GONE);
                    break;
            }
        } else {
            mIconAudio.setVisibility(GONE);
        }
    }

    /**
     * Method that sets visibility for motion icon and color.
     * @param motionState MotionState
     */
    public void setMotionState(TriggerState motionState)
    {
        // Same mapping as setAudioState, using the motion-detection drawables.
        if (motionState != null) {
            switch (motionState) {
                case armed:
                    mIconMotion.setImageResource(R.drawable.ic_devices_motiondetection_enabled);
                    mIconMotion.setVisibility(VISIBLE);
                    break;
                case triggered:
                    mIconMotion.setImageResource(R.drawable.ic_devices_motiondetection_active);
                    mIconMotion.setVisibility(VISIBLE);
                    break;
                default:
                    mIconMotion.setVisibility(GONE);
                    break;
            }
        } else {
            mIconMotion.setVisibility(GONE);
        }
    }

    /**
     * Method that sets the storage icon based on the storage type and state.
     * The icon is hidden when there is no SD or USB storage.
     */
    public void setStorageState(StorageState storageState)
    {
        if (storageState != null) {
            mIconStorage.clearColorFilter();
            // Only SD and USB storage show the icon, and the storage type picks which set of
            // drawables the state is drawn from.
            switch (storageState.getType()) {
                case SD:
                    setSdStorageState(storageState);
                    mIconStorage.setVisibility(VISIBLE);
                    break;

                case USB:
                    setUsbStorageState(storageState);
                    mIconStorage.setVisibility(VISIBLE);
                    break;

                default:
                    mIconStorage.setVisibility(GONE);
                    break;
            }
        } else {
            mIconStorage.setVisibility(GONE);
        }
    }

    /**
     * Only Recording and LowStorage set a color filter; setStorageState clears any earlier one
     * first.
     */
    private void setSdStorageState(@NonNull StorageState storage) {
        if (storage instanceof StorageState.Recording) {
            mIconStorage.setImageResource(R.drawable.ic_devices_storage_enabled);
            mIconStorage.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_bbc_orange));
        } else if (storage instanceof StorageState.Disabled) {
            mIconStorage.setImageResource(R.drawable.ic_devices_storage_disabled);
        } else if (storage instanceof StorageState.Enabled) {
            mIconStorage.setImageResource(R.drawable.ic_devices_storage_enabled);
        } else if (storage instanceof StorageState.LowStorage) {
            StorageState.LowStorage state = ((StorageState.LowStorage) storage);
            mIconStorage.setImageResource(R.drawable.ic_devices_storage_enabled);
            // Any level other than LOW and VERY_LOW keeps the enabled drawable with no tint.
            switch (state.getLevel()) {
                case LOW:
                    mIconStorage.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_yellow));
                    break;
                case VERY_LOW:
                    mIconStorage.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_red_storage));
                    break;
            }
        } else {
            // States not matched above fall back to the disabled drawable.
            mIconStorage.setImageResource(R.drawable.ic_devices_storage_disabled);
        }
    }

    /**
     * USB states only pick a drawable and never set a tint; Disabled and unmatched states share
     * the alert drawable.
     */
    private void setUsbStorageState(@NonNull StorageState storage) {
        if (storage instanceof StorageState.Recording) {
            mIconStorage.setImageResource(R.drawable.ic_usb_orange);
        } else if (storage instanceof StorageState.Disabled) {
            mIconStorage.setImageResource(R.drawable.ic_usb_alert);
        } else if (storage instanceof StorageState.Enabled) {
            mIconStorage.setImageResource(R.drawable.ic_usb_normal);
        } else {
            mIconStorage.setImageResource(R.drawable.ic_usb_alert);
        }
    }

    /**
     * Method that sets the network icon status based on the signal strength level
     * @param networkState NetworkState
     */
    public void setNetworkState(NetworkState networkState)
    {
        if (networkState != null) {
            // Shown first, then hidden again by any branch that has nothing to draw.
            mIconNetwork.setVisibility(VISIBLE);

            if (networkState instanceof NetworkState.Ethernet) {
                // A disconnected Ethernet link hides the icon instead of showing a disconnected
                // image.
                if (networkState.isConnected()) {
                    mIconNetwork.setImageResource(R.drawable.ic_network_ethernet);
                } else {
                    mIconNetwork.setVisibility(GONE);
                }
            } else if (networkState instanceof NetworkState.Lte) {
                mIconNetwork.setImageResource(R.drawable.lte_rssi_levels);

                NetworkState.Lte lteNetwork = (NetworkState.Lte) networkState;

                // A strength of 0 or more becomes the drawable level directly, so 3 sets level 3;
                // a negative value selects IMAGE_LEVEL_CAMERA_OFFLINE.
                if (lteNetwork.getSignalStrength() >= 0) {
                    mIconNetwork.setImageLevel(lteNetwork.getSignalStrength());
                } else {
                    mIconNetwork.setImageLevel(IMAGE_LEVEL_CAMERA_OFFLINE);
                }
            } else if (networkState instanceof NetworkState.Wifi) {
                mIconNetwork.setImageResource(R.drawable.rssi_levels);

                NetworkState.Wifi wifiNetwork = (NetworkState.Wifi) networkState;

                // The null check comes first so the comparison never unboxes null; unlike LTE, a
                // null or negative Wi-Fi strength hides the icon instead of using a fallback
                // level.
                if (wifiNetwork.getSignalStrength() != null && wifiNetwork.getSignalStrength() >= 0) {
                    mIconNetwork.setImageLevel(wifiNetwork.getSignalStrength());
                } else {
                    mIconNetwork.setVisibility(GONE);
                }
            } else {
                mIconNetwork.setVisibility(GONE);
            }
        } else {
            mIconNetwork.setVisibility(GONE);
        }
    }

    /**
     * Method that sets the power icon status based on the battery level image resource
     * @param powerState PowerState
     */
    public void setPowerState(PowerState powerState)
    {
        if (powerState != null) {
            mIconPower.setVisibility(VISIBLE);

            if (powerState instanceof PowerState.OnBattery) {
                mIconPower.setImageResource(R.drawable.battery_levels);
                // The battery level becomes the level of the battery_levels drawable, so a level
                // of 40 sets level 40.
                mIconPower.setImageLevel(powerState.getBatteryLevel());
            } else if (powerState instanceof PowerState.NotCharging) {
                mIconPower.setImageResource(R.drawable.ic_caution_yellow);
            } else if (powerState instanceof PowerState.AcPowered) {
                mIconPower.setImageResource(R.drawable.ic_devices_acpowered);
            } else if (powerState instanceof PowerState.Charging) {
                // Charging and Charged show the same icon.
                mIconPower.setImageResource(R.drawable.ic_devices_battery_charging);
            } else if (powerState instanceof PowerState.Charged) {
                mIconPower.setImageResource(R.drawable.ic_devices_battery_charging);
            } else {
                // Any power state not matched above hides the icon.
                mIconPower.setVisibility(GONE);
            }
        } else {
            mIconPower.setVisibility(GONE);
        }
    }

    /**
     * A hidden panel is stored as GONE, not INVISIBLE; rename mode hides this panel only when it
     * is VISIBLE, and save restores this stored value.
     */
    public void setDeviceOnPanelVisible(boolean visible) {
        mDeviceOnPanelVisibility = visible ? VISIBLE : GONE;
        rlDeviceOnLayout.setVisibility(mDeviceOnPanelVisibility);
    }

    public void setDeviceOnListener(DeviceOnListener deviceOnListener) {
        this.deviceOnListener = deviceOnListener;
    }

    /**
     * setChecked fires the switch's change listener when the value changes, so deviceOnListener is
     * also called for changes made here.
     */
    public void setDeviceOnState(boolean isChecked) {
        switchDeviceOn.setChecked(isChecked);
    }

    public void setProductInfoCardListener(ProductInfoCardListener listener) {
        productInfoCardListener = listener;
    }
}
