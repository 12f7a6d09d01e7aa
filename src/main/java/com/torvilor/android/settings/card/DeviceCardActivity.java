/*
 * Hosts the card screen for one smart device, named by a unique id in the launching intent.
 * onCreate resolves the device, picks the matching card fragment and adds it to the tabcontent
 * container. Later steps arrive through nextFragment, which builds the requested fragment class by
 * reflection and replaces the container's content while pushing a back stack entry, so the back
 * action returns to the card.
 */
package com.torvilor.android.settings.card;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.IFragmentFlowListener;
import com.torvilor.android.settings.doorbell.card.DoorbellCardFragment;
import com.torvilor.android.settings.lights.card.LightCardFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

public class DeviceCardActivity extends RequestPermissionsCompatActivity implements IFragmentFlowListener {
    private static final String TAG = DeviceCardActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_card);

        // This extra key is the same key createFragment writes into the card fragment's arguments,
        // so the fragment can look the device up again.
        String uniqueId = getIntent().getStringExtra("com.torvilor.android.UNIQUE_ID");
        ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, ArloSmartDevice.class);

        // An unknown id ends the activity at once, with nothing shown.
        if (device == null) {
            Log.w(TAG, "Couldn't find device with uniqueId=" + uniqueId);
            finish();
            return;
        }

        Fragment cardFragment = createFragment(device);
        // Device types other than lights and doorbells produce no card, and the activity closes.
        if (cardFragment == null) {
            Log.w(TAG, device.getClass().getSimpleName() + " not supported by " + TAG);
            finish();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the card it already holds, so the card is
        // added only on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.tabcontent, cardFragment, cardFragment.getClass().getSimpleName())
                    .commit();
        }
    }

    @Override
    public void nextFragment(SupportFragmentKlassBundle supportFragmentKlassBundle) {
        Class<?> fragmentKlass = supportFragmentKlassBundle.getFragmentKlass();
        // A bundle without a fragment class is ignored.
        if (fragmentKlass == null) {
            return;
        }

        Bundle args = supportFragmentKlassBundle.getArgs();
        // The fully qualified class name names the back stack entry.
        String fragmentTag = fragmentKlass.getName();

        Fragment fragment;
        // Reflection needs an accessible no-argument constructor. Any failure is printed, and
        // navigation is abandoned with the current screen unchanged.
        try {
            fragment = (Fragment) fragmentKlass.newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ftransaction = fm.beginTransaction();
        // Replacing rather than adding, and recording a back stack entry, lets onBackPressed pop
        // back to the previous fragment.
        ftransaction.replace(R.id.tabcontent, fragment).addToBackStack(fragmentTag).commit();
    }

    @Nullable
    private Fragment createFragment(@NonNull ArloSmartDevice device) {
        // LightInfo is tested first, so a device that matched both types would get the light card.
        if (device instanceof LightInfo) {
            Bundle bundle = new Bundle(1);
            bundle.putString("com.torvilor.android.UNIQUE_ID", device.getUniqueId());
            LightCardFragment lightCardFragment = new LightCardFragment();
            lightCardFragment.setArguments(bundle);
            return lightCardFragment;
        }
        if (device instanceof DoorbellInfo) {
            Bundle bundle = new Bundle(1);
            bundle.putString("com.torvilor.android.UNIQUE_ID", device.getUniqueId());
            DoorbellCardFragment doorbellCardFragment = new DoorbellCardFragment();
            doorbellCardFragment.setArguments(bundle);
            return doorbellCardFragment;
        }
        return null;
    }

    /**
     * Delegates to the system back handling, which pops a back stack entry when one exists.
     */
    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void clearFragmentsBackStack() {

    }
}
