/*
 * Doorbell card. It resolves the DoorbellInfo from the bundle's unique ID, works out a status from
 * the doorbell's connection state and its gateway parent, and places a fixed doorbell image in the
 * card's widget area. It also embeds DoorbellCardCustomizeFragment for that doorbell each time the
 * view is created. An empty command text opens the doorbell settings bottom sheet.
 */
package com.torvilor.android.settings.doorbell.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.settings.card.DeviceCardFragment;
import com.torvilor.android.settings.doorbell.SettingsDoorbellBottomSheetFragment;
import com.torvilor.android.widget.PixelUtil;

public class DoorbellCardFragment extends DeviceCardFragment<DoorbellInfo> {


    /**
     * Override to show settings bottom sheet
     * @param cmdTextValue the command text
     */
    @Override
    public void onTextCmdClick(String cmdTextValue) {
        super.onTextCmdClick(cmdTextValue);

        // Only empty command text opens the bottom sheet; any other value is left to the
        // superclass handling above.
        if (cmdTextValue.isEmpty()) {
            SettingsDoorbellBottomSheetFragment bottomSheetFragment = new SettingsDoorbellBottomSheetFragment();
            bottomSheetFragment.setDoorbellUniqueID(getDevice().getUniqueId());
            bottomSheetFragment.show(getChildFragmentManager(), SettingsDoorbellBottomSheetFragment.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after super.onCreateView has built the card, so displayFragment has a view to place
        // the customize fragment in.
        displayCustomizeFragment();

        return v;
    }

    @Override
    protected DoorbellInfo findDevice(Bundle bundle) {
        // Returns null both when the bundle is absent and when it has no unique ID, with no lookup
        // in either case.
        if (bundle == null) {
            return null;
        }

        String uniqueID = bundle.getString("com.torvilor.android.UNIQUE_ID");
        if(uniqueID == null){
            return null;
        }

        return DeviceUtils.getInstance().getDeviceByUniqueId(uniqueID, DoorbellInfo.class);
    }

    @Override
    protected Status getStatus() {
        // A parent that is not a gateway counts as offline before the connection state is checked.
        if(!(getDevice().getParent() instanceof GatewayArloSmartDevice)){
            return Status.OFFLINE;
        }

        GatewayArloSmartDevice parent = (GatewayArloSmartDevice) getDevice().getParent();

        // Order decides the status. Example: state connecting with an update in progress gives
        // CONNECTING, because the update check only runs when the doorbell is neither connecting
        // nor offline.
        if(getDevice().getConnectionState() == null || getDevice().getConnectionState() == ConnectionState.connecting) {
            return Status.CONNECTING;
        } else if(getDevice().getConnectionState() == ConnectionState.unavailable || (parent == null) || !parent.isOnline()){
            // If parent is not online, doorbell is not online
            return Status.OFFLINE;
        } else if(getDevice().isUpdateInProgress()){
            return Status.UPDATING;
        }

        return Status.OK;
    }

    @Override
    protected void onCreateDeviceWidget(LayoutInflater inflater, FrameLayout card_device_widget_container) {
        ImageView doorbellImg = new ImageView(getContext());
        doorbellImg.setImageResource(R.drawable.img_onboarding_doorbell_front_litwhite);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                PixelUtil.dpToPx(getContext(), 150));
        layoutParams.gravity = Gravity.CENTER;
        card_device_widget_container.addView(doorbellImg, layoutParams);
    }

    private void displayCustomizeFragment() {
        // Passes the unique ID under the key that DoorbellCardCustomizeFragment.onCreate reads to
        // find the same doorbell.
        Bundle args = new Bundle(1);
        args.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        DoorbellCardCustomizeFragment customizeFragment = new DoorbellCardCustomizeFragment();
        customizeFragment.setArguments(args);
        displayFragment(customizeFragment, DoorbellCardCustomizeFragment.class.getSimpleName());
    }
}
