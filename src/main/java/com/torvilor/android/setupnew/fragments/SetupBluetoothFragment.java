/*
 * Informational step that, when the user presses Next, asks the device's default Bluetooth adapter
 * to turn on and then continues normally; on devices with no adapter it just continues.
 */
package com.torvilor.android.setupnew.fragments;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

public class SetupBluetoothFragment extends SetupInformationalFragment implements View.OnClickListener {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onNextClick() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
        super.onNextClick();
    }

}
