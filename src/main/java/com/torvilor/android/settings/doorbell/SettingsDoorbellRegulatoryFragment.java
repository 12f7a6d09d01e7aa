/*
 * Shows the model ID of one doorbell on its regulatory information screen. The doorbell is
 * resolved from the UNIQUE_ID argument, and the fragment schedules its finish when there are no
 * arguments or no match. The header back command returns to the previous screen.
 */
package com.torvilor.android.settings.doorbell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.widget.ArloTextView;

/**
 * Doorbell product information & regulatory details fragment.
 *
 */
public class SettingsDoorbellRegulatoryFragment extends SettingsBaseFragment
{
    public SettingsDoorbellRegulatoryFragment()
    {
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        // Layout only; the screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_doorbell_regulatory, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view)
    {
        View header = view.findViewById(R.id.settings_bar_doorbell);
        if (header == null)
            return;
        // Back label, screen title, and no right-hand command.
        String[] tittles = { getBackString(), getString(R.string.chime_settings_device_info_label_regulatory), null };
        bar.setup(header, tittles, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        DoorbellInfo doorbell = null;
        // Arguments may be missing; the doorbell then stays null and the screen finishes.
        if (getArguments() != null)
        {
          doorbell = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
        }
        if (doorbell == null)
        {
            delayedFinish();
            return view;
        }
        ArloTextView tvModelID = view.findViewById(R.id.tvModelID);
        // The model ID is the only doorbell value shown.
        tvModelID.setText(doorbell.getModelId());
        return view;
    }

    /**
     * Tap in toolbar.
     */
    @Override
    public void onTextCmdClick(String label)
    {
        if ( label.equals(getBackString()))
        {
            onBack();
        }
    }
}
